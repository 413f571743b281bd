import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map viewport renderer and entity compositor. Implements a
 * wrapping ring-buffer tile scroller that avoids blitting
 * out-of-view tiles on each scroll step. Also owns the droplet
 * transition animation, the HUD status bar, and all sprite
 * drawing into the back buffer (via drawFrame).
 */
public final class ScrollingMap {
  /** Texture containing HUD digit glyphs and icons */
  private Image hudImage;
  /** Droplet sprite for the transition animation */
  public Image dropImage;
  /** Tileset texture atlas (block graphics) */
  private Image blocksImage;
  /** Entity sprite sheet (characters, enemies, items) */
  private Image charsImage;

  // Offscreen render target (ring buffer)
  /** Offscreen ring-buffer image */
  private Image buffer;
  /** Graphics context tied to the offscreen image */
  private Graphics bufferGraphics;
  // Map geometry in fixed-point
  private int mapWidthFixed, mapHeightFixed;
  /** Viewport output height in pixels */
  private int viewHeight;
  /** Viewport output width in pixels */
  private int viewWidth;

  // Viewport size in fixed-point
  private int viewWidthFixed, viewHeightFixed;
  // Visible tile counts (ceil of viewport / TILE_SIZE + 2)
  private int tilesVisibleY, tilesVisibleX;
  // Sub-tile pixel offsets for smooth scrolling
  private int subOffsetX, subOffsetY;
  // Previous frame scroll position
  private int lastCamX, lastCamY;
  // Top-left tile index of visible region
  private int originTileX, originTileY;
  // Ring buffer offset (in tiles)
  private int wrapX, wrapY;
  // Center offset margin in pixels
  private int marginX, marginY;
  // Pixel height of the HUD bar (0 = hidden)
  private int hudHeight;
  /** Left pad in pixels (centering when map < viewport) */
  private int padLeft;
  /** Bottom pad in pixels (centering when map < viewport) */
  private int padBottom;
  /** Right pad in pixels (centering when map < viewport) */
  private int padRight;
  /** Top pad in pixels (centering when map < viewport) */
  private int padTop;
  /** True when tiles were marked or the scroll position changed */
  private boolean dirty;
  /** True when a full-buffer redraw is needed (level start) */
  private boolean firstFrame = true;
  /** True when the entire viewport should be repainted */
  private boolean fullRedraw;
  /** Suspended flag -- when true, rendering is paused */
  private volatile boolean paused;
  /**
   * Whether the map has been initialized.
   * Guards against premature render() calls.
   */
  private volatile boolean ready;
  /**
   * Shutdown flag. Once true, render() returns immediately.
   */
  private volatile boolean stopped;
  /** Per-row bitmask of visible tiles (bit i = column i) */
  public long[] rowMasks;
  /** Previous frame's visibility masks (for dirty diffing) */
  private long[] rowMaskBase;
  /** Back-reference to the host canvas for repaint requests */
  private GameCanvas canvas;
  /** Reference to the active Level (grid + entities) */
  private Level gameState;
  /**
   * Whether the viewport layout changed and the next
   * centerOn() call must recompute the scroll position.
   */
  private boolean needsLayout;
  /** Requested scroll center X in 16.16 fixed-point */
  private int reqX;
  /** Requested scroll center Y in 16.16 fixed-point */
  private int reqY;
  /** Clamped scroll position X in pixels */
  private int camX;
  /** Clamped scroll position Y in pixels */
  private int camY;

  /** True when the view scrolls horizontally */
  private boolean scrollX;
  /** True when the view scrolls vertically */
  private boolean scrollY;
  /** Map width in tiles */
  private int mapWidth;
  /** Map height in tiles */
  private int mapHeight;
  // Previous HUD state (for dirty-region diffing)
  private boolean prevLivesIcon = false; // lives icon visible
  private boolean prevLivesShown = false; // lives digits visible
  private int prevLivesOnes = 0;
  private int prevLivesTens = 0;
  private boolean prevJumpsShown = false; // jumps digits visible
  private int prevJumpsOnes = 0;
  private int prevJumpsTens = 0;
  private boolean prevTimeShown = false; // energy time visible
  private int prevMinutes = 0;
  private int prevSecTens = 0;
  private int prevSecOnes = 0;
  private int prevTenths = 0;
  private int maxDigits = 1;

  /**
   * At 0x10000 or more render skips the map blit and shows only the wipe. Between 0 and 0x10000 it
   * narrows the clip, and at 0 it shows the full map area.
   */
  public int transitionScale = 0x10000;
  // Droplet camera animation
  public int progress = 0;

  /**
   * Droplet animation keyframes after the leading 0: source x,
   * source y, width, height, progress threshold of the next frame
   */
  private static final int[] frameTable = {
    0,
    0, 0, 76, 123, 4369,
    76, 0, 73, 123, 8738,
    149, 0, 66, 123, 13107,
    76, 0, 73, 123, 17476,
    0, 0, 76, 123, 21845,
    76, 0, 73, 123, 26214,
    149, 0, 66, 123, 45056,
    0, 123, 81, 120, 47240,
    81, 123, 60, 59, 50244,
    141, 123, 36, 37, 52428,
    177, 123, 24, 24, 54067,
    201, 123, 14, 13, 65535
  };
  /** Current keyframe index into frameTable */
  private int frameIndex = 0;
  /** Pre-computed spline constants (recalculated when the camera position changes) */
  private int spriteHalfW, travelX, negCurveX, curveX, halfWidth, halfHeight;
  /**
   * cachedCamX/cachedCamY start at -1, unlike any non-negative camera position, so the first
   * drawActor after setMapSize recomputes.
   */
  private int lerpX, lerpY, curveX2, curveY2, fixedX, curveY;
  private int cachedCamX = -1, cachedCamY = -1;

  public ScrollingMap(final GameCanvas canvas, final Level gameState) {
    this.canvas = canvas;
    this.gameState = gameState;
  }

  public final void dispose() {
    this.hudImage = null;
    this.dropImage = null;
    this.blocksImage = null;
    this.charsImage = null;
    this.buffer = null;
    this.rowMasks = null;
    this.bufferGraphics = null;
    this.rowMaskBase = null;
  }

