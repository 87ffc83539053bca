package widget.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.a1_2;
import androidx.core.content.ContextCompat;

public abstract class ResourceCompat {
    public static ColorStateList getColorStateList(Context context, int resId) {
        // ContextCompat resolves the list against the context's theme.
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        // Drawables are loaded through a1_2, not directly from the context.
        return a1_2.h().j(context, resId);
    }
}
