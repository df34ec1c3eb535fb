/*
 * Immutable-by-convention cell offset stored as two bytes, so the int constructor wraps values
 * outside -128..127. equals and hashCode compare both fields, which lets Coordinates serve as
 * HashSet and HashMap keys.
 */
package com.calvozo.bpnew.model;

import java.io.Serializable;

public class Coordinate implements Serializable {

	public Coordinate(int x, int y) {
		this((byte) x, (byte) y);
	}

	public Coordinate(byte x, byte y) {
		this.x = x;
		this.y = y;
	}

	public byte x;
	public byte y;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + x;
		result = prime * result + y;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Coordinate other = (Coordinate) obj;
		if (x != other.x)
			return false;
		if (y != other.y)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Coordinate: [" + x + "," + y + "]";
	}
}
