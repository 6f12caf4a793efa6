/*
 * Holds one animation segment: a start and an end value, a frame range and up to three
 * interpolators, with frames turned lazily into progress fractions of the composition. Each getter
 * computes its value on the first call and caches it in a mutable field, so later changes to its
 * inputs are not picked up once it has been read. The single-value constructor makes a constant
 * keyframe with no composition, which spans the whole progress range from 0 to 1. containsProgress
 * builds on getStartProgress and getEndProgress, and getEndProgress itself calls getStartProgress.
 */
package unnamed;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;

public class Keyframe<T> {
    // -3.9876458E6f and 784923401 mark cached values that have not been read yet
    public float startValueFloat;
    public float endValueFloat;
    public int startValueInt;
    public int endValueInt;
    /**
     * Float.MIN_VALUE is the not-yet-computed marker for both progress fields, checked in
     * getStartProgress and getEndProgress.
     */
    public float startProgress;
    public float endProgress;
    @Nullable
    public final LottieComposition composition;
    @Nullable
    public final T startValue;
    /**
     * Unlike startValue, this field is not final; once getEndValueFloat or getEndValueInt has
     * cached it, replacing it no longer changes what they return.
     */
    @Nullable
    public T endValue;
    @Nullable
    public final Interpolator interpolator;
    @Nullable
    public final Interpolator secondInterpolator;
    @Nullable
    public final Interpolator thirdInterpolator;
    public final float startFrame;
    /**
     * Null means the segment runs to the end of the composition, so getEndProgress then gives 1.
     */
    @Nullable public Float endFrame;
    public PointF startValuePoint;
    public PointF endValuePoint;

    /**
     * Sets only the primary interpolator and leaves the second and third null.
     */
    public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
                    @Nullable Interpolator interpolator, float startFrame, @Nullable Float endFrame) {
        this.startValueFloat = -3.9876458E6f;
        this.endValueFloat = -3.9876458E6f;
        this.startValueInt = 784923401;
        this.endValueInt = 784923401;
        this.startProgress = Float.MIN_VALUE;
        this.endProgress = Float.MIN_VALUE;
        this.startValuePoint = null;
        this.endValuePoint = null;
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.secondInterpolator = null;
        this.thirdInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Stores its first interpolator argument as secondInterpolator and its second as
     * thirdInterpolator, leaving interpolator null.
     */
    public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
                    @Nullable Interpolator interpolator, @Nullable Interpolator interpolator2, float startFrame,
                    @Nullable Float endFrame) {
        this.startValueFloat = -3.9876458E6f;
        this.endValueFloat = -3.9876458E6f;
        this.startValueInt = 784923401;
        this.endValueInt = 784923401;
        this.startProgress = Float.MIN_VALUE;
        this.endProgress = Float.MIN_VALUE;
        this.startValuePoint = null;
        this.endValuePoint = null;
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.secondInterpolator = interpolator;
        this.thirdInterpolator = interpolator2;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
                    @Nullable Interpolator interpolator, @Nullable Interpolator interpolator2,
                    @Nullable Interpolator thirdInterpolator, float startFrame, @Nullable Float endFrame) {
        this.startValueFloat = -3.9876458E6f;
        this.endValueFloat = -3.9876458E6f;
        this.startValueInt = 784923401;
        this.endValueInt = 784923401;
        this.startProgress = Float.MIN_VALUE;
        this.endProgress = Float.MIN_VALUE;
        this.startValuePoint = null;
        this.endValuePoint = null;
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.secondInterpolator = interpolator2;
        this.thirdInterpolator = thirdInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Builds a constant keyframe with no composition, equal start and end values and no
     * interpolators, its frames spanning Float.MIN_VALUE to Float.MAX_VALUE.
     */
    public Keyframe(@Nullable T startValue) {
        this.startValueFloat = -3.9876458E6f;
        this.endValueFloat = -3.9876458E6f;
        this.startValueInt = 784923401;
        this.endValueInt = 784923401;
        this.startProgress = Float.MIN_VALUE;
        this.endProgress = Float.MIN_VALUE;
        this.startValuePoint = null;
        this.endValuePoint = null;
        this.composition = null;
        this.startValue = startValue;
        this.endValue = startValue;
        this.interpolator = null;
        this.secondInterpolator = null;
        this.thirdInterpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    public boolean isStatic() {
        // Returns true only when all three interpolators are null, as with the single-value
        // constructor.
        return this.interpolator == null && this.secondInterpolator == null && this.thirdInterpolator == null;
    }

    public float getStartProgress() {
        if (this.composition == null) {
            // Without a composition there is no frame scale, so the segment starts at progress 0.
            return 0.0f;
        }
        if (this.startProgress == Float.MIN_VALUE) {
            // Maps the frame to a fraction of the composition. For example, startFrame 30 in a
            // composition starting at 10 and lasting 40 frames gives (30 - 10) / 40 = 0.5.
            this.startProgress = (this.startFrame - this.composition.getStartFrame()) / this.composition.getDurationFrames();
        }
        return this.startProgress;
    }

    public float getEndProgress() {
        if (this.composition == null) {
            // Without a composition the segment ends at 1, so a static keyframe covers the full 0
            // to 1 range.
            return 1.0f;
        }
        if (this.endProgress == Float.MIN_VALUE) {
            if (this.endFrame == null) {
                this.endProgress = 1.0f;
            } else {
                final float progressStart = this.getStartProgress();
                // Adds the segment's frame length, as a fraction, to the start progress. For
                // example, start 0.5 with frames 30 to 50 over 40 frames gives 0.5 + 20 / 40 =
                // 1.0.
                final float progressEnd = progressStart + (this.endFrame - this.startFrame) / this.composition.getDurationFrames();
                this.endProgress = progressEnd;
            }
        }
        return this.endProgress;
    }

    public boolean containsProgress(@FloatRange(from = 0.0, to = 1.0) final float progress) {
        // The end is exclusive, so two adjacent keyframes never both contain their shared
        // boundary; with no composition this matches progress in [0, 1).
        return progress >= this.getStartProgress() && progress < this.getEndProgress();
    }

    public float getStartValueFloat() {
        if (this.startValueFloat == -3.9876458E6f) {
            // A null startValue fails on unboxing with NullPointerException, and a non-Float value
            // fails with ClassCastException.
            this.startValueFloat = (Float) this.startValue;
        }
        return this.startValueFloat;
    }

    public float getEndValueFloat() {
        if (this.endValueFloat == -3.9876458E6f) {
            // Caches endValue the same way, with the same failures for null or non-Float values.
            this.endValueFloat = (Float) this.endValue;
        }
        return this.endValueFloat;
    }

    public int getStartValueInt() {
        if (this.startValueInt == 784923401) {
            // Integer counterpart of getStartValueFloat; null or non-Integer values throw on the
            // first call.
            this.startValueInt = (Integer) this.startValue;
        }
        return this.startValueInt;
    }

    public int getEndValueInt() {
        if (this.endValueInt == 784923401) {
            // Integer counterpart for endValue, cached after the first call.
            this.endValueInt = (Integer) this.endValue;
        }
        return this.endValueInt;
    }

    @Override
    public String toString() {
        // Leaves out the second and third interpolators and every cached field.
        return "Keyframe{startValue=" + this.startValue + ", endValue=" + this.endValue + ", startFrame=" + this.startFrame
                + ", endFrame=" + this.endFrame + ", interpolator=" + this.interpolator + '}';
    }
}
