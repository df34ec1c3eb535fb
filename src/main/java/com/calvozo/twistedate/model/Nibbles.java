/*
 * Splits one byte into its high and low 4-bit halves, each in 0..15. Example: 0xA7 gives high 10
 * and low 7.
 */
package com.calvozo.twistedate.model;

public class Nibbles {

    private byte high;
    private byte low;
    private byte value;

    public Nibbles(byte value) {
        setValue(value);
    }

    public void setValue(byte value) {
        this.value = value;
        high = (byte) ((value & 0xF0) >> 4);
        low = (byte) (value & 0xF);
    }

    public byte getHigh() {
        return high;
    }

    public byte getLow() {
        return low;
    }
}
