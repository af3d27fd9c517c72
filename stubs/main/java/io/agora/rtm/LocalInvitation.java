package io.agora.rtm;

/** Stand-in for the Agora RTM 1.x SDK (served by no registry here): an invitation this client sends; the callee's side of it is a RemoteInvitation. */
public class LocalInvitation {
    private final String callerId;
    private final String calleeId;
    private String content;
    private String channelId;
    RemoteInvitation remote;

    LocalInvitation(String callerId, String calleeId) {
        this.callerId = callerId;
        this.calleeId = calleeId;
    }

    public String getCalleeId() {
        return calleeId;
    }

    String getCallerId() {
        return callerId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
