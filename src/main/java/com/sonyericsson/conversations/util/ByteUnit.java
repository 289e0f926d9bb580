package com.sonyericsson.conversations.util;

import com.sonyericsson.conversations.R;

/**
 * Defines byte based unit. Class is useful for converting between different
 * byte units. Also provides resource id of label that represents unit in
 * translated way.
 *
 */
public enum ByteUnit {
    /**
     * Powers of two, so KILOBYTE is 1024 bytes and MEGABYTE is 1048576 bytes.
     */
    BYTE(Math.pow(2, 0), R.string.conversation_strings_unit_byte_txt),
    KILOBYTE(Math.pow(2, 10), R.string.conversation_strings_unit_kilobyte_text),
    MEGABYTE(Math.pow(2, 20), R.string.conversation_strings_unit_megabyte_text);

    /**
     * The size of this unit expressed in bytes.
     */
    private double mSizeInBytes;

    /**
     * The resource id of label that represents unit in translated way.
     */
    private int mUnitResId;

    /**
     * Creates a new byte unit.
     *
     * @param byteSize The size of this unit expressed in bytes.
     * @param unitResId The resource id of label that represents unit in translated way.
     */
    private ByteUnit(double byteSize, int unitResId) {
        mSizeInBytes = byteSize;
        mUnitResId = unitResId;
    }

    /**
     * Performs conversion of given value specified in given byte unit.
     * to value specified in this byte unit.
     *
     * @param valueUnit The value unit.
     * @param value The value.
     * @return The converted value.
     */
    public final double convert(ByteUnit valueUnit, double value) {

        // 1. Use source unit to convert given value to bytes.
        double sizeInByte = valueUnit.toByte(value);

        // 2. Use this unit to convert value in bytes to the value in this unit.
        return fromBytes(sizeInByte);
    }

    /**
     * Converts given value expressed in this byte unit to value expressed in bytes.
     *
     * @param value The value expressed in this byte unit.
     * @return The converted value.
     */
    public final double toByte(double value) {
        // Example: KILOBYTE.toByte(2) gives 2048.0.
        return value * mSizeInBytes;
    }

    /**
     * Converts given value expressed in bytes to value expressed in this byte unit.
     *
     * @param value The value expressed in bytes.
     * @return The converted value.
     */
    public final double fromBytes(double value) {
        // Example: MEGABYTE.fromBytes(1572864) gives 1.5; no rounding happens here.
        return value / mSizeInBytes;
    }

    public final int getUnitResId() {
        return mUnitResId;
    }
}
