import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

// loads and manages level data
public final class Level {
    // state flags / counters
    public volatile boolean finished = false;
    public boolean started = false;
    private boolean dirty = false; // tells the view it needs a repaint
    public ScrollingMap view; // contains the map to be shown on-screen
    public GameCanvas game; // owning canvas
    private Random random;

    // shared blink phase
    private int blinkTicks = 0;
    public boolean blinkOn = false;

    // entity lists
    private Vector entities = new Vector(); // every entity in the level, ticked each pass
    private Vector lateUpdaters = new Vector(); // entities checked after the tick pass
    private Vector sprites = new Vector(); // entities handed out through getSprites()

    // special level members
    public TileMap grid = null;
    public Gromit gromit = null;
    public int collectibleCount = 0;

    public volatile boolean paused = false;
    public volatile boolean timerRunning = false; // level has ended, the end meter ramps up
    private int transitionMeter = 0;
    public int outcome = 0; // how the level ended: 0 not yet, 1 success, 2 failure
    public int endTime = 0; // Gromit's elapsed time when the level ended
    private int progress = 0; // start level transition


public Level(GameCanvas game) {
    this.game = game; // pass in main drawing object
    view = new ScrollingMap(game, this); // set up to fill space in main drawing object
}


// releases level resources
public final void dispose() {
    // After dispose the lists are null, so reset must run before this level is used again.
    entities = null;
    lateUpdaters = null;
    sprites = null;
    grid = null;
    gromit = null;
    view.dispose();
    System.gc();
    try {
        synchronized (game) { Thread.yield(); game.wait(20L); }
    } catch (Exception e) {}
}


public final void reset() {
    finished = false; paused = false; started = false; dirty = false;
    blinkTicks = 0; blinkOn = false;
    entities = new Vector(); lateUpdaters = new Vector(); sprites = new Vector();
    grid = null; gromit = null; collectibleCount = 0;
    timerRunning = false; transitionMeter = 0; outcome = 0; endTime = 0; progress = 0;
    // Each reset starts a new unseeded Random.
    random = new Random();
}


public final Enumeration getSprites() { return sprites.elements(); }
public final int nextRandom() { return random.nextInt(); }
public final void markDirty() { dirty = true; }


// true once the start transition has advanced far enough for play
private final boolean isDone() {
    // progress runs from 0 to 65536 over 3000 ms, so this turns true after about 2600 ms, before
    // the opening transition ends; ticking, collision checks and removal all wait for it.
    return (progress > 56797);
}


// manage entities
public final void addEntity(Entity e, boolean needsDispatch) {
    entities.addElement(e);
    if (needsDispatch) e.dispatch(this);
}


public final void addLateUpdater(Entity e) {
    lateUpdaters.addElement(e);
}


public final void addSprite(Entity e) {
    sprites.addElement(e);
}


// load level from game object and initialize into a playable state
public final void loadLevel(int index) {
    // Indexes above 29 fall back to the last level; negative indexes are passed on unchanged.
    if (index >= 30) { index = 29; }

    // load level data
    NibbleGrid dense = game.menu.loadLevel(index); // get level
    int w=dense.stride, h=dense.height;
    collectibleCount = 0; // first thing to do after all that data loads
    grid = new TileMap(w, h);
    entities.removeAllElements();
    sprites.removeAllElements();
    lateUpdaters.removeAllElements();

    // grid data reading loop
    int n;
    // Entities found here are added undispatched; initEntities dispatches them once the whole grid
    // and the final collectible count are known.
    for(int y=0; y<h; y++) for(int x=0; x<w; x++) {
        switch(n=dense.getNibble(x, y)) {
            case 1: grid.setTileType(x, y, 72); break;
            case 2: grid.setTileType(x, y, 56); break;
            case 3: grid.setTileType(x, y, 40); break;
            case 4: grid.setTileType(x, y, 8); break;
            case 5: grid.setTileType(x, y, 24); break;
            case 6: collectibleCount++;
                grid.setTileType(x, y, 17);
                addEntity( new Pulser(x, y, 117), false );
                break;
            case 7: grid.setTileType(x, y, 1);
                addEntity( new Pulser(x, y, 104), false );
                break;
            case 8: grid.setTileType(x, y, 20);
                addEntity( new Trigger(x, y), false );
                break;
            // A later Gromit tile replaces an earlier one, so only the last one read is used.
            case 9: gromit = new Gromit(x, y); break;
            case 10: addEntity( new Wanderer(x, y), false ); break;
            case 11: addEntity( new Chaser(x, y, 88), false ); break;
            case 12: addEntity( new Chaser(x, y, 80), false ); break;
            default:
        }
    }

    // set up level structure if Gromit in level
    if (gromit == null) throw new Error("Error in level: no Gromit!");
    view.setMapSize(w, h);

    // player progress
    timerRunning = false; transitionMeter = 65536;
    progress = 0;

    MusicPlayer.getInstance().playRandomTheme();
    initEntities();
    synchronized (this) {}
}


public final void end(boolean isSuccess) {
    timerRunning = true;
    outcome = (isSuccess) ? 1 : 2;
    // The stored value is Gromit's energy clamped at zero.
    endTime = gromit.getEnergy();
    if (isSuccess) {
        // remember this good level while game fresh
        game.menu.saveSettings(); game.menu.saveHiscores(); game.menu.saveGame();
    }
}


// run a single pass; passes shorter than 20 ms are skipped
public final void update(int ms) {
    // Level does not carry the time of a skipped pass forward.
    if( ms >= 20 ) {
        // The order matters: tick clears and refills the collision bits, the late pass tests them,
        // and dead entities are removed only after drawing.
        view.suspend();
        tick(ms); // update all entities
        updateLateEntities(); // collision checks
        view.drawSprites();
        removeDead(); // clean up the entity pool
        view.requestRepaint(dirty);
    }
}


/**
 * Gromit is dispatched last because his dispatch reads collectibleCount for his lives.
 */
private void initEntities() {
    grid.dispatch(this);
    for(Enumeration _e=entities.elements(); _e.hasMoreElements();)
        ((Entity)_e.nextElement()).dispatch(this);
    gromit.dispatch(this);
}


private void tick(int ms) {
    // Collision bits are rebuilt from nothing on every pass by the ticking entities.
    grid.clearBits();
    // shared blink phase, toggles every 150 ms
    blinkTicks += ms;
    // Subtracting 150 keeps the remainder; a pass of 300 ms or more still toggles only once.
    if (blinkTicks >= 150) {
        blinkOn = !blinkOn; blinkTicks -= 150; dirty = true;
    }

    // keep the view centred on Gromit
    int px=gromit.pixelX, py=gromit.pixelY;
    // 32768 is half a tile in 16.16, so the view centres on the middle of Gromit's tile.
    view.centerOn(px + 32768, py + 32768);

    if (timerRunning) {
        // level over: ramp the end meter up, then flag the level as finished
        if (transitionMeter < 65536) {
            // At 20 ms a pass this adds 873 and fills in about 1500 ms; ms above 32767 would
            // overflow the multiply.
            transitionMeter += ms * 65536 / 1500;
            if (transitionMeter >= 65536) {
                finished = true; transitionMeter = 65536;
            }
            view.transitionScale = transitionMeter;
        }
    } else if (progress < 65536) {
        // opening transition; Gromit becomes active once it completes
        progress += ms * 65536 / 3000;
        if (progress >= 65536) {
            gromit.activate(); progress = 65536;
        }
        view.progress = progress;
        if (isDone()) {
            transitionMeter -= ms * 65536 / 1500;
            if (transitionMeter < 0) transitionMeter = 0;
        }
        view.transitionScale = transitionMeter;
    } else if (transitionMeter > 0) {
        transitionMeter -= ms * 65536 / 1500;
        if (transitionMeter < 0) transitionMeter = 0;
        view.transitionScale = transitionMeter;
    }

    if (isDone()) {
        // update everything
        grid.tick(ms, this); gromit.tick(ms, this);
        for(Enumeration _e=entities.elements(); _e.hasMoreElements();)
            ((Entity)_e.nextElement()).tick(ms, this);
    }
}


private void updateLateEntities() {
    if (isDone()) {
        gromit.lateUpdate(this);
        for(Enumeration _e=lateUpdaters.elements(); _e.hasMoreElements();)
            ((Entity)_e.nextElement()).lateUpdate(this);
    }
}


private void removeDead() {
    if (isDone()) {
        Entity e; int f;
        // Backwards, so a removal never shifts an entity that is still to be checked.
        for(int i = entities.size() - 1; i >= 0; i--)
            if (((f = (e = (Entity)entities.elementAt(i)).flags) & 8) != 0) {
                if ((f & 4) != 0) lateUpdaters.removeElement(e);
                if ((f & 2) != 0) sprites.removeElement(e);
                entities.removeElement(e);
            }
    }
}

}
