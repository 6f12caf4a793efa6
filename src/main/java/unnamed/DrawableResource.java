/*
 * Wraps a Drawable as a Glide Resource that reports an estimated byte size and the drawable's own
 * runtime class.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

/**
 * @noinspection unchecked
 */
public final class DrawableResource extends com.bumptech.glide.load.resource.drawable.DrawableResource<Drawable> {

    public DrawableResource(Drawable drawable) {
        super(drawable);
    }

    @Nullable
    public static Resource<Drawable> wrap(@Nullable Drawable drawable) {
        // A null drawable gives null rather than a resource, so callers can pass the result
        // straight through.
        return drawable != null ? new DrawableResource(drawable) : null;
    }

    @Override
    public int getSize() {
        // Counts four bytes per intrinsic pixel, with a floor of 1 for drawables that have no
        // intrinsic size. For example, width -1 and height 10 give -40, which is reported as 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public void recycle() {
    }

    @Override
    @NonNull
    public Class<Drawable> getResourceClass() {
        // Reports the concrete runtime class rather than Drawable itself; the cast only narrows
        // the generic type.
        return (Class<Drawable>) drawable.getClass();
    }
}
