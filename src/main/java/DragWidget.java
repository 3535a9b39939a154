/*
 * Lays out five rows from the icon frame and font height once, at construction, then paints them
 * and maps input onto those cached sizes. row is the one selection state, and every buy or sell
 * acts on item page * 5 + row. onPointer and onScroll share dragAccum and dragging: a press clears
 * them, scrolling adds to them, and a release that follows a drag only ends the drag.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Upgrade list of screens 29/30: five rows, item = page * 5 + row (page 0: upgrades 0-4 with
 * levels 0..3, page 1: powers 5-9). Keys, taps and drags select a row and buy or sell through
 * GameLogic.oPlayer.
 */
public final class DragWidget extends Widget
{

	private int page;

	private int iconFrame;

	private ScrollingLabel[] names;

	private int row;

	private int rowHeight;

	private int pip;

	private int dragAccum;

	private boolean dragging;

	/**
	 * data[1] is the page, data[2] the icon frame, and data[3] the first of five consecutive
	 * string ids. A negative width or height means the size is derived.
	 */
	public DragWidget(Menu owner, Rect bounds, int[] data)
	{
		this.owner = owner;
		this.bounds = bounds;
		page = data[1];
		iconFrame = data[2];
		if (this.bounds.width < 0)
			this.bounds.width = getScreenWidth();
		// fill the rest of the menu area
		if (this.bounds.height < 0)
			this.bounds.height = owner.bounds[3] - (this.bounds.y - owner.bounds[1]);
		// Rows are the taller of the icon and font 3 plus 6 px. A 30 px row gives a 15 px pip.
		rowHeight = Math.max(SpriteStore.getFrameHeight(iconFrame), LocalizedText.getFontHeight(3)) + 6;
		pip = rowHeight >> 1;
		// The label gets the inner width minus both insets, the icon, and three pips with their 3
		// px gaps, less 12 more.
		int labelWidth = this.bounds.width - 2 * getInset() - SpriteStore.getFrameWidth(iconFrame) - 3 * (pip + 3) - 12;
		names = new ScrollingLabel[5];
		for (int k = 0; k < 5; k++)
			names[k] = new ScrollingLabel(LocalizedText.getString(data[3] + k), labelWidth, rowHeight, 3, 1052, 1052);
		innerBounds = new Rect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		addFlags(1);
	}

	private final int getInset()
	{
		return SpriteStore.getFrameWidth(GameLogic.getBorderParts(1)[0]);
	}

	private final int rowAt(int y)
	{
		// A y above the first row or past the fifth gives -1. With inner y 100, inset 4 and 30 px
		// rows, y 140 gives an offset of 36, which is row 1.
		int offset = y - (innerBounds.y + getInset());
		if (offset < 0 || offset >= 5 * rowHeight)
			return -1;
		return offset / rowHeight;
	}

	private final int levelX()
	{
		return innerBounds.getRight() - getInset() - 3 * (pip + 3);
	}

	public final void paint(Graphics g)
	{
		Level2 level = GameLogic.oPlayer;
		int y = innerBounds.y + owner.scrollDisplay;
		owner.setClip(g);
		GameLogic.paintFrame(g, innerBounds, y, 1);
		int inset = getInset();
		int x = innerBounds.x + inset;
		int w = innerBounds.width - 2 * inset;
		boolean focused = owner.getSelected() == this;
		y += inset;
		for (int k = 0; k < 5; k++, y += rowHeight)
		{
			int i = page * 5 + k;
			// Rows on page 0 are never locked. A power row is locked when the power is neither
			// owned nor upgradeable.
			boolean locked = page == 0 ? false : !level.hasPower(i) && !level.canUpgrade(i);
			if (k == row)
				GameLogic.paintBorderedBox(g, x, y, w, rowHeight, focused ? 2 : 0);
			owner.setClip(g);
			SpriteStore.drawFrame(g, x + 3, y + (rowHeight - SpriteStore.getFrameHeight(iconFrame) >> 1), iconFrame, k);
			int tx = x + 3 + SpriteStore.getFrameWidth(iconFrame) + 6;
			if (locked)
				names[k].draw(g, tx, y, SpriteStore.getLookup(20), SpriteStore.getLookup(28), false);
			else if (k == row && focused)
				names[k].draw(g, tx, y, SpriteStore.getLookup(21), SpriteStore.getLookup(22), true);
			else
				names[k].draw(g, tx, y, SpriteStore.getLookup(19), SpriteStore.getLookup(20), false);
			int px = levelX();
			int py = y + (rowHeight - pip >> 1);
			// Upgrades fill up to three pips by level. A power shows one pip, in the third slot,
			// and none while locked.
			if (page == 0)
			{
				for (int j = 0; j < 3; j++, px += pip + 3)
					paintPip(g, px, py, j < level.upgradeLevels[i], j < level.savedLevels[i]);
			}
			else if (!locked)
				paintPip(g, px + 2 * (pip + 3), py, level.hasPower(i), level.savedLevels[i] > 0);
		}
		// upgrade points left
		g.setFont(LocalizedText.fonts[3]);
		g.setColor(SpriteStore.getLookup(23));
		g.drawString(String.valueOf(level.points), innerBounds.x + (innerBounds.width >> 1),
				innerBounds.getBottom() + owner.scrollDisplay - inset - LocalizedText.getFontHeight(3), Graphics.TOP | Graphics.HCENTER);
	}

