package io.agora.rtm;

/** Stand-in for the Agora RTM 1.x SDK (served by no registry here): options of a peer message. */
public class SendMessageOptions {
}
