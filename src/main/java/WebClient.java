/*
 * Starts the browser. Its static block fills the few label slots the screens read; slots it does
 * not set stay null. startApp builds the page screen once, loads the saved bindings and shows it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The browser MIDlet: the class the host starts. It holds the screen texts and the browser
 * screen, and starts the browser with the saved key map in force.
 */
public class WebClient extends MIDlet {

    /** Command labels: [2] saves, [7] goes back */
    public static String[] commandLabels = new String[8];

    /** Settings texts: [0] restores the defaults, [3] is shown after saving */
    public static String[] settingsLabels = new String[4];

    /** Messages: [12] labels the browser screen's command that opens the key settings */
    public static String[] messages = new String[13];

    /** The browser screen */
    public static PageScreen mainView;

    static {
        commandLabels[2] = "Save";
        commandLabels[7] = "Back";
        settingsLabels[0] = "Default";
        settingsLabels[3] = "Settings saved";
        messages[12] = "Key Settings";
    }

    /** Creates the browser screen with the saved key map applied the first time, then shows it. */
    protected void startApp() {
        Display display = Display.getDisplay(this);
        // startApp runs again after a pause, so setup happens only on the first call and later
        // calls just show the screen.
        if (mainView == null) {
            mainView = new PageScreen(display);
            // The rows must exist before loading, since loadKeyMap only updates rows it finds;
            // applyKeyMap comes last so the hint shows the loaded keys.
            KeyMapCanvas.buildEntries();
            SettingsStore.loadKeyMap();
            mainView.applyKeyMap();
        }
        display.setCurrent(mainView);
    }

    /** Nothing to release while paused. */
    protected void pauseApp() {
    }

    /** Nothing to release on exit. */
    protected void destroyApp(boolean unconditional) {
    }
}
