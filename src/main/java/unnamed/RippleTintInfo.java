/*
 * Holds resource ids and tint lists for a ripple-style control and builds its tinted drawable
 * layers from the stored Context's theme. createLayers makes three drawables, each wrapped in a
 * TintDrawableWrapper and mutated before any tint is applied. The first is the content drawable,
 * tinted from colorControlHighlight. The second is the ripple drawable, clipped and tinted 0,
 * which is fully transparent. The third is the same ripple resource, clipped and tinted from
 * colorControlActivated. Theme colors come from resolveColor, which reads one attribute from the
 * context.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import androidx.appcompat.content.res.AppCompatResources;

public class RippleTintInfo {
    public int backgroundResId;
    public int contentResId;
    public ColorStateList backgroundTint;
    public ColorStateList contentTint;
    public ColorStateList rippleTint;
    public Context context;
    public int rippleResId;
    /**
     * When true, the coloured layers skip the theme lookup and keep the drawable's own colors.
     */
    public boolean tinted;

    public RippleTintInfo(final Context context, final int backgroundResId, final int contentResId, final int rippleResId,
                          final ColorStateList backgroundTint, final ColorStateList contentTint, final ColorStateList rippleTint, final boolean forceTinted) {
        this.context = context;
        this.backgroundResId = backgroundResId;
        this.contentResId = contentResId;
        this.rippleResId = rippleResId;
        this.tinted = forceTinted;
        this.backgroundTint = backgroundTint;
        this.contentTint = contentTint;
        this.rippleTint = rippleTint;
    }

    public ColorStateList getBackgroundTint() {
        return this.backgroundTint;
    }

    public ColorStateList getRippleTint() {
        return this.rippleTint;
    }

    public ColorStateList getContentTint() {
        return this.contentTint;
    }

    public final Drawable createColoredDrawable(final int drawableId, final int defaultTintAttribute, final boolean forceTinted) {
        // -1 means the drawable is left untinted
        int tintColor = -1;
        if (!forceTinted) {
            // An attribute missing from the theme resolves to 0, a transparent tint, not to the -1
            // that means untinted.
            tintColor = this.resolveColor(defaultTintAttribute);
        }
        return this.createTintedDrawable(drawableId, tintColor);
    }

    public final Drawable createTintedDrawable(final int drawableId, final int tintColor) {
        final TintDrawableWrapper drawable = new TintDrawableWrapper(AppCompatResources.getDrawable(this.context, drawableId));
        drawable.mutate();
        if (tintColor != -1) {
            drawable.setTint(tintColor);
        }
        return drawable;
    }

    @SuppressLint("RtlHardcoded")
    public final Drawable createClippedTintedDrawable(final int drawableId, final int tintColor) {
        // The level reveals it from the left edge. Hence the RTL suppression.
        return new ClipDrawable(this.createTintedDrawable(drawableId, tintColor), Gravity.LEFT, ClipDrawable.HORIZONTAL);
    }

    @SuppressLint("RtlHardcoded")
    public final Drawable createClippedColoredDrawable(final int drawableId, final int defaultTint, final boolean forceTinted) {
        // Uses the same left-anchored horizontal clip as createClippedTintedDrawable, but chooses
        // the color as createColoredDrawable does.
        return new ClipDrawable(this.createColoredDrawable(drawableId, defaultTint, forceTinted), Gravity.LEFT, ClipDrawable.HORIZONTAL);
    }

    public Drawable[] createLayers() {
        // ClipDrawable shows nothing at level 0 and all of the drawable at level 10000, so the two
        // ripple layers stay hidden until a caller raises their level.
        return new Drawable[]{
                this.createColoredDrawable(this.contentResId, android.R.attr.colorControlHighlight, this.tinted),
                this.createClippedTintedDrawable(this.rippleResId, 0),
                this.createClippedColoredDrawable(this.rippleResId, android.R.attr.colorControlActivated, this.tinted),
        };
    }

    public final int resolveColor(final int attribute) {
        final int[] attrs = {attribute};
        // The TypedArray must be recycled, which the finally block does even if getColor throws.
        final TypedArray a = this.context.obtainStyledAttributes(attrs);
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public int getBackgroundResId() {
        return this.backgroundResId;
    }
}
