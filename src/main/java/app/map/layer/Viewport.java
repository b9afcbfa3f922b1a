package app.map.layer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Caches the background-layer tiles around the camera in an off-screen image of
 * {@code cols x rows} map cells. The image is a ring: map cell (c, r) is kept at cell
 * (c mod cols, r mod rows), so a scroll only redraws the cells it brings into view.
 */
public final class Viewport {
	private LevelRenderer renderer;
	private Image buffer;
	private int rows;
	private int cols;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Colour of cells with no tile: the map flags (LevelRenderer.getMapGrid()[0]).
	 */
	private int clearColor;
	/**
	 * Map cell column and row of the cached area's top-left, valid while {@link #cached} is set.
	 */
	private int firstCol;
	private int firstRow;
	private boolean cached;

	public Viewport(LevelRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Allocates the cache for {@code rows x cols} cells.
	 */
	public void init(int rows, int cols) {
		int[] grid = this.renderer.getMapGrid();
		this.clearColor = grid[0];
		this.cellWidth = grid[1];
		this.cellHeight = grid[2];
		this.rows = rows;
		this.cols = cols;
		// rows and cols must be positive. E.g. cols 10 of 24-pixel cells gives a 240-pixel-wide
		// cache.
		this.buffer = Image.createImage(cols * this.cellWidth, rows * this.cellHeight);
		this.cached = false;
	}

	/**
	 * Redraws the whole cache for the current camera.
	 */
	public void update() {
		this.cached = false;
		this.follow();
	}

	/**
	 * Brings the cache up to the camera after a horizontal move of {@code dx}.
	 */
	public void moveX(int dx) {
		this.follow();
	}

	/**
	 * Brings the cache up to the camera after a vertical move of {@code dy}.
	 */
	public void moveY(int dy) {
		this.follow();
	}

	/**
	 * Draws the cache so that map pixel (mx, my) lands at
	 * (worldX + mx - cameraX, worldY + my - cameraY).
	 */
	public void paint(Graphics g, int worldX, int worldY) {
		if (this.buffer == null) {
			return;
		}
		int cameraX = this.renderer.getCameraX();
		int cameraY = this.renderer.getCameraY();
		// Catches the cache up with the camera before drawing, so a camera move made without moveX
		// or moveY is still drawn.
		this.scrollTo(cameraX - worldX, cameraY - worldY);
		int width = this.cols * this.cellWidth;
		int height = this.rows * this.cellHeight;
		int x = worldX + this.firstCol * this.cellWidth - cameraX;
		int y = worldY + this.firstRow * this.cellHeight - cameraY;
		// Cache column that holds firstCol, where the ring is cut. E.g. firstCol 13, cols 10,
		// cellWidth 24: column 3, splitX 72.
		int splitX = mod(this.firstCol, this.cols) * this.cellWidth;
		int splitY = mod(this.firstRow, this.rows) * this.cellHeight;
		// The cache part from the cut onward goes at the top-left and the wrapped parts follow it
		// right and below. blit skips empty parts, so a cut at 0 draws one piece.
		this.blit(g, splitX, splitY, width - splitX, height - splitY, x, y);
		this.blit(g, 0, splitY, splitX, height - splitY, x + width - splitX, y);
		this.blit(g, splitX, 0, width - splitX, splitY, x, y + height - splitY);
		this.blit(g, 0, 0, splitX, splitY, x + width - splitX, y + height - splitY);
	}

	/**
	 * Frees the cache; paint and the moves then do nothing.
	 */
	public void release() {
		this.buffer = null;
		this.cached = false;
	}

	/**
	 * Moves the cache to the camera's top-left. Never throws, because the scroll callers have no
	 * try.
	 */
	private void follow() {
		try {
			if (this.buffer != null) {
				this.scrollTo(this.renderer.getCameraX(), this.renderer.getCameraY());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Makes the cache hold the cells from the one containing map pixel (left, top), redrawing only
	 * the columns and rows that were not cached.
	 */
	private void scrollTo(int left, int top) {
		int col = floorDiv(left, this.cellWidth);
		int row = floorDiv(top, this.cellHeight);
		int oldCol = this.firstCol;
		int oldRow = this.firstRow;
		// With no valid cache, or a jump of a whole ring width or height, no cached cell can be
		// reused.
		boolean whole = !this.cached || Math.abs(col - oldCol) >= this.cols || Math.abs(row - oldRow) >= this.rows;
		this.firstCol = col;
		this.firstRow = row;
		this.cached = true;
		if (whole) {
			this.drawCells(col, row, this.cols, this.rows);
			return;
		}
		if (col > oldCol) {
			// Redraws only the newly exposed columns. E.g. oldCol 3 to col 5 with cols 10 draws
			// map columns 13..14 over cache columns 3..4.
			this.drawCells(oldCol + this.cols, row, col - oldCol, this.rows);
		} else if (col < oldCol) {
			this.drawCells(col, row, oldCol - col, this.rows);
		}
		if (row > oldRow) {
			// Rows use the new column range, so corner cells already drawn for the columns are
			// drawn again.
			this.drawCells(col, oldRow + this.rows, this.cols, row - oldRow);
		} else if (row < oldRow) {
			this.drawCells(col, row, this.cols, oldRow - row);
		}
	}

	/**
	 * Redraws map cells col..col+colCount-1 by row..row+rowCount-1 into their cache cells: each
	 * is cleared, then LevelRenderer draws its layers' tiles, clipped to the cell.
	 */
	private void drawCells(int col, int row, int colCount, int rowCount) {
		Graphics g = this.buffer.getGraphics();
		for (int r = row; r < row + rowCount; ++r) {
			for (int c = col; c < col + colCount; ++c) {
				int x = mod(c, this.cols) * this.cellWidth;
				int y = mod(r, this.rows) * this.cellHeight;
				// The clip keeps drawLayers inside this ring cell, so it cannot draw over a
				// neighbouring cell that holds another part of the map.
				g.setClip(x, y, this.cellWidth, this.cellHeight);
				g.setColor(this.clearColor);
				g.fillRect(x, y, this.cellWidth, this.cellHeight);
				// Looked up by map pixel. A negative result leaves the cell in the clear colour.
				int cell = this.renderer.getCellAt(c * this.cellWidth, r * this.cellHeight);
				if (cell >= 0) {
					this.renderer.drawLayers(g, x, y, cell);
				}
			}
		}
	}

	private void blit(Graphics g, int sx, int sy, int w, int h, int x, int y) {
		if (w > 0 && h > 0) {
			g.drawRegion(this.buffer, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static int floorDiv(int a, int b) {
		// Rounds toward negative infinity for b > 0, so pixels left of or above 0 land in negative
		// cells: floorDiv(-1, 24) = -1, floorDiv(-25, 24) = -2.
		return a >= 0 ? a / b : -((b - 1 - a) / b);
	}

	private static int mod(int a, int b) {
		// Never negative for b > 0: mod(-1, 5) = 4, where % gives -1.
		int m = a % b;
		return m < 0 ? m + b : m;
	}
}
