package game.actor;

import game.MapController;

/**
 * An enemy (kinds 2..14) or a cut-scene figure (kind 1), animated from tables.
 * Each enemy kind owns a block of seven renderer frames from BLOCKS[kind]: walk +0..+1,
 * stand +2, attack +3..+4, dying +5..+6. The cut-scene figure uses the player's frames.
 * Enemies step their animation in update(); the cut-scene figure is only painted, so it steps
 * in draw().
 */
final class Unit extends Actor {

    /** First frame of each enemy kind's block, by kind (0 and 1 unused). */
    private static final int[] BLOCKS = {0, 0, 8, 15, 57, 64, 77, 84, 138, 145, 152, 159, 168, 175, 182};

    // Enemy runs by state 0..8: offset in the block, image count, ticks per image.
    // 1 walk, 2 stand, 3 air, 4 attack, 5 dying, 6 removed, 7/8 wall or slope.
    private static final int[] OFFSETS = {2, 0, 2, 0, 3, 5, 2, 0, 0};
    /**
     * Run length is count times divisor. E.g. attack is 2 images x 3 ticks = 6 ticks and dying is
     * 2 x 4 = 8.
     */
    private static final int[] COUNTS = {1, 2, 1, 1, 2, 2, 1, 2, 2};
    private static final int[] DIVISORS = {1, 3, 1, 1, 3, 4, 1, 3, 3};

    // Cut-scene figure runs by state 0..10 (1 walk, 2 stand, 9 strike, 10 fall), the player's
    // frames; states it never takes show the stand run.
    private static final int[] FIGURE_BASES = {254, 244, 254, 254, 254, 254, 254, 254, 254, 224, 46};
    private static final int[] FIGURE_COUNTS = {8, 6, 8, 8, 8, 8, 8, 8, 8, 7, 2};
    private static final int[] FIGURE_DIVISORS = {2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    Unit(int kind) {
        this.unitKind = kind;
        this.type = kind;
        this.setCell(50, 70);
    }

    public void setState(int state, int direction) {
        this.state = state;
        this.frame = 0;
        this.setDirection(direction);
        // Negative states use run 0. States past the tables fall back to the stand run (2).
        int s = state < 0 ? 0 : state;
        if (this.unitKind == 1) {
            if (s >= FIGURE_BASES.length) {
                s = 2;
            }
            this.baseFrame = FIGURE_BASES[s];
            this.frameLimit = FIGURE_COUNTS[s];
            this.frameDivisor = FIGURE_DIVISORS[s];
        } else {
            if (s >= OFFSETS.length) {
                s = 2;
            }
            // Kinds outside 2..14 borrow kind 2's block.
            int block = this.unitKind >= 2 && this.unitKind < BLOCKS.length ? BLOCKS[this.unitKind] : BLOCKS[2];
            this.baseFrame = block + OFFSETS[s];
            this.frameLimit = COUNTS[s];
            this.frameDivisor = DIVISORS[s];
            // Kinds 10 and 13 act late in their attack (shots on ticks 4/12 and 13), so their
            // attack lasts 16 ticks instead of 6.
            if (s == 4 && (this.unitKind == 10 || this.unitKind == 13)) {
                this.frameDivisor = 8;
            }
        }
        this.currentFrame = this.baseFrame;
    }

    public void update() {
        super.update();
        if (this.unitKind != 1) {
            this.step();
        }
    }

    /**
     * One animation tick. Attacks end in walking, or in standing for the kinds that shoot from a
     * stand (3, 10, 11, 13, 14); dying ends in state 6 (removed), except for the bosses 13 and 14,
     * which hold their last image; the cut-scene strike and fall hold their last image.
     */
    private void step() {
        // A removed unit stays frozen until someone calls setState again.
        if (this.state == 6) {
            return;
        }
        this.frame++;
        // The run ends when frame / frameDivisor reaches frameLimit. E.g. an attack of 2 images x
        // 3 ticks ends on tick 6.
        if (this.frame / this.frameDivisor >= this.frameLimit) {
            if (this.unitKind != 1 && this.state == 4) {
                // setState already reset frame and currentFrame for the new run, so it returns
                // without recomputing.
                this.setState(this.unitKind == 3 || this.unitKind == 10 || this.unitKind == 11 || this.unitKind == 13
                        || this.unitKind == 14 ? 2 : 1, this.direction);
                return;
            }
            if (this.unitKind != 1 && this.state == 5 && this.unitKind != 13 && this.unitKind != 14) {
                this.setState(6, this.direction);
                return;
            }
            if (this.state == 5 || (this.unitKind == 1 && (this.state == 9 || this.state == 10))) {
                // Parks frame on the run's last tick so the last image stays. E.g. dying with 2 x
                // 4 keeps frame 7 and shows image +1.
                this.frame = this.frameLimit * this.frameDivisor - 1;
            } else {
                this.frame = 0;
            }
        }
        this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
    }

    /**
     * Draws the current image with its pivot on posX/posY (the pivot is measured from the right
     * edge when mirrored). world true converts world coordinates to the screen.
     */
    public void draw(boolean world) {
        if (this.unitKind == 1) {
            // The figure advances once per paint, so its speed follows the paint rate.
            this.step();
        }
        // Removed units draw nothing, and a flashing boss blinks.
        if (this.state == 6 || renderer == null || (this.flashTime & 1) != 0) {
            return;
        }
        renderer.setFrame(this.currentFrame);
        int width = renderer.getWidth();
        // When mirrored, the pivot is measured from the right edge. E.g. width 40, pivotX 10 gives
        // left 30.
        int left = this.flip == 2 ? width - renderer.getPivotX() : renderer.getPivotX();
        // E.g. left 30, width 40 gives originX -10: the frame centre lies 10 left of posX.
        this.originX = -left + width / 2;
        this.originY = -renderer.getPivotY() + renderer.getHeight() / 2;
        int x = world ? MapController.worldToScreenX(this.posX) : this.posX;
        int y = world ? MapController.worldToScreenY(this.posY) : this.posY;
        renderer.drawFrame(x - left, y - renderer.getPivotY(), 20, this.flip, -1);
    }
}
