/*
 * Drives the browser through MicroEmulator's headless host and checks the key settings from end to
 * end. It covers opening them from the page screen, moving the selection, swapping bindings by a
 * key or a '#' chord, and saving, restoring the defaults and cancelling. The host switches screens
 * on its own event thread, so every switch is followed by current(), which polls until a screen of
 * the wanted class is up. Private state such as the selection, the status text and the chord time
 * is read and set by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The jobs of the key settings, through the program as MicroEmulator's headless start runs it. */
public class WebClientTest {

    @BeforeClass
    public static void start() throws Exception {
        // The MIDlet is loaded by the system class loader, the same one the test's references to
        // WebClient and KeyMapCanvas use, so the test and the program share their statics.
        Headless.main(new String[] {"--appclassloader", "system", "WebClient"});
        current(PageScreen.class);
    }

    @Before
    public void defaults() throws Exception {
        // Runs before every test, so the rows are reset and the page screen is current whatever
        // the last test left showing.
        KeyMapCanvas.reloadEntries();
        display().setCurrent(WebClient.mainView);
        current(PageScreen.class);
    }

    private static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /** Waits for the host's event thread to show a screen of the given class, and returns it. */
    private static Displayable current(Class type) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds; on timeout it returns whatever is
        // shown, and the caller's cast or assertion then fails.
        for (int i = 0; i < 500 && !type.isInstance(display().getCurrent()); i++) {
            Thread.sleep(10);
        }
        return display().getCurrent();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Opens the key settings by the browser screen's command. */
    private static KeyMapCanvas open() throws Exception {
        // Calls the listener directly with a null command, since PageScreen.commandAction ignores
        // which command arrived.
        WebClient.mainView.commandAction(null, WebClient.mainView);
        return (KeyMapCanvas) current(KeyMapCanvas.class);
    }

    private static int selected(KeyMapCanvas screen) throws Exception {
        return ((Integer) field(screen, "currentIndex")).intValue();
    }

    private static void select(KeyMapCanvas screen, int index) throws Exception {
        setField(screen, "currentIndex", new Integer(index));
    }

    private static String status() throws Exception {
        return (String) field(WebClient.mainView, "status");
    }

    private static void command(KeyMapCanvas screen, int type) {
        // Only the command type matters here: OK saves, HELP restores the defaults and CANCEL goes
        // back, as the tests below use them.
        screen.commandAction(new Command("", type, 1), screen);
    }

