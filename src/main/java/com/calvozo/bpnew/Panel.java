/*
 * Custom view that draws a puzzle board from Board data and lets the user drag its pieces by
 * touch. onDraw shifts the canvas by offsetX/offsetY, then draws the board outline, every piece's
 * tile bitmap, and the selected piece following the finger; when board.step is positive it also
 * draws highlight bitmaps. onTouchEvent picks a piece with pieceAt on down and moves it on each
 * move according to dragMode; on release in mode 3, settlePiece snaps it to the grid. board,
 * metrics and activity are used without null checks, so they must be assigned before the view
 * draws or gets touches. After a change, checkCompletion asks the level whether it is complete
 * and, if so, plays a sound and tells the owning Main activity.
 */
package com.calvozo.bpnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.calvozo.bpnew.model.Board;
import com.calvozo.bpnew.model.Coordinate;
import com.calvozo.bpnew.model.Piece;
import com.calvozo.twistedate.App;
import com.calvozo.twistedate.R;

import java.util.HashMap;
import java.util.Map;

public class Panel extends View {
    /**
     * Board being shown and edited; dragging changes its pieces' posX and posY in place and then
     * rebuilds its grid.
     */
    public Board board;
    /**
     * Owning Main screen; checkCompletion reads its screenState and calls solveEffect,
     * goToNextLevel and logLevelUp on it.
     */
    public Main activity;
    private Paint paint = new Paint();

    /**
     * When true, the width × height cell count is not drawn in the corner.
     */
    public boolean hideHint = false;

    /**
     * Supplies cellSize, cornerOffsets and the tile and highlight bitmaps.
     */
    public BoardRenderer metrics;

    /**
     * Only whether the value starts with "light" is checked; that chooses the alpha of the board
     * background.
     */
    public String theme = "light";

    /**
     * Pixel rectangle of the selected piece's first cell, shifted by the current drag offset; it
     * is recomputed on down and in settlePiece.
     */
    private Rect cellBounds = new Rect(), spareBounds = new Rect();

    // Selection and animation support
    public float offsetX; // x offset of panel
    public float offsetY; // y offset of panel
    /**
     * The piece being dragged, or null. onTouchEvent returns true only while this is set, so a
     * down that hits no piece returns false and Android delivers no further events of that
     * gesture.
     */
    private Piece selected;

    /**
     * Down position; lastX - touchStartX and lastY - touchStartY give the drag offset used to draw
     * the floating piece.
     */
    private float touchStartX;
    private float touchStartY;

    // 1 and 2 shift the piece on the board, 3 snaps it to the grid, 4 moves it freely
    public int dragMode;

    /**
     * Piece position at down. settlePiece uses it as the base, and the default touch case restores
     * it.
     */
    private int startCol;
    private int startRow;

    /**
     * Last position at which board.isFilled() held; a move that fails that check reverts the piece
     * here.
     */
    private int lastValidCol;
    private int lastValidRow;

    private byte selCol; // column of the selected piece while dragging
    private byte selRow; // row of the selected piece while dragging

    /**
     * Cell under the down point, used by modes 2 and 4 to measure whole-cell movement from the
     * start.
     */
    private int downCol;
    private int downRow;

    /**
     * Point where the last mode-1 cell step was taken, reset only on the axis that stepped.
     */
    private float prevX;
    private float prevY;

    /**
     * Rounded cell of the piece's first cell at down; settlePiece subtracts it from the current
     * rounded cell to get the snapped shift.
     */
    private int grabOffsetCol;
    private int grabOffsetRow;

    // Last touch position
    private float lastX;
    private float lastY;

    Matrix matrix = new Matrix();

    /**
     * Together with lastSolvedBoard, lets checkCompletion skip repeat handling for the same board
     * within 4 s.
     */
    private long lastToastTime;
    private Board lastSolvedBoard;

    boolean isLight;

