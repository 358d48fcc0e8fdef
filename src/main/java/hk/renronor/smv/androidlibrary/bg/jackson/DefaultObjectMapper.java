package hk.renronor.smv.androidlibrary.bg.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The ObjectMapper shared by every parser and store. Property names match regardless of case
 * (the server capitalises keys that the DTOs spell in lower camel case) and keys no DTO knows are
 * ignored.
 */
public class DefaultObjectMapper {

    /**
     * ObjectMapper is thread-safe once configured, so one instance serves all threads. Changing a
     * feature here changes every parser and store.
     */
    private static final ObjectMapper sObjectMapper = new ObjectMapper()
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper get() {
        return sObjectMapper;
    }
}
