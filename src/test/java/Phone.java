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
        Phone phone = new Phone((FootballMania) MIDletBridge.getCurrentMIDlet());
        phone.canvas.showNotify();
        return phone;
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
}
