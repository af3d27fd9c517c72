/*
 * Holds another user's profile for the profile screen: identity, photos, an optional intro video,
 * interests and the states behind its badges and buttons. The fields keep the reply's types, so
 * age and gender stay strings while onlineStatus and feedbackScore are boxed and may be null.
 */
package com.obvovex.video.livechat.model.MyProfileData;

import java.util.List;

/**
 * Another user's profile (GET user_profiles/{id}), a Jackson 1.x target: no-arg constructor and
 * setters named after the JSON keys. onlineStatus: 1 online, 2 on a call, 3 away, else offline;
 * isLive 1 = live; feedbackScore null = no rating, 0 = new.
 */
public class MyProfileBean {
    /**
     * A primitive, so a reply without the key leaves 0 here rather than null.
     */
    private int userId;
    private String firstName;
    private String age;
    private String gender;
    private String countryCode;
    private String imageUrl;
    /**
     * The extra photos: null, not empty, when the reply has none. The list is returned without a
     * copy, so edits to it reach the bean.
     */
    private List<String> imageAry;
    /**
     * The primitive booleans here (isExclusive, sendMessage, isFollowing) read false whenever the
     * reply omits them.
     */
    private boolean isExclusive;
    private boolean sendMessage;
    /**
     * An int flag rather than a boolean, so test getIsLive() == 1; a 0 or a missing key, which
     * leaves 0, reads as not live.
     */
    private int isLive;
    /**
     * Boxed, so a missing status stays null and lands in the offline case; a switch on the unboxed
     * value would throw NullPointerException instead.
     */
    private Integer onlineStatus;
    private String video;
    private List<String> interest;
    private String aboutMe;
    private String caution;
    /**
     * Null and 0 mean different things here, so check for null before any float comparison.
     */
    private Float feedbackScore;
    private boolean isFollowing;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<String> getImageAry() {
        return imageAry;
    }

    public void setImageAry(List<String> imageAry) {
        this.imageAry = imageAry;
    }

    public boolean isExclusive() {
        return isExclusive;
    }

    public void setIsExclusive(boolean isExclusive) {
        this.isExclusive = isExclusive;
    }

    public boolean sendMessage() {
        return sendMessage;
    }

    public void setSendMessage(boolean sendMessage) {
        this.sendMessage = sendMessage;
    }

    public int getIsLive() {
        return isLive;
    }

    public void setIsLive(int isLive) {
        this.isLive = isLive;
    }

    public Integer getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(Integer onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public List<String> getInterest() {
        return interest;
    }

    public void setInterest(List<String> interest) {
        this.interest = interest;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getCaution() {
        return caution;
    }

    public void setCaution(String caution) {
        this.caution = caution;
    }

    public Float getFeedbackScore() {
        return feedbackScore;
    }

    public void setFeedbackScore(Float feedbackScore) {
        this.feedbackScore = feedbackScore;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }
}