    public Panel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Panel(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the App instance and its tileRenderer exist.
        if(App.instance == null || App.instance.tileRenderer == null){
            return;
        }
        // Board coordinates are drawn relative to the panel offset; onTouchEvent subtracts the
        // same offsets so touches and drawing agree.
        canvas.translate(offsetX, offsetY);

        drawBoard(canvas);

        if (board.step > 0) {
            drawPieces(canvas);
        }
    }

    /**
     * Draws highlights for the first board.step entries of board.order. extraData holds two bytes
     * per piece, row first and then column. Board.rowOffset is added to the row and
     * Board.colOffset to the column, as in drawBoard.
     */
    private void drawPieces(Canvas canvas) {
        paint.setAlpha(255);
        for (int i = 0; i < board.step; i++) {
            Piece piece = board.pieces.get(board.order[i]);
            Bitmap bitmap = metrics.getHighlightBitmap(piece);

            byte[] data = board.level.extraData;
            int row = data[board.order[i] * 2] + Board.rowOffset + piece.minY;
            int col = data[board.order[i] * 2 + 1] + Board.colOffset;

            // Example: with cellSize 40, margin 2, minX 0 and col 3, x = 3 * 40 - 4 = 116; the
            // margin shift lines the bitmap's border up with the cell.
            canvas.drawBitmap(bitmap, (piece.minX + col) * metrics.cellSize - (int) (2.0f * BoardRenderer.margin),
                    metrics.cellSize * row - (int) (2.0f * BoardRenderer.margin), paint);
        }
    }

    protected void drawBoard(Canvas canvas) {
        isLight = theme.startsWith("light");
        paint.setColor(Color.LTGRAY);
        paint.setAntiAlias(true);

        // Both themes draw the background in white and differ only in alpha: 128 for light, 48
        // otherwise.
        if(isLight){
            paint.setColor(Color.WHITE);
            paint.setAlpha(128);
        }
        else{
            paint.setColor(Color.WHITE);
            paint.setAlpha(48);
        }
        this.paint.setDither(true);
        this.paint.setStrokeWidth(BoardRenderer.margin);

        // Rounded rectangle over the level area, offset by Board.colOffset and Board.rowOffset
        // cells, with corner radius cellSize / 8. Example: width 5, colOffset 1 and cellSize 40
        // give left 40, right 240 and radius 5.
        canvas.drawRoundRect(
                new RectF((Board.colOffset) * metrics.cellSize, (Board.rowOffset) * metrics.cellSize,
                (board.level.width + Board.colOffset) * metrics.cellSize,
                (board.level.height + Board.rowOffset) * metrics.cellSize), metrics.cellSize /8,
                metrics.cellSize /8, paint);

        // First pass draws every piece at its stored position; the selected one is drawn at half
        // alpha, leaving a faint copy where it sits.
        for (Piece piece : board.pieces) {
            if (piece == this.selected) {
                paint.setAlpha(128);
            } else {
                paint.setAlpha(255);
            }
            Bitmap bitmap = metrics.getTileBitmap(piece, board.pieces.size());
            canvas.drawBitmap(bitmap, (piece.posX + piece.minX) * metrics.cellSize
                    - (int) (2.0f * BoardRenderer.margin), (piece.posY + piece.minY)
                    * metrics.cellSize - (int) (2.0f * BoardRenderer.margin), paint);
        }

        // Second pass draws the selected piece again, opaque and on top, at its drag-start cell
        // plus the finger offset.
        for (Piece piece : board.pieces) {
            if (piece == this.selected) {
                paint.setAlpha(255);
                Bitmap bitmap = metrics.getTileBitmap(piece, board.pieces.size());
                canvas.drawBitmap(bitmap, (piece.minX + selCol) * metrics.cellSize + (int) (lastX - touchStartX)
                        - (int) (2.0f * BoardRenderer.margin), (piece.minY + selRow) * metrics.cellSize
                        + (int) (lastY - touchStartY) - (int) (2.0f * BoardRenderer.margin), paint);
            }
        }

        paint.setAntiAlias(true);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(metrics.cellSize);
        paint.setTextAlign(Paint.Align.RIGHT);

        // The cell count is right-aligned at gridWidth * cellSize on the first text row. Example:
        // a 4 × 5 level shows "20".
        if (!this.hideHint) {
            canvas.drawText(String.valueOf(board.level.width * board.level.height),
                    metrics.cellSize * App.instance.gridWidth, metrics.cellSize, paint);
        }
    }

