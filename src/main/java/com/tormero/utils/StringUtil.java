/*
 * Builds random alphanumeric strings by drawing from a shared Random, and checks whether text
 * holds only ASCII letters.
 */
package com.tormero.utils;

import java.util.Random;

public class StringUtil {

    static final String CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    static final Random rnd = new Random();

    public static String randomString(Integer len) {
        final StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(CHARACTERS.charAt(rnd.nextInt(CHARACTERS.length())));
        return sb.toString();
    }

    public static boolean isEnglish(String input){
        // The * quantifier lets an empty string match, so isEnglish("") returns true.
        return input.matches("^[a-zA-Z]*");
    }

}
