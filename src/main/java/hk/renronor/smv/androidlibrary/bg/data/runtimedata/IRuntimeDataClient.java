/*
 * Joins the client-data setters and readers into the type RuntimeData.getClient returns.
 */
package hk.renronor.smv.androidlibrary.bg.data.runtimedata;

public interface IRuntimeDataClient extends IRuntimeDataClientInput, IRuntimeDataClientOutput {
}
