/**
 * Keeps a grid of tiles packed into ints plus a finer collision bitmask, and draws them through a
 * ScrollingMap. Each int holds the tile type in bits 0-6 and three drawable layers, each a 7-bit
 * frame with a presence flag above it: layer 0 at bits 7-14, layer 1 at 15-22 and layer 2 at
 * 23-30. dispatch fills layer 0 for each tile, from the type or, for empty tiles, from the edge
 * neighbours, and updateTileShape and updateNeighbors recompute those shapes after changes. The
 * bitmask has two cells per tile on each axis and is addressed in 16.16 coordinates by the Area
 * methods. tick separately eases a 16.16 scroll value and passes it to the view as a HUD offset.
 */
public final class TileMap extends Entity {
    /**
     * 16.16 fixed point; it starts at 9.0 and becomes 0 once the level's timer runs.
     */
    private int targetScroll;
    private int currentScroll;
    /**
     * Row-major, width * height ints in the packed layout.
     */
    private int[] tiles;
    private int tileCount;
    private int width;
    private int height;
    /**
     * Four bits per cell and eight cells per int; cells are half a tile on each axis.
     */
    private int[] bitmask;
    private int bitmaskLength;
    private int bitWidth;
    private int bitHeight;

    /**
     * Empty means bits 2 and 3 are clear, as in 0, 1, 2, 3 or 16; such tiles get a shape on layer
     * 0.
     */
    private static boolean isEmptyTile(int tileType) {
        return (tileType & 12) == 0;
    }

    /**
     * Bit 3 is set, as in 8, 24, 40, 56 and 72, the types dispatch gives frames to.
     */
    private static boolean isEdgeTile(int tileType) {
        return (tileType & 8) != 0;
    }

    public static final boolean isOpenTile(int tileType) {
        return tileType == 0 || tileType == 2;
    }

    public static final boolean isNonEmpty(int tileType) {
        return tileType != 0;
    }

    /**
     * True for 0 and for any odd type.
     */
    public static final boolean isWalkable(int tileType) {
        return tileType == 0 || (tileType & 1) != 0;
    }

    public static final boolean isZeroTile(int tileType) {
        return tileType == 0;
    }

    private boolean getBit(int x, int y, byte mask) {
        if (x >= 0 && y >= 0 && x < this.bitWidth && y < this.bitHeight) {
            // Cell n starts at bit 4n, that is in int n / 8 at shift 4 * (n % 8); for example cell
            // (3, 1) with bitWidth 20 is n 23, in int 2 at shift 28. Cells outside the grid read
            // as false, and setBit ignores them.
            int bitIndex = y * this.bitWidth + x << 2;
            return (this.bitmask[bitIndex >> 5] >> (bitIndex & 31) & mask) != 0;
        } else {
            return false;
        }
    }

    public final void setBit(int x, int y, byte mask) {
        if (x >= 0 && y >= 0 && x < this.bitWidth && y < this.bitHeight) {
            int bitIndex = y * this.bitWidth + x << 2;
            this.bitmask[bitIndex >> 5] |= mask << (bitIndex & 31);
        }

    }

    public final void setBitArea(int x, int y, byte mask) {
        // Converts 16.16 coordinates to half-tile cells, rounded to the nearest: 1.3 tiles is
        // 85197, and (85197 + 16384) >> 15 = 3. The 2 by 2 block it marks covers one tile's area.
        x = x + 16384 >> 15;
        y = y + 16384 >> 15;
        this.setBit(x, y, mask);
        this.setBit(x + 1, y, mask);
        this.setBit(x, y + 1, mask);
        this.setBit(x + 1, y + 1, mask);
    }

    public final boolean testBits(int x, int y, byte mask, boolean anySet) {
        // anySet asks whether any of the four cells has a mask bit; otherwise all four must have
        // one.
        if (anySet) {
            return this.getBit(x, y, mask) || this.getBit(x + 1, y, mask) || this.getBit(x, y + 1, mask) || this.getBit(x + 1, y + 1, mask);
        } else {
            return this.getBit(x, y, mask) && this.getBit(x + 1, y, mask) && this.getBit(x, y + 1, mask) && this.getBit(x + 1, y + 1, mask);
        }
    }

    public final boolean testBitsArea(int x, int y, byte mask, boolean anySet) {
        x = x + 16384 >> 15;
        y = y + 16384 >> 15;
        return this.testBits(x, y, mask, anySet);
    }

