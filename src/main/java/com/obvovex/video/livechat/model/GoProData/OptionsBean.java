/*
 * Describes one way to pay, filled by the parser through its setters. Every value, the mode
 * included, is kept as a string.
 */
package com.obvovex.video.livechat.model.GoProData;

/**
 * A payment mode: "1" is the store, any other is a payment link.
 */
public class OptionsBean {
    /**
     * A string, so the test is "1".equals(mode), which returns false instead of throwing when mode
     * is null.
     */
    private String mode;
    private String paytype;
    private String name;
    private String url;
    private String offer;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOffer() {
        return offer;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }
}
