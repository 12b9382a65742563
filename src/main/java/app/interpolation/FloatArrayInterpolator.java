/*
 * Maps an input in [0,1] to a piecewise-linear curve through values, which sit at evenly spaced
 * inputs step apart; inputs at or beyond the ends return 0 or 1, not the end samples.
 */
package app.interpolation;

import android.view.animation.Interpolator;

/**
 * Interpolates linearly between evenly spaced sample values.
 */
public abstract class FloatArrayInterpolator implements Interpolator {
    public final float[] values;
    public final float step;

    public FloatArrayInterpolator(float[] values) {
        this.values = values;
        this.step = 1f / (values.length - 1);
    }

    @Override
    public float getInterpolation(float x) {
        if (x >= 1)
            return 1;
        if (x <= 0)
            return 0;

        // With 5 values step is 0.25, and x=0.6 gives position 2, diff 0.1 and weight 0.4, so the
        // result is values[2] plus 0.4 of the gap to values[3]; the min keeps position+1 inside
        // the array.
        int position = Math.min((int) (x * (values.length - 1)), values.length - 2);
        float quantizedX = position * step;
        float diff = x - quantizedX;
        float weight = diff / step;
        return values[position] + weight * (values[position + 1] - values[position]);
    }
}
