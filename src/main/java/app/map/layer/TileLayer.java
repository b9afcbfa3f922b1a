package app.map.layer;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.core.gfx.GfxUtil;
import app.map.source.TileProvider;
import app.core.res.ImageLoader;
import app.core.ui.GameCanvas;
import game.MapController;

/**
 * A single tile map layer consisting of two independent sub-systems:
 * <ol>
 *   <li><b>Object tiles</b>: per-object entries ({@link #count}) each identified
 *       by an ID, type byte, and x/y offset. Rendered by {@link #renderObjects}.</li>
 *   <li><b>Cell tiles</b>: a fixed grid ({@link #cellTotal} cells) where each cell
 *       references a tile ID, type set, and flip flags. Rendered by {@link #renderTiles}.</li>
 * </ol>
 * Data is loaded from resource bank 0.
 */
public class TileLayer {

    //  Tile data bank

    private ImageLoader bank;

    /**
     * Width and height of this layer in pixels.
     */
    protected int width, height;
    /**
     * Number of object tile entries.
     */
    protected int count;
    /**
     * Layer flags (low 24 bits of the header value).
     */
    protected int mapFlags;

    //  Object-based tile data

    /**
     * Per-object X / Y pixel offsets.
     */
    protected int[] xOffsets, yOffsets;
    /**
     * Per-object encoded IDs (bits 0-9 = tile index, bits 12-14 = transform, bit 15 = layer marker).
     */
    protected int[] ids;
    /**
     * Per-object type byte, used as the tile bank key.
     */
    protected int[] types;

    //  Cell-based tile data

    /**
     * Cell tile IDs (-1 = empty).
     */
    private int[] cellTiles;
    /**
     * Per-cell flip value (bits 12-15 of the encoded tile).
     */
    private int[] cellFlips;
    /**
     * Per-cell type set byte for resolving the correct tile bank.
     */
    private int[] cellSets;
    /**
     * Number of cell rows.
     */
    public int rowCount;
    /**
     * Number of cell columns.
     */
    public int colCount;
    /**
     * Total number of cells ({@link #rowCount} × {@link #colCount}).
     */
    private int cellTotal;
    /**
     * Cell width in pixels.
     */
    public int cellWidth;
    /**
     * Cell height in pixels.
     */
    public int cellHeight;

    //  References

    protected TileProvider provider;
    protected MapController camera;

    private Graphics savedGraphics;

    /**
     * @param tileProvider
     * @param mapController
     */
    protected TileLayer(TileProvider tileProvider, MapController mapController) {
        this.provider = tileProvider;
        // provider and camera are set to null by reset, so a layer cannot render or load again
        // after being reset.
        this.camera = mapController;
    }

    /**
     * Releases all tile data arrays.
     */
    protected final void reset() {
        this.count = 0;
        this.width = 0;
        this.height = 0;
        this.mapFlags = 0;
        this.rowCount = 0;
        this.colCount = 0;
        this.cellTotal = 0;
        this.ids = null;
        this.types = null;
        this.xOffsets = null;
        this.yOffsets = null;
        this.cellTiles = null;
        this.cellFlips = null;
        this.cellSets = null;
        this.provider = null;
        this.camera = null;
    }

