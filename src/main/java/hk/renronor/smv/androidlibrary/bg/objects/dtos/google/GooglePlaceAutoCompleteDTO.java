/*
 * Binds a Google Place Autocomplete response, in which the JSON array named predictions lands in
 * results. Each prediction gives the full description, main and secondary text split out under
 * structured_formatting, its types, and a place_id usable for a details lookup.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.google;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GooglePlaceAutoCompleteDTO {

    public String status;

    @JsonProperty("predictions")
    public List<Result> results;

    public static class Result {

        public String description;

        @JsonProperty("structured_formatting")
        public StructuredFormatting structuredFormatting;

        public static class StructuredFormatting {

            @JsonProperty("secondary_text")
            public String secondaryText;

            @JsonProperty("main_text")
            public String mainText;

        }

        public List<String> types;

        @JsonProperty("place_id")
        public String placeId;

        public String id;

    }

}
