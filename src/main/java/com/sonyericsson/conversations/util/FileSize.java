package com.sonyericsson.conversations.util;

import java.text.DecimalFormat;

/**
 * Class to hold information about file size.
 */
public final class FileSize {

    /**
     * Public and mutable, so changing it alters kilobyte formatting everywhere.
     */
    public static String SHORT_DECIMAL_FORMAT = "#";

    /**
     * The size of this file expressed in its unit.
     */
    private final double mSize;

    public final ByteUnit mUnit;

    /**
     * Creates a new file size class with given byte size an unit..
     *
     * @param size The file size, expressed in given byte unit.
     * @param unit The unit that best describes given source file size.
     */
    private FileSize(double size, ByteUnit unit) {
        mSize = size;
        mUnit = unit;
    }

    /**
     * Returns a string that represents the size, formatted with an
     * appropriate pattern, depending on its unit.
     * Kilobytes should be integers, Megabytes should have at most one decimal
     * digit and bytes should have at most two decimal digits.
     *
     * @return A string that represents the size, formatted with an
     * appropriate pattern.
     */
    public final String getFormattedSize() {
        if (ByteUnit.KILOBYTE.equals(mUnit)) {
            return getFormattedSize(SHORT_DECIMAL_FORMAT);
        } else if (ByteUnit.MEGABYTE.equals(mUnit)) {
            // Example: 1.55 MB shows as "1.6" with DecimalFormat's default HALF_EVEN rounding.
            return getFormattedSize("#.#");
        } else {
            return getFormattedSize("#.##");
        }
    }

    /**
     * Returns a string that represents the size formatted with given pattern.
     *
     * @param pattern The pattern.
     *
     * @return Formatted file size.
     */
    public final String getFormattedSize(String pattern) {
        return new DecimalFormat(pattern).format(mSize);
    }

    /**
     * Builds a new file size class for given byte size. The unit is guessed
     * based on given byte size.
     *
     * @param sizeInBytes The size of the file.
     *
     * @return Instance of the {@link FileSize} holding given file size.
     */
    public static FileSize newInstance(long sizeInBytes) {
        // Tries the largest unit first and picks the first that gives at least 1, e.g. 1536 bytes
        // gives 1.5 KB.
        for (int i = ByteUnit.values().length - 1; i >= 0; i--) {
            ByteUnit unit = ByteUnit.values()[i];
            double convertedSize = unit.fromBytes(sizeInBytes);
            if (convertedSize >= 1) {
                return new FileSize(convertedSize, unit);
            }
        }
        // Reached only for sizes under one byte, such as 0 or negatives.
        return new FileSize(sizeInBytes, ByteUnit.BYTE);
    }
}
