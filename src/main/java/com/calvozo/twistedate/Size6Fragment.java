/*
 * Supplies a six-column count to the shared level grid fragment.
 */
package com.calvozo.twistedate;

public class Size6Fragment extends LevelFragment{

	@Override
	public int getColumns() {
		return 6;
	}


}
