/*
 * Checks that StringUtil.randomString returns exactly the requested number of ASCII letters and
 * digits, and an empty string for zero. It also checks that isEnglish rejects a string containing
 * a digit, and that generateRoomID is at least 1 over a thousand draws, enough to make a rare
 * out-of-range value likely to show up.
 */
package com.tormero.doctor_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormero.utils.IntegerUtil;
import com.tormero.utils.StringUtil;

import org.junit.Test;

public class UtilTest {

    @Test
    public void randomStringsHaveTheLengthAndRoomIdsArePositive() {
        assertEquals(12, StringUtil.randomString(12).length());
        assertTrue(StringUtil.randomString(40).matches("[0-9a-zA-Z]{40}"));
        assertEquals("", StringUtil.randomString(0));
        assertTrue(StringUtil.isEnglish("abcXYZ"));
        assertTrue(!StringUtil.isEnglish("ab1"));
        for (int i = 0; i < 1000; i++) {
            assertTrue(IntegerUtil.generateRoomID() >= 1);
        }
    }
}
