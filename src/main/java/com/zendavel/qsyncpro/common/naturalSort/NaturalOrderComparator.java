package com.zendavel.qsyncpro.common.naturalSort;

import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders names as people read them: runs of digits compare as numbers, so "a2" comes before
 * "a10", and letters compare without regard to case, so "apple" comes before "Banana". Values
 * that are not strings (sizes as Long, for example) compare by their text. Null comes first.
 * Names that differ only in case or leading zeros keep a fixed order, so no two different names
 * compare as equal.
 * <p>
 * Direction 0 sorts ascending, any other value descending. A getter name makes the comparator
 * sort objects of that class by the value the getter returns.
 */
public class NaturalOrderComparator implements Comparator<Object> {

    private static final String TAG = "NaturalOrderComparator - ";

    private final int mDirection;
    private final Method mGetter;

    public NaturalOrderComparator() {
        this(0);
    }

    public NaturalOrderComparator(int direction) {
        mDirection = direction;
        mGetter = null;
    }

    /**
     * Compares objects of the class by the value of their public no-argument getter, e.g.
     * (FileItem.class, "getName", 0).
     *
     * @throws IllegalArgumentException when the class has no such getter
     */
    public NaturalOrderComparator(Class<?> itemClass, String getterName, int direction) {
        mDirection = direction;
        try {
            mGetter = itemClass.getMethod(getterName);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(itemClass.getName() + " has no method " + getterName + "()", e);
        }
    }

    @Override
    public int compare(Object first, Object second) {
        int result = compareNatural(valueOf(first), valueOf(second));
        return mDirection == 0 ? result : -result;
    }

    private String valueOf(Object item) {
        Object value = item;
        if (mGetter != null && item != null) {
            try {
                value = mGetter.invoke(item);
            } catch (Exception e) {
                DebugLog.log(TAG + "cannot read " + mGetter.getName() + ": " + e);
                value = null;
            }
        }
        return value == null ? null : value.toString();
    }

    private static int compareNatural(String first, String second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        // Decides between names that are equal apart from leading zeros: fewer zeros first.
        int zeroDifference = 0;
        while (i < first.length() && j < second.length()) {
            char a = first.charAt(i);
            char b = second.charAt(j);
            if (isDigit(a) && isDigit(b)) {
                int startA = i;
                int startB = j;
                while (i < first.length() && first.charAt(i) == '0') {
                    i++;
                }
                while (j < second.length() && second.charAt(j) == '0') {
                    j++;
                }
                int zerosA = i - startA;
                int zerosB = j - startB;
                int digitsStartA = i;
                int digitsStartB = j;
                while (i < first.length() && isDigit(first.charAt(i))) {
                    i++;
                }
                while (j < second.length() && isDigit(second.charAt(j))) {
                    j++;
                }
                // Without leading zeros, the longer run is the bigger number.
                int lengthA = i - digitsStartA;
                int lengthB = j - digitsStartB;
                if (lengthA != lengthB) {
                    return lengthA - lengthB;
                }
                for (int k = 0; k < lengthA; k++) {
                    int diff = first.charAt(digitsStartA + k) - second.charAt(digitsStartB + k);
                    if (diff != 0) {
                        return diff;
                    }
                }
                if (zeroDifference == 0) {
                    zeroDifference = zerosA - zerosB;
                }
            } else {
                char foldedA = Character.toLowerCase(Character.toUpperCase(a));
                char foldedB = Character.toLowerCase(Character.toUpperCase(b));
                if (foldedA != foldedB) {
                    return foldedA - foldedB;
                }
                i++;
                j++;
            }
        }
        if (i < first.length() || j < second.length()) {
            // One name is the beginning of the other: the shorter comes first.
            return i < first.length() ? 1 : -1;
        }
        if (zeroDifference != 0) {
            return zeroDifference;
        }
        return first.compareTo(second);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
