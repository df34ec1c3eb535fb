/*
 * Supplies a five-column count to the shared level grid fragment.
 */
package com.calvozo.twistedate;

public class Size5Fragment extends LevelFragment{

	@Override
	public int getColumns() {
		return 5;
	}


}
