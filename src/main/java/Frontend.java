/*
 * Runs everything outside play itself on a 176x220 screen: the timed intro title (updateState with
 * paintTitle), the menu state machine keyed by the static currentMenu (updateMenu with paint), the
 * level-select preview, an SMS unlock dialog, and RecordStore persistence of settings, best times
 * and a save game. updateMenu reads the held-key flags on game and clears all of them at its end,
 * while the paint methods only draw the state it left. The static flags table holds one short per
 * menu option: a Messages id plus bit 0x2000, which hides the option, and bit 0x4000, which makes
 * it unselectable. The level preview is drawn into an off-screen buffer from packed nibble data,
 * so the buffer must exist, through the constructor, startGame(true) or recreateBuffer, before
 * drawLevelPreview runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Frontend
{
	/**
	 * The whole screen is cleared for the dialog. The left label matches softKey1Held, which sends in
	 * updateDialog, and the right label matches softKey2Held, which closes.
	 */
	public void drawDialog(Graphics g)
	{
		// Nothing is drawn while the dialog is closed, so this can be called unconditionally after
		// the normal paint.
		if(dialogOpen)
		{
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setColor(0xffffff);
			g.drawRect(4, 15, 167, 110);
			g.setColor(0xffffff);
			// promptShown true shows the offer for the current unlock tier. It is false only after
			// a failed send in updateDialog, which switches this to the retry screen.
			if(promptShown)
			{
				if(sending)
				{
					g.drawString("\u4FE1\u606F\u53D1\u9001\u4E2D...", 10, 60, 20);
					return;
				}
				// unlockedLevel values 2 and 3 share one text. Any value outside 1 to 4 draws no
				// text, only the two labels below.
				switch(unlockedLevel)
				{
				case 1:
					g.drawString("\u66F4\u52A0\u96BE\u5EA6\u7684\u7CBE\u5F69", 13, 20, 20);
					g.drawString("\u5173\u5361\u7B49\u4F60\u6765\u6311\u6218\uFF0C", 13, 40, 20);
					g.drawString("\u70B9\u51FB\u786E\u5B9A1.5\u5143", 13, 60, 20);
					g.drawString("\u6E38\u620F\u7EE7\u7EED!!! ", 13, 80, 20);
					break;

				case 2:
				case 3:
					g.drawString("\u60F3\u7EE7\u7EED\u5C1D\u8BD5\u66F4\u52A0", 13, 20, 20);
					g.drawString("\u6311\u6218\u667A\u529B\u7684\u5173\u5361\uFF0C", 13, 40, 20);
					g.drawString("\u70B9\u51FB\u786E\u5B9A1.5\u5143", 13, 60, 20);
					g.drawString("\u6E38\u620F\u7EE7\u7EED!!! ", 13, 80, 20);
					break;

				case 4:
					g.drawString("\u8FD8\u6709\u66F4\u591A\u5173\u5361\uFF0C", 13, 20, 20);
					g.drawString("\u60F3\u4E00\u76F4\u73A9\u5230\u6700\u540E", 13, 40, 20);
					g.drawString("\u901A\u5173\u4E48\uFF0C\u70B9\u51FB\u786E", 13, 60, 20);
					g.drawString("\u5B9A1.5\u5143\u5373\u53EF", 13, 80, 20);
					break;
				}
				g.drawString("\u662F", 10, 105, 20);
				g.drawString("\u5426", 100, 105, 20);
			} else
			if(sending)
				g.drawString("\u4FE1\u606F\u53D1\u9001\u4E2D...", 10, 50, 20);
			else
			{
				// Retry screen: the same left/right labels, so confirming here goes through
				// updateDialog's send path again.
				g.drawString("\u4FE1\u606F\u53D1\u9001\u5931\u8D25\uFF0C\u662F\u5426", 10, 25, 20);
				g.drawString("\u91CD\u65B0\u53D1\u9001\u4FE1\u606F\uFF1F", 10, 50, 20);
				g.drawString("\u662F", 10, 105, 20);
				g.drawString("\u5426", 100, 105, 20);
			}
		}
	}

	/**
	 * Confirming sends an SMS through SmsSender.send and moves unlockedLevel up by tier on
	 * success: 1 becomes 3, 2 or 3 become 4, and 4 becomes 30, which is every level. A success
	 * closes the dialog. A failure keeps it open with promptShown false, so drawDialog shows the
	 * retry screen.
	 */
	public void updateDialog()
	{
		if(game.softKey1Held)
		{
			// softKey1Held is consumed here so that a held key sends only one message.
			game.softKey1Held = false;
			sending = true;
			switch(unlockedLevel)
			{
			case 1:
				if(SmsSender.send("SMS_CODE_PLACEHOLDER", "SMS_NUMBER_PLACEHOLDER"))
				{
					unlockedLevel = 3;
					dialogOpen = false;
					sending = false;
				} else
				{
					promptShown = false;
					sending = false;
				}
				break;

				case 2:
				case 3:
				if(SmsSender.send("SMS_CODE_PLACEHOLDER", "SMS_NUMBER_PLACEHOLDER"))
				{
					unlockedLevel = 4;
					dialogOpen = false;
					sending = false;
				} else
				{
					promptShown = false;
					sending = false;
				}
				break;
				case 4:
				if(SmsSender.send("SMS_CODE_PLACEHOLDER", "SMS_NUMBER_PLACEHOLDER"))
				{
					unlockedLevel = 30;
					dialogOpen = false;
					sending = false;
				} else
				{
					promptShown = false;
					sending = false;
				}
				break;
			}
			// After any attempt, the level board slides out the same way the left key does.
			// Setting slideTimer to one frame lets updateMenu's 300 ms crossing redraw the
			// preview, with the lock state read from the new unlockedLevel.
			boardSprite.setTarget(176);
			slideTarget = -176;
			slideTimer = (int)game.frameDelta;
			levelInfoLines = null;
		}
		// The right key is ignored while sending. Closing resets promptShown, so the next opening
		// shows the offer rather than the retry text.
		if(game.softKey2Held && !sending)
		{
			// Consumed like the left key above, so the level select does not take it as back.
			game.softKey2Held = false;
			dialogOpen = false;
			sending = false;
			promptShown = true;
		}
	}

	public Frontend(GameCanvas game)
	{
		loadedFromSave = false;
		helpLines = new String[] {
				"[\u6E38\u620F\u4ECB\u7ECD]", "\u8BE5\u6E38\u620F\u662F\u4E00\u6B3E\u732B\u6251\u73A9", "\u4F34\u7CFB\u5217\u7684\u6E38\u620F,\u5305\u5B50\u7684", "\u73A9\u4F34\u571F\u8C46\u88AB\u8C46\u6C99\u5305\u56DA\u7981", "\u5728\u4E00\u4E2A\u591A\u91CD\u5BC6\u5BA4\u91CC,\u800C", "\u53EA\u6709\u96C6\u5408\u4F17\u5305\u5B50\u4EEC\u7684\u529B", "\u91CF,\u624D\u80FD\u6253\u5F00\u90A3\u4E2A\u5BC6\u5BA4", "\u5E0C\u671B\u4F60\u80FD\u6210\u529F!", "", "[\u6E38\u620F\u89C4\u5219]", 
				"\u5229\u7528\u7BB1\u5B50\u7B49\u7269\u54C1\uFF0C\u6E05\u9664", "\u602A\u7269\u3001\u5730\u96F7\u7B49\u969C\u788D\uFF0C\u6551", "\u9F50\u6240\u6709\u5305\u5B50\u540E\uFF0C\u8FDB\u5165\u901A", "\u5F80\u4E0B\u4E00\u5173\u7684\u5927\u95E8\u3002", "", "[\u6E38\u620F\u64CD\u4F5C]", "\u6E38\u620F\u4E2D\u4F7F\u7528\u65B9\u5411\u952E\u63A7\u5236", "\u4E3B\u89D2\u201C\u5305\u5B50\u201D\u7684\u79FB\u52A8", "\u65B9\u5411\u952E\u5DE6/\u53F3/\u4E0A/\u4E0B", "\u4EE5\u53CA\u6570\u5B57\u952E4/6/2/8\u5206\u522B", "\u63A7\u5236\u5DE6/\u53F3/\u4E0A/\u4E0B\u7684\u79FB\u52A8", "OK\u952E/\u5DE6\u8F6F\u952E:\u786E\u5B9A\u9009\u9879", "\u53F3\u8F6F\u952E\uFF1A\u8FD4\u56DE\u4E0A\u4E00\u7EA7\u3002"
		};
		creditLines = new String[] {
				"\u793A\u4F8B\u6E38\u620F", "\u5DE5\u4F5C\u5BA4", "\u4E2D\u56FD\u5730\u533A\u72EC\u5BB6\u53D1\u884C", "", "\u7F51  \u5740", "www.games.example", "", "\u5BA2\u670D\u7535\u8BDD", "000-00000000", "\u90AE  \u7BB1", "service@games.example", 
				"", "\u5236\u4F5C\u7EC4", "", "\u5236\u4F5C\u4EBA", "\u5F20\u4E09", "", "\u7B56\u5212", "\u5F20\u4E09", "", "\u7A0B\u5E8F\u8BBE\u8BA1", "\u674E\u56DB", 
				"", "\u7F8E\u672F\u8BBE\u8BA1", "\u738B\u4E94", "", "\u4EA7\u54C1\u53CA\u6D4B\u8BD5", "\u5B59\u4E03", "\u5468\u516B", "\u5434\u4E5D"
		};
		frameCounter = 1;
		blinkOffset = 2;
		scrollX = 0;
		levelY = 0;
		currentLevel = 1;
		unlockedLevel = 1;
		boardX = 64;
		boardY = 69;
		boardCols = 0;
		boardRows = 0;
		hintTimer = 0;
		levelInfoLines = null;
		slideTimer = 300;
		slideTarget = 0;
		state = -1;
		stateTimer = 0;
		titleImage = null;
		slides = null;
		animating = false;
		wrappedLines = null;
		menuReady = false;
		scores = new int[30];
		scoreTimes = new long[30];
		scoreNew = new boolean[30];
		scrollFrom = new int[] {
				0, 0
		};
		scrollPos = new int[] {
				0, 0
		};
		scrollTarget = new int[] {
				0, 0
		};
		scrollAlpha = new int[] {
				0, 0
		};
		this.game = game;
		// savedLevel has not been assigned by this point, so this starts on level 0. The clamp
		// keeps currentLevel from passing unlockedLevel.
		currentLevel = savedLevel;
		if(currentLevel > unlockedLevel)
			currentLevel = unlockedLevel;
		// These loads only fill ImageCache. Their results are not kept, so later loads of the same
		// paths can come from the cache.
		ImageCache.loadImage("/gfx/blocks.png");
		ImageCache.loadImage("/gfx/chars.png");
		pointerImage = ImageCache.loadImage("/gfx/Pointer.png");
		lockImage = ImageCache.loadImage("/gfx/Lock.png");
		// A failed createImage is only printed and leaves the field null. paint reloads
		// winBackground when it finds it null.
		try {
			winBackground = Image.createImage("/gfx/WinBG.png");
			menuImage = Image.createImage("/gfx/menu.png");
			digitsImage = Image.createImage("/gfx/1.png");
		}catch(Exception e){
			e.printStackTrace();
		}
		levelBuffer = ImageCache.getInstance().getBlankImage();
		bufferGraphics = levelBuffer.getGraphics();
		levelY = -38;
		// boardCols and boardRows are still 0 here, giving boardX (176 - 12) / 2 = 82 and boardY
		// 105. drawLevelPreview recomputes both for the real board.
		boardX = (176 - boardCols * 3 - 12) / 2;
		if(205 > boardRows * 3 + 12)
			boardY = 105 - boardRows * 3;
		else
			boardY = 15;
		this.game.lineSpacing = 20;
		// Every branch assigns 17, so lineHeight is 17 for any screen height.
		if(this.game.screenHeight / this.game.lineSpacing < 8)
			lineHeight = 17;
		else if(this.game.screenHeight / this.game.lineSpacing < 10)
			lineHeight = 17;
		else
			lineHeight = 17;
		baseSize = 200;
		// 200 * 200 / 100 = 400. Half of it, 200, is how far off screen the menu-0 carousel starts
		// and ends an item.
		scaledSize = 200 * baseSize / 100;
		// Rows of 17 px that fit on screen, for example 220 / 17 = 12. ensureVisible and the
		// menu-2 scroll limit both use this.
		visibleRows = this.game.screenHeight / lineHeight;
		// Clearing bit 0x2000 makes these three options visible and selectable for nextSelectable
		// and ensureVisible.
		Frontend.flags[6][0] &= 0xdfff;
		Frontend.flags[6][1] &= 0xdfff;
		Frontend.flags[3][2] &= 0xdfff;
		// Scrolling text starts just below the 220 px screen and moves up from there.
		creditsY = 220;
	}

	/**
	 * Allocates the three springs of the title sequence. slides[2] carries the title image offset,
	 * and slides[0] and slides[1] are stepped only in states 4 and 5.
	 */
	private void initSprites()
	{
		slides = new Spring[3];
		slides[0] = new Spring(-220, 71, 0x70000, 0x30000);
		slides[1] = new Spring(440, 107, 0x60000, 0x40000);
		slides[2] = new Spring(176, 0, 0x80000, 0x30000);
	}

	/**
	 * Intro state machine. The states run -1, 0, 1, 7, 8, 2, 3, 4, 5, 6, then the options menu.
	 * Each timed step subtracts its threshold instead of zeroing, so overshoot carries over: 1016
	 * ms in state 0 enters state 1 at 16 ms. The result is true when any spring moved this step,
	 * or when the intro ends.
	 */
	public boolean updateState(int ms)
	{
		boolean animating = false;
		// In state -1 the timer only counts down, and the timer is set to 0 in the same call
		// before state 0 starts timing with frameDelta.
		if(this.state < 0)
			stateTimer--;
		else
			stateTimer += game.frameDelta;
		// Once state -1 has set the intro up, fire skips the rest of it and goes straight to the
		// main menu.
		if(game.fireHeld && this.state >= 0)
		{
			// Returns at once because exitToMenu nulls slides, which the movement check at the end
			// would dereference.
			exitToMenu();
			return true;
		}
		switch(state)
		{
		// Loads the title and head images for later paints. A failed load nulls titleImage, and
		// paintTitle then skips drawing it.
		case -1:
			game.resetHeldKeys();
			titleImage = null;
			System.gc();
			stateTimer = 0;
			initSprites();
			try
			{
				titleImage = ImageCache.loadImage("/gfx/title.png");
				gromitHead = ImageCache.loadImage("/gfx/gromithead.png");
				gromitEyesLeft = ImageCache.loadImage("/gfx/gromeyesleft.png");
				gromitEyesRight = ImageCache.loadImage("/gfx/gromeyesright.png");
			}
			catch(Exception e)
			{
				titleImage = null;
				System.gc();
			}
			state = 0;
			break;

		case 0:
			slides[2].step(ms);
			if(stateTimer > 1000)
			{
				slides[2].setTarget(-176);
				stateTimer -= 1000;
				state = 1;
			}
			break;

		case 1:
			slides[2].step(ms);
			if(stateTimer > 300)
			{
				slides[2].setPos(176);
				slides[2].setTarget(0);
				stateTimer -= 300;
				state = 7;
			}
			break;

		case 2:
			slides[2].step(ms);
			if(stateTimer > 1000)
			{
				slides[2].setTarget(-176);
				stateTimer -= 1000;
				state = 3;
			}
			break;

		case 3:
			slides[2].step(ms);
			if(stateTimer > 300)
			{
				stateTimer -= 300;
				try
				{
					ImageCache.loadImage("/gfx/Complete.png");
					ImageCache.loadImage("/gfx/CompleteGrom.png");
					ImageCache.loadImage("/gfx/CompleteWal.png");
				}
				catch(Exception e)
				{
					System.out.println("load fail");
					titleImage = null;
					System.gc();
				}
				state = 4;
			}
			break;

		// States 4 and 5 step only slides[0] and slides[1], so slides[2] stays still until state 5
		// places it at -440 and aims it at 0.
		case 4:
			slides[0].step(ms);
			slides[1].step(ms);
			if(stateTimer > 1500)
			{
				slides[0].setTarget(-220);
				slides[1].setTarget(440);
				stateTimer -= 1500;
				state = 5;
			}
			break;

		case 5:
			slides[0].step(ms);
			slides[1].step(ms);
			if(stateTimer > 150)
			{
				slides[2].setPos(-440);
				slides[2].setTarget(0);
				stateTimer -= 150;
				try
				{
					titleImage = ImageCache.loadImage("/gfx/title.png");
				}
				catch(Exception e)
				{
					titleImage = null;
					System.gc();
				}
				state = 6;
			}
			break;

		case 6:
			slides[2].step(ms);
			if(stateTimer > 3000)
			{
				exitToMenu();
				return true;
			}
			break;

		case 7:
			slides[2].step(ms);
			if(stateTimer > 1000)
			{
				slides[2].setTarget(-176);
				stateTimer -= 1000;
				state = 8;
			}
			break;

		case 8:
			slides[2].step(ms);
			if(stateTimer > 300)
			{
				slides[2].setPos(176);
				slides[2].setTarget(0);
				stateTimer -= 300;
				state = 2;
			}
			break;
		}
		// A spring counts as moving when its position differs from the previous step's.
		if(slides[0].getPos() != slides[0].getPrevPos() || slides[1].getPos() != slides[1].getPrevPos() || slides[2].getPos() != slides[2].getPrevPos())
			animating = true;
		return animating;
	}

	/**
	 * Only states 0 and 6 draw the title. The rest of the sequence paints just the background
	 * colour.
	 */
	public void paintTitle(Graphics g)
	{
		g.setColor(0x88aadd);
		g.fillRect(0, 0, 176, 220);
		switch(state)
		{
		// There is no break here, so a paint during state 0 moves the intro straight to state 6
		// and draws it. State 6 then ends the intro once its timer passes 3000 ms.
		case 0:
			state = 6;

		case 6:
			if(titleImage != null)
			{
				// The clip follows the image as slides[2] moves it, so only its 149x68 area is
				// drawn.
				g.setClip(14, 42 + slides[2].getPos(), 149, 68);
				g.drawImage(titleImage, 14, 42 + slides[2].getPos(), 20);
			}
			break;
		}
		game.setSelection(-1, -1);
	}

	/**
	 * Starts the menu in state 0 with menu 0. If the game screen was restored, option 5 of menu 3
	 * takes the carousel counter, and with no progress yet the intro text pages (menu 1) start
	 * from selectedIndex -1.
	 */
	public void enterMenu()
	{
		game.state = 0;
		currentMenu = 0;
		menuOption = 0;
		if(game.gameScreen.restored)
		{
			Frontend.flags[3][5] = (short)GameCanvas.counter;
			if(game.gameScreen.maxProgress == 0)
			{
				setMenu(1, 0);
				selectedIndex = -1;
				menuTimer = 0;
			} else
			{
				game.state = 0;
				initSprites();
			}
		}
		// This runs after the maxProgress test above, so that test saw the old value.
		game.gameScreen.maxProgress = unlockedLevel;
	}

	public void release()
	{
		pointerImage = null;
		lockImage = null;
		clearBuffer();
		titleImage = null;
		System.gc();
	}

	/**
	 * Drops both buffer references and then asks for collection and yields. This gives the old
	 * image a chance to be freed before recreateBuffer allocates a new one.
	 */
	private void clearBuffer()
	{
		levelBuffer = null;
		bufferGraphics = null;
		System.gc();
		Thread.yield();
	}

	private void recreateBuffer()
	{
		clearBuffer();
		levelBuffer = ImageCache.getInstance().getBlankImage();
		bufferGraphics = levelBuffer.getGraphics();
	}

	/**
	 * Loads the shared images. A new game then opens level select (menu 7) with a fresh buffer and
	 * preview. Otherwise the options menu (menu 3) opens.
	 */
	public void startGame(boolean isNewGame)
	{
		ImageCache.loadImage("/gfx/blocks.png");
		ImageCache.loadImage("/gfx/chars.png");
		pointerImage = ImageCache.loadImage("/gfx/Pointer.png");
		lockImage = ImageCache.loadImage("/gfx/Lock.png");
		// The buffer is freed on both paths, but only the new-game path recreates it. The options
		// path leaves levelBuffer null until option 1 of menu 3 recreates it.
		clearBuffer();
		game.state = 1;
		if(isNewGame)
		{
			// A currentLevel of 30 or more is past the last level index 29, so selection wraps to
			// level 0.
			if(currentLevel >= 30)
				currentLevel = 0;
			Frontend.flags[3][0] |= 0x2000;
			Frontend.flags[3][1] = Messages.MENU_START;
			recreateBuffer();
			setMenu(7, 0);
			boardSprite = new Spring(176, levelY, 0x80000, 0x30000);
			transitioned = false;
			drawLevelPreview();
		} else
		{
			// With no started game, option 0 is hidden and option 1 selected. Otherwise option 0
			// is shown with the new-game label and selected.
			currentMenu = 3;
			if(!game.gameStarted)
			{
				Frontend.flags[3][0] |= 0x2000;
				Frontend.flags[3][1] = Messages.MENU_START;
				menuOption = 1;
			} else
			{
				Frontend.flags[3][0] &= 0xdfff;
				Frontend.flags[3][1] = Messages.MENU_NEW_GAME;
				menuOption = 0;
				loadedFromSave = true;
			}
			ensureVisible(currentMenu, menuOption);
		}
	}

	private void requestExit()
	{
		game.exitRequested = true;
	}

	/**
	 * Keeps the best time for each level 0 to 29. A slot is written when it is empty (0 with the
	 * flag unset) or when ms is lower. Example: empty slot, 35000 stored; 40000 rejected; 30000
	 * replaces it. hadError goes into scoreNew, which drawLevelPreview requires before showing the
	 * time.
	 */
	public boolean recordScore(int level, int ms, boolean hadError)
	{
		boolean newRecord = false;
		if(scores[level] == 0 && !scoreNew[level] || scores[level] > ms)
		{
			scores[level] = ms;
			scoreTimes[level] = System.currentTimeMillis();
			scoreNew[level] = hadError;
			newRecord = true;
		}
		return newRecord;
	}

	/**
	 * Handles one update of the current menu: the carousel animation, up/down option moves, then
	 * the per-menu key actions. Every held-key flag is cleared at the end.
	 */
	public void updateMenu()
	{
		if(currentMenu == 0 && animating)
		{
			for(int i = 0; i < 2; i++)
			{
				// Each step covers a third of the remaining distance, or 1 px when that rounds to
				// 0. From 88 toward 376: 88, 184, 248, and so on, then single pixels.
				int deltaX = (scrollTarget[i] - scrollPos[i]) / 3;
				if(deltaX == 0)
					if(scrollTarget[i] > scrollPos[i])
						scrollPos[i]++;
					else
						scrollPos[i]--;
				else
					scrollPos[i] += deltaX;
			}

			// The non-short-circuit | checks both items, and the animation stops as soon as either
			// one arrives.
			if((scrollPos[0] == scrollTarget[0]) | (scrollPos[1] == scrollTarget[1]))
				animating = false;
			// The outgoing item fades out while the incoming one fades in, 24 per step, clamped to
			// 0 to 256. A full fade takes 11 steps.
			scrollAlpha[0] -= 24;
			if(scrollAlpha[0] < 0)
				scrollAlpha[0] = 0;
			scrollAlpha[1] += 24;
			if(scrollAlpha[1] > 256)
				scrollAlpha[1] = 256;
		}
		// Menus with one option, and menu 0 during its animation, ignore up and down.
		// nextSelectable skips hidden and unselectable options.
		if((currentMenu != 0 || !animating) && Frontend.flags[currentMenu].length > 1)
			if(game.upHeld)
				menuOption = nextSelectable(currentMenu, menuOption, true);
			else
			if(game.downHeld)
				menuOption = nextSelectable(currentMenu, menuOption, false);
		switch(currentMenu)
		{
		case 0:
			if(animating)
				break;
			// After the intro has finished (menuReady), the left key opens the options menu on
			// option 5. Before that it follows the same choice as enterMenu.
			if(game.softKey1Held)
			{
				if(menuReady)
				{
					System.out.println("Frontend_p719_2");
					setMenu(3, 5);
				} else
				if(game.gameScreen.maxProgress == 0)
				{
					setMenu(1, 0);
					selectedIndex = -1;
					menuTimer = 0;
				} else
				{
					game.state = 0;
					initSprites();
				}
			}
			// The carousel shows 5 items, with GameCanvas.counter wrapping 0 to 4. Left sends the
			// current item off the right edge to 376, and the previous item comes in from -200.
			// Example: counter 0 becomes 4.
			if(game.leftHeld)
			{
				animating = true;
				scrollFrom[0] = GameCanvas.counter;
				scrollPos[0] = game.centerX;
				scrollTarget[0] = 176 + (scaledSize >> 1);
				scrollAlpha[0] = 256;
				if(--GameCanvas.counter < 0) {
					GameCanvas.counter = 4;
				}
				scrollFrom[1] = GameCanvas.counter;
				scrollPos[1] = -(scaledSize >> 1);
				scrollTarget[1] = game.centerX;
				scrollAlpha[1] = 0;
			} else
			if(game.rightHeld)
			{
				animating = true;
				scrollFrom[0] = GameCanvas.counter;
				scrollPos[0] = game.centerX;
				scrollTarget[0] = -(scaledSize >> 1);
				scrollAlpha[0] = 256;
				GameCanvas.counter++;
				if(GameCanvas.counter >= 5) {
					GameCanvas.counter = 0;
				}
				scrollFrom[1] = GameCanvas.counter;
				scrollPos[1] = 176 + (scaledSize >> 1);
				scrollTarget[1] = game.centerX;
				scrollAlpha[1] = 0;
			}
			// Option 5 of menu 3 mirrors the carousel counter on every pass, animating or not.
			Frontend.flags[3][5] = (short)GameCanvas.counter;
			break;

		case 1:
			// Intro text pages: each page holds for 2000 ms, or until the left key is pressed.
			// selectedIndex starts at -1, so pages 0 and 1 are shown and the third advance records
			// progress 1 and leaves the menu.
			menuTimer -= game.frameDelta;
			if(menuTimer > 0 && !game.softKey1Held)
				break;
			System.out.println("Frontend_p691_1");
			game.resetHeldKeys();
			selectedIndex++;
			if(selectedIndex < 2)
			{
				String code = Messages.getText(Messages.INTRO_TEXT + selectedIndex);
				wrapText(code, 176);
				menuTimer = 2000;
			} else
			{
				game.gameScreen.recordProgress(1);
				clearWrappedLines();
				game.state = 0;
				initSprites();
			}
				break;

			case 2:
			// Back returns to option 4 of menu 3. Up and down move lineScroll between 0 and
			// lineCount - visibleRows. With fewer lines than visible rows, down never scrolls.
			if(game.softKey2Held)
			{
				System.out.println("555555555");
				if(currentMenu == 2)
					setMenu(3, 4);
				clearWrappedLines();
			}
			else
			if(game.upHeld)
			{
				if(lineScroll > 0)
					lineScroll--;
			}
			else
			if(game.downHeld)
				if(lineScroll < lineCount - visibleRows)
					lineScroll++;
			break;

			// The left key is consumed first so the menu opened below does not also see it as a
			// press.
			case 3:
			if(game.softKey1Held)
			{
				game.softKey1Held = false;
				switch(menuOption)
				{
				// Option 0 starts play and resumes music only when sound is on.
				case 0:
					game.startNewGame();
					if(GameCanvas.soundOn)
					{
						MusicPlayer.resume();
					}
					break;

				// Option 1 resets the world and then opens level select the same way
				// startGame(true) does, including recreating the buffer that startGame's options
				// path left null.
				case 1:
					game.gameScreen.endScreen.dispose();
					game.gameScreen.world.reset();
					Frontend.flags[3][0] |= 0x2000;
					Frontend.flags[3][1] = Messages.MENU_START;
					recreateBuffer();
					setMenu(7, 0);
					boardSprite = new Spring(176, levelY, 0x80000, 0x30000);
					transitioned = false;
					drawLevelPreview();
					break;

				// Option 2 opens menu 6 on its first selectable option after index 0.
				case 2:
					setMenu(6, nextSelectable(6, 0, false));
					break;

				// Option 3 opens menu 4 and wraps the first HELP_TEXT page to a 120 px width.
				case 3:
					setMenu(4, 0);
					selectedIndex = 0;
					String code = Messages.getText(Messages.HELP_TEXT + selectedIndex);
					wrapText(code, 120);
					break;

				// Option 4 sets currentMenu directly, so menuOption and menuTopIndex keep their
				// menu-3 values.
				case 4:
					currentMenu = 2;
					break;

				case 5:
					setMenu(5, 0);
					break;
				}
			}
			else
			if(game.softKey2Held)
			{
				System.out.println("2222222222222");
				setMenu(5, 0);
			}
			break;

			// Menu 4: up and down set GameCanvas.soundOn, which paint's highlight follows. Left
			// and right page through HELP_TEXT entries 0 to 5, rewrapping each one.
			case 4:
			if(game.upHeld)
			{
				game.upHeld = false;
				GameCanvas.soundOn = true;
			}
			else
			if(game.downHeld)
			{
				game.downHeld = false;
				GameCanvas.soundOn = false;
			}
			else
			{
				if(game.softKey2Held)
				{
					System.out.println("4444444");
					clearWrappedLines();
					setMenu(3, 3);
				}
				else
				if(game.leftHeld)
				{
					game.leftHeld = false;
					if(selectedIndex > 0)
					{
						selectedIndex--;
						String code = Messages.getText(Messages.HELP_TEXT + selectedIndex);
						wrapText(code, 120);
					}
				}
				else
				if(game.rightHeld)
				{
					game.rightHeld = false;
					if(selectedIndex < 5)
					{
						selectedIndex++;
						String code = Messages.getText(Messages.HELP_TEXT + selectedIndex);
						wrapText(code, 120);
					}
				}
			}
			break;

			// Menu 5 is the exit confirmation: the left key asks the canvas to exit, and the right
			// key goes back.
			case 5:
			if(game.softKey1Held)
				requestExit();
			if(game.softKey2Held)
			{
				System.out.println("6666666666666");
				// Returns to the first selectable option after index 0, for example 1 when option
				// 0 is hidden.
				setMenu(3, nextSelectable(3, 0, false));
			}
			break;

			// In menu 6, only option 1 reacts to the left key. It flips GameCanvas.soundOn and
			// swaps the stored label id to match.
			case 6:
			if(game.softKey1Held)
			{
				switch(menuOption)
				{
				case 1:
					if(Frontend.flags[currentMenu][1] == Messages.SOUND_ON)
					{
						GameCanvas.soundOn = false;
						Frontend.flags[currentMenu][1] = Messages.SOUND_OFF;
					}
					else
					{
						GameCanvas.soundOn = true;
						Frontend.flags[currentMenu][1] = Messages.SOUND_ON;
					}
					break;
				}
			}
			if(game.softKey2Held)
			{
				System.out.println("133331");
				setMenu(3, 2);
			}
			break;

			// Level select. Back frees the preview buffer and returns to option 1 of menu 3.
			// Otherwise this menu handles confirm, level changes and the board slide.
			case 7:
			if(game.softKey2Held)
			{
				game.resetHeldKeys();
				clearBuffer();
				setMenu(3, 1);
			}
			else
			{
				// scrollX moves back toward 0 by frameDelta each pass. Navigation sets it to ±500,
				// and paint picks the eye image from its sign.
				if(scrollX > 0)
				{
					scrollX -= game.frameDelta;
					if(scrollX < 0)
						scrollX = 0;
				}
				else
				if(scrollX < 0)
				{
					scrollX += game.frameDelta;
					if(scrollX > 0)
						scrollX = 0;
				}
				// loaded becomes true only at the end of a full pass through this branch, so a
				// confirm on the first pass after entering menu 7 is ignored.
				if(game.softKey1Held && loaded)
				{
					game.resetHeldKeys();
					// The intro, result and in-game images are dropped from the cache before play
					// or the dialog.
					ImageCache.getInstance().unloadImage("/gfx/Logos.png");
					ImageCache.getInstance().unloadImage("/gfx/Splash.png");
					ImageCache.getInstance().unloadImage("/gfx/title.png");
					ImageCache.getInstance().unloadImage("/gfx/thumsup.png");
					ImageCache.getInstance().unloadImage("/gfx/WinWandGVan.png");
					ImageCache.getInstance().unloadImage("/gfx/WinWallySlide.png");
					ImageCache.getInstance().unloadImage("/gfx/WinGromThumb.png");
					ImageCache.getInstance().unloadImage("/gfx/WinWandGSalute.png");
					ImageCache.getInstance().unloadImage("/gfx/ThumbDown.png");
					ImageCache.getInstance().unloadImage("/gfx/FailWallySlide.png");
					ImageCache.getInstance().unloadImage("/gfx/FailWallyFace.png");
					ImageCache.getInstance().unloadImage("/gfx/FailGromSat.png");
					ImageCache.getInstance().unloadImage("/gfx/blocks.png");
					ImageCache.getInstance().unloadImage("/gfx/chars.png");
					ImageCache.getInstance().unloadImage("/gfx/drop.png");
					ImageCache.getInstance().unloadImage("/gfx/hud.png");
					// Unlocked levels start play and store the choice in savedLevel. A locked
					// level opens the SMS dialog instead.
					if(currentLevel < unlockedLevel)
					{
						savedLevel = currentLevel;
						game.enterGameScreen();
					}
					else
					{
						dialogOpen = true;
					}
					loaded = false;
					break;
				}
				else
				if(game.leftHeld)
				{
					game.leftHeld = false;
					// The selectable range is n = min(unlockedLevel + 1, 30) levels, which
					// includes the first locked one. Left computes (currentLevel + n - 1) % n.
					// Example: unlockedLevel 3 gives n 4, and from 0 left goes to 3.
					currentLevel = (currentLevel + (unlockedLevel + 1 <= 30 ? unlockedLevel + 1 : 30) - 1) % (unlockedLevel + 1 <= 30 ? unlockedLevel + 1 : 30);
					boardSprite.setTarget(176);
					slideTarget = -176;
					slideTimer = (int)game.frameDelta;
					levelInfoLines = null;
					scrollX = -500;
				}
				else
				if(game.rightHeld)
				{
					game.rightHeld = false;
					// Right computes (currentLevel + n + 1) % n. Adding n keeps the operand
					// positive, and from 3 with n 4 it goes to 0.
					currentLevel = (currentLevel + (unlockedLevel + 1 <= 30 ? unlockedLevel + 1 : 30) + 1) % (unlockedLevel + 1 <= 30 ? unlockedLevel + 1 : 30);
					boardSprite.setTarget(-176);
					slideTarget = 176;
					slideTimer = (int)game.frameDelta;
					levelInfoLines = null;
					scrollX = 500;
				}
				if(!transitioned)
					transitioned = true;
				if(slideTimer > 0)
				{
					// Navigation restarts slideTimer at one frame. When it crosses 300 ms, the
					// board jumps to the opposite side, heads back to levelY, and the new preview
					// is drawn. At 50 ms frames the crossing comes as the timer goes from 250 to
					// 300.
					int newSlideTimer = slideTimer + (int)game.frameDelta;
					// swap in the next level's preview once the slide passes 300 ms
					if((slideTimer < 300) && (newSlideTimer >= 300))
					{
						boardSprite.setPos(slideTarget);
						boardSprite.setTarget(levelY);
						drawLevelPreview();
					}
					slideTimer = newSlideTimer;
				}
				// The time and date for a level appear only once this 1200 ms countdown reaches 0.
				if(hintTimer > 0)
				{
					hintTimer -= game.frameDelta;
					if(hintTimer <= 0)
						hintTimer = 0;
				}
				boardSprite.step((int)game.frameDelta);
				boardSprite.getPos();
				boardSprite.getPrevPos();
				loaded = true;
			}
			break;
		}
		// All key flags are cleared here, so each press is handled by one pass only.
		game.resetHeldKeys();
	}

	/**
	 * Switches menu and option together and scrolls so the option is on screen.
	 */
	private void setMenu(int menu, int option)
	{
		System.out.println("Frontend_setNewMenu");
		currentMenu = menu;
		menuOption = option;
		ensureVisible(currentMenu, menuOption);
	}

	/**
	 * Sets menuTopIndex, the first option row drawn. If all visible options (no 0x2000 bit) fit in
	 * visibleRows, it is 0. Otherwise the window moves up to an option above it, also showing a
	 * preceding 0x4000 row. It moves down so the option is the last row: option 5 with 4 rows
	 * gives top 2, less 1 for each hidden option from there on.
	 */
	private void ensureVisible(int menu, int option)
	{
		int visibleCount = 0;
		for(int i = 0; i < Frontend.flags[menu].length; i++)
			if((Frontend.flags[menu][i] & 0x2000) == 0)
				visibleCount++;

		if(visibleCount <= visibleRows)
		{
			menuTopIndex = 0;
			return;
		}
		if(option <= menuTopIndex)
		{
			menuTopIndex = option;
			if((option > 0) && ((Frontend.flags[menu][option - 1] & 0x4000) != 0))
				menuTopIndex--;
		}
		else
		if(option >= menuTopIndex + visibleRows)
		{
			menuTopIndex = option - visibleRows + 1;
			for(int i = menuTopIndex; i < Frontend.flags[menu].length; i++)
				if((Frontend.flags[menu][i] & 0x2000) != 0)
					menuTopIndex--;

		}
	}

	/**
	 * Steps forward or back with wrap-around, skipping any option with bit 0x2000 or 0x4000, and
	 * returns -1 if none qualifies. Example: with 6 options and option 0 hidden, going back from 1
	 * gives 5. The starting option is tested last, on the sixth step.
	 */
	private int nextSelectable(int menu, int option, boolean previous)
	{
		int numOptions = Frontend.flags[menu].length;
		int remaining = numOptions;
		while(true)
		{
			if(previous)
			{
				if(--option < 0)
					option = numOptions - 1;
			}
			else
			if(++option >= numOptions)
				option = 0;
			// Bit 0x4000 is checked here as well as 0x2000.
			if((Frontend.flags[menu][option] & 0x6000) == 0)
				break;
			if(--remaining == 0)
			{
				option = -1;
				break;
			}
		}
		if(option != -1)
			ensureVisible(menu, option);
		return option;
	}

	/**
	 * Draws the options screen: two blinking arrows, the option strip, and a fixed 118x23 window
	 * showing one band of menuImage per option.
	 */
	private void paintOptions(Graphics g)
	{
		// Every tenth paint flips the offset between 0 and 2, so the upper arrow and the lower
		// arrow move 2 px in opposite directions.
		if(frameCounter++ % 10 == 0)
			blinkOffset = blinkOffset != 0 ? 0 : 2;
		g.setClip(79, 160 - blinkOffset, 17, 9);
		g.drawImage(digitsImage, 88, 151 - blinkOffset, 17);
		g.setClip(79, 196 + blinkOffset, 17, 9);
		g.drawImage(digitsImage, 88, 196 + blinkOffset, 17);
		// The clip stays fixed at y 170 to 193 while the image is drawn higher for later options.
		// Option 1 drawn at 146 shows image rows 24 to 47, and option 5 drawn at 50 shows rows 120
		// to 142. Option 0 keeps rows 0 to 22.
		g.setClip(28, 170, 118, 23);
		g.drawImage(menuImage, 28, 170, 20);
		try
		{
			// Music is paused on every options paint. Any exception from the player is ignored.
			if(MusicPlayer.isPlaying())
			{
				MusicPlayer.pause();
			}
		}
		catch(Exception e) { }
		switch(menuOption)
		{
		case 1:
			g.drawImage(menuImage, 28, 146, 20);
			break;

		case 2:
			g.drawImage(menuImage, 28, 98, 20);
			break;

		case 3:
			g.drawImage(menuImage, 28, 122, 20);
			break;

		case 4:
			g.drawImage(menuImage, 28, 74, 20);
			break;

		case 5:
			g.drawImage(menuImage, 28, 50, 20);
			break;
		}
		// Resetting creditsY here makes the next credits or help scroll start at y 176.
		creditsY = 176;
		g.setClip(0, 0, 176, 220);
	}

	/*
	 * 拆分文本：根据指定的屏幕宽度将文本拆分为多行
	 * 参数：text - 要处理的文本，width - 可显示的屏幕宽度
	 * 功能：逐行解析文本，确保不超过屏幕宽度，同时处理特殊字符
	 */
	private void wrapText(String text, int width)
	{
		// Fills wrappedLines[0..lineCount) with lines narrower than width - 6 px, measured with
		// game.textWidth. The 90-line buffer is allocated on first use, and null or empty text
		// leaves lineCount 0.
		lineScroll = 0;
		lineCount = 0;
		if((text == null) || (text.length() == 0))
			return;
		if(wrappedLines == null)
		{
			wrappedLines = new StringBuffer[90];
			for(int i = 0; i < 90; i++)
				wrappedLines[i] = new StringBuffer();

		}
		int charIndex = 0;
		do
		{
			StringBuffer currentLine = new StringBuffer();
			char currentChar;
			// 跳过行首空格和换行符
			if(((currentChar = text.charAt(charIndex)) == ' ') || (currentChar == '\n'))
				charIndex++;
			int wordsInLine = 0;
			char nextChar;
			int currentLineWidth;
			do
			{
				StringBuffer currentWord = new StringBuffer();
				int wordStartIndex = charIndex;
				// 收集当前单词的字符
				currentChar = text.charAt(charIndex);
				while(currentChar != '\n')
				{
					currentWord.append(currentChar);
					charIndex++;
					try
					{
						currentChar = text.charAt(charIndex);
					}
					catch(IndexOutOfBoundsException e)
					{
						// Past the end of the text, '\0' marks the end. The test below ends a word
						// at a space, a newline or '\0', except a space whose next character is
						// '!', which is kept inside the word.
						currentChar = '\0';
					}
					// 处理空格后面的特殊字符
					if(((currentChar != ' ') || (charIndex + 1 >= text.length()) || (text.charAt(charIndex + 1) != '!')) && (currentChar == ' ' || currentChar == '\0' || currentChar == '\n'))
						break;
				}

				// 检查是否可以将当前单词添加到行中而不超出宽度
				if((currentLineWidth = game.textWidth(currentLine.toString() + currentWord.toString())) < width - 6)
				{
					currentLine.append(currentWord.toString());
					wordsInLine++;
				}
				else
				{
					// A word that does not fit is rewound so it starts the next line.
					charIndex = wordStartIndex;
					currentChar = text.charAt(charIndex);
					// 如果是第一个单词就超出宽度，则强制拆分
					if(wordsInLine == 0)
					{
						// A single word wider than the line is cut one character at a time until
						// it overflows. The character that overflowed is removed and re-read as
						// the next line's start.
						StringBuffer forcedWord = new StringBuffer();
						do
						{
							forcedWord.append(currentChar);
							charIndex++;
							currentChar = text.charAt(charIndex);
						}
						while((currentLineWidth = game.textWidth(currentLine.toString()) + game.textWidth(forcedWord.toString())) < width - 6);
						forcedWord.deleteCharAt(forcedWord.length() - 1);
						currentLine.append(forcedWord.toString());
						charIndex--;
						currentChar = text.charAt(charIndex);
					}
				}
				nextChar = currentChar;
			}
			while((currentLineWidth < width - 6) && (nextChar != 0) && (nextChar != '\n'));
			// The finished line replaces the preallocated buffer at this index.
			wrappedLines[lineCount] = currentLine;
			lineCount++;
			// Another line starts while text remains before a final newline, fewer than 90 lines
			// exist, and the end marker has not been reached.
			if(((nextChar != '\n') || (charIndex + 1 < text.length())) && (lineCount < 90) && (nextChar != 0))
				continue;
			break;
		}
		while(true);
	}

	/**
	 * Drops the line buffers only when something was wrapped. The next wrapText then reallocates
	 * all 90.
	 */
	private void clearWrappedLines()
	{
		if(lineCount > 0)
		{
			for(int i = 0; i < 90; i++)
				wrappedLines[i] = null;

			wrappedLines = null;
			lineCount = 0;
		}
	}

	private int getScore(int level)
	{
		return scores[level];
	}

	private long getScoreTime(int level)
	{
		return scoreTimes[level];
	}

	private boolean isScoreNew(int level)
	{
		return scoreNew[level];
	}

	/**
	 * Levels 0 to 14 are 10 wide, 15 to 21 follow this table, and 22 upward are 20 wide.
	 */
	private static int getLevelWidth(int level)
	{
		if(level >= 15)
			switch(level)
			{
			case 15:
				return 11;

			case 16:
				return 10;

			case 17:
				return 13;

			case 18:
				return 20;

			case 19:
				return 15;

			case 20:
				return 16;

			case 21:
				return 15;

			default:
				return 20;
			}
			return 10;
	}

	/**
	 * Heights pair with getLevelWidth. For example, level 21 is 15 wide and 19 high.
	 */
	private static int getLevelHeight(int level)
	{
		if(level >= 15)
			switch(level)
			{
			case 15:
				return 11;

			case 16:
				return 16;

			case 17:
				return 13;

			case 18:
				return 10;

			case 19:
				return 15;

			case 20:
				return 16;

			case 21:
				return 19;

			default:
				return 20;
			}
			return 10;
	}

	/**
	 * Returns the grid for level 0 to 29 from levels.dat. Range errors, a short file and
	 * IOException are all raised as Error.
	 */
	public NibbleGrid loadLevel(int level)
	{
		if((level < 0) || (level >= 30))
			throw new Error("Invalid level requested");
		try
		{
			InputStream levelData = game.midlet.getClass().getResourceAsStream("/gfx/levels.dat");
			// each level is stored as packed nibbles, two cells per byte
			for(int i = 0; i < level; i++)
				levelData.skip((getLevelWidth(i) * getLevelHeight(i) + 1) / 2);

			// Two cells per byte, rounded up: a 10x10 level takes 50 bytes, and 11x11 takes (121 +
			// 1) / 2 = 61. Level 16 therefore starts after 15 * 50 + 61 = 811 bytes.
			byte nibbleData[] = new byte[(getLevelWidth(level) * getLevelHeight(level) + 1) / 2];
			int offset = 0;
			int remaining = nibbleData.length;
			// read may return fewer bytes than asked, so it loops until the buffer is full.
			while(remaining > 0)
			{
				int bytesRead = levelData.read(nibbleData, offset, remaining);
				if(bytesRead == -1)
					throw new Error("Error reading level data");
				offset += bytesRead;
				remaining -= bytesRead;
			}
			levelData.close();
			return new NibbleGrid(nibbleData, getLevelWidth(level), getLevelHeight(level));
		}
		catch(IOException e)
		{
			throw new Error("Error reading level data");
		}
	}

	/**
	 * Draws the current level into levelBuffer: a 6 px frame, then 3x3 px per cell, dimmed colours
	 * for a locked level or for row 0 and column 0, and a lock icon. It then centres the board and
	 * prepares the time lines.
	 */
	private void drawLevelPreview()
	{
		NibbleGrid levelLayout = loadLevel(currentLevel);
		boolean levelLocked = currentLevel >= unlockedLevel;
		boardCols = levelLayout.stride;
		boardRows = levelLayout.height;
		// Example: 10 columns give 10 * 3 + 12 = 42 px.
		int termW = (boardCols * 3) + 12;
		int termH = (boardRows * 3) + 12;
		// Draw frame
		bufferGraphics.setColor(0xffffcc);
		bufferGraphics.fillRect(0, 0, termW, 2);
		bufferGraphics.fillRect(0, 0, 2, termH);
		bufferGraphics.fillRect(termW - 6, 4, 2, termH - 8);
		bufferGraphics.fillRect(4, termH - 6, termW - 8, 2);
		bufferGraphics.setColor(0xbb8833);
		bufferGraphics.fillRect(2, 2, termW - 4, 2);
		bufferGraphics.fillRect(2, 4, 2, termH - 8);
		bufferGraphics.fillRect(termW - 4, 4, 2, termH - 8);
		bufferGraphics.fillRect(2, termH - 4, termW - 4, 2);
		bufferGraphics.setColor(0x440000);
		bufferGraphics.fillRect(4, 4, termW - 10, 2);
		bufferGraphics.fillRect(4, 4, 2, termH - 10);
		bufferGraphics.fillRect(termW - 2, 2, 2, termH - 2);
		bufferGraphics.fillRect(2, termH - 2, termW - 2, 2);
		bufferGraphics.fillRect(1, termH - 1, 1, 1);
		bufferGraphics.fillRect(termW - 1, 1, 1, 1);
		bufferGraphics.fillRect(termW - 6, 4, 1, 1);
		bufferGraphics.fillRect(4, termW - 6, 1, 1);
		// Draw tiles
		for(int y = 0; y < boardRows; y++)
			for(int x = 0; x < boardCols; x++)
			{
				// Cells in row 0 or column 0 are black on a locked level and dimmed otherwise.
				// Nibble values 1 to 8 have their own colours, and all others share the default.
				boolean isClosed = (x == 0) || (y == 0);
				if(isClosed && levelLocked)
					bufferGraphics.setColor(0);
				else
				switch(levelLayout.getNibble(x, y))
				{
				case 2:
					bufferGraphics.setColor(isClosed || levelLocked ? 0x664411 : 0xbb7722);
					break;

				case 3:
					bufferGraphics.setColor(isClosed || levelLocked ? 0x771111 : 0xdd2222);
					break;

				case 1:
					bufferGraphics.setColor(isClosed || levelLocked ? 0x444433 : 0x778855);
					break;

				case 4:
					bufferGraphics.setColor(isClosed || levelLocked ? 0x337711 : 0x66dd22);
					break;

				case 5:
					bufferGraphics.setColor(isClosed || levelLocked ? 0x556600 : 0x99bb11);
					break;

				case 6:
					bufferGraphics.setColor(isClosed || levelLocked ? 0x885544 : 0xff9988);
					break;

				case 7:
					bufferGraphics.setColor(isClosed || levelLocked ? 0x888833 : 0xffee55);
					break;

				case 8:
					bufferGraphics.setColor(isClosed || levelLocked ? 0x111111 : 0x222222);
					break;

				default:
					bufferGraphics.setColor(isClosed || levelLocked ? 0x443322 : 0x776644);
					break;
				}
				bufferGraphics.fillRect(6 + 3 * x, 6 + 3 * y, 3, 3);
			}

		// 3 * boardCols / 2 is evaluated as (3 * boardCols) / 2. For 10x10 the icon lands at (14,
		// 11).
		if(levelLocked)
			bufferGraphics.drawImage(lockImage, (6 + 3 * boardCols / 2) - 7, (6 + 3 * boardRows / 2) - 10, 20);
		// A 10x10 board gives boardX (176 - 42) / 2 = 67 and boardY 105 - 30 = 75. Boards of 65
		// rows or more get boardY 15.
		boardX = (176 - boardCols * 3 - 12) / 2;
		if(205 > boardRows * 3 + 12)
			boardY = 105 - boardRows * 3;
		else
			boardY = 15;
		int levelScore = getScore(currentLevel);
		boolean levelIsAutoComplete = isScoreNew(currentLevel);
		// Times are shown only for levels whose scoreNew flag is set.
		if((levelScore >= 0) && levelIsAutoComplete)
		{
			hintTimer = 1200;
			levelInfoLines = new String[3];
			levelInfoLines[0] = Messages.getText(Messages.TIME) + ":";
			// minutes:seconds:tenths. Example: 83456 ms gives 1, then 23 s split into 2 and 3,
			// then 4 tenths, so "1:23:4".
			int levelScoreMins = levelScore / 60000;
			int levelScoreSec10 = (levelScore / 1000 % 60) / 10;
			int levelScoreSec1 = (levelScore / 1000) % 10;
			int levelScoreMs = (levelScore / 100) % 10;
			levelInfoLines[1] = levelScoreMins + ":" + levelScoreSec10 + levelScoreSec1 + ":" + levelScoreMs;
			Calendar time = Calendar.getInstance();
			time.setTime(new Date(getScoreTime(currentLevel)));
			// MONTH is 0-based, hence +1, and HOUR is on the 12-hour clock. Minutes below 10 get a
			// leading zero, as in ":07".
			levelInfoLines[2] = time.get(Calendar.DAY_OF_MONTH) + "/" + (time.get(Calendar.MONTH) + 1) + "/" + time.get(Calendar.YEAR) + ", " + time.get(Calendar.HOUR) + (time.get(Calendar.MINUTE) >= 10 ? ":" : ":0") + time.get(Calendar.MINUTE);
		}
		else
		{
			levelInfoLines = null;
		}
	}

	/**
	 * Fills the background for the current menu, draws its screen, and sets the two soft-key
	 * commands through game.setSelection.
	 */
	public void paint(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		if(currentMenu == 0)
			g.setColor(0x88aadd);
		else
		if(currentMenu == 7)
			g.setColor(0x3c658e);
		else
			g.setColor(0x442200);
		g.fillRect(0, 0, 176, 220);
		// The centred window background (anchor 3) is drawn only for menus 1, 3 and 5.
		if((currentMenu != 0) && (currentMenu != 2) && (currentMenu != 7) && (currentMenu != 4) && (currentMenu != 6))
		{
			if(winBackground == null)
			{
				winBackground = ImageCache.loadImage("/gfx/WinBG.png");
			}
			g.drawImage(winBackground, 88, 110, 3);
		}
		g.setColor(0xffffff);
		g.setFont(game.font);
		switch(currentMenu)
		{
		case 0:
			currentMenu = 1;
			break;
		
		case 1:
			currentMenu = 2;
			break;
		case 2:
			paintCredits(g);
			game.setSelection(-1, GameCanvas.CMD_FOURTH);
			break;
		
		case 3:
			try
			{
				paintOptions(g);
			}
			catch(Exception ex)
			{
				System.out.println("menu_" + ex);
			}
			game.setSelection(GameCanvas.CMD_FIFTH, -1);
			break;
		
		case 4:
			game.font.stringWidth("\u5bbd");
			int height = game.font.getHeight();
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setColor(0xffa7eb);
			// The highlight bar sits behind the on row or the off row, following
			// GameCanvas.soundOn.
			if(GameCanvas.soundOn)
				g.fillRect(58, 40 + height + 10, 60, height);
			else
				g.fillRect(58, 40 + 2 * height + 10, 60, height);
				g.setColor(0xffffff);
				g.drawString("\u5f00", 88, 40 + height + 10, 17);
				g.drawString("\u5173", 88, 40 + 2 * height + 10, 17);
				g.drawString("\u58f0\u97f3\u8bbe\u7f6e", 88, 40, 17);
				game.setSelection(-1, GameCanvas.CMD_FOURTH);
				break;
		
		case 5:
			GameCanvas.drawShadowedText(g, Messages.getText(Messages.EXIT_TEXT), game.centerX, game.quarterHeight, 17, 0xffffff, false);
			game.setSelection(GameCanvas.CMD_FIFTH, GameCanvas.CMD_FOURTH);
			break;
		
		// 23 help lines at 20 px spacing move up 1 px per paint. When the last line has passed y
		// -460, they restart at 176.
		case 6:
			for(int i = 0; i < helpLines.length; i++)
				g.drawString(helpLines[i], 10, creditsY + i * 20, 20);
		
			creditsY--;
			if(creditsY < -helpLines.length * 20)
			{
				creditsY = 176;
			}
			// Repaints a font-height strip at the bottom in the background colour over the
			// scrolling text.
			g.setColor(0x442200);
			g.fillRect(0, 220 - game.font.getHeight(), 176, game.font.getHeight());
			game.setSelection(-1, GameCanvas.CMD_FOURTH);
			break;
		
		case 7:
			System.out.println("cGameThread.gamestates:" + game.state);
			if(loadedFromSave)
				loadedFromSave = false;
			GameCanvas.drawShadowedText(g, Messages.getText(Messages.LEVEL_LABEL) + (currentLevel + 1), game.centerX, 4, 17, 0xffdd44, true);
			// Both arrows come from pointerImage through 14 px clips. The left one is drawn at -11
			// and shows image columns 14 to 27, and the right one shows columns 0 to 13.
			g.setClip(3, 3, 14, 12);
			g.drawImage(pointerImage, -11, 3, 20);
			g.setClip(159, 3, 14, 12);
			g.drawImage(pointerImage, 159, 3, 20);
			g.setClip(boardX + boardSprite.getPos(), boardY, (boardCols * 3) + 12, (boardRows * 3) + 12);
			int y = boardY;
			// The board is never drawn above y 75, whatever boardY is.
			if(y < 75)
				y = 75;
			g.setClip(boardX + boardSprite.getPos(), y, (boardCols * 3) + 12, (boardRows * 3) + 12);
			g.drawImage(levelBuffer, boardX + boardSprite.getPos(), y, 20);
			if((levelInfoLines != null) && (hintTimer == 0))
			{
				// With 3 lines at 17 px, lineY starts at -51 / 2 = -25, so the lines sit at y 30,
				// 47 and 64.
				int lineY = -(lineHeight * levelInfoLines.length) / 2;
				g.setClip(0, 0, 176, 220);
				for(int i = 0; i < levelInfoLines.length; i++)
				{
					GameCanvas.drawShadowedText(g, levelInfoLines[i], 88, 165 + lineY - 110, 17, 0xffffff, true);
					lineY += lineHeight;
				}
			}
			int headX = 176 - gromitHead.getWidth();
			int headY = 220 - gromitHead.getHeight();
			g.setClip(headX, headY, gromitHead.getWidth(), gromitHead.getHeight());
			g.drawImage(gromitHead, headX, headY, 20);
			// A negative scrollX, set by the left key, draws gromitEyesRight, and a positive one
			// draws gromitEyesLeft. At 0 the head has no eye overlay.
			if(scrollX < 0)
				g.drawImage(gromitEyesRight, headX + 26, headY + 10, 20);
			else
			if(scrollX > 0)
				g.drawImage(gromitEyesLeft, headX + 26, headY + 10, 20);
			game.setSelection(GameCanvas.CMD_THIRD, GameCanvas.CMD_FOURTH);
			break;
		}
	}

	/**
	 * 30 credit lines at 22 px spacing move up 1 px per paint and restart at 176 after y -660.
	 */
	private void paintCredits(Graphics g)
	{
		for(int i = 0; i < creditLines.length; i++)
			g.drawString(creditLines[i], 88, creditsY + i * 22, 17);

		creditsY--;
		if(creditsY < -creditLines.length * 22)
		{
			creditsY = 176;
		}
		g.setColor(0x442200);
		g.fillRect(0, 220 - game.font.getHeight(), 176, game.font.getHeight());
	}

	/**
	 * Ends the intro: it frees the springs and title, then opens menu 3 with option 0 hidden and
	 * option 1 selected. menuReady makes menu 0's left key go to the options.
	 */
	private void exitToMenu()
	{
		for(int i = 0; i < slides.length; i++)
			slides[i] = null;
		slides = null;
		titleImage = null;
		currentMenu = 3;
		Frontend.flags[3][0] |= 0x2000;
		menuOption = 1;
		ensureVisible(currentMenu, menuOption);
		game.state = 1;
		menuReady = true;
		game.resetHeldKeys();
	}

	/**
	 * Writes one record: gameStarted byte, soundOn byte, carousel counter, savedLevel and
	 * unlockedLevel ints, then the game screen's data. loadSettings reads the fields in this same
	 * order.
	 */
	public void saveSettings()
	{
		RecordStore rs = null;
		try
		{
			// Deleting first means the new store has no records, so addRecord creates record 1,
			// which the loader reads.
			RecordStore.deleteRecordStore("Settings");
		}catch(Exception ex1){
		}
		try
		{
			rs = RecordStore.openRecordStore("Settings", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			out = new DataOutputStream(bytes);
			out.writeByte(this.game.gameStarted?1:0);// 第一字节 写入是否有游戏记录
			out.writeByte(GameCanvas.soundOn?1:0);// 第二字节 写入背景音乐设定
			out.writeInt(GameCanvas.counter); // 整型 写入当前选择
			out.writeInt(savedLevel);// 整型 写入已保存的关卡
			out.writeInt(unlockedLevel); // 整型 写入解锁关卡数
			game.gameScreen.serialize(null, out, true);// 序列化游戏画面
			out.close();
			byte data[] = bytes.toByteArray();
			// Any failure is swallowed, so the stored settings may be missing after a failed save.
			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		}catch(Exception e1){
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}catch(Exception e){
				}
			}
			return;
		}finally{
			if(rs != null){
				try{
					rs.closeRecordStore();
				}catch(Exception e){
				}
			}
		}
		if(rs != null){
			try{
				rs.closeRecordStore();
			}catch(Exception e){
			}
		}
	}

	/**
	 * Reads the layout written by saveSettings. A missing store or short record ends in the catch
	 * and leaves current values as they are.
	 */
	public void loadSettings() {
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("Settings", false);
			byte data[] = rs.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
			this.game.gameStarted = in.readByte() != 0;
			GameCanvas.soundOn = in.readByte() != 0;
			GameCanvas.counter=in.readInt();
			savedLevel=in.readInt();
			unlockedLevel=in.readInt();
			game.gameScreen.serialize(in, null, true);
			in.close();
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}catch(Exception e){
				}
			}
			// After a successful read, gameStarted and soundOn are set to false and true whatever
			// the record held, and the menu-6 label follows soundOn.
			game.gameStarted=false;
			GameCanvas.soundOn=true;
			Frontend.flags[6][1]=Messages.SOUND_ON;

			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}catch(Exception e){
				}
			}
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}catch(Exception e){
				}
			}
		}catch(Exception exp){
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}catch(Exception e){
				}
			}
		}
	}

	/**
	 * Stores 30 entries of int time, long timestamp and boolean flag, each 13 bytes, for 390 bytes
	 * in all.
	 */
	public void saveHiscores()
	{
		RecordStore rs = null;
		try
		{
			RecordStore.deleteRecordStore("Hiscores");
		}
		catch(Exception ex1) { }
		try
		{
			rs = RecordStore.openRecordStore("Hiscores", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			out = new DataOutputStream(bytes);
			try {
				for(int i = 0; i < scores.length; i++)
				{
					out.writeInt(scores[i]);
					out.writeLong(scoreTimes[i]);
					out.writeBoolean(scoreNew[i]);
				}
			} catch (IOException e) {
			}
			out.close();
			byte data[] = bytes.toByteArray();
			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		}
		catch(Exception e1)
		{
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e) { }
			}
			return;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e) { }
			}
		}
		if(rs != null)
			try
			{
				rs.closeRecordStore();
			}
			catch(Exception e) { }
	}

	public void loadHiscores()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("Hiscores", false);
			byte data[] = rs.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
			// Reads in the save order. A short record throws and is caught, leaving earlier
			// entries loaded and later ones as they were.
			for(int i = 0; i < scores.length; i++)
			{
				scores[i] = in.readInt();
				scoreTimes[i] = in.readLong();
				scoreNew[i] = in.readBoolean();
			}

			in.close();
		}
		catch(RecordStoreNotFoundException e1)
		{
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e) { }
			}
			return;
		}
		catch(Exception e1)
		{
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e) { }
			}
			return;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e) { }
			}
		}
		if(rs != null)
			try {
				rs.closeRecordStore();
			}
			catch(Exception e) { 		}
	}

	//保存游戏
	public void saveGame()
	{
		// Replaces the "SaveGame" store with a single record holding the game screen's data.
		RecordStore rs = null;
		try
		{
			RecordStore.deleteRecordStore("SaveGame");
		}
		catch(Exception ex1) { }
		try
		{
			rs = RecordStore.openRecordStore("SaveGame", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The same serialize call as the settings save, but with the flag false.
			game.gameScreen.serialize(null, out, false);
			out.close();
			byte data[] = bytes.toByteArray();
			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		}
		catch(Exception e1)
		{
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e) { }
			}
			return;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				} catch(Exception e) { }
			}
		}
		if(rs != null)
			try
			{
				rs.closeRecordStore();
			}
			catch(Exception e) { }
	}

	//读取游戏
	public void loadGame()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("SaveGame", false);
			System.gc();
			byte data[] = rs.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
			// Reads back what saveGame wrote, using the same flag value false.
			game.gameScreen.serialize(in, null, false);
			in.close();
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e) { }
			}
			// gameStarted is cleared after each successful load.
			game.gameStarted=false;
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e) { }
			}
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e) { }
			}
		}
		catch(Exception e) {
			if(rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e1) { }
			}
		}
	}

	/**
	 * One row per menu (8) with 6 options each. Each short is a Messages id plus bit 0x2000
	 * (hidden, and skipped by ensureVisible's count) and bit 0x4000 (unselectable). Entry [3][5]
	 * also stores the carousel counter.
	 */
	public static short flags[][];
	/**
	 * Values 0 to 7 select the branches of updateMenu and paint. It is static, so every instance
	 * shares it.
	 */
	public static int currentMenu;
	public int menuOption;
	public String helpLines[];
	public String creditLines[];
	public int frameCounter;
	public int blinkOffset;
	private final GameCanvas game;
	private Image pointerImage;
	public Image winBackground;
	public Image menuImage;
	public Image digitsImage;
	private Image levelBuffer;
	private Graphics bufferGraphics;
	private Image lockImage;
	private Image gromitHead;
	private Image gromitEyesLeft;
	private Image gromitEyesRight;
	public boolean sending = false; // 发送短信中的标志
	public boolean dialogOpen = false; // 对话框是否打开
	public boolean promptShown = true; // 是否显示提示信息
	/**
	 * Holds back confirm in level select until one full update pass has run there.
	 */
	private boolean loaded = false;
	/**
	 * Eases from ±500 back to 0, and its sign picks the eye overlay.
	 */
	private int scrollX;
	private int levelY;
	public int currentLevel; // 当前选择玩的关卡
	/**
	 * The constructor overwrites this initializer with 1. Levels below this value are playable.
	 */
	public int unlockedLevel = 2; // 已解锁的关卡数量
	private int boardX; // 游戏板位置X
	private int boardY; // 游戏板位置Y
	private int boardCols; // 游戏板列数
	private int boardRows; // 游戏板行数
	private boolean transitioned;
	private int hintTimer; // 提示文本显示计时器
	private String levelInfoLines[]; // 存储关卡信息文本的行
	private int slideTimer; // 滑动动画计时器
	private int slideTarget; // 滑动目标位置
	/**
	 * Current intro page (from -1) in menu 1, and the current help page (0 to 5) in menu 4.
	 */
	private int selectedIndex;
	private int menuTimer;
	public int lineHeight;
	private int state; // 当前状态，-1表示启动画面
	private int stateTimer; // 当前状态持续时间计时器
	private Image titleImage; // 标题图像
	private Spring slides[]; // 弹簧数组，实现界面动画效果
	private boolean animating;
	/**
	 * Index 0 is the outgoing carousel item and index 1 the incoming one, as counter value, x
	 * position, target x and fade level (0 to 256).
	 */
	private int scrollFrom[];
	private int scrollPos[];
	private int scrollTarget[];
	private int scrollAlpha[];
	private StringBuffer wrappedLines[];
	public int lineScroll;
	public int lineCount;
	/**
	 * First option row drawn, kept by ensureVisible so menuOption stays on screen.
	 */
	public int menuTopIndex;
	public final int visibleRows;
	private final int baseSize;
	private final int scaledSize;
	private boolean menuReady;
	/**
	 * Best time in ms per level. 0 with a cleared scoreNew flag means no time yet.
	 */
	private int scores[];
	private long scoreTimes[];
	private boolean scoreNew[];
	/**
	 * Horizontal offset of the level preview. It is created by startGame(true) or by option 1 of
	 * menu 3, both before menu 7 is painted.
	 */
	private Spring boardSprite;
	/**
	 * Level most recently started from level select, saved and restored with the settings.
	 */
	private int savedLevel;
	public boolean loadedFromSave;
	/**
	 * Shared y of the credits and help scrolls, reset to 176 by paintOptions.
	 */
	public int creditsY;
	static
	{
		flags = new short[8][6];
	}
}
