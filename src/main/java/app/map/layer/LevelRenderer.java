package app.map.layer;

import javax.microedition.lcdui.Graphics;

import app.core.gfx.GfxUtil;
import app.map.source.TileProvider;
import app.core.res.ImageLoader;
import app.core.ui.GameCanvas;
import game.MapController;
import game.actor.Actor;

/**
 * Loads a level's layers and draws them: background layers, the object layer,
 * the corner image, the scroll strip and the viewport.
 */
public final class LevelRenderer {


    public ObjectLayer objectLayer;

    /**
     * Number of background (non-object) layers.
     */
    private int layerCount;

    /**
     * Map width in pixels.
     */
    public int mapWidth;
    /**
     * Map height in pixels.
     */
    public int mapHeight;
    /**
     * Per-layer world X offset.
     */
    private int[] layerXs;
    /**
     * Per-layer world Y offset.
     */
    private int[] layerYs;
    /**
     * Number of cell rows ({@code mapHeight / cellHeight}, rounded up).
     */
    public int mapRows;
    /**
     * Number of cell columns ({@code mapWidth / cellWidth}, rounded up).
     */
    public int mapCols;
    private TileLayer[] layers;
    private TileProvider provider;
    private MapController camera;
    /**
     * Tile cell width in pixels (default 24).
     */
    public int cellWidth;
    /**
     * Tile cell height in pixels (default 24).
     */
    public int cellHeight;
    /**
     * Per-layer resource ID (for bank loading).
     */
    private int[] layerIds;
    /**
     * Map flags read from the object layer.
     */
    private int mapFlags;
    private ImageLoader tileBank;

    private Viewport viewport;

    //  Scroll strip

    /**
     * Scroll strip image X positions.
     */
    private int[] hintXs = {157, 82, 4};
    /**
     * Scroll strip image Y positions (below y = 48).
     */
    private int[] hintYs = {3, 25, 7};
    private int scrollX = 0;
    private int scrollSpeed = -1;
    private int scrollTick = 0;
    private static boolean flashEnabled = false;
    private static boolean scrollEnabled = false;

    public LevelRenderer(TileProvider tileProvider, MapController mapController) {
        this.cellWidth = this.cellHeight = 24;
        this.provider = tileProvider;
        this.camera = mapController;
    }

