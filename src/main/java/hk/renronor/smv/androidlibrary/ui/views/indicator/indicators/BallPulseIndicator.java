/*
 * Draws three circles in a row and pulses them: each of the three animators from onCreateAnimators
 * writes its ball's scale into scaleFloats and requests a redraw, and draw reads those scales when
 * painting.
 */
package hk.renronor.smv.androidlibrary.ui.views.indicator.indicators;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import hk.renronor.smv.androidlibrary.ui.views.indicator.base.Indicator;

import java.util.ArrayList;

public class BallPulseIndicator extends Indicator {

	public static final float SCALE = 1.0f;

	// animation scale values for 3 balls
	private float[] scaleFloats = new float[]{SCALE, SCALE, SCALE};

	@Override
	public void draw(Canvas canvas, Paint paint) {
		// Three diameters (6 radii) plus two 4px gaps must fit in the shorter side, e.g. 100x100
		// gives radius 92/6 ≈ 15.33 and centres near 15.3, 50 and 84.7.
		float radius = (Math.min(getWidth(), getHeight()) - 8) / 6.0f;
		float x = getWidth() / 2;
		float y = getHeight() / 2;
		float leftDistance = x - 2 * radius - 4;

		for (int i = 0; i < 3; i++) {
			// The ball is drawn at the origin after translating, so scaling shrinks it around its
			// own centre; save and restore stop the translations from adding up across balls.
			canvas.save();
			float translateX = leftDistance + 2 * i * radius + 4 * i;
			canvas.translate(translateX, y);
			canvas.scale(scaleFloats[i], scaleFloats[i]);
			canvas.drawCircle(0, 0, radius, paint);
			canvas.restore();
		}
	}

	@Override
	public ArrayList<ValueAnimator> onCreateAnimators() {
		ArrayList<ValueAnimator> animators = new ArrayList<>();
		// Staggered delays make the balls shrink to 0.3 and grow back one after another, 120ms
		// apart, each cycle taking 750ms.
		int[] delays = new int[]{120, 240, 360};
		for (int i = 0; i < 3; i++) {
			final int index = i;
			ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.3f, 1);
			scaleAnim.setDuration(750);
			scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
			scaleAnim.setStartDelay(delays[i]);
			addUpdateListener(scaleAnim, new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scaleFloats[index] = (float) animation.getAnimatedValue();
					postInvalidate();
				}
			});
			animators.add(scaleAnim);

		}
		return animators;
	}
}
