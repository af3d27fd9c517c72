/*
 * Describes one purchasable plan as read from the plans reply, with setters so the parser can fill
 * it. Boxed types let each value be absent: price, isSubscribed and isYearly stay null when the
 * reply omits them, so callers check for null before unboxing.
 */
package com.obvovex.video.livechat.model.GoProData;

/**
 * One plan: a coin pack or a VIP subscription (skuType "subs").
 */
public class GoPlanData {
    private Integer id;
    private String sku;
    private String skuType;
    private Float price;
    /**
     * A string, not a number, so the count shows as sent and must be parsed before any arithmetic.
     */
    private String coins;
    private String vipText;
    private String savings;
    private Boolean isSubscribed;
    private Boolean isYearly;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public void setSkuType(String skuType) {
        this.skuType = skuType;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public String getCoins() {
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getVipText() {
        return vipText;
    }

    public void setVipText(String vipText) {
        this.vipText = vipText;
    }

    public String getSavings() {
        return savings;
    }

    public void setSavings(String savings) {
        this.savings = savings;
    }

    /**
     * Returns a Boolean, and if (getIsSubscribed()) throws NullPointerException when the value is
     * missing, so compare it with Boolean.TRUE.
     */
    public Boolean getIsSubscribed() {
        return isSubscribed;
    }

    public void setIsSubscribed(Boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public Boolean getIsYearly() {
        return isYearly;
    }

    public void setIsYearly(Boolean isYearly) {
        this.isYearly = isYearly;
    }
}
