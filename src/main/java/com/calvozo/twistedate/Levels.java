/*
 * An Activity that lists the levels of one difficulty as a grid of tiles, in pages of 100, and
 * colours each tile by its lock and solve state from LevelProgress. The launching intent supplies
 * the difficulty, page and scroll position. setPage clamps the page and recomputes firstLevel and
 * lastLevel, which the adapter uses both for its count and to map a position to a level index.
 * Tapping an unlocked tile finishes with that level as the result, while tapping a locked one only
 * opens a dialog.
 */
package com.calvozo.twistedate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvozo.twistedate.model.Puzzle;

public class Levels extends Activity {
	private GridView grid;
	private TextView rangeLabel;
	private LevelProgress levelManager;
	
	private int firstLevel;
	private int lastLevel;
	private int startPos;
	
	private int difficulty;
	private boolean isLight;
	
	private Paint paint = new Paint();
	private Rect clipRect = new Rect();
	private Rect tempRect = new Rect();
	
	/**
	 * Grid cell for one level; getView must set level before the cell draws. The background is red
	 * while the level is locked, light grey while it is unlocked but unsolved, and green once it
	 * is solved. The number shown is one-based.
	 */
	private class LevelTile extends View {
		public Puzzle level;
		
		public LevelTile(Context context) {
			super(context);
		}
		protected void onDraw(Canvas canvas) {
		    
		    if(!levelManager.isUnlocked(level.levelIndex)) { // if not unlocked
		    	paint.setColor(0xDD883333);
		    	paint.setAntiAlias(true);
		    	canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 10, 10, paint);
		    }else if(!levelManager.isSolved(level.levelIndex)) { // if not solved
		    	paint.setColor(0xDDEEEEEE);
		    	paint.setAntiAlias(true);
				canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 10, 10, paint);
			}else{
				paint.setColor(0xDD338833);
				paint.setAntiAlias(true);
				canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 10, 10, paint);
			}
		    
			if(isLight) {
				paint.setColor(0xFF000000);
			}else{
				paint.setColor(0xFF000000);
			}
			
			paint.setTextSize(12 * App.instance.density);
			paint.setTextScaleX(2.0f);
			paint.setAntiAlias(true);
			canvas.drawText(Integer.toString(level.levelIndex + 1), 6 * App.instance.density, 16 * App.instance.density, paint);
			
			// The Paint is the activity's shared field, so every tile sets its own colour and
			// anti-aliasing before it draws.
			paint.setAntiAlias(false);
		}
	}
	
	
	private class LevelAdapter extends BaseAdapter {
		private Context context;
		public LevelAdapter(Context context) {
			this.context = context;
		}
		@Override
        public int getCount() {
			// With 250 levels, page 1 gives levels 100..199, which is 100 cells, and page 2 gives
			// 200..249, which is 50 cells.
			return (lastLevel - firstLevel + 1);	
        }
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			LevelTile tile;
			if (convertView == null) {
				tile = new LevelTile(context);
				// New tiles measure twelve tile units each way, because gridCellSize equals
				// tileSize. Recycled tiles keep their size and only get a new level.
				tile.setLayoutParams(new GridView.LayoutParams(tileSize * 12, gridCellSize * 12));	
			}else{
				tile = (LevelTile)convertView;
			}
			// The level is rebuilt on every bind, so after invalidateViews each tile reflects the
			// current unlock and solve state.
			tile.level = levelManager.buildLevel(firstLevel + position);
			return tile;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState); 

		// Starting at -1 means the first setPage call never matches the current page, so it always
		// fills in the range.
		page = -1;
		
		// The intent must carry extras, because diff, pos and page are all read from them.
		difficulty = this.getIntent().getExtras().getInt("diff");
		startPos = getIntent().getExtras().getInt("pos");
		
		// The tile unit grows with the shorter screen side: 5dp by default, 7.5dp from 468dp and
		// 10dp from 728dp. With density 2 and a 1000px side (500dp), it is 15px. gridCellSize is
		// assigned unconditionally afterwards.
		tileSize =(int) (5f * App.instance.density);
		if(App.instance.minScreenSide >= 468 * App.instance.density)
			tileSize =(int) (7.5f * App.instance.density);
		if(App.instance.minScreenSide >= 728 * App.instance.density)
			tileSize =(int) (10f * App.instance.density);
			gridCellSize = tileSize;
		
		levelManager = LevelProgress.getInstanceFor(getApplicationContext(), difficulty);
		
		setContentView(R.layout.levels4);
		
		rangeLabel = (TextView)findViewById(R.id.TextView01);
		final Button prev = (Button)findViewById(R.id.prev);
		final Button next = (Button)findViewById(R.id.next);
		OnClickListener pageListener = new OnClickListener() {
			public void onClick(View v) {
				if(v == next)
					setPage(page + 1);
				else if(v == prev) {
					setPage(page - 1);
				}
			}
		};
		prev.setOnClickListener(pageListener);
		next.setOnClickListener(pageListener);
		
		grid = (GridView)findViewById(R.id.gridview);
		grid.setColumnWidth( tileSize * 12);
		grid.setAdapter(new LevelAdapter(this));
		
		grid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				// Position is relative to the page, so firstLevel is added to it. The locked
				// message formats that zero-based index, which equals the one-based number of the
				// level before it: tapping tile 5 mentions 4.
				if(levelManager.isUnlocked(firstLevel + position))
					returnLevel(firstLevel + position);
				else {
					AlertDialog.Builder dialog = new Builder(Levels.this);
					dialog.setTitle(getString(R.string.level_locked)); //locked
					dialog.setMessage(String.format(getString(R.string.complete_level_first), firstLevel + position)); // must complete previous level before opening this
					dialog.setIcon(R.mipmap.ic_launcher);
					dialog.setPositiveButton(getString(R.string.ok), null);
					dialog.show();
				}
			}
		});
		
		
		
		// setPage uses grid and rangeLabel, so it can only run after both have been looked up.
		setPage(this.getIntent().getExtras().getInt("page"));		
		grid.setSelection(startPos);
		
		// A hint is shown for as long as the fifth level (index 4) is still locked.
		if(!levelManager.isUnlocked(4))
			Toast.makeText(this,getString( R.string.choose_level), Toast.LENGTH_SHORT).show();
	
	}
	/**
	 * n is clamped to the range 0..last page; with 250 levels the last page is 249/100 = 2. The
	 * method returns if the page is unchanged. Otherwise it caps lastLevel at the final level,
	 * refreshes the grid and shows a one-based label such as "201 - 250".
	 */
	private void setPage(int n) {
		LevelProgress levelManager = LevelProgress.getInstanceFor(getApplicationContext(), difficulty);
		
		n = Math.min(Math.max(0, n), (levelManager.levelCount() - 1) / pageSize);
		if(n == page) return;
		page = n;
		firstLevel = page * pageSize;
		lastLevel = firstLevel + pageSize - 1;
		lastLevel = Math.min(lastLevel, levelManager.levelCount() - 1);
		grid.invalidateViews();
		rangeLabel.setText(firstLevel + 1 + " - " + (lastLevel + 1));
	}
	@Override
	protected void onResume() {
		super.onResume();
		grid.invalidateViews();
		levelManager = LevelProgress.getInstanceFor(getApplicationContext(), difficulty);
		// Only the exact value "light" counts; the tiles read isLight when they next draw.
		isLight = Pref.getTheme(this).equals("light");
	}
	/**
	 * The result carries the level index plus diff, pos and page, the same keys onCreate reads, so
	 * they can be passed back to reopen the list at the same place.
	 */
	private void returnLevel(int i){
		Intent resultIntent = new Intent();
		resultIntent.putExtra("levelIndex", i);
		resultIntent.putExtra("diff", difficulty);
		resultIntent.putExtra("pos", grid.getFirstVisiblePosition());
		resultIntent.putExtra("page", page);
		
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	/**
	 * Both are static, so the last computed size stays shared between instances; onCreate
	 * recomputes tileSize every time.
	 */
	private static int tileSize = 8;
	private static int gridCellSize = 8;
	
	private int pageSize = 100;
	
	private int page;
}
