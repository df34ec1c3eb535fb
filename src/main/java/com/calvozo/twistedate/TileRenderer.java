/*
 * Sizes a square-cell grid to the screen and draws pieces made of grid cells into cached bitmaps.
 * configure stores the theme, layout mode and size level, then rebuild writes the grid dimensions
 * into App.instance, derives tileSize and cuts a 12-tile strip drawable into tileBitmaps.
 * renderPiece traces the piece outline with tracePath, fills it with either a strip tile or a
 * generated gradient tile, strokes it, and caches the result by shape. renderOutline adds an inset
 * outline from traceInsetPath to the same cache entry, so it must follow renderPiece. Callers
 * share one instance from getInstance, and configure must run before any rendering because
 * tileSize stays 0 until then.
 */
package com.calvozo.twistedate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;

import com.calvozo.twistedate.model.Coordinate;
import com.calvozo.twistedate.model.Piece;
import com.calvozo.bpnew.model.ShapeId;

import java.util.WeakHashMap;

public class TileRenderer {
	/**
	 * Created once by getInstance; later calls return it unchanged, so the width and height from
	 * the first call stay in force and the context argument goes unused.
	 */
	private static TileRenderer instance;
	public static final int[] darkPalette = {-12303292, -15929875, -5855578, -26802, -1420822, -15076475, -372057, -16769203, -15794099, -12779443, -11730898};
	public static final int[] lightPalette = {-1579033, -15929875, -5855578, -26802, -1420822, -15076475, -372057, -45233, -9429, -4392447, -12668929, -10662145};
	public static final int[] shadeTable[] = {
		{-8584326, -6812002, -4188476, -1356051, -1211660},
		{-12105402, -10921128, -9276560, -6315618, -5920860, -4210242},
		{-7404800, -7143424, -4784128, -1638400, -1034952, -45235, -30840},
		{-10794470, -9282529, -8494555, -7375573, -3561921, -2967454},
		{-7536058, -5240486, -4384914, -2097037, -1368958, -307287, -161595},
		{-16776982, -15859312, -15793470, -14876492, -14278684, -10400514, -7239937},
		{-7259133, -4961536, -3713790, -1810685, -83580, -27062},
		{-11506426, -11440896, -9992448, -8148224, -6698237, -4724971, -4261374, -3473897},
		{-16756343, -16751447, -16744227, -15427863, -12734721, -8993537},
		{-16741817, -16486852, -16273831, -15273083, -14825106, -13240932},
		{-8295424, -6125568, -4810495, -3298560, -1982692, -140502, -7592},
		{-16750743, -16727615, -16716048, -16604251, -15695744, -13437712}};
	
	/**
	 * Edge length in pixels of one grid cell. It is 0 until configure runs rebuild, and every
	 * bitmap size and path coordinate here is a multiple of it plus padding.
	 */
	public int tileSize;
	/**
	 * Drawing area in pixels, taken from the first getInstance call.
	 */
	public int width, height;
	/**
	 * Set by configure from the theme. strokeColor outlines filled pieces; alpha applies to
	 * outlines and, for the exact theme "light", to fills.
	 */
	private int strokeColor, alpha;
	private boolean largeScreen = false;
	public float[][] cornerTable;
	private boolean compact = false;
	/**
	 * Keyed by shape. Slot 0 holds the filled bitmap from renderPiece and slot 1 the outline from
	 * renderOutline. Because the keys are weak, an entry can disappear once nothing else holds its
	 * ShapeId strongly.
	 */
	private WeakHashMap<ShapeId, Bitmap[]> bitmapCache = new WeakHashMap<ShapeId, Bitmap[]>();
	
	/**
	 * Starts empty, so the first configure call with a non-empty theme always counts as a theme
	 * change.
	 */
	public String theme = "";
	/**
	 * The value -1 falls into the default 10-column case until configure sets a mode.
	 */
	private int layoutMode = -1, sizeLevel;
	
	/**
	 * Indexed by piece id 1 to 12. rebuild fills those slots and leaves index 0 empty.
	 */
	public Bitmap tileBitmaps[] = new Bitmap[13];
	
