/**
 * Burns out a cell and spreads fire across the 3x3 block around it in ten stages, one every 75 ms
 * of tick. dispatch empties the centre tile, refreshes shapes and redraw marks, and may set the
 * centre's bit in flags2. Each neighbour uses its own flags2 bit, from 1 for up-left to 256 for
 * down-right. Stages 1 to 5 ignite cells in a diagonal sweep from lower left to upper right, and
 * igniteCell spawns effects or new spreaders by tile type. Lit cells whose tile is open and lacks
 * flag 2 get variant 112 plus n until n reaches 5, which clears flag 2. While burning, markBlock
 * sets bit 2 on each cell's four sub-cells. The start cell is never ignited or blocked, and stage
 * 10 sets flag 8.
 */
public final class FireSpreader extends Entity {
    private byte stage;
    private int cellX;
    private int cellY;
    private int startX;
    private int startY;
    private int elapsed;
    private int flags2;

    public FireSpreader(int cellX, int cellY, int startX, int startY) {
        this.stage = 0;
        this.elapsed = 0;
        this.flags2 = 0;
        this.cellX = cellX;
        this.cellY = cellY;
        this.startX = startX;
        this.startY = startY;
    }

    public final void dispatch(Level level) {
        if (level.view.isInView(this.cellX, this.cellY)) {
            MusicPlayer.getInstance();
        }
        TileMap grid = level.grid;
        grid.setTileType(this.cellX, this.cellY, 0);
        grid.updateTileShape(this.cellX, this.cellY);
        grid.updateNeighbors(this.cellX, this.cellY);
        ScrollingMap view = level.view;
        view.markTile(this.cellX, this.cellY);
        view.markTile(this.cellX + 1, this.cellY);
        view.markTile(this.cellX, this.cellY + 1);
        view.markTile(this.cellX + 1, this.cellY + 1);
        if (TileMap.isOpenTile(grid.getTileType(this.cellX, this.cellY))
                && !grid.hasTileFlag(this.cellX, this.cellY, 2)
                && (this.startX != this.cellX || this.startY != this.cellY)) {
            this.flags2 |= 16;
        }
        this.markFlame(grid, this.cellX, this.cellY, 16, 0);
        super.dispatch(level);
    }

    private void igniteCell(Level level, int x, int y, int flagBit) {
        if (x == this.startX && y == this.startY) {
            return;
        }
        TileMap grid = level.grid;
        if (TileMap.isOpenTile(grid.getTileType(x, y))
                && !grid.hasTileFlag(x, y, 2)) {
            this.flags2 |= flagBit;
        }
        switch (grid.getTileType(x, y)) {
            case 24:
                level.addEntity(new Effect(x, y, 11), true);
                break;
            case 40:
                level.addEntity(new FireSpreader(x, y, this.startX, this.startY), true);
                break;
            case 56:
                level.addEntity(new Effect(x, y, 109), true);
                break;
        }
    }

    private final void markFlame(TileMap grid, int cellX, int cellY, int flagBit, int stageValue) {
        if ((this.flags2 & flagBit) != 0) {
            if (stageValue >= 5) {
                grid.clearTileFlag(cellX, cellY, 2);
            } else {
                grid.setTileVariant(cellX, cellY, 2, 112 + stageValue);
            }
        }
    }

    private void markBlock(TileMap grid, int cellX, int cellY) {
        if (cellX == this.startX && cellY == this.startY) {
            return;
        }
        grid.setBit(cellX * 2, cellY * 2, (byte)2);
        grid.setBit(cellX * 2 + 1, cellY * 2, (byte)2);
        grid.setBit(cellX * 2, cellY * 2 + 1, (byte)2);
        grid.setBit(cellX * 2 + 1, cellY * 2 + 1, (byte)2);
    }

