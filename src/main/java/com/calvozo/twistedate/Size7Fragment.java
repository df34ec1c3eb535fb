/*
 * Supplies a seven-column count to the shared level grid fragment.
 */
package com.calvozo.twistedate;

public class Size7Fragment extends LevelFragment{

	@Override
	public int getColumns() {
		return 7;
	}


}
