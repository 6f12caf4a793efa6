/*
 * Lottie layer that fills a width-by-height rectangle from shapeData with its color. Alpha is
 * scaled by the color's own alpha, the layer's opacity animation and the parent alpha. When a
 * COLOR_FILTER value callback is set, it supplies the paint's filter each frame. getBounds reports
 * the same rectangle mapped through the inherited boundsMatrix.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.animation.LPaint;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ValueCallbackKeyframeAnimation;
import com.airbnb.lottie.value.LottieValueCallback;

public class SolidColorLayer extends BaseLayer {

	public final RectF rect = new RectF();
	public final Paint paint = new LPaint();
	public final float[] points = new float[8];
	public final Path path = new Path();
	public final ShapeData shapeData;
	@Nullable public BaseKeyframeAnimation<ColorFilter, ColorFilter> colorFilterAnimation;

	public SolidColorLayer(LottieDrawable animationHost, ShapeData shapeData) {
		super(animationHost, shapeData);
		this.shapeData = shapeData;

		// The paint starts transparent; drawLayer sets the real alpha before each draw.
		paint.setAlpha(0);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(shapeData.getColor());
	}

	@Override
	public <T> void addValueCallback(
			T property, @Nullable LottieValueCallback<T> callback) {
		super.addValueCallback(property, callback);
		// Only COLOR_FILTER is handled beyond the base class; a null callback drops the animation,
		// so drawLayer stops replacing the filter.
		if (property == LottieProperty.COLOR_FILTER) {
			if (callback == null) {
				colorFilterAnimation = null;
			} else {
				colorFilterAnimation = new ValueCallbackKeyframeAnimation<>((LottieValueCallback<ColorFilter>) callback);
			}
		}
	}

	@Override
	public void getBounds(RectF outBounds, Matrix parentMatrix, boolean applyParents) {
		super.getBounds(outBounds, parentMatrix, applyParents);
		rect.set(0, 0, this.shapeData.getWidth(), this.shapeData.getHeight());
		boundsMatrix.mapRect(rect);
		outBounds.set(rect);
	}

	@Override
	public void drawLayer(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
		int alpha = Color.alpha(shapeData.getColor());
		if (alpha == 0) {
			// Fast skip drawing content if alpha == 0
			return;
		}
		// A missing opacity value counts as 100. Example: color alpha 255, opacity 50 and
		// parentAlpha 255 give opacity 0.5 and childAlpha (int)127.5 = 127.
		float opacity = (alpha / 255f * (opacityAnimation.getValue() == null ? 100 : opacityAnimation.getValue().getValue()) / 100f);

		int childAlpha = (int) (parentAlpha / 255f * opacity * 255);

		paint.setAlpha(childAlpha);
		if (colorFilterAnimation != null) {
			paint.setColorFilter(colorFilterAnimation.getValue());
		}
		if (childAlpha > 0) {
			// Corners go top-left, top-right, bottom-right, bottom-left and are mapped through
			// parentMatrix. Rotation or skew is therefore kept, which is why a path is drawn
			// rather than an axis-aligned rect.
			points[0] = 0;
			points[1] = 0;
			points[2] = this.shapeData.getWidth();
			points[3] = 0;
			points[4] = this.shapeData.getWidth();
			points[5] = this.shapeData.getHeight();
			points[6] = 0;
			points[7] = this.shapeData.getHeight();

			parentMatrix.mapPoints(points);
			path.reset();
			path.moveTo(points[0], points[1]);
			path.lineTo(points[2], points[3]);
			path.lineTo(points[4], points[5]);
			path.lineTo(points[6], points[7]);
			path.lineTo(points[0], points[1]);
			path.close();
			canvas.drawPath(path, paint);
		}
	}
}
