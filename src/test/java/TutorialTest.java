/*
 * Plays the tutorial round by round. After each step the test waits for the expected hint before
 * pressing FIRE. It checks that a pass beside an opponent is refused, that a goal is counted, and
 * that the tutorial returns to the main menu with no banner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TutorialTest
{
    /**
     * A field and not a local variable, because the anonymous Condition in waitHint reads it.
     */
    private Phone phone;

    /**
     * Polls until entry index of strings equals bannerText while mode is 9; equals is called on
     * the strings entry, so a null banner only gives false.
     */
    private void waitHint(final int index) throws Exception
    {
        Phone.waitFor("hint " + index, new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return ((String[]) phone.get("strings"))[index].equals(phone.get("bannerText")) && (phone.i("mode") == 9);
            }
        });
    }

    @Test
    public void theThreeRoundsEndOnTheMainMenuAndAWrongPassIsRefused() throws Exception
    {
        phone = Phone.toMainMenu();
        phone.choose(9);
        waitHint(60);
        phone.press(Phone.FIRE);
        phone.fireAt(2, 5);
        waitHint(61);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        waitHint(62);
        phone.press(Phone.FIRE);
        phone.fireAt(1, 4);
        waitHint(63);
        phone.press(Phone.FIRE);
        phone.fireAt(1, 3);
        phone.fireAt(1, 2);
        waitHint(64);
        phone.press(Phone.FIRE);
        // Hint 70 closes the first round here and the second round further down.
        waitHint(70);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);

        waitHint(65);
        phone.press(Phone.FIRE);
        phone.pass(2, 5, 3, 4);
        waitHint(73);
        // ballRow is still 5, as before the pass from (2, 5), so the ball did not move.
        assertEquals("the pass beside an opponent is refused", 5, phone.i("ballRow"));
        phone.press(Phone.FIRE);
        phone.fireAt(1, 4);
        waitHint(66);
        phone.press(Phone.FIRE);
        phone.fireAt(2, 1);
        phone.fireAt(2, 2);
        waitHint(67);
        phone.press(Phone.FIRE);
        phone.pass(1, 3, 1, 0);
        waitHint(70);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);

        waitHint(68);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitMode(8);
        assertEquals(1, ((int[]) phone.get("goalsCount"))[0]);
        phone.press(Phone.FIRE);
        waitHint(69);
        phone.press(Phone.FIRE);
        phone.waitMenu(0);
        // The banner is cleared once the main menu is back.
        assertNull(phone.get("bannerText"));
        phone.stop();
    }
}
