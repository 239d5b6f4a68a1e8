/*
 * Two colour helpers: one loads a drawable and tints it through the AndroidX compat wrapper, and
 * the other keeps a colour's RGB while replacing its alpha.
 */
package belretia.jeancoutu.uploader.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtil {

    public static Drawable getTintedDrawable(int drawableId, int colorId, Context context) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, context.getResources().getColor(colorId));
        return drawable;
    }

    public static int colorWithAlpha(int color, float opacity) {
        // opacity is a fraction from 0 to 1; 0.6 gives (int)(255*0.6) = 153 after truncation.
        int alpha = (int)(0xFF * opacity);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }
}
