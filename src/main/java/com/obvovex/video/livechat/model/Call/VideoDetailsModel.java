/*
 * Read-only holder for that reply: only getters are declared, and video_call_id keeps its
 * snake-case name in both field and getter.
 */
package com.obvovex.video.livechat.model.Call;

/**
 * Reply of GET video_calls/{id}: status 1 or 2 refuses the call, otherwise the call to place.
 */
public class VideoDetailsModel {
    /**
     * Integer rather than int, so a reply without status leaves it null, and callers must allow
     * for that before comparing it with 1 or 2.
     */
    private Integer status;
    private String message;
    private String receiverUid;
    private String video_call_id;
    private String name;
    private String img;
    private String channelId;
    private String myToken;
    private String otherUserToken;

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getReceiverUid() {
        return receiverUid;
    }

    public String getVideo_call_id() {
        return video_call_id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getMyToken() {
        return myToken;
    }

    public String getOtherUserToken() {
        return otherUserToken;
    }
}
