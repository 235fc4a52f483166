/*
 * Returns leading slices of a fixed four-value table.
 */
package one.valdelin.sdk;

public final class ArrayUtils {

    public static final int[] baseValues = {1, 2, 3, 4};

    /**
     * Valid for 0 to 4: copyPrefix(2) gives {1, 2}, while 5 throws.
     */
    public static int[] copyPrefix(int number) {
        int[] newArray = new int[number];
        System.arraycopy(baseValues, 0, newArray, 0, number);
        return newArray;
    }
}
