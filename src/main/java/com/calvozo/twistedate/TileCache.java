/*
 * Process-wide singleton that builds tile artwork for pieces. When the level or solved state
 * changes, update recomputes tileSize from the screen and slices a 12-tile strip drawable into
 * tileBitmaps. getTileBitmap then draws a piece's outline path into a bitmap cached per shape,
 * filled with either a strip tile or a gradient and stroked in the theme colour. update must run
 * before getTileBitmap, because tileSize, tileBitmaps and the stroke colour are only set there.
 */
package com.calvozo.twistedate;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.calvozo.twistedate.model.Coordinate;
import com.calvozo.twistedate.model.Piece;
import com.calvozo.bpnew.model.ShapeId;

import java.util.WeakHashMap;

public class TileCache {

	private static TileCache instance = null;

	public int width;
	public int height;

	public int tileSize;

	public float[][] tileOffsets; 
	
	// always use this method to grab the instance
	public static synchronized TileCache getInstance( int width, int height ){
		// The width and height only take effect on the first call. Later calls return the existing
		// instance unchanged.
		if (instance == null){
			instance = new TileCache( width, height );
		}
		return instance;
	}
	
	/**
	 * Because this starts empty, the first update with a real theme clears the cache and picks a
	 * stroke colour. A theme that neither starts with light nor equals dark keeps the previous
	 * stroke colour, which is zero on first use.
	 */
	public String theme = "";
	
	// constructor of the tileCache
	private TileCache( int width, int height ){
		this.width = width;
		this.height = height;
	}

	public static final int [] PALETTE_DARK = { 
		-12303292, -15929875, -5855578, -26802, -1420822, 	
		-15076475, -372057, -16769203, -15794099, -12779443,
		-11730898 };
	
	public static final int [] PALETTE_LIGHT = { 
		-1579033, -15929875, -5855578, -26802, -1420822, 	
		-15076475, -372057, -45233, -9429, -4392447, 
		-12668929, -10662145 };

	public static final int[][] SHADE_COLORS = { 
		{ -8584326, -6812002, -4188476, -1356051, -1211660 },
        { -12105402, -10921128, -9276560, -6315618, -5920860, -4210242 },
        { -7404800, -7143424, -4784128, -1638400, -1034952, -45235, -30840 },
        { -10794470, -9282529, -8494555, -7375573, -3561921, -2967454 },
        { -7536058, -5240486, -4384914, -2097037, -1368958, -307287, -161595 },
        { -16776982, -15859312, -15793470, -14876492, -14278684, -10400514, -7239937 },
        { -7259133, -4961536, -3713790, -1810685, -83580, -27062 },
        { -11506426, -11440896, -9992448, -8148224, -6698237, -4724971, -4261374, -3473897 },
        { -16756343, -16751447, -16744227, -15427863, -12734721, -8993537 },
        { -16741817, -16486852, -16273831, -15273083, -14825106, -13240932 },
        { -8295424, -6125568, -4810495, -3298560, -1982692, -140502, -7592 },
        { -16750743, -16727615, -16716048, -16604251, -15695744, -13437712 } 
    };
	
	/**
	 * Starting at -1 ensures the first update always runs recomputeTiles.
	 */
	private int currentLevel = -1;
	private int strokeColor;
	private int strokeAlpha;
	
	/**
	 * Slot 0 holds the drawn piece bitmap. Keys are weak, so an entry disappears once its ShapeId
	 * is no longer referenced elsewhere.
	 */
	private WeakHashMap<ShapeId,Bitmap[]> bitmapCache = new WeakHashMap<ShapeId,Bitmap[]>();
	
	/**
	 * Recycles every cached bitmap, then swaps in a fresh map so that getTileBitmap can never
	 * return a recycled bitmap.
	 */
	public void clearCache(){
		for ( Bitmap[] bitmaps : bitmapCache.values() ){
			if (bitmaps[0]!=null) bitmaps[0].recycle();
			if (bitmaps[1]!=null) bitmaps[1].recycle();
		}
		bitmapCache = new WeakHashMap<ShapeId, Bitmap[]>();
	}
	
	
	private boolean largeScreen = false;
	private boolean solved = false;
	
	public void update (int level, boolean solved, String theme){
		if (!this.theme.equals( theme )){
			clearCache();
			this.theme = theme;
			if (theme.startsWith("light")){
				strokeColor = 0xFF111111;
				strokeAlpha = 255;
			}
			else if (theme.equals("dark")){
				strokeColor = 0xffCccccc;
				strokeAlpha = 202;
			}
		}
		
		// The theme is handled first so the new stroke colour is already in place. recomputeTiles
		// also empties the bitmap cache, because tileSize may change.
		if (level != currentLevel || this.solved != solved){
			currentLevel = level;
			this.solved = solved;
			recomputeTiles();
		}
		
		
	}
	
	
	/**
	 * Indexed by pieceId. Slots 1 to 12 are filled by recomputeTiles, and slot 0 stays empty.
	 */
	public Bitmap[] tileBitmaps = new Bitmap[13];
	
