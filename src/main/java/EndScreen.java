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
   private static int thumbIndex = 0;

   /**
    * b selects the completed-level screen with a time; false shows the failure screen.
    */
   public final void start(GameFlow gameFlow1, boolean b) {
      this.display = gameFlow1.world.view;
      this.animTick = 0;
      this.timeRemaining = 6000;
      this.firstFrame = true;
      this.disposed = false;
      this.newRecord = false;
      this.won = false;
      this.timed = b;
      Object obj1;
      if(this.timed) {
         int i2 = gameFlow1.moveDir;
         int i3 = gameFlow1.game.menu.currentLevel;
         // Level 29 counts as finishing the whole game.
         if(i3 == 29) {
            this.won = true;
         }

         // Called while i2 still holds the raw milliseconds, since the lines below reuse i2.
         this.newRecord = this.owner.menu.recordScore(i3, i2, this.timed);
         i3 = i2 / '\uea60';
         int i5 = i2 / 1000 % 60 / 10;
         int i4 = i2 / 1000 % 10;
         i2 /= 100;
         i2 %= 10;
         StringBuffer stringBuffer1 = new StringBuffer();
         if(this.newRecord) {
            obj1 = Messages.getText(Messages.NEW_RECORD);
         } else {
            obj1 = Messages.getText(Messages.TIME);
         }

         this.timeText = stringBuffer1.append(obj1).append(" - ").append(i3).append(":").append(i5).append(i4).append(":").append(i2).toString();
      }

      System.out.println("RabbitEndScreen_init");
      if(this.won) {
         MusicPlayer.getInstance().playWinTune();
      } else {
         MusicPlayer.getInstance().playFailTune();
      }

      ImageCache.getInstance();
      this.backgroundImage = ImageCache.loadImage(this.won ? "/gfx/Complete.png" : "/gfx/FailedBG.png");
      if(this.won) {
         ImageCache.getInstance();
         this.characterImage = ImageCache.loadImage("/gfx/CompleteGrom.png");
         ImageCache.getInstance();
         this.thumbImage = ImageCache.loadImage("/gfx/CompleteWal.png");
      } else {
         // A static counter rotates the picture across screens, so consecutive screens show
         // different images.
         int idx = thumbIndex++;
         if(this.timed) {
            ImageCache.getInstance();
            this.thumbImage = ImageCache.loadImage("/gfx/ThumbUp.png");
            ImageCache.getInstance();
            this.characterImage = ImageCache.loadImage(this.winImages[idx % this.winImages.length]);
         } else {
            ImageCache.getInstance();
            this.characterImage = ImageCache.loadImage(this.failImages[idx % this.failImages.length]);
         }
      }

      // Centres the 176x208 layout in the view; both offsets are negative if the view is smaller.
      this.offsetX = (this.display.getViewWidth() - 176) / 2;
      this.offsetY = (this.display.getViewHeight() - 208) / 2;
      if(this.characterImage != null) {
         this.characterWidth = this.characterImage.getWidth();
         this.characterHeight = this.characterImage.getHeight();
         this.revealProgress = 0;
      }

      this.backgroundX = (176 - this.backgroundImage.getWidth()) / 2;
      this.backgroundY = (208 - this.backgroundImage.getHeight()) / 2;
      int i1;
      if(this.timed) {
         if(this.won) {
            i1 = Messages.GAME_COMPLETE;
         } else {
            i1 = Messages.LEVEL_COMPLETE;
         }
      } else {
         i1 = Messages.LEVEL_FAILED;
      }

      this.headline = Messages.getText(i1);
   }

   public EndScreen(GameCanvas gameCanvas1) {
      super();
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
      this.owner = gameCanvas1;
   }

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
      } catch (Exception exception1) {
         ;
      }
   }

   /**
    * Returns true once the 6000 ms have run out; otherwise returns whether a repaint is needed.
    */
   public final boolean tick(int dt) {
      this.timeRemaining -= dt;
      if(this.timeRemaining <= 0) {
         return true;
      } else {
         boolean repaint = false;
         int newProgress;
         // The reveal starts 1300 ms in and rises from 0 to 65536 over 1000 ms. A repaint is
         // needed only when the scaled width or height changes by a whole pixel.
         if(this.revealProgress < 65536 && this.timeRemaining < 4700) {
            newProgress = this.revealProgress + (dt << 16) / 1000;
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
            // New-record text pulses on a 600 ms cycle, with green and blue rising from 187 to
            // 254.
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

   public final void paint(Graphics graphics1) {
      if(!this.disposed) {
         int i1;
         // The black border is filled only when the layout is smaller than the view.
         if(this.offsetX > 0 || this.offsetY > 0) {
            graphics1.setColor(0);
            graphics1.fillRect(0, 0, this.display.getViewWidth(), this.display.getViewHeight());
         }

         graphics1.setClip(this.offsetX, this.offsetY, 176, 208);
         if(this.won) {
            graphics1.setColor(8956637);
            graphics1.fillRect(this.offsetX, this.offsetY, 176, 208);
         }

         graphics1.drawImage(this.backgroundImage, this.offsetX + this.backgroundX, this.offsetY + this.backgroundY, 20);
         // eased slide-in factor in 16.16 fixed point
         i1 = 65536 - this.revealProgress;
         // Quadratic ease-out: progress 32768 gives (32768/256)^2 = 16384, so the factor is 49152,
         // three quarters of the way.
         i1 = 65536 - (i1 /= 256) * i1;
         int xOffset;
         char imgHeight;
         if(this.thumbImage != null) {
            Image thumbnail = null;
            if(this.won) {
               // When won, the thumb image slides in from the left; otherwise it starts visible
               // and slides out to the left.
               xOffset = (65536 - i1) * this.thumbImage.getWidth() / 65536;
               imgHeight = '\u00d0';
               thumbnail = this.thumbImage;
               graphics1.drawImage(thumbnail, this.offsetX - xOffset, this.offsetY + imgHeight - thumbnail.getHeight(), 20);
            } else {
               xOffset = i1 * this.thumbImage.getWidth() / 65536;
               imgHeight = '(';
               thumbnail = this.thumbImage;
               graphics1.drawImage(thumbnail, this.offsetX - xOffset, this.offsetY + imgHeight, 20);
            }
         }

         if(this.characterImage != null) {
            // The character slides in from the right edge until flush with x 176, with its bottom
            // on y 208.
            xOffset = 176 - i1 * this.characterWidth / 65536;
            imgHeight = '\u00d0';
            i1 = this.characterHeight;
            graphics1.drawImage(this.characterImage, this.offsetX + xOffset, this.offsetY + imgHeight - i1, 20);
         }

         xOffset = this.offsetX + 88;
         i1 = this.offsetY + 22;
         graphics1.setFont(Font.getFont(64, 1, 0));
         graphics1.setColor(2245734);
         // A dark copy offset by one pixel draws a drop shadow; anchor 33 is bottom-centred.
         graphics1.drawString(this.headline, xOffset + 1, i1 + 1, 33);
         graphics1.setColor(16777215);
         graphics1.drawString(this.headline, xOffset, i1, 33);
         if(this.timed) {
            int yOffset = this.offsetY + 95;
            graphics1.setFont(Font.getFont(64, 1, 8));
            graphics1.setColor(0);
            graphics1.drawString(this.timeText, xOffset + 1, yOffset + 1, 17);
            if(this.newRecord) {
               graphics1.setColor(255, 187 + (68 * this.animTick / 600), 187 + (68 * this.animTick / 600));
            } else {
               graphics1.setColor(16777215);
            }

            graphics1.drawString(this.timeText, xOffset, yOffset, 17);
         }

      }
   }
}
