/*
 * An Activity for choosing a puzzle by size, with six tabs labelled 5 to 10, each hosting a
 * fragment. SizeAdapter filters sizeTable by each row's third value and shows one button per
 * matching row, labelled with the size and the best score from Profile when one exists. Clicking a
 * button looks for an unfinished GameSaver save of that size and offers to resume it or start
 * anew. A new puzzle is requested through ServerSyncTask, and its level data and solution come
 * back as the activity result. The current tab is saved in activity preferences on pause and
 * restored on resume.
 */
package com.calvozo.twistedate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.calvozo.twistedate.model.Nibbles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LevelsUN extends FragmentActivity {
	private Paint paint = new Paint();
	
	private boolean isLight;
	private int selectedIndex;
	private int pageOffset;
	private int pageSize = 100;
	private Rect clipRect = new Rect();
	private Rect tempRect = new Rect();
	private FragmentTabHost tabHost;
	
	private class PuzzleButton extends Button {
		/**
		 * The sizeTable row this button stands for, read on click to load a save or to request a
		 * puzzle.
		 */
		public byte[] size;
		public PuzzleButton(Context context) {
			super(context);
		
		}
	}
	
	public class SizeAdapter extends BaseAdapter {
		private ArrayList<byte[]> sizes = new ArrayList<byte[]>();
		/**
		 * Keeps the rows whose third value equals diff, in table order. With diff 4 it picks
		 * {3,4,4}, {3,5,4}, ..., {4,3,4}, ..., so rows from several first values end up together.
		 */
		public SizeAdapter(int diff) {
			for(byte[] b:sizeTable) {
				if(b[2] == diff)
					sizes.add(b);
			}
		}
		public int getCount() {
			return sizes.size();
		}
		public Object getItem(int arg0) {
			return null;
		}
		public long getItemId(int arg0) {
			return 0;
		}
		public View getView(int position, View view, ViewGroup parent) {
			
			PuzzleButton button;
			if(view == null) {
				button = new PuzzleButton(LevelsUN.this);
				
				// New buttons are ten by eight tile units; tileWidth equals tileHeight, so the
				// ratio is 10:8.
				button.setLayoutParams(new AbsListView.LayoutParams(tileWidth * 10, tileHeight * 8));		
			}else
				button = (PuzzleButton)view;
			
			// Profile scores are keyed by all three values, for example "3x6x5". The visible label
			// drops the third value, since every row in one adapter shares it. A negative score
			// shows only the size.
			String label = sizes.get(pageOffset+position)[0]+"x"+sizes.get(pageOffset+position)[1]+"x"+sizes.get(pageOffset+position)[2];
			int score = Profile.getInstance().getScore(label);
			label = sizes.get(pageOffset+position)[0]+"x"+sizes.get(pageOffset+position)[1];
			button.setText(score >= 0 ? (label+"\n" +score) : label);
			
			button.size = sizes.get(pageOffset+position);
			// Both size and the listener are set on every bind, so a recycled button acts for its
			// new row.
			button.setOnClickListener(puzzleClickListener);
			
			return button;
		}
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		selectedIndex = -1;
		
		
		// These are the same shorter-side thresholds as the level grid, scaled by 1.8: with
		// density 2 below 468dp, tileWidth = (int)(5*2*1.8) = 18px.
		tileWidth =(int) (5f * App.instance.density * 1.8);
		if(App.instance.minScreenSide >= 468 * App.instance.density)
			tileWidth =(int) (7.5f * App.instance.density * 1.8);
		if(App.instance.minScreenSide >= 728 * App.instance.density)
			tileWidth =(int) (10f * App.instance.density  * 1.8);
		tileHeight = tileWidth;
		
		setContentView(R.layout.levelsun2);
		// setup must run before addTab; the tabs then swap their fragments inside
		// R.id.realtabcontent.
		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		tabHost.addTab(tabHost.newTabSpec("tab_test5").setIndicator("5"), Size5Fragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("tab_test6").setIndicator("6"), Size6Fragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("tab_test7").setIndicator("7"), Size7Fragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("tab_test8").setIndicator("8"), Size8Fragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("tab_test9").setIndicator("9"), Size9Fragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("tab_test10").setIndicator("10"), Size10Fragment.class, null);
		
		tabHost.setCurrentTab(0);
		
	}
	
	
	 
	@Override
	protected void onResume() {
		super.onResume();
		isLight = Pref.getTheme(this).equals("light");
		// Restores the tab saved in onPause, falling back to the first tab.
		if(tabHost!=null) tabHost.setCurrentTab(getPreferences(MODE_PRIVATE).getInt("currentTab", 0));
	
	}



	@Override
	protected void onPause() {
		super.onPause();
		// commit writes synchronously, so the stored tab is on disk before the activity goes on.
		if(tabHost!=null) getPreferences(MODE_PRIVATE).edit().putInt("currentTab", tabHost.getCurrentTab()).commit();
	
	}



	public static int tileWidth = 8;
	public static int tileHeight = 8;
	
	/**
	 * Each row is {first, second, third}. The first two are shown as the label and sent as width
	 * and height, and the third is the adapter's filter value, sent as numberOfBlocks.
	 */
	public static byte sizeTable[][] = {
		{3, 4, 4},
		{3, 5, 4},
		{3, 6, 4},
		{3, 6, 5},
		{3, 7, 4},
		{3, 7, 5},
		{3, 7, 6 },
		{3, 8, 4 },
		{3, 8, 5 },
		{3, 8, 6 },
		{3, 8, 7 },
		{3, 9, 4 },
		{3, 9, 5 },
		{3, 9, 6 }, 
		{3, 9, 7 }, 
		{3, 10, 5 },	
		{3, 10, 6 },	
		{3, 10, 7 },	
		{3, 10, 8 },	
		{3, 11, 5 },	
		{3, 11, 6 },	
		{3, 11, 7 },	
		{3, 11, 8 },	
		{3, 11, 9 },	
		{3, 12, 6 },	
		{3, 12, 7 },	
		{3, 12, 8 },	
		{3, 12, 9 },	
		
		{4, 3, 4},
		{4, 4, 4 },
		{4, 4, 5 },
		{4, 5, 4 },
		{4, 5, 5 },
		{4, 5, 6 },
		{4, 6, 4 },
		{4, 6, 5 },
		{4, 6, 6 },
		{4, 6, 7 },
		{4, 7, 4 },
		{4, 7, 5 },
		{4, 7, 6 },
		{4, 7, 7 },
		{4, 7, 8 },  
		{4, 8, 5 },
		{4, 8, 6 },
		{4, 8, 7 },
		{4, 8, 8 },
		{4, 9, 6 },
		{4, 9, 7 },
		{4, 9, 8 },
		{4, 9, 9 },
		{4, 10, 6 },
		{4, 10, 7 },
		{4, 10, 8 },
		{4, 10, 9 },
		{4, 10, 10 },
		{4, 11, 7 },
		{4, 11, 8 },
		{4, 11, 9 },
		{4, 11, 10 },
		{4, 12, 7 },
		{4, 12, 8 },
		{4, 12, 9 },
		{4, 12, 10 },
		
		{5, 3, 4},
		{5, 4, 4 },
		{5, 4, 5 },
		{5, 4, 6 },
		{5, 5, 4 },
		{5, 5, 5 },
		{5, 5, 6 },
		{5, 5, 7 },
		{5, 6, 5 },
		{5, 6, 6 },
		{5, 6, 7 },
		{5, 6, 8 },
		{5, 7, 5 },
		{5, 7, 6 },
		{5, 7, 7 },
		{5, 7, 8 },
		{5, 7, 9 }, 
		{5, 8, 6 },
		{5, 8, 7 },
		{5, 8, 8 },
		{5, 8, 9 },
		{5, 8, 10 },
		{5, 9, 7 },
		{5, 9, 8 }, 
		{5, 9, 9 },
		{5, 9, 10 }, 
		{5, 10, 8 },
		{5, 10, 9 },
		{5, 10, 10 },
		{5, 11, 8 },
		{5, 11, 9 },
		{5, 11, 10 }, 
		{5, 12, 9 },
		{5, 12, 10 },
		
		{6, 3, 4},
		{6, 3, 5 },
		{6, 4, 4 },
		{6, 4, 5 }, 
		{6, 4, 6 },
		{6, 4, 7 },
		{6, 5, 5 },
		{6, 5, 6 },
		{6, 5, 7 }, 
		{6, 5, 8 },
		{6, 6, 6 },
		{6, 6, 7 },
		{6, 6, 8 },
		{6, 6, 9 },
		{6, 7, 6 },
		{6, 7, 7 },
		{6, 7, 8 },
		{6, 7, 9 },
		{6, 7, 10 }, 	
		{6, 8, 7 },
		{6, 8, 8 },
		{6, 8, 9 },
		{6, 8, 10 },
		{6, 9, 8 },
		{6, 9, 9 },
		{6, 9, 10 }, 
		{6, 10, 9 },
		{6, 10, 10 }, 
		
		{7, 3, 4},
		{7, 3, 5 },
		{7, 3, 6 },
		{7, 4, 4 },
		{7, 4, 5 },
		{7, 4, 6 },
		{7, 4, 7 },
		{7, 4, 8 },
		{7, 5, 5 },
		{7, 5, 6 },
		{7, 5, 7 },
		{7, 5, 8 }, 
		{7, 5, 9},
		{7, 6, 6 },
		{7, 6, 7 },
		{7, 6, 8 }, 
		{7, 6, 9},
		{7, 6, 10}, 
		{7, 7, 7 },
		{7, 7, 8 },
		{7, 7, 9 },
		{7, 7, 10}, 
		{7, 8, 8 },
		{7, 8, 9 },
		{7, 8, 10},
		
		{8, 3, 4},
		{8, 3, 5 },
		{8, 3, 6 },
		{8, 3, 7 },
		{8, 4, 5 },
		{8, 4, 6 },
		{8, 4, 7 },
		{8, 4, 8 },
		{8, 5, 6 },
		{8, 5, 7 },
		{8, 5, 8 },
		{8, 5, 9 },
		{8, 5, 10 },
		{8, 6, 7 },
		{8, 6, 8 },
		{8, 6, 9 },
		{8, 6, 10 },
		{8, 7, 8 },
		{8, 7, 9 },
		{8, 7, 10},
		
		{9, 3, 4},
		{9, 3, 5},
		{9, 3, 6 },
		{9, 3, 7 },
		{9, 4, 6 },
		{9, 4, 7 },
		{9, 4, 8 },
		{9, 4, 9 },
		{9, 5, 7 },
		{9, 5, 8 },
		{9, 5, 9 },
		{9, 5, 10 }, 
		{9, 6, 8 },
		{9, 6, 9 },
		{9, 6, 10 }, 
		
		{10, 3, 5},
		{10, 3, 6 },
		{10, 3, 7 },
		{10, 3, 8 },
		{10, 4, 6 },
		{10, 4, 7 },
		{10, 4, 8 },
		{10, 4, 9 },
		{10, 4, 10 },
		{10, 5, 8 },
		{10, 5, 9 },
		{10, 5, 10}, 
		{10, 6, 9 },
		{10, 6, 10 }
		
	};
	
	
	
	
	/**
	 * Only PuzzleButton clicks act. A save for the same three values that is not yet fitted opens
	 * a choice: New requests a fresh puzzle, Resume returns the save. If there is no save, or the
	 * save is fitted, a new puzzle is requested at once.
	 */
	private OnClickListener puzzleClickListener =
			new OnClickListener() {
				
	public void onClick(View v) {
		
		if(v instanceof PuzzleButton) {
			
			final PuzzleButton button = (PuzzleButton)v;
			final GameSaver saved = GameSaver.load(button.size[0], button.size[1], button.size[2]);
			if(saved != null && !saved.state.puzzle.fitted) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LevelsUN.this).setMessage(getString(R.string.there_is_a_puzzle) +" "+button.size[0] + "x" + button.size[1] + "x" + button.size[2] + "\n\n" +getString( R.string.would_you_like_to) );
				builder.setPositiveButton(getString(R.string.nnew), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						startNewPuzzle(button);
					}
					
				});
				builder.setNegativeButton(getString(R.string.resume), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						resumeSaved(saved);
					}
					
				});
				builder.show();
				return;
			}
			startNewPuzzle(button);
		}
	}

};

