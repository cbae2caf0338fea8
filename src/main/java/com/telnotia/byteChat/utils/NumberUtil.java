package com.telnotia.byteChat.utils;

import java.util.Locale;

public class NumberUtil {

    /**
     * An unknown mode yields an empty string.
     */
    public static String longToHumanReadableNumber(long num, String mode)
    {
        // Number is negative
        if (num < 0)
        {
            // Formats the magnitude and prefixes "-", so -1500 in "M" mode gives "-1.5K".
            return "-"+longToHumanReadableNumber(-num, mode);
        }

        switch (mode) {
            case "M":
                return longToHumanReadableNumberMil(num, 3);
            case "L":
                return longToHumanReadableNumberLac(num, 3);
            default:
                return "";
        }
    }

    /**
     * Scales by 1000 each step. 1234 gives "1.2K"; 999999 gives "999K" because digits are cut, not
     * carried.
     */
    public static String longToHumanReadableNumberMil(double num, int len)
    {
        if (num < 1000)
        {
            // The cast truncates any fraction.
            return (long) num + "";
        }
        double K = num / 1000.0;
        if (K < 1000)
        {
            return roundedNumber(K, len)+"K";
        }
        double M = K / 1000;
        if (M < 1000)
        {
            return roundedNumber(M, len)+"M";
        }
        double B = M / 1000;
        if (B < 1000)
        {
            return roundedNumber(B, len)+"B";
        }

        double T = B / 1000;
        if (T < 1000)
        {
            return roundedNumber(T, len)+"T";
        }

        double P = T/1000;
        if (P < 1000)
        {
            return roundedNumber(P, len)+"P";
        }

        double E = P/1000;
        {
            // Everything from 1000P upward stays in E; Long.MAX_VALUE gives "9.2E".
            return roundedNumber(E, len)+"E";
        }
    }

    /**
     * Indian grouping: K below a lakh, L for lakhs, Cr for crores. 250000 gives "2.5L"; 10000000
     * gives "1Cr".
     */
    public static String longToHumanReadableNumberLac(double num, int len)
    {
        if (num < 1000)
        {
            return (long) num + "";
        }
        double K = num / 1000.0;
        if (K < 100)
        {
            return roundedNumber(K, len)+"K";
        }
        double M = K / 100;
        if (M < 100)
        {
            return roundedNumber(M, len)+"L";
        }
        double B = M / 100;
        if (B < 1000)
        {
            return roundedNumber(B, len-1)+"Cr";
        }

        // Crore counts of 1000 or more are formatted again and suffixed, so 10^12 gives "1LCr".
        return longToHumanReadableNumberLac(B, len-1)+"Cr";
    }

    /**
     * len counts integer digits, the point and decimals: (1.234, 3) gives "1.2", (12.34, 3) gives
     * "12".
     */
    public static String roundedNumber(double num, int len)
    {
        // Convert to string (integer part)
        String str = (long)num + "";

        // Calculate the number of decimals to printed
        int decimalLen = len - str.length() - 1;

        // If no more decimals to be printed, directly return the integer part
        if (decimalLen <= 0)
        {
            return str;
        }

        // Locale.ENGLISH fixes "." as the separator the stripping loop looks for. Rounding can
        // carry, so 1.96 becomes "2.0" and then "2".
        str = String.format(Locale.ENGLISH, "%." + decimalLen + "f", num);

        // This loop removes any trailing zeros or decimals from the number
        while (str.endsWith("0") || str.endsWith("."))
        {
            // If the string ends with a decimal point, remove it and return the string
            if (str.endsWith(".")) {
                return str.substring(0, str.length() - 1);
            }

            // Remove the trailing character
            str = str.substring(0, str.length() - 1);
        }

        // Return the final string representation of the rounded number
        return str;
    }
}
