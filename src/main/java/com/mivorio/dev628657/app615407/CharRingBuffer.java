/*
 * Fixed-capacity ring of chars that never grows: adding at either end when full overwrites a char
 * instead. The capacity is a power of two, so every index wraps with a bit mask, and head plus
 * count locate the oldest and newest chars. endsWith compares the newest chars against a pattern,
 * so the buffer can serve as a sliding window over a character stream.
 */
package com.mivorio.dev628657.app615407;

import java.util.NoSuchElementException;

public final class CharRingBuffer {

    private final char[] buffer;
    private int head;
    int count;
    private int mask;

    public CharRingBuffer(int capacity) {
        // Rounds up to a power of two by smearing the highest set bit: 5 becomes 4, then 7, then
        // 8; 8 stays 8; anything below 4 becomes 4.
        if (capacity >= 4) {
            capacity--;
            capacity |= capacity >>> 1;  // handle  2
            capacity |= capacity >>> 2;  // handle  4
            capacity |= capacity >>> 4;  // handle  8
            capacity |= capacity >>> 8;  // handle 16
            capacity |= capacity >>> 16; // handle 32
            capacity++;
        } else {
            capacity = 4;
        }

        buffer = new char[capacity];
        mask = buffer.length - 1;
    }


    public int remainingCapacity() {
        return buffer.length - count;
    }

    public void addFirst(char item) {
        // When full, count stays the same and the new char lands on the slot of the newest char,
        // dropping that char.
        head = (head - 1) & mask;
        buffer[head] = item;

        if (count != buffer.length) {
            count++;
        }
    }

    public boolean endsWith(CharSequence str) {
        if (count >= str.length()) {
            final char[] b = buffer;
            final int mask = this.mask;
            final int len = str.length();
            // Starts at the oldest of the last len chars: with count 5 and a 3-char pattern it
            // begins 2 past head, and the mask wraps each index.
            int index = head + (count - str.length());
            for (int i = 0; i < len; i++, index++) {
                if (b[index & mask] != str.charAt(i)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public boolean endsWith(char[] ch) {
        if (count >= ch.length) {
            final char[] b = buffer;
            final int mask = this.mask;
            final int len = ch.length;
            int index = head + (count - ch.length);
            for (int i = 0; i < len; i++, index++) {
                if (b[index & mask] != ch[i]) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public char removeFirst() {
        if (count == 0) {
            throw new NoSuchElementException();
        }


        final char result = buffer[head];
        head = (head + 1) & mask;
        count--;

        return result;
    }

    public boolean addLast(char item) {
        final int index = (head + count) & mask;
        buffer[index] = item;

        // When full, the oldest char was just overwritten, so head advances past it instead of
        // count growing.
        if (count == buffer.length) {
            head = (head + 1) & mask;
        } else {
            count++;
        }

        return true;
    }

    public char peekFirst() {
        if (count == 0) {
            // An empty buffer yields char 0 instead of throwing, unlike removeFirst.
            return 0;
        }

        return buffer[head];
    }

    public char peekLast() {
        if (count == 0) {
            return 0;
        }

        return buffer[(head + count - 1) & mask];
    }


    @Override
    public String toString() {
        char[] dest = new char[count];
        if (count > 0) {
            final int tail = (head + count) & mask;
            // Three layouts: contiguous; full with head at 0, where tail wraps to 0; or wrapped,
            // which copies from head to the array end, then from 0 to tail.
            if (head < tail) {
                System.arraycopy(buffer, head, dest, 0, count);
            } else if (head == 0) {
                System.arraycopy(buffer, 0, dest, 0, count);
            } else if (head >= tail) {
                int length = buffer.length - head;
                System.arraycopy(buffer, head, dest, 0, length);
                System.arraycopy(buffer, 0, dest, length, tail);
            }
        }

        return new String(dest);
    }

}