	private final void paintPip(Graphics g, int x, int y, boolean on, boolean owned)
	{
		if (on)
		{
			// levels bought on this screen can still be sold: drawn in the highlight colour
			g.setColor(SpriteStore.getLookup(owned ? 19 : 21));
			g.fillRect(x, y, pip, pip);
		}
		// The outline is drawn on every pip, filled or not.
		g.setColor(SpriteStore.getLookup(19));
		g.drawRect(x, y, pip, pip);
	}

	private final void buy()
	{
		int i = page * 5 + row;
		if (GameLogic.oPlayer.canUpgrade(i))
			GameLogic.oPlayer.upgrade(i);
	}

	private final void sell()
	{
		GameLogic.oPlayer.downgrade(page * 5 + row);
	}

	public final boolean onKeyPress()
	{
		if (InputController.isActionActive(25))
		{
			// At the first or last row the key returns false, leaving it to the caller.
			if (row > 0)
			{
				row--;
				return true;
			}
			return false;
		}
		if (InputController.isActionActive(26))
		{
			if (row < 4)
			{
				row++;
				return true;
			}
			return false;
		}
		// Actions 28, 29 and 31 all buy, and action 27 sells.
		if (InputController.isActionActive(28) || InputController.isActionActive(29) || InputController.isActionActive(31))
		{
			buy();
			return true;
		}
		if (InputController.isActionActive(27))
		{
			sell();
			return true;
		}
		return false;
	}

	public final boolean onPointer(int x, int y, boolean released)
	{
		int k = rowAt(y);
		if (!released)
		{
			// finger down: select the row under it, a drag starts from here
			if (k >= 0)
				row = k;
			dragAccum = 0;
			dragging = false;
			return true;
		}
		if (dragging)
		{
			dragging = false;
			return true;
		}
		// A release off the selected row, or left of the level boxes, is still consumed.
		if (k < 0 || k != row || x < levelX())
			return true;
		// tap on the level boxes: a box above the current level buys, one at or below sells
		int i = page * 5 + row;
		boolean up;
		if (page == 0)
			up = (x - levelX()) / (pip + 3) >= GameLogic.oPlayer.upgradeLevels[i];
		else
			up = !GameLogic.oPlayer.hasPower(i);
		if (up)
			buy();
		else
			sell();
		return true;
	}

	public final void onScroll(int dy)
	{
		// vertical drag moves the row selection with the finger
		dragAccum += dy;
		// More than 4 px of travel turns the press into a drag, so its release neither buys nor
		// sells.
		if (Math.abs(dragAccum) > 4)
			dragging = true;
		// Each full row height of travel moves one row and the remainder is kept. Movement stops
		// at rows 0 and 4.
		while (dragAccum >= rowHeight && row < 4)
		{
			row++;
			dragAccum -= rowHeight;
		}
		while (dragAccum <= -rowHeight && row > 0)
		{
			row--;
			dragAccum += rowHeight;
		}
	}

	public final int getSoftKeyLabel()
	{
		int i = page * 5 + row;
		// Returns 0 when the item can be upgraded and points cover at least 1 for items 0 to 4 or
		// 3 for items 5 to 9, and -1 otherwise.
		if (GameLogic.oPlayer.canUpgrade(i) && GameLogic.oPlayer.points >= (i < 5 ? 1 : 3))
			return 0;
		return -1;
	}
}
