/*
 * Keeps a stack of Menu screens built from the static screenData rows and forwards painting and
 * input to the top one. pushScreen builds a Menu from a screen's rows and records its id in
 * currentId. popScreen restores currentId from the new top Menu's kind, and refreshTop rebuilds
 * the top screen while keeping its selection. handleCommand turns the action ids that menu items
 * send into pushes, pops, midlet state changes, music changes and saves, sometimes by calling
 * itself with another id. initStack must run before any push, and the forwarding methods need a
 * non-empty stack.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScreenStack {

    // ---- Static menu definitions, indexed by screen id
    public static int[][][] screenData = { { { 203, 225 }, { 100, 123, 1 }, { 105 }, { 100, 100, 8 }, { 100, 114, 2 },
            { 100, 80, 18 }, { 100, 104, 3 }, { 100, 118, 15 } }, { { 203, 225 }, { 50, 65571 }, { 101, 27, 11 },
            { 101, 28, 15 }, { 202, 27, 32 } }, { { 203, 225 }, { 50, 114 }, { 102, 115, 0 }, { 102, 116, 1 },
            { 102, 124, 2 }, { 3, 0, 6 }, { 2, 1, 7 } }, { { 203, 225 }, { 50, 104 }, { 104, 1 } }, {
                    { 203, 225 }, { 101, 119, 3 }, { 100, 120, 13 }, { 100, 114, 2 }, { 100, 80, 18 }, { 100, 78, 17 },
                    { 2, 2, 3 } },
            { { 203, 225 }, { 50, 70 }, { 101, 125, 8 }, { 101, 110, 9 } },
            { { 203, 225 }, { 50, 109 }, { 103, 65548 }, { 3, 0, 16 }, { 2, 1, 17 } },
            { { 203, 225 }, { 50, 123 }, { 101, 75, 12 }, { 100, 109, 11 } }, { { 203, 225 }, { 50, 100 }, { 104, 6 },
                    { 3, 3, 19 } },
            { { 203, 225 }, { 50, 43 }, { 104, 7 }, { 3, 0, 4 } }, { { 203, 225 }, { 50, 100 }, { 103, 77 },
                    { 3, 0, 20 }, { 2, 1, 5 } },
            { { 203, 225 }, { 50, 109 }, { 103, 76 }, { 3, 0, 21 }, { 2, 1, 5 } }, { { 203, 225 }, { 50, 37 },
                    { 103, 120 }, { 3, 0, 13 }, { 2, 1, 4 } },
            { { 203, 225 }, { 103, 120 }, { 3, 0, 13 }, { 2, 1, 5 } },
            { { 203, 225 }, { 103, 120 }, { 3, 0, 14 }, { 2, 1, 5 } }, { { 203, 225 }, { 50, 118 }, { 103, 79 },
                    { 3, 0, 2 }, { 2, 1, 5 } },
            { { 203, 225 }, { 50, 118 }, { 103, 72 }, { 3, 0, 31 }, { 2, 1, 5 } }, { { 203, 225 }, { 50, 78 },
                    { 103, 72 }, { 3, 0, 4 }, { 2, 1, 5 } },
            { { 203, 225 }, { 50, 80 }, { 100, 90, 19 }, { 100, 88, 20 }, { 100, 65571, 21 }, { 100, 91, 22 },
                    { 100, 89, 23 }, { 100, 92, 24 }, { 100, 93, 25 }, { 100, 95, 26 }, { 100, 65573, 27 },
                    { 100, 94, 28 } },
            { { 203, -1 }, { 50, 90 }, { 103, 96 }, { 103, 108 } }, { { 203, -1 }, { 50, 88 }, { 104, 5 } },
            { { 203, -1 }, { 50, 65571 }, { 103, 65575 } }, { { 203, -1 }, { 50, 91 }, { 103, 97 } },
            { { 203, -1 }, { 50, 89 }, { 103, 0 }, { 103, 2 }, { 103, 7 }, { 103, 8 }, { 103, 3 } },
            { { 203, -1 }, { 50, 92 }, { 103, 16 }, { 103, 17 }, { 103, 4 }, { 103, 5 } }, { { 203, -1 },
                    { 50, 93 }, { 103, 98 } },
            { { 203, -1 }, { 50, 95 }, { 103, 99 } }, { { 203, -1 }, { 50, 65573 }, { 103, 65576 } },
            { { 203, -1 }, { 50, 94 }, { 103, 10 }, { 103, 11 } }, { { 110, 0, 29, 220, 30, 221 },
                    { 109, 0, 222, 65549 }, { 2, 0, 29 } },
            { { 110, 1, 29, 220, 30, 221 }, { 109, 1, 223, 65560 }, { 2, 0, 29 } }, { { 203, 225 }, { 50, 36 },
                    { 101, 46, 28 }, { 100, 120, 14 }, { 100, 78, 16 } },
            { { 203, 225 }, { 50, 27 }, { 101, 65614, 24 }, { 101, 54, 24 }, { 101, 55, 24 }, { 101, 56, 24 },
                    { 101, 57, 24 }, { 101, 58, 24 }, { 101, 59, 24 }, { 101, 60, 24 },
                    { 101, 61, 24 }, { 101, 62, 24 }, { 101, 53, 24 }, { 101, 54, 24 }, { 101, 55, 24 },
                    { 101, 56, 24 }, { 101, 57, 24 }, { 101, 58, 24 } },
            { { 203, -1 }, { 101, 121, 30 }, { 101, 28, 30 }, { 101, 68, 30 }, { 101, 102, 30 } } };

    /**
     * Set by markBusy after several commands rebuild the menu. It is cleared by clearBusy or when
     * popScreen empties the stack, and command 5 reads it.
     */
    private static boolean busy;
    /**
     * Holds Menu objects; the last element is the screen that is shown and gets input.
     */
    private static Vector stack;
    /**
     * Id of the top screen. refreshTop rebuilds from it, so it must match the top Menu.
     */
    private static int currentId;

    // ---- Lifecycle

    public static final void initStack() {
        stack = new Vector();
    }

    // ---- Stack operations

    public static final void pushScreen(int id) {
        // For id 1, getScreenData may rewrite a row before the Menu is built.
        int[][] entries = getScreenData(id);
        ScreenStack.currentId = id;
        stack.addElement(Menu.build(entries, id));
    }

    public static final int getCurrentId() {
        return currentId;
    }

    /**
     * Requires a non-empty stack. With 3 screens, top is 2: index 2 is removed and the Menu at
     * index 1 becomes the top, and its kind becomes currentId.
     */
    public static final void popScreen() {
        int top = stack.size() - 1;
        stack.removeElementAt(top);
        if (stack.size() > 0) {
            currentId = ((Menu) stack.elementAt(top - 1)).kind;
        }
        // Emptying the stack also drops the busy flag.
        if (stack.size() == 0) {
            busy = false;
        }
    }

    public static final void refreshTop() {
        if (stack != null && stack.size() > 0) {
            int top = stack.size() - 1;
            // The selection is read before the old Menu is removed, so the rebuilt screen opens on
            // the same row.
            int selected = ((Menu) stack.lastElement()).selected;
            stack.removeElementAt(top);
            // pushScreen rebuilds from currentId, which names the screen just removed, so rows
            // patched by getScreenData take effect.
            pushScreen(currentId);
            ((Menu) stack.lastElement()).selected = selected;
        }
    }

    // ---- Delegate event forwarding to the current top Menu

    public static final void paintTop(Graphics graphics) {
        ((Menu) stack.lastElement()).paint(graphics);
    }

    public static final void handlePress(int x, int y) {
        ((Menu) stack.lastElement()).selectAt(x, y);
    }

    public static final void handleRelease(int x, int y) {
        ((Menu) stack.lastElement()).releaseAt(x, y);
    }

    public static final void scrollBy(int dy) {
        ((Menu) stack.lastElement()).scrollBy(dy);
    }

    public static final void selectNext() {
        ((Menu) stack.lastElement()).moveNext();
    }

    public static final void selectPrevious() {
        ((Menu) stack.lastElement()).movePrevious();
    }

    /**
     * Only when the top Menu does not consume the input are actions 26 and 25 checked. Both are
     * tested, so both can move the selection in one call.
     */
    public static final void updateInput() {
        if (!((Menu) stack.lastElement()).handleInput()) {
            if (InputController.isActionActive(26)) {
                selectNext();
            }
            if (InputController.isActionActive(25)) {
                selectPrevious();
            }
        }
    }

    // ---- Command chain: routes action IDs to screen transitions

    public static final void handleCommand(int command) {
        // Ids with no case do nothing.
        switch (command) {
            // Picks screen 7 or screen 6 depending on GameMidlet.hasItem(2).
            case 11: {
                if (GameMidlet.hasItem(2)) {
                    pushScreen(7);
                } else {
                    pushScreen(6);
                }
            }
                break;

            case 17: {
                // Commands 17 and 16 only set the start level (1 or 0) and then run command 1.
                GameMidlet.iStartLevel = 1;
                handleCommand(1);
            }
                break;

            case 16: {
                GameMidlet.iStartLevel = 0;
                handleCommand(1);
            }
                break;

            case 12: {
                // There is no break here, so command 12 sets resetPending and then also runs
                // command 1.
                GameMidlet.resetPending = true;
            }
            case 1: {
                // Starts play in mode 1: music stops, the busy flag clears and the midlet enters
                // state 13.
                GameMidlet.stopMusic();
                GameLogic.iGameMode = 1;
                clearBusy();
                GameMidlet.setState(13);
            }
                break;

            case 15: {
                // Starts mode 2 at level 16. resetPending is set only if hasItem(2) is true.
                GameMidlet.iStartLevel = 16;
                if (GameMidlet.hasItem(2)) {
                    GameMidlet.resetPending = true;
                }
                GameMidlet.stopMusic();
                GameLogic.iGameMode = 2;
                clearBusy();
                GameMidlet.setState(13);
            }
                break;

            case 27: {
                // Saves the player's levels, then replaces all screens with screen 29 in state 7
                // and marks the stack busy.
                GameLogic.oPlayer.saveLevels();
                GameMidlet.setState(7);
                clearStack();
                pushScreen(29);
                markBusy();
            }
                break;

            case 19: {
                pushScreen(10);
            }
                break;

            case 29: {
                pushScreen(31);
            }
                break;

            case 30: {
                // Sent by the four rows of screen 31. The index is the selection minus one; values
                // outside 0 to 3 leave iLastUpdateTime unchanged.
                int index = ((Menu) stack.lastElement()).selected - 1;
                switch (index) {
                    case 0: {
                        GameLogic.iLastUpdateTime = 95272076L;
                    }
                        break;

                    case 1: {
                        GameLogic.iLastUpdateTime = 1505278856L;
                    }
                        break;

                    case 2: {
                        GameLogic.iLastUpdateTime = 6023822347658L;
                    }
                        break;

                    case 3: {
                        GameLogic.iLastUpdateTime = 23569401725L;
                    }
                        break;
                }
                // When MathUtil.isEnabled() is true, the chosen value is overridden with 0 and
                // iShakeTimer is set to 10.
                if (MathUtil.isEnabled()) {
                    GameLogic.iLastUpdateTime = 0;
                    GameLogic.iShakeTimer = 10;
                }
                // With no level loaded, the screen closes as command 5 would.
                if (GameLogic.oLevel == null) {
                    handleCommand(5);
                } else {
                    // Index 2 keeps the menu open. Any other index pops it, clears busy and resets
                    // input.
                    if (index != 2) {
                        popScreen();
                        clearBusy();
                        GameMidlet.resetInput();
                    }
                }
            }
                break;

            case 5: {
                // Closes the top screen. If busy is set, the new top is rebuilt so it shows
                // changed data.
                popScreen();
                if (isBusy()) {
                    refreshTop();
                }
            }
                break;

            case 6: {
                // Commits the options, then applies option 0: music 0 with no player, otherwise
                // music 6 or music 1 by oPlayer.enabled; with option 0 off the music stops.
                GameMidlet.commitOptions();
                if (GameMidlet.isOptionOn(0)) {
                    if (GameLogic.oPlayer == null) {
                        GameMidlet.playMusic(0);
                    } else {
                        if (GameLogic.oPlayer.enabled) {
                            GameMidlet.playMusic(6);
                        } else {
                            GameMidlet.playMusic(1);
                        }
                    }
                } else {
                    GameMidlet.stopMusic();
                }
                popScreen();
            }
                break;

            case 7: {
                // Discards option changes and closes the screen.
                GameMidlet.cancelOptions();
                popScreen();
            }
                break;

            case 31: {
                // Ends the session and returns to screen 0 in state 7 with busy set. In mode 1 it
                // first raises maxLevel and saves record 2. The menu music restarts only if option
                // 0 is on.
                GameMidlet.stopMusic();
                GameLogic.hideMessage();
                if (GameLogic.iGameMode == 1) {
                    GameLogic.oPlayer.maxLevel++;
                    MathUtil.saveRecord(2);
                }
                GameLogic.oPlayer = null;
                GameLogic.oLevel = null;
                clearStack();
                pushScreen(0);
                markBusy();
                GameMidlet.setState(7);
                GameMidlet.gameRunning = false;
                if (GameMidlet.isOptionOn(0)) {
                    GameMidlet.playMusic(0);
                }
            }
                break;

            case 2: {
                clearStack();
                clearBusy();
                GameMidlet.setState(8);
            }
                break;

            case 4: {
                // Same return to screen 0 as command 31. In mode 2 it first stores the current
                // score as campaignScore and saves the best score.
                GameMidlet.stopMusic();
                GameLogic.hideMessage();
                if (GameLogic.iGameMode == 2) {
                    GameLogic.oPlayer.campaignScore = GameLogic.oPlayer.score;
                    MathUtil.saveBestScore();
                }
                GameLogic.oPlayer = null;
                GameLogic.oLevel = null;
                clearStack();
                pushScreen(0);
                markBusy();
                GameMidlet.setState(7);
                GameMidlet.gameRunning = false;
                if (GameMidlet.isOptionOn(0)) {
                    GameMidlet.playMusic(0);
                }
            }
                break;

            case 8: {
                // If options 0 and 1 are both off, option 0 is switched on before committing, so
                // the menu music always starts here before state 6.
                if (!GameMidlet.isOptionOn(1) && !GameMidlet.isOptionOn(0)) {
                    GameMidlet.setOptionOn(0, 1);
                }
                GameMidlet.commitOptions();
                if (GameMidlet.isOptionOn(0) || GameMidlet.isOptionOn(1)) {
                    GameMidlet.stopMusic();
                    GameMidlet.playMusic(0);
                }
                clearStack();
                clearBusy();
                GameMidlet.setState(6);
            }
                break;

            case 20: {
                // Resets records, removes two screens and pushes screen 8 with busy set. This
                // needs at least two screens on the stack.
                MathUtil.resetRecords();
                popScreen();
                popScreen();
                pushScreen(8);
                markBusy();
            }
                break;

            case 22: {
                // Rebuilds the stack as screen 0 with screen 1 on top.
                clearStack();
                pushScreen(0);
                pushScreen(1);
            }
                break;

            case 10: {
                GameMidlet.stopMusic();
            }
                break;

            case 13: {
                // Zeroes the score, drops all menus and enters state 14.
                GameLogic.oPlayer.score = 0;
                clearStack();
                clearBusy();
                GameMidlet.setState(14);
            }
                break;

            case 3: {
                GameMidlet.resetInput();
            }
                break;

            case 14: {
                // Retry path: the score is zeroed, campaignScore goes back to previousScore, and
                // upgradeLevels is restored from savedLevels before state 14.
                GameLogic.oPlayer.score = 0;
                GameLogic.oPlayer.campaignScore = GameLogic.oPlayer.previousScore;
                byte[] data = GameLogic.oPlayer.upgradeLevels;
                byte[] backup = GameLogic.oPlayer.savedLevels;
                int length = data.length;
                // Copies from the last index down to 0. savedLevels must be at least as long as
                // upgradeLevels.
                while (--length >= 0) {
                    data[length] = backup[length];
                }
                clearStack();
                clearBusy();
                GameMidlet.setState(14);
            }
                break;

            case 9: {
                clearStack();
                clearBusy();
                // Turns options 0 and 1 off and commits them, then enters state 6 with no menus.
                GameMidlet.setOptionOn(0, 0);
                GameMidlet.setOptionOn(1, 0);
                GameMidlet.commitOptions();
                GameMidlet.setState(6);
            }
                break;

            case 21: {
                // Deletes the campaign save and shows screen 6.
                MathUtil.deleteCampaignSave();
                pushScreen(6);
            }
                break;

            case 25: {
                // Resets the counter and the campaign save, then returns to screen 0 in state 7
                // with busy set. Music 0 plays if either option 0 or option 1 is on.
                GameMidlet.stopMusic();
                MathUtil.setCounter(0);
                GameLogic.hideMessage();
                MathUtil.deleteCampaignSave();
                GameMidlet.setState(7);
                clearStack();
                pushScreen(0);
                markBusy();
                if (GameMidlet.isOptionOn(0) || GameMidlet.isOptionOn(1)) {
                    GameMidlet.playMusic(0);
                }
            }
                break;

            case 24: {
                // The selection minus 2 becomes the start level; for example, selection 2 starts
                // level 0. Command 1 then runs.
                GameMidlet.iStartLevel = ((Menu) stack.lastElement()).selected - 2;
                handleCommand(1);
            }
                break;

            case 28: {
                Level.completeLevel();
            }
                break;
        }
    }

    // ---- Stack state queries

    public static final boolean hasHistory() {
        // True when closing the top screen would still leave one below it.
        return stack.size() > 1;
    }

    // ---- Busy flag helpers

    public static final void markBusy() {
        // Does nothing before initStack, so busy is only set once a stack exists.
        if (stack != null) {
            busy = true;
        }
    }

    public static final boolean isBusy() {
        return busy;
    }

    public static final void clearBusy() {
        busy = false;
    }

    // ---- Stack teardown

    public static final void clearStack() {
        // Leaves busy as it is, so callers set or clear it themselves afterwards.
        stack.removeAllElements();
    }

    /**
     * Returns the shared row array for a screen. Only screen 1 is adjusted.
     */
    private static final int[][] getScreenData(int id) {
        switch (id) {
            case 1: {
                // Once the campaign is finished, the last row whose first value is 202 is changed
                // to 100 in the static table. The change persists, so later calls find nothing
                // more to change.
                if (GameMidlet.campaignFinished) {
                    int[][] entries = screenData[id];
                    int length = entries.length;
                    while (--length >= 0) {
                        if (entries[length][0] == 202) {
                            entries[length][0] = 100;
                            break;
                        }
                    }
                    return entries;
                }
            }
                break;
        }
        return screenData[id];
    }

    // ---- Builds the text shown by the info screens
    public static final String getDialogText(int id) {
        // Builds the text for info screens from localized strings joined by newlines. Ids other
        // than 6, 7, 1 and 5 give null.
        String date;
        String copyright;
        String result = null;
        switch (id) {
            case 6: {
                // Two blocks separated by a blank line: the stage number from MathUtil, then the
                // best score.
                StringBuffer buffer = new StringBuffer();
                buffer.append(LocalizedText.getString(27)).append("\n").append(LocalizedText.getString(101)).append(" ").append(MathUtil.stageNumber);
                buffer.append("\n\n");
                buffer.append(LocalizedText.getString(28)).append("\n").append(LocalizedText.getString(103)).append(" ").append(MathUtil.bestScore);
                result = buffer.toString();
            }
                break;

            case 7: {
                StringBuffer buffer = new StringBuffer();
                // The current player's maxLevel and totalScore; this needs a non-null oPlayer.
                buffer.append(LocalizedText.getString(101)).append(" ").append(GameLogic.oPlayer.maxLevel);
                buffer.append("\n");
                buffer.append(LocalizedText.getString(103)).append(" ").append(GameLogic.oPlayer.totalScore);
                result = buffer.toString();
            }
                break;

            case 1: {
                String title = LocalizedText.getString(153);
                String about = LocalizedText.getString(25);
                String copyrightSign = "\u00a9 ";
                date = "02-11-2009";
                copyright = "";
                char[] chars = date.toCharArray();
                // The header line is added only when string 153 is non-empty. It joins the sign,
                // "20", characters 8 and 9 of the fixed string, and the title.
                if (title.length() > 0) {
                    copyright = new StringBuffer().append(copyrightSign).append("20").append(chars[8]).append(chars[9])
                            .append(",\n").append(title).append("\n").toString();
                }
                // Adds the about text, the MIDlet-Version application property and a final line
                // with the sign before string 29.
                result = new StringBuffer().append(copyright).append(about).append("\n")
                        .append(GameMidlet.midlet.getAppProperty("MIDlet-Version")).append("\n\n").append(copyrightSign).
                        append(LocalizedText.getString(29)).toString();
                break;
            }

            case 5: {
                // A fixed sequence of localized headings, each followed by a colon and its
                // localized entry, with blank lines between groups.
                result = new StringBuffer().append(LocalizedText.getString(105)).append(": \n\n")
                        .append(LocalizedText.getString(85)).append(":\n").append(LocalizedText.getString(131082))
                        .append(", ").append(LocalizedText.getString(131081)).append("\n\n")
                        .append(LocalizedText.getString(15)).append(":\n").append(LocalizedText.getString(131085))
                        .append("\n\n").append(LocalizedText.getString(1)).append(", ")
                        .append(LocalizedText.getString(9)).append(":\n").append(LocalizedText.getString(131080))
                        .append("\n\n").append(LocalizedText.getString(24)).append(":\n")
                        .append(LocalizedText.getString(131075)).append("\n\n")
                        .append(LocalizedText.getString(65561)).append(":\n").append(LocalizedText.getString(131074))
                        .append("\n\n").append(LocalizedText.getString(81)).append(":\n\n")
                        .append(LocalizedText.getString(87)).append(":\n").append(LocalizedText.getString(131077))
                        .append("\n\n").append(LocalizedText.getString(23)).append(":\n")
                        .append(LocalizedText.getString(131086)).append("\n\n")
                        .append(LocalizedText.getString(106)).append(":\n\n").append(LocalizedText.getString(121))
                        .append(":\n").append(LocalizedText.getString(131078)).append("\n\n")
                        .append(LocalizedText.getString(131073)).append(":\n").append(LocalizedText.getString(131083))
                        .append("\n\n").append(LocalizedText.getString(86)).append(":\n")
                        .append(LocalizedText.getString(131084)).append("\n\n")
                        .append("\n").append(LocalizedText.getString(149)).append(":\n")
                        .append(LocalizedText.getString(131079)).append("\n\n")
                        .append(LocalizedText.getString(131072)).append(":\n")
                        .append(LocalizedText.getString(131076)).toString();
                break;
            }
        }

        return result;
    }
}
