/**
 * Collects key and pointer events from the platform callbacks into static arrays and turns them,
 * once per frame, into per-action states that game code polls. handleKey maps key codes to 20 key
 * slots and marks presses, quick second presses and releases; update() runs processPointerState
 * and updateKeyStates, then sends input to ScreenStack, the pause handling, the more-games object
 * or GameLogic. keyGroups ties each action index to a flag byte, a scratch byte and the key slots
 * that trigger it, and isActionActive reads the groupState that updateKeyStates derives from them.
 * Pointer callbacks only store coordinates and a mode; the next processPointerState turns them
 * into tap or drag calls.
 */
public final class InputController {

    /**
     * One row per action: byte 0 holds flags (2 lets a held key count, 4 or 8 lets a double press
     * count, 8 also holds back a single press for 250 ms), byte 1 holds bit 1 while such a press
     * is held back, and bytes from index 2 on are key slot indices.
     */
    public static final byte[][] keyGroups;
    public static int groupCount;
    /**
     * Per-action result of updateKeyStates: 0 idle, 1 pressed, 2 double pressed, 3 held.
     */
    public static byte[] groupState;
    /**
     * Per-slot key state: 1 up, 2 pressed since last update, 3 pressed again within 250 ms, 4
     * held.
     */
    public static byte[] keyState = new byte[20];
    /**
     * Release markers set on key up and applied only at the end of updateKeyStates, so a key
     * pressed and released between two updates is still seen as pressed for one frame.
     */
    public static byte[] keyPending;
    public static long[] keyPressTime = new long[20];

    /**
     * 0 no pointer activity, 1 released, 2 pressed, 3 dragging.
     */
    public static int inputMode = 0;
    public static int pointerX = 0;
    public static int pointerY = 0;
   

    public static final void handleKey(int keyCode, boolean isKeyDown) {
        int keyIndex = -1;

        // Only the listed codes map to slots 0 to 18; any other code gets -1 and is ignored on
        // both press and release.
        switch (keyCode) {
            case -7:
                keyIndex = 0x11;
                break;

            case -6:
                keyIndex = 0x12;
                break;

            case -5:
                keyIndex = 4;
                break;

            case -4:
                keyIndex = 2;
                break;

            case -3:
                keyIndex = 1;
                break;

            case -2:
                keyIndex = 3;
                break;

            case -1:
                keyIndex = 0;
                break;

            case 35:
                keyIndex = 15;
                break;

            case 42:
                keyIndex = 16;
                break;

            case 48:
                keyIndex = 5;
                break;

            case 49:
                keyIndex = 6;
                break;

            case 50:
                keyIndex = 7;
                break;

            case 51:
                keyIndex = 8;
                break;

            case 52:
                keyIndex = 9;
                break;

            case 53:
                keyIndex = 10;
                break;

            case 54:
                keyIndex = 11;
                break;

            case 55:
                keyIndex = 12;
                break;

            case 56:
                keyIndex = 13;
                break;

            case 57:
                keyIndex = 14;
                break;

            default:
                keyIndex = -1;
                break;
            
        }

        if (isKeyDown) {
            if (keyIndex >= 0 && GameLogic.oLoader == null) {
                // While GameMidlet.pendingKey is positive, a press only clears it and is not
                // recorded.
                if (GameMidlet.pendingKey > 0) {
                    GameMidlet.pendingTime = 0L;
                    GameMidlet.pendingKey = 0;
                    return;
                }

                long now;
                // Example: presses at 1000 ms and 1200 ms differ by 200, so the second becomes
                // state 3; the stored time is refreshed only on a single press, so the window
                // counts from the first press.
                if ((now = System.currentTimeMillis()) - keyPressTime[keyIndex] <= 250L) {
                    keyState[keyIndex] = 3;
                } else {
                    keyState[keyIndex] = 2;
                    keyPressTime[keyIndex] = now;
                }

                // Cancels a release queued earlier in the same frame, so down, up, down before an
                // update leaves the key down.
                keyPending[keyIndex] = 0;
            }

        } else if (keyIndex >= 0) {
            keyPending[keyIndex] = 1;
        }
    }

    /**
     * Sets every slot to up and drops queued releases; groupState is not touched.
     */
    public static final void resetKeys() {
        for (int i = 0; i < 20; i++) {
            keyState[i] = 1;
            keyPending[i] = 0;
        }

    }

