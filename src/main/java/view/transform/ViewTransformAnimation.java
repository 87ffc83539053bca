/*
 * Keeps per-view rotation, scale, pivot, translation and alpha values and draws them through the
 * animation framework: a zero-length, fill-after animation attached to the view applies the
 * current values on every frame. Each geometric setter first records the view's transformed
 * bounds, then changes its field, then invalidates the union of old and new bounds in the parent,
 * so both the area the view leaves and the area it enters are redrawn. The shared matrix and
 * camera are reused for each computation instead of being allocated per call. Instances live in a
 * weak map keyed by view and hold the view only weakly.
 */
package view.transform;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Animation that applies rotation, scale, translation and alpha to the view it is
 * attached to. One instance is kept per view.
 */
public final class ViewTransformAnimation extends Animation {
    /**
     * True when the API level, parsed from the platform's SDK string, is below 11.
     */
    public static final boolean LEGACY_SDK =
            Integer.valueOf(Build.VERSION.SDK).intValue() < 11;
    /**
     * Weak keys let an entry disappear once its view is collected, and the raw map means values
     * are cast when read.
     */
    private static final WeakHashMap INSTANCES = new WeakHashMap();
    /**
     * Held weakly so the animation does not keep its view alive, and every method does nothing or
     * returns 0 once the view is gone.
     */
    private final WeakReference<View> viewRef;
    private final Camera camera = new Camera();
    /**
     * Transformed bounds in parent coordinates captured before a change; dirtyBounds holds the
     * bounds after it.
     */
    private final RectF originalBounds = new RectF();
    private final RectF dirtyBounds = new RectF();
    private final Matrix matrix = new Matrix();

    /**
     * Until a pivot setter runs, the pivot is the view centre; after that both stored pivots are
     * used, so setting only pivotX leaves pivotY at 0.
     */
    private boolean hasPivot;
    private float pivotX;
    private float pivotY;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float translationX;
    private float translationY;
    private float alpha = 1.0f;

    /**
     * Zero duration with fill-after makes the transformation apply at once and stay applied after
     * the animation ends.
     */
    private ViewTransformAnimation(View target) {
        setDuration(0);
        setFillAfter(true);

        target.setAnimation(this);
        viewRef = new WeakReference<>(target);
    }

    /**
     * Returns the instance associated with the specified {@link android.view.View}.
     * A new instance is created and attached to the view if there is none yet or
     * if the view currently has a different animation.
     *
     * @param target The view for which to retrieve the animation.
     * @return the animation object.
     */
    public static ViewTransformAnimation of(View target) {
        ViewTransformAnimation animation = (ViewTransformAnimation) INSTANCES.get(target);
        // A new instance is made when another animation has replaced this one on the view, since
        // only the attached animation gets drawn.
        if (animation == null ||
                animation != target.getAnimation()) {
            animation = new ViewTransformAnimation(target);
            INSTANCES.put(target, animation);
        }
        return animation;
    }

