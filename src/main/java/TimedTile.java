/**
 * Applies a single tile change on its first tick, then does nothing more. If flag 8 is set and
 * tileType is positive, it clears flag tileType at (posX, posY); otherwise it sets that variant to
 * amount. Either way, it then marks the tile for redraw.
 */
public abstract class TimedTile extends Entity {

    public int amount;
    public int tileType;
    public int posX;
    public int posY;
    public boolean pending;

    public TimedTile(int posX, int posY, int amount, int tileType) {
        this.tileType = tileType;
        this.amount = amount;
        this.posX = posX;
        this.posY = posY;
        pending = true;
    }

    public void tick(int dt, Level level) {
        if (pending) {
            if ((flags & 8) != 0) {
                if (tileType > 0) {
                    level.grid.clearTileFlag(posX, posY, tileType);
                }
            } else {
                level.grid.setTileVariant(posX, posY, tileType, amount);
            }
            level.view.markTile(posX, posY);
            pending = false;
        }
    }
}
