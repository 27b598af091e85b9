/*
 * Checks that a chosen language's string table is loaded at once, stored and used again on the
 * next start, and that every table holds complete strings both fonts can draw. Each test starts
 * its own phone and stops it at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest
{
    private static final String LIST = "English=EN;Deutsch=DE;Fran\u00e7ais=FR;Italiano=IT;Espa\u00f1ol=ES;Portugu\u00eas=PT;";

    /**
     * Item code of a language in the language menu, taken as the offset of its two-letter code in
     * LIST: "FR" gives 31, just as "EN" gives the 8 that Phone.toMainMenu uses.
     */
    private static int codeOf(String language)
    {
        return LIST.indexOf(language + ";");
    }

    @Test
    public void aChosenLanguageIsLoadedSavedAndKeptAfterARestart() throws Exception
    {
        Phone phone = Phone.start(null);
        phone.waitMenu(2);
        phone.choose(codeOf("FR"));
        phone.waitMode(2);
        assertEquals("Appuyez sur une touche", ((String[]) phone.get("strings"))[41]);

        // Restarting with the old phone's store skips the language menu and opens on mode 2 with
        // French kept.
        phone = Phone.start(phone);
        phone.waitMode(2);
        assertEquals("FR", phone.get("language"));
        phone.press(Phone.FIRE);
        phone.waitMenu(0);
        phone.choose(5);
        phone.waitMenu(3);
        phone.choose(11);
        phone.waitMenu(2);
        phone.choose(codeOf("PT"));
        phone.waitMenu(3);
        // The new table is in place while the options menu is still open, before any restart.
        assertEquals("Op\u00e7\u00f5es", ((String[]) phone.get("strings"))[21]);

        phone = Phone.start(phone);
        phone.waitMode(2);
        assertEquals("Prime uma tecla", ((String[]) phone.get("strings"))[41]);
        phone.stop();
    }

    @Test
    public void everyTableHasEightyStringsThatBothFontsCanDraw() throws Exception
    {
        Phone phone = Phone.start(null);
        phone.waitMenu(2);
        BitmapFont[] fonts = {(BitmapFont) phone.get("largeFont"), (BitmapFont) phone.get("smallFont")};
        for (String language : new String[] {"EN", "DE", "FR", "IT", "ES", "PT"})
        {
            phone.canvas.loadStrings(language + ".dat");
            String[] strings = (String[]) phone.get("strings");
            assertEquals(language, 80, strings.length);
            for (String text : strings)
            {
                assertTrue(language, text.trim().length() > 0);
                for (char c : text.toCharArray())
                {
                    for (BitmapFont font : fonts)
                    {
                        // A space passes only while spaceWidth plus spacing is positive; a
                        // character that a font lacks has width 0.
                        assertTrue(language + " '" + c + "'", font.charWidth(c) > 0);
                    }
                }
            }
        }
        phone.stop();
    }
}
