package com.obvovex.video.livechat.model.GoProData;

/**
 * A payment mode: "1" is the store, any other is a payment link.
 */
public class OptionsBean {
    private String mode;
    private String paytype;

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
}
