/*
 * Builds a press-feedback drawable through chained setters. build creates a ripple on Lollipop and
 * later, or before that a state list with a translucent pressed colour, and stacks it on top of
 * the wrapped drawable when one was set.
 */
package belretia.jeancoutu.uploader.utils;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

public class SelectorBuilder {

    public static float DEFAULT_OPACITY = 0.6f;
    private float opacity = DEFAULT_OPACITY;
    /**
     * 0 is fully transparent black until selectorColor is called.
     */
    private int selectorColor = 0;
    private Drawable wrappedDrawable;

    public SelectorBuilder() {}

    public SelectorBuilder opacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public SelectorBuilder selectorColor(int color) {
        this.selectorColor = color;
        return this;
    }

    public SelectorBuilder wrapDrawable(Drawable drawable) {
        this.wrappedDrawable = drawable;
        return this;
    }

    public Drawable build() {
        Drawable selectorDrawable = createSelector();
        // The layer order puts the selector above the wrapped drawable; on Lollipop and later the
        // ripple also holds wrappedDrawable as its own content.
        if (wrappedDrawable != null) {
            return new LayerDrawable(new Drawable[]{wrappedDrawable, selectorDrawable});
        } else {
            return selectorDrawable;
        }
    }

    private Drawable createSelector() {
        // opacity only affects the pre-Lollipop path; the ripple uses the colour as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return createRippleDrawable(selectorColor);
        } else {
            return createStateListDrawable(selectorColor, opacity);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable createRippleDrawable(int color) {
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        // With a null mask the ripple is clipped by its content; with no content either, it is
        // unbounded.
        return new RippleDrawable(colorStateList, wrappedDrawable, null);
    }

    private Drawable createStateListDrawable(int color, float opacity) {
        int alphaColor = DrawableUtil.colorWithAlpha(color, opacity);
        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable colorDrawable = new ColorDrawable(alphaColor);
        // Only the pressed state has a drawable, so all other states draw nothing.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
        return stateListDrawable;
    }
}
