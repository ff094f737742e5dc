// Stand-in for the platform's ArrayUtils: an array with one more element.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    public static Object[] add(Object[] array, Object element) {
        Object[] result = array == null ? new Object[1] : Arrays.copyOf(array, array.length + 1);
        result[result.length - 1] = element;
        return result;
    }
}
