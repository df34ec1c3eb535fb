/*
 * Holds a grid position as two bytes. Value equality on col and row lets it serve as a hash key,
 * as in Piece.buildEdges.
 */
package com.calvozo.twistedate.model;

import java.io.Serializable;

public class Coordinate implements Serializable {
	public byte row;
	public byte col;
	
	public Coordinate(byte col, byte row) {
		this.row = row;
		this.col = col;
	}
	/**
	 * Each int is narrowed to a byte, so values outside -128..127 wrap around; for example, 130
	 * becomes -126.
	 */
	public Coordinate(int col, int row) {
		this((byte) col, (byte) row);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + col;
		result = prime * result + row;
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
		if (col != other.col)
			return false;
		if (row != other.row)
			return false;
		return true;
	}
	@Override
	public String toString() {
		return "Coordinate: ["+col+","+row+"]";
	}
}