    public static final void updateKeyStates() {
        for (int i = 0; i < groupCount; i++) {
            byte[] group = keyGroups[i];
            int pressed = 0;
            int held = 0;
            int doublePressed = 0;
            int delayedPress = 0;
            long now = System.currentTimeMillis();

            // Skips the flag byte and the scratch byte at indices 0 and 1.
            for (int k = 2; k < group.length; k++) {
                byte keyVal = group[k];
                if ((group[0] & 8) == 8) {
                    if (now - keyPressTime[group[k]] < 250L) {
                        if (keyState[keyVal] != 3) {
                            // A recent single press on a flag 8 group is held back: bit 1 is set
                            // and this frame reports nothing new. Example: press at 1000, updates
                            // before 1250 keep the old groupState; after 1250 delayedPress fires
                            // unless a second press made state 3 first.
                            group[1] = (byte) (group[1] | 1);

                            pressed = 0;
                            held = 0;
                            delayedPress = 0;
                            break;
                        }
                    } else if ((group[1] & 1) == 1) {
                        
                        // The 250 ms window has passed with no second press, so the held-back
                        // press is released as a single press.
                        delayedPress = 1;
                    }
                }

                if (keyState[keyVal] == 3) {
                    // Zeroing the time makes the next press start a new window instead of forming
                    // another double press.
                    keyPressTime[group[k]] = 0L;
                    doublePressed = 1;
                } else if (keyState[keyVal] == 2) {
                    pressed = 1;
                } else if (keyState[keyVal] == 4) {
                    held = 1;
                }
            }

             // Precedence is double press, press, held, then a delayed press; a held key past 250
             // ms reports held and the delayed press fires only after release.
             if (doublePressed != 0) {
                groupState[i] = 2;
                group[1] = 0;

            } else if (pressed != 0) {
                groupState[i] = 1;
            } else if (held != 0) {
                groupState[i] = 3;
            } else if (delayedPress != 0) {
                groupState[i] = 1;
                group[1] = 0;

            } else if ((group[1] & 1) == 0) {
                groupState[i] = 0; 
            }   

        }

        // Runs after all groups have read this frame's presses, so states 2 and 3 last exactly one
        // update before becoming held.
        for (int i = 0; i < 20; i++) {
            if (keyState[i] == 2 || keyState[i] == 3) {
                keyState[i] = 4;
            }

            // Releases are applied last so a press and release in the same frame were still
            // counted above.
            if (keyPending[i] == 1 || keyPending[i] == 5) {
                keyState[i] = 1;
                keyPending[i] = 0;
            }
        }

    }

    /**
     * Example: group 0 has flag 2, so it is active on press and while held but not on double
     * press; group 18 has flags 6 and is active on all three. A negative index returns false.
     */
    public static final boolean isActionActive(int actionIndex) {
        boolean active = false;

        byte[] group;
        if (actionIndex >= 0) {
            group = keyGroups[actionIndex];
            if (!(active = groupState[actionIndex] == 1) && groupState[actionIndex] == 2) {
                active = (group[0] & 4) == 4 || (group[0] & 8) == 8;
            }

            if (!active && groupState[actionIndex] == 3) {
                active = (group[0] & 2) == 2;
            }
        }

        return active;
    }

    public static final void update() {
        // Pointer handling runs before key states are updated, then actions are read.
        processPointerState();
        updateKeyStates();
        // Action 32 is driven by slot 5 alone.
        if (isActionActive(32)) {
            if (GameMidlet.paused) {
                GameMidlet.togglePause();
            } else {
                GameMidlet.midlet.pauseApp();
            }
        }

        if (ScreenStack.isBusy()) {
            ScreenStack.updateInput();
        } else {
            if (GameMidlet.paused) {
                // While paused and action 8 (slots 15 and 16) is active, each held slot is reset
                // to up and decrements GameLogic.iMaxLoopIterations; once it reaches 0, screen 33
                // is pushed, the stack is marked busy, the pause flag flips and the counter goes
                // back to 10.
                for (int indexTemp = 0; indexTemp < 20; indexTemp++) {
                    if (isActionActive(8)) {
                        if (keyState[indexTemp] == 4) {
                            keyState[indexTemp] = 1;
                            keyPending[indexTemp] = 0;
                            GameLogic.iMaxLoopIterations--;
                        }

                        if (GameLogic.iMaxLoopIterations <= 0) {
                            ScreenStack.pushScreen(33);
                            ScreenStack.markBusy();
                            GameMidlet.paused = !GameMidlet.paused;
                            GameLogic.iMaxLoopIterations = 10;
                        }
                    } else if (GameLogic.bMenuActive) {
                        GameLogic.handleMenuScroll();
                    }
                }
            } else if (GameMidlet.iState == 11 && GameMidlet.oMoreGames != null) {
                GameMidlet.oMoreGames.handleKeys();
            } else {
                GameLogic.handleInput();
            }
        }

    }
    

