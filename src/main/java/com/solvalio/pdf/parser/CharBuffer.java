/*
 * A growable char array that collects characters one at a time and returns a copy trimmed to the
 * count appended.
 */
package com.solvalio.pdf.parser;

public class CharBuffer {

    private char buffer[];
    private int count;

    public CharBuffer() {
        this.buffer = new char[16];
        this.count = 0;
    }

    public void append(char ch) {
        // Grows by a quarter each time it fills, so capacity goes 16, 20, 25. Because capacity
        // starts at 16, each step adds at least four slots.
        if (this.count == this.buffer.length) {
            char[] newArray = new char[this.buffer.length + this.buffer.length/4];

            System.arraycopy(this.buffer, 0, newArray, 0, this.buffer.length);
            this.buffer = newArray;
        }
        this.buffer[this.count] = ch;
        this.count++;
    }

    public char[] toCharArray() {
        char[] result = new char[this.count];
        System.arraycopy(this.buffer, 0, result, 0, this.count);
        return result;
    }
}
