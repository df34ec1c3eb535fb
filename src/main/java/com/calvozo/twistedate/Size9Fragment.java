/*
 * Supplies a nine-column count to the shared level grid fragment.
 */
package com.calvozo.twistedate;

public class Size9Fragment extends LevelFragment{

	@Override
	public int getColumns() {
		return 9;
	}


}
