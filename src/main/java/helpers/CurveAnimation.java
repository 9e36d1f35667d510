/*
 * Stores the four coordinate specs in the constructor and turns them into pixels only in
 * initialize, once the view and parent sizes are known. Each frame then translates the view
 * between the two resolved points. Until initialize runs, the pixel fields keep their default of
 * zero.
 */
package helpers;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view from (fromX, fromY) to (toX, toY) along a curve: x moves evenly while y speeds
 * up like a falling body, so the path bends like a thrown flower's. The types are those of
 * Animation (ABSOLUTE, RELATIVE_TO_SELF, RELATIVE_TO_PARENT).
 */
public class CurveAnimation extends Animation {
    private final int fromXType, toXType, fromYType, toYType;
    private final float fromXValue, toXValue, fromYValue, toYValue;
    private float fromX, toX, fromY, toY;

    public CurveAnimation(long duration, int fromXType, float fromX, int toXType, int toX, int fromYType, int fromY,
            int toYType, int toY) {
        this.fromXType = fromXType;
        this.fromXValue = fromX;
        this.toXType = toXType;
        this.toXValue = toX;
        this.fromYType = fromYType;
        this.fromYValue = fromY;
        this.toYType = toYType;
        this.toYValue = toY;
        setDuration(duration);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // resolveSize reads ABSOLUTE values as pixels, RELATIVE_TO_SELF as a fraction of the
        // view's size and RELATIVE_TO_PARENT as a fraction of the parent's; x uses widths and y
        // uses heights.
        fromX = resolveSize(fromXType, fromXValue, width, parentWidth);
        toX = resolveSize(toXType, toXValue, width, parentWidth);
        fromY = resolveSize(fromYType, fromYValue, height, parentHeight);
        toY = resolveSize(toYType, toYValue, height, parentHeight);
    }

    @Override
    protected void applyTransformation(float t, Transformation transformation) {
        // x is linear in t and y is quadratic. From (0,0) to (100,200), t = 0.5 gives (50, 50):
        // half the way across but only a quarter of the drop, with the rest of the drop coming in
        // the second half.
        transformation.getMatrix().setTranslate(fromX + (toX - fromX) * t, fromY + (toY - fromY) * t * t);
    }
}
