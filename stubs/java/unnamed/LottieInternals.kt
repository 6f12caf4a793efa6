// Stand-ins for Lottie internals that SolidColorLayer uses: in lottie 6.0.0 BaseLayer's constructor and
// drawLayer, and the solid layer model's accessors, are package-private.
package unnamed

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation
import com.airbnb.lottie.value.LottieValueCallback

/** A solid-colour layer's model: its colour and size. */
class ShapeData(val color: Int, val width: Int, val height: Int)

/** The layer transform's opacity slot (0-100), if animated. */
class OpacityAnimation {
    var value: BaseKeyframeAnimation<*, Int>? = null
}

/** A layer drawn by a LottieDrawable. */
abstract class BaseLayer(lottieDrawable: LottieDrawable, shapeData: ShapeData) {
    @JvmField protected val boundsMatrix = Matrix()
    @JvmField protected val opacityAnimation = OpacityAnimation()

    open fun <T> addValueCallback(property: T, callback: LottieValueCallback<T>?) {}

    /**
     * Ignores applyParents and concatenates no layer transform, unlike Lottie's BaseLayer.
     */
    open fun getBounds(outBounds: RectF, parentMatrix: Matrix, applyParents: Boolean) {
        outBounds.set(0f, 0f, 0f, 0f)
        boundsMatrix.set(parentMatrix)
    }

    abstract fun drawLayer(canvas: Canvas, parentMatrix: Matrix, parentAlpha: Int)
}
