package com.obvovex.video.livechat.model.NoPartnerData;

/**
 * One recommended partner of a "no partner" reply. Read by Gson (fields) and Jackson 1.x (setters).
 */
public class NoPartnerInfo {
    private String imageUrl;
    private String userId;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
