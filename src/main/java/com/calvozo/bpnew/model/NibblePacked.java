/*
 * Splits one byte into its high and low 4-bit halves, e.g. 0xA3 gives high 10 and low 3.
 */
package com.calvozo.bpnew.model;

public class NibblePacked {
	private byte packed;
	private byte high;
	private byte low;

	public NibblePacked(byte v) {
		setPacked(v);
	}

	public void setPacked(byte packed) {
		this.packed = packed;
		high = (byte) ((packed & 0xF0) >> 4);
		low = (byte) (packed & 0xF);
	}

	public byte getHigh() {
		return high;
	}

	public byte getLow() {
		return low;
	}
}
