/*
 * Custom View that draws a board of pieces and lets the user drag them by touch, with the drag
 * rules picked by the mode field. onDraw shifts the canvas by offsetX/offsetY, then draws the
 * board frame, the pieces, a score and, when game.step is positive, outlines of the first step
 * pieces at their spare positions. onTouchEvent picks a piece on down and moves it on each move
 * according to mode. It also snaps the piece on up in mode 3 and then clears the selection. After
 * a move, checkLevelComplete stops the activity timer and reports a solved puzzle according to
 * activity.gameMode. The game, renderer and activity fields must be set before any drawing or
 * touch handling.
 */
package com.calvozo.twistedate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.calvozo.twistedate.model.Board;
import com.calvozo.twistedate.model.Coordinate;
import com.calvozo.twistedate.model.GameStore;
import com.calvozo.twistedate.model.Piece;
import com.calvozo.twistedate.model.Puzzle;

import java.util.HashMap;
import java.util.Map;

public class Panel extends View {
	public Main activity;
	/**
	 * Drag rule: mode 1 steps by whole tiles of finger travel, modes 2 and 4 follow the finger's
	 * cell relative to the down cell, and mode 3 drags freely and snaps to tiles. Any other value
	 * moves nothing.
	 */
	public int mode;
	/**
	 * Canvas translation in pixels. Touch coordinates have it subtracted, so drawing and hit tests
	 * share one frame.
	 */
	public float offsetX, offsetY;
	public Board game;
	/**
	 * Finger position at ACTION_DOWN. It is the base of the pixel delta used to draw the dragged
	 * piece.
	 */
	private float touchDownX, touchDownY;
	/**
	 * Position at the last whole-tile step in mode 1, kept per axis.
	 */
	private float lastMoveX, lastMoveY;
	/**
	 * Latest finger position that passed the one-pixel move threshold.
	 */
	private float currentX, currentY;

	private Paint paint = new Paint();
	public boolean hideScore = false;
	public String theme = "light";
	/**
	 * Piece being dragged, or null.
	 */
	private Piece selectedPiece;
	public TileRenderer renderer;

	/**
	 * Piece offset at touch-down. The default touch branch restores it when the board is not full.
	 */
	private int startX, startY;
	/**
	 * Offset at touch-down, kept fixed during the drag as the base for drawing the dragged copy.
	 */
	private byte pieceOffsetX, pieceOffsetY;
	private int touchDownCol, touchDownRow;
	/**
	 * Cell nearest the first cell's top-left corner at touch-down. snapToGrid compares it with the
	 * current one.
	 */
	private int grabOffsetCol, grabOffsetRow;
	
	/**
	 * Last offset at which the board was full. Modes 3 and 4 fall back to it.
	 */
	private int validX, validY;
	
	/**
	 * These two fields limit how often checkLevelComplete reports the same board.
	 */
	private long lastToastTime;
	private Board lastSolvedGame;

	Matrix matrix = new Matrix();

	public Panel(Context context) {
		super(context);
	}

	public Panel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    // Nothing is drawn until App.instance and its tileRenderer field exist, because drawing
	    // reads App.instance.density and related values.
	    if(App.instance==null)return;
        if(App.instance.tileRenderer==null)return;

		canvas.translate(offsetX, offsetY);

		drawBoard(canvas);

