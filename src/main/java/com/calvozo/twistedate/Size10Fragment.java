/*
 * Supplies a ten-column count to the shared level grid fragment.
 */
package com.calvozo.twistedate;

public class Size10Fragment extends LevelFragment{

	@Override
	public int getColumns() {
		return 10;
	}


}
