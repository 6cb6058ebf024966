/*
 * Generates random room IDs from 1 to Integer.MAX_VALUE, never zero or negative.
 */
package com.tormero.utils;

import java.util.Random;

public class IntegerUtil {

    static final Random rnd = new Random();

    public static int generateRoomID() {
        int i = rnd.nextInt(Integer.MAX_VALUE);
        return i + 1;
    }
}
