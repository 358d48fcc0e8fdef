/*
 * Turns accelerometer readings into shake counts for a registered listener. Each event's axes are
 * divided by Earth gravity and combined into one magnitude, and readings above 2 g count as
 * shakes. A shake within 300 ms of the last counted one is dropped, a gap of over 3 seconds
 * restarts the count, and the listener receives the running count.
 */
package hk.renronor.smv.androidlibrary.ui.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
	private OnShakeListener mListener;
	private static final float SHAKE_THRESHOLD_GRAVITY = 2;
	private static final int SHAKE_SLOP_TIME_MS = 300;
	private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
	private long mShakeTimestamp;
	private int mShakeCount;

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	public interface OnShakeListener {
		public void onShake(int count);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// With no listener, events are ignored and no state changes.
		if (mListener != null) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			float gX = x / SensorManager.GRAVITY_EARTH;
			float gY = y / SensorManager.GRAVITY_EARTH;
			float gZ = z / SensorManager.GRAVITY_EARTH;

			// gForce will be close to 1 when there is no movement.
			float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

			if (gForce > SHAKE_THRESHOLD_GRAVITY) {
				final long now = System.currentTimeMillis();
				// ignore shake events too close to each other (300ms)
				if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
					return;
				}

				// reset the shake count after 3 seconds of no shakes
				if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
					mShakeCount = 0;
				}

				// The timestamp starts at 0, so the first shake always counts as 1, and both
				// windows are measured from the last counted shake.
				mShakeTimestamp = now;
				mShakeCount++;

				mListener.onShake(mShakeCount);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