    private static short bound(String label) {
        // Finds the row by the label in [0] and returns the bound key in [1][1]; an unknown label
        // fails the test.
        for (int i = 0; i < KeyMapCanvas.entries.length; i++) {
            Object[] row = (Object[]) KeyMapCanvas.entries[i];
            if (label.equals(row[0])) {
                return ((short[]) row[1])[1];
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void startShowsTheBrowserWithTheKeyMapApplied() throws Exception {
        assertSame(WebClient.mainView, display().getCurrent());
        assertEquals("Back 1  Forward *", field(WebClient.mainView, "hint"));
        WebClient.mainView.keyPressed('5');
        assertEquals("Confirmation", status());
        // '#' alone names nothing; '#' then '2' is the chord bound to Save Image, and the unbound
        // 'x' leaves the status as it was.
        WebClient.mainView.keyPressed('#');
        WebClient.mainView.keyPressed('2');
        assertEquals("Save Image", status());
        WebClient.mainView.keyPressed('x');
        assertEquals("Save Image", status());
    }

    @Test
    public void keySettingsListEveryAction() throws Exception {
        open();
        assertEquals(31, KeyMapCanvas.entries.length);
    }

    @Test
    public void moveWrapsPagesAndFollowsThePointer() throws Exception {
        KeyMapCanvas screen = open();
        int down = screen.getKeyCode(Canvas.DOWN);
        int up = screen.getKeyCode(Canvas.UP);
        int last = KeyMapCanvas.entries.length - 1;
        // Up from row 0 wraps to the last row, and down from there wraps back to 0.
        screen.keyPressed(up);
        assertEquals(last, selected(screen));
        screen.keyPressed(down);
        assertEquals(0, selected(screen));

        int rowHeight = ((Integer) field(screen, "rowHeight")).intValue();
        // A page is as many whole rows as the screen height holds. RIGHT and LEFT move one page,
        // and LEFT from the first page wraps to the first row of the last page.
        int pageRows = screen.getHeight() / rowHeight;
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        assertEquals(pageRows, selected(screen));
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        assertEquals(0, selected(screen));
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        int lastPage = selected(screen);
        assertTrue(lastPage > 0 && last - lastPage < pageRows);

        // A tap below the last row keeps the selection; one on a row selects it.
        screen.pointerPressed(5, screen.getHeight() - 1);
        screen.pointerReleased(5, screen.getHeight() - 1);
        assertEquals(lastPage, selected(screen));
        // rowHeight + 1 falls in the page's second row, so the selection becomes lastPage + 1.
        screen.pointerPressed(5, rowHeight + 1);
        screen.pointerReleased(5, rowHeight + 1);
        assertEquals(lastPage + 1, selected(screen));

        // RIGHT from the last page wraps to row 0.
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        assertEquals(0, selected(screen));

        // A drag of more than 15 px pages the list.
        screen.pointerPressed(5, 0);
        screen.pointerDragged(5, 20);
        screen.pointerReleased(5, 20);
        assertEquals(pageRows, selected(screen));
    }

    @Test
    public void aKeyOrAChordSwapsBindingsWithTheRowHoldingIt() throws Exception {
        KeyMapCanvas screen = open();
        // Row 0, Start Page, takes '5' from Confirmation, which gets Start Page's old '0' in
        // exchange.
        screen.keyPressed('5');
        assertEquals('5', bound("Start Page"));
        assertEquals('0', bound("Confirmation"));
        // The chord '#' then '2' is stored as -1050; Save Image held it and now gets Start Page's
        // '5'.
        screen.keyPressed('#');
        screen.keyPressed('2');
        assertEquals(-1050, bound("Start Page"));
        assertEquals('5', bound("Save Image"));
        screen.keyPressed('x');
        assertEquals(-1050, bound("Start Page"));

        // A '#' older than the chord window is no chord: the key after it is a plain key.
        screen.keyPressed('#');
        // Setting hashLastTime a minute back puts the '#' outside the window, so '2' is swapped as
        // a plain key with Move Down, which held it.
        setField(screen, "hashLastTime", new Long(System.currentTimeMillis() - 60000L));
        screen.keyPressed('2');
        assertEquals('2', bound("Start Page"));
        assertEquals(-1050, bound("Move Down"));
    }

    @Test
    public void saveStoresAndAppliesTheBindingsThenShowsTheMessage() throws Exception {
        KeyMapCanvas screen = open();
        // Row 1 is Back; '5' moves Back onto that key before OK saves.
        select(screen, 1);
        screen.keyPressed('5');
        command(screen, Command.OK);

        Alert alert = (Alert) current(Alert.class);
        assertEquals("Settings saved", alert.getString());
        // Displayable's getCommandListener is not public, so it is reached by reflection, and the
        // alert is sent the dismiss command as a user tap would send it.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
        assertSame(WebClient.mainView, current(PageScreen.class));

        // Saving also reapplied the bindings to the page screen, and the record reloads with Back
        // still on '5'.
        assertEquals("Back 5  Forward *", field(WebClient.mainView, "hint"));
        WebClient.mainView.keyPressed('5');
        assertEquals("Back", status());
        KeyMapCanvas.buildEntries();
        SettingsStore.loadKeyMap();
        assertEquals('5', bound("Back"));
    }

    @Test
    public void defaultRestoresAndStoresTheDefaults() throws Exception {
        KeyMapCanvas screen = open();
        // '5' is swapped and saved, then HELP puts back the defaults and stores them; the second
        // swap is never saved, so loading the store undoes it.
        screen.keyPressed('5');
        command(screen, Command.OK);
        command(screen, Command.HELP);
        assertEquals('0', bound("Start Page"));
        screen.keyPressed('5');
        SettingsStore.loadKeyMap();
        assertEquals('0', bound("Start Page"));
        assertEquals('5', bound("Confirmation"));
    }

    @Test
    public void backDropsTheSwapsSinceTheLastSave() throws Exception {
        // With the store deleted nothing is saved, so Back must return the rows to the defaults.
        RecordStore.deleteRecordStore("keymap");
        KeyMapCanvas screen = open();
        screen.keyPressed('5');
        command(screen, Command.CANCEL);
        assertEquals('0', bound("Start Page"));
        assertSame(WebClient.mainView, current(PageScreen.class));

        // After Start Page is saved on '5', Back drops the unsaved swap on row 1 and the saved
        // binding comes back.
        screen = open();
        screen.keyPressed('5');
        command(screen, Command.OK);
        screen = open();
        select(screen, 1);
        screen.keyPressed('9');
        command(screen, Command.CANCEL);
        assertEquals('5', bound("Start Page"));
        assertEquals('1', bound("Back"));
    }

    @Test
    public void lookupsTheBrowserMakes() {
        // Lookups of a key no row holds give null from labelForKey and -9999 from findKeyCode;
        // charsForAction gives null for these unbound action ids.
        assertEquals("Confirmation", KeyMapCanvas.labelForKey((short) '5'));
        assertNull(KeyMapCanvas.labelForKey((short) 'x'));
        assertEquals('5', KeyMapCanvas.findKeyCode('5', false));
        assertEquals(-1003, KeyMapCanvas.findKeyCode('2', true));
        assertEquals(-9999, KeyMapCanvas.findKeyCode('x', false));
        assertArrayEquals(new char[] {'1'}, KeyMapCanvas.charsForAction((short) 102));
        assertArrayEquals(new char[] {'#', '2'}, KeyMapCanvas.charsForAction((short) 4));
        assertNull(KeyMapCanvas.charsForAction((short) -100));
        assertNull(KeyMapCanvas.charsForAction((short) 99));

        ((short[]) ((Object[]) KeyMapCanvas.entries[0])[1])[1] = '9';
        KeyMapCanvas.reloadEntries();
        assertEquals('0', bound("Start Page"));
    }
}
