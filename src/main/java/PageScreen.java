/*
 * Shows the browser page, which turns each key press into the name of its bound action through
 * KeyMapCanvas and draws that name above a Back and Forward shortcut hint. A '#' press only arms
 * hashMode, and the next key is then looked up as a chord code. The hint is built only in
 * applyKeyMap, so that must run whenever the bindings change. The screen's one command hands the
 * display to a KeyMapCanvas, which is given this screen to come back to.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The browser's page screen: runs keys through the key map, names the bound action in a status
 * line, shows the Back and Forward shortcuts, and opens the key settings from its command.
 */
public class PageScreen extends Canvas implements CommandListener {

    /** Font size index (0 small, 1 medium, 2 large) */
    public int fontSize = 0;

    /** Display this screen is shown on */
    private Display display;

    /** Status line: the action bound to the last key pressed */
    private String status = "";

    /** Shortcut hint: Back and Forward with their keys */
    private String hint = "";

    /** Whether '#' was pressed, so the next key completes a chord */
    private boolean hashMode = false;

    public PageScreen(Display display) {
        this.display = display;
        // The label comes from WebClient.messages, which WebClient's static block fills before any
        // screen is built.
        addCommand(new Command(WebClient.messages[12], Command.SCREEN, 1));
        setCommandListener(this);
    }

    /** Whether the platform can rotate the screen: it reports MIDP-2.0. */
    public static boolean canRotate() {
        String profiles = System.getProperty("microedition.profiles");
        return profiles != null && profiles.indexOf("MIDP-2.0") >= 0;
    }

    /** Shows the message in an alert, then the next screen. */
    public void showMessage(String message, Displayable next) {
        display.setCurrent(new Alert(null, message, null, AlertType.INFO), next);
    }

    /** Takes the current bindings: rebuilds the shortcut hint and repaints. */
    public void applyKeyMap() {
        // The code shows action 102 as Back and 14 as Forward; the default bindings give "Back 1
        // Forward *".
        hint = "Back " + keyText(102) + "  Forward " + keyText(14);
        repaint();
    }

    /** The keys bound to the action id, or "Empty" where none is. */
    private static String keyText(int actionId) {
        char[] chars = KeyMapCanvas.charsForAction((short) actionId);
        return chars == null ? "Empty" : new String(chars);
    }

    /** The key settings command: opens the key settings. */
    public void commandAction(Command command, Displayable displayable) {
        display.setCurrent(new KeyMapCanvas(display, this));
    }

    /** Runs the key, or '#' and the key after it, through the key map and names its action. */
    protected void keyPressed(int keyCode) {
        // A second '#' while hashMode is set falls through and completes the chord as its own key,
        // giving -35 - 1000 = -1035.
        if (!hashMode && keyCode == '#') {
            hashMode = true;
            return;
        }
        // A chord key is negated and moved below -1000 so it cannot equal a plain key code: '#'
        // then '2' (code 50) gives -50 - 1000 = -1050.
        short key = (short) (hashMode ? -keyCode - 1000 : keyCode);
        hashMode = false;
        // A key that no row holds gives null, so the status keeps the last action named and no
        // repaint is made.
        String label = KeyMapCanvas.labelForKey(key);
        if (label != null) {
            status = label;
            repaint();
        }
    }

    protected void paint(Graphics g) {
        // Both lines share one font index, so the hint sits exactly one font height below the
        // status.
        int lineHeight = FontUtil.getFontHeight(fontSize);
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(2764863);
        g.setFont(FontUtil.getFont(fontSize));
        g.drawString(status, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(hint, 2, 2 + lineHeight, Graphics.TOP | Graphics.LEFT);
    }
}
