/*
 * Draws the source bitmap through a shader into a rounded rectangle inset by the margin, squares
 * the corners left out of the mask, then strokes an optional border on the same outline. The dp
 * sizes are multiplied by the display density once at construction, so all drawing and the cache
 * key use pixels. Equality, hash and disk-cache key are all built from the same five values, so
 * Glide treats two transforms as one only when every setting matches.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Rounds a bitmap's corners (sizes in dp) inside [margin] and draws a border of [borderWidth] in
 * [borderColor]. [corners] is a mask of the rounded corners: 1 top left, 2 top right, 4 bottom
 * right, 8 bottom left; 15 rounds all four.
 */
class RoundedTransform(
    context: Context,
    radius: Int,
    margin: Int,
    borderWidth: Int,
    private val borderColor: Int,
    private val corners: Int
) : BitmapTransformation() {
    private val density = context.resources.displayMetrics.density
    private val radius = radius * density
    private val margin = margin * density
    private val borderWidth = borderWidth * density

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The output keeps the source's size, not outWidth and outHeight, and the margin band
        // around the rectangle is never drawn on.
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val rect = RectF(margin, margin, toTransform.width - margin, toTransform.height - margin)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, radius, radius, paint)
        // Corners left out of the mask are squared again.
        val half = radius.coerceAtMost(rect.width() / 2)
        // Each check tests one mask bit: with corners = 3 only bits 1 and 2 are set, so both
        // bottom patches are filled square and the top corners stay round. The patch is the radius
        // capped at half the rect width, e.g. 8 dp at density 2 gives 16 px patches.
        if (corners and 1 == 0) canvas.drawRect(rect.left, rect.top, rect.left + half, rect.top + half, paint)
        if (corners and 2 == 0) canvas.drawRect(rect.right - half, rect.top, rect.right, rect.top + half, paint)
        if (corners and 4 == 0) canvas.drawRect(rect.right - half, rect.bottom - half, rect.right, rect.bottom, paint)
        if (corners and 8 == 0) canvas.drawRect(rect.left, rect.bottom - half, rect.left + half, rect.bottom, paint)
        // A zero border width skips the stroke entirely.
        if (borderWidth > 0) {
            val border = Paint(Paint.ANTI_ALIAS_FLAG)
            border.style = Paint.Style.STROKE
            border.strokeWidth = borderWidth
            border.color = borderColor
            canvas.drawRoundRect(rect, radius, radius, border)
        }
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key holds pixel values, so the same dp settings on screens of different density give
        // different keys.
        messageDigest.update("RoundedTransform$radius,$margin,$borderWidth,$borderColor,$corners".toByteArray())
    }

    override fun equals(other: Any?) = other is RoundedTransform && other.toString() == toString()

    override fun hashCode() = toString().hashCode()

    override fun toString() = "RoundedTransform($radius,$margin,$borderWidth,$borderColor,$corners)"
}
