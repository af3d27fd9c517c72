package io.agora.rtm;

/** Stand-in for the Agora RTM 1.x SDK (served by no registry here): a peer-to-peer text message. */
public class RtmMessage {
    private final String text;

    RtmMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
