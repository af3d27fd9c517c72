/*
 * Carries the home reply that refreshes the signed-in user's state, read only through getters.
 * Every number and flag is boxed, so any value the reply omits comes back null. Callers must check
 * for null before unboxing: if (getIsGuest()) throws NullPointerException on a reply without
 * isGuest.
 */
package com.obvovex.video.livechat.model.UserHomeData;

/**
 * The reply of GET /v1/home: the signed-in user's coins, message allowance (a null totalMessage
 * means unlimited), plan ("Vip" or empty), guest state and login popup, free-coins texts and
 * purchase totals.
 */
public class UserHomeBean {
    private Boolean offerTab;
    /**
     * AppPreferences keeps coins as a string under "coin". Storing this value there needs
     * toString(), and a null put removes the key, which coinBalance then reads back as 0.
     */
    private Integer coin;
    private Integer coinPerMessage;
    private Integer message;
    private Integer totalMessage;
    private Boolean isGuest;
    /**
     * AppPreferences.isVip ignores case, so a "Vip" stored under its "vip" key passes that test
     * and an empty name does not.
     */
    private String planName;
    private String name;
    private String userId;
    private Boolean showPopup;
    private String popup;
    private String image;
    private String userType;
    private String caution;
    private String freecoinHeading;
    private String freecoinDescription;
    private String freecoinDisclaimer;
    private Boolean premium;
    private Boolean vip;
    private Integer totalPurchases;
    /**
     * A Double, unlike the Integer counts, so it may carry a fractional value; format it before
     * display.
     */
    private Double purchasesValue;
    private Integer promoCoinsReceived;
    private Integer promoCoinsUsed;

    public Boolean getOfferTab() {
        return offerTab;
    }

    public Integer getCoin() {
        return coin;
    }

    public Integer getCoinPerMessage() {
        return coinPerMessage;
    }

    public Integer getMessage() {
        return message;
    }

    public Integer getTotalMessage() {
        return totalMessage;
    }

    public Boolean getIsGuest() {
        return isGuest;
    }

    public String getPlanName() {
        return planName;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public Boolean getShowPopup() {
        return showPopup;
    }

    public String getPopup() {
        return popup;
    }

    public String getImage() {
        return image;
    }

    public String getUserType() {
        return userType;
    }

    public String getCaution() {
        return caution;
    }

    public String getFreecoinHeading() {
        return freecoinHeading;
    }

    public String getFreecoinDescription() {
        return freecoinDescription;
    }

    public String getFreecoinDisclaimer() {
        return freecoinDisclaimer;
    }

    public Boolean getPremium() {
        return premium;
    }

    public Boolean getVip() {
        return vip;
    }

    public Integer getTotalPurchases() {
        return totalPurchases;
    }

    public Double getPurchasesValue() {
        return purchasesValue;
    }

    public Integer getPromoCoinsReceived() {
        return promoCoinsReceived;
    }

    public Integer getPromoCoinsUsed() {
        return promoCoinsUsed;
    }
}
