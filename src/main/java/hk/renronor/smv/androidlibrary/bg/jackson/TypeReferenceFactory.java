/*
 * Builds Jackson TypeReferences for a HashSet or List whose element type is a Class passed at run
 * time, which a plain anonymous TypeReference cannot capture because T is erased.
 */
package hk.renronor.smv.androidlibrary.bg.jackson;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;

/**
 * Collection type references for an element class known only at run time.
 */
public class TypeReferenceFactory {

    public static <T> TypeReference<HashSet<T>> hashset(final Class<T> elementClass) {
        return new TypeReference<HashSet<T>>() {
            @Override
            public Type getType() {
                // Overriding getType() supplies the concrete collection type; for example
                // hashset(String.class) describes HashSet<String>, so readValue builds elements of
                // that class.
                return TypeFactory.defaultInstance().constructCollectionType(HashSet.class, elementClass);
            }
        };
    }

    public static <T> TypeReference<List<T>> list(final Class<T> elementClass) {
        return new TypeReference<List<T>>() {
            @Override
            public Type getType() {
                // List.class is abstract; Jackson deserialises it into an ArrayList.
                return TypeFactory.defaultInstance().constructCollectionType(List.class, elementClass);
            }
        };
    }
}
