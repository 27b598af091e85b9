import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless host as the phone would, presses its
 * keys and reads the canvas's fields.
 */
final class Phone
{
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT1 = -6, SOFT2 = -7;

    final FootballMania midlet;
    final GameCanvas canvas;

    private Phone(FootballMania midlet)
    {
        this.midlet = midlet;
        this.canvas = (GameCanvas) midlet.display.getCurrent();
    }

    /**
     * Starts the MIDlet with an empty record store, or with the store of an earlier phone.
     */
    static Phone start(Phone keepStoreOf) throws Exception
    {
        RecordStoreManager store = keepStoreOf == null ? null : MIDletBridge.getRecordStoreManager();
        if (keepStoreOf != null)
        {
            keepStoreOf.stop();
        }
        Headless.main(new String[] {"--appclassloader", "system", "FootballMania"});
        if (store != null)
        {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        }
        long end = System.currentTimeMillis() + 10000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof FootballMania)
                || ((FootballMania) MIDletBridge.getCurrentMIDlet()).display == null
                || !(((FootballMania) MIDletBridge.getCurrentMIDlet()).display.getCurrent() instanceof GameCanvas))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new Phone((FootballMania) MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Ends the game loop as the host does when it closes the MIDlet.
     */
    void stop() throws Exception
    {
        midlet.destroyApp(true);
        waitFor("the game loop to end", new Condition()
        {
            public boolean holds() throws Exception
            {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the canvas shows mode (and, for menus, the menu type) and takes keys.
     */
    void waitMode(final int mode) throws Exception
    {
        waitFor("mode " + mode, new Condition()
        {
            public boolean holds() throws Exception
            {
                return (i("mode") == mode) && ((mode != 3) || (i("fadePhase") == 2)) && (i("screenState") == 0);
            }
        });
    }

    void waitMenu(final int menuType) throws Exception
    {
        waitMode(3);
        if (i("menuType") != menuType)
        {
            throw new AssertionError("menu " + i("menuType") + " instead of " + menuType);
        }
    }

    /**
     * Holds the key until the game has taken it, at most a second, then lets it go.
     */
    void press(int key) throws Exception
    {
        String latch = key == UP ? "keyUp" : key == DOWN ? "keyDown" : key == LEFT ? "keyLeft" : key == RIGHT ? "keyRight"
                : key == FIRE ? "keyFire" : key == SOFT1 ? "softKey1Held" : "softKey2Held";
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        while (z(latch) && (System.currentTimeMillis() < end))
        {
            Thread.sleep(5);
        }
        canvas.keyReleased(key);
        Thread.sleep(80);
    }

    void press(int key, int times) throws Exception
    {
        for (int n = 0; n < times; n++)
        {
            press(key);
        }
    }

    /**
     * A first start: English from the language menu, then the title, to the main menu.
     */
    static Phone toMainMenu() throws Exception
    {
        Phone phone = start(null);
        phone.waitMenu(2);
        phone.choose("English=".length());
        phone.waitMode(2);
        phone.press(FIRE);
        phone.waitMenu(0);
        return phone;
    }

    /**
     * Chooses the item with the given code in the menu on screen.
     */
    void choose(int code) throws Exception
    {
        waitMode(3);
        byte[] codes = (byte[]) get("menuCodes");
        int target = -1;
        for (int n = 0; n < i("itemCount"); n++)
        {
            if (codes[n] == code)
            {
                target = n;
            }
        }
        if (target < 0)
        {
            throw new AssertionError("no item " + code);
        }
        while (i("selectedItem") != target)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    String[] menuLabels() throws Exception
    {
        String[] labels = new String[i("itemCount")];
        System.arraycopy(get("menuLabels"), 0, labels, 0, labels.length);
        return labels;
    }

    Object get(String name) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    void set(String name, Object value) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    int i(String name) throws Exception
    {
        return ((Number) get(name)).intValue();
    }

    boolean z(String name) throws Exception
    {
        return ((Boolean) get(name)).booleanValue();
    }

    Object call(String name, Class[] types, Object[] args) throws Exception
    {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    /**
     * Parks the game loop on a mode that update() does nothing for, so that fields can be set.
     */
    void freeze() throws Exception
    {
        set("mode", Integer.valueOf(11));
        Thread.sleep(200);
    }

    /**
     * Leaves whatever is on screen for the main menu, as the end of a match does.
     */
    void mainMenu() throws Exception
    {
        freeze();
        set("captionActive", Boolean.FALSE);
        call("setMenu", new Class[] {byte.class, int.class}, new Object[] {Byte.valueOf((byte) 0), Integer.valueOf(0)});
        waitMenu(0);
    }

    /**
     * Lays out a two-player match in mid-play and hands it back to the game loop, side 0 (half 0,
     * keeper in column 0) to move with the ball unplayed. Rows are 8 characters: 0 to 5 are the
     * slots of side 0, a to f those of side 1, o is the ball and anything else a free cell.
     */
    void arrange(String... board) throws Exception
    {
        freeze();
        int[][] col = (int[][]) get("cardCol");
        int[][] row = (int[][]) get("cardRow");
        int[][] cards = (int[][]) get("lineupCards");
        for (int s = 0; s < 2; s++)
        {
            ((int[]) get("teamFlag"))[s] = s;
            ((int[]) get("teamHalf"))[s] = s;
            ((int[]) get("moveCounts"))[s] = 0;
            ((int[]) get("goalsCount"))[s] = 0;
            ((int[]) get("bookingCount"))[s] = 0;
            for (int n = 0; n < 6; n++)
            {
                col[s][n] = -1;
                cards[s][n] = s * 6 + n;
            }
        }
        for (int y = 0; y < 7; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                char c = board[y].charAt(x);
                if ((c >= '0') && (c <= '5'))
                {
                    col[0][c - '0'] = x;
                    row[0][c - '0'] = y;
                } else if ((c >= 'a') && (c <= 'f'))
                {
                    col[1][c - 'a'] = x;
                    row[1][c - 'a'] = y;
                } else if (c == 'o')
                {
                    set("ballCol", Integer.valueOf(x));
                    set("ballRow", Integer.valueOf(y));
                }
            }
        }
        for (int s = 0; s < 2; s++)
        {
            System.arraycopy(col[s], 0, col[3 + s], 0, 6);
            System.arraycopy(row[s], 0, row[3 + s], 0, 6);
        }
        int[] extras = (int[]) get("extras");
        extras[2] = 0;
        extras[3] = 0;
        extras[4] = 1;
        set("twoPlayers", Boolean.TRUE);
        set("side", Integer.valueOf(0));
        set("sideIndex", Integer.valueOf(-1));
        set("kickoffSide", Integer.valueOf(0));
        set("subPhase", Integer.valueOf(0));
        set("lastPasser", Integer.valueOf(-1));
        set("lastMover", Integer.valueOf(-1));
        set("showingLastMove", Boolean.FALSE);
        set("captionActive", Boolean.FALSE);
        set("captionTimer", Integer.valueOf(0));
        set("previousMode", Integer.valueOf(7));
        set("clockRunning", Boolean.FALSE);
        set("elapsedMs", Long.valueOf(0));
        call("loadGameImages", new Class[0], new Object[0]);
        call("layoutHud", new Class[0], new Object[0]);
        ((int[]) get("xs"))[8] = i("ballCol");
        ((int[]) get("ys"))[8] = i("ballRow");
        call("resetBoard", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
        call("resumeMatch", new Class[0], new Object[0]);
    }

    /**
     * Moves the cursor kept in xs[i], ys[i] to (x, y) with the arrow keys.
     */
    void cursor(int i, int x, int y) throws Exception
    {
        while (((int[]) get("xs"))[i] != x)
        {
            press(((int[]) get("xs"))[i] < x ? RIGHT : LEFT);
        }
        while (((int[]) get("ys"))[i] != y)
        {
            press(((int[]) get("ys"))[i] < y ? DOWN : UP);
        }
    }

    /**
     * Moves the board cursor to (x, y) and presses fire.
     */
    void fireAt(int x, int y) throws Exception
    {
        cursor(8, x, y);
        press(FIRE);
    }

    /**
     * Selects the player at (x, y), takes Pass in the dialog and passes to (toX, toY).
     */
    void pass(int x, int y, int toX, int toY) throws Exception
    {
        int mode = i("mode");
        fireAt(x, y);
        waitSubPhase(mode, 1);
        press(FIRE);
        waitSubPhase(mode, 2);
        fireAt(toX, toY);
    }

    byte occupant(int x, int y) throws Exception
    {
        return ((byte[][]) get("occupancy"))[y][x];
    }

    boolean marked(int x, int y) throws Exception
    {
        return ((boolean[][]) get("moveMap"))[y][x];
    }

    int[] position(int side, int slot) throws Exception
    {
        return new int[] {((int[][]) get("cardCol"))[side][slot], ((int[][]) get("cardRow"))[side][slot]};
    }

    void waitSubPhase(final int mode, final int subPhase) throws Exception
    {
        waitFor("mode " + mode + " step " + subPhase, new Condition()
        {
            public boolean holds() throws Exception
            {
                return (i("mode") == mode) && (i("subPhase") == subPhase) && (i("screenState") == 0);
            }
        });
    }
}
