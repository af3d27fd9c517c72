/*
 * Carries the reply's message and the image URL; both are read-only here and come from the parsed
 * reply.
 */
package com.obvovex.video.livechat.model.UploadProfileImg;

/**
 * Reply of a profile photo upload: the stored photo's URL.
 */
public class UpdateProfileData {
    private String message;
    private String image;

    public String getMessage() {
        return message;
    }

    public String getImage() {
        return image;
    }
}
