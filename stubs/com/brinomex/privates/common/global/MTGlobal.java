// Stand-in for the push SDK's global settings: the country code, kept until the push init stores it.
package com.brinomex.privates.common.global;

public class MTGlobal {
    private static String sCountryCode;

    public static void setCountryCode(String countryCode) {
        sCountryCode = countryCode;
    }

    public static String getCountryCode() {
        return sCountryCode;
    }
}
