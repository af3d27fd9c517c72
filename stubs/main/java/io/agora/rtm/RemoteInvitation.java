package io.agora.rtm;

/** Stand-in for the Agora RTM 1.x SDK (served by no registry here): an invitation received from a caller. */
public class RemoteInvitation {
    final LocalInvitation local;
    private String response;

    RemoteInvitation(LocalInvitation local) {
        this.local = local;
    }

    public String getCallerId() {
        return local.getCallerId();
    }

    public String getContent() {
        return local.getContent();
    }

    public String getChannelId() {
        return local.getChannelId();
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
