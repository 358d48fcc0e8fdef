/*
 * Signals that an image request finished; read the result by UUID.
 */
package hk.renronor.smv.androiddriver.ui.helpers.imagerequest;

public interface ImageRequestCallback {

	void onImageResult();
}