    public final void tick(int dt, Level level) {
        this.elapsed += dt;
        ScrollingMap view = level.view;
        TileMap grid = level.grid;
        if ((byte)(this.elapsed / 75) > this.stage) {
            ++this.stage;
            if (this.stage >= 10) {
                this.setFlag(8);
            }
            switch (this.stage) {
                case 1:
                    this.igniteCell(level, this.cellX - 1, this.cellY + 1, 64);
                    this.markFlame(grid, this.cellX - 1, this.cellY + 1, 64, 0);
                    break;
                case 2:
                    this.markFlame(grid, this.cellX, this.cellY, 16, 1);
                    this.igniteCell(level, this.cellX - 1, this.cellY, 8);
                    this.markFlame(grid, this.cellX - 1, this.cellY, 8, 0);
                    this.igniteCell(level, this.cellX, this.cellY + 1, 128);
                    this.markFlame(grid, this.cellX, this.cellY + 1, 128, 0);
                    this.markFlame(grid, this.cellX - 1, this.cellY + 1, 64, 1);
                    break;
                case 3:
                    this.igniteCell(level, this.cellX - 1, this.cellY - 1, 1);
                    this.markFlame(grid, this.cellX - 1, this.cellY - 1, 1, 0);
                    this.igniteCell(level, this.cellX + 1, this.cellY + 1, 256);
                    this.markFlame(grid, this.cellX + 1, this.cellY + 1, 256, 0);
                    this.markFlame(grid, this.cellX - 1, this.cellY + 1, 64, 2);
                    this.markFlame(grid, this.cellX - 1, this.cellY, 8, 1);
                    this.markFlame(grid, this.cellX, this.cellY + 1, 128, 1);
                    break;
                case 4:
                    this.markFlame(grid, this.cellX, this.cellY, 16, 2);
                    this.igniteCell(level, this.cellX, this.cellY - 1, 2);
                    this.markFlame(grid, this.cellX, this.cellY - 1, 2, 0);
                    this.igniteCell(level, this.cellX + 1, this.cellY, 32);
                    this.markFlame(grid, this.cellX + 1, this.cellY, 32, 0);
                    this.markFlame(grid, this.cellX - 1, this.cellY + 1, 64, 3);
                    this.markFlame(grid, this.cellX - 1, this.cellY, 8, 2);
                    this.markFlame(grid, this.cellX, this.cellY + 1, 128, 2);
                    this.markFlame(grid, this.cellX - 1, this.cellY - 1, 1, 1);
                    this.markFlame(grid, this.cellX + 1, this.cellY + 1, 256, 1);
                    break;
                case 5:
                    this.igniteCell(level, this.cellX + 1, this.cellY - 1, 4);
                    this.markFlame(grid, this.cellX + 1, this.cellY - 1, 4, 0);
                    this.markFlame(grid, this.cellX - 1, this.cellY + 1, 64, 4);
                    this.markFlame(grid, this.cellX - 1, this.cellY, 8, 3);
                    this.markFlame(grid, this.cellX, this.cellY + 1, 128, 3);
                    this.markFlame(grid, this.cellX - 1, this.cellY - 1, 1, 2);
                    this.markFlame(grid, this.cellX + 1, this.cellY + 1, 256, 2);
                    this.markFlame(grid, this.cellX, this.cellY - 1, 2, 1);
                    this.markFlame(grid, this.cellX + 1, this.cellY, 32, 1);
                    break;
                case 6:
                    this.markFlame(grid, this.cellX, this.cellY, 16, 3);
                    this.markFlame(grid, this.cellX - 1, this.cellY + 1, 64, 5);
                    this.markFlame(grid, this.cellX - 1, this.cellY, 8, 4);
                    this.markFlame(grid, this.cellX, this.cellY + 1, 128, 4);
                    this.markFlame(grid, this.cellX - 1, this.cellY - 1, 1, 3);
                    this.markFlame(grid, this.cellX + 1, this.cellY + 1, 256, 3);
                    this.markFlame(grid, this.cellX, this.cellY - 1, 2, 2);
                    this.markFlame(grid, this.cellX + 1, this.cellY, 32, 2);
                    this.markFlame(grid, this.cellX + 1, this.cellY - 1, 4, 1);
                    break;
                case 7:
                    this.markFlame(grid, this.cellX - 1, this.cellY, 8, 5);
                    this.markFlame(grid, this.cellX, this.cellY + 1, 128, 5);
                    this.markFlame(grid, this.cellX - 1, this.cellY - 1, 1, 4);
                    this.markFlame(grid, this.cellX + 1, this.cellY + 1, 256, 4);
                    this.markFlame(grid, this.cellX, this.cellY - 1, 2, 3);
                    this.markFlame(grid, this.cellX + 1, this.cellY, 32, 3);
                    this.markFlame(grid, this.cellX + 1, this.cellY - 1, 4, 2);
                    break;
                case 8:
                    this.markFlame(grid, this.cellX, this.cellY, 16, 4);
                    this.markFlame(grid, this.cellX - 1, this.cellY - 1, 1, 5);
                    this.markFlame(grid, this.cellX + 1, this.cellY + 1, 256, 5);
                    this.markFlame(grid, this.cellX, this.cellY - 1, 2, 4);
                    this.markFlame(grid, this.cellX + 1, this.cellY, 32, 4);
                    this.markFlame(grid, this.cellX + 1, this.cellY - 1, 4, 3);
                    break;
                case 9:
                    this.markFlame(grid, this.cellX, this.cellY - 1, 2, 5);
                    this.markFlame(grid, this.cellX + 1, this.cellY, 32, 5);
                    this.markFlame(grid, this.cellX + 1, this.cellY - 1, 4, 4);
                    break;
                case 10:
                    this.markFlame(grid, this.cellX, this.cellY, 16, 5);
                    this.markFlame(grid, this.cellX + 1, this.cellY - 1, 4, 5);
                    break;
            }
            for (int i = -1; i <= 1; ++i) {
                for (int j = -1; j <= 1; ++j) {
                    view.markTile(this.cellX + i, this.cellY + j);
                }
            }
        }
        if (this.stage <= 7) {
            this.markBlock(grid, this.cellX, this.cellY);
        }
        if (this.stage >= 1 && this.stage <= 4) {
            this.markBlock(grid, this.cellX - 1, this.cellY + 1);
        }
        if (this.stage >= 2 && this.stage <= 5) {
            this.markBlock(grid, this.cellX - 1, this.cellY);
            this.markBlock(grid, this.cellX, this.cellY + 1);
        }
        if (this.stage >= 3 && this.stage <= 6) {
            this.markBlock(grid, this.cellX - 1, this.cellY - 1);
            this.markBlock(grid, this.cellX + 1, this.cellY + 1);
        }
        if (this.stage >= 4 && this.stage <= 7) {
            this.markBlock(grid, this.cellX, this.cellY - 1);
            this.markBlock(grid, this.cellX + 1, this.cellY);
        }
        if (this.stage >= 5 && this.stage <= 8) {
            this.markBlock(grid, this.cellX + 1, this.cellY - 1);
        }
    }
}
