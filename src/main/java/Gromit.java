/*

Gromit player object - responsible for tracking position,
direction of movement and facing, and for placing traps
on the tiles in front of him.

*/

public final class Gromit extends Entity {

    /** Position in 16.16 fixed-point tile coordinates */
    public int pixelX, pixelY;

    /** Movement vector directing player */
    private int velX, velY;

    // general status
    private int tileX, tileY; // current tile coords
    private int targetTileX, targetTileY; // target tile coords in front of where we are facing
    private int animFrame = 0; // animation frame for moving
    private int facing = 3; // remember which way we were heading while stationary
    private int moveDir = 0; // direction (DIR value) player is moving in, direction key pressed
    private boolean hopping = false; // moved recently, no trap placement yet
    private boolean blockedByHazard = false; // trap just placed, movement blocked
    private int hazardTimer = 0, blinkTimer = 0, deathTimer; // block delay after moving, start blink time, death animation timing
    private boolean visible = false, dead = false, alerted = false; // blink phase (drawn while false)/dying/active
    public int jumps = 0; // number of trigger pulls
    public int lives = 0; // taken from the level's collectible count
    private int cooldown = 0, stunTimer = 0;
    private int energy = 0;

public Gromit(int tx, int ty) {
    // A target of -1 means no move has started yet.
    tileX=tx; tileY=ty; targetTileX=-1; targetTileY=-1;
    // Tile to 16.16: tile 3 becomes 196608.
    pixelX=tx<<16; pixelY=ty<<16; velX=0; velY=0;
}


private static boolean isWalkable(Level level, int tx, int ty) { // convenience function
    return TileMap.isWalkable(level.grid.getTileType(tx,ty));
}


// act on a tile of type 56 or 72 in front of Gromit
private void tryPlaceTrap(Level level, int tx, int ty, int dir) {
    final TileMap grid = level.grid; int tile1,tile2;
    // Only tiles of type 56 or 72 are acted on; any other tile is left alone.
    if ((tile1=grid.getTileType(tx,ty)) == 56 || tile1 == 72) {
        int nx=tx+DIR_DX[dir], ny=ty+DIR_DY[dir];
        // nx, ny is the tile one step past the target, in the facing direction.
        if (!TileMap.isNonEmpty(tile2=grid.getTileType(nx, ny))) {
            // tile beyond is empty
            Walker trap = null;
            switch (tile1) {
                case 56: trap = new Walker(tx, ty, dir, false);
                    blockedByHazard = true; hazardTimer = 150;
                    break;
                case 72: trap = new Walker(tx, ty, dir, true);
                    blockedByHazard = true; hazardTimer = 150;
                    break;
            }
            level.addEntity( trap, true );
            MusicPlayer.getInstance();
        } else if (tile2 == 40) {
            switch (tile1) {
                case 56: level.addEntity( new Effect(tx, ty, 109), true );
                    blockedByHazard = true; hazardTimer = 150;
                    break;
                case 72: level.addEntity( new Walker(tx, ty, dir, true), true );
                    blockedByHazard = true; hazardTimer = 150;
                    break;
            }
            // When the tile beyond is type 40, fire also starts there.
            level.addEntity( new FireSpreader(nx, ny, tx, ty), true );
        } else if (tile1 == 56) {
            level.addEntity( new Effect(tx, ty, 109), true );
        }
    }
}


// reset state when re-added to entity pool
public final void dispatch(Level level) {
    // lives is copied from collectibleCount, so this must run after the level has counted them.
    lives = level.collectibleCount;
    alerted = false; visible = true; blinkTimer = 2000; energy = 0;
}


// update position and check for key input
public final void tick(int ms, Level level) {
    if (stunTimer > 0) { stunTimer -= ms; if (stunTimer < 0) stunTimer = 0; }
    if (cooldown > 0) { cooldown -= ms; if (cooldown < 0) cooldown = 0; }

    if (dead) {
        // play death animation
        deathTimer -= ms;
        if (deathTimer > 0) {
            // Cycles facing through 1 to 4 every 75 ms, about 13 steps over the 1000 ms death
            // timer.
            final int f = ((deathTimer/75)&0x03)+1;
            if (f != facing) {
                level.view.markTile(tileX, tileY); level.view.markTile(targetTileX, targetTileY);
            }
            facing = f; return;
        } else { // flag for removal next time
            // Sets flag 8 and clears flag 2, the bits Level.removeDead reads.
            setFlag(8); clearFlag(2);
            level.view.markTile(tileX, tileY); level.view.markTile(targetTileX, targetTileY);
            return;
        }
    }

    // Energy counts playing time in ms until the level ends; trigger takes 10000 from it.
    if (alerted && !level.timerRunning) energy += ms;

    // blink while the start grace period runs
    if (alerted) {
        // With blinkTimer at 2000, visible flips every 150 ms for 2 s, and lateUpdate ignores
        // collisions until it reaches 0.
        if (blinkTimer > 0) {
            blinkTimer -= ms;
            boolean b = (((blinkTimer/150)&0x01)==0);
            if (b != visible) {
                level.view.markTile(tileX, tileY); level.view.markTile(targetTileX, targetTileY);
                visible = b;
            }
        } else if (visible) {
            level.view.markTile(tileX, tileY); level.view.markTile(targetTileX, targetTileY); visible = false;
        }
    }

    int d=0;
    // Keys are read only while active and before the level ends; otherwise d stays 0 and Gromit
    // can only finish a move.
    if (alerted && !level.started && !level.timerRunning)
        d = level.game.gameScreen.pressedKey;

    // update position based on velocity vector
    if (moveDir == 0) {
        animFrame = 0; // stationary animation frame
        if (hazardTimer > 0) { // release the block once its delay runs out
            hazardTimer -= ms;
            // Releasing the key clears both blocks at once instead of waiting here.
            if (hazardTimer <= 0) { hopping = false; blockedByHazard = false; }
        }

        if (d != 0) {
            // pressing key - figure out what direction to move in
            if (facing != d) { level.view.markTile(tileX,tileY); facing = d; }
            if (isWalkable(level, tileX+DIR_DX[d], tileY+DIR_DY[d]) && !blockedByHazard) {
                // tile in front is walkable - set movement dir
                moveDir = d; velX = Walker.GROMIT_SPEED*DIR_DX[moveDir]; velY = Walker.GROMIT_SPEED*DIR_DY[moveDir];
                targetTileX = tileX+DIR_DX[moveDir]; targetTileY = tileY+DIR_DY[moveDir];
            } else if (!hopping) {
                tryPlaceTrap(level, tileX+DIR_DX[d], tileY+DIR_DY[d], facing);
            }
        } else { hopping = false; blockedByHazard = false; }
    } else {
        // continue
        pixelX+=velX*ms; pixelY+=velY*ms; level.view.markTile(tileX,tileY);
        level.view.markTile(targetTileX, targetTileY);
        // While moving, hopping stays true and hazardTimer is held at 150, so trap placement waits
        // 150 ms after stopping.
        animFrame = (animFrame+ms)%600; hopping = true; hazardTimer = 150;

        // check if reached destination
        if ((((targetTileX<<16) - pixelX)*DIR_DX[moveDir] +
                ((targetTileY<<16) - pixelY)*DIR_DY[moveDir]) <= 0) {
            // The check above counts any overshoot as arrival.
            tileX = targetTileX; tileY = targetTileY;

            // Carrying on leaves the overshoot in pixelX and pixelY rather than snapping to the
            // tile.
            if (d == moveDir && isWalkable(level, tileX+DIR_DX[moveDir], tileY+DIR_DY[moveDir])) {
                // continue moving to next tile in front without loss of momentum
                targetTileX=tileX+DIR_DX[moveDir]; targetTileY=tileY+DIR_DY[moveDir];
            } else {
                // fix upper-left corner and drop velocity
                pixelX=tileX<<16; pixelY=tileY<<16; velX=0; velY=0; moveDir=0;
            }
        } else if (d == rotateDirection(moveDir, 2) && isWalkable(level, tileX, tileY)) {
            // reverse direction mid-move
            moveDir=(facing=rotateDirection(moveDir,2)); velX=Walker.GROMIT_SPEED*DIR_DX[moveDir];
            // Gromit's tile becomes the one he was heading to and the target becomes the one he
            // left, which is why that tile's walkability was checked.
            velY=Walker.GROMIT_SPEED*DIR_DY[moveDir]; tileX=targetTileX;
            tileY=targetTileY; targetTileX=tileX+DIR_DX[moveDir]; targetTileY=tileY+DIR_DY[moveDir];
        }
    }

    // mark Gromit's area in the collision grid
    level.grid.setBitArea(pixelX, pixelY, (byte) 8);
}


// draw Gromit
public final void paint(ScrollingMap v) {
    // Frame is 64 + (facing-1)*4 + animFrame/150, so facing 1 to 4 and animFrame below 600 give
    // frames 64 to 79; drawn only while visible is false.
    if (!visible && v.isMarked(pixelX, pixelY))
        v.drawFrame(64 + (((facing-1)*4) + (animFrame / 150)), pixelX, pixelY);
}


// die when Gromit's area touches bits 2 or 4 of the collision grid
public final void lateUpdate(Level l) {
    // Mask 6 tests bits 2 and 4, leaving Gromit's own bit 8 out; death ends the level as a
    // failure.
    if (!dead && blinkTimer <= 0 && l.grid.testBitsArea(pixelX, pixelY, (byte) 6, false)) {
        dead = true; deathTimer = 1000; l.end(false);
    }
}


public final void activate() { alerted = true; }
public final void stun() { stunTimer = 1000; lives--; MusicPlayer.getInstance(); }
/**
 * Energy may drop below zero here; getEnergy reports that as 0.
 */
public final void trigger() { energy -= 10000; cooldown = 1000; jumps++; MusicPlayer.getInstance(); }
public final boolean isStunned() { return (stunTimer > 0); }
public final boolean isCoolingDown() { return (cooldown > 0); }
public final int getEnergy() { return (energy >= 0 ? energy : 0); }
/**
 * A level with no collectibles gives Gromit zero lives, which already counts as out.
 */
public final boolean isOutOfLives() { return (lives <= 0); }

}
