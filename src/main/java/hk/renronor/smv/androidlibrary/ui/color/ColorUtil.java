/*
 * Color helpers: a luma-weighted darkness score, 0 for white up to 1 for black, and scaling a
 * color's brightness.
 */
package hk.renronor.smv.androidlibrary.ui.color;

import android.graphics.Color;

public class ColorUtil {
	public static double getColorDarkness(int color) {
		return 1.0 - ((0.299 * Color.red(color) + 0.587 * Color.green(color)
				+ 0.114 * Color.blue(color)) / 255);
	}
	
	public static int tuneColorDarkness(int color, float tuneTo) {
		float[] hsv = new float[3];

		Color.colorToHSV(color, hsv);
		// Scales the HSV value channel only; for example, 0.5 halves the brightness and keeps the
		// hue and saturation.
		hsv[2] *= tuneTo;
	    
	    return Color.HSVToColor(hsv);
	}
}
