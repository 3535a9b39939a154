import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Level2 extends Boss
{

	public int inputCooldown = 0, maxLevel;

	public int score, count;

	public int savedIndex, previousScore, totalScore;

	public int[] upgrades = new int[7];

	public int[] aimCells;

	public byte[] upgradeLevels, savedLevels;

	public int points, kills, xpBonus, reserve;

	private int tickTimer;

	public int momentum;

	private int decayTimer;

	private int activeFlags;

	private boolean vibrated;

	private int selectRange;

	private int selectTimer;

	private GameObject selectedTarget;

	public boolean enabled;

	private boolean lockedSelect;

	private int lastSelection;

	private int pendingSelection;

	private boolean selectionLocked;

	public boolean ultimateReady;

	public boolean ultimateUsed;

	public boolean dirty;

	public boolean touchStarted = false;

	public int dragDelta = 0;

	public int dragStartX = 0, dragStartY = 0;

	private static final int[][] UPGRADE_TABLE;

	static
	{
		UPGRADE_TABLE = new int[][] {
				{ 0, 25, 50, 75 }, { 0, 5, 10, 15 }, { 0, 10, 20, 30 }, { 0, 15, 30, 50 }, { 0, 10, 20, 30 },
				{ 6, 0 }, { 8, 0 }, { 10, 50 }, { 0, 50 }, { 4, 0 } };
	}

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

	public static final Level2 resetState(Level2 instance)
	{
		if (instance == null)
			instance = newInstance();
		instance.init(0);
		instance.stopped = true;
		instance.tickTimer = 1000;
		instance.activeFlags = 0xFFFFFFFF;
		instance.upgrades = new int[7];
		instance.momentum = 0;
		instance.dirty = false;
		return instance;
	}

	public final void activate()
	{
		active = true;
	}

	public final void init()
	{
		aimCells = new int[effectInstances.length];
		savedLevels = new byte[10];
		vibrated = false;
		lockedSelect = false;
		ready = true;
		selectionLocked = false;
		selectRange = 0;
		selectTimer = 0;
		ultimateReady = hasPower(6);
		ultimateUsed = false;
		GameLogic.addSprite(this);
		GameLogic.setCameraTarget(this, true);
	}

	public final void onDestroy()
	{
		int startX = MathUtil.fixedToTile(positionX);
		int startY = MathUtil.fixedToTile(positionY);
		super.onDestroy();
		int delta;
		if ((delta = findFreeTile(layer, false)) >= 0)
		{
			boolean flag = true;
			if (delta == 0)
			{
				// find the nearest map edge and keep moving if heading away from it
				int side = 0;
				int k = positionY;
				int i;
				if ((i = MathUtil.tilesToFixed(GameLogic.oHero.width) - positionX) < k)
				{
					side = 1;
					k = i;
				}
				if ((i = MathUtil.tilesToFixed(GameLogic.oHero.height) - positionY) < k)
				{
					side = 2;
					k = i;
				}
				if (positionX < k)
					side = 3;
				int angle = facing;
				if (speedLimit < 0)
					angle = MathUtil.wrap(angle + 180, 0, 360);
				switch (side)
				{
				case 0:
					if (angle >= 90 && angle <= 270)
						flag = false;
					break;
				case 1:
					if (angle >= 180 || angle == 0)
						flag = false;
					break;
				case 2:
					if (angle <= 90 || angle >= 270)
						flag = false;
					break;
				case 3:
					if (angle <= 180)
						flag = false;
					break;
				}
			}
			if (flag)
			{
				setSpeed(0);
				positionX = baseX;
				positionY = baseY;
				if (delta > 0 && !vibrated)
					speed *= -2;
				if (delta >= 1 && !vibrated)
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
		updateTimer();
		decayMomentum();
		ScriptRunner.fireTrigger(6, this, MathUtil.fixedToTile(positionX), MathUtil.fixedToTile(positionY), startX, startY, false);
		if (pendingSelection != lastSelection && pendingAction == 0)
		{
			if (pendingSelection > lastSelection)
				InputController.handleKey(51, true);
			else if (pendingSelection < lastSelection)
				InputController.handleKey(49, true);
		}
		if (lastSelection == pendingSelection)
			selectionLocked = false;
	}

	public final void decayMomentum()
	{
		decayTimer -= 75;
		if (decayTimer <= 0)
		{
			decayTimer = 500;
			int i;
			int j = i = Math.abs(momentum);
			j = Math.abs(momentum * 15 / 100);
			if (momentum > 0)
			{
				momentum -= Math.max(j, 1);
				if (momentum < 0)
					momentum = 0;
			}
			else if (momentum < 0)
			{
				momentum += Math.max(j, 1);
				if (momentum > 0)
					momentum = 0;
			}
			if (i > 0 && momentum == 0)
			{
				for (i = 6; i < 9; i++)
					GameMidlet.clearSound(i);
				GameMidlet.playSound(1);
				GameLogic.oLevel.enabled = false;
			}
		}
	}

	public final void paintSelection(Graphics graphics)
	{
		if (selectRange == 0)
			return;
		for (int i = 0; i < effectInstances.length; i++)
			if (effectInstances[i].template.variant == phase)
			{
				int j = MathUtil.unpackFirst(aimCells[i]);
				int k = MathUtil.unpackSecond(aimCells[i]);
				SpriteStore.drawFrame(graphics, j, k, 196, getLevelIndex());
				break;
			}
	}

	public final void paintUpgrades(Graphics g, int x, int y)
	{
		SpriteStore.drawFrame(g, x, y - 4, 184);
		SpriteStore.drawFrame(g, x, SpriteStore.screenHeight + Hud.height, 205);
		x += 32 - (SpriteStore.getFrameWidth(184) >> 1);
		y += 22 - (SpriteStore.getFrameHeight(184) >> 1) - 4;
		int i1 = 0;
		for (int i = 0; i < upgrades.length; i++)
		{
			int index = i == 3 ? 200 : 199;
			if (upgrades[i] == 1)
				SpriteStore.drawFrame(g, x, y, index);
			x += SpriteStore.getFrameWidth(index);
		}
	}

	public final boolean handleInput()
	{
		boolean flag = false;
		boolean flag1 = false;
		inputCooldown -= 75;
		SpriteTemplate template = (SpriteTemplate) this.template;
		if (InputController.isActionActive(0))
		{
			flag1 = true;
			if (inputCooldown <= 0)
			{
				int i = hitCount;
				setSpeed(hitCount + 1);
				if (i != hitCount)
					sendEvent(16, hitCount);
				flag = true;
				inputCooldown = 250;
			}
		}
		if (InputController.isActionActive(1))
		{
			flag1 = true;
			if (inputCooldown <= 0)
			{
				int i = hitCount;
				setSpeed(hitCount - 1);
				if (i != hitCount)
					sendEvent(16, hitCount);
				flag = true;
				inputCooldown = 250;
			}
		}
		if (InputController.isActionActive(2))
		{
			flag1 = true;
			if (inputCooldown <= 0)
			{
				if (pathStep == 0)
				{
					pathStep -= 22;
					int c1;
					if (((c1 = MathUtil.wrap(facing + pathStep, 0, 360)) - 1) % 45 == 0)
					{
						pathStep--;
						c1--;
					}
					if (isPathClear(c1, layer))
						pathStep = 0;
				}
				moveMode = 0;
				flag = true;
				inputCooldown = 500;
			}
		}
		if (InputController.isActionActive(3))
		{
			flag1 = true;
			if (inputCooldown <= 0)
			{
				if (pathStep == 0)
				{
					pathStep += 22;
					int c1;
					if (((c1 = MathUtil.wrap(facing + pathStep, 0, 360)) + 1) % 45 == 0)
					{
						pathStep++;
						c1++;
					}
					if (isPathClear(c1, layer))
						pathStep = 0;
				}
				heading = facing;
				moveMode = 0;
				flag = true;
				inputCooldown = 500;
			}
		}
		if (!isFiring && hasFlag(0) && pendingAction == 0)
		{
			if (InputController.isActionActive(4) && getRow() > 0 && !isPathClear(heading, layer - 20))
			{
				pendingAction = 1;
				if (getRow() == 2)
				{
					activeState = SpriteAnimation.create(template.headAnim);
					sendEvent(17, 1);
					GameMidlet.playSound(22);
					lastSelection = 1;
					if (!selectionLocked)
						pendingSelection = lastSelection;
				}
				else
				{
					activeState = SpriteAnimation.create(template.bodyAnim);
					sendEvent(17, 2);
					GameMidlet.playSound(23);
					lastSelection = 0;
					if (!selectionLocked)
						pendingSelection = lastSelection;
				}
				flag = true;
			}
			if (InputController.isActionActive(5) && getRow() < 2 && !isPathClear(heading, layer + 20))
			{
				pendingAction = -1;
				if (getRow() == 1)
				{
					activeState = SpriteAnimation.create(template.headAnim);
					activeState.setDirection(-1);
					sendEvent(17, -1);
					GameMidlet.playSound(23);
					lastSelection = 2;
				}
				else
				{
					activeState = SpriteAnimation.create(template.bodyAnim);
					activeState.setDirection(-1);
					sendEvent(17, -2);
					GameMidlet.playSound(23);
					lastSelection = 1;
				}
				if (!selectionLocked)
					pendingSelection = lastSelection;
				flag = true;
			}
		}
		if (hasFlag(2) && InputController.isActionActive(6))
		{
			wantsFire = true;
			flag = true;
			sendEvent(19, 0);
		}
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
						int j = GameLogic.oDynamicEntities.size();
						GameObject candidate = null;
						int j1 = Integer.MAX_VALUE;
						Object obj = null;
						int p = getTeam();
						for (int i = 0; i < effectInstances.length; i++)
						{
							if (effectInstances[i].template.variant != phase)
								continue;
							for (int i3 = 0; i3 < j; i3++)
							{
								GameObject obj2 = (GameObject) GameLogic.oDynamicEntities.elementAt(i3);
								if (obj2.active && p != obj2.getTeam()
										&& ((obj2 instanceof Bullet || obj2 instanceof Boss) && phase == 1
												|| obj2 instanceof PlayerUnit && phase == 2)
										&& (!(obj2 instanceof PlayerUnit) || ((PlayerUnit) obj2).template.kind == 5)
										&& obj2.gridX >= 0 && obj2.gridY >= 0 && obj2.gridX < SpriteStore.screenWidth
										&& obj2.gridY < SpriteStore.screenHeight)
								{
									int k2 = GameObject.directionTo(this, obj2);
									if (selectedTarget != obj2 && k2 >= selectRange && k2 <= j1
											&& effectInstances[i].aimAt(obj2.positionX, obj2.positionY))
									{
										j1 = k2;
										candidate = obj2;
									}
								}
							}

							if (candidate == null && selectedTarget == null)
								continue;
							if (candidate != null)
							{
								selectRange = j1;
								selectedTarget = candidate;
							}
							effectInstances[i].aimAt(selectedTarget.positionX, selectedTarget.positionY);
							aimCells[i] = MathUtil.pack(selectedTarget.gridX, selectedTarget.gridY);
							selectRange = GameObject.directionTo(this, selectedTarget);
							if (selectRange == 0)
								selectRange = 1;
							if (phase == 2)
								isFiring = true;
						}

					}
					else
					{
						for (int i = 0; i < effectInstances.length; i++)
						{
							if (effectInstances[i].template.variant != phase)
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
								selectRange++;
								int j1 = SpriteStore.getFrameWidth(template.spriteIndex);
								int as[] = MathUtil.rotate(0, -(j1 + selectRange), heading);
								int k = SpriteStore.getFrameWidth(196);
								int l = SpriteStore.getFrameHeight(196);
								k = MathUtil.clamp(as[0] + gridX, k, SpriteStore.screenWidth - 2 * k);
								l = MathUtil.clamp(as[1] + gridY, l, SpriteStore.screenHeight - 2 * l);
								if (k != as[0] + gridX || l != as[1] + gridY)
									selectRange--;
								aimCells[i] = MathUtil.pack(k, l);
								int i2 = as[0];
								int k1 = as[1];
								i2 = positionX + MathUtil.pixelsToFixed(i2);
								k1 = positionY + MathUtil.pixelsToFixed(k1);
								effectInstances[i].aimAt(i2, k1);
							}
							if (phase == 2)
								isFiring = true;
						}

					}
				}
				if (phase == 1)
					sendEvent(18, 1);
				else
					sendEvent(20, 1);
				flag = true;
			}
			else
			{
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
							if (effectInstances[i].template.variant == phase)
							{
								effectInstances[i].aimAt(selectedTarget.positionX, selectedTarget.positionY);
								aimCells[i] = MathUtil.pack(selectedTarget.gridX, selectedTarget.gridY);
							}

					}
				}
			}
			if (InputController.isActionActive(8))
			{
				if (phase == 1)
				{
					phase = 2;
					if (isFiring)
						sendEvent(20, 1);
				}
				else
				{
					phase = 1;
					if (isFiring)
						sendEvent(18, 1);
				}
				flag = true;
			}
		}
		if (InputController.isActionActive(15))
			useUltimate();
		if (flag1 == false)
			inputCooldown = 0;
		return flag;
	}

	public final void clearSelection()
	{
		isFiring = false;
		selectRange = 0;
		selectTimer = 0;
		selectedTarget = null;
	}

	public final void handlePointer(int x, int y, boolean pressed)
	{
		if (pressed)
			lockedSelect = false;
		if (x < SpriteStore.getFrameWidth(197) + 0 && y > SpriteStore.screenHeight - (SpriteStore.getFrameHeight(197) + 0))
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
				if (phase == 1)
				{
					phase = 2;
					if (isFiring)
						sendEvent(20, 1);
				}
				else
				{
					phase = 1;
					if (isFiring)
						sendEvent(18, 1);
				}
			}
			return;
		}
		if (x >= 73 && x <= 120 && y >= 0 & y <= 53)
		{
			if (pressed && getRow() < 2)
			{
				InputController.handleKey(51, true);
				pendingSelection = 2;
				selectionLocked = true;
			}
			return;
		}
		if (x >= 53 && x <= 106 && y >= 54 & y <= 108)
		{
			if (pressed)
			{
				if (getRow() < 1)
				{
					InputController.handleKey(51, true);
					pendingSelection = 1;
					selectionLocked = true;
					return;
				}
				if (getRow() > 1)
				{
					InputController.handleKey(49, true);
					pendingSelection = 1;
					selectionLocked = true;
					return;
				}
			}
			return;
		}
		if (x >= 0 && x <= 52 && y >= 73 & y <= 123)
		{
			if (pressed && getRow() > 0)
			{
				InputController.handleKey(49, true);
				pendingSelection = 0;
				selectionLocked = true;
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
		if (GameLogic.oLevel.ultimateReady && y >= 2 * SpriteStore.getFrameHeight(189) + 1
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
		if (y < SpriteStore.screenHeight - SpriteStore.getFrameHeight(178))
		{
			boolean flag = false;
			if (getRow() == 2)
			{
				int index = getTeam();
				int j = 0x80000000;
				int j2 = -1;
				for (int i1 = 0; i1 < effectInstances.length; i1++)
					if (effectInstances[i1].template.variant == phase)
					{
						short range;
						if ((range = effectInstances[i1].template.lifetime) > j)
						{
							j = range;
							j2 = i1;
						}
					}

				if (j2 >= 0)
				{
					int size = GameLogic.oWeapons.size();
					if (phase == 2)
						size = GameLogic.oUnits.size();
					for (int i2 = 0; i2 < size; i2++)
					{
						GameObject obj = null;
						if (phase == 2)
						{
							obj = (GameObject) GameLogic.oUnits.elementAt(i2);
							if (((PlayerUnit) obj).template.kind != 5)
								continue;
						}
						else
							obj = (GameObject) GameLogic.oWeapons.elementAt(i2);
						if (obj == this || obj.getTeam() == index)
							continue;
						int j1;
						if ((j1 = GameObject.directionTo(this, obj)) <= j)
						{
							int k1 = 0;
							int l1 = 0;
							int i2_ = 0;
							int j2_ = 0;
							Frame aobj[];
							if ((aobj = obj.getBounds()) != null)
							{
								int l = (obj.gridX - x) * 1000 - x;
								int i3 = (obj.gridY - y) * 1000 - y;
								int h = obj.heading;
								for (int j3 = 0; j3 < aobj.length; j3++)
								{
									int k3 = aobj[j3].rects.size();
									for (int i3_ = 0; i3_ < k3; i3_++)
									{
										Rect obj3 = (Rect) aobj[j3].rects.elementAt(i3_);
										int i4 = obj3.width;
										int i4_ = obj3.height;
										int as[];
										k1 = (as = MathUtil.rotate(obj3.x, obj3.y, h))[0];
										l1 = as[1];
										int as1[] = MathUtil.rotate(-i4, -i4_, h);
										int j4 = l + k1 + as1[0];
										int k4 = i3 + l1 + as1[1];
										int as2[] = MathUtil.rotate(i4, -i4_, h);
										int l4 = l + k1 + as2[0];
										int i5 = i3 + l1 + as2[1];
										int as3[] = MathUtil.rotate(-i4, i4_, h);
										int j5 = l + k1 + as3[0];
										int k5 = i3 + l1 + as3[1];
										int as4[] = MathUtil.rotate(i4, i4_, h);
										int l5 = l + k1 + as4[0];
										int i6 = i3 + l1 + as4[1];
										if (!MathUtil.overlaps(-4, -4, 4, 4, j4, k4, l4, i5, j5, k5, l5, i6))
											continue;
										aimCells[j2] = MathUtil.pack(obj.gridX, obj.gridY);
										effectInstances[j2].aimAt(obj.positionX, obj.positionY);
										flag = true;
										selectRange = 1;
										selectedTarget = obj;
										if (phase == 2)
											lockedSelect = true;
										break;
									}

								}

							}
						}
					}

				}
			}
			if (!flag && pressed)
			{
				int i = MathUtil.angleTo(0, -5000, x - gridX, y - gridY);
				int k = MathUtil.headingAngle(i, template.spriteIndex) - heading;
				if (k > 180)
					k -= 360;
				else if (k < -180)
					k += 360;
				pathStep = k;
				int j1 = Math.abs(k /= 22);
				for (int i1 = 1; i1 <= j1; i1++)
				{
					if (isPathClear(MathUtil.wrap(heading + (k < 0 ? -22 : 22) * i1, 0, 360), layer))
					{
						pathStep = 0;
						return;
					}
				}

			}
		}
	}

	public final void handleDrag(int sx, int sy, int ox, int oy)
	{
		if (touchStarted == false)
		{
			touchStarted = true;
			dragStartX = ox;
			dragStartY = oy;
		}
		int i = MathUtil.angleTo(0, -5000, sx - gridX, sy - gridY);
		int k = MathUtil.headingAngle(i, template.spriteIndex);
		int j = k - heading;
		int part = 1;
		if (j > 180)
			j -= 360;
		else if (j < -180)
			j += 360;
		if (Math.abs(j) > 90)
			part = -1;
		MathUtil.vecA[0] = sx - dragStartX;
		MathUtil.vecA[1] = sy - dragStartY;
		dragDelta = MathUtil.length(MathUtil.vecA) * part;
		if (dragDelta >= 20)
		{
			dragStartX = sx;
			dragStartY = sy;
			if (hitCount < 5)
			{
				setSpeed(hitCount + 1);
				sendEvent(16, hitCount);
			}
		}
		else if (dragDelta <= -20)
		{
			dragStartX = sx;
			dragStartY = sy;
			if (hitCount > -4)
			{
				setSpeed(hitCount - 1);
				sendEvent(16, hitCount);
			}
		}
	}

	public final void resetDrag()
	{
		dragDelta = 0;
		touchStarted = false;
		lockedSelect = false;
	}

	public final void onBulletHit(Bullet bullet)
	{
		ScriptRunner runner = null;
		if (bullet instanceof Boss)
			runner = ScriptRunner.fireTrigger(2, bullet, bullet.getType(), 0, 0, 0, false);
		else
			runner = ScriptRunner.fireTrigger(1, bullet, bullet.getType(), 0, 0, 0, false);
		if (runner != null)
			runner.addObject(bullet);
		if (bullet.getTeam() != 0)
			score += bullet.template.maxLife * 10;
	}

	public final void onHit(int i, GameObject other)
	{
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
		onMove(i, other.getLevel());
	}

	public final void onMove(int slotIndex, int damage)
	{
		if (GameLogic.bDebugMode)
			return;
		int total = 0;
		int current = 0;
		for (int i = 0; i < effectPlayers.length; i++)
		{
			total += effectPlayers[i].getDuration();
			current += effectPlayers[i].timeLeft;
		}

		effectPlayers[slotIndex].countDown(damage);

		int before = current * 100 / total;
		int after = (current - damage) * 100 / total;

		if (before > 0 && after <= 0)
		{
			setSectionEnabled(false);
			ScriptRunner.fireTrigger(11, null, 0, 0, 0, 0, false);
		}

		int count = 0;
		for (int i = 0; i < template.zones.length; i++)
			if (template.zones[i][4] == 3 || template.zones[i][4] == 4)
				count++;

		if (count > 0 && after <= 75)
		{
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

		int min = (100 - before) / 14;
		int max = (100 - after) / 14;
		int upgradeCount = max - min;
		int availablePool = 6 - min;
		if (upgradeCount > availablePool)
		{
			upgrades[3] = 1;
			upgradeCount = availablePool;
		}
		if (upgradeCount > 0)
			ScriptRunner.fireTrigger(12, this, 0, 0, 0, 0, false);
		int newUpgradeId = 3;
		while (upgradeCount > 0)
		{
			int randomIndex = MathUtil.randomUpTo(availablePool);
			int j = 0;
			for (int i = 0; i < upgrades.length; i++)
			{
				if (i == 3 || upgrades[i] != 0 || j++ != randomIndex)
					continue;
				upgrades[i] = 1;
				newUpgradeId = i;
				availablePool--;
				upgradeCount--;
				break;
			}

		}

		if (newUpgradeId != 3)
		{
			if (newUpgradeId > 3)
				newUpgradeId--;
			GameLogic.showMessageById(30 + newUpgradeId, 0, 2000);
			setSpeed(hitCount);
		}
	}

	private final void updateTimer()
	{
		tickTimer -= 75;
		int bonus;
		if ((bonus = computeStat(1, 0)) > 0)
		{
			tickTimer = 1000;
			for (int index = 0; index < effectPlayers.length; index++)
				if (effectPlayers[index].isAnimating())
					effectPlayers[index].addTime(bonus);

		}
	}

	public final int getPitch()
	{
		switch (hitCount)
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

	public final int getSpeedPercent()
	{
		int max = getMaxAmmo();
		int j;
		return (j = throttle) * 100 / max;
	}

	public final int getMaxAmmo()
	{
		return computeStat(0, ((SpriteTemplate) template).maxAmmo);
	}

	public final int getAmmoPercent()
	{
		int max = getMaxEnergy();
		int j;
		return (j = ammo) * 100 / max;
	}

	public final int getMaxEnergy()
	{
		return computeStat(8, ((SpriteTemplate) template).maxEnergy);
	}

	public final int getChargePercent()
	{
		int j;
		for (j = charge; j > ((SpriteTemplate) template).chargePerUnit; j -= ((SpriteTemplate) template).chargePerUnit)
			;
		return j * 100 / ((SpriteTemplate) template).chargePerUnit;
	}

	public final int getLevelIndex()
	{
		return phase - 1;
	}

	public final int getUpgradeValue(int index)
	{
		return computeStat(3, index);
	}

	public final int getFireDelay()
	{
		if (upgrades[3] == 1)
			return 0;
		return computeStat(4, template.rangeTiles);
	}

	public final int getReloadTime()
	{
		if (upgrades[3] == 1)
			return 0;
		return computeStat(4, template.cost);
	}

	public final int applyBonus(int i)
	{
		return i + i * upgradeLevels[4] / 100;
	}

	public final int getSpriteHeight()
	{
		int i = 75;
		if (upgrades[5] == 1)
			i = 52;
		return i;
	}

	public final boolean hasFlag(int i)
	{
		if ((activeFlags >> i & 1) == 1)
			return true;
		return false;
	}

	public final void setSpeed(int v)
	{
		hitCount = v;
		hitCount = MathUtil.clamp(v, -4, 5);
		byte limit = template.speed;
		int i = 2;
		if (hasPower(5))
			i = 1;
		boolean flag;
		if ((flag = getRow() < i))
			limit = ((SpriteTemplate) template).lowAimMode;
		speedLimit = computeStat(2, hitCount * convertUnits(limit) / 3 * 100);
		if (!flag && upgrades[1] == 1)
			speedLimit -= speedLimit * 30 / 100;
		if (flag && upgrades[0] == 1)
			speedLimit -= speedLimit * 25 / 100;
		if (flag && throttle <= 0)
		{
			speedLimit = 0;
			hitCount = 0;
		}
	}

	public final void incrementKills()
	{
		kills++;
	}

	public final void addMomentum(int i)
	{
		if (Math.abs(momentum) < 100)
		{
			int j;
			if (Math.abs(j = i / 100) > Math.abs(momentum))
				momentum = j;
		}
	}

	public final void setFlag(int i, boolean flag)
	{
		if (flag)
		{
			activeFlags |= 1 << i;
			return;
		}
		if (hasFlag(i))
			activeFlags -= 1 << i;
	}

	public final void eraseDebris()
	{
		upgrades = new int[7];
	}

	public final void upgrade(int i)
	{
		int i1 = 1;
		if (i >= 5)
			i1 = 3;
		if (i1 <= points)
		{
			upgradeLevels[i]++;
			points -= i1;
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

	public final int computeStat(int type, int value)
	{
		byte level;
		if ((level = upgradeLevels[type]) > 0)
		{
			int i = UPGRADE_TABLE[type][level];
			switch (type)
			{
			case 0:
			case 2:
			case 3:
			case 4:
			{
				value += value * i / 100;
				int j = 100;
				if (upgrades[2] == 1)
					j -= 15;
				if (upgrades[4] == 1)
					j -= 15;
				if (j < 100)
					value = value * j / 100;
				break;
			}
			case 1:
			{
				value = 0;
				int j = 0;
				int k = 0;
				if (tickTimer <= 0)
				{
					for (int i1 = 0; i1 < effectPlayers.length; i1++)
						if (effectPlayers[i1].isAnimating())
						{
							j += effectPlayers[i1].getDuration();
							k += effectPlayers[i1].timeLeft;
						}

					int j1 = j / upgrades.length;
					int k1 = 0;
					for (int l1 = 0; l1 < upgrades.length; l1++)
						if (upgrades[l1] == 0)
							k1 += j1;

					int i2;
					if ((i2 = k1 - k) > 0)
						value = i;
					int j2 = 100;
					if (upgrades[2] == 1)
						j2 -= 15;
					if (upgrades[4] == 1)
						j2 -= 15;
					if (j2 < 100)
						value = value * j2 / 100;
				}
				break;
			}
			case 7:
				value -= value * i / 100;
				break;
			case 8:
				value += value * i / 100;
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

	public final boolean isPathClear(int i, int j)
	{
		boolean flag = false;
		int k = heading;
		int l = layer;
		heading = i;
		layer = j;
		int delta;
		if ((delta = findFreeTile(layer, true)) == -1)
		{
			int i1 = GameLogic.oWeapons.size();
			for (int j1 = 0; j1 < i1; j1++)
			{
				GameObject obj;
				if ((obj = (GameObject) GameLogic.oWeapons.elementAt(j1)) != this
						&& obj.active && MathUtil.checkCollision(this, obj, false))
				{
					flag = true;
					break;
				}
			}

			if (!flag)
			{
				int l1 = GameLogic.oUnits.size();
				for (int k1 = 0; k1 < l1; k1++)
				{
					PlayerUnit unit;
					if ((unit = (PlayerUnit) GameLogic.oUnits.elementAt(k1)).active && unit.template.kind == 0 && MathUtil.checkCollision(this, unit, false))
					{
						flag = true;
						break;
					}
				}

			}
		}
		else
			flag = true;
		heading = k;
		layer = l;
		return flag;
	}
}