    /**
     * Builds the transform in this order: rotation about the pivot, then scaling about the pivot,
     * then translation. Example for scaling: width 100, pivot 50, sX 2 doubles x, then shifts by
     * -(50/100)*(200-100) = -50, so x = 50 still maps to 50.
     */
    private void computeMatrix(Matrix matrix, View target) {
        float width = target.getWidth();
        float height = target.getHeight();

        final float pivotX = hasPivot ? this.pivotX : width / 2.0f;
        final float pivotY = hasPivot ? this.pivotY : height / 2.0f;

        final float rotX = rotationX;
        final float rotY = rotationY;
        final float rotZ = rotationZ;

        if (rotX != 0.0f || rotY != 0.0f || rotZ != 0.0f) {
            final Camera camera = this.camera;

            camera.save();

            camera.rotateX(rotX);
            camera.rotateY(rotY);
            camera.rotateZ(-rotZ);

            camera.getMatrix(matrix);

            // Restoring the camera keeps rotations from piling up across calls.
            camera.restore();

            // Moving the pivot to the origin before rotating and back afterwards makes the
            // rotation turn around the pivot.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }

        final float sX = scaleX;
        final float sY = scaleY;

        if (sX != 1.0f || sY != 1.0f) {
            matrix.postScale(sX, sY);
            matrix.postTranslate(-(pivotX / width) * ((sX * width) - width),
                    -(pivotY / height) * ((sY * height) - height));
        }

        matrix.postTranslate(translationX, translationY);
    }

    private void computeBounds(RectF bounds, View target) {
        // Begins with the untransformed local rectangle, maps it through the transform, and then
        // offsets it by the layout position to get parent coordinates.
        bounds.set(0f, 0f, target.getWidth(), target.getHeight());

        final Matrix transform = matrix;

        transform.reset();

        computeMatrix(transform, target);
        transform.mapRect(bounds);

        bounds.offset(target.getLeft(), target.getTop());

        // Orders the edges so that left is at most right and top is at most bottom before the
        // rectangle is unioned and invalidated.
        if (bounds.right < bounds.left) {
            final float f = bounds.left;
            bounds.left = bounds.right;
            bounds.right = f;
        }
        if (bounds.bottom < bounds.top) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    private void invalidateBounds() {
        View target = viewRef.get();

        // Skipped when the view is detached, because there is no parent to redraw.
        if (target != null && target.getParent() != null) {
            final RectF dirtyBounds = this.dirtyBounds;
            computeBounds(dirtyBounds, target);

            // Adding the pre-change bounds makes sure the area the view has just left is redrawn
            // too.
            dirtyBounds.union(originalBounds);

            ((View) target.getParent()).invalidate(
                    (int) Math.floor(dirtyBounds.left),
                    (int) Math.floor(dirtyBounds.top),
                    (int) Math.ceil(dirtyBounds.right),
                    (int) Math.ceil(dirtyBounds.bottom));
        }
    }

    /**
     * Has to run before a field changes, so that originalBounds describes the old geometry.
     */
    private void captureBounds() {
        View target = viewRef.get();
        if (target != null) {
            computeBounds(originalBounds, target);
        }
    }

    /*
     * Accessors
     */

    public float getAlpha() {
        return alpha;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getRotationZ() {
        return rotationZ;
    }

    public float getRotationX() {
        return rotationX;
    }

    public float getRotationY() {
        return rotationY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public int getScrollX() {
        View target = viewRef.get();
        if (target == null) return 0;
        return target.getScrollX();
    }

    public int getScrollY() {
        View target = viewRef.get();
        if (target == null) return 0;
        return target.getScrollY();
    }

    public float getTranslationX() {
        return translationX;
    }

    public float getTranslationY() {
        return translationY;
    }

    /**
     * Visual left edge is the layout left plus translationX: a layout left of 10 with translationX
     * 5 gives 15. setLeft(15) reverses this by setting translationX to 5.
     */
    public float getLeft() {
        View target = viewRef.get();
        if (target == null) return 0f;
        return translationX + target.getLeft();
    }

    public float getTop() {
        View target = viewRef.get();
        if (target == null) return 0f;
        return translationY + target.getTop();
    }

    /*
     * Mutators
     */
    public void setAlpha(float value) {
        // Alpha does not change geometry, so only the view itself is invalidated and no bounds are
        // captured.
        if (alpha != value) {
            alpha = value;
            View target = viewRef.get();
            if (target != null) {
                target.invalidate();
            }
        }
    }

    public void setPivotX(float value) {
        // The first pivot call always goes through, even with 0, because it switches off the
        // centre default.
        if (!hasPivot || pivotX != value) {
            captureBounds();
            hasPivot = true;
            pivotX = value;
            invalidateBounds();
        }
    }

    public void setPivotY(float value) {
        if (!hasPivot || pivotY != value) {
            captureBounds();
            hasPivot = true;
            pivotY = value;
            invalidateBounds();
        }
    }

    public void setRotationZ(float value) {
        if (rotationZ != value) {
            captureBounds();
            rotationZ = value;
            invalidateBounds();
        }
    }

    public void setRotationX(float value) {
        if (rotationX != value) {
            captureBounds();
            rotationX = value;
            invalidateBounds();
        }
    }

    public void setRotationY(float value) {
        if (rotationY != value) {
            captureBounds();
            rotationY = value;
            invalidateBounds();
        }
    }

    public void setScaleX(float value) {
        if (scaleX != value) {
            captureBounds();
            scaleX = value;
            invalidateBounds();
        }
    }

    public void setScaleY(float value) {
        if (scaleY != value) {
            captureBounds();
            scaleY = value;
            invalidateBounds();
        }
    }

    /**
     * Scroll is forwarded straight to the view and is not part of the transformation matrix.
     */
    public void setScrollX(int value) {
        View target = viewRef.get();
        if (target != null) {
            target.scrollTo(value, target.getScrollY());
        }
    }

    public void setScrollY(int value) {
        View target = viewRef.get();
        if (target != null) {
            target.scrollTo(target.getScrollX(), value);
        }
    }

    public void setTranslationX(float value) {
        if (translationX != value) {
            captureBounds();
            translationX = value;
            invalidateBounds();
        }
    }

    public void setTranslationY(float value) {
        if (translationY != value) {
            captureBounds();
            translationY = value;
            invalidateBounds();
        }
    }

    public void setLeft(float value) {
        View target = viewRef.get();
        if (target != null) {
            setTranslationX(value - target.getLeft());
        }
    }

    public void setTop(float value) {
        View target = viewRef.get();
        if (target != null) {
            setTranslationY(value - target.getTop());
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        View target = viewRef.get();
        if (target != null) {
            t.setAlpha(alpha);
            computeMatrix(t.getMatrix(), target);
        }
    }
}
