package app.map.layer;

import java.io.DataInputStream;
import java.io.IOException;

import app.map.source.TileProvider;
import app.core.res.ImageLoader;
import game.MapController;

/**
 * The object layer of a level: a {@link TileLayer} with additional per-object
 * state and the cell grids used by {@link LevelRenderer}.
 */
public final class ObjectLayer extends TileLayer {

    //  Per-object data — animation state, ids, interactive

    public int[] animStates;
    public int[] frames;
    public int[] secondaryIds;
    public int[] primaryIds;
    public boolean[] active;

    //  Per-cell grid data

    public int[] cellValues;

    private int[] flags;
    private int gridSize;
    private int gridWidth;
    private int gridHeight;

    //  Cell-visible grid

    public int cellCount;
    public int[] cellIds;
    public boolean[] cellVisible;
    private int columns;
    private int rows;

    /**
     * @param tileProvider
     * @param mapController
     */
    public ObjectLayer(TileProvider tileProvider, MapController mapController) {
        super(tileProvider, mapController);
    }

    /**
     * Releases all object-layer arrays.
     */
    protected final void releaseArrays() {
        super.reset();
        this.primaryIds = null;
        this.secondaryIds = null;
        this.flags = null;
        this.active = null;
    }

    /**
     * Loads the per-cell id grid from resource bank 5.
     *
     * @param bankIndex entry index in bank 5
     * @throws IOException on read error
     */
    protected final void loadCells(int bankIndex) throws IOException {
        // Bank 5 holds the per-cell id grids; a leading byte of zero or less means the level has
        // none, and the arrays keep their previous values.
        ImageLoader bank = this.provider.getBank(5, 0);
        DataInputStream dis = bank.openStream(bankIndex);
        if (dis.readByte() > 0) {
            this.columns = dis.readUnsignedShort();
            this.rows = dis.readUnsignedShort();
            // The grid is columns times rows, so a 10 x 8 header gives 80 cells, indexed row-major
            // from 0 to 79.
            this.cellCount = this.columns * this.rows;
            this.cellIds = new int[this.cellCount];
            this.cellVisible = new boolean[this.cellCount];
            // Cells start with id -1 and visible, so a cell that no entry names reads back as -1
            // from getCellVisibleId.
            for (int i = 0; i < this.cellIds.length; i++) {
                this.cellIds[i] = -1;
                this.cellVisible[i] = true;
            }
            int entryCount = dis.readUnsignedShort();//实体数量
            for (int i = 0; i < entryCount; ++i) {
                int cellIndex = dis.readUnsignedShort();
                // The cell index comes straight from the stream with no bounds check; an index at
                // or past cellCount throws out of the loop and skips the closes below.
                this.cellIds[cellIndex] = dis.readUnsignedShort();
                // Each entry carries a trailing byte that is read only to keep the stream aligned
                // on the next entry.
                dis.readUnsignedByte();
            }
        }
        dis.close();
        bank.close();
    }

    /**
     * Loads the per-cell value byte from resource bank 4.
     *
     * @param bankIndex entry index in bank 4
     * @throws IOException on read error
     */
    protected final void loadCellValues(int bankIndex) throws IOException {
        ImageLoader bank = this.provider.getBank(4, 0);
        DataInputStream dis = bank.openStream(bankIndex);
        // Bank 4 holds one signed value per cell; a header byte of zero or less leaves cellValues
        // unset.
        if (dis.readByte() > 0) {
            this.gridWidth = dis.readUnsignedShort();
            this.gridHeight = dis.readUnsignedShort();
            this.gridSize = this.gridWidth * this.gridHeight;
            this.cellValues = new int[this.gridSize];
            for (int i = 0; i < this.cellValues.length; i++) {
                this.cellValues[i] = -1;
            }
            int entryCount = dis.readUnsignedShort();//实体数量
            for (int i = 0; i < entryCount; ++i) {
                int cellIndex = dis.readUnsignedShort();
                // readByte keeps the sign, so stored values run from -128 to 127, and -1 here
                // cannot be told apart from an empty cell.
                this.cellValues[cellIndex] = dis.readByte();
            }
        }
        dis.close();
        bank.close();
    }

    protected final void loadLayer(int bankIndex) throws IOException {
        ImageLoader bank = this.provider.getBank(0, 0);
        DataInputStream dis = bank.openStream(bankIndex);
        this.count = dis.readUnsignedShort();//获得地图可交互物体数量
        this.width = dis.readUnsignedShort();//获得地图的宽度
        this.height = dis.readUnsignedShort();//获得地图的高度
        // Only the low 24 bits of the header int are kept as map flags.
        this.mapFlags = dis.readInt() & 16777215;//地图标志(低24位)
        this.ids = new int[this.count];//可交互物体ID
        this.types = new int[this.count];
        this.primaryIds = new int[this.count];//可交互物体主要ID
        this.active = new boolean[this.count];//可交互物体是否启用
        this.flags = new int[this.count];
        this.secondaryIds = new int[this.count];//可交互物体次要ID
        this.frames = new int[this.count];
        this.animStates = new int[this.count];
        this.xOffsets = new int[this.count];
        this.yOffsets = new int[this.count];
        for (int i = 0; i < this.count; ++i) {
            this.ids[i] = dis.readUnsignedShort();
            this.types[i] = dis.readUnsignedByte();
            // A primary id of -1 means the record has no secondary id byte, so the record length
            // depends on this value.
            this.primaryIds[i] = dis.readByte();
            this.secondaryIds[i] = -1;
            this.flags[i] = 0;
            if (this.primaryIds[i] != -1) {
                this.secondaryIds[i] = dis.readByte();
            }
            this.xOffsets[i] = dis.readShort();
            this.yOffsets[i] = dis.readShort();
            this.active[i] = true;
            this.frames[i] = 0;
            this.animStates[i] = -1;

            // Each object is handed to the camera while loading, after all of its fields have been
            // set.
            this.camera.updateObjectState(i);
        }
        dis.close();
        bank.close();
    }

    /**
     * Draws all active, non-layer objects at the given map offset.
     *
     * @param worldX world X offset
     * @param worldY world Y offset
     */
    public final void drawObjects(int worldX, int worldY) {
        for (int i = this.count - 1; i >= 0; --i) {
            // Objects with bit 15 of the id set are background layers drawn by LevelRenderer, not
            // objects, so they are skipped here, as are objects switched off through hideObject.
            if (((this.ids[i] >> 15) & 1) != 1 && this.active[i]) {
                this.camera.drawObjectCell(worldX, worldY, i);
            }
        }
    }

    /**
     * These accessors return the live arrays, so any change made by a caller shows up in later
     * renders.
     */
    public final int[] getXOffsets() {
        return this.xOffsets;
    }

    public final int[] getYOffsets() {
        return this.yOffsets;
    }

    public final int[] getTypes() {
        return this.types;
    }

    public final int[] getIds() {
        return this.ids;
    }

}
