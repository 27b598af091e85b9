/*
 * Plays matches through the keys of one phone, started at the main menu for the whole class, and
 * checks setup, turns and the rules for passes, offside, bookings and goals. Every test begins
 * with Phone.mainMenu or Phone.arrange, which park the game loop and set the screen or board it
 * starts from. The helpers each drive one stage: placing a side, picking cards, a pass inside the
 * own half and a single step. The later tests lay out a board with arrange and check the cells
 * marked in moveMap and the fields a pass changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest
{
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.toMainMenu();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        phone.stop();
    }

    /**
     * Places the six players of the side to place: field players down column 2 (or 5) and the
     * keeper in the middle of its goal area, then confirms.
     */
    private static void placeSide() throws Exception
    {
        // With half 1 the field players go down column 5 and the keeper to column 7; with half 0,
        // column 2 and column 0. Cursor 3 is the one placement moves.
        int half = ((int[]) phone.get("teamHalf"))[phone.i("side")];
        int[] rows = {3, 2, 1, 4, 5};
        for (int n = 0; n < 5; n++)
        {
            phone.cursor(3, 2 + half * 3, rows[n]);
            phone.press(Phone.FIRE);
        }
        phone.cursor(3, half * 7, 3);
        phone.press(Phone.FIRE);
        // sideIndex counts the players placed, so all six must have been accepted before the last
        // FIRE.
        assertEquals(6, phone.i("sideIndex"));
        phone.press(Phone.FIRE);
    }

    private static void chooseCards() throws Exception
    {
        phone.waitMode(5);
        phone.press(Phone.FIRE, 7);
    }

    /**
     * Passes to a marked cell well inside the passer's own half, out of the opponents' reach.
     */
    private static void passWithinOwnHalf() throws Exception
    {
        phone.waitSubPhase(7, 2);
        // The two columns next to the keeper's column: 1 and 2 for half 0, 5 and 6 for half 1. The
        // first marked cell in row order is taken.
        int inner = ((int[]) phone.get("teamHalf"))[phone.i("side")] == 0 ? 1 : 5;
        for (int y = 0; y < 7; y++)
        {
            for (int x = inner; x < inner + 2; x++)
            {
                if (phone.marked(x, y))
                {
                    phone.fireAt(x, y);
                    assertEquals(x, phone.i("ballCol"));
                    assertEquals(y, phone.i("ballRow"));
                    return;
                }
            }
        }
        throw new AssertionError("no pass target");
    }

    /**
     * Steps a field player of the side to move, one not next to the ball, into a free cell.
     */
    private static void stepAnyone() throws Exception
    {
        phone.waitSubPhase(7, 0);
        int side = phone.i("side");
        for (int n = 0; n < 5; n++)
        {
            int[] at = phone.position(side, n);
            // Players next to the ball are skipped, because selecting one of those opens the
            // Pass/Step dialog of subphase 1 rather than subphase 3.
            if ((Math.abs(at[0] - phone.i("ballCol")) <= 1) && (Math.abs(at[1] - phone.i("ballRow")) <= 1))
            {
                continue;
            }
            for (int y = at[1] - 1; y <= at[1] + 1; y++)
            {
                // Columns are kept to 1 through 6, since placement refuses field players in
                // columns 0 and 7.
                for (int x = Math.max(1, at[0] - 1); x <= Math.min(6, at[0] + 1); x++)
                {
                    // The row range is checked first, so occupant is never read outside rows 0 to
                    // 6; -1 marks a free cell.
                    if ((y >= 0) && (y < 7) && (phone.occupant(x, y) == -1))
                    {
                        phone.fireAt(at[0], at[1]);
                        phone.waitSubPhase(7, 3);
                        phone.fireAt(x, y);
                        assertArrayEquals(new int[] {x, y}, phone.position(side, n));
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no step");
    }

    @Test
    public void onePlayerMatchFromTheMenuThroughTheComputersFirstTurn() throws Exception
    {
        phone.mainMenu();
        // Code 1 leads to menu 4 and code 14 to mode 4, where difficulty reads 1.
        phone.choose(1);
        phone.waitMenu(4);
        phone.choose(14);
        phone.waitMode(4);
        assertEquals(1, phone.i("difficulty"));
        // One RIGHT gives side 0 half 1 and the computer half 0, so placeSide later puts side 0's
        // keeper in column 7.
        phone.press(Phone.RIGHT);
        assertArrayEquals(new int[] {1, 0}, (int[]) phone.get("teamHalf"));
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        chooseCards();
        // The flag taken with RIGHT then FIRE is 1, and the computer's must differ from it.
        int[] flags = (int[]) phone.get("teamFlag");
        assertEquals(1, flags[0]);
        assertNotEquals(flags[0], flags[1]);
        phone.waitSubPhase(6, 1);
        phone.press(Phone.FIRE);
        phone.waitSubPhase(6, 2);
        assertEquals(0, phone.i("side"));
        placeSide();
        phone.waitMode(7);
        // Only when side 0 kicks off does the human move before the computer, its turn opening
        // with a caption that FIRE dismisses. Otherwise the computer moves first and the wait
        // below covers that move.
        if (phone.i("kickoffSide") == 0)
        {
            assertTrue(phone.z("captionActive"));
            phone.press(Phone.FIRE);
            passWithinOwnHalf();
            stepAnyone();
            assertEquals(1, phone.i("side"));
        }
        // moveCounts[1] reaching 1 means the computer has made one move, after which the turn is
        // back with side 0.
        Phone.waitFor("the computer's move", new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                return ((int[]) phone.get("moveCounts"))[1] == 1;
            }
        });
        assertEquals(0, phone.i("side"));
        assertEquals(7, phone.i("mode"));
    }

    @Test
    public void twoPlayerMatchSetUpByBothSidesThroughAMoveByEach() throws Exception
    {
        phone.mainMenu();
        phone.choose(2);
        phone.waitMode(4);
        // The first two FIRE presses pick side 0's flag and open side 1's choice in subphase 2,
        // with its cursor on that same flag.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.i("subPhase"));
        phone.press(Phone.FIRE);
        assertEquals("side 1 may not take side 0's flag", 2, phone.i("subPhase"));
        // One DOWN moves side 1's cursor to flag 6.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertArrayEquals(new int[] {0, 6}, (int[]) phone.get("teamFlag"));
        chooseCards();
        assertEquals(1, phone.i("side"));
        chooseCards();
        phone.waitSubPhase(6, 1);
        phone.press(Phone.FIRE);
        // kickoffSide is read after the FIRE in subphase 1; that side places first and moves
        // first.
        int first = phone.i("kickoffSide");
        phone.waitSubPhase(6, 2);
        assertEquals(first, phone.i("side"));
        placeSide();
        assertEquals(1 - first, phone.i("side"));
        placeSide();
        phone.waitMode(7);
        assertEquals(first, phone.i("side"));
        phone.press(Phone.FIRE);
        passWithinOwnHalf();
        stepAnyone();
        assertEquals(1 - first, phone.i("side"));
        assertTrue("the other side is told it is its turn", phone.z("captionActive"));
        phone.press(Phone.FIRE);
        stepAnyone();
        assertEquals(first, phone.i("side"));
        assertArrayEquals(new int[] {1, 1}, (int[]) phone.get("moveCounts"));
    }

    @Test
    public void placementKeepsFieldPlayersInTheirHalfAndTheKeeperInTheGoalArea() throws Exception
    {
        phone.mainMenu();
        // The loop is parked so the lineups can be written: side 0 gets cards 0 to 5, side 1 cards
        // 6 to 11, and no player stands on the board.
        phone.freeze();
        int[][] cards = (int[][]) phone.get("lineupCards");
        int[][] col = (int[][]) phone.get("cardCol");
        for (int n = 0; n < 12; n++)
        {
            cards[n / 6][n % 6] = n;
            col[n / 6][n % 6] = -1;
        }
        ((int[]) phone.get("teamHalf"))[0] = 0;
        ((int[]) phone.get("teamHalf"))[1] = 1;
        phone.set("twoPlayers", Boolean.TRUE);
        // startMatch is called directly, past the flag and card screens of the menu path.
        phone.call("startMatch", new Class[0], new Object[0]);
        phone.waitSubPhase(6, 1);
        phone.press(Phone.FIRE);
        phone.waitSubPhase(6, 2);
        int side = phone.i("side");
        int half = ((int[]) phone.get("teamHalf"))[side];
        int own = half * 7;
        int other = 7 - own;
        // Worked for half 0 (own 0, other 7): (7,0) lies in the far goal column, (4,3) in the
        // other half, and (0,2) and (0,4) in the keeper's column. For half 1 these columns become
        // 0, 3 and 7.
        int[][] refused = {{other, 0}, {own + (half == 0 ? 4 : -4), 3}, {own, 2}, {own, 4}};
        for (int[] cell : refused)
        {
            phone.cursor(3, cell[0], cell[1]);
            phone.press(Phone.FIRE);
            assertEquals("a field player on " + cell[0] + "," + cell[1], 0, phone.i("sideIndex"));
        }
        // Five field players go down column 3 (half 0) or column 4 (half 1), rows 0 to 4, each
        // accepted one raising sideIndex by one.
        for (int n = 0; n < 5; n++)
        {
            phone.cursor(3, own + (half == 0 ? 3 : -3), n);
            phone.press(Phone.FIRE);
            assertEquals(n + 1, phone.i("sideIndex"));
        }
        // FIRE on the first player's cell places nothing, so sideIndex is still 5 for the keeper
        // checks.
        phone.cursor(3, own + (half == 0 ? 3 : -3), 0);
        phone.press(Phone.FIRE);
        phone.cursor(3, own, 1);
        phone.press(Phone.FIRE);
        assertEquals("the keeper only in the goal area", 5, phone.i("sideIndex"));
        phone.cursor(3, own, 2);
        phone.press(Phone.FIRE);
        assertEquals(6, phone.i("sideIndex"));
        // SOFT2 takes back the last placement, freeing the keeper's cell and resetting its cardCol
        // to -1.
        phone.press(Phone.SOFT2);
        assertEquals(5, phone.i("sideIndex"));
        assertEquals(-1, phone.occupant(own, 2));
        assertEquals(-1, ((int[][]) phone.get("cardCol"))[side][5]);
    }

    @Test
    public void aPlayerWhoCanPassButNotStepGoesStraightToPassing() throws Exception
    {
        // Slot 0 at (0,0) has only the ball at (1,0) and slots 1 and 2 at (0,1) and (1,1) around
        // it, so it has no free cell to step to.
        phone.arrange(
                "0o......",
                "12......",
                "........",
                "5......f",
                "........",
                "......a.",
                "........");
        phone.fireAt(0, 0);
        // With no step possible, the dialog of subphase 1 is skipped.
        phone.waitSubPhase(7, 2);
        assertTrue(phone.marked(4, 0));
        // (1,0) is the ball's own cell; (4,0) lies further along row 0, past it.
        assertFalse(phone.marked(1, 0));
        phone.fireAt(4, 0);
        assertEquals(4, phone.i("ballCol"));
        assertEquals(1, ((int[]) phone.get("extras"))[3]);
    }

    @Test
    public void passesRunAlongLinesAndAreRelayedByTeammates() throws Exception
    {
        // Slot 0 at (2,3) stands next to the ball at (2,4), so selecting it opens the dialog of
        // subphase 1, where FIRE takes Pass.
        phone.arrange(
                "........",
                "........",
                "...a....",
                "5.0.1..f",
                "..o.....",
                "........",
                "........");
        phone.fireAt(2, 3);
        phone.waitSubPhase(7, 1);
        phone.press(Phone.FIRE);
        phone.waitSubPhase(7, 2);
        assertFalse("the ball's own cell", phone.marked(2, 4));
        assertTrue("the ray runs on over the ball", phone.marked(2, 5));
        // The diagonal up and to the right from (2,3) meets a at (3,2), which cuts the ray before
        // (5,0).
        assertFalse("an opponent blocks the ray", phone.marked(5, 0));
        assertFalse("a player's cell", phone.marked(7, 3));
        // (4,0) is on no open line from (2,3); it is reached from slot 1 at (4,3), straight up
        // column 4.
        assertTrue("relayed by the teammate", phone.marked(4, 0));
        // cellPaths is indexed by row, then column; bits 8 to 15 of each step hold the slot of a
        // player on the route, here passer 0, then relay 1.
        Integer[] route = ((Integer[][][]) phone.get("cellPaths"))[0][4];
        assertEquals(2, route.length);
        assertEquals(0, route[0].intValue() >> 8 & 0xFF);
        assertEquals(1, route[1].intValue() >> 8 & 0xFF);
        phone.fireAt(4, 0);
        assertEquals(4, phone.i("ballCol"));
        assertEquals(0, phone.i("ballRow"));
        assertEquals(20, phone.occupant(4, 0));
    }

    /**
     * Side 1's field players a, b and c stand in columns 2, 3 and 5. Side 0's slot 1 at (6,3) is
     * beyond all of them, and the pass from (4,3) to the goal cell (7,3) runs through it.
     */
    private static final String[] OFFSIDE = {
            "........",
            "...b....",
            "..a....f",
            "5...0.1.",
            "....o...",
            ".....c..",
            "........"};

    @Test
    public void aShotRelayedBeyondEveryOpposingFieldPlayerIsOffside() throws Exception
    {
        phone.arrange(OFFSIDE);
        phone.pass(4, 3, 7, 3);
        // The pass ends in subphase 5, with no goal counted.
        assertEquals(5, phone.i("subPhase"));
        assertEquals(0, ((int[]) phone.get("goalsCount"))[0]);
        phone.press(Phone.FIRE);
        assertEquals("the other side kicks off", 1, phone.i("side"));
        // Side 1 restarts with the ball on its slot 5, the keeper's cell.
        assertArrayEquals(phone.position(1, 5), new int[] {phone.i("ballCol"), phone.i("ballRow")});

        String[] level = OFFSIDE.clone();
        // With d at (6,0), an opposing field player stands level with slot 1 in column 6, so the
        // same pass scores.
        level[0] = "......d.";
        phone.arrange(level);
        phone.pass(4, 3, 7, 3);
        phone.waitMode(8);
        assertEquals(1, ((int[]) phone.get("goalsCount"))[0]);
    }

    /**
     * Slot 0 at (2,3) passes to (3,2), the cell just below slot 1 at (3,1). Slot 4 at (5,6) is
     * what the third case removes from the board.
     */
    private static final String[] BOOKING = {
            "........",
            "...1....",
            "........",
            "5.0....f",
            "..o.....",
            "....3...",
            ".2...4.."};

    /**
     * Passes from slot 0 to the cell beside slot 1, the last passer.
     */
    private static void passBesideTheLastPasser(int bookings) throws Exception
    {
        phone.set("lastPasser", Integer.valueOf(1));
        ((int[]) phone.get("bookingCount"))[0] = bookings;
        phone.pass(2, 3, 3, 2);
        phone.waitMode(8);
        phone.press(Phone.FIRE);
    }

    @Test
    public void aPassBesideTheLastPasserIsBookedAndTheThirdBookingSendsAPlayerOff() throws Exception
    {
        phone.arrange(BOOKING);
        // From no bookings, the pass is booked once and play goes on, with the ball where it
        // landed.
        passBesideTheLastPasser(0);
        phone.waitSubPhase(7, 0);
        assertEquals(1, ((int[]) phone.get("bookingCount"))[0]);
        assertEquals(3, phone.i("ballCol"));
        assertEquals(2, phone.i("ballRow"));

        phone.arrange(BOOKING);
        // Two earlier bookings make this the third, and play stops in subphase 8 for a player of
        // side 0 to be sent off.
        passBesideTheLastPasser(2);
        phone.waitSubPhase(7, 8);
        assertEquals("the ball stays", 2, phone.i("ballCol"));
        phone.press(Phone.SOFT2);
        phone.waitMenu(1);
        assertFalse("the pause menu stops the clock", phone.z("clockRunning"));
        phone.press(Phone.SOFT2);
        phone.waitSubPhase(7, 8);
        // The keeper at (0,3) cannot be picked; slot 1 at (3,1) can, which clears its position and
        // the booking count.
        phone.fireAt(0, 3);
        assertEquals("never the keeper", 8, phone.i("subPhase"));
        phone.fireAt(3, 1);
        assertEquals(0, phone.i("subPhase"));
        assertEquals(-1, ((int[][]) phone.get("cardCol"))[0][1]);
        // Row 3 of cardCol is the copy arrange makes of side 0's positions, and the sending-off
        // reaches it too.
        assertEquals("off after a goal too", -1, ((int[][]) phone.get("cardCol"))[3][1]);
        assertEquals(0, ((int[]) phone.get("bookingCount"))[0]);

        String[] oneOff = BOOKING.clone();
        // Without slot 4, side 0 is already a player short, so the third booking ends the match
        // instead.
        oneOff[6] = ".2......";
        phone.arrange(oneOff);
        passBesideTheLastPasser(2);
        phone.waitMode(8);
        assertEquals("a second sending-off ends the match", 3, phone.i("cutsceneKind"));
        phone.press(Phone.FIRE);
        phone.waitMenu(0);
    }

    @Test
    public void aGoalRestartsFromTheKickOffAndTwoGoalsEndTheMatch() throws Exception
    {
        // Slot 0 at (5,3) passes straight to (7,3), with no side 0 player beyond the opposing
        // field player a, so the pass scores.
        String[] board = {
                "........",
                "........",
                "..a....f",
                "5....0..",
                ".....o..",
                "........",
                "........"};
        for (int goals = 0; goals < 2; goals++)
        {
            phone.arrange(board);
            ((int[]) phone.get("goalsCount"))[0] = goals;
            phone.pass(5, 3, 7, 3);
            phone.waitMode(8);
            phone.press(Phone.FIRE);
            // After the goal cutscene, subphase 4 waits for a FIRE before the restart.
            phone.waitSubPhase(7, 4);
            phone.press(Phone.FIRE);
            if (goals == 0)
            {
                assertEquals("the side that conceded kicks off", 1, phone.i("side"));
                // The conceding side kicks off from (7,2), the cell of its keeper f.
                assertArrayEquals(new int[] {7, 2}, new int[] {phone.i("ballCol"), phone.i("ballRow")});
                assertEquals(1, ((int[]) phone.get("goalsCount"))[0]);
            }
        }
        phone.waitMode(8);
        assertEquals(3, phone.i("cutsceneKind"));
        phone.press(Phone.FIRE);
        phone.waitMenu(0);
    }
}
