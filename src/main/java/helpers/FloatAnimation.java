/*
 * Computes each frame's offset from the elapsed fraction alone, so one run of t from 0 to 1 is
 * exactly one full turn around the ellipse.
 */
package helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * The aarti path: the view circles once around a centre that lies centreOffset px below its own
 * place, on an ellipse of radiusX by radiusY, starting at startAngle degrees (270 is the top,
 * where the view starts when the centre is the middle of the idol). view is the one that moves.
 */
public class FloatAnimation extends Animation {
    private final int centreOffset, radiusX, radiusY, startAngle;

    public FloatAnimation(View view, int centreOffset, int radiusX, int radiusY, int startAngle) {
        this.centreOffset = centreOffset;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.startAngle = startAngle;
    }

    @Override
    protected void applyTransformation(float t, Transformation transformation) {
        double angle = Math.toRadians(startAngle + 360 * t);
        // Android's y axis points down, so sin(270°) = -1 places the start radiusY above the
        // centre. With centreOffset 100 and radiusY 100, t = 0 gives an offset of (0, 0), the
        // view's own place.
        transformation.getMatrix().setTranslate((float)(radiusX * Math.cos(angle)),
                (float)(centreOffset + radiusY * Math.sin(angle)));
    }
}
