package game.actor;

import app.core.map.sprite.SpriteSheet;

/**
 * Base of every figure on the battle field: the player (SpriteAnimation), the enemies and the
 * cut-scene figures made by UnitFactory. posX/posY are the feet (bottom centre); direction 0
 * faces right and 1 faces left; flip is the drawing transform (0 plain, 2 mirrored).
 */
public abstract class Actor {

    /** Sprite sheet of the role frames ("roledata"), shared by every actor and effect. */
    public static SpriteSheet renderer;
    /** The player. */
    public static Actor player;

    public int posX;
    public int posY;
    public int direction;
    public int flip;
    public int state;
    /** Tick counter inside the current state; the image is baseFrame + frame / frameDivisor. */
    public int frame;
    /**
     * Must stay non-zero: it divides frame when the image is picked.
     */
    public int frameDivisor = 1;
    public int frameLimit;
    public int baseFrame;
    public int currentFrame;
    public int type;
    /** Offset from posX/posY to the centre of the last drawn frame. */
    public int originX;
    public int originY;
    /** Collision box width and height. */
    public int cellX;
    public int cellY;
    /** The player keeps the map cell it stands in here. */
    public int mapCell;
    /** Unit kind of an enemy (1..14). */
    public int unitKind;
    /** Boss hit points. */
    public int hitPoints;
    /** Skill flags 0..4 of the player. */
    public boolean[] flags = new boolean[5];

    /** Ticks left of the hit flash. */
    protected int flashTime;

    public Actor() {
    }

    public abstract void setState(int state, int direction);

    public abstract void draw(boolean world);

    public int getState() {
        return this.state;
    }

    public int getDirection() {
        return this.direction;
    }

    /**
     * Direction 1 mirrors the figure and 0 draws it plain; any other value keeps the flip.
     */
    public void setDirection(int direction) {
        this.direction = direction;
        if (this.direction == 1) {
            this.flip = 2;
        } else if (this.direction == 0) {
            this.flip = 0;
        }
    }

    public void setFlipped(boolean flipped) {
        // Sets the transform without touching direction, so direction and flip can differ
        // afterwards.
        this.flip = flipped ? 2 : 0;
    }

    public int getFrame() {
        return this.frame;
    }

    /**
     * Counts the hit flash down; subclasses step their animation after calling this.
     */
    public void update() {
        // Stops at 0, so flashTime never goes negative.
        if (this.flashTime > 0) {
            this.flashTime--;
        }
    }

    public void reset() {
    }

    public void setCell(int width, int height) {
        this.cellX = width;
        this.cellY = height;
    }

    public int getCellX() {
        return this.cellX;
    }

    public int getCellY() {
        return this.cellY;
    }

    public void setFlag(int index, boolean on) {
        // index must be 0..4. Any other index throws ArrayIndexOutOfBoundsException.
        this.flags[index] = on;
    }

    public boolean getFlag(int index) {
        return this.flags[index];
    }

    public boolean isAtDirection(int state, int direction) {
        return this.state == state && this.direction == direction;
    }

    /**
     * Starts the blink shown when a boss is hit.
     */
    public void startFlash() {
        // Eight ticks. Unit skips drawing on odd flashTime values (7, 5, 3, 1), so the boss
        // vanishes on four alternate ticks.
        this.flashTime = 8;
    }
}
