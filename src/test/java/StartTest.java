/*
 * A first start from null shows menu 2 with six items and no second soft label. After a choice
 * there, a restart from the same phone no longer reports a new record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest
{
    @Test
    public void firstStartAsksForTheLanguageThenSettingsSkipIt() throws Exception
    {
        Phone phone = Phone.start(null);
        phone.waitMenu(2);
        assertEquals(6, phone.i("itemCount"));
        assertEquals(-1, phone.i("softLabel2"));
        // The index is the length of "English=", which is 8.
        phone.choose(0 + "English=".length());
        phone.waitMode(2);
        phone.press(Phone.DOWN);
        phone.waitMenu(0);
        assertEquals(7, phone.i("itemCount"));

        phone = Phone.start(phone);
        phone.waitMode(2);
        assertFalse(phone.z("newRecordStore"));
        phone.stop();
    }
}
