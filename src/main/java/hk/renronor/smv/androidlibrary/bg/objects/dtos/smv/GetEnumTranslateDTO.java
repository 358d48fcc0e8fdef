/*
 * Wraps a top-level JSON array of translation entries. Each entry keys a text value by type, name
 * and Language, so finding one string means matching all three, and duplicate entries are kept
 * separately.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;

import java.util.List;

public class GetEnumTranslateDTO {

    public final List<EnumTranslate> enumTranslates;

    @JsonCreator
    public GetEnumTranslateDTO(List<EnumTranslate> enumTranslates) {
        this.enumTranslates = enumTranslates;
    }

    public static class EnumTranslate {

        public String type;

        public String name;

        public Language language;

        public String value;

    }

}