    /**
     * Returns the piece in the touched cell. If that cell is empty, it tries the point shifted by
     * each cornerOffset and picks the piece hit most often; on a tie, HashMap iteration order
     * decides. Returns null when no shifted point hits a piece.
     */
    private Piece pieceAt(float x0, float y0) {
        HashMap<Piece, Integer> best = new HashMap<Piece, Integer>();
        // The cast truncates toward zero. Example: x0 = 95 with cellSize 40 gives column 2.
        int i0 = (int) (x0 / metrics.cellSize);
        int j0 = (int) (y0 / metrics.cellSize);
        Piece piece = board.pieceAt(i0, j0);
        if (piece == null) {
            // Nudge it around a bit so selects get more match on
            for (int k = 0; k < metrics.cornerOffsets.length; k++) {
                int i = (int) ((metrics.cornerOffsets[k][0] + x0) / metrics.cellSize);
                int j = (int) ((metrics.cornerOffsets[k][1] + y0) / metrics.cellSize);
                piece = board.pieceAt(i, j);
                if (piece != null) {
                    Integer count = best.get(piece);
                    if (count == null) {
                        best.put(piece, 1);
                    } else {
                        best.put(piece, count + 1);
                    }
                }
            }
            if (best.size() > 0) {
                int count = -1;
                for (Map.Entry<Piece, Integer> entry : best.entrySet()) {
                    if (entry.getValue() > count) {
                        piece = entry.getKey();
                        count = entry.getValue();
                    }
                }
            } else {
                piece = null;
            }
        }
        return piece;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Converts to the same board coordinates that onDraw uses after its translate.
        float x = event.getX() - offsetX;
        float y = event.getY() - offsetY;

        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN: // Set up dragging/selection on DOWN
            this.touchStartX = x;
            this.touchStartY = y;
            this.prevX = x;
            this.prevY = y;
            this.lastX = x;
            this.lastY = y;

            // Cell under the touch
            this.downCol = (int) (x / metrics.cellSize);
            this.downRow = (int) (y / metrics.cellSize);

            this.selected = pieceAt(x, y);
            if (this.selected != null) {
                this.startCol = this.selected.posX;
                this.startRow = this.selected.posY;
                selCol = this.selected.posX;
                selRow = this.selected.posY;
                // Position of piece after dragging started
                Coordinate coord = this.selected.cells.get(0);
                // At down, lastX equals touchStartX, so the drag offset is zero and this is the
                // first cell's own pixel rectangle.
                this.cellBounds.left = (coord.x + selCol) * metrics.cellSize
                        + (int) (lastX - touchStartX);
                this.cellBounds.top = (coord.y + selRow) * metrics.cellSize
                        + (int) (lastY - touchStartY);
                this.cellBounds.right = (coord.x + 1 + selCol)
                        * metrics.cellSize
                        + (int) (lastX - touchStartX);
                this.cellBounds.bottom = (coord.y + 1 + selRow)
                        * metrics.cellSize
                        + (int) (lastY - touchStartY);
                // Centre of screen quantum when piece is dragged
                this.grabOffsetCol = (cellBounds.left + metrics.cellSize / 2)
                        / metrics.cellSize;
                this.grabOffsetRow = (cellBounds.top + metrics.cellSize / 2)
                        / metrics.cellSize;
                this.lastValidCol = startCol;
                this.lastValidRow = startRow;
                invalidate();
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Settle piece when dragging stops
            if (this.selected != null && dragMode == 3) {
                settlePiece();
                checkCompletion();
            }
            this.selected = null;
            invalidate();
            break;

        case MotionEvent.ACTION_MOVE:

            // Moved more than a pixel?
            if (this.selected != null
                    && (Math.abs(x - this.lastX) > 1.0F || Math.abs(y - this.lastY) > 1.0F)) {
                this.lastX = x;
                this.lastY = y;

                int deltaCol;
                int deltaRow;
                // Mode 1 steps by whole cells from prevX, truncated: 85 px with cellSize 40 gives
                // 2. Modes 2 and 4 compare the finger's cell with the down cell and subtract the
                // shift already applied. Example: down at column 2, finger now at 5, piece already
                // one cell right, gives movedCols -3, shiftedCols -1 and deltaCol 2. Other modes
                // get no delta here.
                if (dragMode != 2 && dragMode != 4) {
                    if (dragMode == 1) {
                        float tx = x - this.prevX;
                        float ty = y - this.prevY;
                        deltaCol = (int) (tx / metrics.cellSize);
                        deltaRow = (int) (ty / metrics.cellSize);
                    } else {
                        deltaRow = 0;
                        deltaCol = 0;
                    }
                } else {
                    int col = (int) (x / metrics.cellSize);
                    int row = (int) (y / metrics.cellSize);
                    int movedCols = downCol - col;
                    int movedRows = downRow - row;
                    int shiftedCols = startCol - this.selected.posX;
                    int shiftedRows = startRow - this.selected.posY;
                    deltaCol = shiftedCols - movedCols;
                    deltaRow = shiftedRows - movedRows;
                }

                // prevX and prevY are reset only on an axis that stepped, so partial movement on
                // the other axis keeps adding up.
                if (deltaCol != 0 || deltaRow != 0) {
                    if (deltaCol != 0) {
                        this.prevX = x;
                    }
                    if (deltaRow != 0) {
                        this.prevY = y;
                    }

                    // Mode 4 moves the piece itself, clamps it and reverts it if the board check
                    // fails; modes 1 and 2 go through board.shiftPiece; mode 3 changes nothing
                    // here.
                    if (dragMode != 1 && dragMode != 2) {
                        if (dragMode == 4) {
                            this.selected.posX = (byte) (deltaCol + this.selected.posX);
                            this.selected.posY = (byte) (deltaRow + this.selected.posY);

                            // Clamps so the piece's cells stay within columns 0 to gridWidth - 1
                            // and rows 0 to gridHeight - 1. Example: minX 0, maxX 2 and gridWidth
                            // 6 allow posX from 0 to 3.
                            this.selected.posX = (byte) Math.max(this.selected.posX,
                                    -this.selected.minX);
                            this.selected.posX = (byte) Math.min(this.selected.posX,
                                    App.instance.gridWidth - this.selected.maxX - 1);
                            this.selected.posY = (byte) Math.max(this.selected.posY,
                                    -this.selected.minY);
                            this.selected.posY = (byte) Math.min(this.selected.posY,
                                    App.instance.gridHeight - this.selected.maxY - 1);

                            this.board.rebuildGrid();

                            // A failed check restores the last valid position; the grid rebuild
                            // after this branch then reflects the revert.
                            if (!board.isFilled()) {
                                this.selected.posX = (byte) lastValidCol;
                                this.selected.posY = (byte) lastValidRow;
                            } else {
                                this.lastValidCol = this.selected.posX;
                                this.lastValidRow = this.selected.posY;
                            }
                        }
                    } else {
                        this.board.shiftPiece(selected, deltaCol, deltaRow);
                    }

                    this.board.rebuildGrid();

                    invalidate();

                    checkCompletion();
                }

                // Mode 3 also snaps on every qualifying move, not only on release.
                if (dragMode == 3) {
                    settlePiece();
                }
            }

            invalidate();
            break;

        default:
            // Other actions put the piece back at its start position if the board check fails,
            // then clear the selection.
            if (this.selected != null && !this.board.isFilled()) {
                this.selected.posX = (byte) startCol;
                this.selected.posY = (byte) startRow;
                this.board.rebuildGrid();
            }
            this.selected = null;
            invalidate();
            break;
        }
        return this.selected != null;
    }