  /**
   * Initialize scroller for a new map. Allocates buffers,
   * computes visible-tile counts and centering offsets.
   */
  public final void setMapSize(final int mapW, final int mapH) {
    // A new level restarts the droplet at the first keyframe, with every HUD element treated as
    // previously hidden.
    progress = 0;
    transitionScale = 0x10000;
    prevLivesIcon = false;
    prevLivesShown = false;
    prevLivesOnes = 0;
    prevLivesTens = 0;
    prevJumpsShown = false;
    prevJumpsOnes = 0;
    prevJumpsTens = 0;
    prevTimeShown = false;
    prevMinutes = 0;
    prevSecTens = 0;
    prevSecOnes = 0;
    prevTenths = 0;
    maxDigits = 1;
    frameIndex = 0;
    cachedCamX = -1;
    cachedCamY = -1;
    // Store map dimensions
    this.mapWidth = mapW;
    this.mapHeight = mapH;
    // Store map dimensions in fixed-point form
    this.mapWidthFixed = mapW * 65536;
    this.mapHeightFixed = mapH * 65536;
    // Maximum map width (64-bit mask constraint)
    if (mapW > 64) {
      // Each row's visibility is one long, so column indices must stay in 0..63.
      throw new Error("Level too big");
    }
    // Allocate row visibility bitmasks
    this.rowMasks = new long[mapH];
    this.rowMaskBase = new long[mapH];
    this.loadImages();
    this.viewWidth = 176;
    this.viewHeight = 220;
    int oldViewH = this.viewHeight;
    int oldViewW = this.viewWidth;

    // Convert viewport dimensions to fixed-point
    this.viewWidthFixed = toFixedTiles(this.viewWidth);
    this.viewHeightFixed = toFixedTiles(this.viewHeight);
    this.scrollX = true;
    this.scrollY = true;
    // Visible tile counts with 1-tile overscan on each axis
    this.tilesVisibleX = (this.viewWidth + 16 - 1) / 16 + 2;
    this.tilesVisibleY = (this.viewHeight + 16 - 1) / 16 + 2;
    // Never buffer more tiles than the map has; the origin clamps in centerOn would otherwise go
    // negative.
    if (this.tilesVisibleX > mapW) {
      this.tilesVisibleX = mapW;
    }
    if (this.tilesVisibleY > mapH) {
      this.tilesVisibleY = mapH;
    }
    // If the map fits inside the viewport, center it
    this.marginX = (oldViewW - this.viewWidth) / 2;
    this.marginY = (oldViewH - this.viewHeight) / 2;
    // A map that fits with an 8-pixel border on each side does not scroll and is centred instead.
    // Example: 10 tiles gives 160+16 <= 176, so marginX is 8 and viewWidth 160.
    if (mapW * 16 + 16 <= this.viewWidth) {
      this.scrollX = false;
      this.marginX += (this.viewWidth - mapW * 16) / 2;
      this.viewWidth = mapW * 16;
    }
    if (mapH * 16 + 16 <= this.viewHeight) {
      this.scrollY = false;
      this.marginY += (this.viewHeight - mapH * 16) / 2;
      this.viewHeight = mapH * 16;
    }
    // No HUD initially; force a full layout on the first scroll
    this.hudHeight = 0;
    this.padLeft = 0;
    this.padRight = 0;
    this.padTop = 0;
    this.padBottom = 0;
    // -1 origins make the next centerOn skip its early out and take the first-scroll path.
    this.originTileY = -1;
    this.originTileX = -1;
    this.firstFrame = true;
    this.fullRedraw = true;
    this.needsLayout = true;
    createBuffer();
    // ready is published under the same lock render() checks, and only after the buffer exists.
    synchronized (this) {
      this.ready = true;
    }
  }

  /**
   * Allocate the back buffer for off-screen tile rendering.
   */
  private void createBuffer() {
    releaseBuffer();
    // Minimum buffer dimensions
    if (this.tilesVisibleX == 0) {
      this.tilesVisibleX = 1;
    }
    if (this.tilesVisibleY == 0) {
      this.tilesVisibleY = 1;
    }
    // Load droplet image unless the transition finished
    if (!this.isFinished()) {
      this.dropImage = ImageCache.loadImage("/gfx/Drop.png");
    }
    // The full screen gives a 208x256 buffer.
    this.buffer = Image.createImage(this.tilesVisibleX * 16,
        this.tilesVisibleY * 16);
    this.bufferGraphics = this.buffer.getGraphics();
  }

  /**
   * Release the back buffer so GC can reclaim it.
   */
  private void releaseBuffer() {
    this.buffer = null;
    this.bufferGraphics = null;
    this.dropImage = null;
    // References are cleared before the gc so the old buffer can be reclaimed before the new one
    // is allocated.
    System.gc();
    Thread.yield();
  }

  /**
   * Full screen size. Unlike viewWidth/viewHeight it never shrinks for small maps or the HUD.
   */
  public final int getViewWidth() {
    return 176;
  }

  public final int getViewHeight() {
    return 220;
  }

  private static final int toTileIndex(int fixed) {
    // Converts tile-fixed (65536 per 16-pixel tile) to pixels, rounding down. Example: 0x18000
    // (1.5 tiles) gives 24. fixed*16 overflows past 2^27, about 2048 tiles.
    return fixed * 16 >> 16;
  }

  private static final int toTileCeil(int fixed) {
    // Same scale rounded up. Example: 0x10001 gives 17 pixels.
    return (fixed * 16 + 65535) >> 16;
  }

  private static final int toFixedTiles(int pixels) {
    // Pixels to tile-fixed. Example: 176 gives 0xB0000 (11 tiles) and 220 gives 0xDC000 (13.75
    // tiles).
    return (pixels << 16) / 16;
  }

  /** Whether the droplet transition has progressed far enough to show the map. */
  private boolean isFinished() {
    // 0xDDDD is about 0.87 of the full 0x10000 run. From then on drawSprites draws into the
    // buffer.
    return this.progress > 0xDDDD;
  }

  /**
   * Recompute cubic spline coefficients for the droplet
   * animation. Called whenever the camera position changes.
   */
  private void recomputeLayout() {
    int vw = this.getViewWidth();
    int vh = this.getViewHeight();
    // First phase: vertical fall down the screen centre
    this.spriteHalfW = FixedMath.toFixed(frameTable[4] / 2);
    this.halfWidth = FixedMath.toFixed(vw / 2);
    this.curveX = 3 * (FixedMath.toFixed(vh * 2 / 6) - this.spriteHalfW);
    this.negCurveX = -this.curveX;
    this.halfHeight = FixedMath.toFixed(vh / 2);
    this.travelX = this.halfHeight - this.spriteHalfW;
    this.fixedX = 0;
    // Second phase: curve from the screen centre towards
    // the camera position
    this.curveY = 3 * (FixedMath.toFixed(vh * 2 / 3) - this.halfHeight);
    // Phase two's x coefficients sum to toFixed(camX) - halfWidth, and its y coefficients to
    // toFixed(camY) - halfHeight. The droplet therefore leaves the screen centre and ends on the
    // camera point. (vw + 8*cam)/10 puts the x control point eight tenths of the way from the
    // centre towards it.
    this.curveX2 = 3 * (FixedMath.toFixed((vw + cachedCamX * 8) / 10) - this.halfWidth);
    this.curveY2 = 3 * (FixedMath.toFixed((vh + cachedCamY * 8) / 10) - this.halfHeight) - this.curveY;
    this.lerpX = FixedMath.toFixed(cachedCamX) - this.halfWidth - this.curveX2 - this.fixedX;
    this.lerpY = FixedMath.toFixed(cachedCamY) - this.halfHeight - this.curveY2 - this.curveY;
  }

