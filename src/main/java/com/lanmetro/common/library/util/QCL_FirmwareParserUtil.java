package com.lanmetro.common.library.util;

/**
 * Dotted version comparison for NAS firmware ("4.3.6", "5.1.0.2466") and NAS app versions. Parts
 * are compared as numbers from the left, so "10.0" is newer than "4.2"; a missing part counts as
 * 0, so "4.0" equals "4.0.0". Only the leading digits of a part count: "4.3.6(20200101)" reads as
 * 4.3.6.
 */
public class QCL_FirmwareParserUtil {

    /**
     * True when the NAS version is the minimum version or newer. An empty, null or unreadable NAS
     * version is not valid.
     */
    public static boolean validNASFWversion(String minVersion, String nasVersion) {
        return compareNASFWversion(minVersion, nasVersion) >= 0;
    }

    /**
     * Above 0 when the NAS version is newer than the base version, 0 when they are the same,
     * below 0 when it is older. An empty, null or unreadable NAS version counts as older.
     */
    public static int compareNASFWversion(String baseVersion, String nasVersion) {
        int[] base = parse(baseVersion);
        int[] nas = parse(nasVersion);
        if (nas == null) {
            return -1;
        }
        if (base == null) {
            return 1;
        }
        int length = Math.max(base.length, nas.length);
        for (int i = 0; i < length; i++) {
            int basePart = i < base.length ? base[i] : 0;
            int nasPart = i < nas.length ? nas[i] : 0;
            if (basePart != nasPart) {
                return nasPart > basePart ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * The same comparison for an app version, e.g. the NAS sync app's version against the
     * lowest one the login accepts.
     */
    public static int compareAPPversion(String baseVersion, String appVersion) {
        return compareNASFWversion(baseVersion, appVersion);
    }

    /**
     * The numbers of the parts, or null when the text has no leading number.
     */
    private static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            int end = 0;
            while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
                end++;
            }
            if (end == 0) {
                if (i == 0) {
                    return null;
                }
                // "4.2.beta": the parts from here on count as 0
                int[] head = new int[i];
                System.arraycopy(numbers, 0, head, 0, i);
                return head;
            }
            numbers[i] = Integer.parseInt(part.substring(0, end));
        }
        return numbers;
    }
}
