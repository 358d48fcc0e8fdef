package hk.renronor.smv.androiddriver.ui.helpers;

import android.content.Context;

import java.util.Locale;

/**
 * Looks up drawable resources by name.
 */
public class DrawableHelper {
	/**
	 * @return Drawable id for the order number, 0 if not found, -1 on error.
	 */
	public static int getOrderViaNumberDrawable(Context context, int number) {
		try {
			String name;
			// Anything above 6 shares one icon; 0 and negative numbers produce names that may not
			// exist, which gives 0.
			if (number > 6) {
				name = "ic_looks_6plus_black_24dp";
			} else {
				name = String.format(Locale.getDefault(), "ic_looks_%d_black_24dp", number);
			}

			// getIdentifier returns 0 when no drawable has that name.
			return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		} catch (Exception e) {
			return -1;
		}
	}
}
