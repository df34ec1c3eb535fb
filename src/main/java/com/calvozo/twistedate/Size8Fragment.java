/*
 * Supplies an eight-column count to the shared level grid fragment.
 */
package com.calvozo.twistedate;

public class Size8Fragment extends LevelFragment{

	@Override
	public int getColumns() {
		return 8;
	}


}