  /**
   * Render a wipe transition. Draws gradient bands sweeping
   * upward, creating a "wipe to black" effect. The wipe
   * position is driven by progress.
   */
  private void drawWipe(final Graphics g) {
    // From 0xCCCC the screen is solid black. Below that, ey climbs from vh at progress 0 to 0 at
    // 0x6666 and on above the top, so the bands sweep off the screen.
    if (this.progress >= 0xCCCC) {
      g.setColor(0);
      g.fillRect(0, 0, this.getViewWidth(), this.getViewHeight());
      return;
    }
    int vh = this.getViewHeight();
    int vw = this.getViewWidth();
    int ey = vh - this.progress * vh * 2 / 0xCCCC;
    // Sixteen bands of vh/16 pixels (13 for 220) step from the light top colour down to black.
    int te = vh / 16;
    for (int di = 15; di >= 0; di--) {
      int ty = ey + te;
      if (ty >= 0) {
        if (di == 15) {
          g.setColor(0x7878B4);
          g.fillRect(0, 0, vw, ty);
        } else {
          // Band colour is (8*di, 8*di, 12*di). Example: di=14 gives 0x7070A8 and di=0 gives
          // black.
          int col = (8 * di << 16) | (8 * di << 8) | (12 * di);
          g.setColor(col);
          g.fillRect(0, ey, vw, te);
        }
      }
      ey = ty;
      if (ey >= vh) {
        break;
      }
    }
    if (ey < vh) {
      g.setColor(0);
      g.fillRect(0, ey, vw, vh - ey);
    }
  }