	private TileRenderer(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public static synchronized TileRenderer getInstance(Context context, int width, int height) {
		if(null == instance) {
			instance = new TileRenderer(width, height);
		}
		return instance;
	}
	
	public boolean isLargeScreen() {
		return largeScreen;
	}
	
	/**
	 * Called from configure after its fields are set. It recycles every cached bitmap, writes the
	 * grid dimensions into App.instance, then derives tileSize and the per-id tiles. The order
	 * matters because tileSize depends on gridWidth and gridHeight.
	 */
	private void rebuild() {
		for(Bitmap cached[]: bitmapCache.values()) {
			if(cached[0] != null) {
				cached[0].recycle();
			}
			if(cached[1] != null) {
				cached[1].recycle();
			}
		}
		bitmapCache = new WeakHashMap<ShapeId, Bitmap[]>();
		
		// the grid size depends on the layout mode
		switch(layoutMode) {
			case 1:
				App.instance.gridWidth = 12; App.instance.gridHeight = 12;
				break;
			case 2:
				App.instance.gridWidth = 15; App.instance.gridHeight = 12;
				break;
			case 3:
					// The result is linear in sizeLevel and truncated. sizeLevel 0 gives 10
					// columns; sizeLevel 100 gives 6.818 + 10.909 = 17.727, so 17.
					App.instance.gridWidth = (int)(0.06818182f * sizeLevel + 10.909091f);
					App.instance.gridHeight = 12;
				break;
			default:
				App.instance.gridWidth = 10; App.instance.gridHeight = 12;
		}

		// Set once the screen height exceeds 720 dp. Nothing here sets it back to false.
		if(App.instance.screenHeightDp > 720) {
			largeScreen = true;
		}
		
		// The tile must fit gridWidth across and gridHeight down. Example: density 2, 1080x1920 and
		// gridWidth 10 give min((1080-12)/10, (1920-244-12)/12) = min(106.8, 138.7), so 106. A
		// non-positive result makes the createBitmap calls below throw.
		tileSize = (int)Math.min((width - 6 * App.instance.density) / App.instance.gridWidth
					, (height - 122 * App.instance.density - 6 * App.instance.density) / App.instance.gridHeight);
		
		// gridHeight is then replaced by the rows that actually fit. In the example, (1920-244)/106
		// truncates to 15.
		if(compact) {
			// Compact mode reserves 32 dp of height instead of 122 dp, so more rows fit.
			App.instance.gridHeight = (int)((height - 32 * App.instance.density) / tileSize);
		} else {
			App.instance.gridHeight = (int)((height - 122 * App.instance.density) / tileSize);
		}
		
		cornerTable = SnapshotLoader.circlePoints(tileSize / 2f, 16);
		// The drawable is stretched to a strip of 12 tiles in a row, and each tile-sized slot is
		// copied out below.
		Drawable strip = App.instance.getResources().getDrawable(R.drawable.imgs5);
		strip.setBounds( 0, 0, tileSize * 12, tileSize );
		Bitmap bitmap = Bitmap.createBitmap(tileSize * 12, tileSize, Config.ARGB_8888);
		Canvas newBitmapCanvas = new Canvas(bitmap);
		strip.draw(newBitmapCanvas);
		
		// Strip slot x goes to tileBitmaps[newOrder[x] + 1]. For example, slot 1 lands at index 9
		// and slot 9 at index 10. The hueMap arrays in the drawing code use the same permutation.
		byte[] newOrder = { 0, 8, 4, 2, 6, 1, 7, 3, 5, 9, 10, 11};
		// tileBitmaps.length - 1 is 12, giving one iteration per strip slot and per newOrder
		// entry.
		for(int x = 0; x < tileBitmaps.length - 1; ++x) {
			tileBitmaps[newOrder[x] + 1] = Bitmap.createBitmap(tileSize, tileSize, Config.ARGB_8888);
			Canvas aCanvas = new Canvas(tileBitmaps[newOrder[x] + 1]);
			Rect src = new Rect(tileSize * x, 0, tileSize * (x + 1), tileSize);
			Rect dest = new Rect(0, 0, tileSize, tileSize);
			aCanvas.drawBitmap(bitmap, src, dest, null);
		}
	}
	
	/**
	 * Releases bitmaps the same way as the start of rebuild. After it runs, renderOutline throws
	 * for a shape until renderPiece redraws it.
	 */
	public void clearCache() {
		for(Bitmap cached[]: bitmapCache.values()) {
			if(cached[0] != null) {
				cached[0].recycle();
			}
			if(cached[1] != null) {
				cached[1].recycle();
			}
		}
		bitmapCache = new WeakHashMap<ShapeId, Bitmap[]>();
	}
	
	/**
	 * The cache is dropped whenever rebuild runs. strokeColor and alpha change only for themes
	 * starting with "light" or equal to "dark"; any other theme keeps the previous values.
	 */
	public void configure(int layoutMode, boolean compact, String theme, int sizeLevel) {
		if(!this.theme.equals(theme)) {
			clearCache();
			this.theme = theme;
			if(theme.startsWith("light")) {
				strokeColor = 0xff111111;
				alpha = 255;
			} else if(theme.equals("dark")) {
				strokeColor = 0xffcccccc;
				alpha = 202;
			}
		}
		this.layoutMode = layoutMode;
		this.compact = compact;
		this.sizeLevel = sizeLevel;
		
		// rebuild runs on every call, even when nothing changed. Bitmaps returned earlier by
		// renderPiece or renderOutline are cache entries, so they are recycled here and must not
		// be drawn afterwards.
		rebuild();	
	}
	
	/**
	 * Makes a tile-sized bitmap filled with a diagonal gradient, with its hue chosen by
	 * piece.pieceId, which must be 1 to 12. Example: pieceId 2 maps to hueMap[1] = 8, a hue of 240
	 * degrees. In the dark theme the gradient runs from saturation 0.55, value 0.50 to 0.4, 0.75;
	 * in every other theme it runs from 0.55, 0.60 to 0.4, 0.85.
	 */
	private Bitmap createGradientTile(Piece piece) {
		Bitmap b = Bitmap.createBitmap(tileSize, tileSize, Config.ARGB_8888);
		
		float[] hueMap = {0, 8, 4, 2, 6, 1, 7, 3, 5, 9, 10, 11};
		
		int startColor = Color.HSVToColor(new float[] { (hueMap[piece.pieceId - 1] * 360f/12f), 0.5f, .95f });
		int endColor = Color.HSVToColor(new float[] { (hueMap[piece.pieceId - 1] * 360f/12f), 0.6f, .45f });
	
		if(theme.equals("dark")) {
			startColor = Color.HSVToColor(new float[] { (hueMap[piece.pieceId - 1] * 360f/12f), 0.55f, .50f });
			endColor = Color.HSVToColor(new float[] { (hueMap[piece.pieceId - 1] * 360f/12f), 0.4f, .75f });
		}else {
			startColor = Color.HSVToColor(new float[] { (hueMap[piece.pieceId - 1] * 360f/12f), 0.55f, .60f });
			endColor = Color.HSVToColor(new float[] { (hueMap[piece.pieceId - 1] * 360f/12f), 0.4f, .85f });
			
		}
		
		// The gradient runs from the top-left to the bottom-right corner, and every point of the
		// tile projects inside that span.
		LinearGradient lg = new LinearGradient(0, 0, 0 + tileSize
				, 0 + tileSize
				, startColor, endColor, Shader.TileMode.REPEAT);
		Paint p = new Paint();
		Canvas newBitmapCanvas = new Canvas(b);
		p.setShader(lg);
		newBitmapCanvas.drawRect(0 * App.instance.density, 0 * App.instance.density, (0 + tileSize) - 0 * App.instance.density, (0 + tileSize) - 0 * App.instance.density, p);

		return b;
	}
	
	/**
	 * Returns the cached filled bitmap for piece.shape, or draws it first. The bitmap covers the
	 * piece's cell bounds plus 6 dp of padding on each side; for example, 3 columns at tileSize
	 * 106 and density 2 give 3*106 + 24 = 342 pixels wide. Pieces whose shape keys match share one
	 * bitmap whatever their pieceId.
	 */
	public Bitmap renderPiece(Piece piece) {
		Bitmap[] b = null;
		
		if((b = bitmapCache.get(piece.shape)) == null) {	
			b = new Bitmap[2];

			b[0] = Bitmap.createBitmap(Math.abs(piece.maxX - piece.minX + 1) * tileSize + (int)(12 * App.instance.density), Math.abs(piece.maxY - piece.minY + 1) * tileSize + (int)(12 * App.instance.density), Config.ARGB_8888);
				Canvas newBitmapCanvas = new Canvas(b[0]);		
				Paint p = new Paint();
				p.setStrokeCap(Cap.ROUND);
				p.setStrokeJoin(Join.ROUND);
				p.setColor(0xffffffff);
				float[] hueMap = {0, 8, 4, 2, 6, 1, 7, 3, 5, 9, 10, 11};
				// 30 degrees per step gives the same hue as 360/12 in createGradientTile.
				int startColor = Color.HSVToColor(new float[] { (hueMap[piece.pieceId - 1] * 30f), 0.5f, .60f });
				if(theme.equals("dark")) {
					p.setColor(startColor);
				}
				
				p.setDither(true);
				// Only the exact theme "light" gets the configured alpha; other themes starting
				// with "light" keep an opaque fill.
				if(theme.equals("light")) {
					p.setAlpha(alpha);
				}
				p.setAntiAlias(true);
				p.setStyle(Style.FILL);
				
				
				BitmapShader shader = null;
				// The exact theme "light" fills with the strip tile for this pieceId. Every other
				// theme, including other "light..." names, uses a newly generated gradient tile.
				if(theme.equals("light")) {
					shader = new BitmapShader(tileBitmaps[piece.pieceId], TileMode.REPEAT, TileMode.REPEAT);
				} else {
					shader = new BitmapShader(createGradientTile(piece), TileMode.REPEAT, TileMode.REPEAT);
				}
				
				Matrix m = new Matrix();
				// The path is offset by 6 dp of padding, so the shader moves by the same amount to
				// start its repeat at the piece's first cell corner.
				m.setTranslate(6f * App.instance.density, 6f * App.instance.density);
				shader.setLocalMatrix(m);
				p.setShader(shader);
				Paint p2 = new Paint();
				p2.setStrokeCap(Cap.ROUND);
				p2.setStrokeJoin(Join.ROUND);
				p2.setStyle(Style.STROKE);
				p2.setColor(strokeColor);
					p2.setDither(true);
					p2.setStrokeWidth(3f * App.instance.density);
					p2.setAntiAlias(true);
	
			// The fill is drawn first and the stroke second, so the 3 dp outline lies on top of
			// the fill.
			Path path = tracePath(piece);	
			newBitmapCanvas.drawPath(path, p);
			newBitmapCanvas.drawPath(path, p2);
			bitmapCache.put(piece.shape, b);
		}	
		return b[0];
	}

	
	/**
	 * Needs the cache entry that renderPiece creates for the same shape, and throws without it,
	 * including after configure or clearCache. The inset outline is drawn once into slot 1, at the
	 * same size as the filled bitmap.
	 */
	public Bitmap renderOutline(Piece piece) {
		Bitmap b[] = null;
		if((b = bitmapCache.get(piece.shape)) == null) {
			throw new RuntimeException();
		}
		if(b[1] == null) {
			// Uses 4 bits per channel, half the memory per pixel of the ARGB_8888 fill bitmap.
			b[1] = Bitmap.createBitmap(Math.abs(piece.maxX - piece.minX + 1) * tileSize + (int)(12 * App.instance.density), Math.abs(piece.maxY - piece.minY + 1) * tileSize + (int)(12 * App.instance.density), Config.ARGB_4444);
			Canvas newBitmapCanvas = new Canvas(b[1]);
			Paint p = new Paint();
			p.setStrokeCap(Cap.ROUND);
			p.setStrokeJoin(Join.ROUND);
			p.setStyle(Style.STROKE);
			p.setColor(0xff0000ff);
			p.setDither(true);
			p.setStrokeWidth(3f * App.instance.density);
			p.setAntiAlias(true);
			p.setAlpha(alpha);
			Path path = traceInsetPath(piece);
			newBitmapCanvas.drawPath(path, p);
		}
		return b[1];
	}
	
	/**
	 * Walks the corner chain that buildEdges leaves in edgeNext, starting at the first cell's
	 * coordinate and stopping when it gets back there. Each corner becomes a vertex shifted by
	 * minX, minY and the 6 dp padding. The loop depends on that chain leading back to the start.
	 */
	public Path tracePath(Piece piece) {
		piece.buildEdges();

		Coordinate firstCell = piece.cells.get(0);
		Coordinate corner = new Coordinate(firstCell.col, firstCell.row);
		
		PathBuilder builder = new  PathBuilder((corner.col * tileSize + (0 * App.instance.density)) - (piece.minX * tileSize) + (int)(6 * App.instance.density)
										, (corner.row * tileSize + (0 * App.instance.density)) - (piece.minY * tileSize) + (int)(6 * App.instance.density));

		do {
			Coordinate next = piece.edgeNext.get(corner);
			Coordinate incoming = piece.edgePrev.get(next);
			Coordinate outgoing = piece.edgeNext.get(next);
			float xOff = 1 * App.instance.density;
			float yOff = 1 * App.instance.density;
			
			// The offsets follow the signs of the step from the previous corner to the next one.
			// When both differences are non-zero, both offsets are 0. A purely horizontal step
			// keeps the 1 dp x offset, and a purely vertical step keeps the 1 dp y offset.
			int xDiff = incoming.col - outgoing.col;
			int yDiff = incoming.row - outgoing.row;
			if(xDiff > 0 && yDiff > 0) {
				xOff = 0 * App.instance.density;
				yOff = -0 * App.instance.density;
			}
			if(xDiff > 0 && yDiff < 0) {
				xOff = -0 * App.instance.density;
				yOff = -0 * App.instance.density;
			}
			if(xDiff < 0 && yDiff < 0) {
				xOff = -0 * App.instance.density;
				yOff = 0 * App.instance.density;
			}
			if(xDiff < 0 && yDiff > 0) {
				xOff = 0 * App.instance.density;
				yOff = 0 * App.instance.density;
			}
			if(xDiff < 0 && yDiff == 0) {
				yOff = 0 * App.instance.density;
			}
			if(xDiff > 0 && yDiff == 0) {
				yOff = -0 * App.instance.density;
			}
			
			if(xDiff == 0 && yDiff < 0) {
				xOff = -0 * App.instance.density;
			}
			if(xDiff == 0 && yDiff > 0) {
				xOff = 0 * App.instance.density;
			}
			builder.lineTo(((next.col * tileSize + xOff) - (piece.minX * tileSize)) + (int)(6 * App.instance.density)
					, ((next.row * tileSize + yOff) - (piece.minY * tileSize)) + (int)(6 * App.instance.density));
			corner = next;
		} while(!corner.equals(firstCell));
		
		// The path is closed after the last lineTo reaches the start again, so the outline has no
		// gap at the first vertex.
		Path path = builder.path;
		builder.path.close();
		return path;
	}
	
	public Path traceInsetPath(Piece piece) {
		piece.buildEdges();

		Coordinate firstCell = piece.cells.get(0);
		Coordinate corner = new Coordinate(firstCell.col, firstCell.row);
		
		// The starting vertex is fixed at +5 dp on both axes, whatever turn the chain makes there.
		PathBuilder builder = new  PathBuilder((corner.col * tileSize + (5 * App.instance.density)) - (piece.minX * tileSize) + (int)(6 * App.instance.density)
				, (corner.row * tileSize + (5 * App.instance.density) - (piece.minY * tileSize)) + (int)(6 * App.instance.density));
		builder.lineTo(((corner.col * tileSize + (5 * App.instance.density)) - (piece.minX * tileSize)) + (int)(6 * App.instance.density)
				, ((corner.row * tileSize + (5 * App.instance.density)) - (piece.minY * tileSize)) + (int)(6 * App.instance.density));

		do {
			Coordinate next = piece.edgeNext.get(corner);
			Coordinate incoming = piece.edgePrev.get(next);
			Coordinate outgoing = piece.edgeNext.get(next);
			int xOff = 0;
			int yOff = 0;
			int xDiff = incoming.col - outgoing.col;
			int yDiff = incoming.row - outgoing.row;
			// Example: with xDiff and yDiff both positive, the vertex moves 5 dp right and 5 dp
			// up, which is (+10, -10) pixels at density 2. The casts truncate, so density 1.5
			// gives 7 pixels rather than 7.5.
			if(xDiff > 0 && yDiff > 0) {
				yOff = (int)(-5 * App.instance.density);
				xOff = (int)(5 * App.instance.density);
			}
			if(xDiff > 0 && yDiff < 0) {
				yOff = (int)(-5 * App.instance.density);
				xOff = (int)(-5 * App.instance.density);
			}
			if(xDiff < 0 && yDiff < 0) {
				yOff = (int)(5 * App.instance.density);
				xOff = (int)(-5 * App.instance.density);
			}
			if(xDiff < 0 && yDiff > 0) {
				yOff = (int)(5 * App.instance.density);
				xOff = (int)(5 * App.instance.density);
			}
			if(xDiff < 0 && yDiff == 0) {
				yOff = (int)(5 * App.instance.density);
			}
			if(xDiff > 0 && yDiff == 0) {
				yOff = (int)(-5 * App.instance.density);
			}
			if(xDiff == 0 && yDiff < 0) {
				xOff = (int)(-5 * App.instance.density);
			}
			if(xDiff == 0 && yDiff > 0) {
				xOff = (int)(5 * App.instance.density);
			}
			
			// corner advances before lineTo, so each vertex is drawn at next using the offsets
			// computed for next.
			corner = next;
			builder.lineTo(((corner.col * tileSize + xOff) - (piece.minX * tileSize)) + (int)(6 * App.instance.density)
					, ((corner.row * tileSize + yOff) - (piece.minY * tileSize)) + (int)(6 * App.instance.density));
			} while(!corner.equals(firstCell));
		Path path = builder.path;
		builder.path.close();
		return path;
	}
	
		
}
