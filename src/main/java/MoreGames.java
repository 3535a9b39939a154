/*
 * Implements a "more games" promotion screen driven by a key=value resource named "mi", which the
 * constructor decodes as UTF-8 and parses into a table that later methods query by key.
 * readSettings derives the entry count, six colours and two flags from that table. selectGame then
 * lays out one entry, resolves its link and wraps its description; paint draws it and update
 * scrolls it once per tick. handleKeys and handlePointer cycle entries, leave the screen or open a
 * link through the platform. A full-screen text overlay, active while listLines is non-null,
 * switches painting and key handling into a second mode until it is dismissed.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGames {
    /**
     * Set from loadMoreGamesFile; readSettings runs, and activate selects an entry, only when it
     * is true.
     */
    public boolean enabled = false;
    private GameMidlet midlet = null;
    /**
     * When true, openLink destroys the app even if the platform request did not demand it, and
     * link activation first shows the exit text overlay if one is configured.
     */
    private boolean forceQuit = false;
    private Hashtable properties = null;
    /**
     * Six hex-parsed colours: game background and text, operator background and text, then the
     * pair used for the operator entry when platform requests are off.
     */
    private int[] colors = null;
    public String title = null;
    /**
     * Number of consecutive numbered game entries, plus one for an operator entry; stays zero when
     * a single moregames.url is configured, which makes activate open the link directly.
     */
    private int gameCount = 0;
    /**
     * Zero-based; property keys use selectedIndex + 1.
     */
    private int selectedIndex = 0;
    /**
     * Target for openLink, set per entry by selectGame; null when a JAD key names a missing
     * application property.
     */
    private String link = null;
    /**
     * Strip of six equal-width frames; each draw clips to one slot and offsets the image so that
     * the wanted frame shows.
     */
    private Image softkeyIcons = null;
    private Image gameIcon = null;
    private int softkeyWidth = 0;
    private int softkeyHeight = 0;
    private int margin = 0;
    private int textOffset = 0;
    private int textWidth = 0;
    private int listHeight = 0;
    private int textHeight = 0;
    /**
     * Pixel scroll of the description, advanced by update once descTimer has run out.
     */
    private int gameScroll = 0;
    private int descTimer = 0;
    private Vector descLines = null;
    private int listX = 0;
    private int listY = 0;
    private int listWidth = 0;
    private int listScroll = 0;
    private int listTimer = 0;
    private Vector listLines = null;
    /**
     * Defaults to true; once the key is present, only the exact value "true" keeps it on.
     */
    private boolean platformRequestSupported = true;

    public MoreGames(GameMidlet midlet) {
        this.midlet = midlet;
        this.properties = new Hashtable();
        // Settings are read only after a successful load, since readSettings reads the filled
        // table.
        this.enabled = loadMoreGamesFile();
        if(this.enabled) {
            readSettings();
        }
    }

    private final void readSettings() {
        // Localized default title, replaced by moregames.name when present.
        this.title = LocalizedText.getString(107);
        if(this.properties.containsKey("moregames.name")) {
            try {
                this.title = (String)this.properties.get("moregames.name");
            } catch (Exception e) {
            }
        }
        // With a global URL configured, entries are not counted and gameCount stays zero.
        if(!this.properties.containsKey("moregames.url")) {
            // Counts moregames.game.1.name, .2.name and so on, stopping at the first missing
            // number: with names 1, 2 and 4, this loop gives 2.
            for(int gameNumber = 1; this.properties.containsKey(new StringBuffer().append("moregames.game.").append(gameNumber).append(".name").toString()); ++gameNumber) {
                ++this.gameCount;
            }
            // The named operator entry counts as one extra entry after the games, so index
            // gameCount - 1 reaches it through selectGame's fallback.
            if(this.properties.containsKey("moregames.operator.name")) {
                ++this.gameCount;
            }
        }
        this.colors = new int[6];
        if(this.properties.containsKey("moregames.color.game.bg")) {
            // Values are hex digits without a prefix, parsed with radix 16; each absent key keeps
            // a fixed default.
            this.colors[0] = Integer.parseInt((String)this.properties.get("moregames.color.game.bg"), 16);
        } else {
            this.colors[0] = 0;
        }
        if(this.properties.containsKey("moregames.color.game.desc")) {
            this.colors[1] = Integer.parseInt((String)this.properties.get("moregames.color.game.desc"), 16);
        } else {
            this.colors[1] = 16777215;
        }
        if(this.properties.containsKey("moregames.color.operator.bg")) {
            this.colors[2] = Integer.parseInt((String)this.properties.get("moregames.color.operator.bg"), 16);
        } else {
            this.colors[2] = 0;
        }
        if(this.properties.containsKey("moregames.color.operator.desc")) {
            this.colors[3] = Integer.parseInt((String)this.properties.get("moregames.color.operator.desc"), 16);
        } else {
            this.colors[3] = 16777215;
        }
        if(this.properties.containsKey("moregames.color.na.bg")) {
            this.colors[4] = Integer.parseInt((String)this.properties.get("moregames.color.na.bg"), 16);
        } else {
            this.colors[4] = 16711680;
        }
        if(this.properties.containsKey("moregames.color.na.desc")) {
            this.colors[5] = Integer.parseInt((String)this.properties.get("moregames.color.na.desc"), 16);
        } else {
            this.colors[5] = 16777215;
        }
        if(this.properties.containsKey("moregames.force.quit")) {
            if(((String)this.properties.get("moregames.force.quit")).equals("true")) {
                this.forceQuit = true;
            } else {
                this.forceQuit = false;
            }
        }
        if(this.properties.containsKey("moregames.device.platformrequest")) {
            if(((String)this.properties.get("moregames.device.platformrequest")).equals("true")) {
                this.platformRequestSupported = true;
            } else {
                this.platformRequestSupported = false;
            }
        }
    }

    /**
     * Reads the whole resource as UTF-8 into a string, parses it into properties and reports
     * whether the screen should be enabled.
     */
    private final boolean loadMoreGamesFile() {
        DataInputStream stream = null;
        try {
            StringBuffer buffer = new StringBuffer();
            // The resource is looked up relative to this class; any exception on the way leads to
            // the false return in the catch.
            stream = new DataInputStream(this.getClass().getResourceAsStream("mi"));
            // An empty resource disables the screen.
            if(stream.available() <= 0) {
                return false;
            }
            int ch;
            while((ch = this.readUtf8Char(stream)) != -1) {
                buffer = buffer.append((char)ch);
            }
            stream.close();
            this.parseProperties(buffer.toString());
            String key;
            // Enabled when no JAD key is configured, or when the application property it names
            // exists; otherwise disabled, although the properties stay loaded.
            if((key = (String)this.properties.get("moregames.url.jad.key")) == null || this.midlet.getAppProperty(key) != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // Closes the stream again on every path; errors from closing, including a second close
            // after the one above, are ignored.
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    // Decodes one UTF-8 encoded character; returns -1 at end of stream.
    private final int readUtf8Char(InputStream stream) {
        int result = -1;
        if(stream == null) {
            return -1;
        }
        int done = 0;
        try {
            // pendingBytes counts the continuation bytes still expected for the current lead byte;
            // code accumulates the payload bits.
            int pendingBytes = 0;
            int code = 0;
            int read;
            while(done == 0 && (read = stream.read()) != -1) {
                // A continuation byte (10xxxxxx) fills the next six bits from the top: for C3 A9
                // the lead sets code to 0xC0 with one byte pending, and A9 adds 0x29 to give 0xE9.
                if(pendingBytes > 0 && (read & 0xc0) == 128) {
                    pendingBytes--;
                    code |= (read & 0x3f) << pendingBytes * 6;
                    if(pendingBytes == 0) {
                        result = code;
                        done = 1;
                    }
                    continue;
                }
                // Any other byte starts a new sequence and drops a partial one; a byte matching
                // none of the lead patterns below is skipped.
                code = 0;
                pendingBytes = 0;
                if((read & 0x80) == 0) {
                    result = read;
                    done = 1;
                    continue;
                }
                if((read & 0xe0) == 192) {
                    pendingBytes = 1;
                    code = (read & 0x1f) << 6;
                    continue;
                }
                if((read & 0xf0) == 224) {
                    pendingBytes = 2;
                    code = (read & 0xf) << 12;
                    continue;
                }
                // Four-byte leads yield code points above 0xFFFF, which the caller casts to char.
                if((read & 0xf8) == 240) {
                    pendingBytes = 3;
                    code = (read & 7) << 18;
                }
            }
        } catch (Exception e) {
        }
        // Stays -1 when the stream ends or throws before a full character is decoded, so a
        // truncated final sequence also ends reading.
        return result;
    }

    // Parses "key=value" lines terminated by CRLF; empty values are skipped.
    private final void parseProperties(String s) {
        StringBuffer keyBuffer = new StringBuffer();
        StringBuffer valueBuffer = new StringBuffer();
        int lineEnd = 0;
        // Each line ends at a carriage return and the next starts two characters later, skipping
        // the line feed; text after the last carriage return is ignored.
        for(int start = 0; (lineEnd = s.indexOf('\r', start)) != -1; start = lineEnd + 2) {
            // The search can find an equals sign on a later line, so a line without one before its
            // end is skipped.
            int eq = s.indexOf('=', start);
            if(eq < 0 || eq > lineEnd) {
                continue;
            }
            // The key is everything before the first equals sign and is not trimmed, while the
            // value may itself contain equals signs: "a=b=c" stores key a with value b=c.
            keyBuffer = keyBuffer.append(s.substring(start, eq++));
            if((valueBuffer = valueBuffer.append(s.substring(eq, lineEnd))).length() != 0) {
                // A repeated key overwrites the earlier value.
                this.properties.put(keyBuffer.toString(), valueBuffer.toString());
            }
            keyBuffer = new StringBuffer();
            valueBuffer = new StringBuffer();
        }
    }

    /**
     * Draws either the text overlay or the selected entry, then the soft keys; always returns
     * false.
     */
    public final boolean paint(Graphics graphics) {
        graphics.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        graphics.setFont(LocalizedText.fonts[3]);
        if(this.listLines != null) {
            graphics.setColor(this.colors[0]);
            graphics.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
            graphics.setColor(this.colors[1]);
            this.paintList(graphics, this.listLines, this.listScroll, this.listX, this.listY, this.listWidth, this.listHeight);
        } else {
            // Game entries put a centred icon at the top, with text below it starting at
            // textOffset.
            if(this.properties.containsKey(new StringBuffer().append("moregames.game.").append(this.selectedIndex + 1).append(".name").toString())) {
                graphics.setColor(this.colors[0]);
                graphics.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
                graphics.setColor(this.colors[1]);
                if(this.gameIcon != null) {
                    graphics.drawImage(this.gameIcon, (SpriteStore.screenWidth >> 1) - (this.gameIcon.getWidth() >> 1), 4, 20);
                }
            } else if(this.properties.containsKey("moregames.operator.name")) {
                // When platform requests are off, the operator entry uses the last colour pair.
                if(this.platformRequestSupported) {
                    graphics.setColor(this.colors[2]);
                } else {
                    graphics.setColor(this.colors[4]);
                }
                graphics.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
                if(this.platformRequestSupported) {
                    graphics.setColor(this.colors[3]);
                } else {
                    graphics.setColor(this.colors[5]);
                }
                if(this.gameIcon != null) {
                    // Anchor 24 (TOP|RIGHT) puts the operator icon's right edge one soft key in
                    // from the screen edge, just above the soft-key row.
                    graphics.drawImage(this.gameIcon, SpriteStore.screenWidth - this.softkeyWidth, SpriteStore.screenHeight - this.softkeyHeight - this.gameIcon.getHeight(), 24);
                }
            }
            this.paintList(graphics, this.descLines, this.gameScroll, this.margin, this.textOffset, this.textWidth, this.textHeight);
        }
        this.paintSoftKeys(graphics);
        return false;
    }

    private final void paintSoftKeys(Graphics graphics) {
        // The bottom-left key offers a link for a game link or its JAD key, or, when the game has
        // no direct link key, for an operator link or its JAD key.
        int hasLink = 0;
        graphics.setColor(this.colors[1]);
        if(this.properties.containsKey(new StringBuffer().append("moregames.game.").append(this.selectedIndex + 1).append(".link").toString()) || this.properties.containsKey(new StringBuffer().append("moregames.game.").append(this.selectedIndex + 1).append(".link.jad.key").toString())) {
            hasLink = 1;
        }
        if(!this.properties.containsKey(new StringBuffer().append("moregames.game.").append(this.selectedIndex + 1).append(".link").toString())) {
            if(this.properties.containsKey("moregames.operator.link") || this.properties.containsKey("moregames.operator.link.jad.key")) {
                hasLink = 1;
            }
        }
        // Without platform requests, the link key is hidden on entries but still shown over the
        // text overlay.
        if(!this.platformRequestSupported && this.listLines == null) {
            hasLink = 0;
        }
        // Side arrows appear only when there is more than one entry to cycle and no overlay is
        // shown.
        if(this.softkeyIcons != null && this.gameCount > 1 && this.listLines == null) {
            graphics.setClip(0, 0, this.softkeyWidth, SpriteStore.screenHeight);
            // Clipped to the left slot, drawing at x = -5w shows frame 5; on the right, drawing at
            // screenWidth - 5w with the clip starting at screenWidth - w shows frame 4.
            graphics.drawImage(this.softkeyIcons, -(5 * this.softkeyWidth), (SpriteStore.screenHeight >> 1) - (this.softkeyHeight >> 1), 20);
            graphics.setClip(SpriteStore.screenWidth - this.softkeyWidth, 0, this.softkeyWidth, SpriteStore.screenHeight);
            graphics.drawImage(this.softkeyIcons, SpriteStore.screenWidth - this.softkeyWidth - 4 * this.softkeyWidth, (SpriteStore.screenHeight >> 1) - (this.softkeyHeight >> 1), 20);
        }
        if(hasLink != 0) {
            // Frame 0 goes at bottom-left; without the strip or a resolved link, the
            // moregames.text.visit string is drawn there instead, if configured.
            if(this.softkeyIcons != null && this.link != null) {
                graphics.setClip(0, SpriteStore.screenHeight - this.softkeyHeight, this.softkeyWidth, this.softkeyHeight);
                graphics.drawImage(this.softkeyIcons, 0 * this.softkeyWidth, SpriteStore.screenHeight - this.softkeyHeight, 20);
            } else {
                graphics.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
                if(this.properties.containsKey("moregames.text.visit")) {
                    graphics.drawString((String)this.properties.get("moregames.text.visit"), 0, SpriteStore.screenHeight - this.softkeyHeight, 20);
                }
            }
        }
        // Frame 1 goes at bottom-right, or the moregames.text.back string right-aligned with
        // anchor 24 when the strip failed to load.
        if(this.softkeyIcons != null) {
            graphics.setClip(SpriteStore.screenWidth - this.softkeyWidth, SpriteStore.screenHeight - this.softkeyHeight, this.softkeyWidth, this.softkeyHeight);
            graphics.drawImage(this.softkeyIcons, SpriteStore.screenWidth - this.softkeyWidth - 1 * this.softkeyWidth, SpriteStore.screenHeight - this.softkeyHeight, 20);
        } else {
            graphics.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
            if(this.properties.containsKey("moregames.text.back")) {
                graphics.drawString((String)this.properties.get("moregames.text.back"), SpriteStore.screenWidth, SpriteStore.screenHeight - this.softkeyHeight, 24);
            }
        }
    }

    /**
     * Draws lines as a looping vertical marquee scrolled by offset pixels inside the clip
     * rectangle; x only sets the clip, as each line is centred on the screen width.
     */
    public final void paintList(Graphics graphics, Vector lines, int offset, int x, int y, int width, int height) {
        if(lines == null || lines.size() == 0) {
            return;
        }
        int fontHeight = LocalizedText.getFontHeight(3);
        int totalHeight = lines.size() * fontHeight;
        // Content taller than the area gets two blank rows appended as a gap before the loop
        // repeats.
        int count = totalHeight > height ? lines.size() + 2 : lines.size();
        // Example: 5 lines, font height 10 and height 40 give count 7; offset 23 starts at index 2
        // drawn 3 pixels above y, then rows 3, 4, two blanks, 0 and 1.
        int drawY = y - offset % fontHeight;
        int index = offset / fontHeight % count;
        graphics.setClip(x, y, width, height);
        for(int row = 0; row < count; ++row) {
            if(index < lines.size()) {
                graphics.drawString(lines.elementAt(index).toString(), SpriteStore.screenWidth / 2, drawY, 17);
            }
            drawY += fontHeight;
            if(++index >= count) {
                index = 0;
            }
        }
    }

    /**
     * Lays out and loads the entry at the zero-based index, resolves its link and wraps its
     * description; always returns false.
     */
    public final boolean selectGame(int index) {
        // The strip is loaded once and reused; if it cannot be loaded, soft keys fall back to text
        // and take the font height as their size.
        if(this.softkeyIcons == null) {
            try {
                this.softkeyIcons = Image.createImage("/mg/softkeyicons.png");
                this.softkeyWidth = this.softkeyIcons.getWidth() / 6;
                this.softkeyHeight = this.softkeyIcons.getHeight();
            } catch (Exception e) {
                this.softkeyIcons = null;
            }
        }
        if(this.softkeyIcons == null) {
            this.softkeyWidth = this.softkeyHeight = LocalizedText.getFontHeight(3);
        }
        // The text column leaves one soft-key width on each side for the arrows.
        this.margin = this.softkeyWidth;
        this.textWidth = SpriteStore.screenWidth - 2 * this.margin;
        this.textOffset = 4;
        this.textHeight = SpriteStore.screenHeight - (this.textOffset + this.softkeyHeight);
        String desc = "";
        if(this.properties.containsKey(new StringBuffer().append("moregames.game.").append(index + 1).append(".name").toString())) {
            desc = (String)this.properties.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".desc").toString());
            try {
                this.gameIcon = Image.createImage(new StringBuffer().append("/mg/game").append(index + 1).append(".png").toString());
                // Text starts 8 pixels below the top-centred game icon; without the icon it starts
                // at 4.
                this.textOffset = this.gameIcon.getHeight() + 8;
                this.textHeight = SpriteStore.screenHeight - (this.textOffset + this.softkeyHeight);
            } catch (Exception e) {
                this.gameIcon = null;
            }
            this.link = (String)this.properties.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".link").toString());
            if(this.properties.containsKey(new StringBuffer().append("moregames.game.").append(index + 1).append(".link.jad.key").toString())) {
                this.link = (String)this.properties.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".link.jad.key").toString());
                // A JAD key replaces the direct link with the named application property, which is
                // null if that property is absent.
                this.link = this.midlet.getAppProperty(this.link);
            }
        } else if(this.properties.containsKey("moregames.operator.name")) {
            if(!this.platformRequestSupported) {
                // Without platform requests, the operator entry shows the moregames.text.jarsize1
                // text instead of its description.
                desc = (String)this.properties.get("moregames.text.jarsize1");
            } else {
                desc = (String)this.properties.get("moregames.operator.desc");
            }
            try {
                this.gameIcon = Image.createImage("/mg/operator.png");
                // The operator icon sits at the bottom, so it shortens the text area instead of
                // moving its top.
                this.textHeight = SpriteStore.screenHeight - (this.textOffset + this.softkeyHeight + this.gameIcon.getHeight());
            } catch (Exception e) {
                this.gameIcon = null;
            }
            this.link = (String)this.properties.get("moregames.operator.link");
            if(this.properties.containsKey("moregames.operator.link.jad.key")) {
                this.link = (String)this.properties.get("moregames.operator.link.jad.key");
                this.link = this.midlet.getAppProperty(this.link);
            }
        }
        if(desc != null) {
            // Wrapped to a width 20 less than the text column; a missing description leaves no
            // lines to draw.
            this.descLines = LocalizedText.wrapText(desc, LocalizedText.fonts[3], this.textWidth - 20, null);
        } else {
            this.descLines = null;
        }
        this.gameScroll = 0;
        // Delays scrolling: update subtracts 75 per call, so the timer reaches -25 after 11 calls
        // and scrolling begins on the 12th.
        this.descTimer = 800;
        return false;
    }

    /**
     * Called once per tick; scrolls each text block by one pixel, only after its timer has run out
     * and only when it overflows its area.
     */
    public final void update() {
        if(this.descLines != null && this.descTimer <= 0) {
            if(this.descLines.size() * LocalizedText.getFontHeight(3) > this.textHeight) {
                ++this.gameScroll;
            }
        } else {
            this.descTimer -= 75;
        }
        if(this.listLines != null && this.listTimer <= 0) {
            if(this.listLines.size() * LocalizedText.getFontHeight(3) > this.listHeight) {
                ++this.listScroll;
            }
        } else {
            this.listTimer -= 75;
        }
    }

    /**
     * Maps a press in a soft-key or arrow rectangle to InputController.handleKey with the matching
     * key code; releases and presses elsewhere return false.
     */
    public final boolean handlePointer(int x, int y, boolean pressed) {
        if(!pressed) {
            return false;
        }
        // Bottom corners are tested before the mid-height arrow zones, and every bound is
        // inclusive.
        if(x >= 0 && x <= this.softkeyWidth && y >= SpriteStore.screenHeight - this.softkeyHeight && y <= SpriteStore.screenHeight) {
            InputController.handleKey(-6, true);
            return true;
        }
        if(x >= SpriteStore.screenWidth - this.softkeyWidth && x <= SpriteStore.screenWidth && y >= SpriteStore.screenHeight - this.softkeyHeight && y <= SpriteStore.screenHeight) {
            InputController.handleKey(-7, true);
            return true;
        }
        if(x >= 0 && x <= this.softkeyWidth && y >= (SpriteStore.screenHeight >> 1) - (this.softkeyHeight >> 1) && y <= (SpriteStore.screenHeight >> 1) + (this.softkeyHeight >> 1)) {
            InputController.handleKey(-3, true);
            return true;
        }
        if(x >= SpriteStore.screenWidth - this.softkeyWidth && x <= SpriteStore.screenWidth && y >= (SpriteStore.screenHeight >> 1) - (this.softkeyHeight >> 1) && y <= (SpriteStore.screenHeight >> 1) + (this.softkeyHeight >> 1)) {
            InputController.handleKey(-4, true);
            return true;
        }
        return false;
    }

    public final boolean handleKeys() {
        // Entry mode: actions 27 and 28 step backwards and forwards with wrap-around, reloading
        // the entry each time.
        if(this.listLines == null) {
            if(InputController.isActionActive(27)) {
                if(this.selectedIndex > 0) {
                    --this.selectedIndex;
                } else {
                    this.selectedIndex = this.gameCount - 1;
                }
                this.selectGame(this.selectedIndex);
            }
            if(InputController.isActionActive(28)) {
                if(this.selectedIndex < this.gameCount - 1) {
                    ++this.selectedIndex;
                } else {
                    this.selectedIndex = 0;
                }
                this.selectGame(this.selectedIndex);
            }
            // Action 30 drops the loaded images, resets the selection, switches GameMidlet to
            // state 7 and rebuilds the screen stack with screen 0.
            if(InputController.isActionActive(30)) {
                this.gameIcon = null;
                this.softkeyIcons = null;
                this.selectedIndex = 0;
                ScreenStack.clearStack();
                GameMidlet.setState(7);
                ScreenStack.pushScreen(0);
                ScreenStack.markBusy();
            }
            if(InputController.isActionActive(31) || InputController.isActionActive(29)) {
                if(this.link != null) {
                    // With forceQuit set, the configured exit text is shown as an overlay first,
                    // and confirming from the overlay then calls openLink.
                    if(this.forceQuit && this.listLines == null && this.platformRequestSupported && this.properties.containsKey("moregames.text.exitapp")) {
                        this.showText((String)this.properties.get("moregames.text.exitapp"));
                    } else {
                        this.openLink();
                    }
                }
            }
        } else {
            // Overlay mode: action 30 closes the overlay, and 31 or 29 opens the link only when
            // platform requests are allowed.
            if(InputController.isActionActive(30)) {
                this.clearText();
            }
            if(InputController.isActionActive(31) || InputController.isActionActive(29)) {
                if(this.platformRequestSupported) {
                    this.openLink();
                }
            }
        }
        return false;
    }

    /**
     * A global moregames.url overrides the entry link, and a global JAD key overrides both when
     * there is at most one entry.
     */
    private final void openLink() {
        String key;
        if(this.properties.containsKey("moregames.url")) {
            this.link = (String)this.properties.get("moregames.url");
        }
        if((key = (String)this.properties.get("moregames.url.jad.key")) != null && this.gameCount <= 1) {
            this.link = this.midlet.getAppProperty(key);
        }
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served; the app is destroyed then, or whenever forceQuit is set. Exceptions, such as
            // those from a null or unsupported link, are swallowed.
            if(this.midlet.platformRequest(this.link) || this.forceQuit) {
                GameMidlet.midlet.destroyApp(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * With entries, shows the first one if enabled; with none, opens the configured link at once
     * and resets the screen stack to screen 0.
     */
    public final void activate() {
        if(this.gameCount > 0) {
            if(this.enabled) {
                this.selectGame(0);
            }
        } else {
            this.openLink();
            ScreenStack.clearStack();
            ScreenStack.pushScreen(0);
            ScreenStack.markBusy();
        }
    }

    /**
     * Shows text as a full-screen overlay, wrapped 20 narrower than the screen, with the same 800
     * delay before it scrolls.
     */
    private final void showText(String text) {
        this.listX = 0;
        this.listY = 0;
        this.listWidth = SpriteStore.screenWidth;
        this.listHeight = SpriteStore.screenHeight;
        this.listLines = LocalizedText.wrapText(text, LocalizedText.fonts[3], this.listWidth - 20, null);
        this.listScroll = 0;
        this.listTimer = 800;
    }

    /**
     * Setting listLines to null returns paint and handleKeys to entry mode.
     */
    private final void clearText() {
        this.listHeight = 0;
        this.listWidth = 0;
        this.listY = 0;
        this.listX = 0;
        this.listLines = null;
    }
}