    /**
     * Loads all layers and the object layer for the given level index.
     */
    public final void load(int levelId) {
        this.unloadLayers();
        this.objectLayer = new ObjectLayer(this.provider, this.camera);

        try {
            this.objectLayer.loadLayer(this.provider.getResourceBase(3) + levelId);
            this.objectLayer.loadCellValues(this.provider.getResourceBase(1) + levelId);
            // Cell ids are read at a fixed offset of 69 past the level id, not from a resource
            // base. An exception in any of these three loads silently skips the loads that follow.
            this.objectLayer.loadCells(levelId + 69);
        } catch (Exception e) {
        }

        int i = 0;
        for (int j = 0; j < this.objectLayer.count; ++j) {
            // Background layers are the object entries whose id has bit 15 set; this first pass
            // only counts them so the arrays can be sized.
            if (((this.objectLayer.ids[j] >> 15) & 1) > 0) {
                ++i;
            }
        }
        this.layerCount = i;
        this.mapWidth = this.objectLayer.width;
        this.mapHeight = this.objectLayer.height;
        this.mapFlags = this.objectLayer.mapFlags;
        this.layerIds = new int[this.layerCount];
        this.layerXs = new int[this.layerCount];
        this.layerYs = new int[this.layerCount];
        int k = 0;
        for (int l = 0; l < this.objectLayer.count; ++l) {
            if (((this.objectLayer.ids[l] >> 15) & 1) > 0) {
                // The layer resource id is the low 12 bits of the entry's id, and the entry's
                // offsets become the layer's position in world space.
                this.layerIds[k] = this.objectLayer.ids[l] & 4095;
                this.layerXs[k] = this.objectLayer.xOffsets[l];
                this.layerYs[k] = this.objectLayer.yOffsets[l];
                ++k;
            }
        }
        this.layers = new TileLayer[this.layerCount];
        for (i = 0; i < this.layerCount; ++i) {
            this.layers[i] = new TileLayer(this.provider, this.camera);
            try {
                this.layers[i].loadLayer(this.provider.getResourceBase(0) + this.layerIds[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // mapCols is the number of cell columns across mapWidth and mapRows the number of rows;
        // cell indexes run row by row, so getCellAt and drawLayers both use mapCols as the row stride.
        this.mapCols = this.mapWidth / this.cellWidth;
        this.mapRows = this.mapHeight / this.cellHeight;
        if (this.mapWidth % this.cellWidth != 0) {
            ++this.mapCols;
        }
        if (this.mapHeight % this.cellHeight != 0) {
            ++this.mapRows;
        }
        this.viewport = new Viewport(this);
        // The viewport gets two extra cells in each direction so that partly visible edge cells
        // are still covered.
        this.viewport.init(this.camera.getViewHeight() / this.cellHeight + 2, this.camera.getViewWidth() / this.cellWidth + 2);
    }

    /**
     * Releases all loaded map resources.
     */
    private void unloadLayers() {
        this.layerXs = null;
        this.layerYs = null;
        this.layerIds = null;
        if (this.layers != null) {
            for (int i = 0; i < this.layers.length; ++i) {
                if (this.layers[i] != null) {
                    // reset clears each layer's provider and camera, so old layers must not be
                    // used after a reload.
                    this.layers[i].reset();
                    this.layers[i] = null;
                }
            }
            this.layers = null;
        }
        if (this.objectLayer != null) {
            this.objectLayer.releaseArrays();
            this.objectLayer = null;
        }
        if (this.viewport != null) {
            // The viewport is released but not nulled, and load creates a new one anyway.
            this.viewport.release();
        }
    }

    /**
     * Releases all map resources and nulls references.
     */
    public final void release() {
        this.unloadLayers();
        this.provider = null;
        this.camera = null;
    }

    /**
     * @param scroll scroll enabled
     * @param flash  flash enabled
     */
    public static void setEffects(boolean scroll, boolean flash) {
        flashEnabled = flash;
        scrollEnabled = scroll;
    }

    /**
     * Draws the three scroll strip images starting at the given X offset.
     */
    private void drawScrollStrip(int offsetX, int y) {
        for (int i = 0; i < 3; ++i) {
            // Strip images sit in the band from y 48 to 96; the y parameter is not used.
            GameCanvas.graphics.drawImage(MapController.mapDirectionHints.loadImage(i), this.hintXs[i] + offsetX, 48 + this.hintYs[i], Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Draws the map to screen at the current camera position.
     */
    public final void draw(int worldX, int worldY) {
        try {
            this.viewport.paint(GameCanvas.graphics, worldX, worldY);
        } catch (Exception e) {
        }
        if (flashEnabled) {
            MapController.mapDirectionHints.loadImage(6);
            GameCanvas.graphics.drawImage(MapController.mapDirectionHints.image, 640, 0, Graphics.TOP | Graphics.RIGHT);
        }
        if (scrollEnabled) {
            GameCanvas.graphics.setClip(0, 48, 640, 48);
            this.drawScrollStrip(this.scrollX, 48);
            // A second copy is drawn 640 pixels to the right so the band stays filled while
            // scrollX moves.
            this.drawScrollStrip(this.scrollX + 640, 48);
            this.scrollTick++;
            // advance the strip every second frame
            if (this.scrollTick == 2) {
                this.scrollX += this.scrollSpeed;
                this.scrollTick = 0;
            }
            if (this.scrollX < -640 || this.scrollX > 640) {
                this.scrollX = 0;
            }
            // Restores the full 640 x 360 screen clip after the strip band.
            GameCanvas.graphics.setClip(0, 0, 640, 360);
        }
        int i;
        for (i = this.layerCount - 1; i >= 0; --i) {
            if (this.camera.isRectVisible(worldX + this.layerXs[i], worldY + this.layerYs[i], this.layers[i].width, this.layers[i].height)) {
                if (flashEnabled) {
                    // Background tile cells are redrawn only inside the flash corner (x 544 to
                    // 640, y 0 to 48) and the scroll band, so those overlays sit under the map
                    // tiles.
                    this.layers[i].renderTiles(worldX + this.layerXs[i], worldY + this.layerYs[i], 544, 0, 96, 48);
                }
                if (scrollEnabled) {
                    this.layers[i].renderTiles(worldX + this.layerXs[i], worldY + this.layerYs[i], 0, 48, 640, 48);
                }
            }
        }
        for (i = this.layerCount - 1; i >= 0; --i) {
            if (this.camera.isRectVisible(worldX + this.layerXs[i], worldY + this.layerYs[i], this.layers[i].width, this.layers[i].height)) {
                this.layers[i].renderObjects(worldX + this.layerXs[i], worldY + this.layerYs[i], worldX, worldY, this.mapWidth, this.mapHeight);
            }
        }
        // Plain objects are drawn last, on top of every background layer.
        this.objectLayer.drawObjects(worldX, worldY);
    }

    /**
     * Pre-loads tile images for all layers.
     */
    public final void preloadLayers() {
        for (int i = this.layerCount - 1; i >= 0; --i) {
            this.layers[i].preloadTiles();
        }
    }

    /**
     * Passes a horizontal scroll to the viewport.
     */
    public final void panX(int dx) {
        this.viewport.moveX(dx);
    }

    /**
     * Passes a vertical scroll to the viewport.
     */
    public final void panY(int dy) {
        this.viewport.moveY(dy);
    }

    /**
     * @return {@code [viewX, viewY, viewWidth, viewHeight]}
     */
    public final int[] getCameraBounds() {
        return new int[]{this.camera.getViewX(), this.camera.getViewY(), this.camera.getViewWidth(), this.camera.getViewHeight()};
    }

    /**
     * @return {@code [mapFlags, cellWidth, cellHeight, mapRows, mapCols]}
     */
    public final int[] getMapGrid() {
        return new int[]{this.mapFlags, this.cellWidth, this.cellHeight, this.mapRows, this.mapCols};
    }

    public final int getCameraX() {
        return this.camera.getCameraX();
    }

    public final int getCameraY() {
        return this.camera.getCameraY();
    }

    /**
     * Draws the background layer tiles that cover the given map cell.
     *
     * @param g     Graphics to draw into
     * @param destX cell X position
     * @param destY cell Y position
     * @param cell  cell index
     */
    public final void drawLayers(Graphics g, int destX, int destY, int cell) {

        for (int layer = this.layerCount - 1; layer >= 0; --layer) {
            // Turns the map cell index into a pixel position and then into a cell of each layer.
            // With mapCols 20, cell 45 is row 2, column 5, or pixel (120, 48) on a 24-pixel grid.
            int destRow = cell / this.mapCols;
            int destCol = cell % this.mapCols;
            TileLayer tileLayer = this.layers[layer];
            int localX = destCol * this.cellWidth - this.layerXs[layer];
            int localY = destRow * this.cellHeight - this.layerYs[layer];
            int row = localY / tileLayer.cellHeight;
            int col = localX / tileLayer.cellWidth;
            // Positions outside a layer become -1, which drawCell ignores.
            tileLayer.drawCell(g, destX, destY, row >= 0 && row < tileLayer.rowCount && col >= 0 && col < tileLayer.colCount ? row * tileLayer.colCount + col : -1);
        }
    }

    /**
     * Draws the given object on screen according to its animation state.
     */
    public final void drawObjectCell(int worldX, int worldY, int objectIndex) {
        if (this.objectLayer == null || this.objectLayer.ids == null) {
            return;
        }
        // Objects of type 3 are never drawn here.
        if (this.objectLayer.types[objectIndex] == 3) {
            return;
        }
        GameCanvas.graphics.setClip(this.camera.toScreenX(worldX), this.camera.toScreenY(worldY), this.mapWidth, this.mapHeight);
        int tileId = this.objectLayer.ids[objectIndex] & 1023;
        this.tileBank = this.provider.getBank(2, this.objectLayer.types[objectIndex]);
        if (this.camera.isRectVisible(worldX + this.objectLayer.xOffsets[objectIndex], worldY + this.objectLayer.yOffsets[objectIndex], this.tileBank.getWidth(tileId), this.tileBank.getHeight(tileId))) {
            switch (this.objectLayer.animStates[objectIndex]) {
                case 1: {
                    this.tileBank.loadImage(tileId);
                    GfxUtil.drawTransformed(this.tileBank.image, this.camera.toScreenX(worldX + this.objectLayer.xOffsets[objectIndex]), this.camera.toScreenY(worldY + this.objectLayer.yOffsets[objectIndex]), (this.objectLayer.ids[objectIndex] >> 12) & 7);
                    // The overlay alpha follows frames / 2: 0 gives 100, 2 gives 50, and 1 or 3
                    // give 70. The counter wraps after eight frames.
                    MapController.mapDirectionHints.loadBlended(3, (byte) -1, this.objectLayer.frames[objectIndex] / 2 == 0 ? 100 : (this.objectLayer.frames[objectIndex] / 2 == 2 ? 50 : 70));
                    GameCanvas.graphics.drawImage(MapController.mapDirectionHints.image, this.camera.toScreenX(worldX + this.objectLayer.xOffsets[objectIndex]) - 13, this.camera.toScreenY(worldY + this.objectLayer.yOffsets[objectIndex]) - 2, Graphics.TOP | Graphics.LEFT);
                    this.objectLayer.frames[objectIndex]++;
                    if (this.objectLayer.frames[objectIndex] / 2 > 3) {
                        this.objectLayer.frames[objectIndex] = 0;
                    }
                    break;
                }
                case 2: {
                    // Switches between hint images 4 and 5, each held for two frames.
                    MapController.mapDirectionHints.loadImage(4 + this.objectLayer.frames[objectIndex] / 2);
                    GameCanvas.graphics.drawImage(MapController.mapDirectionHints.image, this.camera.toScreenX(worldX + this.objectLayer.xOffsets[objectIndex]), this.camera.toScreenY(worldY + this.objectLayer.yOffsets[objectIndex]), Graphics.TOP | Graphics.LEFT);
                    this.objectLayer.frames[objectIndex]++;
                    if (this.objectLayer.frames[objectIndex] / 2 > 1) {
                        this.objectLayer.frames[objectIndex] = 0;
                    }
                    break;
                }
                case 3: {
                    if (Actor.renderer != null) {
                        // Plays animation frames 73 to 76, each held for two frames; the counter
                        // still advances when no renderer exists.
                        Actor.renderer.setFrame(73 + this.objectLayer.frames[objectIndex] / 2);
                        Actor.renderer.draw(this.camera.toScreenX(worldX + this.objectLayer.xOffsets[objectIndex]) - Actor.renderer.getPivotX() + 11, this.camera.toScreenY(worldY + this.objectLayer.yOffsets[objectIndex]) - Actor.renderer.getPivotY() + 26, 0);
                    }
                    this.objectLayer.frames[objectIndex]++;
                    if (this.objectLayer.frames[objectIndex] / 2 > 3) {
                        this.objectLayer.frames[objectIndex] = 0;
                    }
                    break;
                }
                default: {
                    this.tileBank.loadImage(tileId);
                    GfxUtil.drawTransformed(this.tileBank.image, this.camera.toScreenX(worldX + this.objectLayer.xOffsets[objectIndex]), this.camera.toScreenY(worldY + this.objectLayer.yOffsets[objectIndex]), (this.objectLayer.ids[objectIndex] >> 12) & 7);
                    break;
                }
            }
        }
        // Restores the full screen clip in every case, including when the object is off view.
        GameCanvas.graphics.setClip(0, 0, 640, 360);
    }

    /**
     * Sets the animation state of an object tile based on its type and ID.
     */
    public final void updateObjectState(int objectIndex) {
        // Layer entries never get an animation state; objects that match none of the rules below
        // keep -1 and use the default draw path.
        if (((this.objectLayer.ids[objectIndex] >> 15) & 1) == 1) {
            return;
        }
        if (this.objectLayer.types[objectIndex] == 0 && (this.objectLayer.ids[objectIndex] & 1023) == 20) {
            this.objectLayer.animStates[objectIndex] = 1;
        } else if (this.objectLayer.types[objectIndex] == 1 && ((this.objectLayer.ids[objectIndex] & 1023) == 0 || (this.objectLayer.ids[objectIndex] & 1023) == 42)) {
            this.objectLayer.animStates[objectIndex] = 2;
        } else if (this.objectLayer.types[objectIndex] == 0 && (this.objectLayer.ids[objectIndex] & 1023) == 130) {
            this.objectLayer.animStates[objectIndex] = 3;
        }
    }

    //  Object Layer Data Accessors

    /**
     * @param cell cell index
     * @return value stored for the cell
     */
    public final int getObjectValue(int cell) {
        // There is no bounds check; the index has to be valid for cellValues, and cellValues is
        // null if bank 4 had no grid.
        return this.objectLayer.cellValues[cell];
    }

    /**
     * Returns the ID stored for the given cell,
     * or -1 if it's invisible or out of range.
     */
    public final int getCellVisibleId(int cell) {
        if (cell >= 0 && cell < this.objectLayer.cellCount) {
            return this.objectLayer.cellVisible[cell] ? this.objectLayer.cellIds[cell] : -1;
        }
        return -1;
    }

    /**
     * Returns the cell index at the given world position,
     * or -1 if out of bounds.
     */
    public final int getCellAt(int worldX, int worldY) {
        if (worldX >= 0 && worldY >= 0 && worldX < this.mapWidth && worldY < this.mapHeight) {
            int cellCol = worldX / this.cellWidth;
            int cellRow = worldY / this.cellHeight;
            // The row stride is mapCols, the column count across the map. For example, (50, 30)
            // on 24-pixel cells with 20 columns gives 2 + 1 * 20 = 22.
            return cellCol + cellRow * this.mapCols;
        }
        return -1;
    }

    /**
     * Updates the viewport.
     */
    public final void updateScroll() {
        this.viewport.update();
    }

    /**
     * Deactivates the object at the given index.
     *
     * @param objectIndex object index
     * @param b   not used
     */
    public final void hideObject(int objectIndex, boolean b) {
        // This only clears the active flag, so drawObjects skips the object; the object's data
        // stays in place.
        this.objectLayer.active[objectIndex] = false;
    }


}
