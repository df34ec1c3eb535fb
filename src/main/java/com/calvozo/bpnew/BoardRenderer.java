/*
 * Lays out the puzzle grid from the screen size and draws each piece as a cached bitmap. configure
 * sets the theme's stroke values and the layout options, then relayout picks the column count and
 * derives cellSize, margin and the final row count. getTileBitmap traces the piece's border with
 * buildOutlinePath, fills it with a hue gradient from createTileBitmap, strokes it, and caches the
 * result per shape. getHighlightBitmap adds a second bitmap to that cache entry, drawn along the
 * inset path from buildInnerPath. Changing the layout recycles every cached bitmap, so bitmaps
 * returned earlier must not be drawn afterwards.
 */
package com.calvozo.bpnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.calvozo.bpnew.model.Coordinate;
import com.calvozo.bpnew.model.Piece;
import com.calvozo.bpnew.model.ShapeId;
import com.calvozo.twistedate.App;
import com.calvozo.twistedate.PathBuilder;
import com.calvozo.twistedate.SnapshotLoader;

import java.util.Iterator;
import java.util.WeakHashMap;

public class BoardRenderer
{
	public float[][] cornerOffsets;
	public int width;
	public int height;
    public int cellSize;

	public static float margin = 3;

	public String theme = "";
	private int strokeColor;
	private int strokeAlpha;
	
	private boolean wide = false;
	private boolean compact = false;

	/**
	 * Each value holds the tile bitmap at index 0 and the highlight bitmap at index 1. A
	 * WeakHashMap entry can drop out once its ShapeId is no longer referenced elsewhere.
	 */
	private WeakHashMap<ShapeId, Bitmap[]> bitmapCache = new WeakHashMap<ShapeId, Bitmap[]>();

	private static BoardRenderer instance;

	private int layoutMode = -1;
	private int scale;

	private BoardRenderer(int width, int height)
	{
		this.width = width;
		this.height = height;
		this.tileBitmaps = new Bitmap[13];
	}

	/**
	 * Process-wide singleton: width and height are used only by the first call, and later calls
	 * return the same renderer with its original size.
	 */
	public static synchronized BoardRenderer getInstance(Context ctx, int width, int height)
	{
		if (instance == null)
		{
			instance = new BoardRenderer(width, height);
		}
		return instance;
	}

	private void relayout()
	{
		// Recycles the old bitmaps before replacing the map, because the next lookups must rebuild
		// them at the new cell size.
		Iterator<Bitmap[]> iterator = bitmapCache.values().iterator();

		while (iterator.hasNext())
		{
			Bitmap[] cached = iterator.next();
			if (cached[0] != null)
				cached[0].recycle();
			if (cached[1] != null)
				cached[1].recycle();
		}
		this.bitmapCache = new WeakHashMap<ShapeId, Bitmap[]>();

		switch (layoutMode)
		{
		case 1:
			App.instance.gridWidth = 12;
			App.instance.gridHeight = 12;
			break;
		case 2:
			App.instance.gridWidth = 15;
			App.instance.gridHeight = 12;
			break;
		case 3:
			// Column count grows linearly with the scale setting
			float a = 0.06818182f;
			float b = 10.909091f;
			float x = scale * a + b;
			App.instance.gridWidth = (int) (x);
			App.instance.gridHeight = 12;
			break;
		default:
			App.instance.gridWidth = 10;
			App.instance.gridHeight = 12;
			break;
		}

        if (App.instance.screenHeightDp > 720)
        {
            wide = true;
        }
		
		margin = 3;

		// Example: width 1080, density 3 and 10 columns give (1080 - 18) / 10 = 106.2. For height
		// 1920, (1920 - 390 - 18) / 12 = 126. cellSize becomes 106.
		float hcellSize = (width - (6 * App.instance.density)) / App.instance.gridWidth;
		float vcellSize = (height - (130 * App.instance.density) - (6 * App.instance.density)) / App.instance.gridHeight;

        cellSize = (int) Math.min(hcellSize, vcellSize);
		// The margin is 15% of a cell and sets both the stroke width and the 2 * margin padding
		// around each piece bitmap.
		margin = (float) (cellSize * 0.15);
		// The row count is recomputed from cellSize to fill the free height. In the example, (1920
		// - 390) / 106 = 14 rows, or fewer rows reserved at the bottom in compact mode.
		if (compact)
			App.instance.gridHeight = (int) ((height - (40 * App.instance.density)) / cellSize);
		else
			App.instance.gridHeight = (int) ((height - (130 * App.instance.density)) / cellSize);
		// Recomputed on every relayout so the offsets track the current cellSize.
		cornerOffsets = SnapshotLoader.circlePoints(cellSize / 2f, 16);
	}

