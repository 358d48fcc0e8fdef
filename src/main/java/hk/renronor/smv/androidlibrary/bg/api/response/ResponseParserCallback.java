package hk.renronor.smv.androidlibrary.bg.api.response;

/**
 * Base for parser callbacks; each parser adds its own onSuccess with its parsed type.
 */
public interface ResponseParserCallback {

    /**
     * Called when reading or parsing the response fails.
     *
     * @param e The Exception.
     */
    public void onFailure(Exception e);
}
