/**
 * Moves an entity from tile to tile, holding positions as 16.16 fixed point. When idle, tick waits
 * out idleTimer and then asks chooseDirection. When moving, it advances by direction times speed
 * times dt; once the dot product with the target turns non-positive it arrives, chooses again, and
 * snaps to the tile if it turns. Each tick marks the old and new regions for redraw and stamps bit
 * 4 on the grid. Activation, from the level timer or from lateUpdate finding bits 1 or 2 or
 * non-empty tiles nearby, stops the movement: stepDistance then runs for 500 ms before flag 8 is
 * set, which hides the entity in paint.
 */
public abstract class MovingEntity extends Entity {

	public int pixelX, pixelY;
	public int direction;			// current movement direction (0 = not moving)
	public int speed, lastStep;
	public int homeX, homeY;		// current tile position
	public int targetX, targetY;	// tile being approached
	public boolean activated;
	public int activeTimer, idleTimer;

	public abstract int chooseDirection(Level level);
	public abstract int stepDistance(int dt);

	public MovingEntity(int tileX, int tileY, int speed, int lastStep) {
		direction = 0;
		activated = false;
		activeTimer = 0;
		idleTimer = 0;
		pixelX = tileX << 16;
		pixelY = tileY << 16;
		homeX = targetX = tileX;
		homeY = targetY = tileY;
		this.speed = speed;
		this.lastStep = lastStep;
	}

	public final void dispatch(Level level) {
		setFlag(4);
		idleTimer = level.nextRandom() % 500;
		setFlag(2);
		super.dispatch(level);
	}

	public final void tick(int dt, Level level) {
		int oldDirection, newDirection, step;

		if (level.timerRunning && !activated) {
			activated = true;
			activeTimer = 500;
		}

		if (activated) {
			activeTimer -= dt;
			if (activeTimer > 0) {
				if ((step = stepDistance(dt)) != lastStep)
					level.view.markRegion(pixelX, pixelY);
				lastStep = step;
			} else {
				setFlag(8);
				level.view.markRegion(pixelX, pixelY);
			}
		} else {
			int newPixelX = pixelX;
			int newPixelY = pixelY;
			boolean needDirection = false;

			oldDirection = direction;
			newDirection = direction;

			if (direction == 0) {
				if (idleTimer <= 0) {
					idleTimer = 500;
					needDirection = true;
				} else {
					idleTimer -= dt;
				}
			} else {
				newPixelX = pixelX + DIR_DX[direction] * speed * dt;
				newPixelY = pixelY + DIR_DY[direction] * speed * dt;
				int dot = ((targetX << 16) - newPixelX) * DIR_DX[direction]
						+ ((targetY << 16) - newPixelY) * DIR_DY[direction];
				if (dot <= 0) {
					homeX = targetX;
					homeY = targetY;
					needDirection = true;
				}
			}

			if (needDirection) {
				newDirection = chooseDirection(level);
				if (oldDirection != 0 && newDirection != oldDirection) {
					newPixelX = homeX << 16;
					newPixelY = homeY << 16;
				}
				targetX = homeX + DIR_DX[newDirection];
				targetY = homeY + DIR_DY[newDirection];
			}

			if (newDirection == 0 && oldDirection != 0)
				idleTimer = 500;

			step = stepDistance(dt);
			if (oldDirection != 0 || step != lastStep) {
				level.view.markRegion(pixelX, pixelY);
				pixelX = newPixelX;
				pixelY = newPixelY;
				level.view.markRegion(pixelX, pixelY);
			}
			level.grid.setBitArea(pixelX, pixelY, (byte) 4);
			direction = newDirection;
			lastStep = step;
		}
	}

	public final void paint(ScrollingMap view) {
		if (view.isMarked(pixelX, pixelY) && (flags & 8) == 0)
			view.drawFrame(lastStep, pixelX, pixelY);
	}

	public final void lateUpdate(Level level) {
		if (activated)
			return;
		TileMap map = level.grid;
		boolean nearby = map.testBitsArea(pixelX, pixelY, (byte) 3, true);
		if (!nearby)
			nearby = TileMap.isNonEmpty(map.getTileType(homeX, homeY))
					|| TileMap.isNonEmpty(map.getTileType(targetX, targetY));
		if (!nearby)
			return;
		activated = true;
		activeTimer = 500;
		if (level.view.isInView(homeX, homeY)) {
			MusicPlayer.getInstance();
		}
	}
}
