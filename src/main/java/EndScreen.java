/*
 * Runs the screen shown when a level ends, either completed with a time or failed. The order of
 * calls is: construct with the owning canvas, call start to pick the images, tune, headline and
 * time text, call tick each frame, then call paint. tick counts down a 6000 ms display window and
 * drives a slide-in reveal held as a 16.16 fraction; it returns true once the window has run out,
 * and otherwise reports whether a repaint is needed. paint draws on a 176x208 area centred in the
 * view. dispose drops the images and sets a volatile flag, so later paint calls draw nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EndScreen {
   private Image backgroundImage;
   private Image characterImage;
   private Image thumbImage;
   private GameCanvas owner;
   public ScrollingMap display;
   private boolean firstFrame;
   private int offsetX;
   private int offsetY;
   private volatile boolean disposed;
   private boolean timed;
   private boolean newRecord;
   private boolean won;
   public int timeRemaining;
   private int revealProgress;
   private int characterWidth;
   private int characterHeight;
   private int backgroundX;
   private int backgroundY;
   private String headline;
   private String timeText;
   private int animTick;
   private String[] winImages;
   private String[] failImages;
   /**
    * Static, so the rotation carries over between screens; each start that is not a win takes the
    * next index.
    */
   private static int thumbIndex = 0;

   /**
    * timed selects the completed-level screen with a time; false shows the failure screen.
    */
   public final void start(GameFlow gameFlow, boolean timed) {
      // Relies on the constructor having set owner, which recordScore below needs; display
      // supplies the view size for centring and for paint.
      this.display = gameFlow.world.view;
      this.animTick = 0;
      this.timeRemaining = 6000;
      this.firstFrame = true;
      this.disposed = false;
      this.newRecord = false;
      this.won = false;
      this.timed = timed;
      if(this.timed) {
         int time = gameFlow.completionTime;
         int level = gameFlow.game.menu.currentLevel;
         // Only a timed finish can reach this line, so won always implies timed.
         if(level == 29) {
            this.won = true;
         }

         // The result picks the label below and turns on the flashing time colour in tick and
         // paint.
         this.newRecord = this.owner.menu.recordScore(level, time, this.timed);
         // time is in milliseconds. For example, 83450 gives 1 minute, tens 2, ones 3 and tenths
         // 4, shown as "1:23:4".
         int minutes = time / 60000;
         int secondTens = time / 1000 % 60 / 10;
         int secondOnes = time / 1000 % 10;
         int tenths = time / 100 % 10;
         String label;
         if(this.newRecord) {
            label = Messages.getText(Messages.NEW_RECORD);
         } else {
            label = Messages.getText(Messages.TIME);
         }

         this.timeText = label + " - " + minutes + ":" + secondTens + secondOnes + ":" + tenths;
      }

      System.out.println("RabbitEndScreen_init");
      if(this.won) {
         MusicPlayer.getInstance().playWinTune();
      } else {
         MusicPlayer.getInstance().playFailTune();
      }

      this.backgroundImage = ImageCache.loadImage(this.won ? "/gfx/Complete.png" : "/gfx/FailedBG.png");
      if(this.won) {
         this.characterImage = ImageCache.loadImage("/gfx/CompleteGrom.png");
         this.thumbImage = ImageCache.loadImage("/gfx/CompleteWal.png");
      } else {
         // With three paths per list, idx % 3 cycles through the entries. A timed but not won
         // finish uses the win list plus a thumb; an untimed failure loads no thumb image here.
         int idx = thumbIndex++;
         if(this.timed) {
            this.thumbImage = ImageCache.loadImage("/gfx/ThumbUp.png");
            this.characterImage = ImageCache.loadImage(this.winImages[idx % this.winImages.length]);
         } else {
            this.characterImage = ImageCache.loadImage(this.failImages[idx % this.failImages.length]);
         }
      }

      // These offsets centre the 176x208 area; they go negative when the view is smaller. A
      // 240x320 view gives 32 and 56.
      this.offsetX = (this.display.getViewWidth() - 176) / 2;
      this.offsetY = (this.display.getViewHeight() - 208) / 2;
      if(this.characterImage != null) {
         this.characterWidth = this.characterImage.getWidth();
         this.characterHeight = this.characterImage.getHeight();
         // revealProgress is reset only when a character image loaded.
         this.revealProgress = 0;
      }

      this.backgroundX = (176 - this.backgroundImage.getWidth()) / 2;
      this.backgroundY = (208 - this.backgroundImage.getHeight()) / 2;
      int headlineId;
      // A timed win gives the game-complete headline, any other timed finish gives level complete,
      // and an untimed one gives failed.
      if(this.timed) {
         if(this.won) {
            headlineId = Messages.GAME_COMPLETE;
         } else {
            headlineId = Messages.LEVEL_COMPLETE;
         }
      } else {
         headlineId = Messages.LEVEL_FAILED;
      }

      this.headline = Messages.getText(headlineId);
   }

   public EndScreen(GameCanvas owner) {
      this.owner = null;
      this.display = null;
      this.firstFrame = true;
      this.disposed = false;
      this.newRecord = false;
      this.won = false;
      this.timeRemaining = 6000;
      this.animTick = 0;

      this.winImages = new String[]{"/gfx/WinWandGVan.png", "/gfx/WinGromThumb.png", "/gfx/WinWallySlide.png"};
      this.failImages = new String[]{"/gfx/FailGromSat.png", "/gfx/FailWallyFace.png", "/gfx/FailWallySlide.png"};
      this.owner = owner;
   }

   /**
    * Sets disposed so that paint skips drawing. It then waits up to 40 ms on the owner's monitor,
    * which wait requires the thread to hold, and ignores any interrupt.
    */
   public final void dispose() {
      this.display = null;
      this.characterImage = null;
      this.thumbImage = null;
      this.backgroundImage = null;
      this.timeText = null;
      this.disposed = true;
      System.gc();

      try {
         synchronized(this.owner) {
            Thread.yield();
            this.owner.wait(40L);
            return;
         }
      } catch (Exception e) {
      }
   }

   public final boolean tick(int dt) {
      this.timeRemaining -= dt;
      if(this.timeRemaining <= 0) {
         return true;
      } else {
         boolean repaint = false;
         int newProgress;
         // The reveal starts once 1300 ms of the window have passed and grows by 65536 per 1000
         // ms. For example, dt 50 adds 3276, so it fills in about one second.
         if(this.revealProgress < 65536 && this.timeRemaining < 4700) {
            newProgress = this.revealProgress + (dt << 16) / 1000;
            // Asks for a repaint only when the revealed pixel width or height changes. With a
            // width of 100, progress 3276 still maps to 4 px.
            if(this.revealProgress * this.characterWidth / 65536 != newProgress * this.characterWidth / 65536
                  || this.revealProgress * this.characterHeight / 65536 != newProgress * this.characterHeight / 65536) {
               repaint = true;
            }

            this.revealProgress = newProgress;
            if(this.revealProgress > 65536) {
               this.revealProgress = 65536;
            }
         }

         if(this.newRecord) {
            // The 600 ms cycle drives the record colour pulse, so a new record repaints on every
            // tick.
            this.animTick = (this.animTick + dt) % 600;
            repaint = true;
         }

         if(this.firstFrame) {
            this.firstFrame = false;
            repaint = true;
         }

         return repaint;
      }
   }

   public final void paint(Graphics g) {
      if(!this.disposed) {
         // Blacks out the whole view only when the area leaves borders around it.
         if(this.offsetX > 0 || this.offsetY > 0) {
            g.setColor(0);
            g.fillRect(0, 0, this.display.getViewWidth(), this.display.getViewHeight());
         }

         g.setClip(this.offsetX, this.offsetY, 176, 208);
         if(this.won) {
            g.setColor(8956637);
            g.fillRect(this.offsetX, this.offsetY, 176, 208);
         }

         // Anchor 20 is TOP|LEFT.
         g.drawImage(this.backgroundImage, this.offsetX + this.backgroundX, this.offsetY + this.backgroundY, 20);
         // eased slide-in factor in 16.16 fixed point
         int remaining = (65536 - this.revealProgress) / 256;
         // (1 - p) in 8.8 squared returns to 16.16, so ease is 1 - (1 - p)^2, which starts fast
         // and slows down. At p 32768, remaining is 128 and ease is 49152, that is 0.75.
         int ease = 65536 - remaining * remaining;
         int xOffset;
         if(this.thumbImage != null) {
            if(this.won) {
               // On a win the thumb slides in from the left, with its offset shrinking from its
               // full width to 0.
               xOffset = (65536 - ease) * this.thumbImage.getWidth() / 65536;
               g.drawImage(this.thumbImage, this.offsetX - xOffset, this.offsetY + 208 - this.thumbImage.getHeight(), 20);
            } else {
               // Otherwise the thumb starts fully shown and slides out to the left as ease grows.
               xOffset = ease * this.thumbImage.getWidth() / 65536;
               g.drawImage(this.thumbImage, this.offsetX - xOffset, this.offsetY + 40, 20);
            }
         }

         if(this.characterImage != null) {
            // At ease 0 the character sits at x 176, outside the clip; at ease 1 it ends
            // right-aligned.
            xOffset = 176 - ease * this.characterWidth / 65536;
            g.drawImage(this.characterImage, this.offsetX + xOffset, this.offsetY + 208 - this.characterHeight, 20);
         }

         // The text is centred at x 88. Anchor 33 is HCENTER|BOTTOM, and a copy 1 px down and
         // right is drawn first in a dark colour as a shadow.
         xOffset = this.offsetX + 88;
         int headlineY = this.offsetY + 22;
         g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
         g.setColor(2245734);
         g.drawString(this.headline, xOffset + 1, headlineY + 1, 33);
         g.setColor(16777215);
         g.drawString(this.headline, xOffset, headlineY, 33);
         if(this.timed) {
            int yOffset = this.offsetY + 95;
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0);
            // Anchor 17 is HCENTER|TOP.
            g.drawString(this.timeText, xOffset + 1, yOffset + 1, 17);
            if(this.newRecord) {
               // Green and blue rise from 187 to 254 across each 600 ms cycle. For example,
               // animTick 300 gives 221, making the record text pulse from pink to near white.
               g.setColor(255, 187 + (68 * this.animTick / 600), 187 + (68 * this.animTick / 600));
            } else {
               g.setColor(16777215);
            }

            g.drawString(this.timeText, xOffset, yOffset, 17);
         }

      }
   }
}
