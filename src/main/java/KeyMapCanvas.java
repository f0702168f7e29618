import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class KeyMapCanvas extends Canvas implements CommandListener {

    /** Display used to return to the parent screen */
    private Display display;

    /** Parent browser screen */
    private PageScreen parent;

    /** Currently selected list index */
    private int currentIndex = 0;

    /** Scroll offset in pixels */
    private int scrollOffset = 0;

    /** Font size index */
    private int fontSize = 0;

    /** Row height in pixels */
    private int rowHeight = 0;

    /** Whether '#' prefix mode is active (second key of 2-key chord) */
    private boolean hashMode = false;

    /** Timestamp of last '#' key press for chord timeout */
    private long hashLastTime;

    /**
     * Key mapping table.
     * Each row: {"Description", short[] {baseKeyCode, boundKeyCode}}
     * boundKeyCode is -1111 when no key is bound.
     */
    public static Object[] entries = null;

    private boolean isDragging = false;

    private int pressY = 0;

    /** Canvas dimensions, cached for paint() */
    private int canvasWidth;
    private int canvasHeight;

    // Mapping: each row is {baseKeyCode, actionId}
    private static short[][] keyCodeMap;

    static {
        // Maps an action id (second column) to the base key of its row in entries; charsForAction
        // searches by action id and then finds the entries row with that base key.
        keyCodeMap = new short[][] {
            {(short) '0', 1},
            {-1001, 2},
            {-1003, 4},
            {-1006, 5},
            {(short) '*', 14},
            {(short) '9', 11},
            {(short) '7', 12},
            {-1005, 13},
            {-1004, 22},
            {-1007, 24},
            {-1009, 30},
            {-1015, 33},
            {-1008, 44},
            {-1017, 45},
            {-1013, -100},
            {(short) '1', 102},
            {(short) '3', 21}
        };
    }

    public KeyMapCanvas(Display display, PageScreen parent) {
        this.display = display;
        this.parent = parent;

        // entries is static and is built only once for all instances. Saved bindings are loaded
        // after the defaults are built so that they overwrite them.
        if (entries == null) {
            // Initialise key mapping table
            buildEntries();
            SettingsStore.loadKeyMap();
        }

        // Inherit font size from parent screen
        fontSize  = this.parent.fontSize;
        // The extra pixel leaves a one-pixel gap between rows.
        rowHeight = FontUtil.getFontHeight(fontSize) + 1;

        // Width and height depend on the full-screen mode, so the mode is set before they are
        // cached.
        setFullScreenMode(false);
        canvasWidth  = getWidth();
        canvasHeight = getHeight();

        // commandAction tells commands apart only by type (OK, HELP and CANCEL), so each command
        // added here needs a distinct type.
        addCommand(new Command(WebClient.commandLabels[2], Command.OK, 1));
        addCommand(new Command(WebClient.settingsLabels[0], Command.HELP, 1));
        addCommand(new Command(WebClient.commandLabels[7], Command.CANCEL, 2));
        setCommandListener(this);
    }

    // ========================================================================
    //  Key mapping table
    // ========================================================================

    /**
     * Initialise key mapping entries with their defaults.
     * The "Rotate" entry is only added when rotation is supported.
     */
    public static void buildEntries() {
        // Each row's short[] holds {baseKey, boundKey}. The base key is fixed and identifies the
        // row; only the bound key changes.
        Vector tmpEntries = new Vector();
       
     
        tmpEntries.addElement(new Object[] { "Start Page", new short[] { (short)'0' ,(short)'0' }});
        tmpEntries.addElement(new Object[] { "Back", new short[] { (short)'1' ,(short)'1' }});
        tmpEntries.addElement(new Object[] { "Move Down", new short[] { (short)'2' ,(short)'2' }});
        tmpEntries.addElement(new Object[] { "Night Mode Switch ", new short[] { (short)'3' ,(short)'3' }});
        tmpEntries.addElement(new Object[] { "Page Up", new short[] { (short)'4' ,(short)'4' }});
        tmpEntries.addElement(new Object[] { "Confirmation", new short[] { (short)'5' ,(short)'5' }});
        tmpEntries.addElement(new Object[] { "Page Down", new short[] { (short)'6' ,(short)'6' }});
        tmpEntries.addElement(new Object[] { "Move Up", new short[] { (short)'7' ,(short)'7' }});
        tmpEntries.addElement(new Object[] { "State", new short[] { (short)'8' ,(short)'8' }});
        tmpEntries.addElement(new Object[] { "Bookmark It", new short[] { (short)'9' ,(short)'9' }});
        tmpEntries.addElement(new Object[] { "Forward", new short[] { (short)'*' ,(short)'*' }});
        tmpEntries.addElement(new Object[] { "Enter New URL", new short[] { -1001 ,-1048}});
        tmpEntries.addElement(new Object[] { "New Backgrd Tab ", new short[] { -1002 ,-1049}});
        tmpEntries.addElement(new Object[] { "Save Image", new short[] { -1003 , -1050}});
        tmpEntries.addElement(new Object[] { "Previous Tab", new short[] { -1004 , -1051}});
        tmpEntries.addElement(new Object[] { "Quick Menu ", new short[] { -1005 , -1052}});
        tmpEntries.addElement(new Object[] { "Search", new short[] { -1006 , -1053}});
        tmpEntries.addElement(new Object[] { "Close Tab", new short[] { -1007 , -1054}});
        tmpEntries.addElement(new Object[] { "File Explorer", new short[] { -1008 , -1055}});
        tmpEntries.addElement(new Object[] { "Switch Tabs", new short[] { -1009 , -1056}});
        tmpEntries.addElement(new Object[] { "Page Top/Bottom", new short[] { -1010 , -1057}});
        tmpEntries.addElement(new Object[] { "No Images / Standards ", new short[] { -1011 , -1042}});
        tmpEntries.addElement(new Object[] { "Refresh", new short[] { -1012 ,-1035 }});
        tmpEntries.addElement(new Object[] { "Copy ", new short[] { -1013 ,-1111}});
        tmpEntries.addElement(new Object[] { "Main Menu ", new short[] { -1014 , -1111}});
        tmpEntries.addElement(new Object[] { "Page Info", new short[] { -1015 , -1111}});
        tmpEntries.addElement(new Object[] { "Clear History ", new short[] { -1016 , -1111}});
        tmpEntries.addElement(new Object[] { "Download Manager", new short[] { -1017 , -1111}});
        tmpEntries.addElement(new Object[] { "Bookmarks", new short[] { -1018 , -1111}});
        
        // "Rotate" is optional, so the rows after it shift by one between devices. Lookups in this
        // class go by key value, not by row index.
        if (PageScreen.canRotate()) {
        	tmpEntries.addElement(new Object[] { "Rotate", new short[] { -1019 , -1111}});
        }
        tmpEntries.addElement(new Object[] { "Toggle Full-screen", new short[] { -1020 , -1111}});
        tmpEntries.addElement(new Object[] { "Open Pre-Loaded Link", new short[] { -1021 , -1111}});

        entries = new Object[tmpEntries.size()];
        tmpEntries.copyInto(entries);
        tmpEntries.removeAllElements();
    }

    // ========================================================================
    //  Key value <-> short key code conversion
    //
    //  Plain key    : value = (short)mappedChar   e.g. (short)'0'
    //  Special key   : value = (short)(-mappedCode - 1000)
    //  Undefined     : value = (short)-1111
    //
    //  Display rules:
    //    value == -1111 -> "Empty"
    //    value > 0      -> the single character
    //    value < 0      -> '#' followed by char(-(value+1000))
    // ========================================================================

    /**
     * Persist all current mappings and let the browser apply them.
     */
    private static void flushEntries() {
        if (entries != null && entries.length > 0) {
            SettingsStore.saveKeyMap();
            WebClient.mainView.applyKeyMap();
        }
    }

    /**
     * Reset all mappings to defaults and persist them.
     */
    public static void reloadEntries() {
        buildEntries();
        flushEntries();
    }

    /**
     * Read the mapped key code (short) for the key at the given entry index.
     */
    private static short getKeyValue(int index) {
        if (entries != null && entries.length > 0) {
            if (index >= 0 && index <= entries.length - 1) {
                // Column 1 of the short[] is the bound key, not the base key.
                return ((short[]) ((Object[]) entries[index])[1])[1];
            }
            return -1111;
        }
        return -1111;
    }

    /**
     * Write a new mapped key code (short) for the key at the given entry index.
     */
    private static void setKeyValue(short keyValue, int index) {
        if (entries != null && entries.length > 0) {
            if (index >= 0 && index <= entries.length - 1) {
                ((short[]) ((Object[]) entries[index])[1])[1] = keyValue;
                return;
            }
        }
    }

    /**
     * Convert a mapped key code (short) to a display character array.
     *   -1111      -> null  ("Empty")
     *   > 0        -> {char}
     *   < 0        -> {'#', char}
     */
    private static char[] toDisplayChars(short keyValue) {
        if (keyValue == -1111) {
            return null;
        }
        if (keyValue > 0) {
            return new char[] { (char) keyValue };
        }
        // decode special code back to the key pressed after '#'
        return new char[] { '#', (char) -(keyValue + 1000) };
    }

    /**
     * Look up the action label for a given mapped key code (short).
     * Scans entries[] for a row whose applied keyValue matches keyCode.
     * Returns null if no match found.
     */
    public static String labelForKey(short keyCode) {
        if (entries == null || entries.length <= 0) {
            return null;
        }
        boolean found = false;
        int i = 0;
        while (i < entries.length) {
            // Returns the first match. Bindings are only ever swapped, so each bound value appears
            // in at most one row.
            if (keyCode == ((short[]) ((Object[]) entries[i])[1])[1]) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            return (String) ((Object[]) entries[i])[0];
        }
        return null;
    }

    /**
     * Return the base key of the entry bound to the given key code
     * (encoded as special when pressed after '#'), or -9999 if none.
     */
    public static short findKeyCode(int keyCode, boolean special) {
        // A key pressed after '#' is encoded as -code - 1000. For example, '2' (50) becomes -1050,
        // which is the default binding of "Save Image".
        short target = special ? (short) (-keyCode - 1000) : (short) keyCode;
        boolean found = false;
        int i = 0;
        while (entries != null && i < entries.length) {
            if (getKeyValue(i) == target) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            return getBaseKey(i);
        }
        // -9999 is kept separate from -1111 (no binding), so "no row found" is not confused with
        // an empty binding.
        return -9999;
    }

    /**
     * Read the base key code (short) for the key at the given entry index.
     */
    private static short getBaseKey(int index) {
        if (entries != null && entries.length > 0) {
            if (index >= 0 && index <= entries.length - 1) {
                return ((short[]) ((Object[]) entries[index])[1])[0];
            }
            return -9999;
        }
        return -9999;
    }

    /**
     * Translates an action id into the display characters of its current binding. For example,
     * action 4 maps to base -1003 ("Save Image"), which is bound to -1050 and returns {'#', '2'}.
     * Returns null if the action id is not in keyCodeMap or the row has no binding. entries must
     * already be built.
     */
    public static char[] charsForAction(short actionId) {
        // find the base key for the action id (second element of keyCodeMap row)
        boolean found = false;
        short mapped = 0;
        int i = 0;
        while (i < keyCodeMap.length) {
            if (actionId == keyCodeMap[i][1]) {
                found  = true;
                mapped = keyCodeMap[i][0];
                break;
            }
            i++;
        }
        if (!found) {
            return null;
        }
        // find entry index whose base key matches
        boolean matched = false;
        int j = 0;
        while (j < entries.length) {
            if (getBaseKey(j) == mapped) {
                matched = true;
                break;
            }
            j++;
        }
        if (matched) {
            return toDisplayChars(getKeyValue(j));
        }
        return null;
    }

    // ========================================================================
    //  Paint
    // ========================================================================

    protected final void paint(Graphics g) {
        if (entries == null) {
            return;
        }

        g.setColor(15660280);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        for (int i = 0; i < entries.length; i++) {
            int rowY = i * rowHeight;
            // Rows starting below the visible area are skipped. Rows above it are still drawn and
            // are clipped by the canvas.
            if (rowY - 1 >= scrollOffset + getHeight()) {
                continue;
            }

            int boxX = 0;
            int boxY = rowY - scrollOffset;
            int boxW = canvasWidth;
            int boxH = rowHeight + 1;

            // Highlight selected row
            if (i == currentIndex) {
                g.setColor(3105752);
                g.fillRect(boxX, boxY - 1, boxW, boxH + 1);
            }

            // Get display keys
            char[] keyChars = toDisplayChars(((short[]) ((Object[]) entries[i])[1])[1]);

            // Get action label
            String label = (String) ((Object[]) entries[i])[0];

            boxX += 2;
            boxY += 1;

            // Key button background
            int btnW = FontUtil.stringWidth(fontSize, "Basic Settings ");
            // Draws one cell for a plain key or "Empty", and two cells ('#' plus the key) for a
            // chord.
            int btnCount = (keyChars != null) ? keyChars.length : 1;
            for (int j = 0; j < btnCount; j++) {
                int cellW;
                g.setColor(2764863);
                if (btnCount < 2) {
                    cellW = btnW - 3;
                } else {
                    cellW = (btnW - 2) / 2 - 1;
                }
                // The two overlapping rectangles, each inset on one axis, leave the corners
                // unpainted and give the cell rounded corners.
                g.fillRect(boxX, boxY + 1, cellW, boxH - 5);
                g.fillRect(boxX + 1, boxY, cellW - 2, boxH - 3);

                g.setColor(16777215);
                g.setFont(FontUtil.getFont(fontSize));
                if (keyChars == null) {
                    g.drawString("Empty", boxX + cellW / 2, boxY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(new String(keyChars, j, 1), boxX + cellW / 2, boxY, Graphics.TOP | Graphics.HCENTER);
                }
                boxX += cellW + 1;
            }

            // Action label text
            int labelX = btnW + 5;
            if (i == currentIndex) {
                g.setColor(16777215);
            } else {
                g.setColor(2764863);
            }
            g.drawString(" " + label, labelX, boxY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ========================================================================
    //  CommandListener
    // ========================================================================

    public final void commandAction(Command command, Displayable displayable) {
        // OK saves the bindings and applies them to the browser.
        if (command.getCommandType() == Command.OK) {
            flushEntries();
            parent.showMessage(WebClient.settingsLabels[3], parent);
            return;
        }
        // HELP restores the defaults and saves them immediately.
        if (command.getCommandType() == Command.HELP) {
            buildEntries();
            flushEntries();
            repaint();
            return;
        }
        // CANCEL reloads the stored bindings, which drops any swaps made since the last save, and
        // then returns to the parent.
        if (command.getCommandType() == Command.CANCEL) {
            SettingsStore.loadKeyMap();
            display.setCurrent(parent);
        }
    }

    // ========================================================================
    //  Key input
    // ========================================================================

    /**
     * Handle key press.
     * Navigation keys move the selection highlight or scroll by a page.
     * Any other key is bound to the selected entry by swapping bindings with
     * the entry currently holding that key:
     *   - plain key : press the physical key directly
     *   - special key : '#' then the physical key
     *
     * A 50-second window is used as the '#' chord timeout.
     */
    protected final void keyPressed(int keyCode) {
        // The chord state is captured before it is cleared below, so the key that follows '#'
        // still knows it belongs to a chord.
        boolean prevHashMode = this.hashMode;
        long now = System.currentTimeMillis();
        long elapsed = now - hashLastTime;

        // Reset '#' chord state if timed out (50 s)
        if (elapsed > 50000L) {
            this.hashMode = false;
            prevHashMode = false;
        }

        // A first '#' starts a chord; consume it and return early
        if (!this.hashMode && (keyCode == '#')) {
            this.hashMode = true;
            hashLastTime = System.currentTimeMillis();
            return;
        }

        // Any other key ends any pending chord
        this.hashMode = false;

        // Resolve game action and move selection
        int action = keyCode;
        // Non-positive key codes are not characters, so they are translated into game actions
        // (UP, LEFT, RIGHT, DOWN). A navigation key also cancels a pending chord.
        if (keyCode <= 0) {
            action = getGameAction(keyCode);
        }
        if (action == Canvas.DOWN) {
            moveSelection(1);
        } else if (action == Canvas.UP) {
            moveSelection(-1);
        } else if (action == Canvas.LEFT) {
            scrollPage(-1);
        } else if (action == Canvas.RIGHT) {
            scrollPage(1);
        } else if (keyCode > 0) {
            // Prepare the target key code; a key after '#' uses the special encoding
            int targetCode;
            if (prevHashMode) {
                // second key of a chord: shift into the special range
                targetCode = -keyCode - 1000;
            } else {
                targetCode = keyCode;
            }
            boolean found = false;
            int row = 0;
            while (row < entries.length) {
                if (getKeyValue(row) == targetCode) {
                    found = true;
                    break;
                }
                row++;
            }
            // Binding is done only by swapping with the row that already holds the key. The set of
            // bound values therefore stays the same and each key stays unique. A key that no row
            // holds is ignored.
            if (found && row != currentIndex) {
                // Swap the bindings of the selected entry and the entry holding the key
                if (row >= 0 && row <= entries.length - 1 && currentIndex >= 0
                        && currentIndex <= entries.length - 1 && row != currentIndex) {
                    short tmp = getKeyValue(row);
                    setKeyValue(getKeyValue(currentIndex), row);
                    setKeyValue(tmp, currentIndex);
                }
            }
        }

        clampScroll();
        repaint();
    }

    /** Clamp scrollOffset so that currentIndex is within the visible window. */
    private void clampScroll() {
        // If the selected row is above the view, it becomes the top row. If it is below the view,
        // it also becomes the top row rather than the bottom one.
        if (currentIndex * rowHeight < scrollOffset) {
            scrollOffset = currentIndex * rowHeight;
        }
        if (currentIndex * rowHeight + rowHeight > getHeight() + scrollOffset) {
            scrollOffset = currentIndex * rowHeight;
        }
    }

    // ========================================================================
    //  Pointer
    // ========================================================================

    protected final void pointerPressed(int x, int y) {
        pressY = y;
    }

    protected final void pointerDragged(int x, int y) {
        isDragging = true;
    }

    protected final void pointerReleased(int x, int y) {
        // Only a drag of more than 15 px pages the list. A downward drag moves to the next page.
        // Anything shorter counts as a tap on a row.
        if (isDragging && Math.abs(y - pressY) > 15) {
            scrollPage(y - pressY > 1 ? 1 : -1);
        } else {
            // Converts the tap's y position into a row index, counting from the first visible row.
            int row = scrollOffset / rowHeight + y / rowHeight;
            // A tap below the last row leaves the selection as it was.
            if (row > entries.length - 1) {
                return;
            }
            currentIndex = row;
            if (currentIndex < 0) {
                currentIndex = entries.length - 1;
            }
            clampScroll();
            repaint();
        }
        isDragging = false;
    }

    // ========================================================================
    //  Navigation helpers
    // ========================================================================

    /** Move selection up/down by one (wraps around). */
    private void moveSelection(int direction) {
        if (direction == -1) {
            currentIndex--;
            if (currentIndex < 0) {
                currentIndex = entries.length - 1;
                return;
            }
        } else if (direction == 1) {
            currentIndex++;
            if (currentIndex > entries.length - 1) {
                currentIndex = 0;
                return;
            }
        }
    }

    /** Scroll up/down by one screenful (wraps around). */
    private void scrollPage(int direction) {
        if (direction != -1 && direction != 1) {
            return;
        }
        int topIdx  = scrollOffset / rowHeight;
        int pageRows = getHeight() / rowHeight;

        // Jumps one screen of rows from the current top row. For example, with rowHeight 20 and a
        // height of 200, pageRows is 10, so paging down from the top selects row 10.
        currentIndex = (direction == -1) ? topIdx - pageRows : topIdx + pageRows;

        if (currentIndex < 0) {
            // Paging up past the top wraps to the start of the last screenful. For example, 31
            // entries at 20 px with a 200 px height gives 619 / 200 = 3, then 3 * 200 / 20 = row
            // 30; 30 entries give 599 / 200 = 2, so row 20.
            currentIndex = (entries.length * rowHeight - 1) / getHeight() * getHeight() / rowHeight;
        } else if (currentIndex > entries.length - 1) {
            currentIndex = 0;
        }
        clampScroll();
        repaint();
    }
}
