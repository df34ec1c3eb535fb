/*
 * Shared level-size page: it inflates a layout whose root is a GridView, sets the column width
 * from LevelsUN.tileWidth and fills the grid with a SizeAdapter from the host activity. Subclasses
 * only supply the column count through getColumns.
 */
package com.calvozo.twistedate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public abstract class LevelFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.lev5, container, false);
		// The host activity must be a LevelsUN, or this cast throws ClassCastException.
		LevelsUN levels = (LevelsUN) getActivity();
		
		int spacing = (int) (5f * App.instance.density * 1.8);
		
		if (App.instance.minScreenSide >= 468 * App.instance.density){
			spacing = (int) (7.5f * App.instance.density * 1.8);
		}
		
		if (App.instance.minScreenSide >= 728 * App.instance.density){
			spacing = (int) (10f * App.instance.density * 1.8);
		}
		
		
		GridView grid = (GridView) root;
		grid.setColumnWidth( 10 * LevelsUN.tileWidth );
		grid.setAdapter(levels.new SizeAdapter(getColumns()));
		return root;
	}
	public abstract int getColumns();
}