		if (game.step > 0) {
			drawPieces(canvas);
		}
	}

	/**
	 * Draws outlines of the first game.step pieces in game.order. puzzle.spare holds two values
	 * per piece, row then column, so for order[a] = 2 it reads spare[4] as the row and spare[5] as
	 * the column.
	 */
	private void drawPieces(Canvas canvas) {
		paint.setAlpha(255);
		for (int a = 0; a < game.step; a++) {
			Piece p = game.pieces.get(game.order[a]);
			Bitmap piece = renderer.renderOutline(p);
			int row = game.puzzle.spare[game.order[a] * 2] + Board.rowOffset
					+ p.minY;
			int col = game.puzzle.spare[game.order[a] * 2 + 1] + Board.colOffset;
			// Every bitmap here and in drawBoard is shifted up and left by 6 dp.
			int x = (col + p.minX) * renderer.tileSize
					- (int) (6 * App.instance.density);
			int y = row * renderer.tileSize
					- (int) (6 * App.instance.density);
			canvas.drawBitmap(piece, x, y, paint);
		}
	}
	
	/**
	 * Set on each drawBoard call. Any theme name starting with "light" counts as light.
	 */
	boolean lightTheme;

	protected void drawBoard(Canvas canvas) {
		lightTheme = theme.startsWith("light");

		paint.setColor(Color.LTGRAY);
		paint.setAntiAlias(true);
		// Light themes get a half-transparent white frame (alpha 128), others a fainter one (alpha
		// 48).
		if (lightTheme) {
			paint.setColor(Color.WHITE);
			paint.setAlpha(128);
		} else {
			paint.setColor(Color.WHITE);
			paint.setAlpha(48);
		}
		paint.setDither(true);
		paint.setStrokeWidth(3 * App.instance.density);
		// The frame covers width x height tiles, starting at Board.colOffset, Board.rowOffset. The
		// corner radius is an eighth of a tile, so tileSize 80 gives 10.
		canvas.drawRoundRect(new RectF(Board.colOffset * renderer.tileSize,
				Board.rowOffset * renderer.tileSize, (game.puzzle.width
						+ Board.colOffset)
						* renderer.tileSize, (game.puzzle.height + Board.rowOffset)
						* renderer.tileSize), renderer.tileSize / 8,
				renderer.tileSize / 8, paint);

		// First pass draws each piece at its committed offset. The selected piece is drawn at
		// alpha 128, which leaves a faint copy at its grid place.
		for (Piece p : game.pieces) {
			if (p == selectedPiece) {
				paint.setAlpha(128);
			} else {
				paint.setAlpha(255);
			}

			Bitmap piece = renderer.renderPiece(p);

			canvas.drawBitmap(
					piece,
					(p.minX + p.offsetX) * renderer.tileSize
							- (int) (6 * App.instance.density),
					(p.minY + p.offsetY) * renderer.tileSize
							- (int) (6 * App.instance.density), paint);
		}

		// Second pass redraws only the selected piece at full alpha. Its position is the offset at
		// touch-down plus the finger's pixel travel, so it follows the finger smoothly while the
		// committed offset changes in whole tiles.
		for (Piece p : game.pieces) {
			if (p == selectedPiece) {
				paint.setAlpha(255);
				Bitmap piece = renderer.renderPiece(p);

				int deltaX = (int) (currentX - touchDownX);
				int deltaY = (int) (currentY - touchDownY);

				canvas.drawBitmap(
						piece,
						(p.minX + pieceOffsetX) * renderer.tileSize + deltaX
								- (int) (6 * App.instance.density),
						(p.minY + pieceOffsetY) * renderer.tileSize + deltaY
								- (int) (6 * App.instance.density), paint);
			}
		}

		paint.setAntiAlias(true);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(renderer.tileSize);
		paint.setTextAlign(Align.RIGHT);

		// With right alignment, x is the right edge of the text, at gridWidth tiles. The baseline
		// is one tile down.
		if(!hideScore)canvas.drawText(String.valueOf(game.puzzle.width * game.puzzle.height),
				App.instance.gridWidth * renderer.tileSize, renderer.tileSize, paint);
	}

	/**
	 * Tries the exact cell first. If that is empty, it samples renderer.cornerTable around the
	 * touch and picks the piece hit most often. On a tie, the first entry in HashMap iteration
	 * order wins.
	 */
	private Piece pieceAt(float touchX, float touchY) {
		HashMap<Piece, Integer> counts = new HashMap<Piece, Integer>();

		// The int cast truncates toward zero, so a touch less than a tile left of or above the
		// origin still maps to column or row 0.
		int col = (int) (touchX / renderer.tileSize);
		int row = (int) (touchY / renderer.tileSize);
		Piece result = game.pieceAt(col, row);
		if (result == null) {
			for (int a = 0; a < renderer.cornerTable.length; a++) {
				col = (int) ((touchX + renderer.cornerTable[a][0]) / renderer.tileSize);
				row = (int) ((touchY + renderer.cornerTable[a][1]) / renderer.tileSize);
				Piece tile = game.pieceAt(col, row);
				if (tile != null) {
					Integer i = counts.get(tile);
					if (i == null) {
						counts.put(tile, 1);
					} else {
						counts.put(tile, i + 1);
					}
				}
			}

			// With no hits around the touch, the result stays null.
			if (counts.size() > 0) {
				int bestCount = -1;
				for (Map.Entry<Piece, Integer> e : counts.entrySet()) {
					if (e.getValue() > bestCount) {
						result = e.getKey();
						bestCount = e.getValue();
					}
				}
			} else {
				result = null;
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Subtracting the translation puts touches in the same frame as the translated canvas.
		float touchX = event.getX() - offsetX;
		float touchY = event.getY() - offsetY;

		int col, row;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = touchX;
			touchDownY = touchY;
			lastMoveX = touchX;
			lastMoveY = touchY;
			currentX = touchX;
			currentY = touchY;

			touchDownCol = (int) (touchX / renderer.tileSize);
			touchDownRow = (int) (touchY / renderer.tileSize);

			// pieceAt falls back to nearby sample points when the exact cell is empty.
			selectedPiece = pieceAt(touchX, touchY);

			if (selectedPiece != null) {
				startX = selectedPiece.offsetX;
				startY = selectedPiece.offsetY;
				pieceOffsetX = selectedPiece.offsetX;
				pieceOffsetY = selectedPiece.offsetY;

				// The first cell of the piece anchors the grab. At touch-down currentX equals
				// touchDownX, so the pixel deltas here are zero.
				Coordinate c = selectedPiece.cells.get(0);

				pieceRect.left = (c.col + pieceOffsetX) * renderer.tileSize + (int) (currentX - touchDownX);
				pieceRect.top = (c.row + pieceOffsetY) * renderer.tileSize + (int) (currentY - touchDownY);
				pieceRect.right = (c.col + 1 + pieceOffsetX) * renderer.tileSize + (int) (currentX - touchDownX);
				pieceRect.bottom = (c.row + 1 + pieceOffsetY) * renderer.tileSize + (int) (currentY - touchDownY);
				// Adding half a tile before dividing rounds to the nearest cell. Example: tileSize
				// 80 and left 170 give (170+40)/80 = 2.
				grabOffsetCol = (pieceRect.left + renderer.tileSize / 2) / renderer.tileSize;
				grabOffsetRow = (pieceRect.top + renderer.tileSize / 2) / renderer.tileSize;
				
				// The offset at touch-down is the first fallback position.
				validX = startX;
				validY = startY;
				
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (selectedPiece != null) {
				// Moves of one pixel or less on both axes are ignored.
				if (Math.abs(touchX - currentX) > 1 || Math.abs(touchY - currentY) > 1) {
					currentX = touchX;
					currentY = touchY;

					int deltaX = 0;
					int deltaY = 0;
					// Modes 2 and 4 take the finger's cell shift since down and subtract the shift
					// the piece has already made. Example: down in column 3, now column 5, piece
					// already moved +1, so pixelDeltaCol is -2, pieceDeltaCol is -1 and deltaX is
					// 1.
					if (mode == 2 || mode == 4) {
						col = (int) (touchX / renderer.tileSize);
						row = (int) (touchY / renderer.tileSize);

						int pixelDeltaCol = touchDownCol - col;
						int pixelDeltaRow = touchDownRow - row;

						int pieceDeltaCol = startX - selectedPiece.offsetX;
						int pieceDeltaRow = startY - selectedPiece.offsetY;

						deltaX = pieceDeltaCol - pixelDeltaCol;
						deltaY = pieceDeltaRow - pixelDeltaRow;
					} else if (mode == 1) {
						// Mode 1 counts whole tiles of travel since the last step; with tileSize
						// 80, dx 170 gives deltaX 2.
						float dx = touchX - lastMoveX;
						float dy = touchY - lastMoveY;

						deltaX = (int) (dx / renderer.tileSize);
						deltaY = (int) (dy / renderer.tileSize);
					}

					if (deltaX != 0 || deltaY != 0) {
						// Only the axis that stepped resets its base, so travel on the other axis
						// keeps adding up.
						if (deltaX != 0)
							lastMoveX = touchX;
						if (deltaY != 0)
							lastMoveY = touchY;

						if (mode == 1 || mode == 2) {
							game.movePiece(selectedPiece, deltaX, deltaY);
						} else if (mode == 4) {
							// The clamp keeps minX+offsetX >= 0 and maxX+offsetX <= gridWidth-1,
							// and likewise rows against gridHeight. Example: minX 0, maxX 2,
							// gridWidth 5 allows offsetX 0..2.
							selectedPiece.offsetX += deltaX;
							selectedPiece.offsetY += deltaY;

							// make sure things are valid.
							selectedPiece.offsetX = (byte) Math.max(
									selectedPiece.offsetX, -selectedPiece.minX);
							selectedPiece.offsetX = (byte) Math.min(
									selectedPiece.offsetX,
									App.instance.gridWidth
											- selectedPiece.maxX - 1);
							selectedPiece.offsetY = (byte) Math.max(
									selectedPiece.offsetY, -selectedPiece.minY);
							selectedPiece.offsetY = (byte) Math.min(
									selectedPiece.offsetY,
									App.instance.gridHeight
											- selectedPiece.maxY - 1);

							// The grid is rebuilt so isFull sees the tried offset. If the board is
							// not full, the piece falls back to the last full-board offset.
							game.rebuildGrid();

							// resave the valid position if possible.
							if (game.isFull()) {
								validX = selectedPiece.offsetX;
								validY = selectedPiece.offsetY;
							} else {
								// otherwise reset the valid position
								selectedPiece.offsetX = (byte) validX;
								selectedPiece.offsetY = (byte) validY;
							}
						}

						// Rebuilt after each tile step, which in mode 4 also covers an offset that
						// was reverted.
						game.rebuildGrid();

						invalidate();
						// Each tile step may finish the puzzle, so completion is checked after
						// every one.
						checkLevelComplete();
					}

					// Mode 3 never sets deltaX or deltaY, so it skips the block above and only
					// snaps its committed offset here.
					if (mode == 3) {
						snapToGrid();
					}
				}
			}
			// Redraws on every move, even a tiny one, so the dragged copy tracks the finger.
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:			
			// Mode 3 settles on its final snapped position when the finger lifts.
			if (selectedPiece != null && mode == 3) {
				snapToGrid();
				checkLevelComplete();
			}
			selectedPiece = null;

			invalidate();
			break;

		default:
            // Any other action code puts the piece back at its start offset when the board is not
            // full.
            if(selectedPiece!=null) {
                if (!game.isFull()) {
                    selectedPiece.offsetX = (byte) startX;
                    selectedPiece.offsetY = (byte) startY;
                    game.rebuildGrid();
                }
            }

			selectedPiece = null;
			invalidate();
			break;
		}

		// Returns true only while a piece is held. If down misses every piece, the view gets no
		// further events of that gesture.
		return selectedPiece != null;
	}

	private Rect pieceRect = new Rect();
	private Rect boundsRect = new Rect();

	/**
	 * Turns the finger's pixel travel into a whole-tile offset. It rebuilds the first cell's
	 * dragged rectangle, rounds its top-left to the nearest cell, and adds the change from
	 * grabOffsetCol/Row to the start offset. Example: tileSize 80, grab column 2 and dragged left
	 * 250 give (250+40)/80 = 3, so offsetX is startX + 1.
	 */
	private void snapToGrid() {
		Coordinate c = selectedPiece.cells.get(0);

		pieceRect.left = (c.col + pieceOffsetX) * renderer.tileSize
				+ (int) (currentX - touchDownX);
		pieceRect.top = (c.row + pieceOffsetY) * renderer.tileSize
				+ (int) (currentY - touchDownY);
		pieceRect.right = (c.col + 1 + pieceOffsetX) * renderer.tileSize
				+ (int) (currentX - touchDownX);
		pieceRect.bottom = (c.row + 1 + pieceOffsetY) * renderer.tileSize
				+ (int) (currentY - touchDownY);

		int col = (pieceRect.left + renderer.tileSize / 2) / renderer.tileSize;
		int row = (pieceRect.top + renderer.tileSize / 2) / renderer.tileSize;

		int pixelDeltaCol = col - grabOffsetCol;
		int pixelDeltaRow = row - grabOffsetRow;

		selectedPiece.offsetX = (byte) (startX + pixelDeltaCol);
		selectedPiece.offsetY = (byte) (startY + pixelDeltaRow);

		// Same clamp as in mode 4, keeping the piece's bounding cells inside gridWidth by
		// gridHeight.
		selectedPiece.offsetX = (byte) Math.max(selectedPiece.offsetX,
				-selectedPiece.minX);
		selectedPiece.offsetX = (byte) Math.min(selectedPiece.offsetX,
				App.instance.gridWidth - selectedPiece.maxX - 1);
		selectedPiece.offsetY = (byte) Math.max(selectedPiece.offsetY,
				-selectedPiece.minY);
		selectedPiece.offsetY = (byte) Math.min(selectedPiece.offsetY,
				App.instance.gridHeight - selectedPiece.maxY - 1);

		game.rebuildGrid();

		// The snapped offset is kept only if the board is full. Otherwise the last full-board
		// offset returns and the grid is rebuilt to match.
		if (game.isFull()) {
			validX = selectedPiece.offsetX;
			validY = selectedPiece.offsetY;
		} else {
			selectedPiece.offsetX = (byte) validX;
			selectedPiece.offsetY = (byte) validY;
			game.rebuildGrid();
		}
	}

	private void checkLevelComplete() {
		// Runs only once the puzzle fits. The timer stops before any mode-specific handling, which
		// runs again for the same board only after 4 s.
		if (game.puzzle.fitsBounds()) {
			activity.timer.stop();

			if(System.currentTimeMillis()-lastToastTime>4000 || game!=lastSolvedGame) {

				lastToastTime = System.currentTimeMillis();
				lastSolvedGame = game;
			} else {
				return;
			}
			// Game mode 2 shows levelIndex + 1, stores the piece positions and marks the level
			// solved in the progress for activity.levelPack.
			if (activity.gameMode==2) {


                Toast t=Toast.makeText(
						activity,
						String.format(
								activity.getString(R.string.level_completed),
								game.puzzle.levelIndex + 1), Toast.LENGTH_SHORT);
                // The toast sits at the top center, 64 dp down.
                t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, (int)(App.instance.density*64));
                t.show();

                LevelProgress progress = LevelProgress.getInstanceFor(
						activity, activity.levelPack);
				progress.storePositions(game.puzzle);
				progress.onLevelSolved(game.puzzle.levelIndex, activity);

			} else if (activity.gameMode==4) {
				Toast t=Toast.makeText(
						activity,
						String.format(
								activity.getString(R.string.level_completed),
								game.puzzle.levelIndex + 1), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, (int)(App.instance.density*64));
                t.show();
				activity.onFitSolved();

			} else if (activity.gameMode==5) {
				Toast t=Toast.makeText(
						activity,
						String.format(
								activity.getString(
										R.string.level_completed),
								GameStore.getInstance().getProgress() + 1),
						Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, (int)(App.instance.density*64));
                t.show();
				activity.onRandomSolved();
                     
				activity.refreshViews();
			} else if(activity.gameMode == 3) {
				if(!game.puzzle.fitted){
                    game.puzzle.fitted=true;
					Puzzle p=game.puzzle;

                    String key=p.width+"x"+p.height+"x"+p.pieces.size();

					Profile.getInstance().addSize(key);
                    Profile.getInstance().addMode(activity.getModeName());
					Profile.getInstance().addCount(activity,p.pieces.size());
					Toast t=Toast.makeText(
							activity,
							activity.getString(R.string.level_completed2),
							Toast.LENGTH_SHORT);

					t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, (int)(App.instance.density*64));
					t.show();
				}
			}
			// Views refresh after any report, including a game mode with no branch above.
			activity.refreshViews();
		}
	}
}
