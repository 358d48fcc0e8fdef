/*
 * Paints an animated loading figure as a Drawable: draw(Canvas) moves the origin to the top-left
 * of the bounds and passes one shared paint to the subclass's draw(Canvas, Paint), so the subclass
 * draws in coordinates local to its bounds. Listeners recorded through addUpdateListener are kept
 * apart from the animators because stop() strips every update listener; each later start() adds
 * the recorded pairs back before running the same animators again.
 */
package hk.renronor.smv.androidlibrary.ui.views.indicator.base;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An animated loading drawable. Subclasses draw one frame with the given paint and create the
 * animators that change what they draw; start() creates them once, registers their update
 * listeners and runs them, stop() ends them.
 */
public abstract class Indicator extends Drawable implements Animatable {

    /**
     * One paint serves every frame, so setColor, setAlpha and setColorFilter affect all later
     * subclass drawing; the constructor makes it a white fill.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Parallel to mListeners: entry i of one list pairs with entry i of the other, which start()
     * relies on when it reattaches them.
     */
    private final ArrayList<ValueAnimator> mListenedAnimators = new ArrayList<>();
    private final ArrayList<ValueAnimator.AnimatorUpdateListener> mListeners = new ArrayList<>();
    /**
     * Null until the first start(); stop() and isRunning() treat null as nothing to stop and not
     * running.
     */
    private ArrayList<ValueAnimator> mAnimators;

    public Indicator() {
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract ArrayList<ValueAnimator> onCreateAnimators();

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring around the translation keeps the shift out of later drawing on the
        // same canvas; with bounds (10, 20, 110, 120), a subclass point (0, 0) lands at (10, 20).
        int count = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        draw(canvas, mPaint);
        canvas.restoreToCount(count);
    }

    /**
     * The listener is attached when the animators start, and detached when they stop.
     */
    public void addUpdateListener(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener listener) {
        mListenedAnimators.add(animator);
        mListeners.add(listener);
    }

    @Override
    public void start() {
        if (mAnimators == null) {
            mAnimators = onCreateAnimators();
        }
        // Returning while any animator is started keeps a second start() from adding each recorded
        // listener twice.
        if (isRunning()) {
            return;
        }
        for (int i = 0; i < mListenedAnimators.size(); i++) {
            mListenedAnimators.get(i).addUpdateListener(mListeners.get(i));
        }
        for (ValueAnimator animator : mAnimators) {
            animator.start();
        }
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (mAnimators == null) {
            return;
        }
        for (ValueAnimator animator : mAnimators) {
            // Listeners go first, so the jump to the final value that end() makes does not reach
            // them.
            animator.removeAllUpdateListeners();
            animator.end();
        }
    }

    @Override
    public boolean isRunning() {
        if (mAnimators != null) {
            for (ValueAnimator animator : mAnimators) {
                if (animator.isStarted()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getWidth() {
        return getBounds().width();
    }

    public int getHeight() {
        return getBounds().height();
    }

    public void postInvalidate() {
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, whatever alpha or color is set.
        return PixelFormat.TRANSLUCENT;
    }
}
