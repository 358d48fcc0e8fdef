/*
 * Contract for objects that expose a string tag through getTag.
 */
package hk.renronor.smv.androidlibrary.ui.tagging;

public interface BundleTagContainer {
	public String getTag();
}
