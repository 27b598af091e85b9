/*
 * Checks the options menu, the instruction pages and the exit prompt through the keys, each test
 * on a phone of its own that starts at the main menu. The options test also restarts with the same
 * record store to see both toggles kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void bothTogglesChangeAtOnceAndAreRestoredAtTheNextStart() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        phone.choose(5);
        phone.waitMenu(3);
        assertArrayEquals(new String[] {"Move hints: on", "Sound: on", "Language"}, phone.menuLabels());
        // Codes 12 and 10 each flip one toggle, and the labels show the change while the menu
        // stays open.
        phone.choose(12);
        phone.choose(10);
        assertArrayEquals(new String[] {"Move hints: off", "Sound: off", "Language"}, phone.menuLabels());
        assertFalse(phone.z("moveHintsOn"));
        assertFalse(phone.z("soundOn"));
        phone.press(Phone.SOFT2);
        phone.waitMenu(0);

        // The stored language skips the language menu, so the restart opens on mode 2 and FIRE
        // reaches the main menu.
        phone = Phone.start(phone);
        phone.waitMode(2);
        phone.press(Phone.FIRE);
        phone.choose(5);
        phone.waitMenu(3);
        assertArrayEquals(new String[] {"Move hints: off", "Sound: off", "Language"}, phone.menuLabels());
        phone.stop();
    }

    @Test
    public void theInstructionsScrollToTheirEndAndBack() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        phone.choose(4);
        phone.waitMode(10);
        int end = phone.i("scrollMax");
        assertTrue(end > 0);
        // UP at the top leaves scrollIndex at 0, and one DOWN more than scrollMax stops at
        // scrollMax.
        phone.press(Phone.UP);
        assertEquals(0, phone.i("scrollIndex"));
        phone.press(Phone.DOWN, end + 1);
        assertEquals(end, phone.i("scrollIndex"));
        phone.press(Phone.UP, end);
        assertEquals(0, phone.i("scrollIndex"));
        phone.press(Phone.SOFT1);
        phone.waitMenu(0);
        phone.stop();
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception
    {
        final Phone phone = Phone.toMainMenu();
        phone.choose(7);
        phone.waitMode(10);
        // SOFT2 on the prompt returns to the main menu; SOFT1 on the second prompt ends the
        // MIDlet.
        phone.press(Phone.SOFT2);
        phone.waitMenu(0);
        phone.choose(7);
        phone.waitMode(10);
        phone.press(Phone.SOFT1);
        Phone.waitFor("the MIDlet to be destroyed", new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return MIDletBridge.getCurrentMIDlet() != phone.midlet;
            }
        });
        // No stop call here, since the wait above already holds the condition stop would wait for.
        assertTrue(phone.z("exitRequested"));
    }
}
