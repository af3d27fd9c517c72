/*
 * Groups plans under one name, with the feature lines to show and the payment options offered for
 * the group's plans.
 */
package com.obvovex.video.livechat.model.GoProData;

import java.util.List;

/**
 * A group of plans with its features and payment options.
 */
public class GoProPlan {
    private String name;
    private List<GoPlanData> plan;
    private List<String> feature;
    /**
     * Any of these lists is null, not empty, when the reply omits it, because nothing initializes
     * the fields.
     */
    private List<OptionsBean> options;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GoPlanData> getPlan() {
        return plan;
    }

    public void setPlan(List<GoPlanData> plan) {
        this.plan = plan;
    }

    public List<String> getFeature() {
        return feature;
    }

    public void setFeature(List<String> feature) {
        this.feature = feature;
    }

    public List<OptionsBean> getOptions() {
        return options;
    }

    public void setOptions(List<OptionsBean> options) {
        this.options = options;
    }
}
