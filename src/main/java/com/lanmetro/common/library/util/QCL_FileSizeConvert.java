package com.lanmetro.common.library.util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Sizes in bytes to and from text with 1024-based units (B, KB, MB, GB, TB, PB).
 */
public class QCL_FileSizeConvert {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /**
     * The size with the largest unit that keeps the number at 1 or more, with up to two decimals,
     * e.g. 0 gives "0 B", 1536 gives "1.5 KB".
     */
    public static String convertToStringRepresentation(Context context, long size) {
        if (size < 1024) {
            return size + " " + UNITS[0];
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value) + " " + UNITS[unit];
    }

    /**
     * The same text as convertToStringRepresentation.
     */
    public static String bytesToHuman(Context context, long size) {
        return convertToStringRepresentation(context, size);
    }

    /**
     * Bytes of a size written as a number and a unit, e.g. "1.5GB", "1.5 GB", "512 K" or "100"
     * (bytes). Text that is not such a size gives 0.
     */
    public static long humanToByte(String text) {
        if (text == null) {
            return 0;
        }
        String value = text.trim().toUpperCase(Locale.US);
        int end = 0;
        while (end < value.length() && (Character.isDigit(value.charAt(end)) || value.charAt(end) == '.')) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        double number;
        try {
            number = Double.parseDouble(value.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
        String unit = value.substring(end).trim();
        int power = 0;
        if (!unit.isEmpty() && !unit.equals("B")) {
            power = "BKMGTP".indexOf(unit.charAt(0));
            String rest = unit.substring(1);
            if (power <= 0 || !(rest.isEmpty() || rest.equals("B") || rest.equals("IB"))) {
                return 0;
            }
        }
        return (long) (number * Math.pow(1024, power));
    }

    /**
     * Bytes of the file, or of all files in the folder and its sub-folders. A missing file gives 0.
     */
    public static long getFileListSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileListSize(child);
            }
        }
        return size;
    }

    /**
     * The same as getFileListSize.
     */
    public static long getFileSize(File file) {
        return getFileListSize(file);
    }
}
