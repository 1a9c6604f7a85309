package com.evrarel.graphics.drawables;

import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Sets drawable XML (ripples included) as a view background; API 21+ inflates ripples itself.
 */
public class LollipopDrawablesCompat {

    /**
     * The drawable is mutated, so state changes on one view do not reach others sharing the resource.
     */
    public static void setBackground(View view, @DrawableRes int resId, @Nullable Resources.Theme theme) {
        // The two-argument getDrawable exists from API 21; theme attributes in the XML resolve
        // against the given theme.
        view.setBackground(view.getResources().getDrawable(resId, theme).mutate());
    }
}
