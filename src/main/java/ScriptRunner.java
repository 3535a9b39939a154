/*
 * Runs small bytecode scripts that drive level events, messages, objectives, timers and objects,
 * started either directly or when game code reports an event that matches an enabled trigger
 * record. loadScripts and loadTriggers fill the shared static tables and must run before
 * startScript or fireTrigger, since the constructor indexes scripts and fireTrigger reads
 * triggers. Each ScriptRunner keeps its own read position, operand stack, local object list and
 * wait state, and is kept in the static runners list. updateAll resumes every runner once per call
 * and drops those that finished. A runner that suspends on a wait only continues after
 * acknowledgeWait stores the matching state, except for the timed wait, which counts down by
 * itself.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Instances come only from startScript because the constructor is private; each one executes one
 * script and stays in runners until it runs off the end of its code, or until stopScript or
 * clearAll removes it.
 */
public final class ScriptRunner {

    /** List of active script runners. */
    private static Vector runners = new Vector(5);
    /** All loaded scripts. */
    private static byte[][] scripts;
    /** All loaded triggers. Data format: 0: type, 1-4: parameters, 5: script id, 6: enabled/disabled. */
    private static short[][] triggers;

    /**
     * Bytes of the script being run, taken straight from scripts[id], so every runner of the same
     * script reads the same array.
     */
    private byte[] code;
    /**
     * pc is the next byte to read; the read helpers advance it and the jump opcodes overwrite it
     * with an absolute offset. opcode 0 means the next byte must be fetched; a non-zero value left
     * after a suspend makes the next execute call re-enter that same instruction.
     */
    private int pc, opcode;
    private boolean running;
    /**
     * 0 means no wait is pending. Otherwise it holds the value the runner waits for: 1, 2, 7, 9 or
     * 10 from fixed opcodes, 100 plus a script byte for opcodes 54/55, or a raw script byte for
     * opcode 53.
     */
    private int waitState;
    /**
     * Object bound to an opcode 54/55 wait; acknowledgeWait with a non-null sprite only releases a
     * runner whose target is that same object.
     */
    private GameObject target;
    private int scriptId;
    /**
     * Written by acknowledgeWait; the waiting instruction ends when this equals waitState, after
     * which both are reset to 0.
     */
    private int waitAck;
    /**
     * Row in triggers that started this runner, used by opcode 75 to disable its own trigger; a
     * negative value makes opcode 75 do nothing.
     */
    private int triggerIndex;
    /**
     * Returned by getObject for any index larger than the level's sprite count.
     */
    private GameObject owner;
    /**
     * -1 when unused; holds the sprite index during a 54/55 wait and the remaining countdown
     * during a 56 wait.
     */
    private int targetIndex;
    /**
     * Runner-local object list used by opcode 54; after startScript, index 0 is the player and
     * addObject appends after it.
     */
    private Vector objects = new Vector(20);
    /**
     * Operand stack of Integer values; compare and check opcodes push results and the conditional
     * jumps pop them. Popping while empty throws EmptyStackException.
     */
    private Stack stack;
    
    
    /**
     * Reads a count byte and then, per script, a 16-bit length followed by that many code bytes;
     * script ids are positions in this array.
     */
    public static final void loadScripts(DataInputStream stream) throws IOException {
        // Read as a signed byte, so at most 127 scripts; a negative count makes the array
        // allocation throw.
        byte len = stream.readByte();
        scripts = new byte[len][];
        for (int i = 0; i < len; i++) {
            // Signed 16-bit length, so one script holds at most 32767 bytes; readFully throws
            // EOFException if the stream ends early.
            int size = stream.readShort();
            scripts[i] = new byte[size];
            stream.readFully(scripts[i], 0, size);
        }
    }
    
    /**
     * Reads a count byte and then one record per trigger into a 7-slot row: type, up to four
     * parameters whose number depends on the type, script id, and an enabled flag that is always
     * set to 1 here.
     */
    public static final void loadTriggers(DataInputStream stream) throws IOException {
        byte len = stream.readByte();
        triggers = new short[len][7];
        for (int i = 0; i < len; ++i) {
            triggers[i][0] = (short) stream.readByte(); // type
            // These types read a single parameter byte into slot 1, so slots 2 to 4 stay 0, which
            // fireTrigger's default comparison then requires of its other arguments.
            switch (triggers[i][0]) {
                case 1:
                case 2:
                case 4:
                case 7:
                case 14:
                case 16:
                case 17:
                case 18:
                case 20:
                    triggers[i][1] = (short) stream.readByte();
                    break;
                // Slots 1 to 4 are compared in fireTrigger as left x, top y, right x and bottom y,
                // all inclusive.
                case 6: // area
                    triggers[i][1] = (short) stream.readByte();
                    triggers[i][2] = (short) stream.readByte();
                    triggers[i][3] = (short) stream.readByte();
                    triggers[i][4] = (short) stream.readByte();
                    break;
                // Slot 2 is a 16-bit whole-second value compared against the millisecond argument
                // divided by 1000. Types not listed in this switch read no parameters and keep all
                // four slots at 0.
                case 15:
                    triggers[i][1] = (short) stream.readByte();
                    triggers[i][2] = stream.readShort(); // seconds
                    break;
            }
            // Read for every record whatever its type, so a parameter count that disagrees with
            // the data shifts every later record.
            triggers[i][5] = (short) stream.readByte(); // script id
            triggers[i][6] = 1; // enabled
        }
    }
    