    public final void clearBits() {
        for(int i = 0; i < this.bitmaskLength; ++i) {
            this.bitmask[i] = 0;
        }

    }

    public final int getTileType(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
            int tileIndex = y * this.width + x;
            return this.tiles[tileIndex] & 127;
        } else {
            // Off-map reads return 8, an edge type, so callers see an edge tile beyond the map.
            return 8;
        }
    }

    public final void setTileType(int x, int y, int tileType) {
        int tileIndex = y * this.width + x;
        // Replaces bits 0-6 only, so all three layers are kept.
        this.tiles[tileIndex] = this.tiles[tileIndex] & -128 | tileType;
    }

    /**
     * layer is 0-2. The value's presence flag is set together with it.
     */
    public final void setTileVariant(int x, int y, int layer, int value) {
        int tileIndex = y * this.width + x;
        int shift = 7 + layer * 8;
        this.tiles[tileIndex] = this.tiles[tileIndex] & ~(127 << shift) | (value | 128) << shift;
    }

    public final void clearTileFlag(int x, int y, int layer) {
        int tileIndex = y * this.width + x;
        // Clears only the presence flag at bit 14 + 8 * layer; the frame value stays, but drawRows
        // skips it.
        this.tiles[tileIndex] = this.tiles[tileIndex] & ~(128 << 7 + layer * 8);
    }

    public final boolean hasTileFlag(int x, int y, int layer) {
        int tileIndex = y * this.width + x;
        return (this.tiles[tileIndex] & 1 << 14 + layer * 8) != 0;
    }

    /**
     * The right, lower and lower-right tiles read (x, y) as their left, upper or upper-left
     * neighbour in computeShapeBits, so their shapes are recomputed after it changes.
     */
    public final void updateNeighbors(int x, int y) {
        boolean hasRightNeighbor = x < this.width - 1;
        boolean hasBottomNeighbor = y < this.height - 1;
        if (hasRightNeighbor) {
            this.updateTileShape(x + 1, y);
        }

        if (hasBottomNeighbor) {
            this.updateTileShape(x, y + 1);
        }

        if (hasRightNeighbor && hasBottomNeighbor) {
            this.updateTileShape(x + 1, y + 1);
        }

    }

    public final void updateTileShape(int x, int y) {
        // Non-empty tiles keep the layer-0 frame dispatch gave them.
        if (isEmptyTile(this.getTileType(x, y))) {
            this.setTileVariant(x, y, 0, this.computeShapeBits(x, y));
        }

    }

    // picks a shape from the edge tiles to the left, upper left and above
    private int computeShapeBits(int x, int y) {
        int shapeIndex = 0;
        byte neighborMask = 0;
        // Reads raw tiles and checks x and y against 0, so a tile in row 0 or column 0 just gets
        // fewer bits.
        if (x != 0 && isEdgeTile(this.tiles[y * this.width + x - 1] & 127)) {
            neighborMask = 1;
        }

        if (x != 0 && y > 0 && isEdgeTile(this.tiles[(y - 1) * this.width + x - 1] & 127)) {
            neighborMask |= 2;
        }

        if (y > 0 && isEdgeTile(this.tiles[(y - 1) * this.width + x] & 127)) {
            neighborMask |= 4;
        }

        // The upper left alone gives 1, the left gives 2, the tile above gives 3, and left plus
        // above give 4; with no edge the shape is 0, and the upper left matters only when it is
        // alone.
        switch(neighborMask) {
            case 1:
            case 3:
                shapeIndex += 2;
                break;
            case 2:
                ++shapeIndex;
                break;
            case 4:
            case 6:
                shapeIndex += 3;
                break;
            case 5:
            case 7:
                shapeIndex += 4;
        }

        return shapeIndex;
    }

    public TileMap(int mapWidth, int mapHeight) {
        this.tileCount = mapWidth * mapHeight;
        this.tiles = new int[this.tileCount];

        for(int i = 0; i < this.tileCount; ++i) {
            this.tiles[i] = 0;
        }

        this.width = mapWidth;
        this.height = mapHeight;
        this.bitWidth = mapWidth * 2;
        this.bitHeight = mapHeight * 2;
        // Ints needed at eight cells each, rounded up: a 10 by 8 map has 20 * 16 = 320 cells and
        // needs 40 ints.
        this.bitmaskLength = (this.bitWidth * this.bitHeight + 7) / 8;
        this.bitmask = new int[this.bitmaskLength];
        this.clearBits();
        this.currentScroll = 0;
        // 9.0 in 16.16, the start value that tick eases toward 0.
        this.targetScroll = 589824;
    }

    public final void dispatch(Level level) {
        int x = 0;
        int y = 0;

        for(int i = 0; i < this.tileCount; ++i) {
            int tileType;
            if (isEmptyTile(tileType = this.tiles[i])) {
                // An empty tile gets its neighbour shape as the layer-0 frame, together with its
                // flag.
                this.tiles[i] |= (this.computeShapeBits(x, y) | 128) << 7;
            } else {
                switch(tileType) {
                    // Each constant is the layer-0 flag 16384 plus frame << 7: type 8 gets frame 9
                    // when another 8 lies directly below and 8 otherwise, 24 gets 10, 40 gets 5,
                    // 56 gets 6 and 72 gets 7; other types get no layer-0 frame.
                    case 8:
                        if (i + this.width < this.tileCount && this.tiles[i + this.width] == 8) {
                            this.tiles[i] |= 17536;
                        } else {
                            this.tiles[i] |= 17408;
                        }
                        break;
                    case 24:
                        this.tiles[i] |= 17664;
                        break;
                    case 40:
                        this.tiles[i] |= 17024;
                        break;
                    case 56:
                        this.tiles[i] |= 17152;
                        break;
                    case 72:
                        this.tiles[i] |= 17280;
                }
            }

            // x and y track the column and row of i for computeShapeBits.
            ++x;
            if (x == this.width) {
                x = 0;
                ++y;
            }
        }

    }

    /**
     * Moves 1048 * ms toward the target per call, without overshooting. It marks the level
     * dirty only when the integer part changes. With ms 20, going from 9.0 to 0 takes 29
     * calls.
     */
    public final void tick(int ms, Level level) {
        ScrollingMap sm = level.view;
        // Once the level's timer runs the target is 0, and nothing else in this class sets it
        // again.
        if (level.timerRunning) {
            this.targetScroll = 0;
        }

        int newScroll = this.currentScroll;
        if (this.currentScroll != this.targetScroll) {
            if (this.targetScroll > this.currentScroll) {
                newScroll = this.currentScroll + 1048 * ms;
                if (newScroll >= this.targetScroll) {
                    newScroll = this.targetScroll;
                }
            } else {
                newScroll = this.currentScroll - 1048 * ms;
                if (newScroll <= this.targetScroll) {
                    newScroll = this.targetScroll;
                }
            }
        }

        if ((newScroll >> 16) != (this.currentScroll >> 16)) {
            level.markDirty();
            sm.setHudOffset(newScroll);
        }

        currentScroll = newScroll;
    }

    /**
     * rowMasks holds one long per row, and bit x marks column x. topLayer draws only layer 2.
     * Otherwise layer 1 is drawn after layer 0, over it.
     */
    public final void drawRows(ScrollingMap sm, boolean topLayer) {
        long[] rowMasks = sm.rowMasks;

        for(int y = 0; y < this.height; ++y) {
            // Rows with no flagged column are skipped whole; a long has 64 bits, so only columns 0
            // to 63 can be drawn.
            if (rowMasks[y] != 0L) {
                int gridY = y << 16;
                long mask = 1L;
                int baseIndex = y * this.width;

                for(int x = 0; x < this.width; ++x) {
                    if ((rowMasks[y] & mask) != 0L) {
                        int tileData = this.tiles[baseIndex + x];
                        if (topLayer) {
                            if ((tileData & 1073741824) != 0) {
                                // Each layer's frame is the 7 bits above its start (>> 23, >> 7
                                // and >> 15 for layers 2, 0 and 1), and positions are passed in
                                // 16.16 tile units.
                                sm.drawFrame(tileData >> 23 & 127, x << 16, gridY);
                            }
                        } else {
                            if ((tileData & 16384) != 0) {
                                sm.drawFrame(tileData >> 7 & 127, x << 16, gridY);
                            }

                            if ((tileData & 4194304) != 0) {
                                sm.drawFrame(tileData >> 15 & 127, x << 16, gridY);
                            }
                        }
                    }

                    mask <<= 1;
                }
            }
        }

    }
}