    /**
     * Renders cell-based tiles in the given clip region.
     *
     * @param wx         world X offset
     * @param wy         world Y offset
     * @param clipX      clip origin in screen X
     * @param clipY      clip origin in screen Y
     * @param clipWidth  clip width
     * @param clipHeight clip height
     */
    public final void renderTiles(int wx, int wy, int clipX, int clipY, int clipWidth, int clipHeight) {
        // Layers the camera does not see are skipped before any cell math.
        if (!this.camera.isRectVisible(wx, wy, this.width, this.height)) {
            return;
        }
        // Offset of the clip origin inside this layer, in pixels, measured from the layer's
        // top-left corner.
        int adjX = clipX + this.camera.getCameraX() - wx;
        int adjY = clipY + this.camera.getCameraY() - wy;
        //起始行 = 相对图层的y偏移量 / 图块高度
        int rowStart = adjY / this.cellHeight;
        //结束行，不能整除时多渲染一行
        int rowEnd = (adjY + clipHeight) / this.cellHeight;
        // Rounds the end row up. With adjY 30, clip height 48 and cell height 24, (30 + 48) / 24 = 3
        // and the remainder 6 lifts it to 4, covering rows 1 to 3.
        if ((adjY + clipHeight) % this.cellHeight != 0) {
            ++rowEnd;
        }
        //起始列 = 相对图层的x偏移量 / 图块宽度
        int colStart = adjX / this.cellWidth;
        //结束列
        int colEnd = (adjX + clipWidth) / this.cellWidth;
        if ((adjX + clipWidth) % this.cellWidth != 0) {//不能整除时多渲染一列
            ++colEnd;
        }
        //限制在图层的行数范围内
        if (rowStart < 0) {
            rowStart = 0;
        }
        if (rowEnd > this.rowCount) {
            rowEnd = this.rowCount;
        }

        //限制在图层的列数范围内
        if (colStart < 0) {
            colStart = 0;
        }
        if (colEnd > this.colCount) {
            colEnd = this.colCount;
        }
        for (int row = rowStart; row < rowEnd; ++row) {
            int cellIndex;
            for (int col = colStart; col < colEnd; col++) {
                cellIndex = row * this.colCount + col;//得出渲染格子中第几格
                int flip = this.cellFlips[cellIndex];
                int tileId = this.cellTiles[cellIndex];
                int cellSet = this.cellSets[cellIndex];
                if (tileId != -1) {
                    // The cell's set byte picks which image bank in group 2 the tile id belongs
                    // to.
                    this.bank = this.provider.getBank(2, cellSet);
                    GameCanvas.drawFlipped(this.bank.loadImage(tileId), this.camera.toScreenX(wx + col * this.cellWidth), this.camera.toScreenY(wy + row * this.cellHeight), flip);
                }
            }
        }
    }

    /**
     * Renders object-based tiles within the given world offset and clip region.
     *
     * @param wx    world X offset
     * @param wy    world Y offset
     * @param clipX clip origin to restore, in world X
     * @param clipY clip origin to restore, in world Y
     * @param w     clip width to restore
     * @param h     clip height to restore
     */
    public final void renderObjects(int wx, int wy, int clipX, int clipY, int w, int h) {
        if (this.camera.isRectVisible(wx, wy, this.width, this.height)) {
            // Object tiles are clipped to the layer's own rectangle, and the caller's clip is
            // restored afterwards.
            GameCanvas.graphics.setClip(this.camera.toScreenX(wx), this.camera.toScreenY(wy), this.width, this.height);
            for (int j = this.count - 1; j >= 0; --j) {
                // Bits 0 to 9 give the tile index, and bits 12 to 14 give the transform passed to
                // drawTransformed.
                int tileId = this.ids[j] & 1023;
                this.bank = this.provider.getBank(2, this.types[j]);
                // Tiles whose image bounds fall outside the camera view are skipped before their
                // image is loaded.
                if (this.camera.isRectVisible(wx + this.xOffsets[j], wy + this.yOffsets[j], this.bank.getWidth(tileId), this.bank.getHeight(tileId))) {
                    this.bank.loadImage(tileId);
                    GfxUtil.drawTransformed(this.bank.image, this.camera.toScreenX(wx + this.xOffsets[j]), this.camera.toScreenY(wy + this.yOffsets[j]), (this.ids[j] >> 12) & 7);
                }
            }
            GameCanvas.graphics.setClip(this.camera.toScreenX(clipX), this.camera.toScreenY(clipY), w, h);
        }
    }