    /**
     * Creates a runner for script id, registers it and, when runNow is set, runs it at once; a
     * script that finishes in that first run is removed again, but the runner is still returned.
     */
    public static final ScriptRunner startScript(int id, int trigger, GameObject owner, boolean runNow) {
        ScriptRunner sr = new ScriptRunner(id, trigger);
        ScriptRunner.runners.addElement(sr);
        sr.owner = owner;
        // Added after the constructor, which replaces the list, so the player ends up at local
        // index 0 for opcode 54 and for stopScript, which starts clearing at index 1.
        sr.objects.addElement(GameLogic.oPlayer);
        sr.running = true;
        // Without runNow the first instructions run on the next updateAll.
        if (runNow) {
            sr.execute();
            if (!sr.running) {
                ScriptRunner.runners.removeElement(sr);
            }
        }
        return sr;
    }
    
    /**
     * Gives each registered runner one execute call, which runs until its script suspends or ends.
     */
    public static final void updateAll() {
        int size = ScriptRunner.runners.size();
        ScriptRunner sr = null;
        for (int i = 0; i < size; ++i) {
            (sr = (ScriptRunner) ScriptRunner.runners.elementAt(i)).execute();
            if (!sr.running) {
                // Removing shifts later runners down one place, so the size is re-read and i is
                // stepped back to avoid skipping the runner that moved into slot i.
                ScriptRunner.runners.removeElement(sr);
                size = ScriptRunner.runners.size();
                --i;
            }
        }
    }
    
    /**
     * Scans every trigger row and starts the linked script for each enabled row whose type equals
     * type and whose parameters match; several scripts can start from one call, and only the last
     * one started is returned, or null if none.
     */
    public static final ScriptRunner fireTrigger(int type, GameObject sprite, int tx, int ty, int oldX, int oldY, boolean runNow) {
        int i = 0;
        ScriptRunner sr = null;
        final short[][] triggers = ScriptRunner.triggers;
        while (i < triggers.length) {
            // Slot 6 is cleared by opcodes 75 and 76 and set by 77, so disabled rows are skipped
            // here.
            if (triggers[i][6] == 1 && triggers[i][0] == type) {
                switch (type) {
                    case 6: { //trigger when the position enters the area
                        // Fires only on entering: the new position must be inside the rectangle
                        // and the old one outside. Example with x 2..5 and y 3..6: moving from
                        // (1,4) to (2,4) starts the script, while (2,4) to (3,4) and leaving the
                        // area do not.
                        boolean in = tx >= triggers[i][1] && tx <= triggers[i][3] && ty >= triggers[i][2] && ty <= triggers[i][4];
                        boolean old = oldX >= triggers[i][1] && oldX <= triggers[i][3] && oldY >= triggers[i][2] && oldY <= triggers[i][4];
                        if (in == true && old == false) {
                            sr = startScript((int) triggers[i][5], i, sprite, runNow);
                        }
                        break;
                    }
                    case 15: {
                        // Integer division, so ty of 12500 gives 12 and matches a row whose slot 2
                        // is 12, as does any ty from 12000 to 12999.
                        int seconds = ty / 1000;
                        if (triggers[i][1] == tx && triggers[i][2] == seconds) {
                            sr = startScript((int) triggers[i][5], i, sprite, runNow);
                        }
                        break;
                    }
                    default: {
                        // Exact match on all four slots; for the single-parameter types the last
                        // three slots are 0, so ty, oldX and oldY must be 0 to fire.
                        if (triggers[i][1] == tx && triggers[i][2] == ty && triggers[i][3] == oldX && triggers[i][4] == oldY) {
                            sr = startScript((int) triggers[i][5], i, sprite, runNow);
                        }
                        break;
                    }
                }
            }
            ++i;
        }
        return sr;
    }
    