    static {
        // 38 rows, so groupCount is 38 and groupState gets one byte per row; keyPending is created
        // here because only keyState and keyPressTime have field initializers.
        groupCount = (keyGroups = new byte[][]{
            {2, 0, 0, 7},
            {2, 0, 3, 13},
            {2, 0, 1, 9},
            {2, 0, 2, 11},
            {1, 0, 6},
            {1, 0, 8},
            {1, 0, 18},
            {2, 0, 4, 10},
            {1, 0, 16, 15},
            {2, 0, 1, 9},
            {2, 0, 2, 11},
            {2, 0, 0, 7},
            {2, 0, 3, 13},
            {2, 0, 0, 7},
            {2, 0, 3, 13},
            {1, 0, 12, 14},
            {1, 0, 9},
            {1, 0, 11},
            {6, 0, 0, 7},
            {6, 0, 3, 13},
            {6, 0, 1, 9},
            {6, 0, 2, 11},
            {2, 0, 4, 10},
            {1, 0, 17},
            {1, 0, 18},
            {1, 0, 0, 7},
            {1, 0, 3, 13},
            {1, 0, 1, 9},
            {1, 0, 2, 11},
            {1, 0, 4, 10},
            {1, 0, 17},
            {1, 0, 18},
            {1, 0, 5},
            {1, 0, 8},
            {1, 0, 6},
            {1, 0, 15, 16},
            {1, 0, 14},
            {1, 0, 12}
        }).length;

        groupState = new byte[groupCount];
        keyPending = new byte[20];
    }

    /**
     * Only the per-action results are cleared; key slots and the scratch bytes in keyGroups keep
     * their values.
     */
    public static final void clearGroupStates() {
        for (int i = 0, n = groupState.length; i < n; i++) {
            groupState[i] = 0;
        }
    }

    /**
     * Mode and position as of the previous processPointerState; a press also stores its position
     * in savedX and savedY as the drag origin.
     */
    private static int savedMode = 0;
    private static int savedX    = 0;
    private static int savedY    = 0;

    public static final void pointerPressed(int x, int y) {
        handlePointer(x, y, 2);
    }

    public static final void pointerReleased(int x, int y) {
        handlePointer(x, y, 1);
    }

    public static final void pointerDragged(int x, int y) {
        handlePointer(x, y, 3);
    }

    public static final void handlePointer(int ex, int ey, int type) {
        switch (type) {
            case 1:
                inputMode = 1;
                pointerX = ex;
                pointerY = ey;
                return;
               
            case 2:
                inputMode = 2;
                savedX = ex;
                pointerX = ex;
                savedY = ey;
                pointerY = ey;
                return;
                
            case 3:
                if (inputMode == 3) {
                    pointerX = ex;
                    pointerY = ey;
                    return;
                }
                // Movement counts as a drag only beyond 5 pixels of Manhattan distance: from
                // (10,10), a move to (13,12) gives 5 and is ignored, while (14,12) gives 6 and
                // starts dragging.
                if (Math.abs(savedX - ex) + Math.abs(savedY - ey) > 5) {
                    inputMode = 3;
                    pointerX = ex;
                    pointerY = ey;
                   
                }
                break;
        }
    }

