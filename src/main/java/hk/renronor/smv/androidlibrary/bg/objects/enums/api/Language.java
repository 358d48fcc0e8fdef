/*
 * Lists the two language codes, kept as their short names.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum Language {
    CHT,
    ENG
}
