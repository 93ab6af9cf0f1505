/*
 * Immutable record pairing a country code and name with a drawable resource id and an area code;
 * instances sort by country name.
 */
package com.brinodex.chat.modal;

public class CountryInfo implements Comparable<CountryInfo> {
    private final String mCountryCode;
    private final String mCountryName;
    private final int mDrawableId;
    private final String mAreaCode;

    public CountryInfo(final String countryCode, final String countryName, final int drawableId,
            final String areaCode) {
        mCountryCode = countryCode;
        mCountryName = countryName;
        mDrawableId = drawableId;
        mAreaCode = areaCode;
    }

    public String getAreaCode() {
        return mAreaCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public int getDrawableId() {
        return mDrawableId;
    }

    @Override
    public int compareTo(final CountryInfo another) {
        // String.compareTo orders by UTF-16 code units, so it is case-sensitive and "Zambia" sorts
        // before "albania". Two entries with the same name compare as equal.
        return getCountryName().compareTo(another.getCountryName());
    }
}
