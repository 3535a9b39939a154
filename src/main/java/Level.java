/*
 * Loads one map level from a data stream and then runs its per-frame timing, transitions, drawing
 * and the hooks that scripts call. loadLevel reads the file in a fixed order: size, tile layers
 * (raw or run-length packed), a coarse path grid built from the last layer, entity entries, script
 * triggers and scripts, text ids, script ids, objective slots and cell coordinates. Each update()
 * counts down to trigger 13, steps any letterbox transition and advances the enabled timers,
 * firing trigger 15 on each whole-second crossing. The `state` field is shared by updateState and
 * paint: setState prepares the fade or wipe values, and paint then draws the map, a black screen,
 * the fading intro text or the wipe for that state. Scripts drive the objective list, timers,
 * target selection and the end of the mission through the public methods.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {

    /**
     * Each row is a four-step animation cycle whose column 0 is the tile value in the map data.
     * readLayer replaces a matching tile with -(row + 2), and paintMap later steps through the
     * row. The column-0 values are all different, so a tile matches at most one row even though
     * the search loop does not break.
     */
    private static final int[][] tileTable = {
        {0, 1, 2, 3},
        {1, 2, 3, 0},
        {2, 3, 0, 1},
        {3, 0, 1, 2},
        {4, 5, 6, 7},
        {5, 6, 7, 4},
        {6, 7, 4, 5},
        {7, 4, 5, 6},
        {8, 9, 10, 11},
        {9, 10, 11, 8},
        {10, 11, 8, 9},
        {11, 8, 9, 10},
        {12, 13, 14, 15},
        {13, 14, 15, 12},
        {14, 15, 12, 13},
        {15, 12, 13, 14}
    };

    /**
     * Animation rows for type-1 layers. Column 0 (values 2..17) is the map value; it is drawn from
     * the layer's own sprite set on step 0. Columns 1-3 are frames from sprite set 2, drawn on
     * steps 1-3.
     */
    private static final int[][] cellTable = {
        {2, 0, 1, 2},
        {3, 3, 4, 5},
        {4, 6, 7, 8},
        {5, 9, 10, 11},
        {6, 12, 13, 14},
        {7, 15, 16, 17},
        {8, 18, 19, 20},
        {9, 21, 22, 23},
        {10, 24, 25, 26},
        {11, 27, 28, 29},
        {12, 30, 31, 32},
        {13, 33, 34, 35},
        {14, 36, 37, 38},
        {15, 39, 40, 41},
        {16, 42, 43, 44},
        {17, 45, 46, 47}
    };

    /**
     * Map size in tiles; paintMap draws each tile as 48 pixels.
     */
    public int width;
    public int height;
    private int layerCount;
    /**
     * One flat array per layer, indexed x + y * width. A value of -1 is an empty cell and a value
     * below -1 is an animated tile.
     */
    public int[][] layers;
    /**
     * Sprite-set id per layer. Sets 0 and 6 are remapped through tileTable and set 1 through
     * cellTable.
     */
    private int[] layerTypes;
    public Vector sprites;
    public String title;
    private int startScript;
    private int failScript;
    private int winScript;
    private int loseScript;
    public int angle;
    private boolean won;
    /**
     * Text id that buildMenu appends after the objectives when it is >= 0; resetState sets it to
     * -1.
     */
    public int pendingMessage;
    /**
     * Flat (kind, id) pairs, so selectionCount counts ints rather than pairs.
     */
    public int[] selections;
    public int selectionCount;
    public TextPanel dialog;
    /**
     * Grey level 0..255 for the intro text. fadeStep is added each frame once fadeHold has gone
     * below zero.
     */
    private int fadeValue;
    private int fadeStep;
    private int fadeHold;
    public boolean holding;
    
    /**
     * One node per 3x3 block of tiles, built from the last layer.
     */
    public PathNode[][] pathGrid;

    private int wipeValue;
    private int wipeStep;
    private int[] wipePixels;
    private Image wipeImage;
    
    /**
     * Height in pixels of the black bars at the top and bottom.
     */
    private int letterbox;

    /**
     * Elapsed milliseconds per timer slot; updateTimers advances only the slots whose bit is set
     * in timerMask.
     */
    private int[] timers;
    /**
     * Millisecond budget drained by 75 per update; when it drops below zero, trigger 13 fires.
     */
    private int frameCredit;
    /**
     * 0 map, 1 black screen, 2 intro fade, 3 wipe, 4 letterbox closing, 5 letterbox opening.
     */
    private int state;
    private int timerMask;
    private int[] cellIndices;
    public boolean busy;
    private int exitScript;
    private int menuScript;
    public GameObject currentTarget;
    /**
     * Objective rows of six ints: kind (0 normal, 1 alternate), text id, unit text id (negative
     * for none), max, status (0 hidden, 1 active, 2 failed, 3 done) and current value.
     */
    private int[][] items;

    /**
     * Reads the shared templates from the resource "do" in a fixed section order that must match
     * the resource layout. Errors are printed rather than thrown.
     */
    public static final void loadResources() {
        DataInputStream ds = null;
        try {
            ds = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("do"));
            Boss.loadTemplates(ds);
            Bullet.loadTemplates(ds);
            PlayerUnit.loadTemplates(ds);
            Building.load(ds);
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            try {
                ds.close();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Reads three entity sections in file order into one Vector; each loadAll call consumes its
     * own section of the stream.
     */
    public final Vector readEntries(DataInputStream ds, int rowCount) throws IOException {
        Vector list = new Vector();
        PlayerUnit.loadAll(ds, list);
        Bullet.loadAll(ds, list);
        Boss.loadAll(ds, list);
        return list;
    }

    /**
     * Leaves busy false and delegates everything else to loadLevel.
     */
    public Level(DataInputStream ds, int index) {
        busy = false;
        loadLevel(ds);
    }

    /**
     * Sets state 1 in SpriteStore for the sprite set of each layer.
     */
    public final void markLayerImages() {
        for (int i = 0; i < layerCount; ++i) {
            SpriteStore.setState(layerTypes[i], 1);
        }
    }

    /**
     * Starts in state 1 (black screen) until a script or handleSelect changes it; trigger 13 first
     * fires after 14 updates of 75 ms.
     */
    private final void resetState() {
        state = 1;
        fadeValue = 0;
        fadeStep = 0;
        fadeHold = 0;
        wipeValue = 0;
        wipeStep = 0;
        wipePixels = null;
        wipeImage = null;
        letterbox = 0;
        frameCredit = 1000;
        pendingMessage = -1;
        angle = MathUtil.random(0, 360);
        holding = false;
    }

    // animated tiles are stored as -(row + 2) into their animation table
    private final void readLayer(DataInputStream ds, int layer) throws IOException {
        int tile;
        // First byte is the layer's sprite set, second byte the encoding: 0 raw, 1 packed,
        // anything else throws.
        layerTypes[layer] = ds.readByte();
        byte type = ds.readByte();
        int hasSpecial = 0;
        switch (type) {
            case 0: { // raw layers
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        // readByte is signed, so stored values above 127 come back negative.
                        tile = ds.readByte();
                        if (layerTypes[layer] == 0 || layerTypes[layer] == 6) {
                            for (int row = 0; row < tileTable.length; ++row) {
                                if (tileTable[row][0] == tile) {
                                    tile = -(row + 2);
                                    hasSpecial = 1;
                                }
                            }
                        }
                        if (layerTypes[layer] == 1) {
                            for (int row = 0; row < cellTable.length; ++row) {
                                if (cellTable[row][0] == tile) {
                                    tile = -(row + 2);
                                    hasSpecial = 1;
                                }
                            }
                        }
                        // Raw layers hold exactly width * height bytes in row-major order.
                        layers[layer][x + y * width] = tile;
                    }

                }
                break;
            }
            case 1: { // packed layers
                int y = 0;
                int x = 0;
                while (y < height) {
                    int run;
                    // A negative count n writes -n empty cells (-1). For example -3 makes ++run go
                    // -2, -1, 0, giving three cells. Runs wrap onto the next row when x reaches
                    // width.
                    if ((run = ds.readByte()) < 0) {
                        while (++run <= 0) {
                            tile = -1;
                            layers[layer][x + y * width] = tile;
                            ++x;
                            if (x >= width) {
                                x = 0;
                                ++y;
                            }
                        }
                        continue;
                    }
                    // A count n >= 0 is followed by n tile bytes; 2 reads two tiles and 0 reads
                    // none. These tiles are remapped the same way as in raw layers.
                    while (--run >= 0) {
                        tile = ds.readByte();
                        if (layerTypes[layer] == 0 || layerTypes[layer] == 6) {
                            for (int row = 0; row < tileTable.length; ++row) {
                                if (tileTable[row][0] == tile) {
                                    tile = -(row + 2);
                                    hasSpecial = 1;
                                }
                            }
                        }
                        if (layerTypes[layer] == 1) {
                            for (int row = 0; row < cellTable.length; ++row) {
                                if (cellTable[row][0] == tile) {
                                    tile = -(row + 2);
                                    hasSpecial = 1;
                                }
                            }
                        }
                        layers[layer][x + y * width] = tile;
                        ++x;
                        if (x >= width) {
                            x = 0;
                            ++y;
                        }
                    }
                }
                break;
            }
            default: {
                throw new IOException();
            }
        }
        // If any tile was remapped to an animation row, sprite set 2 is marked as needed too.
        if (hasSpecial != 0) {
            SpriteStore.setState(2, 1);
        }
    }

    private final boolean loadLevel(DataInputStream ds) {
        try {
            // Clears the scripts of any earlier level before the new triggers and scripts are
            // read.
            ScriptRunner.clearAll();
            resetState();
            width = ds.readShort();
            height = ds.readShort();
            layerCount = ds.readByte();
            layers = new int[layerCount][width * height];
            layerTypes = new int[layerCount];
            for (int layer = 0; layer < layerCount; ++layer) {
                readLayer(ds, layer);
            }
            
            // The first index runs over width / 3 and the second over height / 3, with any
            // remainder tiles dropped. The last layer is the one checked here, and paintMap never
            // draws it.
            pathGrid = new PathNode[width / 3][height / 3];
            for (int row = 0; row < pathGrid.length; ++row) {
                for (int col = 0; col < pathGrid[0].length; ++col) {
                    pathGrid[row][col] = new PathNode(row, col);
                    pathGrid[row][col].checkNearby(layers[layerCount - 1], width, height);
                }
            }
            
            sprites = readEntries(ds, height);
            ScriptRunner.loadTriggers(ds);
            ScriptRunner.loadScripts(ds);
            // The first text reference is read and looked up, but the string is not kept; reading
            // it keeps the stream in step.
            short textId1 = (short) ds.readByte();
            short textIndex1 = ds.readShort();
            LocalizedText.getString(MathUtil.pack(textIndex1, textId1));
            short textId2;
            // A negative id byte means there is no title and no index short follows.
            if ((textId2 = (short) ds.readByte()) >= 0) {
                short textIndex2 = ds.readShort();
                try {
                    // If the lookup throws, the exception is swallowed, so title and dialog stay
                    // unset.
                    title = LocalizedText.getString(MathUtil.pack(textIndex2, textId2));
                    showText(title);
                } catch (Exception ignored) {
                }
            } else {
                title = null;
            }
            // Script ids; a negative startScript makes handleSelect skip straight to the map.
            startScript = ds.readShort();
            failScript = ds.readShort();
            winScript = ds.readShort();
            loseScript = ds.readShort();
            exitScript = ds.readShort();
            ds.readByte();
            menuScript = ds.readShort();
            ds.readByte();
            // Objective rows start zeroed, so every slot is hidden (status 0) until setNormalItem
            // or setAltItem fills it.
            items = new int[ds.readByte()][6];
            byte count = ds.readByte();
            cellIndices = new int[count];
            for (int i = 0; i < count; ++i) {
                // Coordinates are stored 1-based in the file and packed 0-based.
                int col = ds.readShort() - 1;
                int row = ds.readShort() - 1;
                cellIndices[i] = MathUtil.pack(col, row);
            }
            markLayerImages();
            // Four timer slots, with only slot 0 enabled at first.
            timers = new int[4];
            timerMask = 1;
            return true;
        } catch (Exception err) {
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a full-screen panel from the title field, which loadLevel assigns just before calling
     * this.
     */
    public final void showText(String text) {
        dialog = new TextPanel(SpriteStore.screenWidth, SpriteStore.screenHeight, 10, -1);
        dialog.addItem(title, TextPanel.presetStyle(4));
        dialog.setPauseDelays(0, 50);
        dialog.setScrollStep(0, 1);
    }

    /**
     * Runs onCreate on every loaded entity; sprites must already be read.
     */
    public final void createSprites() {
        int size = sprites.size();
        for (int i = 0; i < size; ++i) {
            ((GameObject) sprites.elementAt(i)).onCreate();
        }
    }

    /**
     * Order per frame: the trigger-13 countdown, then the letterbox transition, then the timers.
     */
    public final void update() {
        tickTimer();
        updateState();
        updateTimers();
    }

    /**
     * Steps only the letterbox transition, without touching either timer.
     */
    public final void updateStateTick() {
        updateState();
    }

    /**
     * Moves the letterbox one pixel per call toward the height of frame 179 (state 4) or toward 0
     * (state 5). It then returns to state 0 and releases script wait 3 or 4; a frame height of 20
     * takes 20 calls.
     */
    private final void updateState() {
        switch (state) {
            case 4: {
                ++letterbox;
                if (letterbox >= SpriteStore.getFrameHeight(179)) {
                    setState(0);
                    ScriptRunner.acknowledgeWait(3, null);
                    return;
                }
                return;
            }
            case 5: {
                --letterbox;
                if (letterbox <= 0) {
                    setState(0);
                    ScriptRunner.acknowledgeWait(4, null);
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Fills the menu list with a heading (text 126), then a section (text 40) for active normal
     * objectives, then a section (text 42) for alternate ones whose status is at least 1. Each
     * section heading is added once, before its first shown row.
     */
    public final void buildMenu() {
        busy = true;
        // Leaves room for two font-height-plus-4 bands above and below the panel.
        int height = SpriteStore.screenHeight - 2 * (LocalizedText.getFontHeight(1) + 4);
        new TextPanel(SpriteStore.screenWidth, height, 0, 209);
        GameLogic.openMenu();
        GameLogic.addListItem(LocalizedText.getString(126), 1);
        int headerAdded = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i][0] == 0 && items[i][4] == 1) {
                if (headerAdded == 0) {
                    GameLogic.addListItem(new Integer(10), 0);
                    GameLogic.addListItem(LocalizedText.getString(40), 1);
                    headerAdded = 1;
                }
                String title = LocalizedText.getString(items[i][1]);
                if (items[i][2] >= 0) {
                    int val = items[i][5];
                    int max = items[i][3];
                    // When either text id is 147, the value and max are scaled by ten, so 3 of 5
                    // shows as "30/50".
                    if (items[i][1] == 147 || items[i][2] == 147) {
                        val *= 10;
                        max *= 10;
                    }
                    title = title + " " + val + "/" + max + " " + LocalizedText.getString(items[i][2]);
                }
                // The icon frame is status - 1, so active, failed and done use icons 0, 1 and 2.
                GameLogic.addListItemWithIcon(title, TextPanel.newStyle(217, items[i][4] - 1));
            }
        }
        headerAdded = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i][0] == 1 && items[i][4] >= 1) {
                if (headerAdded == 0) {
                    GameLogic.addListItem(new Integer(10), 0);
                    GameLogic.addListItem(LocalizedText.getString(42), 1);
                    headerAdded = 1;
                }
                String title = LocalizedText.getString(items[i][1]);
                if (items[i][2] >= 0) {
                    int val = items[i][5];
                    int max = items[i][3];
                    if (items[i][1] == 147 || items[i][2] == 147) {
                        val *= 10;
                        max *= 10;
                    }
                    // In game mode 2 alternate objectives show only their current value, with no
                    // max or unit.
                    if (GameLogic.iGameMode == 2) {
                        title = title + " " + val;
                    } else {
                        title = title + " " + val + "/" + max + " " + LocalizedText.getString(items[i][2]);
                    }
                }
                GameLogic.addListItemWithIcon(title, TextPanel.newStyle(217, items[i][4] - 1));
            }
        }
        if (pendingMessage >= 0) {
            GameLogic.addListItem(new Integer(10), 0);
            GameLogic.addListItem(LocalizedText.getString(pendingMessage), 0);
        }
        GameLogic.updateListScroll();
    }

    /**
     * Adds 30 ms per call to each enabled slot and fires trigger 15 with the slot and its total
     * each time the total crosses a multiple of 1000. For example, 990 goes to 1020, and 1020/1000
     * = 1 differs from 990/1000 = 0.
     */
    private final void updateTimers() {
        for (int i = 0; i < timers.length; ++i) {
            if ((timerMask & 1 << i) > 0) {
                int delta = 30;
                timers[i] += delta;
                if (timers[i] / 1000 != (timers[i] - delta) / 1000) {
                    ScriptRunner.fireTrigger(15, null, i, timers[i], 0, 0, false);
                }
            }
        }
    }

    /**
     * Draws by state: map and sprites in 0, 4 and 5, black in 1, intro text in 2, and map with the
     * wipe in 3. In every state it then blackens side margins.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
            case 4:
            case 5: {
                paintMap(g);
                GameLogic.paintSprites(g);
                break;
            }
            case 1: {
                g.setColor(0);
                g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
                g.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
                break;
            }
            case 2: {
                paintIntro(g);
                break;
            }
            case 3: {
                paintMap(g);
                GameLogic.paintSprites(g);
                paintWipe(g);
                break;
            }
        }
        // left is minus half the difference between map width and screen width, in pixels. When
        // the map is narrower than the screen it is positive, and the two fills blank the strips
        // beside the centred map.
        int left = -MathUtil.fixedToPixels((MathUtil.tilesToFixed(width) - MathUtil.pixelsToFixed(SpriteStore.screenWidth)) >> 1);
        int right = SpriteStore.screenWidth - left;
        g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, left, SpriteStore.screenHeight);
        g.fillRect(right, 0, SpriteStore.screenWidth - right, SpriteStore.screenHeight);
    }

    /**
     * Draws bars of letterbox pixels at the top and bottom of the screen.
     */
    public final void paintLetterbox(Graphics g) {
        if (letterbox > 0) {
            g.setColor(0);
            g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
            g.fillRect(0, 0, SpriteStore.screenWidth, letterbox);
            g.fillRect(0, SpriteStore.screenHeight - letterbox, SpriteStore.screenWidth, letterbox);
        }
    }

    /**
     * The text colour is grey from fadeValue, taken before this frame's step. The fade rises 5 per
     * frame to 255 (51 frames) and holds while fadeHold counts down 5000 by 75 (67 frames). It
     * then falls 5 per frame; at 0 it releases script wait 1 and switches to state 1.
     */
    private final void paintIntro(Graphics g) {
        int color = fadeValue << 16 | fadeValue << 8 | fadeValue;
        // With fadeHold at 0 from resetState, the first intro frame is a one-frame hold that
        // drives fadeHold negative.
        if (fadeHold >= 0) {
            holding = true;
            fadeHold -= 75;
        } else {
            fadeValue += fadeStep;
            if (fadeValue >= 255) {
                fadeValue = 255;
                fadeStep = -5;
                fadeHold = 5000;
            } else if (fadeValue <= 0) {
                ScriptRunner.acknowledgeWait(1, null);
                holding = false;
                setState(1);
            }
        }
        SpriteStore.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        if (dialog != null) {
            // Writes the grey value into slot 5 of the dialog's first style before drawing.
            dialog.getFirstStyle()[5] = color;
            dialog.paint(g, 0, 0, 20);
        }
    }

    private final void paintMap(Graphics g) {
        int camX = GameLogic.getCameraX();
        int camY = GameLogic.getCameraY();
        // Only the visible window of tiles is drawn: the camera's tile plus screen size / 48 plus
        // 2 for partially visible edges, clamped to the map.
        int startCol = MathUtil.clamp(MathUtil.fixedToTile(camX), 0, width);
        int startRow = MathUtil.clamp(MathUtil.fixedToTile(camY), 0, height);
        int endCol = MathUtil.clamp(startCol + SpriteStore.screenWidth / 48 + 2, 0, width);
        int endRow = MathUtil.clamp(startRow + SpriteStore.screenHeight / 48 + 2, 0, height);
        int originX = 48 * startCol - MathUtil.fixedToPixels(camX);
        int originY = 48 * startRow - MathUtil.fixedToPixels(camY);
        int[][] layers = this.layers;
        int tileCols = SpriteStore.getFrameValue(0, 1);
        int bgCols = SpriteStore.getFrameValue(2, 1);
        // Stops before the last layer, which only feeds pathGrid.
        for (int layer = 0; layer < layerCount - 1; ++layer) {
            int type = layerTypes[layer];
            // Layers whose sprite set has no image loaded are skipped.
            if (SpriteStore.frameImages[type][0] == null) continue;
            int cols = SpriteStore.getFrameValue(type, 1);
            int destY = originY;
            for (int row = startRow; row < endRow; ++row, destY += 48) {
                int destX = originX;
                for (int col = startCol; col < endCol; ++col, destX += 48) {
                    int idx = col + row * width;
                    int frame = layers[layer][idx];
                    if (type == 0 || type == 6) {
                        if (frame < -1) {
                            int index = -(frame + 2);
                            // Each step lasts 8 frames, so a four-entry cycle repeats every 32.
                            // For example, frameCount 45 gives 45 % 32 = 13 and 13 / 8 = 1, which
                            // is step 1.
                            int step = GameMidlet.frameCount % (tileTable[index].length * 8) / 8;
                            frame = tileTable[index][step];
                            if (step > 0) {
                                // Steps 1-3 use set 0's column count to split the frame into
                                // column and row. Step 0 falls through to draw the column-0 value
                                // with the layer's own columns.
                                SpriteStore.drawFrame(g, destX, destY, type, SpriteStore.packNibbles(frame % tileCols, frame / tileCols));
                                continue;
                            }
                        }
                    } else if (type == 1 && frame < -1) {
                        int index = -(frame + 2);
                        int step = GameMidlet.frameCount % (cellTable[index].length * 8) / 8;
                        frame = cellTable[index][step];
                        if (step > 0) {
                            // Steps 1-3 of a cell animation draw from sprite set 2 rather than the
                            // layer's own set.
                            SpriteStore.drawFrame(g, destX, destY, 2, SpriteStore.packNibbles(frame % bgCols, frame / bgCols));
                            continue;
                        }
                    }
                    // Empty cells (-1) are not drawn.
                    if (frame < 0) continue;
                    SpriteStore.drawFrame(g, destX, destY, type, SpriteStore.packNibbles(frame % cols, frame / cols));
                }
            }
        }
    }

    /**
     * Each call overlays the screen with black at alpha wipeValue, then lowers wipeValue by 5.
     * Starting at 255, the 51st call reaches 0 and returns without drawing, after which it
     * releases script wait 2 and switches to state 0.
     */
    private final void paintWipe(Graphics g) {
        int alpha = wipeValue << 24;
        wipeValue += wipeStep;
        if (wipeValue <= 0 && wipeStep < 0) {
            wipeImage = null;
            wipePixels = null;
            ScriptRunner.acknowledgeWait(2, null);
            setState(0);
            return;
        }
        int[] data = wipePixels;
        // Only a 20-row strip is filled. It is tiled down the screen in 20-pixel bands, and any
        // rows below the last whole band are left uncovered.
        for (int row = 0; row < 20; ++row) {
            for (int col = 0; col < SpriteStore.screenWidth; ++col) {
                int idx = col + row * SpriteStore.screenWidth;
                data[idx] = alpha;
            }
        }
        wipeImage = Image.createRGBImage(data, SpriteStore.screenWidth, 20, true);
        Image img = wipeImage;
        int bars = SpriteStore.screenHeight / 20;
        for (int i = 0; i < bars; ++i) {
            g.drawImage(img, 0, i * 20, 20);
        }
    }

    /**
     * Cuts the intro hold short. The next paintIntro spends one more hold frame, then starts
     * fading out.
     */
    public final void skip() {
        if (fadeHold > 0) {
            fadeHold = 0;
        }
    }

    /**
     * Reveals the objective if it is still hidden but keeps a done or failed status. reset clears
     * the value whatever the status.
     */
    public final void setNormalItem(int index, int id, int max, int unitId, boolean reset) {
        if (items[index][4] == 0) {
            items[index][4] = 1;
        }
        if (reset) {
            items[index][5] = 0;
        }
        items[index][0] = 0;
        items[index][1] = id;
        items[index][2] = unitId;
        items[index][3] = max;
    }

    /**
     * Unlike setNormalItem, reset clears the value only when the slot was still hidden.
     */
    public final void setAltItem(int index, int id, int max, int unitId, boolean reset) {
        if (items[index][4] == 0) {
            items[index][4] = 1;
            if (reset) {
                items[index][5] = 0;
            }
        }
        items[index][0] = 1;
        items[index][1] = id;
        items[index][2] = unitId;
        items[index][3] = max;
    }

    /**
     * Status 3 is done and status 2 (markFailed) is failed; both are still listed by buildMenu
     * only for alternate objectives.
     */
    public final void markDone(int index) {
        items[index][4] = 3;
    }

    public final void markFailed(int index) {
        items[index][4] = 2;
    }

    public final int getItemState(int index) {
        return items[index][4];
    }

    public final int getItemValue(int index) {
        return items[index][5];
    }

    public final void setItemValue(int index, int val) {
        items[index][5] = val;
    }

    /**
     * Room for five (kind, id) pairs; addSelection drops any beyond that.
     */
    public final void startSelection(int kind, int id) {
        currentTarget = null;
        selections = new int[10];
        selectionCount = 0;
        addSelection(kind, id);
    }

    public final void addSelection(int kind, int id) {
        if (selectionCount < selections.length) {
            selections[selectionCount] = kind;
            selections[selectionCount + 1] = id;
            selectionCount += 2;
        }
    }

    /**
     * Picks the active dynamic entity nearest the player that matches any selected pair. Kind 0 is
     * a targetable Bullet that is not a Boss, kind 1 a targetable Boss, and kind 2 any PlayerUnit,
     * each with getType() equal to id. Ties keep the first found, and no match leaves null.
     */
    public final void pickTarget() {
        int count = GameLogic.oDynamicEntities.size();
        GameObject unit = null;
        int minDist = Integer.MAX_VALUE;
        for (int s = 0; s < selectionCount; s += 2) {
            int kind = selections[s];
            int id = selections[s + 1];
            for (int i = 0; i < count; ++i) {
                GameObject obj;
                if (!(obj = (GameObject) GameLogic.oDynamicEntities.elementAt(i)).active) continue;
                if (kind == 0 && obj instanceof Bullet && ((Bullet) obj).targetable && !(obj instanceof Boss) || kind == 1 && obj instanceof Boss && ((Boss) obj).targetable || kind == 2 && obj instanceof PlayerUnit) {
                    if (obj.getType() != id) continue;
                    int dist = GameObject.distanceTo(GameLogic.oPlayer, obj);
                    if (dist >= minDist) continue;
                    minDist = dist;
                    unit = obj;
                }
            }
        }
        currentTarget = unit;
    }

    /**
     * Runs the level's start script if there is one; otherwise it shows the map at once and tries
     * to advance the game state.
     */
    public final void handleSelect() {
        if (startScript >= 0) {
            ScriptRunner.startScript(startScript, -1, null, false);
        } else {
            setState(0);
            tryAdvance();
        }
    }

    /**
     * Raises maxLevel before saving record 2, clears the screen stack and busy flag, then switches
     * the game to state 14.
     */
    public static final void completeLevel() {
        GameLogic.oPlayer.maxLevel += 1;
        MathUtil.saveRecord(2);
        ScreenStack.clearStack();
        ScreenStack.clearBusy();
        GameMidlet.setState(14);
    }

    /**
     * previousScore keeps the campaign score from before this mission. Score is banked on a win or
     * in game mode 2, totalScore only outside mode 2. Kills and score are cleared and progress is
     * saved before any screen change.
     */
    public final void endMission(boolean won) {
        this.won = won;
        GameLogic.oPlayer.previousScore = GameLogic.oPlayer.campaignScore;
        if (this.won || GameLogic.iGameMode == 2) {
            GameLogic.oPlayer.campaignScore += GameLogic.oPlayer.score;
            if (GameLogic.iGameMode != 2) {
                GameLogic.oPlayer.totalScore += GameLogic.oPlayer.score;
            }
            GameLogic.oPlayer.points += GameLogic.oPlayer.kills;
        }
        GameLogic.oPlayer.kills = 0;
        GameLogic.oPlayer.score = 0;
        MathUtil.saveProgress();
        if (GameLogic.iGameMode == 2) {
            ScreenStack.handleCommand(4);
            return;
        }
        if (this.won) {
            // maxLevel is checked before completeLevel raises it: 0 goes through completeLevel, 15
            // pushes screen 9 and finishes the campaign, and any other value sends command 27.
            if (GameLogic.oPlayer.maxLevel == 0) {
                completeLevel();
            } else if (GameLogic.oPlayer.maxLevel == 15) {
                ScreenStack.clearStack();
                ScreenStack.pushScreen(9);
                ScreenStack.markBusy();
                MathUtil.finishCampaign();
            } else {
                ScreenStack.handleCommand(27);
            }
        } else {
            // A loss pushes screen 12 on an empty stack.
            ScreenStack.clearStack();
            ScreenStack.pushScreen(12);
            ScreenStack.markBusy();
        }
    }

    /**
     * The end of the start or exit script advances from game state 17. Any other script ending
     * while the game is in state 20 returns it to 19.
     */
    public final void onScriptEnd(int scriptId) {
        if (scriptId == startScript || scriptId == exitScript) {
            tryAdvance();
        } else if (GameMidlet.iState == 20) {
            GameMidlet.setState(19);
        }
    }

    /**
     * Acts only in game state 17, moving to 18 and pointing the camera at the player.
     */
    private final void tryAdvance() {
        if (GameMidlet.iState == 17) {
            GameMidlet.setState(18);
            GameLogic.setCameraTarget(GameLogic.oPlayer, false);
        }
    }

    public final void init() {
    }

    /**
     * State 3 restarts the wipe at full opacity and allocates the strip buffer on first use only.
     * State 2 restarts the fade-in from black; fadeHold is left as it is.
     */
    public final void setState(int s) {
        state = s;
        switch (state) {
            case 3: {
                wipeValue = 255;
                wipeStep = -5;
                if (wipePixels == null) {
                    wipePixels = new int[SpriteStore.screenWidth * 20];
                    break;
                }
                break;
            }
            case 2: {
                fadeValue = 0;
                fadeStep = 5;
                break;
            }
        }
    }

    /**
     * Sets the bars at once without a transition and without releasing any script wait.
     */
    public final void setLetterbox(boolean on) {
        if (on) {
            letterbox = SpriteStore.getFrameHeight(179);
        } else {
            letterbox = 0;
        }
    }

    private final void tickTimer() {
        // At 75 per call from 1000, the budget first goes negative on the 14th call (1000 - 14*75
        // = -50).
        frameCredit -= 75;
        if (frameCredit < 0) {
            ScriptRunner.fireTrigger(13, null, 0, 0, 0, 0, true);
            frameCredit = 1000;
        }
    }

    /**
     * id indexes the four-slot timers array; reset restarts the slot from 0 ms.
     */
    public final void enableTimer(int id, boolean reset) {
        timerMask |= 1 << id;
        if (reset) {
            timers[id] = 0;
        }
    }

    public final void disableTimer(int id) {
        int bit = 1 << id;
        // The bit is subtracted only when set, so disabling twice cannot clear a neighbouring bit.
        if ((timerMask & bit) == bit) {
            timerMask -= bit;
        }
    }
    /**
     * Timer slot shown by paintCountdown, or -1 when none.
     */
    private int countdownSlot = -1;
    private int countdownLimit = 0;

    /**
     * A timer that is already running keeps its elapsed time; only an idle slot is enabled and
     * zeroed.
     */
    public final void startCountdown(int id, int limit) {
        if ((timerMask & 1 << id) == 0) {
            enableTimer(id, true);
        }
        countdownSlot = id;
        countdownLimit = limit;
    }

    /**
     * Draws mm:ss from the slot's elapsed seconds, counting down from countdownLimit when it is
     * positive and counting up when it is 0. For example, a limit of 90 at 35000 ms leaves 55,
     * drawn as digits 0, 0, 5, 5. A disabled slot resets the countdown instead.
     */
    public final void paintCountdown(Graphics g) {
        int bit = 1 << countdownSlot;
        if (countdownSlot < 0 || (timerMask & bit) != bit) {
            countdownSlot = -1;
            countdownLimit = 0;
            return;
        }
        int elapsed = timers[countdownSlot] / 1000;
        int remaining = elapsed;
        // Time past the limit is shown as 0.
        if (countdownLimit > 0 && (remaining = countdownLimit - elapsed) < 0) {
            remaining = 0;
        }
        int mins = remaining / 60;
        int secs = remaining % 60;
        int m10 = mins / 10;
        int m1 = mins % 10;
        int s10 = secs / 10;
        int s1 = secs % 10;
        int charW = SpriteStore.getFrameWidth(203);
        // Centres the readout using six glyph widths.
        int pad = SpriteStore.screenWidth - charW * 6 >> 1;
        int ty = 2;
        int tx = pad;
        g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        SpriteStore.drawFrame(g, tx, ty, 203, m10);
        SpriteStore.drawFrame(g, tx += charW, ty, 203, m1);
        tx += charW;
        // The separator slot is always advanced past but drawn only on even seconds, so it blinks.
        if (s1 % 2 == 0) {
            SpriteStore.drawFrame(g, tx, ty, 203, 10);
        }
        SpriteStore.drawFrame(g, tx += charW, ty, 203, s10);
        SpriteStore.drawFrame(g, tx += charW, ty, 203, s1);
    }
}
