/*
 * Maps enum constants to int codes as ordinal plus an offset, and back again. The default offset
 * of 1 leaves code 0 for null.
 */
package com.brinodex.chat.util;

public class EnumEncoder<T extends Enum> {
    private final int mOffset;
    private final T[] mValues;

    public EnumEncoder(Class<? extends T> enumType) {
        this(enumType, 1);
    }

    public EnumEncoder(Class<? extends T> enumType, int offset) {
        mOffset = offset;
        mValues = enumType.getEnumConstants();
    }

    public int getCount() {
        return mValues.length;
    }

    public T fromCode(int code) {
        return fromCode(code, null);
    }

    public T fromCode(int code, T defaultValue) {
        int c = code - mOffset;
        boolean bValid = c >= 0 && c < getCount();
        return bValid ? mValues[c] : defaultValue;
    }

    public int toCode(T value) {
        // With offset 1, ordinal 2 encodes to 3, and fromCode(3) returns that constant.
        return value == null ? 0 : value.ordinal() + mOffset;
    }
}
