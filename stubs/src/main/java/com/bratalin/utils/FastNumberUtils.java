// Stand-in for the BrataLin host framework: number helpers that the captcha plug-in calls.
package com.bratalin.utils;

import java.security.SecureRandom;

public class FastNumberUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The value as an int, its fraction dropped; 0 for what is not a number.
     */
    public static int formatToInt(Object value) {
        try {
            return (int) Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A random number from min up to max.
     */
    public static double random(double min, double max) {
        return min + RANDOM.nextDouble() * (max - min);
    }
}