/**
 * Each solution byte goes through Nibbles, and its getHigh and getLow results are stored in
 * adjacent slots, high first, so sol is twice as long as solution.
 */
private void returnSolution(int[] level, byte[] solution) {
	Intent resultIntent = new Intent();
	resultIntent.putExtra("levelData", level);
	Nibbles n = new Nibbles((byte) 0);
	byte bs[] = new byte[solution.length * 2];
	for(int i = 0; i < solution.length; i++) {
		n.setValue(solution[i]);
		bs[i*2] = n.getHigh();
		bs[i*2+1] = n.getLow();
	}
	resultIntent.putExtra("sol", bs);
	setResult(RESULT_OK, resultIntent);
	finish();
}

/**
 * The request asks for a single solution for the row's width, height and numberOfBlocks; the
 * task's result leads either to returnSolution or to an error dialog.
 */
private void startNewPuzzle(final PuzzleButton button) {
	Map<String, Object> map = new HashMap<String, Object>();
	map.put("action", "getLevelNew");
	map.put("width", button.size[0]);
	map.put("height", button.size[1]);
	map.put("numberOfBlocks", button.size[2]);
	map.put("numberOfSolutions", 1);

	
	ServerSyncTask task = new ServerSyncTask(this) {
		@Override
		protected void onPostExecute(Object result) {
			// The raw task result is cast to a map without a check and handed to onResult.
			onResult((Map<String, Object>)result);
		}
		@Override
		protected void onResult(Map<String, Object> map) {
			super.onResult(map);
			// A null map is reported as a network error. Otherwise data must be an int array and
			// sol a byte array, or the casts throw.
			if(map != null) {
				int level[] = (int[])map.get("data");
				byte[] solution = (byte[])map.get("sol");
				returnSolution(level,solution);
				
			}else 
				showError(getString(R.string.network_error));
		};
	};
	
	
	task.execute(map);
			
}
private void resumeSaved(GameSaver saved) {
	
	Intent resultIntent = new Intent();
	// putExtra only accepts the save if GameSaver is Serializable or Parcelable.
	resultIntent.putExtra("gs", saved);
	setResult(RESULT_OK, resultIntent);
	
	finish();
	
}
private void showError(String message) {
	
	// Any exception from building or showing the dialog is swallowed, for example when the task
	// ends after the activity has finished, so the error simply goes unshown.
	try {
		AlertDialog.Builder ab = new AlertDialog.Builder(LevelsUN.this);
		ab.setMessage(message);
		ab.setPositiveButton(getString(R.string.close), null);
		ab.show();
	}catch(Exception e) {}
	
}

	
}
