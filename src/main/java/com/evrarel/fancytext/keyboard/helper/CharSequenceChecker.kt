package com.evrarel.fancytext.keyboard.helper

/**
 * Tells whether two characters are one emoji written as a UTF-16 surrogate pair, so delete
 * removes them together instead of leaving half a character behind.
 */
object CharSequenceChecker {

    fun check(cs: CharSequence?): Boolean {
        // Only an exact pair counts: a high surrogate followed by its low surrogate.
        return cs != null && cs.length == 2 && Character.isSurrogatePair(cs[0], cs[1])
    }
}
