/*
 * Read-only holder for one discover entry. age stays a string, and feedbackScore, status and
 * isLive are boxed, so each can be null when absent.
 */
package com.obvovex.video.livechat.model.DiscoverData;

/**
 * One user of the discover grid. status: 1 online, 2 on a call, 3 away, else offline; isLive 1 = live.
 */
public class DiscoverInfo {
    private String userId;
    private String firstName;
    private String age;
    private String gender;
    private String location;
    private String imageUrl;
    private String countryCode;
    private Float feedbackScore;
    private String video;
    /**
     * Boxed, so comparing it with == against an int unboxes it, which throws NullPointerException
     * when it is null.
     */
    private Integer status;
    private Integer isLive;
    private Boolean sendMessage;
    private String caution;

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public String getLocation() {
        return location;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Float getFeedbackScore() {
        return feedbackScore;
    }

    public String getVideo() {
        return video;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getIsLive() {
        return isLive;
    }

    /** Whether this user takes messages. */
    public boolean sendMessage() {
        // Only a stored TRUE gives true. A null or false field both give false, so no unboxing
        // error can occur here.
        return Boolean.TRUE.equals(sendMessage);
    }

    public String getCaution() {
        return caution;
    }
}
