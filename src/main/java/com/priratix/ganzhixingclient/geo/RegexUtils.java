package com.priratix.ganzhixingclient.geo;

/**
 * Input checks of the account screens.
 */
public class RegexUtils {

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isPhoneNumber(String text) {
        return text != null && text.matches("1[3-9]\\d{9}");
    }

    /** A login password: 6 to 16 letters, digits or symbols, no spaces. */
    public static boolean isValidPassword(String text) {
        return text != null && text.matches("\\S{6,16}");
    }

    /** A verification code: exactly four digits. */
    public static boolean isFourDigits(String text) {
        return text != null && text.matches("\\d{4}");
    }

    public static boolean isAtLeastSixChars(String text) {
        return text != null && text.length() >= 6;
    }
}