    /**
     * Releases a waiting runner: the first one in list order whose waitState equals state gets
     * waitAck set, and the search stops there, so one call releases at most one runner.
     */
    public static final void acknowledgeWait(final int state, final GameObject sprite) {
        int size = ScriptRunner.runners.size();
        ScriptRunner sr = null;
        for (int i = 0; i < size; ++i) {
            sr = (ScriptRunner) ScriptRunner.runners.elementAt(i);
            if (sr.waitState == state) {
                // A null sprite releases the first runner waiting on this state whatever its
                // target; otherwise the target has to be the same object.
                if (sprite == null) {
                    sr.waitAck = state;
                    break;
                }
                if (sr.target == sprite) {
                    sr.waitAck = state;
                    break;
                }
            }
        }
    }
    
    /**
     * Removes the first running instance of script id without running its end hook; objects from
     * index 1 on, meaning everything after the player that startScript added, get ready cleared,
     * and the menu and message are closed.
     */
    public static final void stopScript(final int id) {
        int size = ScriptRunner.runners.size();
        ScriptRunner sr = null;
        for (int i = 0; i < size; ++i) {
            if ((sr = (ScriptRunner) ScriptRunner.runners.elementAt(i)).scriptId == id) {
                int objs = sr.objects.size();
                // Starts at 1 to leave the player at index 0 untouched.
                for (int j = 1; j < objs; ++j) {
                    ((GameObject) sr.objects.elementAt(j)).ready = false;
                }
                GameLogic.bMenuActive = false;
                GameLogic.hideMessage();
                // Removing by index is safe only because the loop breaks straight after.
                ScriptRunner.runners.removeElementAt(i);
                break;
            }
        }
    }
    
    /**
     * Appends to the local list, so the first object added gets local index 1 for opcode 54, after
     * the player at 0.
     */
    public final void addObject(final GameObject object) {
        objects.addElement(object);
    }
    
    /**
     * Looks up the code by id, so an id outside the loaded scripts throws here before the runner
     * is registered.
     */
    private ScriptRunner(final int id, final int trigger) {
        scriptId = id;
        code = ScriptRunner.scripts[id];
        pc = 0;
        waitAck = 0;
        waitState = 0;
        opcode = 0;
        targetIndex = -1;
        triggerIndex = trigger;
        // Replaces the list built by the field initializer, so it starts empty until startScript
        // adds the player.
        objects = new Vector();
        stack = new Stack();
    }
    
