/*
 * Returns true only for four fixed codes and false for any other.
 */
package com.alralia.session;

public class CodeChecks {

    public static boolean isSpecialCode(int i) {
        if (i == 5212 || i == 5242 || i == 9212 || i == 9242)
            return true;
        else
            return false;
    }
}