    /**
     * Snaps the dragged piece to the nearest cell. It uses selCol and selRow, which hold the down
     * position, because posX and posY change while snapping. Example: cellSize 40, grabOffsetCol 3
     * and a drag of 65 px right give left 185 and finishCol (185 + 20) / 40 = 5, so posX becomes
     * startCol + 2.
     */
    private void settlePiece() {
        Coordinate coord = this.selected.cells.get(0);
        this.cellBounds.left = (coord.x + selCol) * metrics.cellSize
                + (int) (lastX - touchStartX);
        this.cellBounds.top = (coord.y + selRow) * metrics.cellSize
                + (int) (lastY - touchStartY);
        this.cellBounds.right = (coord.x + 1 + selCol) * metrics.cellSize
                + (int) (lastX - touchStartX);
        this.cellBounds.bottom = (coord.y + 1 + selRow) * metrics.cellSize
                + (int) (lastY - touchStartY);
        // Centre of screen quantum when piece is dragged
        int finishCol = (this.cellBounds.left + metrics.cellSize / 2)
                / metrics.cellSize;
        int finishRow = (this.cellBounds.top + metrics.cellSize / 2)
                / metrics.cellSize;

        int deltaCol = (finishCol - this.grabOffsetCol);
        int deltaRow = (finishRow - this.grabOffsetRow);

        this.selected.posX = (byte) (deltaCol + startCol);
        this.selected.posY = (byte) (deltaRow + startRow);

        this.selected.posX = (byte) Math.max(this.selected.posX,
                -this.selected.minX);
        this.selected.posX = (byte) Math.min(this.selected.posX,
                App.instance.gridWidth - this.selected.maxX - 1);
        this.selected.posY = (byte) Math.max(this.selected.posY,
                -this.selected.minY);
        this.selected.posY = (byte) Math.min(this.selected.posY,
                App.instance.gridHeight - this.selected.maxY - 1);

        this.board.rebuildGrid();

        // If the snapped position fails the check, the piece returns to the last valid position
        // and the grid is rebuilt again.
        if (!board.isFilled()) {
            this.selected.posX = (byte) lastValidCol;
            this.selected.posY = (byte) lastValidRow;
            this.board.rebuildGrid();
        } else {
            this.lastValidCol = this.selected.posX;
            this.lastValidRow = this.selected.posY;
        }
    }

