/*
 * Wraps the plans reply: one currency shared by every price, and the plan groups in the order the
 * reply lists them.
 */
package com.obvovex.video.livechat.model.GoProData;

import java.util.List;

/**
 * The plans of the Go Pro screen, grouped as "Coins" and "Vip".
 */
public class GoProBean {
    private String currency;
    private List<GoProPlan> data;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public List<GoProPlan> getData() {
        return data;
    }

    public void setData(List<GoProPlan> data) {
        this.data = data;
    }
}
