/*
 * A custom View that draws a fixed puzzle level, built lazily on its first draw, as piece bitmaps
 * from the shared tile cache. The level is level 135 of difficulty 0 from LevelProgress, wrapped
 * in a 14 by 12 Board2. Each piece is drawn twice: once at its board position, shifted nine tiles
 * right and three down, and once at a hard-coded cell from piecesScreenOffset.
 */
package com.calvozo.twistedate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.calvozo.twistedate.model.Board2;
import com.calvozo.twistedate.model.Piece;
import com.calvozo.twistedate.model.Puzzle;

public class HTP extends View {
	
	private Paint paint = new Paint();
	/**
	 * Only the prefix is checked, so any value starting with "light" picks the brighter
	 * translucent paint in drawBoard.
	 */
	public String theme = "light"; 
	public TileCache tiles;
	public Board2 board;
	private Rect clipRect = new Rect();
	private Rect tempRect = new Rect();
	boolean isLight;
	public HTP(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public HTP(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public HTP(Context context) {
		super(context);
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		// The tile cache and board are created once, on the first draw, sized from the screen's
		// shorter and longer sides.
		if(board == null) {
			tiles = TileCache.getInstance(App.instance.minScreenSide,App.instance.maxScreenSide);
			initBoard();
		}
		
		// The tile cache is refreshed with the saved theme on every draw. Drawing is skipped until
		// App.instance.tileRenderer is set.
		tiles.update(3, false, Pref.getTheme(App.instance));
		if(App.instance==null||App.instance.tileRenderer==null) return;  
		drawBoard(canvas);
		
	}
	private void initBoard() {
		// Piece offsets are applied with a zero shift before the puzzle is wrapped in a 14 by 12
		// board.
		Puzzle p = LevelProgress.getInstanceFor(App.instance, 0).buildLevel(135);
		LevelProgress.getInstanceFor(App.instance, 0).applyOffsets(p, 0, 0);
		
		board = new Board2( p, 14, 12);
	}
	protected void drawBoard(Canvas canvas) {
		
		isLight = theme.startsWith("light");
		paint.setColor(Color.LTGRAY);
		paint.setAntiAlias(true);
		if( isLight) {
			paint.setColor(0xFFFFFFFF);
			paint.setAlpha(0x80);
		}else{
			paint.setColor(0xFFFFFFFF);
			paint.setAlpha(0x28);
		}
		paint.setDither(true);
		paint.setStrokeWidth(3.0f * App.instance.density);
		
		// Fixed {column,row} cells for the second copy of each piece; row i belongs to board piece
		// i, so the five rows cover the first five pieces.
		int piecesScreenOffset[][] = {
				{0,7},
				{1,0},
				{4,0},
				{1,3},
				{3,6}
		};
		for(int i = 0; i < board.pieces.size(); i++) {
			Piece p = board.pieces.get(i);
			// Alpha is reset to opaque for every piece, overriding the theme alpha set above.
			paint.setAlpha(255);
			Bitmap b = tiles.getTileBitmap( p);
			// With tileSize 20, density 2 and offsetX+minX 1: x = 180 - 12 + 20 + 10 = 198. The y
			// value is 3*tileSize - 12 plus the row times tileSize.
			canvas.drawBitmap(b, 9 * tiles.tileSize - (int)(App.instance.density * 6) + (p.offsetX + p.minX) * tiles.tileSize + tiles.tileSize / 2, 1 * tiles.tileSize + 2 * tiles.tileSize - (int)(App.instance.density * 6) + (p.offsetY + p.minY) * tiles.tileSize, paint);
			canvas.drawBitmap(b, (piecesScreenOffset[i][0] + p.minX +1) * tiles.tileSize - tiles.tileSize / 2 - (int)(App.instance.density * 6), (piecesScreenOffset[i][1] + p.minY + 1) * tiles.tileSize - (int)(App.instance.density * 6), paint);
		}
		
		paint.setAntiAlias(true);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(tiles.tileSize);
		paint.setTextAlign(Align.RIGHT);
	}

}