    /**
     * Runs after every move. In modes 2 and 4 it shows a one-based level number (count + 1) and
     * advances. logLevelUp is called in every mode. A board that already filled its box is handled
     * again only after 4 s.
     */
    private void checkCompletion() {

        // Check is level is complete
        if (this.board.level.fillsBox()) {
            // The sound plays on every call while the level fills its box, before the time check.
            // Example: a board solved at t = 0 and moved again at t = 2.5 s plays the sound and
            // then returns.
            activity.solveEffect.play();
            if (System.currentTimeMillis() - lastToastTime > 4000L || board != lastSolvedBoard) {
                lastToastTime = System.currentTimeMillis();
                lastSolvedBoard = board;
            } else {
                return;
            }

            if(activity.screenState == 2) {
                Toast toast = Toast.makeText(activity, String.format(activity.getString(R.string.level_completed),
                        board.level.count + 1), Toast.LENGTH_SHORT);
                // The toast sits at the top, 64 density-scaled pixels down.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (64 * App.instance.density));
                toast.show();
                activity.goToNextLevel();
            }
            else if(activity.screenState == 4) {
                Toast toast = Toast.makeText(activity, String.format(activity.getString(R.string.level_completed),
                        board.level.count + 1), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (64 * App.instance.density));
                toast.show();
                activity.goToNextLevel();
            }

            activity.logLevelUp();
        }
    }
}
