/*
 * Carries only the reply's text; nothing in the class writes it.
 */
package com.obvovex.video.livechat.model.FollowUnfollow;

/**
 * Reply of a follow or unfollow.
 */
public class FollowUnfollowModel {
    private String message;

    public String getMessage() {
        return message;
    }
}
