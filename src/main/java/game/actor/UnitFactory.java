package game.actor;

import app.core.map.sprite.SpriteSheet;
import app.core.res.ImageLoader;
import app.map.source.TileProvider;
import game.MapController;

/**
 * Makes the actors that are not the player: kind 1 is the cut-scene figure, kinds 2..14 are the
 * enemies. The unit keeps its kind in unitKind; BattleField sets the real cell size and first state.
 */
public final class UnitFactory {

    private UnitFactory() {
    }

    /**
     * Any other kind still gets a Unit, and setState then uses kind 2's frames.
     */
    public static Actor create(int kind) {
        // The cut scenes run before any level has been entered, so the figure makes the shared
        // renderer itself when MapController has not made it yet.
        if (kind == 1 && Actor.renderer == null) {
            // A failed load leaves renderer null. Unit.draw then draws nothing, and the next
            // kind-1 create tries again.
            try {
                Actor.renderer = new SpriteSheet(new RolePacks(), "roledata", 262);
            } catch (Exception e) {
            }
        }
        return new Unit(kind);
    }

    /**
     * The role image packs MapController loads at startup, as bank type 3 (index 0/1/2).
     */
    private static final class RolePacks implements TileProvider {

        public ImageLoader getBank(int bankIndex, int resKey) {
            // Serves only bank type 3, keys 0..2. Every other request gets null.
            if (bankIndex != 3) {
                return null;
            }
            if (resKey == 0) {
                return MapController.roleSpritesLarge;
            } else if (resKey == 1) {
                return MapController.roleSpritesMedium;
            } else if (resKey == 2) {
                return MapController.roleSpritesSmall;
            }
            return null;
        }

        public int getResourceBase(int resType) {
            // Every resource type starts at index 0.
            return 0;
        }
    }
}
