/*
 * Plain holder for a login option's display name, background image resource id and background
 * drawable.
 */
package com.nordevik.models;

import android.graphics.drawable.Drawable;

public class HYGameLoginTypeItem {

    public String name;
    public int bgImage;
    public Drawable bgColor;

    public HYGameLoginTypeItem(String name, int bgImage, Drawable bgColor) {
        this.name = name;
        this.bgImage = bgImage;
        this.bgColor = bgColor;
    }
}
