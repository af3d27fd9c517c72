/*
 * Holds a display name paired with a drawable icon, both set once in the constructor and only read
 * afterwards.
 */
package com.obvovex.video.livechat.items;

import android.graphics.drawable.Drawable;

public class LabeledIcon {
    private Drawable icon;
    private String name;

    public LabeledIcon(String name, Drawable icon){
        this.name= name;
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }
}
