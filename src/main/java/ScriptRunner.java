import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class ScriptRunner {

    /** List of active script runners. */
    private static Vector runners = new Vector(5);
    /** All loaded scripts. */
    private static byte[][] scripts;
    /** All loaded triggers. Data format: 0: type, 1-4: parameters, 5: script id, 6: enabled/disabled. */
    private static short[][] triggers;

    private byte[] code;
    private int pc, opcode;
    private boolean running;
    private int waitState;
    private GameObject target;
    private int scriptId;
    private int waitAck;
    private int triggerIndex;
    private GameObject owner;
    private int targetIndex;
    private Vector objects = new Vector(20);
    private Stack stack;
    
    
    public static final void loadScripts(DataInputStream stream) throws IOException {
        int index = 0;
        byte len = stream.readByte();
        scripts = new byte[len][];
        for (int i = 0; i < len; i++) {
            int size = stream.readShort();
            scripts[index] = new byte[size];
            stream.readFully(scripts[i], 0, size);
            index++;
        }
    }
    
    public static final void loadTriggers(DataInputStream stream) throws IOException {
        byte len = stream.readByte();
        triggers = new short[len][7];
        for (int i = 0; i < len; ++i) {
            triggers[i][0] = (short) stream.readByte(); // type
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
                case 6: // area
                    triggers[i][1] = (short) stream.readByte();
                    triggers[i][2] = (short) stream.readByte();
                    triggers[i][3] = (short) stream.readByte();
                    triggers[i][4] = (short) stream.readByte();
                    break;
                case 15:
                    triggers[i][1] = (short) stream.readByte();
                    triggers[i][2] = stream.readShort(); // subhex
                    break;
            }
            triggers[i][5] = (short) stream.readByte(); // script id
            triggers[i][6] = 1; // enabled
        }
    }
    
    public static final ScriptRunner startScript(int id, int trigger, GameObject owner, boolean runNow) {
        ScriptRunner sr = new ScriptRunner(id, trigger);
        ScriptRunner.runners.addElement(sr);
        sr.owner = owner;
        sr.objects.addElement(GameLogic.oLevel);
        sr.running = true;
        if (runNow) {
            sr.execute();
            if (!sr.running) {
                ScriptRunner.runners.removeElement(sr);
            }
        }
        return sr;
    }
    
    public static final void updateAll() {
        int size = ScriptRunner.runners.size();
        ScriptRunner sr = null;
        for (int i = 0; i < size; ++i) {
            (sr = (ScriptRunner) ScriptRunner.runners.elementAt(i)).execute();
            if (!sr.running) {
                ScriptRunner.runners.removeElement(sr);
                size = ScriptRunner.runners.size();
                --i;
            }
        }
    }
    
    public static final ScriptRunner fireTrigger(int type, GameObject sprite, int tx, int ty, int oldX, int oldY, boolean runNow) {
        int i = 0;
        ScriptRunner sr = null;
        final short[][] triggers = ScriptRunner.triggers;
        while (i < triggers.length) {
            if (triggers[i][6] == 1 && triggers[i][0] == type) {
                switch (type) {
                    case 6: { //trigger when the position enters the area
                        boolean in = tx >= triggers[i][1] && tx <= triggers[i][3] && ty >= triggers[i][2] && ty <= triggers[i][4];
                        boolean old = oldX >= triggers[i][1] && oldX <= triggers[i][3] && oldY >= triggers[i][2] && oldY <= triggers[i][4];
                        if (in == true && old == false) {
                            sr = startScript((int) triggers[i][5], i, sprite, runNow);
                        }
                        break;
                    }
                    case 15: {
                        int ycol = ty / 1000;
                        if (triggers[i][1] == tx && triggers[i][2] == ycol) {
                            sr = startScript((int) triggers[i][5], i, sprite, runNow);
                        }
                        break;
                    }
                    default: {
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
    
    public static final void acknowledgeWait(final int state, final GameObject sprite) {
        int size = ScriptRunner.runners.size();
        ScriptRunner sr = null;
        for (int i = 0; i < size; ++i) {
            sr = (ScriptRunner) ScriptRunner.runners.elementAt(i);
            if (sr.waitState == state) {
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
    
    public static final void stopScript(final int id) {
        int size = ScriptRunner.runners.size();
        ScriptRunner sr = null;
        for (int i = 0; i < size; ++i) {
            if ((sr = (ScriptRunner) ScriptRunner.runners.elementAt(i)).scriptId == id) {
                int objs = sr.objects.size();
                for (int j = 1; j < objs; ++j) {
                    ((GameObject) sr.objects.elementAt(j)).ready = false;
                }
                GameLogic.bMenuActive = false;
                GameLogic.hideMessage();
                ScriptRunner.runners.removeElementAt(i);
                break;
            }
        }
    }
    
    public final void addObject(final GameObject object) {
        objects.addElement(object);
    }
    
    private ScriptRunner(final int id, final int trigger) {
        scriptId = id;
        code = ScriptRunner.scripts[id];
        pc = 0;
        waitAck = 0;
        waitState = 0;
        opcode = 0;
        targetIndex = -1;
        triggerIndex = trigger;
        objects = new Vector();
        stack = new Stack();
    }
    
    /** Runs opcodes until the script ends or has to wait. */
    private final void execute() {
        boolean next = true;
        boolean stop = false;
        boolean clean = false;

        do {
            if (opcode == 0) {
                if (pc >= code.length) {
                    stop = true;
                    break;
                }
                opcode = readByte();
            }
            switch (opcode) {
                case 1: //player state 2, wait for ack
                {
                    if (waitState == 0) {
                        GameLogic.oHero.setState(2);
                        waitState = 1;
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    next = false;
                    clean = true;
                    break;
                }
                case 2: //player state 3, wait for ack
                {
                    if (waitState == 0) {
                        GameLogic.oHero.setState(3);
                        waitState = 2;
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    next = false;
                    clean = true;
                    break;
                }
                case 3: //level start
                {
                    GameLogic.oHero.setState(4);
                    GameMidlet.setState(20);
                    break;
                }
                case 4: //player state 5
                {
                    GameLogic.oHero.setState(5);
                    break;
                }
                case 5: //set camera target
                {
                    int id = readByte();
                    boolean pan = readByte() == 1;
                    GameLogic.setCameraTarget(getObject(id), pan);
                    break;
                }
                case 6: //set/clear level flag
                {
                    int enable = readByte();
                    if (enable != 0) {
                        GameLogic.oLevel.addFlag(512);
                        if (GameMidlet.isOptionOn(2)) {
                            Display.getDisplay(GameMidlet.midlet).vibrate(1000);
                        }
                        break;
                    }
                    GameLogic.oLevel.clearFlag(512);
                    break;
                }
                case 7: //player state
                {
                    int state = readByte();
                    GameLogic.oHero.setState(state);
                    break;
                }
                case 8: //player blind
                {
                    boolean blind = readByte() == 1;
                    GameLogic.oHero.setFade(blind);
                    break;
                }
                case 9: //play music
                {
                    int id = readByte();
                    GameMidlet.loadMusic(id);
                    GameMidlet.setMode(id);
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
                    GameLogic.bShowingStats = lock;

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
                    stack.push(new Integer(data));
                    break;
                }
                case 13: //set target sprite
                {
                    int spriteType = readByte();
                    boolean setOwner = readByte() == 1;
                    GameLogic.oHero.enableTimer(spriteType, setOwner);
                    break;
                }
                case 14: //target sprite add
                {
                    int location = readByte();
                    GameLogic.oHero.disableTimer(location);
                    break;
                }
                case 15: //target sprite remove
                {
                    int location = readByte();
                    int subhex = readShort();
                    GameLogic.oHero.startCountdown(location, subhex);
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
                    int dir = readShort();
                    GameObject ornt = getObject(id);
                    ornt.setPosition(tx, ty);
                    ornt.setAttribute(3, dir);
                    ornt.activate();
                    break;
                }
                case 18: //stop layer
                {
                    int id = readByte();
                    GameObject sprite = getObject(id);
                    sprite.onEnd();
                    break;
                }
                case 19: //send event to layer
                {
                    int id = readByte();
                    int event = readByte();
                    GameObject sprite = getObject(id);
                    sprite.onEvent(event, true);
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
                    GameObject attr = getObject(id);
                    attr.setAttribute(attrId, value);
                    break;
                }
                case 22: //add to layer attr
                {
                    int id = readByte();
                    int attrId = readByte();
                    int value = readShort();
                    GameObject add = getObject(id);
                    int num = (int) add.getAttribute(attrId) + value;
                    add.setAttribute(attrId, num);
                    break;
                }
                case 23: //layer set position
                {
                    int id = readByte();
                    int x = readByte();
                    int y = readByte();
                    GameObject move = getObject(id);
                    move.setPosition(x, y);
                    break;
                }
                case 24: //object on event
                {
                    int id = readByte();
                    int event = readByte();
                    int script = readShort();
                    getObject(id).onMove(event, script);
                    break;
                }
                case 25: //attach sprite
                {
                    int parentId = readByte();
                    int childId = readByte();
                    int drawLayer = readShort();
                    PlayerUnit parentSprite = (PlayerUnit) GameLogic.oHero.sprites.elementAt(parentId);
                    PlayerUnit childSprite = (PlayerUnit) GameLogic.oHero.sprites.elementAt(childId);
                    parentSprite.attachTo(childSprite, drawLayer);
                    break;
                }
                case 26: //set object target with random spread
                {
                    int id = readByte();
                    int distance = readByte();
                    int direction = readByte();
                    int randDist = readByte();
                    randDist = randDist * 150 / 100;
                    int randDir = readByte();
                    randDir = randDir * 150 / 100;

                    int idx = 512 + MathUtil.tilesToFixed(distance) + MathUtil.pixelsToFixed(randDist);
                    int idy = 512 + MathUtil.tilesToFixed(direction) + MathUtil.pixelsToFixed(randDir);
                    getObject(id).setTarget(idx, idy);
                    break;
                }
                case 27: //display message
                {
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
                    clean = true;
                    break;
                }
                case 30: //set effect
                {
                    int effect = readByte();
                    boolean play = readByte() == 1;
                    Hud.setIndicator(effect, play);
                    break;
                }
                case 31: //wait for effect play
                {
                    if (waitState == 0) {
                        Hud.transition(1);
                        waitState = 10;
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    next = false;
                    clean = true;
                    break;
                }
                case 32: //wait for effect stop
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
                    clean = true;
                    break;
                }
                case 33: //show hint message
                {
                    int trigger = readByte();
                    String name = "";
                    switch (trigger) {
                        case 0:
                            name = new StringBuffer().append(LocalizedText.getString(13)).append("\n").append(LocalizedText.getString(131082)).toString();
                            break;
                        case 1:
                            name = new StringBuffer().append(LocalizedText.getString(14)).append("\n").append(LocalizedText.getString(131081)).toString();
                            break;
                        case 2:
                            name = new StringBuffer().append(LocalizedText.getString(15)).append(": \n").append(LocalizedText.getString(131085)).toString();
                            break;
                        case 3:
                            name = new StringBuffer().append(LocalizedText.getString(20)).append("\n").append(LocalizedText.getString(131077)).toString();
                            break;
                        case 4:
                            name = new StringBuffer().append(LocalizedText.getString(20)).append("\n").append(LocalizedText.getString(131077)).toString();
                            break;
                        case 5:
                            name = new StringBuffer().append(LocalizedText.getString(20)).append("\n").append(LocalizedText.getString(131077)).toString();
                            break;
                        case 6:
                            name = new StringBuffer().append(LocalizedText.getString(23)).append(": \n").append(LocalizedText.getString(131086)).toString();
                            break;
                        case 7:
                            name = new StringBuffer().append(LocalizedText.getString(24)).append(": \n").append(LocalizedText.getString(131075)).toString();
                            break;
                        case 8:
                            name = new StringBuffer().append(LocalizedText.getString(1)).append(": \n").append(LocalizedText.getString(131080)).toString();
                            break;
                        case 9:
                            name = new StringBuffer().append(LocalizedText.getString(9)).append(": \n").append(LocalizedText.getString(131080)).toString();
                            break;
                        default:
                            break;
                    }
                    GameLogic.sMessageText = name;
                    GameLogic.showMessageText(name, 0, -1);
                    break;
                }
                case 34: //clear message
                {
                    GameLogic.hideMessage();
                    break;
                }
                case 35: //tmp target hex
                {
                    int hexType = readByte();
                    int subhex = readInt24();
                    boolean noSwap = readByte() == 1;
                    GameLogic.oHero.setNormalItem(hexType, subhex, 0, -1, noSwap);
                    break;
                }
                case 36: //tmp target cmab
                {
                    int hexType = readByte();
                    int minSpeed = readInt24();
                    int maxSpeed = readShort();
                    int blockCount = readInt24();
                    boolean noSwap = readByte() == 1;
                    GameLogic.oHero.setNormalItem(hexType, minSpeed, maxSpeed, blockCount, noSwap);
                    break;
                }
                case 37: //add target hex
                {
                    int hexType = readByte();
                    int subhex = readInt24();
                    boolean noSwap = readByte() == 1;
                    GameLogic.oHero.setAltItem(hexType, subhex, 0, -1, noSwap);
                    break;
                }
                case 38: //add target cmab
                {
                    int hexType = readByte();
                    int minSpeed = readInt24();
                    int maxSpeed = readShort();
                    int blockCount = readInt24();
                    boolean noSwap = readByte() == 1;
                    GameLogic.oHero.setAltItem(hexType, minSpeed, maxSpeed, blockCount, noSwap);
                    break;
                }
                case 39: //set used block
                {
                    int usedBlock = readInt24();
                    GameLogic.oHero.pendingMessage = usedBlock;
                    break;
                }
                case 40: //call target add
                {
                    int callId = readByte();
                    GameLogic.oHero.markDone(callId);
                    break;
                }
                case 41: //call target remove
                {
                    int callId = readByte();
                    GameLogic.oHero.markLocked(callId);
                    break;
                }
                case 42: //check target hex
                {
                    int hexId = readByte();
                    int subhex = readByte();
                    int check = 0;
                    if (GameLogic.oHero.getItemState(hexId) == subhex) {
                        check = 1;
                    }
                    stack.push(new Integer(check));
                    break;
                }
                case 43: //push subhex
                {
                    int block = readByte();
                    int result = GameLogic.oHero.getItemValue(block);
                    stack.push(new Integer(result));
                    break;
                }
                case 44: //set subhex
                {
                    int hexId = readByte();
                    int subhex = readShort();
                    GameLogic.oHero.setItemValue(hexId, subhex);
                    break;
                }
                case 45: //set subhex from stack
                {
                    int hexId = readByte();
                    int addValue = ((Integer) stack.pop()).intValue();
                    GameLogic.oHero.setItemValue(hexId, addValue);
                    break;
                }
                case 46: //add sub hex
                {
                    int hexId = readByte();
                    int subhex = readShort();
                    int result = GameLogic.oHero.getItemValue(hexId) + subhex;
                    GameLogic.oHero.setItemValue(hexId, result);
                    break;
                }
                case 47: //add sub hex stack
                {
                    int hexId = readByte();
                    int stackVal = ((Integer) stack.pop()).intValue();

                    int result = GameLogic.oHero.getItemValue(hexId) + stackVal;
                    GameLogic.oHero.setItemValue(hexId, result);
                    break;
                }
                case 48: //wait for shot
                {
                    if (waitState == 0) {
                        waitState = 7;
                        GameLogic.oHero.buildMenu();
                    }
                    if (waitAck == waitState) {
                        next = true;
                        waitState = 0;
                        waitAck = 0;
                        break;
                    }
                    next = false;
                    clean = true;
                    break;
                }
                case 49: //unlimited shots
                {
                    boolean unlimit = readByte() == 1;
                    GameLogic.oHero.endTurn(unlimit);
                    break;
                }
                case 50: //rotate uses

                {
                    int location = readByte();
                    int timesLeft = readByte();
                    GameLogic.oHero.startSelection(location, timesLeft);
                    break;
                }
                case 51: //remove total uses
                {
                    int location = readByte();
                    int uses = readByte();
                    GameLogic.oHero.addSelection(location, uses);
                    break;
                }
                case 52: //fire
                {
                    GameLogic.oHero.pickTarget();
                    break;
                }
                case 53: //wait value
                {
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
                    clean = true;
                    break;
                }
                case 54: //local wait value
                case 55: //player wait value
                {
                    if (waitState == 0) {
                        waitState = 100 + readByte();
                        targetIndex = readByte();
                        if (opcode == 54) {
                            target = (GameObject) objects.elementAt(targetIndex);
                        } else {
                            target = (GameObject) GameLogic.oHero.sprites.elementAt(targetIndex);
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
                    clean = true;
                    break;
                }
                case 56: //wait time, counted down by 75 per update
                {
                    if (waitState == 0) {
                        targetIndex = readShort();
                        waitState = 9;
                    }
                    targetIndex -= 75;
                    if (targetIndex >= 0) {
                        next = false;
                        clean = true;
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
                    GameLogic.oLevel.eraseDebris();
                    break;
                }
                case 59: //trigger trigger
                {
                    int idx = readByte();
                    boolean val = readByte() == 1;
                    GameLogic.oLevel.setFlag(idx, val);
                    break;
                }
                case 60: //goto
                {
                    int newLocation = readShort();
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
                    GameObject be = getObject(id1);
                    int tile = be.getAttribute(8);
                    if (tile == id2) {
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
                    Bullet.pool = new Bullet[10];
                    break;
                }
                default:
                {
                    break;
                }
            }
            if (next) {
                opcode = 0;
            }
        } while (!clean);
        if (stop) {
            if (GameLogic.oHero != null) {
                GameLogic.oHero.handleMenuKey(scriptId);
            }
            clearObjects();
        }
    }
    
    private final void clearObjects() {
        objects.removeAllElements();
        running = false;
    }
    
    private final int readByte() {
        return code[pc++];
    }
    
    private final int readShort() {
        byte hi = code[pc++];
        byte lo = code[pc++];
        short result = (short)(((hi << 8) & 0xFF00) | (lo & 0xFF));
        return result;
    }
    
    private final int readInt24() {
        byte a = code[pc++];
        byte b = code[pc++];
        byte c = code[pc++];
        return ((a << 16) & 0xFF0000) | ((b << 8) & 0xFF00) | (c & 0xFF);
    }
    
    /** Index equal to the player's object count means the level, larger means the owner. */
    private final GameObject getObject(int index) {
        Vector plobjs = GameLogic.oHero.sprites;
        GameObject obj = null;
        if (index == plobjs.size()) {
            obj = (GameObject) GameLogic.oLevel;
        } else if (index > plobjs.size()) {
            obj = owner;
        } else {
            obj = (GameObject) plobjs.elementAt(index);
        }
        return obj;
    }
    
    public static final void clearAll() {
        ScriptRunner.runners.removeAllElements();
    }
}
