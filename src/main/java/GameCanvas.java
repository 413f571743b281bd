/*
 * Runs a 176 by 220 full-screen game on a canvas, where a Runnable loop advances the current
 * screen and paint draws it, with state choosing among Frontend.paintTitle, Frontend menus and
 * GameFlow. Key events and LCDUI commands set held-key flags, and for most menus a key event also
 * triggers a menu update at once. The constructor picks a font, loads settings and scores through
 * Frontend, builds the menu table and schedules a repeating RepaintTask. The loop itself runs only
 * after startThread, and stopThread saves data and lets it end. pauseGame and resumeGame, driven
 * by hideNotify and showNotify, block and wake the loop through this object's monitor.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Indexed by command slot: true makes commandAction set softKey1Held, false softKey2Held, so
     * slots 1, 2 and 5 act as the left key and slots 3 and 4 as the right.
     */
    private static final boolean[] availableCommands = {true, true, true, false, false, true};
    public final GameMIDlet midlet;
    public static final int CMD_FIRST;
    public static final int CMD_SECOND;
    public static final int CMD_THIRD;
    public static final int CMD_FOURTH;
    public static final int CMD_FIFTH;
    public static final int COMMAND_COUNT;
    /**
     * The constructor clears it before loadSettings, and the menu table's sound entry follows
     * whatever value it has after that call.
     */
    public static boolean soundOn;
    private Command[] commands;
    /**
     * Parallel to commands; marks which slots drawSoftKeys currently treats as added.
     */
    private boolean[] commandAdded;
    /**
     * True when the selected left slot is above 0; handleKey uses it, with hasRightCommand, to
     * decide whether soft-key codes act as soft keys or as fire.
     */
    private boolean hasLeftCommand;
    private boolean hasRightCommand;
    /**
     * Its identity marks the live loop: run keeps going only while its own thread is stored here,
     * so clearing or replacing it ends the old loop.
     */
    private volatile Thread gameThread;
    public volatile boolean paused;
    public volatile boolean hidden;
    public boolean exitRequested;
    public long lastTickTime;
    /**
     * Milliseconds since the previous tick, clamped to 20 to 100 in run and passed to the screen
     * updates.
     */
    public long frameDelta;
    public static int counter = 0;
    public static int tickCount;
    /**
     * Milliseconds during which key and command input is ignored; run counts it down by frameDelta
     * each tick.
     */
    private int inputLockTime;
    /**
     * False while paint is drawing a screen, so run skips that tick's update instead of changing
     * state mid-draw.
     */
    private boolean drawingEnabled;
    public boolean frameReady;
    /**
     * Slot shown on the left and right soft keys, or -1 for none; drawSoftKeys also treats slot 0
     * as none.
     */
    public int selectedLeft;
    public int selectedRight;
    public final Frontend menu;
    public final GameFlow gameScreen;
    public final Font font;
    public int fontHeight;
    public boolean gameStarted;
    public boolean running;
    /**
     * Horizontal middle of the 176-pixel-wide screen.
     */
    public final int centerX;
    public int lineSpacing;
    /**
     * Top of the soft-key label row, one font height above the bottom edge.
     */
    public final int commandBarY;
    public final int screenHeight = 220;
    public final int quarterHeight = screenHeight / 4;
    /**
     * 0 draws with Frontend.paintTitle, 1 draws with Frontend.paint and runs the menu updates, and
     * 2 renders and updates GameFlow.
     */
    public int state;
    public boolean softKey1Held;
    public boolean softKey2Held;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    /**
     * Splash phase read by paint while gameReady is false: steps 0 to 3 show P1 on white, and
     * steps 4 and 6 show P2 on black.
     */
    public int transitionStep;
    public boolean gameReady;

    /**
     * Returns null when the resource can't be loaded, after logging the path.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("No pic" + path);
            return null;
        }
    }

    /**
     * Creates one Command per slot, labelled through softKeyIds and given a priority equal to its
     * slot, then picks the font, loads saved data through Frontend and starts the repaint timer.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.menu = new Frontend(this);
        this.gameScreen = new GameFlow(this);
        this.setFullScreenMode(true);
        this.selectedLeft = -1;
        this.selectedRight = -1;
        this.commands = new Command[COMMAND_COUNT];
        for (int i = 0; i < COMMAND_COUNT; ++i) {
            this.commands[i] = new Command(Messages.getText(softKeyIds[i]), Command.SCREEN, i);
        }
        this.commandAdded = new boolean[COMMAND_COUNT];
        this.hasLeftCommand = false;
        this.hasRightCommand = false;
        this.gameThread = null;
        this.paused = false;
        this.hidden = false;
        this.exitRequested = false;
        this.lastTickTime = 0L;
        this.frameDelta = 0L;
        this.inputLockTime = 0;
        this.drawingEnabled = true;
        this.frameReady = false;
        this.gameStarted = false;
        this.running = false;
        this.softKey1Held = false;
        this.softKey2Held = false;
        this.upHeld = false;
        this.downHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.fireHeld = false;
        this.gameStarted = false;
        Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.midlet = midlet;
        smallFont.getHeight();
        int mediumHeight = mediumFont.getHeight();
        int largeHeight = largeFont.getHeight();
        // Picks the largest of the large, medium and small fonts that fits more than 14 lines in
        // 220 pixels. A large font 15 pixels high gives 220/15 = 14, which is not
        // enough, so medium is tried next.
        if (220 / largeHeight > 14) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        } else if (220 / mediumHeight > 14) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        if (220 / largeHeight > 7) {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        } else if (220 / mediumHeight > 7) {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        this.fontHeight = this.font.getHeight();
        this.commandBarY = 220 - this.fontHeight;
        this.centerX = 88;
        // Half of commandBarY, so a 16-pixel font gives commandBarY 204 and lineSpacing 204 >> 1 =
        // 102.
        this.lineSpacing = this.commandBarY >> 1;
        System.getProperty("microedition.locale");
        System.getProperty("microedition.encoding");
        new Messages(this.midlet.getAppProperty("MIDlet-Version"));
        soundOn = false;
        this.menu.loadSettings();
        System.out.println("ytiuy=" + this.menu.unlockedLevel);
        this.menu.loadHiscores();
        short[][] levelData;
        // Both branches build the same eight-entry menu table except for entry 6, whose second
        // item is SOUND_ON or SOUND_OFF to match soundOn as loaded.
        if (soundOn) {
            levelData = new short[8][];
            levelData[0] = new short[]{(short)-1};
            levelData[1] = new short[]{(short)-1};
            levelData[2] = new short[]{(short)-1};
            levelData[3] = new short[]{Messages.MENU3_ITEM_0, Messages.SOFTKEY_LABEL_5, Messages.MENU3_ITEM_2, Messages.MENU3_ITEM_3, Messages.MENU3_ITEM_4, Messages.MENU3_ITEM_5};
            levelData[4] = new short[]{(short)-1};
            levelData[5] = new short[]{(short)-1};
            levelData[6] = new short[]{(short)(Messages.MENU6_ITEM_0 | 0x4000), Messages.SOUND_ON};
            levelData[7] = new short[]{(short)-1};
            Frontend.flags = levelData;
        } else if (!soundOn) {
            levelData = new short[8][];
            levelData[0] = new short[]{(short)-1};
            levelData[1] = new short[]{(short)-1};
            levelData[2] = new short[]{(short)-1};
            levelData[3] = new short[]{Messages.MENU3_ITEM_0, Messages.SOFTKEY_LABEL_5, Messages.MENU3_ITEM_2, Messages.MENU3_ITEM_3, Messages.MENU3_ITEM_4, Messages.MENU3_ITEM_5};
            levelData[4] = new short[]{(short)-1};
            levelData[5] = new short[]{(short)-1};
            levelData[6] = new short[]{(short)(Messages.MENU6_ITEM_0 | 0x4000), Messages.SOUND_OFF};
            levelData[7] = new short[]{(short)-1};
            Frontend.flags = levelData;
        }

        // gameStarted was cleared above, so a saved game loads only if one of the calls since then
        // set it again.
        if (this.gameStarted) {
            this.menu.loadGame();
        }

        // The canvas starts in the menu, but paint shows only the splash until gameReady becomes
        // true.
        this.menu.enterMenu();
        this.transitionStep = 0;
        this.gameReady = false;
        this.startTimer();
    }

    private void startTimer() {
        Timer timer = new Timer();
        RepaintTask task = new RepaintTask(this);
        // First runs after 200 ms and then every 200 ms, independent of the game loop's timing.
        timer.schedule(task, 200L, 200L);
    }

    /**
     * Key releases can be lost while hidden, so held keys are cleared before the loop is woken.
     * Music resumes only with sound on.
     */
    public final void showNotify() {
        this.resetHeldKeys();
        this.resumeGame();
        // Only a return after hideNotify restarts the game through startGame(false) and resumes
        // music; a first show only resets keys and wakes the loop.
        if (this.hidden) {
            this.hidden = false;
            if (this.state == 2 && this.gameStarted) {
                this.menu.startGame(false);
            }

            if (soundOn && this.state == 2) {
                if (MusicPlayer.hasPlayer()) {
                    MusicPlayer.resume();
                }
            }

        }
    }

    public final void hideNotify() {
        this.hidden = true;
        // Setting paused makes run block in wait at its next pass until resumeGame notifies it.
        this.pauseGame();
        if (!soundOn) {
            return;
        } else {
            if (MusicPlayer.isPlaying()) {
                MusicPlayer.pause();
            }

        }
    }

    public final void paint(Graphics g) {
        // Each splash image is centred on (88, 110), since anchor 20 is TOP | LEFT and half the
        // image size is subtracted; steps 5 and above 6 draw nothing here.
        if (!this.gameReady) {
            if (this.transitionStep >= 0 && this.transitionStep < 4) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(loadImage("/P1.png"), 88 - loadImage("/P1.png").getWidth() / 2, 110 - loadImage("/P1.png").getHeight() / 2, 20);
            }

            if (this.transitionStep == 4) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(loadImage("/P2.png"), 88 - loadImage("/P2.png").getWidth() / 2, 110 - loadImage("/P2.png").getHeight() / 2, 20);
            }

            if (this.transitionStep == 6) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(loadImage("/P2.png"), 88 - loadImage("/P2.png").getWidth() / 2, 110 - loadImage("/P2.png").getHeight() / 2, 20);
                return;
            }
        } else if (g != null) {
            // Draws only once the loop has finished a tick, and drops drawingEnabled meanwhile so
            // run doesn't update the state being drawn.
            if (this.running && this.frameReady) {
                this.drawingEnabled = false;
                switch(this.state) {
                    case 0:
                        this.menu.paintTitle(g);
                        break;
                    case 1:
                        this.menu.paint(g);
                        break;
                    case 2:
                        // Exceptions from render are swallowed so the soft keys and dialog still
                        // draw.
                        try {
                            this.gameScreen.render(g);
                        } catch (Exception e) {
                        }

                        // An idle game shows CMD_SECOND on the left, which drawSoftKeys turns into
                        // hasLeftCommand true; otherwise no soft key is active.
                        if (this.gameScreen.isIdle()) {
                            this.setSelection(CMD_SECOND, -1);
                        } else {
                            this.setSelection(-1, -1);
                        }
                }

                // Labels are drawn only in the menu state, but passing null still updates
                // hasLeftCommand and hasRightCommand for key handling.
                this.drawSoftKeys(this.state != 1 ? null : g, this.selectedLeft, this.selectedRight);
                this.drawingEnabled = true;
            }

            // The dialog draws on every paint after gameReady, even when the loop isn't running or
            // hasn't finished a tick.
            this.menu.drawDialog(g);
        }

    }

    /**
     * Called from handleKey, so menu input takes effect at once, outside the loop's tick.
     */
    private void updateMenuInput() {
        switch(this.state) {
            case 0:
            default:
                break;
            case 1:
                this.menu.updateMenu();
        }

    }

    public final void resetHeldKeys() {
        this.softKey1Held = false;
        this.softKey2Held = false;
        this.upHeld = false;
        this.downHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.fireHeld = false;
    }

    public final void keyPressed(int keyCode) {
        System.out.println("keyNum:" + keyCode);
        // Presses are ignored while inputLockTime is positive, as are releases below.
        if (this.inputLockTime <= 0) {
            this.handleKey(keyCode, true);
        }
    }

    public final void keyReleased(int keyCode) {
        if (this.inputLockTime <= 0) {
            this.handleKey(keyCode, false);
        }
    }

    /**
     * Sets the held-key flags from a raw key code. Digit, '*' and '#' codes map directly. Other
     * codes go through getGameAction, so a key isn't mapped twice.
     */
    private void handleKey(int keyCode, boolean pressed) {
        // Sentinel matching no game action; it stays if getGameAction throws.
        int action = -99999;
        // Soft-key codes act as soft keys only in the game or while a command is shown; otherwise
        // all six codes below act as fire.
        if (this.state == 2 || this.hasLeftCommand || this.hasRightCommand) {
            switch(keyCode) {
                case -101:
                case -7:
                    if (this.hasRightCommand) {
                        this.softKey2Held = pressed;
                    }
                    break;
                case -100:
                case -6:
                    // In the game this code stops here, so it never reaches the digit or
                    // game-action mapping or the menu update.
                    if (this.state == 2) {
                        if (this.hasLeftCommand) {
                            this.softKey1Held = pressed;
                        }

                        System.out.println("key_soft2");
                        return;
                    }

                    if (this.hasLeftCommand) {
                        this.softKey1Held = pressed;
                    }
                    break;
                case -5:
                case -115:
                    // These two codes confirm only outside the game.
                    if (this.state != 2 && this.hasLeftCommand) {
                        this.softKey1Held = pressed;
                    }
            }
        } else {
            switch(keyCode) {
                case -101:
                case -100:
                case -7:
                case -6:
                case -5:
                case -115:
                    this.fireHeld = pressed;
            }
        }

        // The 2, 8, 4 and 6 keys act as up/down/left/right and 5 as fire. Outside the game, fire
        // also confirms, through softKey1Held.
        if (keyCode == KEY_NUM2) {
            this.upHeld = pressed;
        } else if (keyCode == KEY_NUM8) {
            this.downHeld = pressed;
        } else if (keyCode == KEY_NUM4) {
            this.leftHeld = pressed;
        } else if (keyCode == KEY_NUM6) {
            this.rightHeld = pressed;
        } else if (keyCode == KEY_NUM5) {
            this.fireHeld = pressed;
            if (this.state != 2) {
                this.softKey1Held = this.fireHeld;
            }
        }

        switch(keyCode) {
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                break;
            default:
                try {
                    // getGameAction throws IllegalArgumentException for a code that isn't a valid
                    // key, which leaves action at the sentinel.
                    action = this.getGameAction(keyCode);
                } catch (Exception e) {
                }

                switch(action) {
                    case UP:
                        this.upHeld = pressed;
                        break;
                    case LEFT:
                        this.leftHeld = pressed;
                        break;
                    case RIGHT:
                        this.rightHeld = pressed;
                        break;
                    case DOWN:
                        this.downHeld = pressed;
                        break;
                    case FIRE:
                        // Code -10 doesn't change fireHeld, but outside the game the current
                        // fireHeld is still copied into softKey1Held.
                        if (keyCode != -10) {
                            this.fireHeld = pressed;
                        }

                        if (this.state != 2) {
                            this.softKey1Held = this.fireHeld;
                        }
                }

                // Menu 7 is driven from run instead, so it isn't updated here as well; digit keys
                // never reach this call.
                if (Frontend.currentMenu != 7) {
                    this.updateMenuInput();
                }
        }

    }

    public final void run() {
        long watchdogTimer = System.currentTimeMillis() + 1000L;
        Thread currentThread = Thread.currentThread();
        try {
            while(true) {
                // The loop returns once stopThread clears gameThread or startThread replaces it.
                if (currentThread == this.gameThread) {
                    // resumeGame's notify wakes this wait, and paused and ownership are checked
                    // again after every wake.
                    while(this.paused && currentThread == this.gameThread) {
                        try {
                            synchronized(this) {
                                this.wait();
                            }
                        } catch (Exception e) {
                        }
                    }

                    if (!this.running || this.paused) {
                        continue;
                    }

                    long now = System.currentTimeMillis();
                    this.frameDelta = now - this.lastTickTime;
                    // Clamped to 20 to 100: a 5 ms gap becomes 20, a 350 ms gap becomes 100, and
                    // the first tick after lastTickTime 0 also gets 100.
                    if (this.frameDelta > 1000L) {
                        this.frameDelta = 1000L;
                    }

                    this.lastTickTime = now;
                    if (this.frameDelta < 20L) {
                        this.frameDelta = 20L;
                    }

                    if (this.frameDelta > 100L) {
                        this.frameDelta = 100L;
                    }

                    // Exit runs here on the loop thread, and the flag is cleared so each request
                    // causes one call.
                    if (this.exitRequested) {
                        this.midlet.exit();
                        this.exitRequested = false;
                        continue;
                    }

                    if (this.inputLockTime > 0) {
                        this.inputLockTime = (int)(this.inputLockTime - this.frameDelta);
                    }

                    ++tickCount;
                    // paint is mid-draw, so this tick's update is skipped, but frameReady still
                    // lets the next paint draw.
                    if (!this.drawingEnabled) {
                        this.frameReady = true;
                    }

                    if (this.drawingEnabled) {
                        switch(this.state) {
                            case 0:
                                this.menu.updateState((int)this.frameDelta);
                                break;
                            case 1:
                                // Only menu 7 is updated from the loop, as a dialog or as a menu;
                                // other menus update from key events in handleKey.
                                if (Frontend.currentMenu == 7) {
                                    if (this.menu.dialogOpen) {
                                        this.menu.updateDialog();
                                    } else {
                                        this.menu.updateMenu();
                                    }
                                }
                                break;
                            case 2:
                                this.gameScreen.update((int)this.frameDelta);
                        }

                        this.frameReady = true;
                    }

                    // serviceRepaints returns only after the pending paint has run, so drawing and
                    // the next update don't overlap.
                    this.repaint();
                    this.serviceRepaints();
                    if (watchdogTimer <= System.currentTimeMillis()) {
                        watchdogTimer = System.currentTimeMillis() + 1000L;
                    }

                    Thread.yield();
                    // Yields every tick, and resumeGame's notify can cut this wait short.
                    synchronized(this) {
                        this.wait(20L);
                    }

                    // Tops the pause up to 20 ms if the wait ended early: woken after 8 ms, it
                    // waits 12 ms more.
                    long elapsedTime = System.currentTimeMillis() - now;
                    if (elapsedTime < 15L) {
                        synchronized(this) {
                            this.wait(20L - elapsedTime);
                            continue;
                        }
                    }
                    continue;
                }

                return;
            }
        } catch (InterruptedException e) {
        }
    }

    public final synchronized void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
        // running is set after start, so the new loop may skip its first passes until it is set.
        this.running = true;
    }

    public final synchronized void stopThread() {
        this.menu.saveSettings();
        this.menu.saveHiscores();
        if (this.gameStarted) {
            this.menu.saveGame();
        }

        // Settings, scores and any started game are saved first; clearing the reference then ends
        // run at its next ownership check.
        this.gameThread = null;
        this.running = false;
    }

    public final void pauseGame() {
        synchronized(this) {
            this.paused = true;
        }
    }

    public final void resumeGame() {
        synchronized(this) {
            this.paused = false;
        }

        synchronized(this) {
            // Wakes the loop if it is waiting while paused.
            this.notify();
        }
    }

    /**
     * Unlike startNewGame, this resets GameFlow and leaves gameStarted as it is; both clear the
     * soft-key flags so the press that chose them isn't read again in the game.
     */
    public final void enterGameScreen() {
        this.menu.release();
        this.softKey1Held = false;
        this.softKey2Held = false;
        this.state = 2;
        this.gameScreen.reset();
    }

    public final void startNewGame() {
        this.menu.release();
        this.state = 2;
        this.gameStarted = true;
        this.softKey1Held = false;
        this.softKey2Held = false;
    }

    public final void setSelection(int leftIndex, int rightIndex) {
        this.selectedLeft = leftIndex;
        this.selectedRight = rightIndex;
    }

    private void drawSoftKeys(Graphics g, int left, int right) {
        // Indices 0 and -1 both count as no command.
        if (left <= 0) {
            this.hasLeftCommand = false;
        } else {
            this.hasLeftCommand = true;
        }

        if (right <= 0) {
            this.hasRightCommand = false;
        } else {
            this.hasRightCommand = true;
        }

        int i;
        for(i = 0; i < COMMAND_COUNT; ++i) {
            // Unmarks every slot not shown now, so only the selected left and right slots stay
            // marked.
            if (i != left && i != right && this.commandAdded[i]) {
                this.removeCommand(this.commands[i]);
                this.commandAdded[i] = false;
            }
        }

        if (left != -1 && !this.commandAdded[left]) {
            this.commandAdded[left] = true;
        }

        if (right != -1 && !this.commandAdded[right]) {
            this.commandAdded[right] = true;
        }

        // Labels go on the bottom row: left at x 2 with anchor 20 (TOP | LEFT) and right at x 174
        // with anchor 24 (TOP | RIGHT), in white, since color -1 keeps the colour set here.
        if (g != null) {
            g.setClip(0, 0, 176, 220);
            g.setColor(16777215);

            for(i = 0; i < COMMAND_COUNT; ++i) {
                if (left == i) {
                    drawShadowedText(g, Messages.getText(softKeyIds[i]), 2, 220 - this.fontHeight, 20, -1, false);
                }

                if (right == i) {
                    drawShadowedText(g, Messages.getText(softKeyIds[i]), 174, 220 - this.fontHeight, 24, -1, false);
                }
            }

        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (this.inputLockTime > 0) {
            return;
        }

        // The loop starts at 1, so slot 0's command is never matched.
        for(int i = 1; i < COMMAND_COUNT; ++i) {
            if (c == this.commands[i]) {
                if (availableCommands[i]) {
                    synchronized(this) {
                        this.softKey1Held = true;
                    }
                } else {
                    synchronized(this) {
                        this.softKey2Held = true;
                    }
                }
            }
        }

    }

    public final int textWidth(String s) {
        return this.font.stringWidth(s);
    }

    /**
     * With fill, a black copy is drawn first at an offset of (1, 2); color -1 keeps the current
     * colour, which with fill is read before black is set, so the top text keeps it.
     */
    public static void drawShadowedText(Graphics g, String text, int x, int y, int anchor, int color, boolean fill) {
        if (fill && color == -1) {
            color = g.getColor();
        }

        if (fill) {
            g.setColor(0);
            g.drawString(text, x + 1, y + 2, anchor);
        }

        if (color != -1) {
            g.setColor(color);
        }

        g.drawString(text, x, y, anchor);
    }

    /**
     * Counter used only while the static block numbers the slots.
     */
    private static short constantIndex;

    private static final int[] softKeyIds;

    static {
        new Random();
        // command slot indices
        constantIndex = 0;
        // Skips 0, so the named slots are 1 to 5 and COMMAND_COUNT ends at 6, matching the six
        // entries of softKeyIds and availableCommands.
        constantIndex++;
        CMD_FIRST = constantIndex++;
        CMD_SECOND = constantIndex++;
        CMD_THIRD = constantIndex++;
        CMD_FOURTH = constantIndex++;
        CMD_FIFTH = constantIndex++;
        COMMAND_COUNT = constantIndex;
        softKeyIds = new int[]{Messages.SOFTKEY_LABEL_0, Messages.SOFTKEY_LABEL_1, Messages.SOFTKEY_LABEL_2, Messages.SOFTKEY_LABEL_3, Messages.SOFTKEY_LABEL_4, Messages.SOFTKEY_LABEL_5};
    }

}
