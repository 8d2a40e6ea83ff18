/*
 * Checks CharRingBuffer at a capacity of four, filled through addLast by the helper filled. The
 * tests cover keeping order after removals and front inserts, dropping characters once full,
 * matching the newest characters, and behaviour when empty.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;

import org.junit.Test;

public class CharRingBufferTest {

    private static CharRingBuffer filled(String chars) {
        CharRingBuffer buffer = new CharRingBuffer(4);
        for (char c : chars.toCharArray()) {
            buffer.addLast(c);
        }
        return buffer;
    }

    @Test
    public void keepsOrderAcrossTheWrap() {
        // Trace: after "abc", removing a and b leaves "c". Appending d and e, then putting b at
        // the front, gives "bcde", which fills the buffer.
        CharRingBuffer buffer = filled("abc");
        assertEquals('a', buffer.removeFirst());
        assertEquals('b', buffer.removeFirst());
        buffer.addLast('d');
        buffer.addLast('e');
        buffer.addFirst('b');
        assertEquals("bcde", buffer.toString());
        assertEquals('b', buffer.peekFirst());
        assertEquals('e', buffer.peekLast());
    }

    @Test
    public void overwritesWhenFull() {
        // Six characters into four places: each addLast past capacity drops the oldest, leaving
        // "cdef". An addFirst on the full buffer then drops the newest, giving "xcde".
        CharRingBuffer buffer = filled("abcdef");
        assertEquals("cdef", buffer.toString());
        assertEquals(0, buffer.remainingCapacity());
        buffer.addFirst('x');
        assertEquals("xcde", buffer.toString());
    }

    @Test
    public void matchesTheTrailingWindow() {
        CharRingBuffer buffer = filled("abcdef");
        // Only the newest characters are compared. "cd" is present but not at the end, so it
        // fails.
        assertTrue(buffer.endsWith("ef"));
        assertTrue(buffer.endsWith(new char[] {'d', 'e', 'f'}));
        assertFalse(buffer.endsWith("cd"));
        assertFalse(buffer.endsWith(new char[] {'c', 'd'}));
        // A suffix longer than the contents ("xab" against "ab") never matches.
        assertFalse(filled("ab").endsWith("xab"));
    }

    @Test
    public void emptyRemovalThrowsWhilePeeksGiveZero() {
        CharRingBuffer buffer = new CharRingBuffer(4);
        // Peeks on an empty buffer return the char 0 instead of throwing, unlike removeFirst.
        assertEquals(0, buffer.peekFirst());
        assertEquals(0, buffer.peekLast());
        try {
            buffer.removeFirst();
            throw new AssertionError("removeFirst on an empty buffer returned");
        } catch (NoSuchElementException expected) {
        }
    }
}