	private void recomputeTiles (){
		for ( Bitmap[] bitmaps : bitmapCache.values() ){
			if (bitmaps[0]!=null) bitmaps[0].recycle();
			if (bitmaps[1]!=null) bitmaps[1].recycle();
		}
		bitmapCache = new WeakHashMap<ShapeId, Bitmap[]>();
		
		
		// The top margin in dp grows from 50 to 90 when the longest screen side is at least 720
		// dp.
		int topMargin = 50;
		float max = 720 * App.instance.density;
		if (App.instance.maxScreenSide >= max){
			topMargin = 90;
			largeScreen = true;
		}

		// Tiles must fit 14 across and 12 down below the margin plus 26 dp. Example: width 1080,
		// height 1920, density 3 and margin 50 give min(77, (1920 - 228) / 12 = 141) = 77 px.
		tileSize = (int) Math.min( width/14, ((height - ((topMargin + 26) * App.instance.density))/12f ));
		
		tileOffsets = SnapshotLoader.circlePoints( tileSize / 2f , 16);
		
		Drawable tiles = App.instance.getResources().getDrawable(R.drawable.imgs5);
		tiles.setBounds( 0, 0, 12*tileSize, tileSize);			
		Bitmap tileMap = Bitmap.createBitmap(tileSize*12, tileSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(tileMap);
		tiles.draw(c);
		byte[] order2 = new byte[] { 0, 8, 4, 2, 6, 1, 7, 3, 5,9,10,11 };
		
		// cut the tile strip into single tiles
		for (int i=0;i<tileBitmaps.length-1;i++){
			// The loop runs 12 times. Strip position i is stored at slot order2[i]+1, so position
			// 0 lands in slot 1 and position 1 in slot 9.
			tileBitmaps[order2[i]+1] = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
			Canvas c2 = new Canvas( tileBitmaps[order2[i]+1] );
			Rect src = new Rect( i * tileSize, 0, (i+1)*tileSize, tileSize );
			Rect dst = new Rect(0, 0, tileSize, tileSize);
			c2.drawBitmap(tileMap, src, dst, null);
		}
			
	}
	
	
	/**
	 * Fills one tile with a diagonal two-colour gradient whose hue is order2[pieceId-1] times 30
	 * degrees, with lower brightness for the dark theme. pieceId must be 1 to 12 or the lookup
	 * fails. Example: pieceId 2 reads 8, giving hue 240.
	 */
	private Bitmap createGradientTile(Piece p ){
		
		Bitmap bmp = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		
		byte[] order2 = new byte[] { 0, 8, 4, 2, 6, 1, 7, 3, 5, 9, 10, 11 };
		int c3,c3a;
		
		
		
		if (theme.equals("dark")){
			c3 = Color.HSVToColor( new float[]{order2[p.pieceId-1] * 360f / 12f, 0.55f, 0.5f} );
			c3a = Color.HSVToColor( new float[]{order2[p.pieceId-1] * 360f / 12f, 0.4f, 0.75f} );
			
		}
		else {
			c3 = Color.HSVToColor( new float[]{order2[p.pieceId-1] * 360f / 12f, 0.55f, 0.6f} );
			c3a = Color.HSVToColor( new float[]{order2[p.pieceId-1] * 360f / 12f, 0.4f, 0.85f} );
		}
		
		LinearGradient gradient = new LinearGradient(0, 0, tileSize, tileSize, c3,c3a, Shader.TileMode.REPEAT);
		
		Paint paint = new Paint();
		Canvas c = new Canvas(bmp);
		paint.setShader( gradient );
		
		float off = 0;
		c.drawRect( off * App.instance.density, off * App.instance.density, tileSize -  off * App.instance.density, tileSize - off * App.instance.density, paint );
		return bmp;
	}
	
	
	
	// returns a bitmap of this piece, cached per shape
	public Bitmap getTileBitmap( Piece t ){
		// The cache is keyed by shape alone, so a later piece with the same ShapeId gets the
		// bitmap drawn for the first one, colours included.
		Bitmap[] inCache = bitmapCache.get( t.shape );
		if ( inCache == null ){
			
			inCache = new Bitmap[2];

			// The bitmap spans the piece's bounding box in tiles plus 12 dp, leaving a 6 dp margin
			// on each side for the outline stroke. Example: three columns, tileSize 77 and density
			// 3 give 3*77 + 36 = 267 px.
			inCache[0] = Bitmap.createBitmap (Math.abs(t.maxX - t.minX + 1) * tileSize +  (int) (App.instance.density * 12f), Math.abs(t.maxY - t.minY + 1) * tileSize +  (int) (App.instance.density * 12f), Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(inCache[0]);
			
			Paint p = new Paint();
			p.setStrokeCap( Paint.Cap.ROUND ); p.setStrokeJoin( Paint.Join.ROUND );
			
	        p.setColor( 0xFFFFFFFF );
	        float[] hsv = new float[3];
	        int order[] = { 0, 8, 4, 2, 6, 1, 7, 3, 5, 9, 10, 11};
	        hsv[0] = 30 * order[t.pieceId-1];
	        hsv[1] = 0.5f;
	        hsv[2] = 0.6f;
	        int c = Color.HSVToColor( hsv );
	        if (theme.equals("dark")){
		        p.setColor( c );
	        }

	        p.setDither(true);
	        p.setStyle(Paint.Style.FILL);
	        p.setAntiAlias(true);
	        
			 p.setStyle(Paint.Style.FILL);
			 
			BitmapShader shader;
			 // Only a theme of exactly light uses the sliced strip tile. Every other theme gets a
			 // generated gradient tile.
			 if ( !theme.equals("light")  ){
				Bitmap tile = createGradientTile(t);
				shader = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			else {
				 shader = new BitmapShader(tileBitmaps[t.pieceId], Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
            Matrix matrix_scale = new Matrix();

            // Shifting the shader by 6 dp lines its pattern up with the path, which is offset by
            // the same margin.
            matrix_scale.setTranslate(6 * App.instance.density, 6 * App.instance.density);

		    shader.setLocalMatrix( matrix_scale );

		    p.setShader(shader);
			
			
			float pt = 3f;
			
			Paint dropShadow = new Paint();
			dropShadow.setStrokeCap(Paint.Cap.ROUND); dropShadow.setStrokeJoin(Paint.Join.ROUND); dropShadow.setStyle(Paint.Style.STROKE);
				
			dropShadow.setColor( strokeColor );
			dropShadow.setDither( true );
	        dropShadow.setStrokeWidth( pt * App.instance.density );
			
	        dropShadow.setAntiAlias(true);
			
			Path path = createPath(t);
			
			// The fill is drawn first and the 3 dp stroke on top, so the outline stays visible.
			canvas.drawPath(path, p);
			canvas.drawPath(path, dropShadow);
	        
	        bitmapCache.put( t.shape, inCache );
			
		}
		
		return inCache[0];
		
	}
	
	
	/**
	 * Traces the piece outline through t.edgeNext, starting at the first cell's coordinate and
	 * following corners until the walk returns there. The edge maps built by buildEdges must
	 * therefore form a closed cycle through that point. Each corner maps to (col - minX) *
	 * tileSize + 6 dp horizontally, and likewise vertically. Example: col 2, minX 1, tileSize 77
	 * and density 3 give 77 + 18 = 95 px.
	 */
	public Path createPath ( Piece t ){
		
        t.buildEdges();
        
        Coordinate firstCell = t.cells.get(0);
        Coordinate corner = new Coordinate( firstCell.col, firstCell.row );
		
		PathBuilder pb = new PathBuilder( 
				0 * App.instance.density + (corner.col*tileSize) - t.minX * tileSize + (int) (6 * App.instance.density),  
				0 * App.instance.density + (corner.row*tileSize) - t.minY * tileSize + (int) (6 * App.instance.density));

		
		do {
			
			corner = t.edgeNext.get(corner);
			
			Coordinate incoming = t.edgePrev.get( corner );
			
			Coordinate outgoing = t.edgeNext.get( corner );
	
			
			float radius =  1f * App.instance.density;
			float shadowRadius = 1f * App.instance.density;
			
			int prev_x = incoming.col;
			int prev_y = incoming.row;
			int next_x = outgoing.col;
			int next_y = outgoing.row;
			
			// Every branch below multiplies by zero, so the offsets are always zero and each
			// vertex sits exactly on its grid corner.
			float shadowRadiusX = shadowRadius;
			float shadowRadiusY = shadowRadius;

			// offset of the corner depending on the direction between the neighbouring points
			if (prev_x - next_x > 0 && prev_y - next_y > 0){
				shadowRadiusX = radius * 0f; shadowRadiusY = radius *-0.0f; 
			}
			
			if (prev_x - next_x > 0 && prev_y - next_y < 0){
				shadowRadiusX = radius * -0.0f; shadowRadiusY = radius * -0.0f;
			}
			
			if (prev_x - next_x < 0 && prev_y - next_y < 0){
				shadowRadiusX = -0.0f * radius; shadowRadiusY = 0.0f * radius;
			}
			
			if (prev_x - next_x < 0 && prev_y - next_y > 0){
				shadowRadiusX = 0.0f * radius; shadowRadiusY = 0 * radius; 
			}
			
			if (prev_x - next_x < 0 && prev_y - next_y == 0){
				shadowRadiusY = 0.0f * radius;
			}
			
			if (prev_x - next_x > 0 && prev_y - next_y == 0){
				shadowRadiusY = -0.0f * radius; 
			}
			if (prev_x - next_x == 0 && prev_y - next_y < 0){
				shadowRadiusX 	= -0.0f * radius;
			}
			
			if (prev_x - next_x == 0 && prev_y - next_y > 0){
				shadowRadiusY = 0.0f * radius;
			}
	
			pb.lineTo ( 
					shadowRadiusX + (corner.col*tileSize) - t.minX * tileSize + (int) (6 * App.instance.density), 
					shadowRadiusY + (corner.row*tileSize) - t.minY * tileSize + (int) (6 * App.instance.density));

		} while (!corner.equals(firstCell));
		Path out = pb.path;
		
		// out and pb.path are the same object, so closing after the assignment still closes the
		// returned path.
		pb.path.close();
	    
		return out;
	}
	

}