	public void clearCache()
	{
		Iterator<Bitmap[]> iterator = bitmapCache.values().iterator();

		while (iterator.hasNext())
		{
			Bitmap[] cached = iterator.next();
			if (cached[0] != null)
				cached[0].recycle();
			if (cached[1] != null)
				cached[1].recycle();
		}
		this.bitmapCache = new WeakHashMap<ShapeId, Bitmap[]>();
	}

	/**
	 * Fields must be set before relayout, which reads layoutMode, compact and scale. Themes that
	 * neither start with "light" nor equal "dark" keep the previous stroke values.
	 */
	public void configure(int layout, boolean compact, String theme, int scale)
	{
		clearCache();

		this.theme = theme;		
        if (theme.startsWith("light"))
		{
			strokeColor = 0xff111111;
			strokeAlpha = 255;
		}
		else if (theme.equals("dark"))
		{
			strokeColor = 0xffcccccc;
			strokeAlpha = 202;
		}
		this.layoutMode = layout;
		this.compact = compact;
		this.scale = scale;
		relayout();
	}
	
	private Bitmap createTileBitmap(Piece piece, int maxColors)
	{
		Bitmap bm = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
		// The hue is (colorId - 1) / maxColors * 360. For example, colorId 3 of 12 gives 60
		// degrees. Both ends share that hue and differ only in saturation and brightness, giving a
		// diagonal shade.
		int xcolor = Color.HSVToColor(new float[] { (float) (piece.colorId - 1) / (maxColors + 0) * 360, 0.55f, 0.6f });
		int ycolor = Color.HSVToColor(new float[] { (float) (piece.colorId - 1) / (maxColors + 0) * 360, 0.4f, 0.85f });
		Shader grd = new LinearGradient(0, 0, cellSize, cellSize, xcolor, ycolor, Shader.TileMode.REPEAT);
		Paint paint = new Paint();
		Canvas canvas = new Canvas(bm);
		paint.setShader(grd);
		canvas.drawRect(0 * App.instance.density, 0 * App.instance.density, cellSize - (0 * App.instance.density), cellSize - (0 * App.instance.density), paint);
		return bm;
	}

	public Bitmap tileBitmaps[];

