/*
 * Joins the common reference-data setters and readers into the type RuntimeData.getCommon returns.
 */
package hk.renronor.smv.androidlibrary.bg.data.runtimedata;

public interface IRuntimeDataCommon extends IRuntimeDataCommonInput, IRuntimeDataCommonOutput {
}