    /**
     * Called once per update; savedMode tells it what the previous frame saw, so each press and
     * release is dispatched once.
     */
    public static final void processPointerState() {
        boolean done = false;
        switch (inputMode) {
            case 0: done = true; break;
            case 1:
                // A release after a press is a tap; a release after a drag just ends the player's
                // drag.
                if (savedMode == 2) done = handleTap(pointerX, pointerY, true);
                else if (savedMode == 3) { if (GameLogic.oPlayer != null) GameLogic.oPlayer.resetDrag(); done = true; }
                inputMode = 0;
                break;
            case 2:
                // Only the first frame of a press is dispatched; later frames find savedMode set
                // to 2 and do nothing.
                if (savedMode == 0) done = handleTap(pointerX, pointerY, false);
                break;
            case 3:
                // savedX and savedY hold the previous frame's position here, so the handler
                // receives the movement since the last update.
                done = handleDrag(pointerX, pointerY, savedX, savedY);
                break;
        }
        if (done) {
            // A handled event resets both modes and leaves the saved position unchanged.
            inputMode = savedMode = 0; return;
        }
        savedMode = inputMode; savedX = pointerX; savedY = pointerY;
    }

    /**
     * Pause takes priority: while paused, a release unpauses and a press is ignored.
     */
    public static final boolean handleTap(int px, int py, boolean released) {
        boolean result = false;
        if (GameMidlet.paused) {
            if (released) {
                GameMidlet.togglePause();
            }
        } else if (GameMidlet.pendingKey > 0) {
            if (!released) 
                GameMidlet.pendingKey = 0;
            
        } else if (GameMidlet.iState == 11 && GameMidlet.oMoreGames != null) {
                result = GameMidlet.oMoreGames.handlePointer(pointerX, pointerY, true);
                
        } else {
            result = handleTouchEvent(px, py, released);
        }
        return result;
        
    }

    public static final boolean handleDrag(int px, int py, int sx, int sy) {
        if (!GameMidlet.paused) 
            return handleDragMove(px, py, sx, sy);
        
        return false;
    }

    public static int repeatCount = 0;
    /**
     * Returns true only when a menu release closes the menu; every other path returns false, so a
     * press keeps its state and the matching release is still sent.
     */
    public static final boolean handleTouchEvent(int x, int y, boolean released) {
        if (ScreenStack.isBusy()) {
            if (!released) {
                ScreenStack.handlePress(x, y);
            } else {
                ScreenStack.handleRelease(x, y);
            }

            // Ten releases inside the top-left 20 by 20 pixel corner while the screen stack is
            // busy push screen 33 and restart the count.
            if (released && x <= 20 && y <= 20) {
                
                repeatCount++;
                if (repeatCount >=10) {
                    ScreenStack.pushScreen(33);
                     repeatCount = 0;
                   
                    
                }
                return false;
            }

            
        } else if (GameLogic.bMenuActive) {
            if (released) {
                // Hit box in the bottom-left corner, sized from sprite frame 207 plus 20 pixels of
                // width and 10 of height; a release there or inside GameLogic.oMenuRect exits the
                // menu.
                int itemWidth = SpriteStore.getFrameWidth(207) + 20;
                int itemHeight = SpriteStore.getFrameHeight(207) + 10;
                int itemX = 0;
                if (x > itemX && x < itemX + itemWidth 
                        && y > SpriteStore.screenHeight - itemHeight 
                        && y < SpriteStore.screenHeight 
                          || x > GameLogic.oMenuRect.x 
                        && x < GameLogic.oMenuRect.x + GameLogic.oMenuRect.width 
                        && y > GameLogic.oMenuRect.y 
                        && y < GameLogic.oMenuRect.y + GameLogic.oMenuRect.height) {
                   
                        GameLogic.exitMenu();
                    return true;
                    
                }
            }
        } else if (GameLogic.oLevel != null && GameLogic.oLevel.holding) {
            GameLogic.oLevel.skip();
            
        } else if (GameMidlet.iState == 19 && GameLogic.oPlayer != null) {
            GameLogic.oPlayer.handlePointer(x, y, released);
        }
        return false;
        
    }

    /**
     * Always returns false, so a drag stays active and processPointerState refreshes the previous
     * position every frame.
     */
    public static final boolean handleDragMove(int x, int y, int prevX, int prevY) {
         if (!ScreenStack.isBusy()) {
            
            if (GameLogic.bMenuActive) {
                // Dragging down by 8 pixels lowers GameLogic.iScrollSpeed by 8.
                GameLogic.iScrollSpeed -= (y - prevY);
           
            } else if (GameMidlet.iState == 19 && GameLogic.oPlayer != null) {
                GameLogic.oPlayer.handleDrag(x, y, prevX, prevY);
            
            }
        } else {
            ScreenStack.scrollBy(y - prevY);
        }
        return false;
        
    }
   

}
