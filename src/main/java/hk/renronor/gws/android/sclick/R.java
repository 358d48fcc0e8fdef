package hk.renronor.gws.android.sclick;

public final class R {
    private R() {
        /**
         * At compile-time, Android creates the R class automatically if your
         * project resources have changed. We'll prevent anyone from
         * instantiating it.
         */
    }
}