    /** Runs opcodes until the script ends or has to wait. */
    private final void execute() {
        // next says whether the current instruction is finished, stop marks that the code ran out,
        // and suspend ends the loop for this update.
        boolean next = true;
        boolean stop = false;
        boolean suspend = false;

        do {
            // Only fetch a new opcode when the previous one finished; a suspended instruction
            // keeps its opcode and is re-entered without a new fetch.
            if (opcode == 0) {
                // Running off the end, including after a jump past the end, finishes the script;
                // this break leaves the do loop, not the switch.
                if (pc >= code.length) {
                    stop = true;
                    break;
                }
                opcode = readByte();
            }
            switch (opcode) {
                // Every wait opcode follows the same pattern: the first pass, with waitState 0,
                // starts the action and sets the expected state, and later passes only compare
                // waitAck, so the action is not repeated and its operands are not read twice.
                case 1: //level state 2, wait for ack
                {
                    if (waitState == 0) {
                        GameLogic.oLevel.setState(2);
                        waitState = 1;
                    }
                    // On release both values go back to 0, so the next wait starts its own first
                    // pass.
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    // Keeping next false leaves opcode set, so the next execute call resumes this
                    // case.
                    next = false;
                    suspend = true;
                    break;
                }
                case 2: //level state 3, wait for ack
                {
                    if (waitState == 0) {
                        GameLogic.oLevel.setState(3);
                        waitState = 2;
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    next = false;
                    suspend = true;
                    break;
                }
                case 3: //level start
                {
                    GameLogic.oLevel.setState(4);
                    GameMidlet.setState(20);
                    break;
                }
                case 4: //level state 5
                {
                    GameLogic.oLevel.setState(5);
                    break;
                }
                case 5: //set camera target
                {
                    // getObject turns the byte into a level sprite, the player or the owner.
                    int id = readByte();
                    boolean pan = readByte() == 1;
                    GameLogic.setCameraTarget(getObject(id), pan);
                    break;
                }
                case 6: //set/clear player flag
                {
                    int enable = readByte();
                    if (enable != 0) {
                        // Vibrates for 1000 milliseconds only when option 2 is on; clearing the
                        // flag never vibrates.
                        GameLogic.oPlayer.addFlag(512);
                        if (GameMidlet.isOptionOn(2)) {
                            Display.getDisplay(GameMidlet.midlet).vibrate(1000);
                        }
                        break;
                    }
                    GameLogic.oPlayer.clearFlag(512);
                    break;
                }
                case 7: //level state
                {
                    int state = readByte();
                    GameLogic.oLevel.setState(state);
                    break;
                }
                case 8: //letterbox on/off
                {
                    boolean on = readByte() == 1;
                    GameLogic.oLevel.setLetterbox(on);
                    break;
                }
                case 9: //play music
                {
                    int id = readByte();
                    GameMidlet.loadMusic(id);
                    GameMidlet.playMusic(id);
                    break;
                }
                case 10: //stop music
                {
                    GameMidlet.stopMusic();
                    break;
                }
                case 11: //lock or unlock sprites
                {
                    boolean lock = readByte() == 1;
                    // The global flag is stored and then every current dynamic entity and pending
                    // sprite gets the same lock value.
                    GameLogic.bSpritesLocked = lock;

                    int objs = GameLogic.oDynamicEntities.size();
                    for (int i = 0; i < objs; ++i) {
                        ((GameObject) GameLogic.oDynamicEntities.elementAt(i)).locked = lock;
                    }

                    objs = GameLogic.oPendingSprites.size();
                    for (int i = 0; i < objs; ++i) {
                        ((GameObject) GameLogic.oPendingSprites.elementAt(i)).locked = lock;
                    }
                    break;
                }
                case 12: //push num
                {
                    int data = readByte();
                    // readByte sign-extends, so a byte of 0xC8 pushes -56 rather than 200.
                    stack.push(new Integer(data));
                    break;
                }
                case 13: //enable timer
                {
                    int timerId = readByte();
                    boolean reset = readByte() == 1;
                    GameLogic.oLevel.enableTimer(timerId, reset);
                    break;
                }
                case 14: //disable timer
                {
                    int timerId = readByte();
                    GameLogic.oLevel.disableTimer(timerId);
                    break;
                }
                case 15: //start countdown on timer
                {
                    int timerId = readByte();
                    // Signed 16-bit limit, range -32768 to 32767.
                    int limit = readShort();
                    GameLogic.oLevel.startCountdown(timerId, limit);
                    break;
                }
                case 16: //activate object
                {
                    int id = readByte();
                    getObject(id).activate();
                    break;
                }
                case 17: //orient and activate
                {
                    int id = readByte();
                    int tx = readByte();
                    int ty = readByte();
                    // Position bytes are signed single bytes; the 16-bit direction is written to
                    // attribute 3 before activate is called.
                    int dir = readShort();
                    GameObject obj = getObject(id);
                    obj.setPosition(tx, ty);
                    obj.setAttribute(3, dir);
                    obj.activate();
                    break;
                }
                case 18: //stop layer
                {
                    int id = readByte();
                    getObject(id).onEnd();
                    break;
                }
                case 19: //send event to layer
                {
                    int id = readByte();
                    int event = readByte();
                    getObject(id).onEvent(event, true);
                    break;
                }
                case 20: //push layer attr
                {
                    int id = readByte();
                    int attrId = readByte();
                    stack.push(new Integer(getObject(id).getAttribute(attrId)));
                    break;
                }
                case 21: //set layers attr
                {
                    int id = readByte();
                    int attrId = readByte();
                    int value = readShort();
                    getObject(id).setAttribute(attrId, value);
                    break;
                }
                case 22: //add to layer attr
                {
                    int id = readByte();
                    int attrId = readByte();
                    int value = readShort();
                    GameObject obj = getObject(id);
                    int num = obj.getAttribute(attrId) + value;
                    obj.setAttribute(attrId, num);
                    break;
                }
                case 23: //layer set position
                {
                    int id = readByte();
                    int x = readByte();
                    int y = readByte();
                    getObject(id).setPosition(x, y);
                    break;
                }
                case 24: //damage object section
                {
                    int id = readByte();
                    int slot = readByte();
                    int damage = readShort();
                    // Passes the slot byte and the signed 16-bit amount on to the object's onMove.
                    getObject(id).onMove(slot, damage);
                    break;
                }
                case 25: //attach sprite
                {
                    int followerId = readByte();
                    int leaderId = readByte();
                    int speed = readShort();
                    // Indices go straight into the level's sprite list, not through getObject, so
                    // the player and owner indices do not apply, and both entries must be
                    // PlayerUnit or the cast throws.
                    PlayerUnit follower = (PlayerUnit) GameLogic.oLevel.sprites.elementAt(followerId);
                    PlayerUnit leader = (PlayerUnit) GameLogic.oLevel.sprites.elementAt(leaderId);
                    follower.attachTo(leader, speed);
                    break;
                }
                case 26: //set object target: tile plus pixel offset
                {
                    int id = readByte();
                    int tileX = readByte();
                    int tileY = readByte();
                    int offsetX = readByte();
                    // Integer arithmetic scaled by 150/100: 10 becomes 15, 3 becomes 4, and -3
                    // becomes -4 because division truncates toward zero.
                    offsetX = offsetX * 150 / 100;
                    int offsetY = readByte();
                    offsetY = offsetY * 150 / 100;

                    // Target is 512 plus the tile position and the scaled pixel offset, both
                    // converted by MathUtil into the same fixed-point units.
                    int targetX = 512 + MathUtil.tilesToFixed(tileX) + MathUtil.pixelsToFixed(offsetX);
                    int targetY = 512 + MathUtil.tilesToFixed(tileY) + MathUtil.pixelsToFixed(offsetY);
                    getObject(id).setTarget(targetX, targetY);
                    break;
                }
                case 27: //display message
                {
                    // String ids are unsigned 24-bit values, read in three bytes.
                    int stringId = readInt24();
                    int option = readByte();
                    GameLogic.showMessageById(stringId, option, -1);
                    break;
                }
                case 28: //clear message
                {
                    GameLogic.hideMessage();
                    break;
                }
                case 29: //wait for message
                {
                    // The string id is read only on the first pass, so a resumed pass does not
                    // read the next instruction's bytes as an operand.
                    if (waitState == 0) {
                        int stringId = readInt24();
                        waitState = 7;
                        GameLogic.showMenuText(stringId);
                        GameLogic.updateListScroll();
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    next = false;
                    suspend = true;
                    break;
                }
                case 30: //set HUD indicator blinking
                {
                    int indicator = readByte();
                    boolean blink = readByte() == 1;
                    Hud.setIndicator(indicator, blink);
                    break;
                }
                case 31: //slide HUD in, wait until done
                {
                    if (waitState == 0) {
                        Hud.transition(1);
                        // Slide in and slide out both wait on state 10, so one acknowledgeWait(10,
                        // ...) releases whichever of them is pending first in runners.
                        waitState = 10;
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    next = false;
                    suspend = true;
                    break;
                }
                case 32: //slide HUD out, wait until done
                {
                    if (waitState == 0) {
                        Hud.transition(-1);
                        waitState = 10;
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    next = false;
                    suspend = true;
                    break;
                }
                case 33: //show hint message
                {
                    int hint = readByte();
                    String text = "";
                    // Each known hint joins two localized strings with a newline, some with ": "
                    // before it; any other hint value shows an empty text.
                    switch (hint) {
                        case 0:
                            text = new StringBuffer().append(LocalizedText.getString(13)).append("\n").append(LocalizedText.getString(131082)).toString();
                            break;
                        case 1:
                            text = new StringBuffer().append(LocalizedText.getString(14)).append("\n").append(LocalizedText.getString(131081)).toString();
                            break;
                        case 2:
                            text = new StringBuffer().append(LocalizedText.getString(15)).append(": \n").append(LocalizedText.getString(131085)).toString();
                            break;
                        case 3:
                            text = new StringBuffer().append(LocalizedText.getString(20)).append("\n").append(LocalizedText.getString(131077)).toString();
                            break;
                        case 4:
                            text = new StringBuffer().append(LocalizedText.getString(20)).append("\n").append(LocalizedText.getString(131077)).toString();
                            break;
                        case 5:
                            text = new StringBuffer().append(LocalizedText.getString(20)).append("\n").append(LocalizedText.getString(131077)).toString();
                            break;
                        case 6:
                            text = new StringBuffer().append(LocalizedText.getString(23)).append(": \n").append(LocalizedText.getString(131086)).toString();
                            break;
                        case 7:
                            text = new StringBuffer().append(LocalizedText.getString(24)).append(": \n").append(LocalizedText.getString(131075)).toString();
                            break;
                        case 8:
                            text = new StringBuffer().append(LocalizedText.getString(1)).append(": \n").append(LocalizedText.getString(131080)).toString();
                            break;
                        case 9:
                            text = new StringBuffer().append(LocalizedText.getString(9)).append(": \n").append(LocalizedText.getString(131080)).toString();
                            break;
                        default:
                            break;
                    }
                    // Stored in sMessageText as well as shown.
                    GameLogic.sMessageText = text;
                    GameLogic.showMessageText(text, 0, -1);
                    break;
                }
                case 34: //clear message
                {
                    GameLogic.hideMessage();
                    break;
                }
                case 35: //set primary objective
                {
                    int index = readByte();
                    int nameId = readInt24();
                    boolean reset = readByte() == 1;
                    // Passing 0 and -1 sets an objective with no counter; opcode 36 passes the
                    // read maximum and unit string id instead.
                    GameLogic.oLevel.setNormalItem(index, nameId, 0, -1, reset);
                    break;
                }
                case 36: //set primary objective with counter
                {
                    int index = readByte();
                    int nameId = readInt24();
                    int max = readShort();
                    int unitId = readInt24();
                    boolean reset = readByte() == 1;
                    GameLogic.oLevel.setNormalItem(index, nameId, max, unitId, reset);
                    break;
                }
                case 37: //set secondary objective
                {
                    int index = readByte();
                    int nameId = readInt24();
                    boolean reset = readByte() == 1;
                    GameLogic.oLevel.setAltItem(index, nameId, 0, -1, reset);
                    break;
                }
                case 38: //set secondary objective with counter
                {
                    int index = readByte();
                    int nameId = readInt24();
                    int max = readShort();
                    int unitId = readInt24();
                    boolean reset = readByte() == 1;
                    GameLogic.oLevel.setAltItem(index, nameId, max, unitId, reset);
                    break;
                }
                case 39: //set message below the objectives
                {
                    int messageId = readInt24();
                    GameLogic.oLevel.pendingMessage = messageId;
                    break;
                }
                case 40: //mark objective done
                {
                    int index = readByte();
                    GameLogic.oLevel.markDone(index);
                    break;
                }
                case 41: //mark objective failed
                {
                    int index = readByte();
                    GameLogic.oLevel.markFailed(index);
                    break;
                }
                case 42: //check objective state
                {
                    int index = readByte();
                    int state = readByte();
                    int check = 0;
                    // Pushes 1 when the objective's state equals the byte and 0 otherwise, ready
                    // for opcode 61 or 62.
                    if (GameLogic.oLevel.getItemState(index) == state) {
                        check = 1;
                    }
                    stack.push(new Integer(check));
                    break;
                }
                case 43: //push objective value
                {
                    int index = readByte();
                    int result = GameLogic.oLevel.getItemValue(index);
                    stack.push(new Integer(result));
                    break;
                }
                case 44: //set objective value
                {
                    int index = readByte();
                    int value = readShort();
                    GameLogic.oLevel.setItemValue(index, value);
                    break;
                }
                case 45: //set objective value from stack
                {
                    int index = readByte();
                    // Pops one value, so the stack must hold at least one entry or pop throws.
                    int value = ((Integer) stack.pop()).intValue();
                    GameLogic.oLevel.setItemValue(index, value);
                    break;
                }
                case 46: //add to objective value
                {
                    int index = readByte();
                    int amount = readShort();
                    int result = GameLogic.oLevel.getItemValue(index) + amount;
                    GameLogic.oLevel.setItemValue(index, result);
                    break;
                }
                case 47: //add stack value to objective value
                {
                    int index = readByte();
                    int stackVal = ((Integer) stack.pop()).intValue();

                    int result = GameLogic.oLevel.getItemValue(index) + stackVal;
                    GameLogic.oLevel.setItemValue(index, result);
                    break;
                }
                case 48: //show objectives, wait until dismissed
                {
                    // Shares state 7 with opcode 29, so both are released by the same
                    // acknowledgement value.
                    if (waitState == 0) {
                        waitState = 7;
                        GameLogic.oLevel.buildMenu();
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    next = false;
                    suspend = true;
                    break;
                }
                case 49: //end mission, won or lost
                {
                    boolean won = readByte() == 1;
                    GameLogic.oLevel.endMission(won);
                    break;
                }
                case 50: //start target selection

                {
                    int kind = readByte();
                    int typeId = readByte();
                    GameLogic.oLevel.startSelection(kind, typeId);
                    break;
                }
                case 51: //add to target selection
                {
                    int kind = readByte();
                    int typeId = readByte();
                    GameLogic.oLevel.addSelection(kind, typeId);
                    break;
                }
                case 52: //pick nearest selected target
                {
                    GameLogic.oLevel.pickTarget();
                    break;
                }
                case 53: //wait value
                {
                    // The waited value is a raw script byte; a byte of 0 keeps waitState at 0,
                    // which equals waitAck of 0, so the instruction ends at once without
                    // suspending.
                    if (waitState == 0) {
                        waitState = readByte();
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    next = false;
                    suspend = true;
                    break;
                }
                case 54: //local wait value
                case 55: //level object wait value
                {
                    if (waitState == 0) {
                        // Adding 100 keeps these waits apart from the fixed values 1 to 10 for
                        // bytes 0 to 127; for example a byte of 3 waits for acknowledgeWait(103,
                        // target).
                        waitState = 100 + readByte();
                        targetIndex = readByte();
                        // Opcode 54 looks the object up in the local list, where 0 is the player,
                        // and 55 in the level's sprite list; neither goes through getObject.
                        if (opcode == 54) {
                            target = (GameObject) objects.elementAt(targetIndex);
                        } else {
                            target = (GameObject) GameLogic.oLevel.sprites.elementAt(targetIndex);
                        }
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        targetIndex = -1;
                        break;
                    }
                    next = false;
                    suspend = true;
                    break;
                }
                case 56: //wait time, counted down by 75 per update
                {
                    if (waitState == 0) {
                        // Reuses targetIndex as the countdown; it needs no acknowledgement, so
                        // waitState 9 only keeps the operand from being read again.
                        targetIndex = readShort();
                        waitState = 9;
                    }
                    // Subtracted before the test on every pass. Example: 300 gives 225, 150, 75
                    // and 0 on four passes, all suspending, and -75 on the fifth, when the script
                    // continues.
                    targetIndex -= 75;
                    if (targetIndex >= 0) {
                        next = false;
                        suspend = true;
                        break;
                    }
                    next = true;
                    waitState = 0;
                    waitAck = 0;
                    targetIndex = -1;
                    break;
                }
                case 58: //erase debris
                {
                    GameLogic.oPlayer.eraseDebris();
                    break;
                }
                case 59: //set/clear player flag bit
                {
                    int idx = readByte();
                    boolean val = readByte() == 1;
                    GameLogic.oPlayer.setFlag(idx, val);
                    break;
                }
                case 60: //goto
                {
                    int newLocation = readShort();
                    // Absolute offset into code; the opcode is cleared as usual so the loop
                    // fetches at the new position.
                    pc = newLocation;
                    break;
                }
                case 77: //enable trigger
                {
                    int trigger = readByte();
                    triggers[trigger][6] = 1;
                    break;
                }
                case 61: //jump if not zero
                {
                    int loc = readShort();
                    // The operand is read before the pop, so pc already points past the
                    // instruction when no jump happens.
                    int value = ((Integer) stack.pop()).intValue();
                    if (value != 0) {
                        pc = loc;
                    }
                    break;
                }
                case 62: //jump if zero
                {
                    int loc = readShort();
                    int value = ((Integer) stack.pop()).intValue();
                    if (value == 0) {
                        pc = loc;
                    }
                    break;
                }
                case 63: //jump if less than zero
                {
                    int loc = readShort();
                    int value = ((Integer) stack.pop()).intValue();
                    if (value < 0) {
                        pc = loc;
                    }
                    break;
                }
                case 64: //jump if greater than zero
                {
                    int loc = readShort();
                    int value = ((Integer) stack.pop()).intValue();
                    if (value > 0) {
                        pc = loc;
                    }
                    break;
                }
                case 65: //compare stack, and 2nd
                {
                    // The top of the stack is the right-hand operand: pushing 5 and then 3 gives
                    // stackVal1 3 and stackVal2 5, so 1 is pushed; equal values push 0 and a
                    // smaller second value pushes -1.
                    int stackVal1 = ((Integer) stack.pop()).intValue();
                    int stackVal2 = ((Integer) stack.pop()).intValue();
                    int result = 0;
                    if (stackVal2 > stackVal1) {
                        result = 1;
                    }
                    if (stackVal2 < stackVal1) {
                        result = -1;
                    }
                    
                    stack.push(new Integer(result));
                    break;
                }
                case 66: //compare stack, and num
                {
                    // Pushes the sign of the popped value compared with the operand: popped 7
                    // against 4 pushes 1, which opcode 64 would then take.
                    int cmp = readShort();
                    int stackVal = ((Integer) stack.pop()).intValue();
                    int result = 0;
                    if (stackVal > cmp) {
                        result = 1;
                    }
                    if (stackVal < cmp) {
                        result = -1;
                    }
                    
                    stack.push(new Integer(result));
                    break;
                }
                case 67: //compare layer sprites
                {
                    int id1 = readByte();
                    int id2 = readByte();
                    int result = 0;
                    // Reference equality, so two indices that both resolve to the owner, or both
                    // to the player, compare as equal.
                    if (getObject(id1) == getObject(id2)) {
                        result = 1;
                    }
                    stack.push(new Integer(result));
                    break;
                }
                case 68: //(if) check attribute 8 of layer sprite
                {
                    int id1 = readByte();
                    int id2 = readByte();
                    int result = 0;
                    GameObject sprite = getObject(id1);
                    int value = sprite.getAttribute(8);
                    if (value == id2) {
                        result = 1;
                    }
                    stack.push(new Integer(result));
                    break;
                }
                case 69: //(if) check layer sprite type == Bullet
                {
                    int id1 = readByte();
                    int id2 = readByte();
                    int result = 0;
                    GameObject sprite = getObject(id1);
                    // Pushes 1 only when the object is a Bullet and getType equals the byte; any
                    // other class pushes 0 without comparing.
                    if ((sprite instanceof Bullet) && sprite.getType() == id2) {
                        result = 1;
                    }
                    stack.push(new Integer(result));
                    break;
                }
                case 70: //(if) check layer sprite type == Boss
                {
                    int id1 = readByte();
                    int id2 = readByte();
                    int result = 0;
                    GameObject sprite = getObject(id1);
                    if ((sprite instanceof Boss) && sprite.getType() == id2) {
                        result = 1;
                    }
                    stack.push(new Integer(result));
                    break;
                }
                case 71: //(if) check layer sprite type == PlayerUnit
                {
                    int id1 = readByte();
                    int id2 = readByte();
                    int result = 0;
                    GameObject sprite = getObject(id1);
                    if ((sprite instanceof PlayerUnit) && sprite.getType() == id2) {
                        result = 1;
                    }
                    stack.push(new Integer(result));
                    break;
                }
                case 72: //skip operand
                {
                    // Opcodes 72 to 74 consume their operand bytes and do nothing else, so
                    // decoding stays aligned.
                    readByte();
                    break;
                }
                case 73: //skip operands
                {
                    readByte();
                    readShort();

                    break;
                }
                case 74: //skip operands
                {
                    readByte();
                    readShort();

                    break;
                }
                case 75: //disable own trigger
                {
                    // Disables the row this runner was started from, so fireTrigger skips it until
                    // opcode 77 enables it again.
                    if (this.triggerIndex >= 0) {
                        triggers[triggerIndex][6] = 0;
                    }
                    break;
                }
                case 76: //disable trigger
                {
                    int trigger = readByte();
                    triggers[trigger][6] = 0;
                    break;
                }
                case 78: //reset sprite pool
                {
                    // Replaces the whole pool with a new array of 10 empty slots.
                    Bullet.pool = new Bullet[10];
                    break;
                }
                default:
                {
                    // Unknown opcodes, including a 0 byte in the code, consume no operand bytes,
                    // so any bytes after them are decoded as further opcodes.
                    break;
                }
            }
            // next stays true for every instruction that does not wait, so the loop fetches
            // another opcode straight away.
            if (next) {
                opcode = 0;
            }
        } while (!suspend);
        // Only reached by running out of code; the level hook runs first when a level exists, then
        // the runner is marked finished so its caller removes it.
        if (stop) {
            if (GameLogic.oLevel != null) {
                GameLogic.oLevel.onScriptEnd(scriptId);
            }
            clearObjects();
        }
    }
    
    /**
     * Setting running to false is what makes startScript and updateAll drop the runner from
     * runners.
     */
    private final void clearObjects() {
        objects.removeAllElements();
        running = false;
    }
    
    /**
     * Returns the byte sign-extended, so values from 0x80 to 0xFF come back as -128 to -1.
     */
    private final int readByte() {
        return code[pc++];
    }
    
    /**
     * Big-endian signed 16-bit value: hi 0x01 and lo 0xFF give 511, hi 0xFF and lo 0xFE give -2
     * through the short cast.
     */
    private final int readShort() {
        byte hi = code[pc++];
        byte lo = code[pc++];
        return (short)(((hi << 8) & 0xFF00) | (lo & 0xFF));
    }
    
    /**
     * Big-endian unsigned 24-bit value from 0 to 16777215: bytes 0x01, 0x00, 0x02 give 65538;
     * masking keeps a high first byte from making it negative.
     */
    private final int readInt24() {
        byte a = code[pc++];
        byte b = code[pc++];
        byte c = code[pc++];
        return ((a << 16) & 0xFF0000) | ((b << 8) & 0xFF00) | (c & 0xFF);
    }
    
    /** Index equal to the level's object count means the player's submarine, larger means the owner. */
    private final GameObject getObject(int index) {
        // Read fresh on each call, so the player's index follows the level's current sprite count.
        Vector sprites = GameLogic.oLevel.sprites;
        GameObject obj = null;
        // With 8 sprites, index 8 gives the player, 9 or more gives the owner, and 0 to 7 give
        // that sprite; a negative index reaches elementAt and throws.
        if (index == sprites.size()) {
            obj = GameLogic.oPlayer;
        } else if (index > sprites.size()) {
            obj = owner;
        } else {
            obj = (GameObject) sprites.elementAt(index);
        }
        return obj;
    }
    
    /**
     * Drops every runner without calling onScriptEnd or touching their objects.
     */
    public static final void clearAll() {
        ScriptRunner.runners.removeAllElements();
    }
}