    /**
     * Pre-loads all tile images referenced by this layer to avoid later stalls.
     */
    public final void preloadTiles() {
        // Loads every object tile and non-empty cell tile once, so the first draw does not stall
        // on image loading.
        for (int i = this.count - 1; i >= 0; --i) {
            int tileId = this.ids[i] & 1023;
            this.bank = this.provider.getBank(2, this.types[i]);
            this.bank.loadImage(tileId);
        }
        int cellIndex;
        for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.colCount; ++col) {
                cellIndex = row * this.colCount + col;
                if (this.cellTiles[cellIndex] != -1) {
                    this.bank = this.provider.getBank(2, this.cellSets[cellIndex]);
                    this.bank.loadImage(this.cellTiles[cellIndex]);
                }
            }
        }
    }

    /**
     * Loads layer data including object entries and cell grid.
     *
     * @param bankIndex resource bank index
     * @throws IOException on read error
     */
    protected void loadLayer(int bankIndex) throws IOException {
        try {
            ImageLoader bank = this.provider.getBank(0, 0);
            DataInputStream dis = bank.openStream(bankIndex);
            this.count = dis.readUnsignedShort();//获得这层object数量
            this.width = dis.readUnsignedShort();//获得图层的宽度
            this.height = dis.readUnsignedShort();//获得图层的高度
            this.mapFlags = dis.readInt() & 16777215;
            this.ids = new int[this.count];//物体ID
            this.types = new int[this.count];//物体类型
            this.xOffsets = new int[this.count];
            this.yOffsets = new int[this.count];
            for (int i = 0; i < this.count; ++i) {
                this.ids[i] = dis.readUnsignedShort();
                this.types[i] = dis.readUnsignedByte();
                this.xOffsets[i] = dis.readShort();
                this.yOffsets[i] = dis.readShort();
            }
            int entryCount = dis.readUnsignedShort();
            byte format = 0;
            this.cellWidth = 0;
            this.cellHeight = 0;
            this.colCount = 0;
            this.rowCount = 0;
            // With no cell entries the grid is 0 by 0 and no format, width or height bytes are
            // read.
            if (entryCount > 0) {
                format = dis.readByte();
                this.cellWidth = dis.readUnsignedByte();
                this.cellHeight = dis.readUnsignedByte();
                // Columns are worked out from width / cellWidth and rows from height / cellHeight,
                // each rounded up.
                this.colCount = this.width / this.cellWidth;
                if (this.width % this.cellWidth != 0) {
                    ++this.colCount;
                }
                this.rowCount = this.height / this.cellHeight;
                if (this.height % this.cellHeight != 0) {
                    ++this.rowCount;
                }
            }
            // The grid is sized even when empty, so the later cell loops work on zero-length
            // arrays rather than null.
            this.cellTotal = this.colCount * this.rowCount;
            this.cellTiles = new int[this.cellTotal];
            this.cellSets = new int[this.cellTotal];
            this.cellFlips = new int[this.cellTotal];
            for (int i = 0; i < this.cellTotal; ++i) {
                this.cellTiles[i] = -1;
            }
            if (format == 0) {
                // sparse format: (cell index, tile, set) entries
                for (int i = 0; i < entryCount; ++i) {
                    int cellIndex = dis.readUnsignedShort();
                    this.cellTiles[cellIndex] = dis.readUnsignedShort();
                    // The top 4 bits of the 16-bit value are the flip code and the low 12 bits are
                    // the tile id. For example, 0x3005 gives flip 3 and tile 5.
                    this.cellFlips[cellIndex] = (this.cellTiles[cellIndex] >> 12) & 15;
                    this.cellTiles[cellIndex] &= 4095;
                    this.cellSets[cellIndex] = dis.readUnsignedByte();
                }
            } else {
                // dense format: one tile per cell, 65535 marks an empty cell
                for (int i = 0; i < this.cellTotal; ++i) {
                    // In the dense format a value of 65535 marks an empty cell and has no set byte
                    // after it, so the record length varies from cell to cell.
                    this.cellTiles[i] = dis.readUnsignedShort();
                    if (this.cellTiles[i] == 65535) {
                        this.cellTiles[i] = -1;
                    } else {
                        this.cellFlips[i] = (this.cellTiles[i] >> 12) & 15;
                        this.cellTiles[i] &= 4095;
                        this.cellSets[i] = dis.readUnsignedByte();
                    }
                }
            }
            dis.close();
            bank.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a single cell at the given screen position using an explicit Graphics.
     */
    public final void drawCell(Graphics g, int screenX, int screenY, int index) {
        // Indexes outside the grid and empty cells draw nothing, which lets callers pass -1 for
        // off-layer positions.
        if (index < 0 || index >= this.cellTotal) {
            return;
        }
        if (this.cellTiles[index] < 0) {
            return;
        }

        // The shared graphics is swapped for g while drawing and then put back; an exception
        // thrown between these steps would leave g in place.
        this.savedGraphics = GameCanvas.graphics;
        GameCanvas.graphics = g;

        this.bank = this.provider.getBank(2, this.cellSets[index]);
        this.bank.loadImage(this.cellTiles[index]);
        // Flip 0 draws the image directly, and any other value goes through drawFlipped.
        if (this.cellFlips[index] == 0) {
            GameCanvas.graphics.drawImage(this.bank.image, screenX, screenY, Graphics.LEFT | Graphics.TOP);
        } else {
            GameCanvas.drawFlipped(this.bank.image, screenX, screenY, this.cellFlips[index]);
        }

        GameCanvas.graphics = this.savedGraphics;
    }
}