  /**
   * Draw the droplet sprite along a two-phase cubic curve:
   * first down the centre of the screen, then towards the
   * current camera position.
   */
  private void drawActor(final Graphics g) {
    if (this.camX != cachedCamX || this.camY != cachedCamY) {
      cachedCamX = this.camX;
      cachedCamY = this.camY;
      recomputeLayout();
    }
    // Advance keyframe when progress crosses the
    // current frame's threshold
    if (this.progress >= frameTable[frameIndex + 5]) {
      // Advances at most one keyframe per call, so a large jump in progress catches up over
      // several frames.
      this.frameIndex += 5;
    }
    int drawX = 0;
    int drawY = 0;
    // t2x rescales each half of progress to a 0..0x10000 parameter. Example: progress 0x4000 is
    // t=0.5 of phase one.
    if (this.progress < 0x8000) {
      int t2x = this.progress * 2;
      drawX = this.halfWidth;
      drawY = FixedMath.fixedMul(
          FixedMath.fixedMul(FixedMath.fixedMul(this.travelX, t2x) + this.negCurveX, t2x) + this.curveX, t2x)
          + this.spriteHalfW;
    } else {
      int t2x = (this.progress - 0x8000) * 2;
      drawX = FixedMath.fixedMul(
          FixedMath.fixedMul(FixedMath.fixedMul(this.lerpX, t2x) + this.curveX2, t2x) + this.fixedX, t2x)
          + this.halfWidth;
      drawY = FixedMath.fixedMul(
          FixedMath.fixedMul(FixedMath.fixedMul(this.lerpY, t2x) + this.curveY2, t2x) + this.curveY, t2x)
          + this.halfHeight;
    }
    // Vertical bobble until progress reaches 0x9C40
    int se = 0;
    if (this.progress < 0x9C40) {
      // Triangle wave of 0..8 pixels repeating every 16000 progress units. Example: progress 0
      // gives 8 and 8000 gives 0.
      se = Math.abs((this.progress % 0x3E80) / 1000 - 8);
    }
    int ww = frameTable[frameIndex + 3];
    int wh = frameTable[frameIndex + 4];
    int lx = FixedMath.toInt(drawX) - ww / 2;
    int ly = FixedMath.toInt(drawY) + se - wh / 2;
    // Clip to the currently selected frame's bounding box
    g.setClip(lx, ly, ww, wh);
    g.drawImage(this.dropImage, lx - frameTable[frameIndex + 1],
        ly - frameTable[frameIndex + 2], Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draw the HUD bar showing lives, jumps, and energy.
   * Uses dirty-region tracking to minimize draw calls:
   * each element is only redrawn when its value changes
   * or when forceAll is true.
   */
  private void drawHud(final Graphics g, final boolean forceAll) {
    boolean showHint = this.gameState.blinkOn;
    Gromit ch = this.gameState.gromit;
    int lives = ch.lives;
    boolean invuln = ch.isStunned();
    int jumps = ch.jumps;
    boolean eq = ch.isCoolingDown();
    int time = ch.getEnergy();
    int vh = this.getViewHeight();
    int vw = this.getViewWidth();
    int by = vh - this.hudHeight;
    // Pre-compute visibility flags (blink hint overrides)
    boolean showLivesIcon = lives > 0 || showHint;
    boolean showLives = (lives > 0 && !invuln) || showHint;
    boolean showJumps = !eq || showHint;
    boolean showTime = !eq || showHint;
    // Decompose values into individual digits
    int d1 = lives % 10;
    int d2 = (lives / 10) % 10;
    int d3 = jumps % 10;
    int d4 = (jumps / 10) % 10;
    // Energy is in milliseconds. Example: 125300 gives min 2, s2 0, s1 5 and t2 3.
    int min = time / 60000;
    int s2 = (time / 1000 % 60) / 10;
    int s1 = time / 1000 % 10;
    int t2 = time / 100 % 10;
    if (forceAll) {
      g.setClip(0, by, vw, this.hudHeight);
      g.setColor(0);
      g.fillRect(0, by, vw, this.hudHeight);
      g.setColor(0xFFFFFF);
      g.drawLine(0, by, vw - 1, by);
    }
    // Black stays set for the erase fills below.
    g.setColor(0);
    // --- Lives icon ---
    if (showLivesIcon) {
      if (forceAll || !this.prevLivesIcon) {
        // Source column is clip x minus draw x; 1-(-40) selects column 41.
        g.setClip(1, by + 2, 5, 6);
        g.drawImage(this.hudImage, -40, by + 2, Graphics.LEFT | Graphics.TOP);
      }
    } else if (!forceAll && this.prevLivesIcon) {
      g.setClip(0, by, vw, this.hudHeight);
      g.fillRect(1, by + 2, 5, 6);
    }

    // --- Lives digits (two digits: tens, ones) ---
    if (showLives) {
      if (forceAll || !this.prevLivesShown || this.prevLivesTens != d2) {
        g.setClip(7, by + 2, 4, 6);
        // Digit glyphs are 4 pixels wide side by side: digit d comes from source columns
        // d*4..d*4+3.
        g.drawImage(this.hudImage, 7 - d2 * 4, by + 2, Graphics.LEFT | Graphics.TOP);
      }
      if (forceAll || !this.prevLivesShown || this.prevLivesOnes != d1) {
        g.setClip(12, by + 2, 4, 6);
        g.drawImage(this.hudImage, 12 - d1 * 4, by + 2, Graphics.LEFT | Graphics.TOP);
      }
    } else if (!forceAll && this.prevLivesShown) {
      g.setClip(0, by, vw, this.hudHeight);
      g.fillRect(7, by + 2, 9, 6);
    }

    // --- Jumps icon ---
    if (forceAll) {
      g.setClip(18, by + 2, 5, 6);
      g.drawImage(this.hudImage, -28, by + 2, Graphics.LEFT | Graphics.TOP);
    }

    // --- Jumps digits (two digits) ---
    if (showJumps) {
      if (forceAll || !this.prevJumpsShown || this.prevJumpsTens != d4) {
        g.setClip(24, by + 2, 4, 6);
        g.drawImage(this.hudImage, 24 - d4 * 4, by + 2, Graphics.LEFT | Graphics.TOP);
      }
      if (forceAll || !this.prevJumpsShown || this.prevJumpsOnes != d3) {
        g.setClip(29, by + 2, 4, 6);
        g.drawImage(this.hudImage, 29 - d3 * 4, by + 2, Graphics.LEFT | Graphics.TOP);
      }
    } else if (!forceAll && this.prevJumpsShown) {
      g.setClip(0, by, vw, this.hudHeight);
      g.fillRect(24, by + 2, 9, 6);
    }

    // --- Energy quantity (minutes:seconds.tenths) ---
    if (showTime) {
      if (forceAll || !this.prevTimeShown || this.prevMinutes != min) {
        // Minutes are drawn right to left, one digit per pass
        int ndig = 0;
        int mv = min;
        do {
          int idx = vw - 24 - 5 * ndig;
          if (mv > 0 || ndig == 0) {
            g.setClip(idx - 10, by + 2, 4, 6);
            int tx = idx - (mv % 10) * 4;
            g.drawImage(this.hudImage, tx - 10, by + 2, Graphics.LEFT | Graphics.TOP);
          } else {
            // Erase the leading digits that no longer apply
            g.setClip(0, by, vw, this.hudHeight);
            g.fillRect(idx, by + 2, 4, 6);
          }
          mv /= 10;
          ndig++;
        } while (mv > 0 || ndig < this.maxDigits);
        // maxDigits only grows until setMapSize resets it.
        if (ndig > this.maxDigits) {
          this.maxDigits = ndig;
        }
      }
      // --- Time separators (two ':' characters) ---
      if (forceAll || !this.prevTimeShown) {
        // Both separators are one-pixel columns from source column 40.
        g.setClip(vw - 19 - 10, by + 2, 1, 6);
        g.drawImage(this.hudImage, vw - 19 - 40 - 10, by + 2, Graphics.LEFT | Graphics.TOP);
        g.setClip(vw - 7 - 10, by + 2, 1, 6);
        g.drawImage(this.hudImage, vw - 7 - 40 - 10, by + 2, Graphics.LEFT | Graphics.TOP);
      }
      if (forceAll || !this.prevTimeShown || this.prevSecTens != s2) {
        g.setClip(vw - 17 - 10, by + 2, 4, 6);
        g.drawImage(this.hudImage, vw - 17 - s2 * 4 - 10, by + 2, Graphics.LEFT | Graphics.TOP);
      }
      if (forceAll || !this.prevTimeShown || this.prevSecOnes != s1) {
        g.setClip(vw - 12 - 10, by + 2, 4, 6);
        g.drawImage(this.hudImage, vw - 12 - s1 * 4 - 10, by + 2, Graphics.LEFT | Graphics.TOP);
      }
      if (forceAll || !this.prevTimeShown || this.prevTenths != t2) {
        g.setClip(vw - 5 - 10, by + 2, 4, 6);
        g.drawImage(this.hudImage, vw - 5 - t2 * 4 - 10, by + 2, Graphics.LEFT | Graphics.TOP);
      }
    } else if (!forceAll && this.prevTimeShown) {
      g.setClip(0, by, vw, this.hudHeight);
      g.fillRect(vw - 19 - 5 * this.maxDigits, by + 2, this.maxDigits * 5 + 18, 6);
    }
    // Store current flags and values for next frame's diff
    this.prevLivesIcon = showLivesIcon;
    this.prevLivesShown = showLives;
    this.prevLivesOnes = d1;
    this.prevLivesTens = d2;
    this.prevJumpsShown = showJumps;
    this.prevJumpsOnes = d3;
    this.prevJumpsTens = d4;
    this.prevTimeShown = showTime;
    this.prevMinutes = min;
    this.prevSecTens = s2;
    this.prevSecOnes = s1;
    this.prevTenths = t2;
    // Bottom-right corner graphic
    g.setClip(169, 214, 7, 6);
    g.drawImage(this.hudImage, 183, 220, Graphics.RIGHT | Graphics.BOTTOM);
    // Restore full clip
    g.setClip(0, 0, 176, 220);
  }

  /**
   * Main composite: blit the off-screen buffer to the screen
   * (appropriately clipped for scrolling), draw the droplet
   * sprite, draw the HUD, and (if paused) draw the pause
   * text box.
   */
  public final void render(final Graphics g) {
    // Computed before the lock check, but firstFrame is cleared only once a frame is actually
    // drawn.
    boolean forceFull = this.firstFrame
        || this.transitionScale > 0;

    // Skip rendering if not ready or paused
    synchronized (this) {
      if (this.stopped || !this.ready || this.paused) {
        return;
      }
    }
    // -------------------------------------------------------
    // Full-screen clear for wipe phase or level start
    // -------------------------------------------------------
    if (forceFull) {
      this.firstFrame = false;
      // The wipe goes first so the buffer blit, droplet and HUD draw over it.
      this.drawWipe(g);
    }
    // Available area within the viewport (excluding pads)
    int availW = this.viewWidth - this.padLeft - this.padRight;
    int availH = this.viewHeight - this.padTop - this.padBottom;
    if (this.transitionScale > 0) {
      // -----------------------------------------------------
      // Transition in progress: scale the clipped region
      // to create a zoom in/out effect
      // -----------------------------------------------------
      if (this.transitionScale < 0x10000) {
        // The clip closes towards the camera point. Example: availW 176, camX 88, no margins and
        // scale 0x8000 give dx2 44 and a clip from x=44 to 132. As the scale nears 0x10000 the
        // clip narrows to nothing at camX.
        int dx2 = (this.camX - this.marginX - this.padLeft)
            * this.transitionScale / 0x10000 + this.padLeft;
        int dy2 = (this.camY - this.marginY - this.padTop)
            * this.transitionScale / 0x10000 + this.padTop;
        int ww = availW * this.transitionScale / 0x10000;
        int wh = availH * this.transitionScale / 0x10000;
        g.setClip(this.marginX + dx2, this.marginY + dy2, availW - ww,
            availH - wh);
      }
    } else {
      if (this.fullRedraw || forceFull) {
        this.fullRedraw = false;
        if (this.padLeft > 0) {
          g.setColor(0);
        }
        if (this.padRight > 0) {
          g.setColor(0);
        }
        if (this.padTop > 0) {
          g.setColor(0);
        }
        if (this.padBottom > 0) {
          g.setColor(0);
        }
      }
      g.setClip(this.marginX + this.padLeft, this.marginY + this.padTop,
          availW, availH);
    }
    // Blit the off-screen buffer to the clipped region
    // The buffer may use a ring-buffer layout when scrolling
    // wraps around, so we must draw up to 4 copies to handle
    // the wrap in both axis directions.
    if (this.transitionScale < 0x10000) {
      // Buffer column wrapX holds tile originTileX, so the image is shifted left by wrapX tiles
      // plus the sub-tile scroll in pixels. Buffer columns before wrapX hold the last tiles of the
      // window and are drawn again (tilesVisibleX - wrapX) tiles further right. Example: 13
      // columns and wrapX 3 put buffer columns 3..12 at 0..159 and columns 0..2 at 160..207. A
      // right or bottom pad moves the image back by that pad when there is no left or top pad.
      int baseX = this.marginX + this.padLeft
          - (this.padLeft > 0 ? 0 : this.padRight);
      int baseY = this.marginY + this.padTop
          - (this.padTop > 0 ? 0 : this.padBottom);
      // Primary blit (always drawn)
      g.drawImage(this.buffer,
          baseX - this.wrapX * 16 - toTileIndex(this.subOffsetX),
          baseY - this.wrapY * 16 - toTileIndex(this.subOffsetY),
          Graphics.LEFT | Graphics.TOP);
      // Wrapped segment (right side when wrapX > 0)
      if (this.wrapX > 0) {
        g.drawImage(this.buffer,
            baseX + (this.tilesVisibleX - this.wrapX) * 16
                - toTileIndex(this.subOffsetX),
            baseY - this.wrapY * 16 - toTileIndex(this.subOffsetY),
            Graphics.LEFT | Graphics.TOP);
      }
      // Wrapped segment (bottom when wrapY > 0)
      if (this.wrapY > 0) {
        g.drawImage(this.buffer,
            baseX - this.wrapX * 16 - toTileIndex(this.subOffsetX),
            baseY + (this.tilesVisibleY - this.wrapY) * 16
                - toTileIndex(this.subOffsetY),
            Graphics.LEFT | Graphics.TOP);
        // The fourth copy fills the corner where both wraps meet.
        if (this.wrapX > 0) {
          g.drawImage(this.buffer,
              baseX + (this.tilesVisibleX - this.wrapX) * 16
                  - toTileIndex(this.subOffsetX),
              baseY + (this.tilesVisibleY - this.wrapY) * 16
                  - toTileIndex(this.subOffsetY),
              Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    // Draw the droplet sprite
    if (this.progress < 0x10000) {
      drawActor(g);
    }
    // Draw the HUD bar
    if (this.hudHeight > 0) {
      // Always forced, so every HUD element is drawn each frame. The diff branches in drawHud run
      // only on an unforced call.
      drawHud(g, true);
    }

    // -------------------------------------------------------
    // Pause overlay: black box with the pause text
    // -------------------------------------------------------
    if (this.gameState.paused) {
      String str = Messages.getText(Messages.PAUSED);
      Font f = Font.getFont(
          Font.FACE_PROPORTIONAL,
          Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      // 10 pixels of padding around the text, box centred on the full screen.
      int tw = f.stringWidth(str) + 20;
      int th = f.getHeight() + 20;
      int tx = (this.getViewWidth() - tw) / 2;
      int ty = (this.getViewHeight() - th) / 2;
      g.setClip(tx, ty, tw, th);
      g.setFont(f);
      g.setColor(0x000000);
      g.fillRect(tx, ty, tw, th);
      g.setColor(0xFFFFFF);
      g.drawString(str, tx + 10, ty + 10, Graphics.LEFT | Graphics.TOP);
    }
  }

  /** Pause rendering (suspends frame generation). */
  public final void suspend() {
    synchronized (this) {
      this.paused = true;
    }
    if (this.isFinished()) {
      if (this.dropImage != null && this.progress >= 0x10000) {
        this.dropImage = null;
      }
      // Only rowMasks is cleared; rowMaskBase keeps the window for later filtering.
      for (int iy = 0; iy < this.mapHeight; iy++) {
        this.rowMasks[iy] = 0L;
      }
    }
  }

  /**
   * Mark a 16x16 pixel region (the grid cell) as dirty so
   * it will be re-blitted into the back buffer on the next
   * frame. Also marks the neighbor cells if the region
   * straddles a tile boundary.
   */
  public final void markRegion(final int worldX,
      final int worldY) {
    // Coordinates are tile-fixed and must lie inside the map; unlike markTile there is no range
    // check.
    int px = worldX;
    int py = worldY;
    int tx = px >> 16;
    int ty2 = py >> 16;
    // Build a 2-column mask (current + next tile)
    // when the entity straddles a tile boundary
    long c1;
    // Example: 0x28000 (2.5 tiles) marks columns 2 and 3 (mask 0b1100). In the last column only
    // that column is marked.
    if ((px & 0xFFFF) != 0 && tx < this.mapWidth - 1) {
      c1 = 3L << tx;
    } else {
      c1 = 1L << tx;
    }
    // Filter to currently visible tiles only
    this.rowMasks[ty2] |= (c1 & this.rowMaskBase[ty2]);
    // Cross-row mark: if entity is at a half-tile Y
    // position, the adjacent row also needs a redraw
    if ((py & 0xFFFF) != 0 && ty2 < this.mapHeight - 1) {
      this.rowMasks[ty2 + 1] |= (c1 & this.rowMaskBase[ty2 + 1]);
    }
    this.dirty = true;
  }

  /** Mark a single tile cell as dirty. */
  public final void markTile(final int cellX, final int cellY) {
    if (cellX < 0 || cellX >= this.mapWidth
        || cellY < 0 || cellY >= this.mapHeight) {
      return;
    }
    this.rowMasks[cellY] |= (1L << cellX) & this.rowMaskBase[cellY];
    this.dirty = true;
  }

  /** Set the HUD bar height from a 16.16 fixed-point value (0 = no HUD). */
  public final void setHudOffset(final int hudPx) {
    // Example: 0xA0000 gives a 10-pixel bar.
    this.hudHeight = hudPx >> 16;
    this.relayoutViewport();
  }

  /** Recompute viewport area after HUD size change. */
  private void relayoutViewport() {
    this.needsLayout = true;
    this.scrollY = true;
    // Only the map area shrinks; tilesVisibleY and the buffer keep the sizes from setMapSize.
    this.viewHeight = this.getViewHeight() - this.hudHeight;
    this.viewHeightFixed = toFixedTiles(this.viewHeight);
    // Any centring margin from setMapSize is dropped here and recomputed below only if the map
    // fits.
    this.marginY = 0;
    // If the resized viewport fits the whole map height
    // now, disable vertical scrolling
    if (this.mapHeight * 16 + 16 <= this.viewHeight) {
      this.scrollY = false;
      this.marginY = (this.viewHeight - this.mapHeight * 16) / 2;
      this.viewHeight = this.mapHeight * 16;
    }
  }

  /**
   * Scroll the map to center the viewport on (centerX, centerY).
   * Implements the ring-buffer wrapping strategy:
   * - Compute new scroll position (clamped to map bounds)
   * - If the tile-aligned origin hasn't changed: just update
   *   sub-tile offsets
   * - If the origin changed: mark only newly-visible tiles
   *   for redraw, wrapping around at buffer boundaries
   */
  public final void centerOn(final int centerX,
      final int centerY) {
    // Early out if the position hasn't changed
    if (this.originTileX != -1
        && this.originTileY != -1
        && centerX == this.reqX
        && centerY == this.reqY
        && !this.needsLayout) {
      return;
    }
    // A layout request is consumed by exactly one pass.
    this.needsLayout = false;
    this.reqX = centerX;
    this.reqY = centerY;
    int desX = 0;
    int desY = 0;
    // Reset padding for this frame
    this.padTop = 0;
    this.padRight = 0;
    this.padLeft = 0;
    this.padBottom = 0;
    // ----------------------------------------------------------
    // Compute clamped scroll position with padding
    // ----------------------------------------------------------
    if (this.scrollX) {
      // Set on every call that gets past the early out while this axis scrolls.
      this.fullRedraw = true;
      // Clamp to map edges (with half-tile pad)
      int minX = Math.max(0,
          Math.min(this.mapWidth * 16 + 16 - this.viewWidth,
              toTileIndex(centerX) + 8 - this.viewWidth / 2));
      // If viewport sticks out before map start, pad from left
      this.padLeft = Math.max(0, 8 - minX);
      // If viewport sticks out beyond map end, pad from right
      this.padRight = Math.max(0,
          minX + this.viewWidth - this.mapWidth * 16 - 8);
      // If map is narrower than viewport, scroll stays at 0
      if (this.mapWidthFixed < this.viewWidthFixed) {
        desX = 0;
      } else if (centerX < this.viewWidthFixed / 2) {
        // Camera hit left edge of map
        desX = 0;
      } else if (centerX >= this.mapWidthFixed - this.viewWidthFixed / 2) {
        // Camera hit right edge of map
        desX = this.mapWidthFixed - this.viewWidthFixed;
      } else {
        // Example: centre 20 tiles with an 11-tile view gives desX 14.5 tiles.
        desX = centerX - this.viewWidthFixed / 2;
      }
    }
    if (this.scrollY) {
      this.fullRedraw = true;
      // Clamp to map edges
      int minY = Math.max(0,
          Math.min(this.mapHeight * 16 + 16 - this.viewHeight,
              toTileIndex(centerY) + 8 - this.viewHeight / 2));
      // Top/bottom padding
      this.padTop = Math.max(0, 8 - minY);
      this.padBottom = Math.max(0,
          minY + this.viewHeight - this.mapHeight * 16 - 8);
      if (this.mapHeightFixed < this.viewHeightFixed) {
        desY = 0;
      } else if (centerY < this.viewHeightFixed / 2) {
        desY = 0;
      } else if (centerY >= this.mapHeightFixed - this.viewHeightFixed / 2) {
        desY = this.mapHeightFixed - this.viewHeightFixed;
      } else {
        desY = centerY - this.viewHeightFixed / 2;
      }
    }
    // Screen position of the requested center
    this.camX = this.marginX + this.padLeft
        + toTileIndex(centerX - desX);
    this.camY = this.marginY + this.padTop
        + toTileIndex(centerY - desY);
    // ----------------------------------------------------------
    // Ring-buffer tile origin update
    // ----------------------------------------------------------
    boolean forceFull = false;
    // Start from the previous origin
    int newOriginX = this.originTileX;
    int newOriginY = this.originTileY;
    if (this.originTileX == -1
        || this.originTileY == -1) {
      // First scroll: center origin on the scroll position
      newOriginX = this.scrollX
          ? (desX - ((this.tilesVisibleX << 16)
          - this.viewWidthFixed) / 2 + 32768) >> 16
          : 0;
      // Both axes use the same rounding, which centres the view in the buffer. With 13 buffered
      // and 11 visible columns there is one spare tile on each side. Example: desX 20.25 tiles
      // gives origin round(19.25) = 19.
      newOriginY = this.scrollY
          ? (desY - ((this.tilesVisibleY << 16)
          - this.viewHeightFixed) / 2 + 32768) >> 16
          : 0;
      // First scroll: wrap offsets keep their values, and because every visible tile is queued
      // through drawFrame's wrapped coordinates, any offset works.
      forceFull = true;
    } else {
      // Only shift origin if the scroll position
      // exited the buffered region
      if (this.scrollX) {
        // The origin moves only when desX leaves origin .. origin + tilesVisibleX - view width.
        // Smaller moves change nothing but subOffsetX.
        if (desX < this.originTileX << 16
            || desX > (this.originTileX + this.tilesVisibleX << 16)
            - this.viewWidthFixed) {
          // Re-center: scroll pos is at viewport center
          newOriginX = (desX - ((this.tilesVisibleX << 16)
              - this.viewWidthFixed) / 2 + 32768) >> 16;
        }
      }
      if (this.scrollY) {
        if (desY < this.originTileY << 16
            || desY > (this.originTileY + this.tilesVisibleY << 16)
            - this.viewHeightFixed) {
          newOriginY = (desY - ((this.tilesVisibleY << 16)
              - this.viewHeightFixed) / 2 + 32768) >> 16;
        }
      }
    }
    // Clamp origin to map bounds
    if (this.scrollX) {
      // Uses tilesVisible <= map size from setMapSize, so the upper clamp never goes below 0.
      if (newOriginX < 0) {
        newOriginX = 0;
      } else if (newOriginX + this.tilesVisibleX > this.mapWidth) {
        newOriginX = this.mapWidth - this.tilesVisibleX;
      }
    }
    if (this.scrollY) {
      if (newOriginY < 0) {
        newOriginY = 0;
      } else if (newOriginY + this.tilesVisibleY > this.mapHeight) {
        newOriginY = this.mapHeight - this.tilesVisibleY;
      }
    }
    // Incremental ring-buffer wrap
    // Instead of redrawing the whole buffer each time the
    // origin shifts, rotate the ring offset so only the
    // newly-visible columns/rows need to be drawn.
    if (!forceFull) {
      if (this.scrollX) {
        // Column delta in tiles
        int dxTile = newOriginX - this.originTileX;
        // Adding tilesVisibleX before % keeps the offset non-negative, because Java's % keeps the
        // dividend's sign. Example: wrapX 0, dxTile -1 and 13 columns give 12.
        if (dxTile > -this.tilesVisibleX
            && dxTile < this.tilesVisibleX) {
          this.wrapX = (this.wrapX + dxTile
              + this.tilesVisibleX) % this.tilesVisibleX;
        } else {
          // Delta too large: reset the ring offset
          this.wrapX = 0;
        }
      }
      if (this.scrollY) {
        // Row delta in tiles
        int dyTile = newOriginY - this.originTileY;
        if (dyTile > -this.tilesVisibleY
            && dyTile < this.tilesVisibleY) {
          this.wrapY = (this.wrapY + dyTile
              + this.tilesVisibleY) % this.tilesVisibleY;
        } else {
          this.wrapY = 0;
        }
      }
    }
    this.originTileX = newOriginX;
    this.originTileY = newOriginY;
    if (forceFull || this.scrollX || this.scrollY) {
      // Full recompute of row visibility masks
      long baseMask = (1L << this.tilesVisibleX) - 1
          << this.originTileX;
      // Rebuild all row masks: each row is either
      // visible (baseMask) or hidden (0)
      for (int iy = 0; iy < this.mapHeight; iy++) {
        // baseMask is ((1 << tilesVisibleX) - 1) << originTileX, since shifts bind looser than
        // minus. Example: 13 columns at origin 19 set bits 19..31.
        long rv = 0L;
        if (iy >= this.originTileY
            && iy < this.originTileY + this.tilesVisibleY) {
          rv = baseMask;
        }
        // A full pass queues every tile in the window. Otherwise only bits outside the previous
        // window are queued, and they replace any marks still pending on that row. Tiles still in
        // view stay in the buffer at their wrapped position.
        if (forceFull) {
          // Full recompute: overwrite both base and mask
          this.rowMasks[iy] = rv;
          this.rowMaskBase[iy] = rv;
        } else {
          // Incremental: only dirty newly-visible bits
          this.rowMasks[iy] = rv & ~this.rowMaskBase[iy];
          this.rowMaskBase[iy] = rv;
        }
      }
    }
    // Compute sub-tile pixel offsets for smooth scrolling
    this.subOffsetX = desX
        - (this.originTileX << 16);
    // The distance of the view edge from the buffer origin; render subtracts it in pixels.
    this.subOffsetY = desY
        - (this.originTileY << 16);
    if (forceFull || desX != this.lastCamX
        || desY != this.lastCamY) {
      this.dirty = true;
      this.lastCamX = desX;
      this.lastCamY = desY;
    }
  }

  /**
   * Test whether the fixed-point cell area at (colFixed,
   * rowFixed) overlaps any tile marked in the row masks.
   * Positions up to one tile before the map test the first
   * row/column; anything else out of bounds returns false.
   */
  public final boolean isMarked(final int colFixed,
      final int rowFixed) {
    // Out of horizontal bounds
    if (colFixed < -65536
        || colFixed >= this.mapWidth << 16) {
      return false;
    }
    long cm;
    // Up to one tile left of the map tests column 0. A fractional position tests the two columns
    // it spans unless it lies in the last column. Example: 0x18000 tests columns 1 and 2.
    if (colFixed < 0) {
      cm = 1L;
    } else if ((colFixed & 0xFFFF) != 0
        && colFixed <= (this.mapWidth - 1) << 16) {
      cm = 3L << (colFixed >> 16);
    } else {
      cm = 1L << (colFixed >> 16);
    }
    // Vertical bounds check and tile mask lookup
    if (rowFixed < -65536) {
      return false;
    }
    if (rowFixed >= this.mapHeight << 16) {
      return false;
    }
    if (rowFixed < 0) {
      // Above the map: test the top row
      if ((this.rowMasks[0] & cm) != 0) {
        return true;
      }
      return false;
    }
    if ((rowFixed & 0xFFFF) != 0
        && rowFixed <= (this.mapHeight - 1) << 16) {
      // Between tiles: check both rows
      if ((this.rowMasks[rowFixed >> 16] & cm) != 0) {
        return true;
      }
      if ((this.rowMasks[(rowFixed >> 16) + 1] & cm) != 0) {
        return true;
      }
      return false;
    }
    // Exactly on a tile boundary: single row
    if ((this.rowMasks[rowFixed >> 16] & cm) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Draw all visible tiles and entities into the back buffer.
   */
  public final void drawSprites() {
    if (!this.isFinished()) {
      return;
    }
    // The second grid pass runs after every sprite and the player, so whatever it draws covers
    // them.
    TileMap grid = this.gameState.grid;
    // First tile pass
    grid.drawRows(this, false);
    // Draw all entities
    Enumeration enumSprites = this.gameState.getSprites();
    while (enumSprites.hasMoreElements()) {
      Entity ne = (Entity) enumSprites.nextElement();
      ne.paint(this);
    }
    // Draw the player on top
    this.gameState.gromit.paint(this);
    // Second tile pass
    grid.drawRows(this, true);
  }

  public final void drawFrame(int frame, int worldX, int worldY) {
    // Decode frame index
    int sheetIdx = 0;
    // Example: 0x4B selects the 8-per-row sheet, frame 11, so column 3 and row 1 give srcX -48 and
    // srcY -16.
    int frameNum = frame & 0x3F;
    if ((frame & 0x40) == 0) {
      sheetIdx = 0;
    } else {
      sheetIdx = 1;
    }
    int tilesPerRow = sheetIdx == 1 ? 8 : 5;
    Image src = sheetIdx == 1 ? this.charsImage : this.blocksImage;
    // Convert world coords to
    // buffer-relative coordinates (ring-buffer aligned)
    int bx = (worldX + (this.tilesVisibleX + this.wrapX - this.originTileX << 16))
            % (this.tilesVisibleX << 16);
    // Both axes map a world position into the ring buffer. Example: worldX 20 tiles, origin 19,
    // wrapX 3 and 13 columns gives (20+13+3-19) mod 13 = 4, one column past wrapX. Adding
    // tilesVisible first keeps the sum non-negative for sprites near the window.
    int by = (worldY + (this.tilesVisibleY + this.wrapY - this.originTileY << 16))
            % (this.tilesVisibleY << 16);
    // Source offset of the frame within its sheet
    int srcX = -((frameNum % tilesPerRow) * 16);
    int srcY = -((frameNum / tilesPerRow) * 16);
    int dstX = 0;
    int dstY = 0;
    int clipW = 0;
    int clipH = 0;
    // Edge clipping: compute how much of the tile is visible
    if (worldX < this.originTileX << 16) {
      // Left edge clipped
      dstX = toTileCeil((this.originTileX << 16) - worldX);
      // Example: 0x4000 before the origin gives dstX 4 and a 12-pixel wide clip.
      clipW = -dstX;
    } else if (worldX > this.originTileX + this.tilesVisibleX - 1 << 16) {
      // Right edge clipped
      clipW = -toTileIndex(worldX - (this.originTileX + this.tilesVisibleX - 1 << 16));
    }
    if (worldY < this.originTileY << 16) {
      // Top edge clipped
      dstY = toTileCeil((this.originTileY << 16) - worldY);
      clipH = -dstY;
    } else if (worldY > this.originTileY + this.tilesVisibleY - 1 << 16) {
      // Bottom edge clipped
      clipH = -toTileIndex(worldY - (this.originTileY + this.tilesVisibleY - 1 << 16));
    }
    // --- Draw the tile at its ring-buffer position ---
    int rx = toTileIndex(bx);
    int ry = toTileIndex(by);
    this.bufferGraphics.setClip(rx + dstX, ry + dstY,
        16 + clipW, 16 + clipH);
    this.bufferGraphics.drawImage(src, rx + srcX, ry + srcY,
        Graphics.LEFT | Graphics.TOP);
    // --- Wrap X: if tile extends past right buffer edge, draw it again at left ---
    if (bx > this.tilesVisibleX - 1 << 16) {
      // rx is negative here. Example: a sprite starting 12 pixels into the last column gives -4,
      // so the part that spills past the buffer's right edge lands in column 0.
      rx = toTileIndex(bx - (this.tilesVisibleX << 16));
      ry = toTileIndex(by);
      this.bufferGraphics.setClip(rx + dstX, ry + dstY,
          16 + clipW, 16 + clipH);
      this.bufferGraphics.drawImage(src, rx + srcX, ry + srcY,
          Graphics.LEFT | Graphics.TOP);
    }
    // --- Wrap Y: if tile extends past bottom buffer edge, draw it again at top ---
    if (by > this.tilesVisibleY - 1 << 16) {
      rx = toTileIndex(bx);
      ry = toTileIndex(by - (this.tilesVisibleY << 16));
      this.bufferGraphics.setClip(rx + dstX, ry + dstY,
          16 + clipW, 16 + clipH);
      this.bufferGraphics.drawImage(src, rx + srcX, ry + srcY,
          Graphics.LEFT | Graphics.TOP);
      // --- Wrap corner: both X and Y wrapped ---
      if (bx > this.tilesVisibleX - 1 << 16) {
        rx = toTileIndex(bx - (this.tilesVisibleX << 16));
        ry = toTileIndex(by - (this.tilesVisibleY << 16));
        this.bufferGraphics.setClip(rx + dstX, ry + dstY,
            16 + clipW, 16 + clipH);
        this.bufferGraphics.drawImage(src, rx + srcX, ry + srcY,
            Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  /**
   * Request a repaint from the canvas. Only repaints if:
   * - The progress transition is active (droplet animation)
   * - The viewport is dirty (sprite or map change)
   * - Forced by special force flag
   */
  public final void requestRepaint(boolean forceRepaint) {
    synchronized (this) {
      // Any repaint request resumes rendering.
      this.paused = false;
    }
    // While progress is below 0x10000 frames keep coming for the droplet. serviceRepaints blocks
    // until the paint has run.
    if (this.progress < 0x10000 || this.dirty || forceRepaint) {
      this.canvas.frameReady = true;
      this.canvas.repaint();
      this.canvas.serviceRepaints();
    }
  }

  /**
   * Load all rendering images that are not loaded yet:
   * droplet, chars, blocks, HUD.
   */
  private void loadImages() {
    Runtime.getRuntime();
    // Only missing images load, so after dispose the next setMapSize reloads all four.
    if (this.dropImage == null) {
      this.dropImage = ImageCache.loadImage("/gfx/Drop.png");
    }
    if (this.charsImage == null) {
      this.charsImage = ImageCache.loadImage("/gfx/chars.png");
    }
    if (this.blocksImage == null) {
      this.blocksImage = ImageCache.loadImage("/gfx/blocks.png");
    }
    if (this.hudImage == null) {
      this.hudImage = ImageCache.loadImage("/gfx/HUD.png");
    }
  }

  /**
   * Check whether a tile position is within the tile-aligned
   * origin window of the ring buffer.
   */
  public final boolean isInView(final int tileX,
      final int tileY) {
    // Half-open window: origin .. origin + tilesVisible - 1.
    if (tileX >= this.originTileX
        && tileX < this.originTileX + this.tilesVisibleX
        && tileY >= this.originTileY
        && tileY < this.originTileY + this.tilesVisibleY) {
      return true;
    }
    return false;
  }
}
