/*
 * Runs the player-controlled unit. Key and pointer input set its gear, heading, depth row and
 * weapon group. Each onUpdate call undoes a blocked move, runs repair and momentum decay, and
 * steps the row toward a requested one by sending key codes. onHit passes damage to onMove, which
 * spreads it over effectPlayers, marks slots of the seven-entry damaged array and starts zone
 * timers. Upgrades live in upgradeLevels: they are bought with points, can't be refunded below
 * savedLevels, and computeStat turns each level into a percentage from UPGRADE_TABLE that several
 * derived stats pass through.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Level2 extends Boss
{

	/**
	 * inputCooldown drops by 75 on each handleInput call. A gear change sets it to 250 and a turn
	 * sets it to 500. It is zeroed when no movement key is held, so a fresh press acts at once.
	 * maxLevel is checked against column 0 of UPGRADE_TABLE in canUpgrade.
	 */
	public int inputCooldown = 0, maxLevel;

	public int score, count;

	public int campaignScore, previousScore, totalScore;

	/**
	 * One flag per damage slot, where 1 means broken. Slot 3 is set only when damage overflows the
	 * pool and it zeroes both sonar ranges. Slots 0 and 1 cut speed, slots 2 and 4 each take 15%
	 * off computed stats, and slot 5 changes getSpriteHeight.
	 */
	public int[] damaged = new int[7];

	/**
	 * One packed screen cell per effect instance, holding where its aim marker is drawn; init
	 * sizes it to match effectInstances.
	 */
	public int[] aimCells;

	/**
	 * Both arrays are indexed by upgrade type 0..9. savedLevels is the floor that downgrade can't
	 * go below, and saveLevels refreshes it.
	 */
	public byte[] upgradeLevels, savedLevels;

	public int points, kills, xpBonus, reserve;

	/**
	 * computeStat type 1 yields a repair amount only while this is at or below zero. It is reset
	 * to 1000 only after a repair happens, so an idle timer stays expired and repair starts at
	 * once when needed.
	 */
	private int repairTimer;

	/**
	 * Set through addMomentum as a hundredth of its argument and shrunk toward zero by
	 * decayMomentum.
	 */
	public int momentum;

	private int decayTimer;

	/**
	 * Bitmask read by hasFlag. Bit 0 permits depth changes, bit 1 permits target selection and bit
	 * 2 permits firing. resetState sets every bit.
	 */
	private int activeFlags;

	private boolean vibrated;

	/**
	 * Zero means no selection is active. Otherwise it is the minimum distance for the next search,
	 * so repeated searches step outward to the next-nearest target.
	 */
	private int selectRange;

	private int selectTimer;

	private GameObject selectedTarget;

	public boolean enabled;

	/**
	 * Set when a tap picks a target with weapon group 2, so the selection survives release of the
	 * select key. Every press and resetDrag clear it.
	 */
	private boolean lockedSelect;

	/**
	 * targetRow is the row that a started depth change is heading to. requestedRow is the row a
	 * touch asked for. While rowRequested is set, key dives don't overwrite requestedRow.
	 */
	private int targetRow;

	private int requestedRow;

	private boolean rowRequested;

	public boolean ultimateReady;

	public boolean ultimateUsed;

	public boolean ultimateHintShown;

	public boolean touchStarted = false;

	public int dragDelta = 0;

	public int dragStartX = 0, dragStartY = 0;

	/**
	 * Rows 0-4 hold a required level followed by the percent for levels 1-3. Rows 5-9 hold a
	 * required level and one value for level 1. Column 0 is compared with maxLevel, and
	 * computeStat reads the column equal to the current level.
	 */
	private static final int[][] UPGRADE_TABLE;

	static
	{
		UPGRADE_TABLE = new int[][] {
				{ 0, 25, 50, 75 }, { 0, 5, 10, 15 }, { 0, 10, 20, 30 }, { 0, 15, 30, 50 }, { 0, 10, 20, 30 },
				{ 6, 0 }, { 8, 0 }, { 10, 50 }, { 0, 50 }, { 4, 0 } };
	}

	/**
	 * Starts with no upgrades, no points and enabled off; resetState fills in the per-run state.
	 */
	public static final Level2 newInstance()
	{
		Level2 instance = new Level2();
		instance.maxLevel = GameMidlet.iStartLevel;
		instance.enabled = false;
		instance.upgradeLevels = new byte[10];
		instance.savedLevels = new byte[10];
		instance.points = 0;
		return instance;
	}

	/**
	 * Reuses the given instance or makes a new one. It restores full flags, clean damage slots and
	 * zero momentum, but leaves upgrades and points as they were.
	 */
	public static final Level2 resetState(Level2 instance)
	{
		if (instance == null)
			instance = newInstance();
		instance.init(0);
		instance.isPlayer = true;
		instance.repairTimer = 1000;
		instance.activeFlags = 0xFFFFFFFF;
		instance.damaged = new int[7];
		instance.momentum = 0;
		instance.ultimateHintShown = false;
		return instance;
	}

	public final void activate()
	{
		active = true;
	}

	/**
	 * aimCells takes its length from effectInstances, so those must already exist. savedLevels is
	 * replaced by zeros, so downgrades may go back to level zero until saveLevels runs again.
	 */
	public final void init()
	{
		aimCells = new int[effectInstances.length];
		savedLevels = new byte[10];
		vibrated = false;
		lockedSelect = false;
		ready = true;
		rowRequested = false;
		selectRange = 0;
		selectTimer = 0;
		ultimateReady = hasPower(6);
		ultimateUsed = false;
		GameLogic.addSprite(this);
		GameLogic.setCameraTarget(this, true);
	}

	public final void onUpdate()
	{
		// Tile coordinates are taken before super.onUpdate moves the unit, so trigger 6 gets both
		// the old and the new tile.
		int startX = MathUtil.fixedToTile(positionX);
		int startY = MathUtil.fixedToTile(positionY);
		super.onUpdate();
		int tile;
		if ((tile = findBlockingTile(layer, false)) >= 0)
		{
			boolean blocked = true;
			if (tile == 0)
			{
				// find the nearest map edge and keep moving if heading away from it
				int side = 0;
				// Sides 0-3 are the top, right, bottom and left edges, starting with the distance
				// to the top edge, positionY.
				int nearest = positionY;
				int distance;
				if ((distance = MathUtil.tilesToFixed(GameLogic.oLevel.width) - positionX) < nearest)
				{
					side = 1;
					nearest = distance;
				}
				if ((distance = MathUtil.tilesToFixed(GameLogic.oLevel.height) - positionY) < nearest)
				{
					side = 2;
					nearest = distance;
				}
				if (positionX < nearest)
					side = 3;
				// When reversing, the unit travels opposite to facing. For example, facing 30 with
				// negative speed gives 210, which counts as leaving the top edge, so the move is
				// not blocked.
				int angle = facing;
				if (speedLimit < 0)
					angle = MathUtil.wrap(angle + 180, 0, 360);
				switch (side)
				{
				case 0:
					if (angle >= 90 && angle <= 270)
						blocked = false;
					break;
				case 1:
					if (angle >= 180 || angle == 0)
						blocked = false;
					break;
				case 2:
					if (angle <= 90 || angle >= 270)
						blocked = false;
					break;
				case 3:
					if (angle <= 180)
						blocked = false;
					break;
				}
			}
			// The move is undone by restoring baseX and baseY. The vibrated flag makes the bounce,
			// vibration and 75 damage to slot 0 happen once per contact, not on every tick the
			// unit stays blocked.
			if (blocked)
			{
				setSpeed(0);
				positionX = baseX;
				positionY = baseY;
				if (tile > 0 && !vibrated)
					speed *= -2;
				if (tile >= 1 && !vibrated)
				{
					if (GameMidlet.isOptionOn(2))
						Display.getDisplay(GameMidlet.midlet).vibrate(500);
					onMove(0, 75);
				}
				vibrated = true;
			}
		}
		else
			vibrated = false;
		updateRepair();
		decayMomentum();
		ScriptRunner.fireTrigger(6, this, MathUtil.fixedToTile(positionX), MathUtil.fixedToTile(positionY), startX, startY, false);
		// Row steps wait until no depth change is in progress. Key code 51 raises the row and 49
		// lowers it, matching how handlePointer uses them.
		if (requestedRow != targetRow && depthChange == 0)
		{
			if (requestedRow > targetRow)
				InputController.handleKey(51, true);
			else if (requestedRow < targetRow)
				InputController.handleKey(49, true);
		}
		if (targetRow == requestedRow)
			rowRequested = false;
	}

	/**
	 * Runs once every 500 units of timer, spent at 75 per call. Each run removes 15% of the
	 * magnitude, at least 1. For example, 40 becomes 34 and 5 becomes 4.
	 */
	public final void decayMomentum()
	{
		decayTimer -= 75;
		if (decayTimer <= 0)
		{
			decayTimer = 500;
			int i = Math.abs(momentum);
			int step = Math.abs(momentum * 15 / 100);
			if (momentum > 0)
			{
				momentum -= Math.max(step, 1);
				if (momentum < 0)
					momentum = 0;
			}
			else if (momentum < 0)
			{
				momentum += Math.max(step, 1);
				if (momentum > 0)
					momentum = 0;
			}
			// i still holds the magnitude from before this step, so this runs only on the step
			// that brings momentum to zero.
			if (i > 0 && momentum == 0)
			{
				for (i = 6; i < 9; i++)
					GameMidlet.clearSound(i);
				GameMidlet.playSound(1);
				GameLogic.oPlayer.enabled = false;
			}
		}
	}

	/**
	 * Draws marker frame 196 at the aim cell of the first effect instance in the active weapon
	 * group, with the frame variant chosen by group.
	 */
	public final void paintSelection(Graphics graphics)
	{
		if (selectRange == 0)
			return;
		for (int i = 0; i < effectInstances.length; i++)
			if (effectInstances[i].template.group == weaponGroup)
			{
				int x = MathUtil.unpackFirst(aimCells[i]);
				int y = MathUtil.unpackSecond(aimCells[i]);
				SpriteStore.drawFrame(graphics, x, y, 196, getGroupIndex());
				break;
			}
	}

	public final void paintDamage(Graphics g, int x, int y)
	{
		SpriteStore.drawFrame(g, x, y - 4, 184);
		SpriteStore.drawFrame(g, x, SpriteStore.screenHeight + Hud.height, 205);
		// Centres the icon row inside frame 184.
		x += 32 - (SpriteStore.getFrameWidth(184) >> 1);
		y += 22 - (SpriteStore.getFrameHeight(184) >> 1) - 4;
		for (int i = 0; i < damaged.length; i++)
		{
			int frame = i == 3 ? 200 : 199;
			if (damaged[i] == 1)
				SpriteStore.drawFrame(g, x, y, frame);
			// x advances even for intact slots, so each slot's icon keeps a fixed place.
			x += SpriteStore.getFrameWidth(frame);
		}
	}

	/**
	 * Polls the action keys once per tick and returns whether any of them acted. Only the gear and
	 * turn keys are rate-limited through inputCooldown.
	 */
	public final boolean handleInput()
	{
		boolean handled = false;
		boolean keyHeld = false;
		inputCooldown -= 75;
		SpriteTemplate template = (SpriteTemplate) this.template;
		if (InputController.isActionActive(0))
		{
			keyHeld = true;
			if (inputCooldown <= 0)
			{
				int before = gear;
				setSpeed(gear + 1);
				// setSpeed clamps gear to -4..5, so event 16 goes out only when the gear really
				// changed.
				if (before != gear)
					sendEvent(16, gear);
				handled = true;
				inputCooldown = 250;
			}
		}
		if (InputController.isActionActive(1))
		{
			keyHeld = true;
			if (inputCooldown <= 0)
			{
				int before = gear;
				setSpeed(gear - 1);
				if (before != gear)
					sendEvent(16, gear);
				handled = true;
				inputCooldown = 250;
			}
		}
		if (InputController.isActionActive(2))
		{
			keyHeld = true;
			if (inputCooldown <= 0)
			{
				if (turnRemaining == 0)
				{
					turnRemaining -= 22;
					int angle;
					// A 22-degree step would miss the 45-degree marks, so one extra degree is
					// added when the step lands next to one. For example, facing 68 turning left
					// gives 46, which becomes 45.
					if (((angle = MathUtil.wrap(facing + turnRemaining, 0, 360)) - 1) % 45 == 0)
					{
						turnRemaining--;
						angle--;
					}
					// A turn starts only when none is pending, and it is cancelled if the new
					// heading is obstructed.
					if (isObstructed(angle, layer))
						turnRemaining = 0;
				}
				moveMode = 0;
				handled = true;
				inputCooldown = 500;
			}
		}
		if (InputController.isActionActive(3))
		{
			keyHeld = true;
			if (inputCooldown <= 0)
			{
				if (turnRemaining == 0)
				{
					turnRemaining += 22;
					int angle;
					// Mirror of the left turn: facing 22 plus 22 gives 44, which is nudged to 45.
					if (((angle = MathUtil.wrap(facing + turnRemaining, 0, 360)) + 1) % 45 == 0)
					{
						turnRemaining++;
						angle++;
					}
					if (isObstructed(angle, layer))
						turnRemaining = 0;
				}
				heading = facing;
				moveMode = 0;
				handled = true;
				inputCooldown = 500;
			}
		}
		// Depth changes need flag 0, no firing and no change in progress. Action 4 lowers the row,
		// checked at layer minus 20, and action 5 raises it, checked at layer plus 20.
		if (!isFiring && hasFlag(0) && depthChange == 0)
		{
			if (InputController.isActionActive(4) && getRow() > 0 && !isObstructed(heading, layer - 20))
			{
				depthChange = 1;
				if (getRow() == 2)
				{
					activeState = SpriteAnimation.create(template.diveAnim);
					sendEvent(17, 1);
					GameMidlet.playSound(22);
					targetRow = 1;
					if (!rowRequested)
						requestedRow = targetRow;
				}
				else
				{
					activeState = SpriteAnimation.create(template.deepDiveAnim);
					sendEvent(17, 2);
					GameMidlet.playSound(23);
					targetRow = 0;
					if (!rowRequested)
						requestedRow = targetRow;
				}
				handled = true;
			}
			if (InputController.isActionActive(5) && getRow() < 2 && !isObstructed(heading, layer + 20))
			{
				depthChange = -1;
				if (getRow() == 1)
				{
					activeState = SpriteAnimation.create(template.diveAnim);
					// Rising replays the same dive animation backwards.
					activeState.setDirection(-1);
					sendEvent(17, -1);
					GameMidlet.playSound(23);
					targetRow = 2;
				}
				else
				{
					activeState = SpriteAnimation.create(template.deepDiveAnim);
					activeState.setDirection(-1);
					sendEvent(17, -2);
					GameMidlet.playSound(23);
					targetRow = 1;
				}
				if (!rowRequested)
					requestedRow = targetRow;
				handled = true;
			}
		}
		// Fire requests raise event 19, which sendEvent passes on only when canFire holds.
		if (hasFlag(2) && InputController.isActionActive(6))
		{
			wantsFire = true;
			handled = true;
			sendEvent(19, 0);
		}
		// Selection works only in row 2. A new search runs every 500 units while the key is held.
		// Between searches the unit keeps aiming at the current target, or, with none, pushes a
		// free aim point forward.
		if (hasFlag(1))
		{
			if (InputController.isActionActive(7))
			{
				if (getRow() == 2)
				{
					selectTimer -= 75;
					if (selectTimer <= 0)
					{
						selectTimer = 500;
						int size = GameLogic.oDynamicEntities.size();
						GameObject candidate = null;
						int nearest = Integer.MAX_VALUE;
						int team = getTeam();
						for (int i = 0; i < effectInstances.length; i++)
						{
							if (effectInstances[i].template.group != weaponGroup)
								continue;
							for (int i3 = 0; i3 < size; i3++)
							{
								GameObject other = (GameObject) GameLogic.oDynamicEntities.elementAt(i3);
								// Group 1 takes enemy bullets and bosses and group 2 takes enemy
								// units of kind 5. Both need an on-screen grid position.
								if (other.active && team != other.getTeam()
										&& ((other instanceof Bullet || other instanceof Boss) && weaponGroup == 1
												|| other instanceof PlayerUnit && weaponGroup == 2)
										&& (!(other instanceof PlayerUnit) || ((PlayerUnit) other).template.kind == 5)
										&& other.gridX >= 0 && other.gridY >= 0 && other.gridX < SpriteStore.screenWidth
										&& other.gridY < SpriteStore.screenHeight)
								{
									int distance = GameObject.distanceTo(this, other);
									// Skipping the current target and requiring at least
									// selectRange makes each search pick the next-nearest target
									// that the weapon can aim at.
									if (selectedTarget != other && distance >= selectRange && distance <= nearest
											&& effectInstances[i].aimAt(other.positionX, other.positionY))
									{
										nearest = distance;
										candidate = other;
									}
								}
							}

							if (candidate == null && selectedTarget == null)
								continue;
							if (candidate != null)
							{
								selectRange = nearest;
								selectedTarget = candidate;
							}
							effectInstances[i].aimAt(selectedTarget.positionX, selectedTarget.positionY);
							aimCells[i] = MathUtil.pack(selectedTarget.gridX, selectedTarget.gridY);
							selectRange = GameObject.distanceTo(this, selectedTarget);
							// Zero would read as no selection, so the minimum is 1.
							if (selectRange == 0)
								selectRange = 1;
							if (weaponGroup == 2)
								isFiring = true;
						}

					}
					else
					{
						for (int i = 0; i < effectInstances.length; i++)
						{
							if (effectInstances[i].template.group != weaponGroup)
								continue;
							if (selectedTarget != null)
							{
								if (!effectInstances[i].aimAt(selectedTarget.positionX, selectedTarget.positionY))
									selectedTarget = null;
								else
									aimCells[i] = MathUtil.pack(selectedTarget.gridX, selectedTarget.gridY);
							}
							else
							{
								// With no target, the aim point moves one step further along
								// heading each tick, starting past the sprite's width.
								selectRange++;
								int width = SpriteStore.getFrameWidth(template.spriteIndex);
								int offset[] = MathUtil.rotate(0, -(width + selectRange), heading);
								int cellX = SpriteStore.getFrameWidth(196);
								int cellY = SpriteStore.getFrameHeight(196);
								cellX = MathUtil.clamp(offset[0] + gridX, cellX, SpriteStore.screenWidth - 2 * cellX);
								cellY = MathUtil.clamp(offset[1] + gridY, cellY, SpriteStore.screenHeight - 2 * cellY);
								// When clamping to the screen margin changed the point, the step
								// is undone, so the point stops moving at the edge.
								if (cellX != offset[0] + gridX || cellY != offset[1] + gridY)
									selectRange--;
								aimCells[i] = MathUtil.pack(cellX, cellY);
								int targetX = positionX + MathUtil.pixelsToFixed(offset[0]);
								int targetY = positionY + MathUtil.pixelsToFixed(offset[1]);
								effectInstances[i].aimAt(targetX, targetY);
							}
							if (weaponGroup == 2)
								isFiring = true;
						}

					}
				}
				// sendEvent passes these on only when canAttack holds.
				if (weaponGroup == 1)
					sendEvent(18, 1);
				else
					sendEvent(20, 1);
				handled = true;
			}
			else
			{
				// On release, a held selection keeps isFiring true. Without a lock it is cleared,
				// and with a lock the weapons keep tracking the target.
				isFiring = false;
				if (selectRange != 0)
				{
					isFiring = true;
					if (!lockedSelect)
					{
						selectRange = 0;
						selectTimer = 0;
						selectedTarget = null;
					}
					else if (selectedTarget != null)
					{
						for (int i = 0; i < effectInstances.length; i++)
							if (effectInstances[i].template.group == weaponGroup)
							{
								effectInstances[i].aimAt(selectedTarget.positionX, selectedTarget.positionY);
								aimCells[i] = MathUtil.pack(selectedTarget.gridX, selectedTarget.gridY);
							}

					}
				}
			}
			// Switches between groups 1 and 2 and re-sends the new group's fire event if the unit
			// is firing.
			if (InputController.isActionActive(8))
			{
				if (weaponGroup == 1)
				{
					weaponGroup = 2;
					if (isFiring)
						sendEvent(20, 1);
				}
				else
				{
					weaponGroup = 1;
					if (isFiring)
						sendEvent(18, 1);
				}
				handled = true;
			}
		}
		if (InputController.isActionActive(15))
			useUltimate();
		// Only the movement and turn actions set keyHeld, so releasing them lets the next press
		// act immediately.
		if (keyHeld == false)
			inputCooldown = 0;
		return handled;
	}

	public final void clearSelection()
	{
		isFiring = false;
		selectRange = 0;
		selectTimer = 0;
		selectedTarget = null;
	}

	/**
	 * Hit-tests screen regions in a fixed order and handles only the first match: fire button,
	 * menu button, group toggle, three row pads, the centre button, the ultimate button, and
	 * finally the play area.
	 */
	public final void handlePointer(int x, int y, boolean pressed)
	{
		if (pressed)
			lockedSelect = false;
		if (x < SpriteStore.getFrameWidth(197) && y > SpriteStore.screenHeight - SpriteStore.getFrameHeight(197))
		{
			if (pressed && hasFlag(2))
			{
				wantsFire = true;
				sendEvent(19, 0);
			}
			return;
		}
		if (x > SpriteStore.screenWidth - (SpriteStore.getFrameWidth(181) + 10) && y > SpriteStore.screenHeight - (SpriteStore.getFrameHeight(181) + 10))
		{
			if (pressed)
			{
				ScreenStack.clearStack();
				ScreenStack.pushScreen(4);
				ScreenStack.markBusy();
			}
			return;
		}
		if (x < SpriteStore.getFrameWidth(183) && y < SpriteStore.getFrameHeight(183))
		{
			if (pressed && getRow() == 2)
			{
				if (weaponGroup == 1)
				{
					weaponGroup = 2;
					if (isFiring)
						sendEvent(20, 1);
				}
				else
				{
					weaponGroup = 1;
					if (isFiring)
						sendEvent(18, 1);
				}
			}
			return;
		}
		// Fixed pixel pads for rows 2, 1 and 0. Each sends one row-change key and records the row
		// so onUpdate can continue stepping toward it.
		if (x >= 73 && x <= 120 && y >= 0 && y <= 53)
		{
			if (pressed && getRow() < 2)
			{
				InputController.handleKey(51, true);
				requestedRow = 2;
				rowRequested = true;
			}
			return;
		}
		if (x >= 53 && x <= 106 && y >= 54 && y <= 108)
		{
			if (pressed)
			{
				if (getRow() < 1)
				{
					InputController.handleKey(51, true);
					requestedRow = 1;
					rowRequested = true;
					return;
				}
				if (getRow() > 1)
				{
					InputController.handleKey(49, true);
					requestedRow = 1;
					rowRequested = true;
					return;
				}
			}
			return;
		}
		if (x >= 0 && x <= 52 && y >= 73 && y <= 123)
		{
			if (pressed && getRow() > 0)
			{
				InputController.handleKey(49, true);
				requestedRow = 0;
				rowRequested = true;
			}
			return;
		}
		if (y >= SpriteStore.screenHeight - SpriteStore.getFrameHeight(205)
				&& x >= (SpriteStore.screenWidth - SpriteStore.getFrameWidth(205) >> 1) - 8
				&& x <= (SpriteStore.screenWidth + SpriteStore.getFrameWidth(205) >> 1) - 8)
		{
			if (pressed)
			{
				InputController.handleKey(48, true);
				return;
			}
			return;
		}
		if (GameLogic.oPlayer.ultimateReady && y >= 2 * SpriteStore.getFrameHeight(189) + 1
				&& y <= 2 * SpriteStore.getFrameHeight(189) + SpriteStore.getFrameHeight(206) + 1
				&& x >= SpriteStore.screenWidth - SpriteStore.getFrameWidth(206) - (Hud.width >> 1)
				&& x <= SpriteStore.screenWidth - (Hud.width >> 1))
		{
			if (pressed)
			{
				InputController.handleKey(55, true);
				return;
			}
			return;
		}
		// In row 2, a tap first tries to lock onto a target with the longest-range weapon of the
		// active group.
		if (y < SpriteStore.screenHeight - SpriteStore.getFrameHeight(178))
		{
			boolean aimed = false;
			if (getRow() == 2)
			{
				int team = getTeam();
				int maxRange = Integer.MIN_VALUE;
				int slot = -1;
				for (int i1 = 0; i1 < effectInstances.length; i1++)
					if (effectInstances[i1].template.group == weaponGroup)
					{
						short range;
						if ((range = effectInstances[i1].template.range) > maxRange)
						{
							maxRange = range;
							slot = i1;
						}
					}

				if (slot >= 0)
				{
					int size = GameLogic.oWeapons.size();
					if (weaponGroup == 2)
						size = GameLogic.oUnits.size();
					for (int i2 = 0; i2 < size; i2++)
					{
						GameObject obj = null;
						if (weaponGroup == 2)
						{
							obj = (GameObject) GameLogic.oUnits.elementAt(i2);
							if (((PlayerUnit) obj).template.kind != 5)
								continue;
						}
						else
							obj = (GameObject) GameLogic.oWeapons.elementAt(i2);
						if (obj == this || obj.getTeam() == team)
							continue;
						int distance;
						if ((distance = GameObject.distanceTo(this, obj)) <= maxRange)
						{
							int centerX = 0;
							int centerY = 0;
							Frame bounds[];
							// Each bounds rectangle is rotated by the object's heading, and its
							// four corners are tested against a small square around the tap.
							if ((bounds = obj.getBounds()) != null)
							{
								int dx = (obj.gridX - x) * 1000 - x;
								int dy = (obj.gridY - y) * 1000 - y;
								int h = obj.heading;
								for (int f = 0; f < bounds.length; f++)
								{
									int rectCount = bounds[f].rects.size();
									for (int r = 0; r < rectCount; r++)
									{
										Rect rect = (Rect) bounds[f].rects.elementAt(r);
										int halfWidth = rect.width;
										int halfHeight = rect.height;
										int center[];
										centerX = (center = MathUtil.rotate(rect.x, rect.y, h))[0];
										centerY = center[1];
										int corner1[] = MathUtil.rotate(-halfWidth, -halfHeight, h);
										int x1 = dx + centerX + corner1[0];
										int y1 = dy + centerY + corner1[1];
										int corner2[] = MathUtil.rotate(halfWidth, -halfHeight, h);
										int x2 = dx + centerX + corner2[0];
										int y2 = dy + centerY + corner2[1];
										int corner3[] = MathUtil.rotate(-halfWidth, halfHeight, h);
										int x3 = dx + centerX + corner3[0];
										int y3 = dy + centerY + corner3[1];
										int corner4[] = MathUtil.rotate(halfWidth, halfHeight, h);
										int x4 = dx + centerX + corner4[0];
										int y4 = dy + centerY + corner4[1];
										if (!MathUtil.overlaps(-4, -4, 4, 4, x1, y1, x2, y2, x3, y3, x4, y4))
											continue;
										aimCells[slot] = MathUtil.pack(obj.gridX, obj.gridY);
										effectInstances[slot].aimAt(obj.positionX, obj.positionY);
										aimed = true;
										selectRange = 1;
										selectedTarget = obj;
										if (weaponGroup == 2)
											lockedSelect = true;
										break;
									}

								}

							}
						}
					}

				}
			}
			// With no target hit, the tap turns the unit. The turn is first normalised to
			// -180..180; for example, 270 becomes -90.
			if (!aimed && pressed)
			{
				int angle = MathUtil.angleTo(0, -5000, x - gridX, y - gridY);
				int turn = MathUtil.headingAngle(angle, template.spriteIndex) - heading;
				if (turn > 180)
					turn -= 360;
				else if (turn < -180)
					turn += 360;
				turnRemaining = turn;
				// Checks every 22-degree step of the turn and cancels it on the first obstruction.
				// For example, -90 gives 4 steps, testing heading -22, -44, -66 and -88.
				int steps = Math.abs(turn /= 22);
				for (int i1 = 1; i1 <= steps; i1++)
				{
					if (isObstructed(MathUtil.wrap(heading + (turn < 0 ? -22 : 22) * i1, 0, 360), layer))
					{
						turnRemaining = 0;
						return;
					}
				}

			}
		}
	}

	/**
	 * The first call records the drag origin. A drag of 20 pixels in front of the unit shifts up
	 * one gear, and 20 pixels behind it (more than 90 degrees from heading) shifts down one gear.
	 * The anchor is moved after each shift, so a long drag changes gear in steps.
	 */
	public final void handleDrag(int sx, int sy, int ox, int oy)
	{
		if (touchStarted == false)
		{
			touchStarted = true;
			dragStartX = ox;
			dragStartY = oy;
		}
		int angle = MathUtil.angleTo(0, -5000, sx - gridX, sy - gridY);
		int turn = MathUtil.headingAngle(angle, template.spriteIndex) - heading;
		int sign = 1;
		if (turn > 180)
			turn -= 360;
		else if (turn < -180)
			turn += 360;
		if (Math.abs(turn) > 90)
			sign = -1;
		MathUtil.vecA[0] = sx - dragStartX;
		MathUtil.vecA[1] = sy - dragStartY;
		dragDelta = MathUtil.length(MathUtil.vecA) * sign;
		if (dragDelta >= 20)
		{
			dragStartX = sx;
			dragStartY = sy;
			if (gear < 5)
			{
				setSpeed(gear + 1);
				sendEvent(16, gear);
			}
		}
		else if (dragDelta <= -20)
		{
			dragStartX = sx;
			dragStartY = sy;
			if (gear > -4)
			{
				setSpeed(gear - 1);
				sendEvent(16, gear);
			}
		}
	}

	/**
	 * Ends a touch: the next drag records a new origin and the target lock is released.
	 */
	public final void resetDrag()
	{
		dragDelta = 0;
		touchStarted = false;
		lockedSelect = false;
	}

	public final void onBulletHit(Bullet bullet)
	{
		ScriptRunner runner = null;
		// Boss-type objects raise trigger 2 and other bullets raise trigger 1. A started runner
		// gets the bullet attached.
		if (bullet instanceof Boss)
			runner = ScriptRunner.fireTrigger(2, bullet, bullet.getType(), 0, 0, 0, false);
		else
			runner = ScriptRunner.fireTrigger(1, bullet, bullet.getType(), 0, 0, 0, false);
		if (runner != null)
			runner.addObject(bullet);
		if (bullet.getTeam() != 0)
			score += bullet.template.scoreValue * 10;
	}

	public final void onHit(int slot, GameObject other)
	{
		// Bullets and units other than kind 4 stop the unit and bounce it back to its base
		// position before the damage is applied.
		if (other instanceof Bullet || other instanceof PlayerUnit && ((PlayerUnit) other).template.kind != 4)
		{
			if (speedLimit != 0)
				speed *= -2;
			setSpeed(0);
			positionX = baseX;
			positionY = baseY;
			applyMovement();
			GameMidlet.playSound(16);
		}
		if (GameMidlet.isOptionOn(2))
			Display.getDisplay(GameMidlet.midlet).vibrate(500);
		onMove(slot, other.getDamage());
	}

	/**
	 * Applies damage to one effect slot; debug mode takes none. Percentages use the totals from
	 * before the hit. For example, total 200, current 150 and damage 30 give before 75 and after
	 * 60.
	 */
	public final void onMove(int slotIndex, int damage)
	{
		if (GameLogic.bDebugMode)
			return;
		int total = 0;
		int current = 0;
		for (int i = 0; i < effectPlayers.length; i++)
		{
			total += effectPlayers[i].getMaxHitPoints();
			current += effectPlayers[i].hitPoints;
		}

		effectPlayers[slotIndex].takeDamage(damage);

		int before = current * 100 / total;
		int after = (current - damage) * 100 / total;

		// Death fires only on the hit that crosses zero, not on later hits.
		if (before > 0 && after <= 0)
		{
			setActive(false);
			ScriptRunner.fireTrigger(11, null, 0, 0, 0, 0, false);
		}

		int count = 0;
		for (int i = 0; i < template.zones.length; i++)
			if (template.zones[i][4] == 3 || template.zones[i][4] == 4)
				count++;

		if (count > 0 && after <= 75)
		{
			// h works out to 75. With 4 zones, j is 25; before 75 gives (100-56)/25 = 1 and after
			// 60 gives (100-45)/25 = 2, so one idle zone timer starts.
			int h = total * 75 / total;
			int j = 100 / count;
			int startAligned = (100 - before * h / 100) / j;
			int endAligned = (100 - after * h / 100) / j;
			int difference = endAligned - startAligned;
			if (difference > 0)
				for (int i = 0; i < template.zones.length; i++)
					if ((template.zones[i][4] == 3 || template.zones[i][4] == 4) && hitTimers[i] == Integer.MAX_VALUE)
					{
						hitTimers[i] = 0;
						if (--difference == 0)
							break;
					}

		}

		// Every 14 percent of lost hit points breaks one slot. Continuing the example, 25/14 = 1
		// and 40/14 = 2, so one new slot breaks out of a pool of 5.
		int damagedBefore = (100 - before) / 14;
		int damagedAfter = (100 - after) / 14;
		int newDamageCount = damagedAfter - damagedBefore;
		int availablePool = 6 - damagedBefore;
		if (newDamageCount > availablePool)
		{
			damaged[3] = 1;
			newDamageCount = availablePool;
		}
		if (newDamageCount > 0)
			ScriptRunner.fireTrigger(12, this, 0, 0, 0, 0, false);
		int newDamageId = 3;
		while (newDamageCount > 0)
		{
			// Picks the randomIndex-th undamaged slot, skipping slot 3, and retries until the
			// count is used up.
			int randomIndex = MathUtil.randomUpTo(availablePool);
			int j = 0;
			for (int i = 0; i < damaged.length; i++)
			{
				if (i == 3 || damaged[i] != 0 || j++ != randomIndex)
					continue;
				damaged[i] = 1;
				newDamageId = i;
				availablePool--;
				newDamageCount--;
				break;
			}

		}

		// Message ids skip slot 3, so slots 0,1,2,4,5,6 map to 30..35. setSpeed runs again because
		// damage flags change the speed limit.
		if (newDamageId != 3)
		{
			if (newDamageId > 3)
				newDamageId--;
			GameLogic.showMessageById(30 + newDamageId, 0, 2000);
			setSpeed(gear);
		}
	}

	private final void updateRepair()
	{
		repairTimer -= 75;
		int bonus;
		// Each intact effect slot is repaired by the amount computeStat returns.
		if ((bonus = computeStat(1, 0)) > 0)
		{
			repairTimer = 1000;
			for (int index = 0; index < effectPlayers.length; index++)
				if (effectPlayers[index].isIntact())
					effectPlayers[index].repair(bonus);

		}
	}

	/**
	 * Maps gear -4..5 to a signed value; gear 0 gives 0.
	 */
	public final int getPitch()
	{
		switch (gear)
		{
		case -4:
			return -115;
		case -3:
			return -86;
		case -2:
			return -65;
		case -1:
			return -35;
		case 1:
			return 27;
		case 2:
			return 60;
		case 3:
			return 94;
		case 4:
			return 120;
		case 5:
			return 152;
		}
		return 0;
	}

	public final int getBatteryPercent()
	{
		int max = getMaxBattery();
		return battery * 100 / max;
	}

	public final int getMaxBattery()
	{
		return computeStat(0, ((SpriteTemplate) template).maxBattery);
	}

	public final int getAirPercent()
	{
		int max = getMaxAir();
		return air * 100 / max;
	}

	public final int getMaxAir()
	{
		return computeStat(8, ((SpriteTemplate) template).maxAir);
	}

	public final int getChargePercent()
	{
		int j;
		// Subtracts whole units while the charge is strictly greater than one unit, so an exact
		// multiple reads 100%. For example, with 50 per unit, 120 gives 20 (40%) and 100 gives 50
		// (100%).
		for (j = torpedoCharge; j > ((SpriteTemplate) template).chargePerUnit; j -= ((SpriteTemplate) template).chargePerUnit)
			;
		return j * 100 / ((SpriteTemplate) template).chargePerUnit;
	}

	/**
	 * Groups 1 and 2 become frame variants 0 and 1.
	 */
	public final int getGroupIndex()
	{
		return weaponGroup - 1;
	}

	public final int getUpgradeValue(int index)
	{
		return computeStat(3, index);
	}

	public final int getSonarRange()
	{
		if (damaged[3] == 1)
			return 0;
		return computeStat(4, template.sonarRange);
	}

	public final int getDeepSonarRange()
	{
		if (damaged[3] == 1)
			return 0;
		return computeStat(4, template.cost);
	}

	/**
	 * Adds upgradeLevels[4] as a raw percent; for example, 200 at level 2 gives 204.
	 */
	public final int applyBonus(int value)
	{
		return value + value * upgradeLevels[4] / 100;
	}

	public final int getSpriteHeight()
	{
		int i = 75;
		if (damaged[5] == 1)
			i = 52;
		return i;
	}

	public final boolean hasFlag(int bit)
	{
		if ((activeFlags >> bit & 1) == 1)
			return true;
		return false;
	}

	/**
	 * gear is clamped to -4..5. Rows below the threshold use deepSpeed, and power 5 lowers the
	 * threshold so row 1 uses the normal speed. For example, gear 3 with convertUnits 12 gives
	 * 3*12/3*100 = 1200 before upgrades.
	 */
	public final void setSpeed(int v)
	{
		gear = MathUtil.clamp(v, -4, 5);
		byte limit = template.speed;
		int dieselRow = 2;
		if (hasPower(5))
			dieselRow = 1;
		boolean onBattery;
		if ((onBattery = getRow() < dieselRow))
			limit = ((SpriteTemplate) template).deepSpeed;
		speedLimit = computeStat(2, gear * convertUnits(limit) / 3 * 100);
		if (!onBattery && damaged[1] == 1)
			speedLimit -= speedLimit * 30 / 100;
		if (onBattery && damaged[0] == 1)
			speedLimit -= speedLimit * 25 / 100;
		// With an empty battery, the rows that use it can't move at all.
		if (onBattery && battery <= 0)
		{
			speedLimit = 0;
			gear = 0;
		}
	}

	public final void incrementKills()
	{
		kills++;
	}

	/**
	 * Only replaces momentum with a stronger push, and only while its magnitude is under 100; for
	 * example, 5000 gives 50.
	 */
	public final void addMomentum(int i)
	{
		if (Math.abs(momentum) < 100)
		{
			int j;
			if (Math.abs(j = i / 100) > Math.abs(momentum))
				momentum = j;
		}
	}

	public final void setFlag(int bit, boolean on)
	{
		if (on)
		{
			activeFlags |= 1 << bit;
			return;
		}
		// The bit is subtracted only when it is set, so clearing an unset bit leaves the mask
		// unchanged.
		if (hasFlag(bit))
			activeFlags -= 1 << bit;
	}

	public final void eraseDebris()
	{
		damaged = new int[7];
	}

	/**
	 * Types 0-4 cost 1 point and types 5-9 cost 3. downgrade refunds the same amount and stops at
	 * savedLevels.
	 */
	public final void upgrade(int i)
	{
		int cost = 1;
		if (i >= 5)
			cost = 3;
		if (cost <= points)
		{
			upgradeLevels[i]++;
			points -= cost;
		}
	}

	public final void downgrade(int i)
	{
		if (upgradeLevels[i] > savedLevels[i])
		{
			upgradeLevels[i]--;
			if (i >= 5)
				points += 3;
			else
				points++;
		}
	}

	/**
	 * Types 0-4 can rise to level 3 and types 5-9 can be bought once. Each needs maxLevel to reach
	 * the type's required level; for example, type 7 needs 10.
	 */
	public final boolean canUpgrade(int i)
	{
		if (UPGRADE_TABLE[i][0] > maxLevel)
			return false;
		byte limit;
		if (i < 5)
			limit = 3;
		else
			limit = 0;
		byte level = upgradeLevels[i];
		if (i < 5 && level < limit || i >= 5 && level == limit)
			return true;
		return false;
	}

	public final boolean hasPower(int i)
	{
		if (upgradeLevels[i] > 0)
			return true;
		return false;
	}

	/**
	 * At level 0 the value comes back unchanged. Types 0, 2, 3 and 4 add the percent and then lose
	 * 15% for each of damaged slots 2 and 4. For example, 1000 at type 0 level 2 becomes 1500,
	 * then 1275. Types 5, 6 and 9 pass through unchanged.
	 */
	public final int computeStat(int type, int value)
	{
		byte level;
		if ((level = upgradeLevels[type]) > 0)
		{
			int percent = UPGRADE_TABLE[type][level];
			switch (type)
			{
			case 0:
			case 2:
			case 3:
			case 4:
			{
				value += value * percent / 100;
				int factor = 100;
				if (damaged[2] == 1)
					factor -= 15;
				if (damaged[4] == 1)
					factor -= 15;
				if (factor < 100)
					value = value * factor / 100;
				break;
			}
			case 1:
			{
				value = 0;
				int total = 0;
				int current = 0;
				if (repairTimer <= 0)
				{
					for (int i1 = 0; i1 < effectPlayers.length; i1++)
						if (effectPlayers[i1].isIntact())
						{
							total += effectPlayers[i1].getMaxHitPoints();
							current += effectPlayers[i1].hitPoints;
						}

					// Each intact slot permits one seventh of the total intact hit points. For
					// example, total 700 with two broken slots allows repair only while current is
					// below 500.
					int share = total / damaged.length;
					int repairable = 0;
					for (int l1 = 0; l1 < damaged.length; l1++)
						if (damaged[l1] == 0)
							repairable += share;

					if (repairable - current > 0)
						value = percent;
					int factor = 100;
					if (damaged[2] == 1)
						factor -= 15;
					if (damaged[4] == 1)
						factor -= 15;
					if (factor < 100)
						value = value * factor / 100;
				}
				break;
			}
			// Type 7 shrinks the value; for example, level 1 reads 50 and halves it.
			case 7:
				value -= value * percent / 100;
				break;
			case 8:
				value += value * percent / 100;
				break;
			}
		}
		return value;
	}

	public final void saveLevels()
	{
		byte[] src = upgradeLevels;
		byte[] dst = savedLevels;
		for (int i = 0, t = src.length; i < t; i++)
			dst[i] = src[i];
	}

	/**
	 * Works once per init; init rearms it when power 6 is owned. It spawns object 26 one layer
	 * below the unit.
	 */
	public final void useUltimate()
	{
		if (ultimateReady)
		{
			ultimateUsed = true;
			ultimateReady = false;
			Building.create(positionX, positionY, layer - 1, 26, 0, 0);
		}
	}

	public final void sendEvent(int trigger, int slotIndex)
	{
		switch (trigger)
		{
		default:
			ScriptRunner.fireTrigger(trigger, this, slotIndex, 0, 0, 0, false);
			break;
		case 18:
		case 20:
			// Slot 0 always passes; slot 1 needs canAttack.
			if (slotIndex == 1 && canAttack() || slotIndex == 0)
				ScriptRunner.fireTrigger(trigger, this, slotIndex, 0, 0, 0, false);
			break;
		case 19:
			if (!canFire())
				break;
			ScriptRunner.fireTrigger(trigger, this, slotIndex, 0, 0, 0, false);
			break;
		}
	}

	/**
	 * Tiles and collision tests read heading and layer from the fields, so the probe swaps them in
	 * and restores them afterwards. Active weapons other than this and active units of kind 0
	 * count as blockers.
	 */
	public final boolean isObstructed(int angle, int atLayer)
	{
		boolean blocked = false;
		int savedHeading = heading;
		int savedLayer = layer;
		heading = angle;
		layer = atLayer;
		if (findBlockingTile(layer, true) == -1)
		{
			int weaponCount = GameLogic.oWeapons.size();
			for (int j1 = 0; j1 < weaponCount; j1++)
			{
				GameObject obj;
				if ((obj = (GameObject) GameLogic.oWeapons.elementAt(j1)) != this
						&& obj.active && MathUtil.checkCollision(this, obj, false))
				{
					blocked = true;
					break;
				}
			}

			if (!blocked)
			{
				int unitCount = GameLogic.oUnits.size();
				for (int k1 = 0; k1 < unitCount; k1++)
				{
					PlayerUnit unit;
					if ((unit = (PlayerUnit) GameLogic.oUnits.elementAt(k1)).active && unit.template.kind == 0 && MathUtil.checkCollision(this, unit, false))
					{
						blocked = true;
						break;
					}
				}

			}
		}
		else
			blocked = true;
		heading = savedHeading;
		layer = savedLayer;
		return blocked;
	}
}
