package hk.renronor.smv.androidlibrary.bg.utils;

import java.util.List;

public class ArrayUtil {

    /**
     * True when index is a valid position of list: neither is null and 0 <= index < size.
     */
    public static boolean inRange(List<?> list, Integer index) {
        // The null checks come first, so unboxing a null index never throws.
        return list != null && index != null && index >= 0 && index < list.size();
    }
}
