/*
 * Mirrors one Messages-tab entry field by field, with a getter and setter for each so a Jackson
 * 1.x parser can fill it through the setters. Every value but isRead stays a string, so callers
 * parse numbers such as the count, duration, coins and balance themselves. Ids, tokens and channel
 * values pass through as sent.
 */
package com.obvovex.video.livechat.model.FavoritesData;

/**
 * One entry of the Messages tab (Jackson 1.x target). type "1" to "8" picks the detail screen's
 * actions; isRead false shows the entry in bold.
 */
public class FavoritesDatum {
    private String id;
    private String name;
    private String text;
    private String message;
    private String imageUrl;
    private String timeAt;
    private String userId;
    private String action;
    private String favouriteId;
    private String incomingId;
    /**
     * A string, not a number, so matching a code needs string equality, e.g.
     * "3".equals(getType()).
     */
    private String type;
    /**
     * A string as well, so a badge must parse it, and Integer.parseInt throws on null or on text
     * that is not a number.
     */
    private String unreadCount;
    private String token;
    private String channelId;
    private String videoCallId;
    private String duration;
    private String coins;
    private String balance;
    /**
     * A primitive, so an entry whose reply lacks the key stays false and reads as unread.
     */
    private boolean isRead;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTimeAt() {
        return timeAt;
    }

    public void setTimeAt(String timeAt) {
        this.timeAt = timeAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getFavouriteId() {
        return favouriteId;
    }

    public void setFavouriteId(String favouriteId) {
        this.favouriteId = favouriteId;
    }

    public String getIncomingId() {
        return incomingId;
    }

    public void setIncomingId(String incomingId) {
        this.incomingId = incomingId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(String unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getVideoCallId() {
        return videoCallId;
    }

    public void setVideoCallId(String videoCallId) {
        this.videoCallId = videoCallId;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCoins() {
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * Named getIsRead rather than isRead so that the bean property is "isRead", the same name that
     * setIsRead declares.
     */
    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}
