/*
 * Pads a number below 10 with a leading zero, so 7 gives "07" and 42 gives "42".
 */
package com.dorvimex.util;

public class Timer {

    public static String completeTime(long time) {

        String toReturn = time+"";

        if (time < 10) {
            toReturn = "0" + time;
        };

        return toReturn;
    }
}
