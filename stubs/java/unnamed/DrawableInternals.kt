// Stand-in for the tinting drawable wrapper RippleTintInfo uses (not served): appcompat's DrawableWrapper
// whose mutate() also mutates the wrapped drawable, so a tint stays on this copy.
package unnamed

import android.graphics.drawable.Drawable
import androidx.appcompat.graphics.drawable.DrawableWrapper

class TintDrawableWrapper(drawable: Drawable) : DrawableWrapper(drawable) {
    override fun mutate(): Drawable {
        wrappedDrawable.mutate()
        return this
    }
}
