/*
 * Checks that a match saved from the main menu comes back unchanged after a restart, and that
 * finishing the match removes the Continue entry. The test edits the board and the counters,
 * saves, takes a snapshot, restarts from the same phone, and requires an identical snapshot after
 * loading. It then plays the restored match to its end and checks that the main menu drops from 8
 * items to 7. snapshot turns the fields into one string, so a single equality covers the whole
 * state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SaveTest
{
    /**
     * The order here sets the order of the snapshot string, and any name added here joins the
     * restart comparison.
     */
    private static final String[] FIELDS = {"twoPlayers", "difficulty", "elapsedMs", "subPhase", "side", "sideIndex", "ballCol",
            "ballRow", "lastPasser", "teamFlag", "teamHalf", "moveCounts", "goalsCount", "bookingCount", "lineupCards"};

    /**
     * Arrays are printed by content, with deepToString for int[][] and toString for int[], so
     * equal states after a reload give equal strings even though the arrays are new objects.
     */
    private static String snapshot(Phone phone) throws Exception
    {
        StringBuilder b = new StringBuilder();
        for (String name : FIELDS)
        {
            Object value = phone.get(name);
            b.append(name).append('=').append(value instanceof int[][] ? Arrays.deepToString((int[][]) value)
                    : value instanceof int[] ? Arrays.toString((int[]) value) : String.valueOf(value)).append(' ');
        }
        int[][] col = (int[][]) phone.get("cardCol");
        int[][] row = (int[][]) phone.get("cardRow");
        // Only rows 0, 1, 3 and 4 of cardCol and cardRow are compared; row 2 is left out.
        for (int s : new int[] {0, 1, 3, 4})
        {
            b.append(Arrays.toString(col[s])).append(Arrays.toString(row[s]));
        }
        int[] extras = (int[]) phone.get("extras");
        // Adds entry 8 of xs and ys and entries 3 and 4 of extras, each after a label, so a
        // difference shows which value moved.
        return b.append(" cursor ").append(((int[]) phone.get("xs"))[8]).append(',').append(((int[]) phone.get("ys"))[8])
                .append(" played ").append(extras[3]).append(" cancel ").append(extras[4]).toString();
    }

    @Test
    public void aMatchLeftWithASaveContinuesAfterARestart() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        // The layout and the changed goal, booking, move and lastPasser values give the save
        // values a default start would not have, so a restore that lost them would change the
        // snapshot.
        phone.arrange(
                "...b....",
                "........",
                "..a....f",
                "5....0..",
                ".....o..",
                "...1..c.",
                "........");
        ((int[]) phone.get("goalsCount"))[0] = 1;
        ((int[]) phone.get("bookingCount"))[1] = 2;
        ((int[]) phone.get("moveCounts"))[0] = 3;
        phone.set("lastPasser", Integer.valueOf(13));
        phone.cursor(8, 3, 5);
        phone.press(Phone.SOFT2);
        phone.choose(8);
        phone.waitMode(10);
        phone.press(Phone.SOFT1);
        phone.waitMenu(0);
        // Eight items here against seven at the end; the extra item is the one the final checks
        // expect to be gone.
        assertEquals(8, phone.i("itemCount"));
        String saved = snapshot(phone);

        // Restarting from the earlier phone, rather than from null as for a first start, keeps
        // what was saved.
        phone = Phone.start(phone);
        phone.waitMode(2);
        phone.press(Phone.FIRE);
        phone.choose(3);
        phone.waitMode(7);
        assertEquals(saved, snapshot(phone));
        // Square (5, 3) must hold 0 and (5, 4) must hold 20 after loading.
        assertArrayEquals("the board is rebuilt", new int[] {0, 20}, new int[] {phone.occupant(5, 3), phone.occupant(5, 4)});
        assertTrue(phone.z("captionActive"));

        phone.press(Phone.FIRE);
        phone.pass(5, 3, 7, 3);
        phone.waitMode(8);
        phone.press(Phone.FIRE);
        phone.waitSubPhase(7, 4);
        phone.press(Phone.FIRE);
        phone.waitMode(8);
        phone.press(Phone.FIRE);
        phone.waitMenu(0);
        assertEquals("the end of the match removes Continue", 7, phone.i("itemCount"));
        assertFalse(Arrays.asList(phone.menuLabels()).contains("Continue match"));
        phone.stop();
    }
}