    public Bitmap getTileBitmap(Piece piece, int maxColors)
	{
		 // Lookup is by shape only, so a later piece with the same ShapeId gets the bitmap already
		 // cached for it.
		 Bitmap[] cluster = bitmapCache.get(piece.shape);
		 
		if (cluster == null)
		{
			 cluster = new Bitmap[2];
			 // The size is the piece's cell span plus 4 * margin. A 3 by 2 piece at cellSize 106
			 // and margin 15.9 gives 318 + 63 by 212 + 63 pixels.
			 cluster[0] = Bitmap.createBitmap((Math.abs(piece.maxX - piece.minX + 1) * cellSize) + (int) (margin * 4), (Math.abs(piece.maxY - piece.minY + 1) * cellSize) + (int) (margin * 4), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(cluster[0]);

			Paint paint = new Paint();
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			Bitmap bmi = createTileBitmap(piece, maxColors);
			BitmapShader shader = new BitmapShader(bmi , Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			Matrix matrix = new Matrix();
			// Shifts the repeating tile by the same 2 * margin padding used by the path, so tile
			// edges line up with cell edges.
			matrix.setTranslate(margin * 2, margin* 2);
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
			Paint outline = new Paint();
			outline.setStrokeCap(Paint.Cap.ROUND);
			outline.setStrokeJoin(Paint.Join.ROUND);
			outline.setStyle(Paint.Style.STROKE);
			outline.setColor(strokeColor);
			outline.setDither(true);
			outline.setStrokeWidth(margin);
			outline.setAntiAlias(true);
			Path p = buildOutlinePath(piece);
			// Fill first, then stroke, so the outline sits on top of the gradient.
			canvas.drawPath(p, paint);
			canvas.drawPath(p, outline);
			bitmapCache.put(piece.shape, cluster);
		}
		return cluster[0];
	}

	/**
	 * Precondition: getTileBitmap must already have run for this shape, or there is no cache entry
	 * and this throws.
	 */
	public Bitmap getHighlightBitmap(Piece piece)
	{
		Bitmap[] cluster = bitmapCache.get(piece.shape);
		if (cluster == null)
			throw new RuntimeException();
		if (cluster[1] == null)
		{
			// Same size as the tile bitmap so both can be drawn at the same position. It uses 4444
			// colour depth.
			cluster[1] = Bitmap.createBitmap((Math.abs(piece.maxX - piece.minX + 1) * cellSize) + (int) (margin * 4), (Math.abs(piece.maxY - piece.minY + 1) * cellSize) + (int) (margin * 4), Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(cluster[1]);
			Paint paint = new Paint();
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(0xffffffff);
			paint.setDither(true);
			paint.setAlpha(strokeAlpha);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			Paint outline = new Paint();

			outline.setStrokeCap(Paint.Cap.ROUND);
			outline.setStrokeJoin(Paint.Join.ROUND);
			outline.setStyle(Paint.Style.STROKE);
			outline.setColor(0xff0000ff);
			outline.setDither(true);
			outline.setStrokeWidth(margin);
			outline.setAntiAlias(true);
			outline.setAlpha(strokeAlpha);
			
			Path p = buildInnerPath(piece);
			canvas.drawPath(p, outline);
		}
		return cluster[1];
	}

	/**
	 * Relies on buildEdges filling forwardEdges and reverseEdges as corner-to-corner links around
	 * the border. The chain must lead back to the start corner, or the loop never ends. A missing
	 * link yields null and fails on the next lookup.
	 */
	public Path buildOutlinePath(Piece piece)
	{
		piece.buildEdges();

		Coordinate firstCell = piece.cells.get(0);
		Coordinate start = new Coordinate(firstCell.x, firstCell.y);
		Coordinate corner = start;

		// Each point maps grid corners to bitmap pixels: subtract the piece's minimum cell, scale
		// by cellSize, and add 2 * margin padding.
		PathBuilder tracker = new PathBuilder(corner.x * cellSize + (0 * App.instance.density) - (piece.minX * cellSize) + (int) (margin * 2), corner.y * cellSize + (0 * App.instance.density) - (piece.minY * cellSize) + (int) (margin * 2));
		boolean complete = false;
		float offX = 0;
		float offY = 0;
		// Follow the edge chain until it returns to the start corner
		do
		{
			corner = piece.forwardEdges.get(corner);
			Coordinate incoming = piece.reverseEdges.get(corner);
			Coordinate outgoing = piece.forwardEdges.get(corner);
			offX = (1 * App.instance.density);
			offY = (1 * App.instance.density);

			// dx and dy compare the previous and next corners, so their signs tell the turn
			// direction at this corner.
			int dx = incoming.x - outgoing.x;
			int dy = incoming.y - outgoing.y;

			// Diagonal turns set both offsets to zero. Straight runs zero one axis only, leaving
			// the other at one density unit.
			if (dx > 0 && dy > 0)
			{
				offX = (0 * App.instance.density);
				offY = (-0 * App.instance.density);
			}

			if (dx > 0 && dy < 0)
			{
				offX = (-0 * App.instance.density);
				offY = (-0 * App.instance.density);
			}

			if (dx < 0 && dy < 0)
			{
				offX = (-0 * App.instance.density);
				offY = (0 * App.instance.density);
			}

			if (dx < 0 && dy > 0)
			{
				offX = (0 * App.instance.density);
				offY = (0 * App.instance.density);
			}

			if (dx < 0 && dy == 0)
			{
				offY = (0 * App.instance.density);
			}

			if (dx > 0 && dy == 0)
			{
				offY = (-0 * App.instance.density);
			}

			if (dx == 0 && dy < 0)
			{
				offX = (-0 * App.instance.density);
			}

			if (dx == 0 && dy > 0)
			{
				offX = (0 * App.instance.density);
			}
			tracker.lineTo(corner.x * cellSize + offX - (piece.minX * cellSize) + (int) (margin * 2), corner.y * cellSize + offY - (piece.minY * cellSize) + (int) (margin * 2));
			complete = corner.equals(start);
		}
		while (!complete);
		Path pos = tracker.path;
		// tracker.path is the same object as pos, so closing it here closes the returned path.
		tracker.path.close();
		return pos;
	}

	public Path buildInnerPath(Piece piece)
	{
		piece.buildEdges();
		Coordinate firstCell = piece.cells.get(0);
		Coordinate start = new Coordinate(firstCell.x, firstCell.y);
		Coordinate corner = start;
		
		// The start point is inset by 5 density units on both axes, and lineTo repeats that point
		// as the first vertex.
		PathBuilder tracker = new PathBuilder(corner.x * cellSize + (5 * App.instance.density) - (piece.minX * cellSize) + (int) (margin * 2), corner.y * cellSize + (5 * App.instance.density) - (piece.minY * cellSize) + (int) (margin * 2));

		tracker.lineTo(corner.x * cellSize + (5 * App.instance.density) - (piece.minX * cellSize) + (int) (margin * 2), corner.y * cellSize + (5 * App.instance.density) - (piece.minY * cellSize) + (int) (margin * 2));
		boolean complete = false;
		int offX = 0;
		int offY = 0;
		// Follow the edge chain until it returns to the start corner, inset towards the inside
		do
		{
			corner = piece.forwardEdges.get(corner);
			Coordinate incoming = piece.reverseEdges.get(corner);
			Coordinate outgoing = piece.forwardEdges.get(corner);
			offX = 0;
			offY = 0;
			int dx = incoming.x - outgoing.x;
			int dy = incoming.y - outgoing.y;

			// Each turn shifts the corner 5 density units along each axis. For example, dx > 0 and
			// dy > 0 gives +5 on x and -5 on y.
			if (dx > 0 && dy > 0)
			{
				offX = (int) (5 * App.instance.density);
				offY = (int) (-5 * App.instance.density);
			}

			if (dx > 0 && dy < 0)
			{
				offX = (int) (-5 * App.instance.density);
				offY = (int) (-5 * App.instance.density);
			}

			if (dx < 0 && dy < 0)
			{
				offX = (int) (-5 * App.instance.density);
				offY = (int) (5 * App.instance.density);
			}

			if (dx < 0 && dy > 0)
			{
				offX = (int) (5 * App.instance.density);
				offY = (int) (5 * App.instance.density);
			}

			if (dx < 0 && dy == 0)
			{
				offY = (int) (5 * App.instance.density);
			}

			if (dx > 0 && dy == 0)
			{
				offY = (int) (-5 * App.instance.density);
			}

			if (dx == 0 && dy < 0)
			{
				offX = (int) (-5 * App.instance.density);
			}

			if (dx == 0 && dy > 0)
			{
				offX = (int) (5 * App.instance.density);
			}

			tracker.lineTo(corner.x * cellSize + offX - (piece.minX * cellSize) + (int) (margin * 2), corner.y * cellSize + offY - (piece.minY * cellSize) + (int) (margin * 2));
			complete = corner.equals(start);
		}
		while (!complete);
		Path pos = tracker.path;
		tracker.path.close();
		return pos;
	}
}
