/*
 * Checks that HashUtils.md5 returns the expected lower-case hex digest for a fixed input.
 */
package com.evrarel.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashUtilsTest {

    @Test
    public void md5OfAKnownString() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", HashUtils.md5("hello"));
    }
}
