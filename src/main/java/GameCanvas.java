/*
 * Runs a turn-based football board game on a MIDP canvas. run loops at a fixed rate and calls
 * update, which dispatches on mode to the splash, title, menu, flag and card choice, kick-off
 * placement, match, tutorial, cutscene and text-page handlers, then repaints when a handler asks.
 * The key callbacks only set held-key flags, which the handlers read and clear on the loop thread.
 * Handlers draw each screen's static part once into an off-screen buffer; paint copies it and adds
 * blinking cursors, captions, dialogs and soft-key labels. A match places two teams of six cards
 * on an 8 by 7 grid, finds pass targets by a chain search through team-mates, and lets the AI
 * choose kicks and steps by scoring cells, while settings and a saved match are kept as records 1
 * and 2 of one record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * run loops until exitRequested is set. keyPressed, keyReleased and paint are Canvas callbacks, so
 * the key flags, bufferImage and the screen fields are shared between those callbacks and the
 * loop.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * The language menu: entries "Name=CODE;", where CODE names the string table CODE.dat.
     */
    private static final String LANGUAGES = "English=EN;Deutsch=DE;Fran\u00e7ais=FR;Italiano=IT;Espa\u00f1ol=ES;Portugu\u00eas=PT;";

    /**
     * String table read by loadStrings from the file for the current language. UI texts are looked
     * up by index, so each language file must keep the same index order.
     */
    public String[] strings = null;
    /**
     * Resource of the looping track now playing, or null. playMusic compares against it to avoid
     * restarting the same loop, and stopMusic clears it.
     */
    public String currentMusic = null;

    /**
     * Current MIDI player. stopMusic releases it before a new one is created, so at most one is
     * kept here.
     */
    private Player player = null;
    /**
     * Stored in the settings record. Music is started only while it is true.
     */
    public boolean soundOn;
    private FootballMania midlet;
    private int width;
    private int height;
    /**
     * Height available above the soft-key label row. It equals height until startGame subtracts
     * the label font's height plus 2.
     */
    private int areaHeight;
    /**
     * What paint draws: 0 the current mode's screen, 1 the loading banner, 2 a black fill. Any
     * other value, such as the 3 set before a handler rebuilds the buffer for a new screen, makes
     * paint draw nothing.
     */
    private int screenState;
    /**
     * Selects both the update handler and the paint branch: 0 ends the app, 1 splash, 2 title, 3
     * menu, 4 flag choice, 5 card choice, 6 coin toss and kick-off placement, 7 match, 8 cutscene,
     * 9 tutorial, 10 text page.
     */
    private int mode;
    /**
     * Language code used to build the string file name, e.g. "DE" loads DE.dat; it is saved in the
     * settings record.
     */
    private String language = "EN";
    /**
     * Off-screen image holding the static part of the current screen. Handlers draw into it
     * through bufferGraphics, and paint copies it before adding the moving parts.
     */
    private Image bufferImage;
    private Image splashImage;
    private Image titleImage;
    private Image sideImage;
    private Image flagsImage;
    private Image miscImage;
    private Image headsImage;
    private Image selectImage;
    private Image linesImage;
    private Image tilesImage;
    private Image ingameImage;
    private Image cardImage;
    private Image arrowSolid;
    private Image arrowDashed;
    private Graphics bufferGraphics;
    /**
     * largeFont draws labels, lists and the HUD; smallFont draws titles in the header strip.
     */
    private BitmapFont largeFont;
    private BitmapFont smallFont;
    /**
     * Key codes of the two soft keys, read from the app properties with -6 and -7 as fallback.
     */
    private int softKey1Code;
    private int softKey2Code;
    /**
     * Set by showNotify and cleared by hideNotify; run skips repainting while it is false.
     */
    public boolean visible = false;
    /**
     * Set when quitting is confirmed on text page 0. run then leaves its loop, stops music and
     * notifies the midlet.
     */
    public boolean exitRequested = false;
    private Random random;
    private boolean moveHintsOn = true;
    /**
     * Set by openRecords when the store had to be built. The first run then opens the language
     * menu with the second soft key disabled, and picking a language leads on to the title.
     */
    public boolean newRecordStore;
    /**
     * Held-key flags set by keyPressed and cleared by keyReleased. Handlers also clear a flag once
     * they act on it, so a held key triggers one action instead of one per tick.
     */
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyFire;
    private boolean softKey1Held;
    private boolean softKey2Held;
    private boolean anyKeyHeld;
    /**
     * True from a key press until the next update starts; a release in that time is kept in
     * releasePending and acted on after the update, so a tap shorter than a tick is not lost.
     */
    private boolean pressUnread;
    private int releasePending;
    /**
     * String indices of the left and right soft-key labels drawn by paint; -1 draws no label.
     */
    private int softLabel1 = -1;
    private int softLabel2 = -1;
    /**
     * Fade state. On the splash fadeLevel is a grey level from 0 to 255; in the menu it is the
     * list width in 1/256 pixel units. fadePhase 0 grows, 1 shrinks and 2 holds; fadeTicks counts
     * the splash hold.
     */
    private int fadeTicks;
    private int fadePhase;
    private int fadeLevel;
    private int fadeStep;
    /**
     * Which list setMenu built: 0 main, 1 pause, 2 language, 3 options, 4 difficulty.
     */
    private byte menuType;
    /**
     * Labels and codes of up to ten entries. menuCodes are the action codes switched on in
     * activateMenuItem, except in the language menu, where they are string offsets.
     */
    private String[] menuLabels = new String[10];
    private byte[] menuCodes = new byte[10];
    /**
     * Full width of the list boxes, with a 10 px margin on each side.
     */
    private int listWidth;
    /**
     * Rows of 29 px (a 24 px box plus a 5 px gap) that fit between the header and the bottom
     * reserve.
     */
    private int visibleRows;
    private int itemCount;
    /**
     * First list entry shown. It is kept so that selectedItem stays between scrollTop and
     * scrollTop + visibleRows - 1.
     */
    private int scrollTop;
    private int selectedItem;
    /**
     * Y of the first list box, set by setMenu to centre the rows shown.
     */
    private int listTop;
    /**
     * Set before the closing animation. When the animation ends, true runs the selected entry and
     * false goes back.
     */
    private boolean menuAccepted;
    /**
     * Screen positions reused per mode and reset by each screen's layout. In the match xs[8],
     * ys[8] is the board cursor as column and row and xs[9], ys[9] the pass dialog; the cutscene
     * keeps 8.8 fixed-point sprite positions here.
     */
    private int[] xs = new int[10];
    private int[] ys = new int[10];
    /**
     * Small per-mode state. In the match extras[0] is the dialog choice, extras[1] the dialog
     * width, extras[2] whether a pass route is drawn, extras[3] that the side has passed this
     * turn, and extras[4] that a pass has been made since the kick-off.
     */
    private int[] extras = new int[5];
    /**
     * Step within the current mode. Its meaning differs per mode, and it is also saved with a
     * match.
     */
    private int subPhase;
    /**
     * Card (head picture) chosen for each team's six slots, -1 while empty. Slot 5 is the keeper,
     * which may only be placed in its goal column.
     */
    private int[][] lineupCards = new int[2][6];
    /**
     * Rows 0 and 1 hold the teams' board columns and rows, with column -1 for a card off the
     * board. Row 2 is a copy of the mover's team taken just before its last step, and rows 3 and 4
     * keep each team's kick-off formation for the restarts after a goal.
     */
    private int[][] cardCol = new int[5][6];
    private int[][] cardRow = new int[5][6];
    /**
     * Flag index from 0 to 23 for each team.
     */
    private int[] teamFlag = new int[2];
    /**
     * Half played by each side, 0 or 1; the side's keeper stands in column teamHalf * 7.
     */
    private int[] teamHalf = new int[2];
    /**
     * Steps taken per team since the last kick-off with a reset; the HUD shows the count of the
     * side to act.
     */
    private int[] moveCounts = new int[2];
    /**
     * Goals per team; two goals end the match.
     */
    private int[] goalsCount = new int[2];
    /**
     * Bookings per team. A third one sends off a card and resets the count.
     */
    private int[] bookingCount = new int[2];
    // -1 empty, 20 ball, otherwise team * 10 + player index
    private byte[][] occupancy = new byte[7][8];
    /**
     * Target scores for the AI, seeded from moveMap by copyMoveMap.
     */
    private byte[][] scoreMap = new byte[7][8];
    /**
     * Holds the scores of the best passer found so far while aiRankPasses scores the next card
     * into scoreMap.
     */
    private byte[][] scratchMap = new byte[7][8];
    /**
     * Cells allowed for the current action: placement, a single step or a pass target, depending
     * on which routine filled it last.
     */
    private boolean[][] moveMap = new boolean[7][8];
    /**
     * True for two human teams; otherwise team 1 is played by the AI and team 0 by the player.
     */
    private boolean twoPlayers;
    /**
     * True while the opponent's last step is highlighted and its moved card blinks.
     */
    private boolean showingLastMove;
    /**
     * True while the match clock runs; startClock and stopClock keep elapsedMs in step with it.
     */
    private boolean clockRunning;
    /**
     * Copy of the route of the latest pass, kept for the offside test and for drawing the last
     * move.
     */
    private Integer[] lastPassPath;
    /**
     * Set from the difficulty menu to 2, 1 or 0 and read by rollChance.
     */
    private byte difficulty;
    /**
     * Team to act, 0 or 1; in one-player games 0 is the human team.
     */
    private int side;
    /**
     * Slot of the selected card in the acting team, -1 for none. During card choice and placement
     * it counts the slots already filled.
     */
    private int sideIndex;
    /**
     * Team that kicks off next: first set by the coin toss, later the team that conceded or that
     * was not ruled offside.
     */
    private int kickoffSide;
    /**
     * Ball cell as column and row.
     */
    private int ballCol;
    private int ballRow;
    /**
     * Slot of the card that made the last step, -1 once the highlight is cleared.
     */
    private int lastMover;
    /**
     * side * 10 + slot of the last passer, or -1. A pass by the same team landing within one cell
     * of that card is booked.
     */
    private int lastPasser;
    /**
     * elapsedMs is the match time banked at the last stop, startMs when the clock last started,
     * and displayMs the time on screen, raised in whole-second jumps.
     */
    private long elapsedMs;
    private long displayMs;
    private long startMs;
    /**
     * Three AI kick-off formations as {column, row} for the team defending column 0; pickAiLineup
     * mirrors the columns for the other half. Entry 5 is the keeper in column 0.
     */
    private byte[][][] aiFormations = {{{1, 3}, {2, 1}, {2, 3}, {2, 5}, {3, 3}, {0, 3}},
            {{1, 2}, {1, 4}, {2, 1}, {2, 5}, {3, 3}, {0, 3}}, {{1, 2}, {1, 4}, {2, 3}, {3, 1}, {3, 5}, {0, 3}}};
    /**
     * Blink timer: frame counts ticks and frameToggle flips between 0 and 1 every eight ticks.
     */
    private byte frame;
    private byte frameToggle;
    /**
     * Top-left pixel of board cell (0, 0); cells are 28 px square.
     */
    private int boardX;
    private int boardY;
    /**
     * Target of a booked pass, kept while the booking cutscene runs and then kicked with force
     * from resumeMatch.
     */
    private int passX;
    private int passY;
    /**
     * Cell chosen by the AI or by the search helpers; findGoalCell, stepToward, pickCell and
     * findShooter all overwrite it.
     */
    private int targetCol;
    private int targetRow;
    // path steps per cell, each packed as direction | player << 8 | x << 16 | y << 24
    private Integer[][][] cellPaths = new Integer[7][8][];
    /**
     * Caption text. captionTimer is the ticks left, -1 keeps it until it is cleared, and
     * captionWidth is its pixel width, used for centring.
     */
    private String caption;
    private int captionTimer;
    private int captionWidth;
    /**
     * Set by showMessage. While true the match waits for Fire or the first soft key, with the
     * clock stopped.
     */
    private boolean captionActive = false;
    /**
     * Which text page is open and which soft keys it accepts; see openTextPage.
     */
    private int pageKind;
    private int pageSoftLabel1;
    private int pageSoftLabel2;
    /**
     * First visible line of a scrolling text, and the largest allowed value as returned by the
     * font's layout.
     */
    private int scrollIndex;
    private int scrollMax;
    private String pageTitle;
    /**
     * Tutorial round from 0 to 2 and the stage reached within it; the tutorial check methods
     * advance stage.
     */
    private int round;
    private int stage;
    /**
     * Mode to return to after the pause menu, a text page or a cutscene. It is -1 when a menu was
     * opened outside a match.
     */
    private int previousMode;
    /**
     * Tutorial hint text. While it is not null, play waits until the hint is dismissed.
     */
    private String bannerText;
    /**
     * Two tutorial layouts of twelve {column, row} entries: entries 0 to 5 are team 0's slots and
     * 6 to 11 team 1's.
     */
    private byte[][][] tutorialLayouts = {{{1, 3}, {2, 1}, {2, 3}, {2, 5}, {3, 3}, {0, 3}, {4, 3}, {5, 1}, {5, 5}, {6, 2}, {6, 4},
            {7, 3}}, {{1, 4}, {3, 3}, {3, 5}, {5, 1}, {5, 4}, {0, 3}, {1, 3}, {2, 2}, {4, 4}, {6, 2}, {6, 5}, {7, 3}}};
    private Image gaImage;
    private Image gaBody;
    private Image eaBody;
    /**
     * Crowd specks of the goal cutscene in 8.8 fixed point: 0 to 9 are small, 10 to 14 large.
     */
    private int[] crowdX = new int[15];
    private int[] crowdY = new int[15];
    /**
     * 0 goal, 1 booking, 2 sending-off, 3 end of match.
     */
    private int cutsceneKind;

    /**
     * Reads a big-endian short count and then that many strings with readUTF. strings is cleared
     * first, so a failed read leaves no half-old table; any failure calls showError.
     */
    public final void loadStrings(String resource)
    {
        DataInputStream s = null;
        strings = null;
        try
        {
            // A missing resource gives a null stream, so the first read throws and ends in the
            // catch.
            s = new DataInputStream(getClass().getResourceAsStream(resource));
            short count = s.readShort();
            this.strings = new String[count];
            for (int i = 0; i < count; i++)
            {
                this.strings[i] = s.readUTF();
            }
        } catch (Exception e)
        {
            showError();
        } finally
        {
            try
            {
                if (s != null)
                {
                    s.close();
                }
            } catch (Exception ignored)
            {
            }
        }
    }

    /**
     * A looping request for the track already looping is left alone, so screens may call this on
     * every entry. A one-shot clears currentMusic so the next looping request restarts. Volume 0
     * to 4 is scaled by 25 onto the VolumeControl range 0 to 100; each caller passes 3, i.e. level
     * 75. A failure leaves the game silent.
     */
    private final void playMusic(String resource, int volume, boolean loop)
    {
        if (loop)
        {
            if ((currentMusic != null) && (currentMusic.compareTo(resource) == 0))
            {
                return;
            }
        } else
        {
            currentMusic = null;
        }
        stopMusic();
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            // A loop count of -1 repeats without end.
            player.setLoopCount(loop ? -1 : 1);
            player.realize();
            try
            {
                // Volume control is optional; a player without one plays at its default level.
                VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                if (vc != null)
                {
                    vc.setLevel(volume * 25);
                }
            } catch (Exception ignored)
            {
            }
            player.prefetch();
            player.start();
            // Set only after start succeeds, so after a failed start the next request tries again.
            currentMusic = resource;
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Stops, deallocates and closes in that order, drops the player and clears currentMusic so the
     * next playMusic starts fresh.
     */
    private final void stopMusic()
    {
        if (player != null)
        {
            try
            {
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception ignored)
            {
            }
            player = null;
        }
        currentMusic = null;
    }

    /**
     * Builds the canvas and shows the splash. Strings of the default language are loaded first so
     * that showError has a text; the stored language is read later, in startGame.
     */
    public GameCanvas(FootballMania midlet)
    {
        this.midlet = midlet;
        loadStrings(new StringBuffer().append(language).append(".dat").toString());
        try
        {
            // A missing property gives null and parseInt then throws, so both codes fall back to
            // -6 and -7 together.
            softKey1Code = Integer.parseInt(midlet.getAppProperty("X-SoftKey1"));
            softKey2Code = Integer.parseInt(midlet.getAppProperty("X-SoftKey2"));
        } catch (Exception ignored)
        {
            softKey1Code = -6;
            softKey2Code = -7;
        }
        soundOn = true;
        // Full-screen mode is set before the size is read, so width and height cover the whole
        // display.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        areaHeight = height;
        showSplash();
    }

    /**
     * Shows a modal alert with string 79, then blocks the calling thread, polling every 50 ms
     * until Fire is seen, and calls the midlet's destroyApp. When called from update, the game
     * loop waits here.
     */
    private final void showError()
    {
        Alert alert = new Alert("Error", this.strings[79], null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        this.midlet.display.setCurrent(alert, this);
        while (!keyFire)
            try
            {
                Thread.sleep(50L);
            } catch (Exception ignored)
            {
            }

        midlet.destroyApp(true);
    }

    public void hideNotify()
    {
        visible = false;
    }

    public void showNotify()
    {
        visible = true;
    }

    /**
     * Each pass clears pressUnread, runs update, replays a release deferred by keyReleased,
     * repaints if visible and something changed, and sleeps so that a pass lasts about 62 ms,
     * roughly 16 per second. requestPaint carries over while hidden, so a change is painted once
     * the canvas is visible again.
     */
    public void run()
    {
        boolean requestPaint = true;

        while (!exitRequested)
        {
            long startTime = System.currentTimeMillis();
            pressUnread = false;
            // The non-short-circuit | makes update run even when a paint is already pending.
            requestPaint = (update() | requestPaint);
            // Applied after update so the handler saw the key as held for one tick; skipped if a
            // new press arrived in the meantime.
            if ((releasePending != 0) && (!pressUnread))
            {
                int keyCode = releasePending;
                releasePending = 0;
                keyReleased(keyCode);
            }
            if ((visible) && (requestPaint))
            {
                requestPaint = false;
                repaint();
                // serviceRepaints returns after paint has run, so the next update cannot change
                // the buffer during the copy.
                serviceRepaints();
            }
            // 10 ms is counted as overhead: e.g. 20 ms of work sleeps 62 - 30 = 32 ms, and 52 ms
            // of work or more skips the sleep.
            long elapsed = System.currentTimeMillis() - startTime + 10L;
            if (elapsed < 62L)
                try
                {
                    Thread.sleep(62L - elapsed);
                } catch (Exception ignored)
                {
                }

        }
        // Music is released before the midlet is notified.
        if (soundOn)
        {
            stopMusic();
        }
        midlet.notifyDestroyed();
    }

    /**
     * Makes sure store FBMData holds exactly two records, 1 for settings and 2 for the saved
     * match. Any other count, including -1 when the store cannot be opened, sets newRecordStore. A
     * store with the wrong records is deleted and recreated, and default settings and an empty
     * match are then added in that order so they receive IDs 1 and 2.
     */
    private final void openRecords()
    {
        newRecordStore = false;
        RecordStore recordStore = null;
        try
        {
            int recordCount = -1;
            try
            {
                // The store is created if absent, so a first run finds 0 records.
                recordStore = RecordStore.openRecordStore("FBMData", true);
                recordCount = recordStore.getNumRecords();
            } catch (Exception ignored)
            {
            }
            if (recordCount != 2)
            {
                newRecordStore = true;
                // An empty store needs no delete; a fresh store numbers its records from 1.
                if (recordCount != 0)
                {
                    if (recordStore != null)
                    {
                        recordStore.closeRecordStore();
                    }
                    RecordStore.deleteRecordStore("FBMData");
                    recordStore = RecordStore.openRecordStore("FBMData", true);
                }
                // Passing the open store makes both writers add records and leave the store open
                // for the finally block.
                writeSettings(recordStore, true);
                writeProgress(recordStore, true, true);
            }
        } catch (Exception e)
        {
            showError();
        } finally
        {
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                } catch (Exception ignored)
                {
                }
                recordStore = null;
            }
        }
    }

    /**
     * Record 1 holds moveHintsOn, then soundOn, then language as UTF; readSettings reads the same
     * order. add appends, otherwise record 1 is overwritten. A null store is opened here and
     * closed again; a store passed in is left open for the caller.
     */
    private final void writeSettings(RecordStore recordStore, boolean add)
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream out = null;
        boolean openedStore = false;
        try
        {
            byteStream = new ByteArrayOutputStream();
            out = new DataOutputStream(byteStream);
            if (recordStore == null)
            {
                openedStore = true;
                recordStore = RecordStore.openRecordStore("FBMData", false);
            }
            out.writeBoolean(moveHintsOn);
            out.writeBoolean(soundOn);
            out.writeUTF(language);
            byte[] data = byteStream.toByteArray();
            if (add)
            {
                recordStore.addRecord(data, 0, data.length);
            } else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e)
        {
            showError();
        } finally
        {
            if ((openedStore) && (recordStore != null))
            {
                try
                {
                    recordStore.closeRecordStore();
                } catch (Exception ignored)
                {
                }
                recordStore = null;
            }
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (Exception ignored)
                {
                }
                out = null;
            }
            if (byteStream != null)
            {
                try
                {
                    byteStream.close();
                } catch (Exception ignored)
                {
                }
                byteStream = null;
            }
        }
    }

    /**
     * Reads record 1 in the order writeSettings writes it: hints flag, sound flag, then the
     * language code. A missing or short record ends in showError.
     */
    private final void readSettings()
    {
        ByteArrayInputStream byteStream = null;
        DataInputStream in = null;
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("FBMData", false);
            // A missing record throws and ends in the catch.
            byte[] data = recordStore.getRecord(1);
            byteStream = new ByteArrayInputStream(data);
            in = new DataInputStream(byteStream);
            moveHintsOn = in.readBoolean();
            soundOn = in.readBoolean();
            language = in.readUTF();
        } catch (Exception e)
        {
            showError();
        } finally
        {
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                } catch (Exception ignored)
                {
                }
                recordStore = null;
            }
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (Exception ignored)
                {
                }
                in = null;
            }
            if (byteStream != null)
            {
                try
                {
                    byteStream.close();
                } catch (Exception ignored)
                {
                }
                byteStream = null;
            }
        }
    }

    /**
     * Record 2 holds the saved match. clear writes a single zero byte, which readProgress treats
     * as no save because it needs more than one byte; otherwise the match state is written in an
     * order that readProgress mirrors field by field. A null store is opened and closed here; add
     * appends, and otherwise record 2 is overwritten.
     */
    private final void writeProgress(RecordStore recordStore, boolean clear, boolean add)
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream out = null;
        boolean openedStore = false;
        try
        {
            byteStream = new ByteArrayOutputStream();
            out = new DataOutputStream(byteStream);
            if (recordStore == null)
            {
                openedStore = true;
                recordStore = RecordStore.openRecordStore("FBMData", false);
            }
            if (!clear)
            {
                out.writeBoolean(twoPlayers);
                out.writeByte(difficulty);
                out.writeLong(elapsedMs);
                out.writeInt(subPhase);
                out.writeInt(side);
                out.writeInt(sideIndex);
                out.writeInt(ballCol);
                out.writeInt(ballRow);
                out.writeInt(lastPasser);
                // The board cursor and the two pass flags are saved with the turn state.
                out.writeInt(xs[8]);
                out.writeInt(ys[8]);
                out.writeInt(extras[3]);
                out.writeInt(extras[4]);
                // The team fields are written again beside each of the six card indices, twelve
                // blocks in all; readProgress reads the same blocks back in the same order.
                for (int t = 0; t < 2; t++)
                    for (int i = 0; i < 6; i++)
                    {
                        out.writeInt(teamFlag[t]);
                        out.writeInt(teamHalf[t]);
                        out.writeInt(moveCounts[t]);
                        out.writeInt(goalsCount[t]);
                        out.writeInt(bookingCount[t]);
                        out.writeInt(lineupCards[t][i]);
                    }
                // Rows 0, 1, 3 and 4 are saved. Row 2 only holds the previous-move snapshot, and a
                // resumed match does not show it because startClockMatch(false) resets lastMover
                // to -1.
                for (int s = 0; s <= 4;)
                {
                    if (s != 2)
                        for (int i = 0; i < 6; i++)
                        {
                            out.writeInt(cardCol[s][i]);
                            out.writeInt(cardRow[s][i]);
                        }
                    s++;
                }
            } else
            {
                out.writeByte(0);
            }
            byte[] data = byteStream.toByteArray();
            if (add)
            {
                recordStore.addRecord(data, 0, data.length);
            } else
            {
                recordStore.setRecord(2, data, 0, data.length);
            }
        } catch (Exception e)
        {
            showError();
        } finally
        {
            if ((openedStore) && (recordStore != null))
            {
                try
                {
                    recordStore.closeRecordStore();
                } catch (Exception ignored)
                {
                }
                recordStore = null;
            }
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (Exception ignored)
                {
                }
                out = null;
            }
            if (byteStream != null)
            {
                try
                {
                    byteStream.close();
                } catch (Exception ignored)
                {
                }
                byteStream = null;
            }
        }
    }

    /**
     * Reports whether record 2 holds a saved match, i.e. more than one byte; with load it also
     * restores the fields in write order. The occupancy grid is not stored, and
     * startClockMatch(false) rebuilds it through resetBoard.
     */
    private final boolean readProgress(boolean load)
    {
        boolean hasProgress = false;
        ByteArrayInputStream byteStream = null;
        DataInputStream in = null;
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("FBMData", false);
            byte[] data = recordStore.getRecord(2);
            // A single byte is the cleared form written by writeProgress with clear set.
            if ((data != null) && (data.length > 1))
            {
                hasProgress = true;
                if (load)
                {
                    byteStream = new ByteArrayInputStream(data);
                    in = new DataInputStream(byteStream);
                    data = null;
                    twoPlayers = in.readBoolean();
                    difficulty = in.readByte();
                    elapsedMs = in.readLong();
                    subPhase = in.readInt();
                    side = in.readInt();
                    sideIndex = in.readInt();
                    ballCol = in.readInt();
                    ballRow = in.readInt();
                    lastPasser = in.readInt();
                    xs[8] = in.readInt();
                    ys[8] = in.readInt();
                    extras[3] = in.readInt();
                    extras[4] = in.readInt();
                    for (int t = 0; t < 2; t++)
                        for (int j = 0; j < 6; j++)
                        {
                            teamFlag[t] = in.readInt();
                            teamHalf[t] = in.readInt();
                            moveCounts[t] = in.readInt();
                            goalsCount[t] = in.readInt();
                            bookingCount[t] = in.readInt();
                            lineupCards[t][j] = in.readInt();
                        }
                    // Rows 0, 1, 3 and 4 are read back, matching the rows writeProgress saved; row
                    // 2 keeps whatever it held.
                    for (int s = 0; s <= 4;)
                    {
                        if (s != 2)
                            for (int j = 0; j < 6; j++)
                            {
                                cardCol[s][j] = in.readInt();
                                cardRow[s][j] = in.readInt();
                            }
                        s++;
                    }
                }
            }
        } catch (Exception e)
        {
            showError();
        } finally
        {
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                } catch (Exception ignored)
                {
                }
                recordStore = null;
            }
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (Exception ignored)
                {
                }
                in = null;
            }
            if (byteStream != null)
            {
                try
                {
                    byteStream.close();
                } catch (Exception ignored)
                {
                }
                byteStream = null;
            }
        }
        return hasProgress;
    }

    /**
     * Runs once the splash has faded out. It reads the stored settings unless the store was just
     * built, reloads the strings if the stored language differs, and creates the fonts and buffer.
     * It then derives the screen layout before showing the title or, on a first run, the language
     * menu.
     */
    private final void startGame()
    {
        openRecords();
        if (!newRecordStore)
        {
            String oldLang = language;
            readSettings();
            // The constructor loaded the default language, so a reload is needed only for a
            // different code.
            if (oldLang.compareTo(language) != 0)
            {
                loadStrings(new StringBuffer().append(language).append(".dat").toString());
            }
        }
        largeFont = createFont("/fstd", 0, 1, 4, -2, 0, 31);
        smallFont = createFont("/fcap", 1, 1, 6, -6, -2, 31);
        miscImage = loadImage(miscImage, "/misc.png");
        // The loading banner needs miscImage and smallFont, so both are created before it is
        // shown.
        showLoading();
        random = new Random(System.currentTimeMillis());
        bufferImage = Image.createImage(width, height);
        bufferGraphics = bufferImage.getGraphics();
        // Centres the 226 px board (8 cells of 28 px plus 2); e.g. width 240 gives 7. On narrower
        // screens the value is negative and the board is cropped at both sides.
        boardX = (width - 226 >> 1);
        boardY = 47;
        listWidth = width - 20;
        // Leaves room below for the soft-key labels.
        areaHeight = height - largeFont.charHeight - 2;
        // Rows that fit between the 37 px header and a 44 px bottom reserve, with the last row's 5
        // px gap counted as spare; e.g. areaHeight 196 gives 120 / 29 = 4 rows.
        visibleRows = (areaHeight - 37 - 44 + 5) / 29;
        if (!newRecordStore)
        {
            showTitle();
        } else
        {
            setMenu((byte) 2, 0);
        }
    }

    /**
     * Draws the loading banner at once with serviceRepaints, before the slow image loading that
     * follows in the callers.
     */
    private final void showLoading()
    {
        screenState = 1;
        repaint();
        serviceRepaints();
    }

    /**
     * Clears the held flags, including anyKeyHeld, which keyReleased does not clear.
     */
    private final void resetKeys()
    {
        softKey1Held = softKey2Held = keyFire = keyLeft = keyRight = keyUp = keyDown = anyKeyHeld = false;
    }

    /**
     * Code 0 is ignored. Besides the mapped flag, anyKeyHeld lets the title react to any key, and
     * pressUnread protects a release that comes before the next update.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyCode == 0)
        {
            return;
        }
        anyKeyHeld = true;
        pressUnread = true;
        // Soft keys are checked first, then digit keys 2, 8, 4, 6 and 5, and finally the game
        // actions UP, DOWN, LEFT, RIGHT and FIRE.
        if (keyCode == softKey1Code)
        {
            softKey1Held = true;
        } else if (keyCode == softKey2Code)
        {
            softKey2Held = true;
        } else if (keyCode == KEY_NUM2)
        {
            keyUp = true;
        } else if (keyCode == KEY_NUM8)
        {
            keyDown = true;
        } else if (keyCode == KEY_NUM4)
        {
            keyLeft = true;
        } else if (keyCode == KEY_NUM6)
        {
            keyRight = true;
        } else if (keyCode == KEY_NUM5)
        {
            keyFire = true;
        } else
        {
            // getGameAction maps other keys, such as a joystick, onto the same five flags.
            int key = getGameAction(keyCode);
            if (key == UP)
            {
                keyUp = true;
            } else if (key == DOWN)
            {
                keyDown = true;
            } else if (key == LEFT)
            {
                keyLeft = true;
            } else if (key == RIGHT)
            {
                keyRight = true;
            } else if (key == FIRE)
            {
                keyFire = true;
            }
        }
    }

    /**
     * Mirrors keyPressed. While the press has not yet been seen by an update, the release is
     * parked in releasePending for run to replay; only the latest such release is kept.
     */
    public final void keyReleased(int keyCode)
    {
        if (keyCode == 0)
        {
            return;
        }
        if (pressUnread)
        {
            releasePending = keyCode;
            return;
        }
        if (keyCode == softKey1Code)
        {
            softKey1Held = false;
        } else if (keyCode == softKey2Code)
        {
            softKey2Held = false;
        } else if (keyCode == KEY_NUM2)
        {
            keyUp = false;
        } else if (keyCode == KEY_NUM8)
        {
            keyDown = false;
        } else if (keyCode == KEY_NUM4)
        {
            keyLeft = false;
        } else if (keyCode == KEY_NUM6)
        {
            keyRight = false;
        } else if (keyCode == KEY_NUM5)
        {
            keyFire = false;
        } else
        {
            int key = getGameAction(keyCode);
            if (key == UP)
            {
                keyUp = false;
            } else if (key == DOWN)
            {
                keyDown = false;
            } else if (key == LEFT)
            {
                keyLeft = false;
            } else if (key == RIGHT)
            {
                keyRight = false;
            } else if (key == FIRE)
            {
                keyFire = false;
            }
        }
    }

    /**
     * Stores the string indices of paint's corner labels; -1 hides a label.
     */
    private final void setSoftKeys(int soft1, int soft2)
    {
        softLabel1 = soft1;
        softLabel2 = soft2;
    }

    /**
     * Draws by screenState and then by mode. Mode screens first copy the buffer and add their
     * moving parts, and the soft-key labels are drawn last, over everything, in the bottom
     * corners.
     */
    public final void paint(Graphics g)
    {
        switch (screenState)
        {
            case 0:
                switch (mode)
                {
                    case 1:
                        // Splash background at the current grey level, with the logo centred.
                        g.setColor(fadeLevel, fadeLevel, fadeLevel);
                        g.fillRect(0, 0, width, height);
                        g.drawImage(splashImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 2:
                        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // The prompt strip below the title picture blinks with frameToggle.
                        if (frameToggle == 0)
                        {
                            tileImage(g, miscImage, 0, height - 37 - 5, width, 0, 0, 24, 37, 30, 24);
                            smallFont.drawString(g, width >> 1, height - 37 - 5 + 1 + (34 - smallFont.charHeight >> 1), (byte) 2, strings[41]);
                        }
                        break;
                    case 3:
                        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawMenuList(g);
                        break;
                    case 4:
                        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // Blinking marker over the half of the side picture chosen by the current
                        // team; each half is 37 px wide.
                        drawRegion(g, selectImage, 148 + (frameToggle * 15), 35, 15, 15, xs[0] + (teamHalf[side] * 37) + 11,
                                ys[0] + 18);
                        // While flags are chosen, a yellow frame marks the flag under the cursor
                        // and that flag is previewed in the current team's slot.
                        if ((subPhase == 1) || (subPhase == 2))
                        {
                            g.setClip(0, 0, width, height);
                            g.setColor(16776976);
                            g.drawRect(xs[4], ys[4], 18, 13);
                            drawFlag(g, xs[1 + teamHalf[side]], ys[1 + teamHalf[side]], extras[0]);
                        }
                        break;
                    case 5:
                        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // While slots remain, the next lineup slot blinks, the card under the
                        // cursor is framed, and a taken card gets the overlay.
                        if (sideIndex < 6)
                        {
                            if (frameToggle == 0)
                            {
                                drawSlot(g, xs[0] + (sideIndex % 3 * 37), ys[0] + (sideIndex / 3 * 37), sideIndex < 5 ? 0 : 1, true, -1);
                            }
                            drawSlot(g, xs[4], ys[4], 3, false, extras[0]);
                            if (extras[2] != 0)
                            {
                                drawRegion(g, selectImage, 68, 35, 34, 34, xs[4], ys[4]);
                            }
                        }
                        // Scroll arrows for the pool, which shows 8 of the 24 cards from offset
                        // extras[1]; the offset runs from 0 to 16 in steps of 2.
                        if (extras[1] > 0)
                        {
                            drawRegion(g, selectImage, 102, 35, 23, 21, xs[2], ys[2]);
                        }
                        if (extras[1] < 16)
                        {
                            drawRegion(g, selectImage, 125, 35, 23, 21, xs[3], ys[3]);
                        }
                        break;
                    case 6:
                        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        switch (subPhase)
                        {
                            case 0:
                            case 1:
                            {
                                // Toss frame extras[1] mod 16 from a sheet of 8 columns by 2 rows
                                // of 20 by 32 px frames; e.g. 13 is column 5 of row 1.
                                int i = extras[1] % 16;
                                int col = i % 8;
                                int row = i / 8;
                                drawRegion(g, cardImage, col * 20, row * 32, 20, 32, xs[0], ys[0]);
                                break;
                            }
                            case 2:
                                // During placement the next card to place blinks in the header and
                                // the board cursor is drawn.
                                if (sideIndex < 6)
                                {
                                    if (frameToggle == 0)
                                    {
                                        drawSlot(g, xs[2], ys[2], sideIndex < 5 ? 0 : 1, true, lineupCards[side][sideIndex]);
                                    }
                                    drawCursor(g, xs[3], ys[3]);
                                }
                                break;
                            default:
                                break;
                        }
                        if (captionTimer != 0)
                        {
                            drawCaption(g);
                        }
                        break;
                    case 7:
                    case 9:
                        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawTimer(g);
                        switch (subPhase)
                        {
                            case 0:
                            case 2:
                            case 3:
                            case 8:
                                // The opponent's moved card is left out of the buffer and drawn
                                // here only on toggle 0, so it blinks at its new cell.
                                if ((showingLastMove) && (frameToggle == 0))
                                {
                                    int t = side == 0 ? 1 : 0;
                                    drawPlayerCard(g, lineupCards[t][lastMover], cardCol[t][lastMover], cardRow[t][lastMover],
                                            teamHalf[t]);
                                }
                                // The cursor is hidden while the AI acts.
                                if ((twoPlayers) || (side == 0))
                                {
                                    drawCursor(g, xs[8], ys[8]);
                                }
                                break;
                            case 1:
                            {
                                int x = xs[9];
                                int y = ys[9];
                                for (int i = 0; i < 2; i++)
                                {
                                    // Pass-or-move dialog. Option extras[0] uses the highlighted
                                    // strip, and extras[1] is the box width from
                                    // layoutPassDialog.
                                    tileImage(g, ingameImage, x, y, extras[1], 55 + (i == extras[0] ? 12 : 0), 58, 3, 19, 6, 3);
                                    largeFont.drawString(g, x + (extras[1] >> 1), y + (17 - largeFont.charHeight >> 1), (byte) 2, strings[50 + i]);
                                    y += 17;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // A tutorial hint takes the caption's place: a filled box with a two-pixel
                        // bevel, sized to the font's visible lines and centred on the text area
                        // that starts at y 59.
                        if ((mode == 9) && (bannerText != null))
                        {
                            g.setClip(0, 0, width, height);
                            g.setColor(35039);
                            int h = largeFont.visibleLines * (largeFont.charHeight + largeFont.lineSpacing) - largeFont.lineSpacing;
                            // 22 px of padding leaves room for the scroll arrows when the hint
                            // scrolls; otherwise 5 px.
                            int p = scrollMax > 0 ? 22 : 5;
                            int y = 59 + (largeFont.textAreaHeight - h >> 1) - p;
                            g.fillRect(5, y, width - 10, h + (p << 1));
                            g.setColor(28340);
                            g.drawLine(5, y + h + (p << 1) - 1, width - 5 - 1, y + h + (p << 1) - 1);
                            g.drawLine(5, y + h + (p << 1) - 2, width - 5 - 1, y + h + (p << 1) - 2);
                            g.drawLine(width - 5 - 1, y, width - 5 - 1, y + h + (p << 1) - 1);
                            g.drawLine(width - 5 - 2, y, width - 5 - 2, y + h + (p << 1) - 1);
                            g.setColor(40191);
                            g.drawLine(5, y, width - 5 - 1, y);
                            g.drawLine(5, y + 1, width - 5 - 2, y + 1);
                            g.drawLine(5, y, 5, y + h + (p << 1) - 1);
                            g.drawLine(6, y, 6, y + h + (p << 1) - 2);
                            // drawText returns the y where the text starts, which is used to place
                            // the scroll arrows.
                            int textY = largeFont.drawText(g, scrollIndex, 10, 59);
                            if (scrollIndex > 0)
                            {
                                drawRegion(g, miscImage, 0, 85, 39, 12, width - 39 >> 1, textY - 5 - 12);
                            }
                            if (scrollIndex < scrollMax)
                            {
                                drawRegion(g, miscImage, 39, 85, 39, 12, width - 39 >> 1, textY + largeFont.visibleLines
                                        * (largeFont.charHeight + largeFont.lineSpacing) - largeFont.lineSpacing + 5);
                            }
                        } else if (captionTimer != 0)
                        {
                            drawCaption(g);
                        }
                        break;
                    case 8:
                        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawCutscene(g);
                        break;
                    case 10:
                    {
                        // Text pages draw straight to the display without the buffer: gradient,
                        // header strip with title, then the scrolled text.
                        fillGradient(g, 0, 0, width, height, 11468544, 534528);
                        tileImage(g, miscImage, 0, 0, width, 0, 0, 24, 37, 30, 24);
                        smallFont.drawString(g, width >> 1, 1 + (34 - smallFont.charHeight >> 1), (byte) 2, pageTitle);
                        int y = largeFont.drawText(g, scrollIndex, 10, 59);
                        if (scrollIndex > 0)
                        {
                            drawRegion(g, miscImage, 0, 85, 39, 12, width - 39 >> 1, y - 5 - 12);
                        }
                        if (scrollIndex < scrollMax)
                        {
                            drawRegion(g, miscImage, 39, 85, 39, 12, width - 39 >> 1, y + largeFont.visibleLines
                                    * (largeFont.charHeight + largeFont.lineSpacing) - largeFont.lineSpacing + 5);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Labels are drawn on every mode screen, on top of the rest.
                if (softLabel1 != -1)
                {
                    largeFont.drawString(g, 2, height - largeFont.charHeight - 1, (byte) 0, strings[softLabel1]);
                }
                if (softLabel2 != -1)
                {
                    largeFont.drawString(g, width - 2, height - largeFont.charHeight - 1, (byte) 1, strings[softLabel2]);
                }
                break;
            case 1:
            {
                // Loading screen: a black fill with a header strip centred vertically; the strip
                // is drawn once miscImage is loaded.
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                int y = height - 37 >> 1;
                if (miscImage != null)
                {
                    tileImage(g, miscImage, 0, y, width, 0, 0, 24, 37, 30, 24);
                }
                smallFont.drawString(g, width >> 1, y + 1 + (34 - smallFont.charHeight >> 1), (byte) 2, strings[15]);
                break;
            }
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the clock under the time label of the HUD. paint calls it each frame, so the buffer
     * keeps only the label.
     */
    private final void drawTimer(Graphics g)
    {
        largeFont.drawString(g, xs[7], ys[7] + largeFont.charHeight + largeFont.lineSpacing, (byte) 2, formatTime(displayMs));
    }

    /**
     * Caption strip at least two thirds of the screen wide, or the text width plus 20 px if that
     * is wider. A passive caption sits at y 42 below the header; a message waiting for a key
     * (captionActive) sits over the board at boardY + 88. The strip's source column follows the
     * current side's half.
     */
    private final void drawCaption(Graphics g)
    {
        int captionMaxW = Math.max(width * 2 / 3, captionWidth + 20);
        int y;
        if (!captionActive)
        {
            y = 42;
        } else
        {
            y = boardY + 88;
        }
        tileImage(g, miscImage, width - captionMaxW >> 1, y, captionMaxW, 78 + teamHalf[side] * 18, 0, 1, 22, 15, 2);
        largeFont.drawString(g, width - captionWidth >> 1, y + (22 - largeFont.charHeight >> 1) + 1, (byte) 0, caption);
    }

    /**
     * Blits the w by h sub-rectangle at (x, y) of img to (toX, toY) by clipping to the target and
     * offsetting the whole image. The clip stays set afterwards, so later drawing must set its own
     * clip, as drawGrid and drawFlag do.
     */
    public final void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int toX, int toY)
    {
        g.setClip(toX, toY, w, h);
        g.drawImage(img, toX - x, toY - y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 25 px frame inset 2 px in a 28 px cell. frameToggle selects one of two frames 25 px apart in
     * the source, which makes it blink.
     */
    private final void drawCursor(Graphics g, int col, int row)
    {
        drawRegion(g, ingameImage, 30, 58 + frameToggle * 25, 25, 25, boardX + col * 28 + 2, boardY + row * 28 + 2);
    }

    /**
     * Head picture from row colorIndex + 1 of the sheet (row 0 holds the plain heads used on
     * selection screens), placed 1 px up and left so the 30 px card overlaps its 28 px cell
     * evenly.
     */
    private final void drawPlayerCard(Graphics g, int head, int col, int row, int colorIndex)
    {
        drawRegion(g, headsImage, 30 * head, (colorIndex + 1) * 30, 30, 30, boardX + col * 28 - 1, boardY + row * 28 - 1);
    }

    /**
     * Returns img unchanged when it is already loaded, so screens call this on every entry and
     * only missing images are read; setting a field to null lets it be loaded again later. A
     * failure calls showError.
     */
    private final Image loadImage(Image img, String resource)
    {
        if (img != null)
        {
            return img;
        }
        Image image;
        try
        {
            image = Image.createImage(resource);
        } catch (Throwable e)
        {
            showError();
            image = null;
        }
        return image;
    }

    /**
     * Passes the glyph settings through as bytes; a failure calls showError and returns null.
     */
    private final BitmapFont createFont(String resource, int capitals, int lineSpacing, int spaceWidth, int glyphTop, int spacing, int lineCharacters)
    {
        BitmapFont font;
        try
        {
            font = new BitmapFont(this, resource, (byte) capitals, (byte) lineSpacing, (byte) spaceWidth, (byte) glyphTop, (byte) spacing,
                    (byte) lineCharacters);
        } catch (Throwable e)
        {
            showError();
            font = null;
        }
        return font;
    }

    /**
     * Returns whether the screen needs a repaint. A Throwable from a handler goes to showError,
     * which holds the loop until Fire.
     */
    public final boolean update()
    {
        try
        {
            switch (mode)
            {
                case 0:
                    midlet.destroyApp(true);
                    return false;
                case 1:
                    return updateSplash();
                case 2:
                    return updateTitle();
                case 3:
                    return updateMenu();
                case 4:
                    return updateFlagSelect();
                case 5:
                    return updateTeamSelect();
                case 6:
                    return updateKickoff();
                case 7:
                    return updateInGame();
                case 8:
                    return updateCutscene();
                case 9:
                    return updateTutorial();
                case 10:
                    return updateTextPage();
            }
            return false;
        } catch (Throwable e)
        {
            showError();
        }
        return false;
    }

    /**
     * Starts a fade from black in steps of 7. The grey reaches 255 on the 37th tick, holds for 30
     * ticks and fades out at the same rate, about 104 ticks or 6.4 s at 62 ms each.
     */
    private final void showSplash()
    {
        fadeLevel = 0;
        fadeStep = 7;
        fadePhase = 0;
        splashImage = loadImage(splashImage, "/fdg.png");
        mode = 1;
        screenState = 0;
    }

    /**
     * Phase 0 fades in, phase 2 holds (the code after the switch) and phase 1 fades out. The hold
     * returns false because nothing changes on screen until the fade out starts.
     */
    private final boolean updateSplash()
    {
        switch (fadePhase)
        {
            case 0:
                // 7 per tick passes 255 on the 37th tick and is clamped to 255.
                fadeLevel += fadeStep;
                if (fadeLevel >= 255)
                {
                    fadePhase = 2;
                    fadeLevel = 255;
                    fadeTicks = 0;
                }
                return true;
            case 1:
                fadeLevel -= fadeStep;
                if (fadeLevel <= 0)
                {
                    // Black is painted while startGame loads, and the splash image is released.
                    screenState = 2;
                    splashImage = null;
                    startGame();
                }
                return true;
        }
        if (++fadeTicks >= 30)
        {
            fadePhase = 1;
        }
        return false;
    }

    /**
     * Title screen with looping title music. anyKeyHeld is cleared so that a key pressed during
     * the splash does not skip it.
     */
    private final void showTitle()
    {
        titleImage = loadImage(titleImage, "/title.png");
        setSoftKeys(-1, -1);
        anyKeyHeld = false;
        if (soundOn)
        {
            playMusic("/title.mid", 3, true);
        }
        mode = 2;
        screenState = 0;
    }

    /**
     * Any key opens the main menu; resetKeys drops that press so the menu does not act on it.
     */
    private final boolean updateTitle()
    {
        boolean requestPaint = updateSoftFrame();
        if (anyKeyHeld)
        {
            resetKeys();
            screenState = 3;
            titleImage = null;
            setMenu((byte) 0, 0);
            return true;
        }
        return requestPaint;
    }

    /**
     * Builds the list for menu type newMenu into menuLabels and menuCodes, draws its background
     * and title into the buffer and starts the opening animation. current >= 0 selects that row; a
     * negative value -c selects the row whose code is c, or row 0 if none has it, which lets
     * callers return to the entry they came from, e.g. -11 selects the language entry of the
     * options menu.
     */
    private final void setMenu(byte newMenu, int current)
    {
        miscImage = loadImage(miscImage, "/misc.png");
        menuType = newMenu;
        selectedItem = current;
        int itemCount = 0;
        String title = null;
        switch (menuType)
        {
            case 0:
                menuLabels[itemCount] = strings[16];
                menuCodes[itemCount++] = 9;
                menuLabels[itemCount] = strings[17];
                menuCodes[itemCount++] = 1;
                menuLabels[itemCount] = strings[18];
                menuCodes[itemCount++] = 2;
                // The entry that continues a match appears only when record 2 holds a save.
                if (readProgress(false))
                {
                    menuLabels[itemCount] = strings[19];
                    menuCodes[itemCount++] = 3;
                }
                menuLabels[itemCount] = strings[20];
                menuCodes[itemCount++] = 4;
                menuLabels[itemCount] = strings[21];
                menuCodes[itemCount++] = 5;
                menuLabels[itemCount] = strings[22];
                menuCodes[itemCount++] = 6;
                menuLabels[itemCount] = strings[23];
                menuCodes[itemCount++] = 7;
                title = strings[12];
                // Menus opened outside a match reset previousMode, so the options menu treats the
                // game as not in a match.
                previousMode = -1;
                if (soundOn)
                {
                    playMusic("/title.mid", 3, true);
                }
                break;
            case 1:
                menuLabels[itemCount] = strings[21];
                menuCodes[itemCount++] = 5;
                menuLabels[itemCount] = strings[24];
                menuCodes[itemCount++] = 8;
                title = strings[13];
                break;
            case 2:
            {
                // Each item code holds the offset of its language code in LANGUAGES.
                int languages = 0;
                int idx;
                // Counts the entries by their ';' terminators.
                for (int i = 0; ((idx = LANGUAGES.indexOf(';', i)) != -1); i = idx + 1)
                {
                    languages++;
                }
                int j = 0;
                for (int i = 0; i < languages; i++)
                {
                    idx = LANGUAGES.indexOf('=', j);
                    menuLabels[itemCount] = LANGUAGES.substring(j, idx);
                    int codeStart = idx + 1;
                    // The offset is stored as a byte, so each language code must start below
                    // offset 128 in LANGUAGES.
                    menuCodes[itemCount++] = ((byte) codeStart);
                    int codeEnd = LANGUAGES.indexOf(';', codeStart);
                    if (language.compareTo(LANGUAGES.substring(codeStart, codeEnd)) == 0)
                    {
                        // Preselects the current language.
                        selectedItem = i;
                    }
                    j = codeEnd + 1;
                }
                title = strings[26];
                break;
            }
            case 3:
                // Toggle entries show their label followed by the on or off text, string 31 or 32.
                menuLabels[itemCount] = new StringBuffer().append(strings[27]).append(strings[moveHintsOn ? 31 : 32]).toString();
                menuCodes[itemCount++] = 12;
                menuLabels[itemCount] = new StringBuffer().append(strings[25]).append(strings[soundOn ? 31 : 32]).toString();
                menuCodes[itemCount++] = 10;
                menuLabels[itemCount] = strings[26];
                menuCodes[itemCount++] = 11;
                title = strings[21];
                break;
            case 4:
                menuLabels[itemCount] = strings[28];
                menuCodes[itemCount++] = 13;
                menuLabels[itemCount] = strings[29];
                menuCodes[itemCount++] = 14;
                menuLabels[itemCount] = strings[30];
                menuCodes[itemCount++] = 15;
                title = strings[14];
                previousMode = -1;
                if (soundOn)
                {
                    playMusic("/title.mid", 3, true);
                }
                break;
            default:
                break;
        }
        // The second soft key is disabled on the first-run language menu, so a language must be
        // picked.
        setSoftKeys(0, (newMenu == 2) && (newRecordStore) ? -1 : 1);
        this.itemCount = itemCount;
        scrollTop = 0;
        if (selectedItem < 0)
        {
            for (int i = 0; i < this.itemCount; i++)
            {
                if (menuCodes[i] == -selectedItem)
                {
                    selectedItem = i;
                    break;
                }
            }
            if (selectedItem < 0)
            {
                selectedItem = 0;
            }
        }
        // Centres the rows shown in the area between the header and the bottom reserve; e.g.
        // areaHeight 196 with 7 entries and 4 visible rows gives 59 + (196 - 37 - 44 - 116 + 5 >>
        // 1) = 61.
        listTop = 59 + (areaHeight - 37 - 44 - Math.min(visibleRows, this.itemCount) * 29 + 5 >> 1);
        // A current that is too large is clamped; then the window is moved so that the selection
        // is visible.
        if (selectedItem >= this.itemCount)
        {
            selectedItem = (this.itemCount - 1);
        }
        if (scrollTop > selectedItem)
        {
            scrollTop = selectedItem;
        }
        if (selectedItem >= scrollTop + visibleRows)
        {
            scrollTop = selectedItem - visibleRows + 1;
        }
        fillGradient(bufferGraphics, 0, 0, width, height, 11468544, 534528);
        tileImage(bufferGraphics, miscImage, 0, 0, width, 0, 0, 24, 37, 30, 24);
        smallFont.drawString(bufferGraphics, width >> 1, 1 + (34 - smallFont.charHeight >> 1), (byte) 2, title);
        fadePhase = 0;
        // 14848 is 58 px in 1/256 units, the narrowest box. fadeStep reaches full width in five
        // steps, e.g. listWidth 156 gives (39936 - 14848) / 5 = 5017.
        fadeLevel = 14848;
        fadeStep = (((listWidth << 8) - fadeLevel) / 5);
        mode = 3;
        screenState = 0;
    }

    /**
     * Phase 0 widens the boxes each tick until they are full, phase 1 narrows them and then runs
     * or leaves the menu, and phase 2 handles keys. Up and Down wrap round the list and keep the
     * selection inside the scrolled window.
     */
    private final boolean updateMenu()
    {
        switch (fadePhase)
        {
            case 0:
                if (fadeLevel >= (listWidth << 8))
                {
                    // Leaves the width one step below full, so closing takes whole steps back to
                    // the 58 px start.
                    fadeLevel = ((listWidth << 8) - fadeStep);
                    fadePhase = 2;
                } else
                {
                    fadeLevel += fadeStep;
                }
                return true;
            case 1:
                if (fadeLevel <= 14848)
                {
                    fadePhase = 2;
                    // Blanks the screen while the next screen builds its buffer.
                    screenState = 3;
                    // menuAccepted true runs the selected item; false goes back.
                    if (menuAccepted)
                    {
                        return activateMenuItem();
                    }
                    return leaveMenu();
                }
                fadeLevel -= fadeStep;
                return true;
        }
        if (keyUp)
        {
            keyUp = false;
            if (selectedItem > 0)
            {
                selectedItem -= 1;
                if (selectedItem < scrollTop)
                {
                    scrollTop = selectedItem;
                }
            } else
            {
                // Up from the first entry wraps to the last and scrolls so it is visible.
                selectedItem = (itemCount - 1);
                if (selectedItem >= scrollTop + visibleRows)
                {
                    scrollTop = (selectedItem - visibleRows + 1);
                }
            }
            return true;
        }
        if (keyDown)
        {
            keyDown = false;
            if (selectedItem < itemCount - 1)
            {
                selectedItem += 1;
                if (selectedItem >= scrollTop + visibleRows)
                {
                    scrollTop = (selectedItem - visibleRows + 1);
                }
            } else
            {
                // Down from the last entry wraps to the first and scrolls back to the top.
                selectedItem = 0;
                scrollTop = 0;
            }
            return true;
        }
        if ((keyFire) || (softKey1Held))
        {
            softKey1Held = false;
            keyFire = false;
            // The sound and hints toggles act at once and keep the menu open, without the closing
            // animation.
            if ((menuType == 3) && ((menuCodes[selectedItem] == 12) || (menuCodes[selectedItem] == 10)))
            {
                return activateMenuItem();
            }
            setSoftKeys(-1, -1);
            menuAccepted = true;
            fadePhase = 1;
            return true;
        }
        // Going back is allowed only while a second label is shown.
        if ((softKey2Held) && (softLabel2 != -1))
        {
            softKey2Held = false;
            setSoftKeys(-1, -1);
            menuAccepted = false;
            fadePhase = 1;
            return true;
        }
        return false;
    }

    /**
     * Runs the selected entry. The language menu is handled by menu type because its codes are
     * string offsets, which could equal action codes; the other menus switch on the action code.
     */
    private final boolean activateMenuItem()
    {
        byte code = menuCodes[selectedItem];
        switch (menuType)
        {
            case 2:
                // The code is the offset of the language code in LANGUAGES; the code runs to the
                // next ';'.
                String newLang = LANGUAGES.substring(code, LANGUAGES.indexOf(';', code));
                if (newLang.compareTo(language) != 0)
                {
                    language = newLang;
                    loadStrings(new StringBuffer().append(language).append(".dat").toString());
                    // Overwrites record 1 so the choice survives a restart.
                    writeSettings(null, false);
                }
                if (!newRecordStore)
                {
                    // -11 returns to the options menu with the language entry selected.
                    setMenu((byte) 3, -11);
                } else
                {
                    // On a first run the title follows, and later menus show the second soft key
                    // again.
                    newRecordStore = false;
                    showTitle();
                }
                return true;
        }
        switch (code)
        {
            case 1:
                setMenu((byte) 4, 0);
                return true;
            case 2:
                if (soundOn)
                {
                    stopMusic();
                }
                showLoading();
                twoPlayers = true;
                // initFlagSelect(true) clears any earlier lineup.
                initFlagSelect(true);
                return true;
            case 3:
                if (soundOn)
                {
                    stopMusic();
                }
                showLoading();
                // Restores the saved fields and resumes the match without a new kick-off.
                readProgress(true);
                startClockMatch(false);
                return true;
            case 4:
                openTextPage(5);
                return true;
            case 5:
                setMenu((byte) 3, 0);
                return true;
            case 6:
                openTextPage(4);
                return true;
            case 7:
                openTextPage(0);
                return true;
            case 8:
                // From the pause menu; the tutorial has its own leave page 2, while a match uses
                // page 1, which saves.
                openTextPage(previousMode != 9 ? 1 : 2);
                return true;
            case 9:
                if (soundOn)
                {
                    stopMusic();
                }
                showLoading();
                startTutorial();
                if (soundOn)
                {
                    playMusic("/ingame.mid", 3, true);
                }
                return true;
            case 10:
                soundOn = !soundOn;
                if (soundOn)
                {
                    // Turning sound on picks the track of the screen the options were opened from;
                    // subPhase 8 of a match has its own track.
                    if ((previousMode != 7) && (previousMode != 9))
                    {
                        playMusic("/title.mid", 3, true);
                    } else
                    {
                        switch (subPhase)
                        {
                            case 8:
                                playMusic("/rc.mid", 3, true);
                                break;
                            default:
                                playMusic("/ingame.mid", 3, true);
                                break;
                        }
                    }
                } else
                {
                    stopMusic();
                }
                // The label is refreshed in place because the menu stays open.
                menuLabels[selectedItem] = new StringBuffer().append(strings[25]).append(strings[soundOn ? 31 : 32]).toString();
                writeSettings(null, false);
                return true;
            case 11:
                setMenu((byte) 2, 0);
                return true;
            case 12:
                moveHintsOn = !moveHintsOn;
                menuLabels[selectedItem] = new StringBuffer().append(strings[27]).append(strings[moveHintsOn ? 31 : 32]).toString();
                writeSettings(null, false);
                return true;
            case 13:
            case 14:
            case 15:
                if (soundOn)
                {
                    stopMusic();
                }
                showLoading();
                twoPlayers = false;
                switch (code)
                {
                    case 13:
                        // Codes 13, 14 and 15 set difficulty 2, 1 and 0.
                        difficulty = 2;
                        break;
                    case 14:
                        difficulty = 1;
                        break;
                    default:
                        difficulty = 0;
                        break;
                }
                initFlagSelect(true);
                return true;
        }
        return false;
    }

    /**
     * Handles the second soft key: the main menu returns to the title, the pause menu resumes the
     * match, the language menu returns to options, options returns to the menu it came from, and
     * the difficulty menu returns to the main menu.
     */
    private final boolean leaveMenu()
    {
        switch (menuType)
        {
            case 0:
                showTitle();
                return true;
            case 1:
                resumeMatch();
                return true;
            case 2:
                setMenu((byte) 3, -11);
                return true;
            case 3:
                if ((previousMode != 7) && (previousMode != 9))
                {
                    // -5 selects the options entry again.
                    setMenu((byte) 0, -5);
                } else
                {
                    setMenu((byte) 1, -5);
                }
                return true;
            case 4:
                // -1 selects the one-player entry again.
                setMenu((byte) 0, -1);
                return true;
        }
        return false;
    }

    /**
     * Draws the list boxes from scrollTop. While animating, only the empty boxes are drawn, at the
     * current width clamped between 58 and listWidth; the text and scroll arrows appear once the
     * width holds.
     */
    private final void drawMenuList(Graphics g)
    {
        int i = 0;
        int item = scrollTop;
        int boxWidth = listWidth;
        if (fadePhase != 2)
        {
            boxWidth = fadeLevel >> 8;
            if (boxWidth > listWidth)
            {
                boxWidth = listWidth;
            } else if (boxWidth < 58)
            {
                boxWidth = 58;
            }
        }
        int boxX = width - boxWidth >> 1;
        int boxY = listTop;
        // The up arrow appears when entries are hidden above the window.
        if ((item > 0) && (fadePhase == 2))
        {
            drawRegion(g, miscImage, 0, 85, 39, 12, width - 39 >> 1, boxY - 5 - 12);
        }
        while ((i < visibleRows) && (item < itemCount))
        {
            int x;
            int y;
            // The selected row uses the strip 24 px lower in the source image.
            if (item != selectedItem)
            {
                x = 0;
                y = 37;
            } else
            {
                x = 0;
                y = 61;
            }
            if (fadePhase != 2)
            {
                tileImage(g, miscImage, boxX, boxY, boxWidth, x, y, 37, 24, 56, 21);
            } else
            {
                tileImage(g, miscImage, boxX, boxY, boxWidth, x, y, 37, 24, 56, 21);
                largeFont.drawString(g, width >> 1, boxY + (24 - largeFont.charHeight >> 1), (byte) 2, menuLabels[item]);
            }
            boxY += 29;
            item++;
            i++;
        }
        // The down arrow appears when entries are hidden below the window.
        if ((item < itemCount) && (fadePhase == 2))
        {
            drawRegion(g, miscImage, 39, 85, 39, 12, width - 39 >> 1, boxY);
        }
    }

    /**
     * Enters flag choice. With reset the lineups, positions and flags are cleared and team 0 takes
     * the left half; without it, as when backing out of card choice, the flags already chosen are
     * drawn back into their slots. The layout is centred vertically in areaHeight.
     */
    private final void initFlagSelect(boolean reset)
    {
        sideImage = loadImage(sideImage, "/pfside.png");
        flagsImage = loadImage(flagsImage, "/flags.png");
        selectImage = loadImage(selectImage, "/csel.png");
        miscImage = loadImage(miscImage, "/misc.png");
        if (reset)
        {
            teamFlag[0] = 0;
            teamFlag[1] = 0;
            teamHalf[0] = 0;
            teamHalf[1] = 1;
            for (int s = 0; s < 2; s++)
            {
                for (int i = 0; i < 6; i++)
                {
                    lineupCards[s][i] = -1;
                    cardCol[s][i] = -1;
                }
            }
            subPhase = 0;
        }
        // Top of the block: the header, caption strip, side picture and 6 by 4 flag grid are
        // stacked, and the spare height is split evenly above and below.
        int y = 37 + (areaHeight - 37 - 22 - 5 - 51 - 10 - 48 - 3 >> 1);
        xs[5] = (width - width * 2 / 3 >> 1);
        ys[5] = y;
        y += 27;
        xs[0] = (width - 74 >> 1);
        ys[0] = y;
        // Flag slots to the left and right of the side image; index 1 + teamHalf selects the slot
        // for a half.
        xs[1] = (xs[0] - 2 - 17);
        ys[1] = (y + 19);
        xs[2] = (xs[0] + 74 + 2);
        ys[2] = ys[1];
        y += 61;
        xs[3] = (width - 102 - 5 >> 1);
        ys[3] = y;
        drawFlagSelect(true);
        if ((subPhase == 1) || (subPhase == 2))
        {
            drawFlag(bufferGraphics, xs[1 + teamHalf[0]], ys[1 + teamHalf[0]], teamFlag[0]);
        }
        if (subPhase == 2)
        {
            drawFlag(bufferGraphics, xs[1 + teamHalf[1]], ys[1 + teamHalf[1]], teamFlag[1]);
        }
        resetSoftFrame();
        if (soundOn)
        {
            playMusic("/setup.mid", 3, true);
        }
        setSoftKeys(3, 1);
        mode = 4;
        screenState = 0;
    }

    /**
     * Draws the flag screen into the buffer. With redrawBackground it first draws the gradient and
     * the 6 by 4 grid of 24 flags in 18 by 13 px cells; then it draws the header, the strip naming
     * the current team's half and the side picture. subPhase sets who chooses: 0 the half for team
     * 0, 1 team 0's flag, 2 team 1's flag.
     */
    private final void drawFlagSelect(boolean redrawBackground)
    {
        int stringIndex = 0;
        if (redrawBackground)
        {
            fillGradient(bufferGraphics, 0, 0, width, height, 11468544, 534528);
            int flag = 0;
            int y = ys[3];
            for (int j = 0; j < 4; j++)
            {
                int x = xs[3];
                for (int i = 0; i < 6; i++)
                {
                    drawFlag(bufferGraphics, x, y, flag);
                    flag++;
                    x += 18;
                }
                y += 13;
            }
        }
        switch (subPhase)
        {
            case 0:
                stringIndex = 33;
                side = 0;
                break;
            case 1:
                stringIndex = 34;
                side = 0;
                break;
            case 2:
                stringIndex = 34;
                side = 1;
                break;
            default:
                break;
        }
        tileImage(bufferGraphics, miscImage, 0, 0, width, 0, 0, 24, 37, 30, 24);
        smallFont.drawString(bufferGraphics, width >> 1, 1 + (34 - smallFont.charHeight >> 1), (byte) 2, strings[stringIndex]);
        tileImage(bufferGraphics, miscImage, xs[5], ys[5], width * 2 / 3, 78 + teamHalf[side] * 18, 0, 1, 22, 15, 2);
        largeFont.drawString(bufferGraphics, width >> 1, ys[5] + (22 - largeFont.charHeight >> 1) + 1, (byte) 2, strings[39 + teamHalf[side]]);
        drawRegion(bufferGraphics, sideImage, 0, 0, 74, 51, xs[0], ys[0]);
        // In subPhase 2 team 0's flag is marked in the grid as taken.
        if (subPhase == 2)
        {
            int x = xs[3] + teamFlag[0] % 6 * 18;
            int y = ys[3] + teamFlag[0] / 6 * 13;
            drawRegion(bufferGraphics, selectImage, 178, 35, 15, 12, x + 1, y);
        }
        // The cursor starts on the current team's flag.
        extras[0] = teamFlag[side];
        updateCursorPos();
    }

    /**
     * In subPhase 0 Left and Right swap the halves for team 0, and Fire goes on to the flags. In
     * subPhases 1 and 2 the cursor moves over the grid with wrap-around, e.g. Up from flag 2 gives
     * 2 - 6 + 24 = 20, the same column in the bottom row. Fire takes the flag, and the second soft
     * key steps back one subPhase.
     */
    private final boolean updateFlagSelect()
    {
        switch (subPhase)
        {
            case 0:
            {
                boolean requestPaint = updateSoftFrame();
                if ((!keyLeft) && (!keyRight))
                {
                    if ((softKey1Held) || (keyFire))
                    {
                        keyFire = false;
                        softKey1Held = false;
                        resetSoftFrame();
                        subPhase = 1;
                        drawFlagSelect(false);
                        return true;
                    }
                    // The second soft key in subPhase 0 opens the page that asks to leave setup.
                    if (softKey2Held)
                    {
                        softKey2Held = false;
                        openTextPage(3);
                        return true;
                    }
                } else
                {
                    // Only a key toward the other half swaps them; a key toward the current half
                    // is dropped.
                    if (((keyLeft) && (teamHalf[0] != 0)) || ((keyRight) && (teamHalf[0] == 0)))
                    {
                        keyRight = false;
                        keyLeft = false;
                        int t = teamHalf[0];
                        teamHalf[0] = teamHalf[1];
                        teamHalf[1] = t;
                        drawFlagSelect(false);
                        return true;
                    }
                    keyRight = false;
                    keyLeft = false;
                }
                return requestPaint;
            }
            case 1:
            case 2:
                if (keyLeft)
                {
                    keyLeft = false;
                    int flagIndex = extras[0] - 1;
                    if (flagIndex < 0)
                    {
                        flagIndex += 24;
                    }
                    extras[0] = flagIndex;
                    updateCursorPos();
                    return true;
                }
                if (keyRight)
                {
                    keyRight = false;
                    extras[0] = ((extras[0] + 1) % 24);
                    updateCursorPos();
                    return true;
                }
                if (keyUp)
                {
                    keyUp = false;
                    int flagIndex = extras[0] - 6;
                    if (flagIndex < 0)
                    {
                        flagIndex += 24;
                    }
                    extras[0] = flagIndex;
                    updateCursorPos();
                    return true;
                }
                if (keyDown)
                {
                    keyDown = false;
                    extras[0] = ((extras[0] + 6) % 24);
                    updateCursorPos();
                    return true;
                }
                if ((!softKey1Held) && (!keyFire))
                {
                    if (softKey2Held)
                    {
                        softKey2Held = false;
                        subPhase -= 1;
                        drawFlagSelect(true);
                        return true;
                    }
                    break;
                }
                keyFire = false;
                softKey1Held = false;
                // Team 1 cannot take team 0's flag; the press is ignored.
                if ((subPhase == 2) && (extras[0] == teamFlag[0]))
                {
                    return false;
                }
                teamFlag[side] = extras[0];
                drawFlag(bufferGraphics, xs[1 + teamHalf[side]], ys[1 + teamHalf[side]], teamFlag[side]);
                // In two-player games team 1 chooses next; otherwise the AI's flag is drawn at
                // random and card choice starts.
                if ((twoPlayers) && (subPhase == 1))
                {
                    subPhase = 2;
                    drawFlagSelect(false);
                } else
                {
                    if (!twoPlayers)
                    {
                        pickOpponentFlag();
                    }
                    screenState = 3;
                    sideImage = null;
                    initTeamSelect(true);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws until the flag differs from team 0's; 23 other flags remain, so a different one is
     * found.
     */
    private final void pickOpponentFlag()
    {
        do
        {
            teamFlag[1] = randomInt(24);
        } while (teamFlag[1] == teamFlag[0]);
    }

    /**
     * Frame position of flag extras[0] in the grid, 1 px outside its cell; e.g. flag 14 is column
     * 2, row 2 at xs[3] + 35, ys[3] + 25.
     */
    private final void updateCursorPos()
    {
        int flag = extras[0];
        xs[4] = (xs[3] + flag % 6 * 18 - 1);
        ys[4] = (ys[3] + flag / 6 * 13 - 1);
    }

    /**
     * Vertical gradient in 8.8 fixed point per channel, each line adding (bottom - top) / (h - 1),
     * so the last line reaches the bottom colour within rounding. h must exceed 1, since the step
     * divides by h - 1.
     */
    private final void fillGradient(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor)
    {
        int x2 = x + w - 1;
        int y2 = y + h - 1;
        int fr = (topColor >> 16 & 0xFF) << 8;
        int fg = (topColor >> 8 & 0xFF) << 8;
        int fb = (topColor & 0xFF) << 8;
        int dr = (((bottomColor >> 16 & 0xFF) << 8) - fr) / (h - 1);
        int dg = (((bottomColor >> 8 & 0xFF) << 8) - fg) / (h - 1);
        int db = (((bottomColor & 0xFF) << 8) - fb) / (h - 1);
        g.setClip(x, y, w, h);
        for (; y <= y2; y++)
        {
            g.setColor(fr >> 8 << 16 | fg >> 8 << 8 | fb >> 8);
            g.drawLine(x, y, x2, y);
            fr += dr;
            fg += dg;
            fb += db;
        }
    }

    /**
     * Draws a strip of width w from a three-part source laid side by side at (srcX, srcY): a left
     * cap of leftW, a middle of midW repeated and cut at the end, and a right cap of rightW. E.g.
     * w 100 with caps of 24 and a middle of 30 draws the middle as pieces of 30 and 22 and the
     * right cap at x + 76.
     */
    private final void tileImage(Graphics g, Image img, int x, int y, int w, int srcX, int srcY, int leftW, int h, int midW,
            int rightW)
    {
        int step = midW;
        int endX = x + w - rightW;
        drawRegion(g, img, srcX, srcY, leftW, h, x, y);
        int tx;
        for (tx = x + leftW; tx < endX; tx += step)
        {
            if (tx + step > endX)
            {
                step = endX - tx;
            }
            drawRegion(g, img, srcX + leftW, srcY, step, h, tx, y);
        }
        drawRegion(g, img, srcX + leftW + midW, srcY, rightW, h, tx, y);
    }

    /**
     * Black 17 by 12 frame with the 15 by 10 flag from row flagIndex of the sheet inside it.
     */
    private final void drawFlag(Graphics b, int x, int y, int flagIndex)
    {
        b.setClip(x, y, 17, 12);
        b.setColor(0);
        b.drawRect(x, y, 16, 11);
        drawRegion(b, flagsImage, 0, flagIndex * 10, 15, 10, x + 1, y + 1);
    }

    /**
     * Enters card choice for team side. With reset, team 0 starts at slot 0; otherwise choice
     * resumes at the first empty slot. The labels depend on progress: none chosen, some chosen, or
     * all six.
     */
    private final void initTeamSelect(boolean reset)
    {
        headsImage = loadImage(headsImage, "/heads.png");
        flagsImage = loadImage(flagsImage, "/flags.png");
        selectImage = loadImage(selectImage, "/csel.png");
        miscImage = loadImage(miscImage, "/misc.png");
        sideIndex = 0;
        if (reset)
        {
            side = 0;
        } else
        {
            while ((sideIndex < 6) && (lineupCards[side][sideIndex] != -1))
            {
                sideIndex += 1;
            }
        }
        extras[0] = 0;
        extras[1] = 0;
        if (sideIndex == 0)
        {
            setSoftKeys(3, 1);
        } else if (sideIndex < 6)
        {
            setSoftKeys(3, 2);
        } else
        {
            setSoftKeys(0, 1);
        }
        fillGradient(bufferGraphics, 0, 0, width, height, 11468544, 534528);
        tileImage(bufferGraphics, miscImage, 0, 0, width, 0, 0, 24, 37, 30, 24);
        // Header: the team's flag and the title are centred as a pair, 10 px apart.
        int x = smallFont.stringWidth(strings[35]);
        xs[5] = (x = width - x - 17 - 10 >> 1);
        ys[5] = 12;
        smallFont.drawString(bufferGraphics, x + 17 + 10, 1 + (34 - smallFont.charHeight >> 1), (byte) 0, strings[35]);
        // Stacks the caption strip, the two lineup rows and the pool, and centres them vertically.
        int y = 37 + (areaHeight - 37 - 22 - 5 - 70 - 2 - 10 - 68 - 1 >> 1);
        xs[6] = (width - width * 2 / 3 >> 1);
        ys[6] = y;
        y += 27;
        xs[0] = (width - 105 - 4 >> 1);
        ys[0] = y;
        y += 82;
        // The pool is 4 columns of 35 px plus 3 px; the scroll arrows xs[2] and xs[3] sit at its
        // sides.
        xs[1] = (x = width - 136 - 3 >> 1);
        ys[1] = y;
        drawPlayerPool();
        y += 24;
        xs[2] = (x - 5 - 23);
        ys[2] = y;
        xs[3] = (x + 136 + 3 + 5);
        ys[3] = y;
        updateCardCursor();
        // extras[2] marks the card under the cursor as taken, which blocks Fire.
        extras[2] = (isTaken(extras[0]) ? 1 : 0);
        drawTeamSummary();
        resetSoftFrame();
        mode = 5;
        screenState = 0;
    }

    private final void drawTeamSummary()
    {
        drawFlag(bufferGraphics, xs[5], ys[5], teamFlag[side]);
        tileImage(bufferGraphics, miscImage, xs[6], ys[6], width * 2 / 3, 78 + teamHalf[side] * 18, 0, 1, 22, 15, 2);
        largeFont.drawString(bufferGraphics, width >> 1, ys[6] + (22 - largeFont.charHeight >> 1) + 1, (byte) 2, strings[39 + teamHalf[side]]);
        drawLineup();
    }

    /**
     * Left and Right step the cursor by a pool column (2 cards) and Up and Down by one card,
     * skipping taken cards and scrolling the window by a column when the cursor leaves it; if no
     * free card lies that way, nothing changes. Fire takes the card for the next slot and moves on
     * to the next free card, and once six are chosen it passes to team 1 or to the match. The
     * second soft key removes the last card, or returns to the previous team or to flag choice.
     */
    private final boolean updateTeamSelect()
    {
        boolean requestPaint = false;
        boolean repositionPlayers = false;
        if (sideIndex < 6)
        {
            requestPaint = updateSoftFrame();
            if ((keyLeft) || (keyUp))
            {
                boolean byColumn = keyLeft;
                keyUp = keyLeft = false;
                int cardIndex = extras[0];
                int firstShown = extras[1];
                do
                {
                    cardIndex -= (byColumn ? 2 : 1);
                    // Leaving the window on the left scrolls it back by a column.
                    if (cardIndex < firstShown)
                    {
                        firstShown -= 2;
                        repositionPlayers = true;
                    }
                } while ((cardIndex >= 0) && (isTaken(cardIndex)));
                if (cardIndex >= 0)
                {
                    extras[0] = cardIndex;
                    extras[1] = firstShown;
                    if (repositionPlayers)
                    {
                        drawPlayerPool();
                    }
                    updateCardCursor();
                    extras[2] = (isTaken(cardIndex) ? 1 : 0);
                    return true;
                }
            } else if ((keyRight) || (keyDown))
            {
                boolean byColumn = keyRight;
                keyDown = keyRight = false;
                int cardIndex = extras[0];
                int firstShown = extras[1];
                do
                {
                    cardIndex += (byColumn ? 2 : 1);
                    // The window shows 8 cards, so an index 8 or more past its first card scrolls
                    // it on.
                    if (cardIndex - firstShown >= 8)
                    {
                        firstShown += 2;
                        repositionPlayers = true;
                    }
                } while ((cardIndex < 24) && (isTaken(cardIndex)));
                if (cardIndex < 24)
                {
                    extras[0] = cardIndex;
                    extras[1] = firstShown;
                    if (repositionPlayers)
                    {
                        drawPlayerPool();
                    }
                    updateCardCursor();
                    extras[2] = (isTaken(cardIndex) ? 1 : 0);
                    return true;
                }
            }
        }
        if ((!keyFire) && (!softKey1Held))
        {
            if (softKey2Held)
            {
                softKey2Held = false;
                if (sideIndex > 0)
                {
                    sideIndex -= 1;
                    // Clears the last slot; the pool is redrawn so that card loses its overlay.
                    lineupCards[side][sideIndex] = -1;
                    extras[2] = (isTaken(extras[0]) ? 1 : 0);
                    drawLineup();
                    drawPlayerPool();
                    if (sideIndex > 0)
                    {
                        setSoftKeys(3, 2);
                    } else
                    {
                        setSoftKeys(3, 1);
                    }
                } else if (side > 0)
                {
                    // Backing out of team 1's first slot reopens team 0 in its finished state.
                    side -= 1;
                    sideIndex = 6;
                    setSoftKeys(0, 2);
                    drawTeamSummary();
                } else
                {
                    screenState = 3;
                    headsImage = null;
                    // Returns to the last flag choice: team 1's in two-player games, team 0's
                    // otherwise.
                    subPhase = (twoPlayers ? 2 : 1);
                    initFlagSelect(false);
                }
                return true;
            }
            return requestPaint;
        }
        softKey1Held = false;
        keyFire = false;
        if (sideIndex < 6)
        {
            // A taken card, or no free card left, cannot be chosen.
            if (extras[2] != 0)
            {
                return requestPaint;
            }
            resetSoftFrame();
            lineupCards[side][sideIndex] = extras[0];
            int cardIndex = extras[0];
            int firstShown = extras[1];
            // After a card is taken the cursor advances a column to the next free card; with none
            // left, extras[2] blocks further choices.
            do
            {
                cardIndex += 2;
                if (cardIndex - firstShown >= 8)
                {
                    firstShown += 2;
                    repositionPlayers = true;
                }
            } while ((cardIndex < 24) && (isTaken(cardIndex)));
            if (cardIndex < 24)
            {
                extras[0] = cardIndex;
                extras[1] = firstShown;
                updateCardCursor();
                extras[2] = (isTaken(cardIndex) ? 1 : 0);
            } else
            {
                extras[2] = 1;
            }
            sideIndex += 1;
            drawLineup();
            drawPlayerPool();
            if (sideIndex < 6)
            {
                setSoftKeys(3, 2);
                return true;
            }
            setSoftKeys(0, 2);
            return true;
        }
        if ((twoPlayers) && (side < 1))
        {
            sideIndex = 0;
            side += 1;
            setSoftKeys(3, 1);
            drawTeamSummary();
        } else
        {
            if (!twoPlayers)
            {
                // The AI team draws six free cards at random.
                randomizeTeamLineup();
            }
            screenState = 3;
            startMatch();
        }
        return true;
    }

    /**
     * Fills team 1's six slots with distinct random cards not taken by either team; 24 cards leave
     * at least 12 free.
     */
    private final void randomizeTeamLineup()
    {
        for (int i = 0; i < 6; i++)
        {
            int card;
            do
            {
                card = randomInt(24);
            } while (isTaken(card));
            lineupCards[1][i] = card;
        }
    }

    /**
     * Frame position of card extras[0] in the pool window. Cards run down columns of two, e.g.
     * card 11 with window start 6 is column 2, row 1 at xs[1] + 70, ys[1] + 35.
     */
    private final void updateCardCursor()
    {
        int col = extras[0] - extras[1];
        xs[4] = (xs[1] + (col / 2) * 35);
        ys[4] = (ys[1] + (col % 2) * 35);
    }

    /**
     * Draws a frame from the selection sheet and, unless index is -1, the head centred in it.
     * Style 0 is a field slot and 1 the keeper slot, each taken from a source column picked by the
     * current side's half and the highlight flag; 2 is a plain pool slot and 3 the cursor frame.
     */
    private final void drawSlot(Graphics g, int x, int y, int style, boolean highlight, int index)
    {
        int u;
        int v;
        int w;
        int h;
        switch (style)
        {
            case 0:
                u = teamHalf[side] * 70 + (highlight ? 35 : 0);
                v = 0;
                w = 35;
                h = 35;
                break;
            case 1:
                u = 140 + (teamHalf[side] * 70) + (highlight ? 35 : 0);
                v = 0;
                w = 35;
                h = 35;
                break;
            case 2:
                u = 0;
                v = 35;
                w = 34;
                h = 34;
                break;
            default:
                u = 34;
                v = 35;
                w = 34;
                h = 34;
        }
        drawRegion(g, selectImage, u, v, w, h, x, y);
        if (index != -1)
        {
            drawRegion(g, headsImage, 30 * index, 0, 30, 30, x + (w - 30 >> 1), y + (h - 30 >> 1));
        }
    }

    /**
     * Two rows of three slots, 37 px apart; slot 5 uses the keeper frame.
     */
    private final void drawLineup()
    {
        int i = 0;
        int y = ys[0];
        for (int j = 0; j < 2; j++)
        {
            int x = xs[0];
            for (int k = 0; k < 3; k++)
            {
                drawSlot(bufferGraphics, x, y, i < 5 ? 0 : 1, false, lineupCards[side][i]);
                i++;
                x += 37;
            }
            y += 37;
        }
    }

    /**
     * The 8 pool cards in view from extras[1], column by column, with taken ones under the
     * overlay.
     */
    private final void drawPlayerPool()
    {
        int card = extras[1];
        int x = xs[1];
        for (int i = 0; i < 4; i++)
        {
            int y = ys[1];
            for (int j = 0; j < 2; j++)
            {
                drawSlot(bufferGraphics, x, y, 2, false, card);
                if (isTaken(card))
                {
                    drawRegion(bufferGraphics, selectImage, 68, 35, 34, 34, x, y);
                }
                card++;
                y += 35;
            }
            x += 35;
        }
    }

    /**
     * Linear search of both lineups.
     */
    private final boolean isTaken(int index)
    {
        for (int s = 0; s < 2; s++)
        {
            for (int i = 0; i < 6; i++)
            {
                if (lineupCards[s][i] == index)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Value from 0 to max - 1: the remainder of nextInt lies between -(max - 1) and max - 1, and
     * abs folds it onto that range.
     */
    private final int randomInt(int max)
    {
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Enters the coin toss. It loads the match images, clears the board, draws the pitch and
     * header into the buffer and sets the toss positions. extras[0] is the toss result (the half
     * that kicks off), extras[1] the frame count and extras[2] a tick counter.
     */
    private final void startMatch()
    {
        selectImage = loadImage(selectImage, "/csel.png");
        miscImage = loadImage(miscImage, "/misc.png");
        cardImage = loadImage(cardImage, "/card.png");
        headsImage = loadImage(headsImage, "/heads.png");
        flagsImage = loadImage(flagsImage, "/flags.png");
        linesImage = loadImage(linesImage, "/lines.png");
        tilesImage = loadImage(tilesImage, "/tiles.png");
        ingameImage = loadImage(ingameImage, "/ingame.png");
        captionTimer = 0;
        subPhase = 0;
        // No card is on the board yet, since flag choice set every column to -1.
        resetBoard(false);
        extras[0] = randomInt(2);
        extras[1] = 0;
        extras[2] = 0;
        // xs[0] centres the 20 px toss picture; xs[1], ys[1] is the header flag and xs[2] the
        // first header slot.
        xs[0] = (width - 20 >> 1);
        ys[0] = (boardY + 83);
        xs[1] = 5;
        ys[1] = 12;
        xs[2] = 27;
        ys[2] = 0;
        drawBoard(true, true, false, false, true, false, false);
        drawHeader(false);
        resetSoftFrame();
        setSoftKeys(-1, -1);
        mode = 6;
        screenState = 0;
    }

    /**
     * Header strip of the kick-off screen: a title during the toss, the half that kicks off after
     * it, and during placement the current team's flag with its cards still to place from
     * sideIndex on, as many as fit. redrawBoard also refreshes the board with placement hints and
     * the cards placed.
     */
    private final void drawHeader(boolean redrawBoard)
    {
        tileImage(bufferGraphics, miscImage, 0, 0, width, 0, 0, 24, 37, 30, 24);
        switch (subPhase)
        {
            case 0:
            case 1:
            {
                int stringIndex;
                if (subPhase == 0)
                {
                    stringIndex = 37;
                } else
                {
                    stringIndex = 39 + teamHalf[kickoffSide];
                }
                smallFont.drawString(bufferGraphics, width >> 1, 1 + (34 - smallFont.charHeight >> 1), (byte) 2, strings[stringIndex]);
                break;
            }
            case 2:
            {
                drawFlag(bufferGraphics, xs[1], ys[1], teamFlag[side]);
                int i = sideIndex;
                for (int x = xs[2]; (i < 6) && (x < width); x += 37, i++)
                {
                    drawSlot(bufferGraphics, x, ys[2], i < 5 ? 0 : 1, false, lineupCards[side][i]);
                }
                if (redrawBoard)
                {
                    drawBoard(true, true, true, false, true, true, false);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * subPhase 0 runs the toss, 1 waits for Fire, and 2 lets each team place its six cards in its
     * half. A caption set here counts down through captionTimer.
     */
    private final boolean updateKickoff()
    {
        boolean requestPaint = false;
        // A caption counts down each tick; reaching 0 repaints to remove it.
        if (captionTimer > 0)
        {
            captionTimer -= 1;
            if (captionTimer == 0)
            {
                requestPaint = true;
            }
        }
        switch (subPhase)
        {
            case 0:
            {
                // extras[2] is reset to 0 each tick, so t is at least 1 and the frame count
                // advances on every tick.
                int t = extras[2] + 1;
                if (t >= 1)
                {
                    int frameCount = extras[1] + 1;
                    t = 0;
                    extras[1] = frameCount;
                    // The toss runs for at least 48 frames and stops on the frame that shows the
                    // result: result 0 stops at 48 and result 1 at 56, ending on frame 0 or 8 of
                    // the 16-frame cycle.
                    if ((frameCount >= 48) && (frameCount % 16 == extras[0] * 8))
                    {
                        subPhase = 1;
                        // The team playing the winning half kicks off.
                        if (teamHalf[0] == extras[0])
                        {
                            kickoffSide = 0;
                        } else
                        {
                            kickoffSide = 1;
                        }
                        drawHeader(false);
                        setSoftKeys(0, -1);
                    }
                }
                extras[2] = t;
                return t == 0;
            }
            case 1:
                if ((!keyFire) && (!softKey1Held))
                {
                    return false;
                }
                softKey1Held = false;
                keyFire = false;
                // When the AI kicks off in a one-player game, its formation is set now and the
                // human places first.
                if ((!twoPlayers) && (kickoffSide != 0))
                {
                    pickAiLineup();
                    side = 0;
                } else
                {
                    side = kickoffSide;
                }
                subPhase = 2;
                sideIndex = 0;
                // The cursor starts at column 2 or 5, row 3, inside the team's half.
                xs[3] = (2 + teamHalf[side] * 3);
                ys[3] = 3;
                setCaption(strings[36], 32);
                computeMoves();
                drawHeader(true);
                setSoftKeys(3, -1);
                return true;
            case 2:
                if (sideIndex < 6)
                {
                    requestPaint = updateSoftFrame();
                    if (moveCursor(3))
                    {
                        return true;
                    }
                }
                if ((!keyFire) && (!softKey1Held))
                {
                    if (softKey2Held)
                    {
                        softKey2Held = false;
                        // With nothing placed, the press is ignored.
                        if (sideIndex <= 0)
                        {
                            return requestPaint;
                        }
                        sideIndex -= 1;
                        xs[3] = cardCol[side][sideIndex];
                        ys[3] = cardRow[side][sideIndex];
                        // The card is lifted back off the board and the cursor returns to its
                        // cell.
                        occupancy[cardRow[side][sideIndex]][cardCol[side][sideIndex]] = -1;
                        cardCol[side][sideIndex] = -1;
                        computeMoves();
                        drawHeader(true);
                        if (sideIndex > 0)
                        {
                            setSoftKeys(3, 2);
                        } else
                        {
                            setSoftKeys(3, -1);
                        }
                        return true;
                    }
                    return requestPaint;
                }
                softKey1Held = false;
                keyFire = false;
                if (sideIndex < 6)
                {
                    int col = xs[3];
                    int row = ys[3];
                    // Only cells marked by computeMoves may take the card.
                    if (!moveMap[row][col])
                    {
                        return requestPaint;
                    }
                    // Occupancy code side * 10 + slot.
                    occupancy[row][col] = ((byte) (sideIndex + side * 10));
                    cardCol[side][sideIndex] = col;
                    cardRow[side][sideIndex] = row;
                    sideIndex += 1;
                    if (sideIndex == 5)
                    {
                        // The keeper comes next, so the cursor jumps to the goal column.
                        xs[3] = (teamHalf[side] * 7);
                        ys[3] = 3;
                    }
                    computeMoves();
                    drawHeader(true);
                    if (sideIndex >= 6)
                    {
                        setSoftKeys(0, 2);
                    } else if (sideIndex > 0)
                    {
                        setSoftKeys(3, 2);
                    }
                } else if ((twoPlayers) && (side == kickoffSide))
                {
                    // In two-player games the other team places after the team that kicks off.
                    sideIndex = 0;
                    side = (side == 0 ? 1 : 0);
                    xs[3] = (2 + teamHalf[side] * 3);
                    ys[3] = 3;
                    setCaption(strings[36], 32);
                    computeMoves();
                    drawHeader(true);
                    setSoftKeys(3, -1);
                } else
                {
                    // The human kicked off, so the AI formation is set now; its occupancy is
                    // filled when setupKickoff calls resetBoard.
                    if ((!twoPlayers) && (side == kickoffSide))
                    {
                        pickAiLineup();
                    }
                    screenState = 3;
                    // Toss and selection images are released before the match images load.
                    selectImage = null;
                    cardImage = null;
                    startClockMatch(true);
                }
                return true;
            default:
                return requestPaint;
        }
    }

    /**
     * Copies one of the three formations, chosen at random, into team 1's positions, mirroring
     * columns as 7 - col when team 1 plays the right half; e.g. the keeper's column 0 becomes 7.
     */
    private final void pickAiLineup()
    {
        int formation = randomInt(3);
        boolean mirrored = teamHalf[1] == 1;
        for (int p = 0; p < 6; p++)
        {
            byte col = aiFormations[formation][p][0];
            cardCol[1][p] = mirrored ? 7 - col : col;
            cardRow[1][p] = aiFormations[formation][p][1];
        }
    }

    /**
     * Restarts the blink so a new screen starts in the visible phase.
     */
    private final void resetSoftFrame()
    {
        frame = 0;
        frameToggle = 0;
    }

    /**
     * Returns true on every eighth tick, when frameToggle flips, about every 0.5 s.
     */
    private final boolean updateSoftFrame()
    {
        frame += 1;
        if (frame >= 8)
        {
            frame = 0;
            frameToggle = ((byte) ((frameToggle + 1) % 2));
            return true;
        }
        return false;
    }

    /**
     * Draws board layers into the buffer in a fixed order: pitch around the board, cells
     * (hint-tinted where moveMap allows when drawMoves is set), the selected card's cell, grid
     * lines, the cards of both teams and the ball. Callers pass only the layers that changed and
     * rely on the others still being in the buffer.
     */
    private final void drawBoard(boolean drawBackground, boolean drawTiles, boolean drawMoves, boolean drawHighlight, boolean drawLines,
            boolean drawPlayers, boolean drawBall)
    {
        if (drawBackground)
        {
            int tile = 2;
            int col = 0;
            int row = 0;
            int x0 = boardX;
            int y0 = boardY;
            // Steps left and up to the first tile position at or before the screen edge and the
            // header bottom (y 37), so the outside tiles line up with the cells.
            while (x0 > 0)
            {
                x0 -= 28;
                col--;
            }
            int startX = x0;
            int startCol = col;
            while (y0 > 37)
            {
                y0 -= 28;
                row--;
            }
            // Part of the first tile row that lies above y 37, cut off so the header strip is not
            // overdrawn; e.g. boardY 47 starts the row at 19 and skips 18 px.
            int tilePartHeight = 37 - y0;
            while (y0 < height)
            {
                // Rows below the board step the tile through variants 3, 4 and 5.
                if ((row >= 7) && (tile < 5))
                {
                    tile++;
                }
                while (x0 < width)
                {
                    // Only cells outside the 8 by 7 board are drawn here; the board's own cells
                    // are the drawTiles layer.
                    if ((row < 0) || (row >= 7) || (col < 0) || (col >= 8))
                    {
                        drawRegion(bufferGraphics, tilesImage, tile * 28, tilePartHeight, 28, 28 - tilePartHeight, x0, y0 + tilePartHeight);
                    }
                    x0 += 28;
                    col++;
                }
                x0 = startX;
                col = startCol;
                y0 += 28;
                tilePartHeight = 0;
                row++;
            }
        }
        if (drawTiles)
        {
            int y0 = boardY;
            for (int y = 0; y < 7; y++)
            {
                int x0 = boardX;
                for (int x = 0; x < 8; x++)
                {
                    if ((drawMoves) && (moveMap[y][x]))
                    {
                        // Hint tiles are picked by the current side's half and the checker parity.
                        drawRegion(bufferGraphics, tilesImage, (6 + (teamHalf[side] << 1) + (x + y) % 2) * 28, 0, 28, 28, x0, y0);
                    } else
                    {
                        drawRegion(bufferGraphics, tilesImage, (x + y) % 2 * 28, 0, 28, 28, x0, y0);
                    }
                    x0 += 28;
                }
                y0 += 28;
            }
        }
        if (drawHighlight)
        {
            drawSelectedCell(bufferGraphics, cardCol[side][sideIndex], cardRow[side][sideIndex]);
        }
        if (drawLines)
        {
            drawGrid(bufferGraphics);
        }
        if (drawPlayers)
        {
            drawPlayersOf(bufferGraphics, 0, -1);
            drawPlayersOf(bufferGraphics, 1, -1);
        }
        if (drawBall)
        {
            drawBallCell(bufferGraphics);
        }
    }

    /**
     * Ball sprite in the middle of its cell. When a card shares the cell (a code other than -1 or
     * 20) the ball moves half a cell right and down, or left and up at the last column and row, so
     * it shows beside the card.
     */
    private final void drawBallCell(Graphics g)
    {
        byte occupant = occupancy[ballRow][ballCol];
        int xOffsetToBall = 0;
        int yOffsetToBall = 0;
        if ((occupant != -1) && (occupant != 20))
        {
            xOffsetToBall = ballCol < 7 ? 14 : -14;
            yOffsetToBall = ballRow < 6 ? 14 : -14;
        }
        drawRegion(g, ingameImage, 64, 77, 15, 15, boardX + ballCol * 28 + 6 + xOffsetToBall, boardY + ballRow * 28 + 6 + yOffsetToBall);
    }

    /**
     * Resets the clip left by drawRegion before drawing the full grid overlay.
     */
    private final void drawGrid(Graphics g)
    {
        g.setClip(0, 0, width, height);
        g.drawImage(linesImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Highlight tile with the checker parity of the cell, marking a card's cell.
     */
    private final void drawSelectedCell(Graphics g, int col, int row)
    {
        drawRegion(g, tilesImage, (10 + (col + row) % 2) * 28, 0, 28, 28, boardX + col * 28, boardY + row * 28);
    }

    /**
     * Draws each placed card of team s except slot skip; -1 skips none.
     */
    private final void drawPlayersOf(Graphics g, int s, int skip)
    {
        for (int i = 0; i < 6; i++)
        {
            if ((i != skip) && (cardCol[s][i] != -1))
            {
                drawPlayerCard(g, lineupCards[s][i], cardCol[s][i], cardRow[s][i], teamHalf[s]);
            }
        }
    }

    private final void clearMoveMap()
    {
        for (int y = 0; y < 7; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                moveMap[y][x] = false;
            }
        }
    }

    /**
     * Placement targets for slot sideIndex of the current team. A field card may use an empty cell
     * in its half's four columns except its own goal cells; the keeper may use only its empty goal
     * cells in rows 2 to 4. Nothing is marked once all six are placed.
     */
    private final void computeMoves()
    {
        clearMoveMap();
        if (sideIndex >= 6)
        {
            return;
        }
        if (sideIndex < 5)
        {
            int minX = teamHalf[side] * 4;
            for (int y = 0; y < 7; y++)
            {
                for (int x = 0; x < 4; x++)
                {
                    if (occupancy[y][x + minX] == -1)
                    {
                        moveMap[y][x + minX] = true;
                    }
                }
            }
            int goalX = teamHalf[side] * 7;
            for (int y = 2; y <= 4; y++)
            {
                moveMap[y][goalX] = false;
            }
        } else
        {
            int goalX = teamHalf[side] * 7;
            for (int y = 2; y <= 4; y++)
            {
                if (occupancy[y][goalX] == -1)
                {
                    moveMap[y][goalX] = true;
                }
            }
        }
    }

    /**
     * Loads the match and cutscene images; loadImage keeps those already loaded.
     */
    private final void loadGameImages()
    {
        miscImage = loadImage(miscImage, "/misc.png");
        headsImage = loadImage(headsImage, "/heads.png");
        flagsImage = loadImage(flagsImage, "/flags.png");
        linesImage = loadImage(linesImage, "/lines.png");
        tilesImage = loadImage(tilesImage, "/tiles.png");
        ingameImage = loadImage(ingameImage, "/ingame.png");
        gaImage = loadImage(gaImage, "/ga.png");
        gaBody = loadImage(gaBody, "/ga_body.png");
        eaBody = loadImage(eaBody, "/ea_body.png");
        arrowSolid = loadImage(arrowSolid, "/arr_s.png");
        arrowDashed = loadImage(arrowDashed, "/arr_d.png");
    }

    /**
     * Drops the match images, keeping miscImage for the menus.
     */
    private final void releaseImages()
    {
        headsImage = null;
        flagsImage = null;
        linesImage = null;
        tilesImage = null;
        ingameImage = null;
        gaImage = null;
        gaBody = null;
        eaBody = null;
        arrowSolid = null;
        arrowDashed = null;
    }

    /**
     * Starts play after placement (newMatch) or from a saved match. A new match clears the score
     * and bookings, stores the formation in rows 3 and 4 and sets up the kick-off; a resumed match
     * rebuilds occupancy and the marks for its subPhase and announces the side to act. The clock
     * starts unless a message is waiting for a key.
     */
    private final void startClockMatch(boolean newMatch)
    {
        if (soundOn)
        {
            stopMusic();
        }
        loadGameImages();
        layoutHud();
        captionTimer = 0;
        clockRunning = false;
        if (newMatch)
        {
            elapsedMs = 0L;
            displayMs = 0L;
            for (int t = 0; t < 2; t++)
            {
                goalsCount[t] = 0;
                bookingCount[t] = 0;
                // Kick-off formation kept for the restart after each goal.
                System.arraycopy(cardCol[t], 0, cardCol[3 + t], 0, 6);
                System.arraycopy(cardRow[t], 0, cardRow[3 + t], 0, 6);
            }
            setupKickoff(true);
            if (!captionActive)
            {
                if ((!twoPlayers) && (side != 0))
                {
                    setSoftKeys(-1, -1);
                } else
                {
                    // Label 11 is shown once a pass has been made since the kick-off, when the
                    // selection may be cancelled.
                    setSoftKeys(extras[4] == 0 ? -1 : 11, 5);
                }
            }
            if ((!twoPlayers) && (side != 0))
            {
                drawBoard(true, true, false, false, true, true, true);
            } else
            {
                drawBoard(true, true, moveHintsOn, true, true, true, true);
            }
            drawScoreBar();
        } else
        {
            // The last-move highlight is not saved, so it is cleared.
            lastMover = -1;
            lastPassPath = null;
            showingLastMove = false;
            displayMs = elapsedMs;
            resetBoard(true);
            extras[2] = 0;
            switch (subPhase)
            {
                case 2:
                    // Rebuilds pass targets and routes for a pass being aimed, or single steps for
                    // a step being chosen.
                    markReachable(side, sideIndex, true, true);
                    break;
                case 3:
                    countMoves(sideIndex);
                    break;
                default:
                    break;
            }
            // Makes resumeMatch switch to mode 7.
            previousMode = 7;
            resumeMatch();
            switch (subPhase)
            {
                case 0:
                    if (twoPlayers)
                    {
                        // Two-player games use a message that stops the clock until a key, so the
                        // device can change hands; one-player games use a timed caption.
                        showMessage(strings[39 + teamHalf[side]]);
                        break;
                    }
                    setCaption(strings[39 + teamHalf[side]], 32);
                    break;
                case 2:
                    if (extras[4] == 0)
                    {
                        showMessage(strings[37]);
                        break;
                    }
                    if (twoPlayers)
                    {
                        showMessage(strings[39 + teamHalf[side]]);
                        break;
                    }
                    setCaption(strings[39 + teamHalf[side]], 32);
                    break;
                case 3:
                    if (twoPlayers)
                    {
                        showMessage(strings[39 + teamHalf[side]]);
                        break;
                    }
                    setCaption(strings[39 + teamHalf[side]], 32);
                    break;
                case 8:
                    setCaption(strings[49], 64);
                    break;
                default:
                    break;
            }
        }
        resetSoftFrame();
        if (soundOn)
        {
            playMusic(subPhase != 8 ? "/ingame.mid" : "/card.mid", 3, true);
        }
        mode = 7;
        screenState = 0;
        if (!captionActive)
        {
            startClock();
        }
    }

    /**
     * Lays out the score bar: the two flags flank the centred colon, goal numbers sit 8 px in
     * under them, booking marks lie outside the flags, and the moves and time columns are centred
     * in the space left and right of the marks.
     */
    private final void layoutHud()
    {
        int cx = width >> 1;
        int colonW = largeFont.charWidth(':');
        int w2 = colonW >> 1;
        int y = 3;
        xs[2] = (cx - w2 - 17 - 1);
        ys[2] = y;
        xs[3] = (cx + (colonW - w2) + 1);
        ys[3] = y;
        y += 12 + 2;
        // Centres the goal numbers between the flags' bottom and the 35 px strip's lower edge.
        y += (35 - y - largeFont.charHeight >> 1);
        xs[0] = (xs[2] + 8);
        ys[0] = y;
        xs[1] = (xs[3] + 8);
        ys[1] = y;
        y = 22;
        xs[4] = (xs[2] - 1 - 2 - 1 - 18);
        ys[4] = y;
        xs[5] = (xs[3] + 17 + 1 + 2);
        ys[5] = y;
        y = 1 + (34 - ((largeFont.charHeight << 1) + largeFont.lineSpacing) >> 1);
        xs[6] = (xs[4] >> 1);
        ys[6] = y;
        int rightCenter = xs[5] + 2 + 1 + 18;
        xs[7] = (rightCenter + (width - rightCenter >> 1));
        ys[7] = y;
        layoutPassDialog();
    }

    /**
     * Width of the pass dialog, the wider option text plus 10 px; it is recomputed on resume
     * because the language may have changed.
     */
    private final void layoutPassDialog()
    {
        int moveW = largeFont.stringWidth(strings[50]);
        int passW = largeFont.stringWidth(strings[51]);
        extras[1] = (Math.max(moveW, passW) + 10);
    }

    /**
     * Kick-off from kickoffSide's keeper, with the ball on the keeper's cell. resetMoves clears the
     * move counters; it is set after a goal but not after offside.
     */
    private final void setupKickoff(boolean resetMoves)
    {
        if (resetMoves)
        {
            moveCounts[1] = 0;
            moveCounts[0] = 0;
        }
        // A kick-off clears the booking memory and the last-move display.
        lastPasser = -1;
        lastMover = -1;
        lastPassPath = null;
        showingLastMove = false;
        side = kickoffSide;
        // The keeper starts with the ball on its cell.
        sideIndex = 5;
        ballCol = cardCol[side][5];
        ballRow = cardRow[side][5];
        // While the AI kicks off, the human's cursor waits on the human keeper.
        if ((!twoPlayers) && (side != 0))
        {
            xs[8] = cardCol[0][5];
            ys[8] = cardRow[0][5];
        } else
        {
            xs[8] = ballCol;
            ys[8] = ballRow;
        }
        extras[3] = 0;
        extras[4] = 0;
        resetBoard(true);
        // opponentGoal is true for a human side, so any of its cards in the attacking half may
        // reach the goal and kickBall then rules on offside; for the AI, a relay card reaches the
        // goal cells only when the isOffside condition would let the goal stand.
        markReachable(side, sideIndex, true, (twoPlayers) || (side == 0));
        extras[2] = 0;
        if ((!twoPlayers) && (side != 0))
        {
            setCaption(strings[45], 24);
        } else
        {
            showMessage(strings[37]);
        }
        // The kick-off starts with a pass to aim.
        subPhase = 2;
        if ((!twoPlayers) && (side == 1))
        {
            // The AI chooses its kick-off target at once; updateInGame kicks once the caption has
            // gone.
            aiChooseKickoff();
        }
    }

    /**
     * Rebuilds the match screen after the pause menu, a text page or a cutscene and sets mode back
     * to previousMode. subPhase tells what follows: 0 choosing a card, 2 aiming a pass, 3 choosing
     * a step, 4 after a goal, 6 after a booking, 7 after a sending-off, 8 choosing a card to send
     * off, 9 after the final whistle. The clock restarts except while a tutorial hint is up or the
     * screen waits for a key.
     */
    private final void resumeMatch()
    {
        if ((previousMode == 9) && (bannerText != null))
        {
            setSoftKeys(0, -1);
        }
        layoutPassDialog();
        switch (subPhase)
        {
            case 0:
                if (lastMover != -1)
                {
                    // When showingLastMove is set, the opponent's last move is shown: its old cell
                    // from row 2, its new cell, and the moved player left out of the buffer so
                    // paint can blink it.
                    if (showingLastMove)
                    {
                        drawBoard(true, true, false, false, false, false, false);
                        drawSelectedCell(bufferGraphics, cardCol[2][lastMover], cardRow[2][lastMover]);
                        drawSelectedCell(bufferGraphics, cardCol[side == 0 ? 1 : 0][lastMover], cardRow[side == 0 ? 1 : 0][lastMover]);
                        drawGrid(bufferGraphics);
                        drawPlayersOf(bufferGraphics, side, -1);
                        drawPlayersOf(bufferGraphics, side == 0 ? 1 : 0, lastMover);
                        drawBallCell(bufferGraphics);
                        if (lastPassPath != null)
                        {
                            drawPath(bufferGraphics, lastPassPath, 2);
                        }
                        if ((previousMode != 9) || (bannerText == null))
                        {
                            setSoftKeys(7, 5);
                        }
                    } else
                    {
                        drawBoard(true, true, false, false, true, true, true);
                        if ((previousMode != 9) || (bannerText == null))
                        {
                            setSoftKeys(6, 5);
                        }
                    }
                } else
                {
                    drawBoard(true, true, false, false, true, true, true);
                    if ((previousMode != 9) || (bannerText == null))
                    {
                        setSoftKeys(-1, 5);
                    }
                }
                // With a tutorial hint up the clock stays stopped until the hint is dismissed.
                if ((previousMode == 9) && (bannerText != null))
                {
                    break;
                }
                startClock();
                break;
            case 2:
            {
                // The tutorial shows move hints whatever the setting.
                drawBoard(true, true, previousMode != 9 ? moveHintsOn : true, true, true, true, true);
                int col = xs[8];
                int row = ys[8];
                // The route to the cell under the cursor is drawn again if that cell is a target.
                if (moveMap[row][col])
                {
                    extras[2] = 1;
                    drawPath(bufferGraphics, cellPaths[row][col], side);
                }
                if ((previousMode == 9) && (bannerText != null))
                {
                    break;
                }
                setSoftKeys(extras[4] == 0 ? -1 : 11, 5);
                startClock();
                break;
            }
            case 3:
                drawBoard(true, true, true, true, true, true, true);
                if ((previousMode == 9) && (bannerText != null))
                {
                    break;
                }
                setSoftKeys(extras[4] == 0 ? -1 : 11, 5);
                startClock();
                break;
            // After a goal the scoring route stays on screen until Fire.
            case 4:
                drawBoard(true, true, false, true, true, true, true);
                drawPath(bufferGraphics, lastPassPath, side);
                if ((previousMode == 9) && (bannerText != null))
                {
                    break;
                }
                setSoftKeys(10, -1);
                break;
            case 6:
            case 7:
                drawBoard(true, true, false, false, true, true, true);
                setSoftKeys(-1, 5);
                startClock();
                // Mode and screen are restored first, since kickBall or startCutscene below may
                // change them again.
                mode = previousMode;
                screenState = 0;
                drawScoreBar();
                if (subPhase == 6)
                {
                    if (soundOn)
                    {
                        stopMusic();
                        playMusic("/ingame.mid", 3, true);
                    }
                    // force skips the booking check, so the booked pass is not booked twice.
                    kickBall(passX, passY, true);
                } else
                {
                    // A team already short of a card loses the match: side switches to the other
                    // team, which the end cutscene then shows.
                    for (int i = 0; i < 6; i++)
                    {
                        if (cardCol[side][i] == -1)
                        {
                            side = (side == 0 ? 1 : 0);
                            drawScoreBar();
                            mode = previousMode;
                            screenState = 3;
                            startCutscene(3);
                            if (soundOn)
                            {
                                stopMusic();
                                playMusic("/end.mid", 3, true);
                            }
                            return;
                        }
                    }
                    // Otherwise the booked team must pick a card to send off in subPhase 8.
                    setCaption(strings[49], 64);
                    subPhase = 8;
                }
                return;
            case 8:
                drawBoard(true, true, false, false, true, true, true);
                if ((previousMode == 9) && (bannerText != null))
                {
                    break;
                }
                setSoftKeys(-1, 5);
                startClock();
                break;
            case 9:
                if (soundOn)
                {
                    stopMusic();
                }
                screenState = 3;
                // The match is over, so the save is cleared and the continue entry disappears.
                releaseImages();
                writeProgress(null, true, false);
                setMenu((byte) 0, 0);
                return;
            default:
                break;
        }
        drawScoreBar();
        mode = previousMode;
        screenState = 0;
    }

    /**
     * Draws the score bar into the buffer. For each screen position it draws the flag of the team
     * playing that half on a coloured panel, a yellow frame on the acting team, its goals and two
     * booking marks lit by count; then the moves label and count of the acting team and the time
     * label, kept inside the screen.
     */
    private final void drawScoreBar()
    {
        tileImage(bufferGraphics, miscImage, 0, 0, width, 0, 0, 24, 37, 30, 24);
        largeFont.drawChar(bufferGraphics, (width >> 1) - (largeFont.charWidth(':') >> 1), ys[0], ':');
        for (int t = 0; t < 2; t++)
        {
            // t is the screen position and team the team whose half is t, so the left panel shows
            // the team defending column 0.
            int team = teamHalf[0] == t ? 0 : 1;
            int x = xs[2 + t];
            int y = ys[2 + t];
            bufferGraphics.setColor(t == 0 ? 35039 : 13962783);
            bufferGraphics.setClip(0, 0, width, height);
            bufferGraphics.fillRect(x - 1, y - 1, 19, 35 - (y - 1));
            drawFlag(bufferGraphics, x, y, teamFlag[team]);
            if (team == side)
            {
                bufferGraphics.setColor(16776976);
                bufferGraphics.setClip(0, 0, width, height);
                bufferGraphics.drawRect(x - 1, y - 1, 18, 13);
            }
            largeFont.drawString(bufferGraphics, xs[t], ys[t], (byte) 2, Integer.toString(goalsCount[team]));
            int xb = xs[4 + t];
            int yb = ys[4 + t];
            for (int c = 1; c <= 2; c++)
            {
                // Mark c is lit once the team has c or more bookings.
                drawRegion(bufferGraphics, ingameImage, 55, 77 + (bookingCount[team] < c ? 0 : 12), 9, 12, xb, yb);
                xb += 10;
            }
        }
        int movesW = largeFont.stringWidth(strings[42]);
        int xt = xs[6] - (movesW >> 1);
        if (xt <= 1)
        {
            xt = 1;
        }
        largeFont.drawString(bufferGraphics, xt, ys[6], (byte) 0, strings[42]);
        largeFont.drawString(bufferGraphics, xs[6], ys[6] + largeFont.charHeight + largeFont.lineSpacing, (byte) 2, Integer.toString(moveCounts[side]));
        int timeW = largeFont.stringWidth(strings[43]);
        int xr = xs[7] - (timeW >> 1);
        if (xr + timeW >= width - 1)
        {
            xr = width - 1 - timeW;
        }
        largeFont.drawString(bufferGraphics, xr, ys[7], (byte) 0, strings[43]);
    }

    /**
     * Runs one match tick. A waiting message takes Fire or the first soft key and nothing else;
     * otherwise the caption counts down, the clock display updates and subPhase picks the step: 0
     * choose a card, 1 the move-or-pass dialog, 2 aim a pass, 3 choose a step, 4 continue after a
     * goal, 5 continue after offside, 8 choose a card to send off. The AI side acts in 0 and 2
     * once its caption has gone, and in 3 at once.
     */
    private final boolean updateInGame()
    {
        boolean requestPaint = false;
        if (captionActive)
        {
            if ((!keyFire) && (!softKey1Held))
            {
                return false;
            }
            softKey1Held = false;
            keyFire = false;
            captionTimer = 0;
            captionActive = false;
            startClock();
            switch (subPhase)
            {
                case 0:
                    if (lastMover != -1)
                    {
                        setSoftKeys(showingLastMove ? 7 : 6, 5);
                        break;
                    }
                    setSoftKeys(-1, 5);
                    break;
                case 2:
                    setSoftKeys(-1, 5);
                    break;
                default:
                    break;
            }
            return true;
        }
        if (captionTimer > 0)
        {
            captionTimer -= 1;
            if (captionTimer == 0)
            {
                requestPaint = true;
            }
        }
        if (clockRunning)
        {
            long current = System.currentTimeMillis();
            // Redraws at whole seconds: e.g. 4200 ms banked, 1000 ms since the start and 4200
            // shown gives 1000, so 5200 is shown as "0:05".
            if (elapsedMs + current - startMs - displayMs >= 1000L)
            {
                displayMs = elapsedMs + (current - startMs);
                requestPaint = true;
            }
        }
        switch (subPhase)
        {
            case 0:
                // AI turn: its last-move highlight is dropped, and it acts once the caption is
                // gone.
                if ((!twoPlayers) && (side != 0))
                {
                    if (lastMover != -1)
                    {
                        lastMover = -1;
                        lastPassPath = null;
                    }
                    if (captionTimer == 0)
                    {
                        aiTurn();
                        return true;
                    }
                } else
                {
                    // Cursor movement and blinking each report whether to repaint; | keeps all
                    // three calls.
                    requestPaint = requestPaint | updateSoftFrame() | moveCursor(8);
                    if (keyFire)
                    {
                        keyFire = false;
                        // In the tutorial, Fire may first start the next round, which swallows the
                        // press.
                        if ((mode == 9) && (!checkNextRound()))
                        {
                            return requestPaint || bannerText != null;
                        }
                        // Only a card of the acting team can be selected.
                        sideIndex = cellOwner(xs[8], ys[8]);
                        if (sideIndex == -1)
                        {
                            return requestPaint;
                        }
                        // Selecting a card clears the opponent's last-move highlight.
                        if (lastMover != -1)
                        {
                            if (showingLastMove)
                            {
                                showingLastMove = false;
                                drawBoard(false, true, false, false, true, true, true);
                            }
                            lastMover = -1;
                            lastPassPath = null;
                            setSoftKeys(-1, 5);
                            requestPaint = true;
                        }
                        if ((mode == 9) && (!checkSelectRule()))
                        {
                            return requestPaint || bannerText != null;
                        }
                        // A card next to the ball may pass if no pass was made this turn. With no
                        // target it is dropped; with targets but no free step it goes straight to
                        // aiming; otherwise the dialog asks.
                        if ((extras[3] == 0) && (isNear(side, sideIndex, ballCol, ballRow)))
                        {
                            if (markReachable(side, sideIndex, false, true) == 0)
                            {
                                sideIndex = -1;
                                return requestPaint;
                            }
                            if (countMoves(sideIndex) == 0)
                            {
                                markReachable(side, sideIndex, true, true);
                                extras[2] = 0;
                                subPhase = 2;
                                drawBoard(false, true, mode != 9 ? moveHintsOn : true, true, true, true, true);
                                setSoftKeys(11, 5);
                                return true;
                            }
                            showPassDialog();
                            return true;
                        }
                        // Otherwise the card may only step, which needs a free neighbouring cell.
                        if (countMoves(sideIndex) == 0)
                        {
                            sideIndex = -1;
                            return requestPaint;
                        }
                        subPhase = 3;
                        setSoftKeys(11, 5);
                        drawBoard(false, true, true, true, true, true, true);
                        return true;
                    }
                    // The first soft key toggles the display of the opponent's last step: old and
                    // new cells highlighted and the moved card blinking.
                    if (softKey1Held)
                    {
                        softKey1Held = false;
                        if (lastMover != -1)
                        {
                            if (showingLastMove)
                            {
                                drawBoard(false, true, false, false, true, true, true);
                                setSoftKeys(6, 5);
                            } else
                            {
                                drawBoard(false, true, false, false, false, false, false);
                                drawSelectedCell(bufferGraphics, cardCol[2][lastMover], cardRow[2][lastMover]);
                                drawSelectedCell(bufferGraphics, cardCol[side == 0 ? 1 : 0][lastMover], cardRow[side == 0 ? 1 : 0][lastMover]);
                                drawGrid(bufferGraphics);
                                drawPlayersOf(bufferGraphics, side, -1);
                                drawPlayersOf(bufferGraphics, side == 0 ? 1 : 0, lastMover);
                                drawBallCell(bufferGraphics);
                                if (lastPassPath != null)
                                {
                                    drawPath(bufferGraphics, lastPassPath, 2);
                                }
                                setSoftKeys(7, 5);
                            }
                            showingLastMove = (!showingLastMove);
                            return true;
                        }
                    } else if (softKey2Held)
                    {
                        // The second soft key pauses: the clock stops and the pause menu opens.
                        softKey2Held = false;
                        stopClock();
                        previousMode = mode;
                        setMenu((byte) 1, 0);
                        return true;
                    }
                }
                return requestPaint;
            case 1:
                if (keyUp)
                {
                    keyUp = false;
                    // Option 0 steps and option 1 passes; Up and Down choose between them.
                    if (extras[0] > 0)
                    {
                        extras[0] -= 1;
                        return true;
                    }
                    break;
                }
                if (keyDown)
                {
                    keyDown = false;
                    if (extras[0] < 1)
                    {
                        extras[0] += 1;
                        return true;
                    }
                    break;
                }
                if ((!keyFire) && (!softKey1Held))
                {
                    // The second soft key closes the dialog and drops the selection.
                    if (softKey2Held)
                    {
                        softKey2Held = false;
                        sideIndex = -1;
                        subPhase = 0;
                        setSoftKeys(-1, 5);
                        return true;
                    }
                    break;
                }
                softKey1Held = false;
                keyFire = false;
                // The tutorial may refuse the choice and show a hint instead.
                if ((mode == 9) && (!checkDialogRule()))
                {
                    return requestPaint || bannerText != null;
                }
                if (extras[0] == 0)
                {
                    subPhase = 3;
                } else
                {
                    markReachable(side, sideIndex, true, true);
                    extras[2] = 0;
                    subPhase = 2;
                }
                drawBoard(false, true, mode != 9 ? moveHintsOn : true, true, true, true, true);
                if ((mode != 9) || (bannerText == null))
                {
                    setSoftKeys(11, 5);
                }
                return true;
            case 2:
                if ((!twoPlayers) && (side != 0))
                {
                    // The AI kicks to the target it chose once its caption has gone.
                    if (captionTimer == 0)
                    {
                        kickBall(targetCol, targetRow, false);
                        return true;
                    }
                } else
                {
                    requestPaint |= updateSoftFrame();
                    if (moveCursor(8))
                    {
                        requestPaint = true;
                        // A drawn route is cleared by redrawing the cells before the next one is
                        // drawn.
                        if (extras[2] != 0)
                        {
                            drawBoard(false, true, mode != 9 ? moveHintsOn : true, true, true, true, true);
                        }
                        int col = xs[8];
                        int row = ys[8];
                        if (!moveMap[row][col])
                        {
                            extras[2] = 0;
                            return requestPaint;
                        }
                        extras[2] = 1;
                        drawPath(bufferGraphics, cellPaths[row][col], side);
                    }
                    if (keyFire)
                    {
                        keyFire = false;
                        int col = xs[8];
                        int row = ys[8];
                        // Fire on the selected card cancels the pass, but only after a first pass
                        // since the kick-off, so the kick-off pass cannot be cancelled.
                        if ((col == cardCol[side][sideIndex]) && (row == cardRow[side][sideIndex]))
                        {
                            if (extras[4] != 0)
                            {
                                extras[2] = 0;
                                sideIndex = -1;
                                subPhase = 0;
                                setSoftKeys(-1, 5);
                                drawBoard(false, true, false, false, true, true, true);
                                return true;
                            }
                            return requestPaint;
                        }
                        // Fire on a target kicks; other cells do nothing.
                        if (moveMap[row][col])
                        {
                            if ((mode == 9) && (!checkPassRule(col, row)))
                            {
                                return requestPaint || bannerText != null;
                            }
                            kickBall(col, row, false);
                            return true;
                        }
                    } else
                    {
                        if (softKey1Held)
                        {
                            softKey1Held = false;
                            if (extras[4] != 0)
                            {
                                extras[2] = 0;
                                sideIndex = -1;
                                subPhase = 0;
                                setSoftKeys(-1, 5);
                                drawBoard(false, true, false, false, true, true, true);
                                return true;
                            }
                            return requestPaint;
                        }
                        if (softKey2Held)
                        {
                            softKey2Held = false;
                            stopClock();
                            previousMode = mode;
                            setMenu((byte) 1, 0);
                            return true;
                        }
                    }
                }
                return requestPaint;
            case 3:
            {
                if ((!twoPlayers) && (side != 0))
                {
                    // The AI steps to its chosen cell at once.
                    moveTo(targetCol, targetRow);
                    return true;
                }
                boolean repaint = requestPaint | updateSoftFrame() | moveCursor(8);
                if (keyFire)
                {
                    keyFire = false;
                    int col = xs[8];
                    int row = ys[8];
                    // Fire on the selected card drops it without stepping.
                    if ((col == cardCol[side][sideIndex]) && (row == cardRow[side][sideIndex]))
                    {
                        sideIndex = -1;
                        subPhase = 0;
                        setSoftKeys(-1, 5);
                        drawBoard(false, true, false, false, true, true, true);
                        return true;
                    }
                    if (moveMap[row][col])
                    {
                        if ((mode == 9) && (!checkStepRule(col, row)))
                        {
                            return repaint || bannerText != null;
                        }
                        moveTo(col, row);
                        return true;
                    }
                } else
                {
                    if (softKey1Held)
                    {
                        softKey1Held = false;
                        sideIndex = -1;
                        subPhase = 0;
                        setSoftKeys(-1, 5);
                        drawBoard(false, true, false, false, true, true, true);
                        return true;
                    }
                    if (softKey2Held)
                    {
                        softKey2Held = false;
                        stopClock();
                        previousMode = mode;
                        setMenu((byte) 1, 0);
                        return true;
                    }
                }
                return repaint;
            }
            case 4:
                if ((!keyFire) && (!softKey1Held))
                {
                    return requestPaint;
                }
                softKey1Held = false;
                keyFire = false;
                // Two goals end the match with the end cutscene. Otherwise the formation in rows 3
                // and 4 is restored and the conceding team kicks off.
                if (goalsCount[side] >= 2)
                {
                    screenState = 3;
                    startCutscene(3);
                    if (soundOn)
                    {
                        stopMusic();
                        playMusic("/end.mid", 3, true);
                    }
                } else
                {
                    if (soundOn)
                    {
                        stopMusic();
                    }
                    for (int t = 0; t < 2; t++)
                    {
                        // Restores the kick-off formation saved in rows 3 and 4.
                        System.arraycopy(cardCol[3 + t], 0, cardCol[t], 0, 6);
                        System.arraycopy(cardRow[3 + t], 0, cardRow[t], 0, 6);
                    }
                    kickoffSide = (side == 0 ? 1 : 0);
                    setupKickoff(true);
                    if (!captionActive)
                    {
                        setSoftKeys(-1, (!twoPlayers) && (side != 0) ? -1 : 5);
                    }
                    if ((!twoPlayers) && (side != 0))
                    {
                        drawBoard(true, true, false, false, true, true, true);
                    } else
                    {
                        drawBoard(true, true, mode != 9 ? moveHintsOn : true, true, true, true, true);
                    }
                    drawScoreBar();
                    resetSoftFrame();
                    if (soundOn)
                    {
                        playMusic("/ingame.mid", 3, true);
                    }
                    if (!captionActive)
                    {
                        startClock();
                    }
                }
                return true;
            case 5:
                if ((!softKey1Held) && (!keyFire))
                {
                    return requestPaint;
                }
                keyFire = false;
                softKey1Held = false;
                // After offside the other team restarts from its keeper; move counts are kept.
                kickoffSide = (side == 0 ? 1 : 0);
                setupKickoff(false);
                if (!captionActive)
                {
                    setSoftKeys(-1, (!twoPlayers) && (side != 0) ? -1 : 5);
                }
                drawBoard(true, true, mode != 9 ? moveHintsOn : true, true, true, true, true);
                drawScoreBar();
                resetSoftFrame();
                if (!captionActive)
                {
                    startClock();
                }
                return true;
            // A card of the booked team is picked with the cursor and sent off; the keeper cannot
            // be chosen. The card leaves the board and the kick-off formation, and the team's
            // bookings reset to 0.
            case 8:
            {
                boolean repaint = requestPaint | updateSoftFrame() | moveCursor(8);
                if (keyFire)
                {
                    keyFire = false;
                    sideIndex = cellOwner(xs[8], ys[8]);
                    if ((sideIndex != -1) && (sideIndex != 5))
                    {
                        occupancy[cardRow[side][sideIndex]][cardCol[side][sideIndex]] = -1;
                        cardCol[side][sideIndex] = -1;
                        // Clearing row 3 + side keeps the card off at later restarts.
                        cardCol[3 + side][sideIndex] = -1;
                        bookingCount[side] = 0;
                        drawScoreBar();
                        if (soundOn)
                        {
                            stopMusic();
                            playMusic("/ingame.mid", 3, true);
                        }
                        // After the sending-off the same team chooses a card again.
                        if (twoPlayers)
                        {
                            showMessage(strings[39 + teamHalf[side]]);
                        } else if (side == 0)
                        {
                            setCaption(strings[39 + teamHalf[side]], 32);
                        } else
                        {
                            setCaption(strings[45], 24);
                        }
                        drawBoard(true, true, false, false, true, true, true);
                        sideIndex = -1;
                        subPhase = 0;
                        return true;
                    }
                    return repaint;
                }
                if (softKey2Held)
                {
                    softKey2Held = false;
                    stopClock();
                    previousMode = mode;
                    setMenu((byte) 1, 0);
                    return true;
                }
                return repaint;
            }
            default:
                break;
        }
        return requestPaint;
    }

    /**
     * Remembers the acting card as the last passer, coded side * 10 + slot.
     */
    private final void rememberPasser()
    {
        lastPasser = (side * 10 + sideIndex);
    }

    /**
     * True when lastPasser names a player of the side to move and (col, row) lies within one cell
     * of that player. The player argument is not read.
     */
    private final boolean isNearLastPasser(int player, int col, int row)
    {
        if ((lastPasser != -1) && (lastPasser / 10 == side))
        {
            return isNear(side, lastPasser % 10, col, row);
        }
        return false;
    }

    /**
     * Moves the ball along the route recorded for (col, row). Unless force is set, a pass to a
     * cell within one cell of the remembered last passer (see isNearLastPasser) adds a booking.
     * Below three bookings, the human side first watches the booking cutscene and the pass is
     * replayed later from resumeMatch with force; the AI side's pass goes ahead at once. A third
     * booking sends a player off and the ball stays where it is.
     */
    private final void kickBall(int col, int row, boolean force)
    {
        extras[2] = 0;
        boolean sentOff = false;
        if (!force)
        {
            // A pass landing within one cell of the team's previous passer is booked.
            if (isNearLastPasser(sideIndex, col, row))
            {
                // The booking clears the memory, so the next pass starts afresh.
                lastPasser = -1;
                bookingCount[side] += 1;
                if (bookingCount[side] < 3)
                {
                    // For a human side the booking cutscene runs first and the pass is replayed
                    // afterwards.
                    if ((twoPlayers) || (side == 0))
                    {
                        drawBoard(true, true, false, false, true, true, true);
                        passX = col;
                        passY = row;
                        stopClock();
                        if (soundOn)
                        {
                            stopMusic();
                        }
                        screenState = 3;
                        startCutscene(1);
                        if (soundOn)
                        {
                            playMusic("/card.mid", 3, true);
                        }
                        return;
                    }
                } else
                {
                    sentOff = true;
                }
            } else
            {
                rememberPasser();
            }
        }
        if (!sentOff)
        {
            // The route is copied because the next markReachable rebuilds cellPaths. lastPassPath
            // must still be valid for isOffside and for redrawing the last move.
            int length = cellPaths[row][col].length;
            lastPassPath = new Integer[length];
            System.arraycopy(cellPaths[row][col], 0, lastPassPath, 0, length);
            // The ball's own marker is cleared only when the ball lay alone; under a card the cell
            // keeps the card's code.
            if (occupancy[ballRow][ballCol] == 20)
            {
                occupancy[ballRow][ballCol] = -1;
            }
            // A pass target is an empty cell, since markReachable removes the ball's own cell from
            // moveMap.
            occupancy[row][col] = 20;
            ballCol = col;
            ballRow = row;
            drawBoard(false, true, false, false, true, true, true);
            // Landing in a goal area scores unless offside; a team's own goal cells are not pass
            // targets.
            if (isGoalArea(ballCol, ballRow, -1))
            {
                if (!isOffside(lastPassPath))
                {
                    captionTimer = 0;
                    goalsCount[side] += 1;
                    stopClock();
                    if (soundOn)
                    {
                        stopMusic();
                    }
                    screenState = 3;
                    startCutscene(0);
                    if (soundOn)
                    {
                        playMusic("/goal.mid", 3, true);
                    }
                    return;
                }
                // Offside: the clock stops and a caption stays until Fire, after which subPhase 5
                // restarts play.
                stopClock();
                setCaption(strings[46], -1);
                drawBoard(false, true, false, false, true, true, true);
                setSoftKeys(0, -1);
                subPhase = 5;
            } else
            {
                // An ordinary pass ends in subPhase 0 with the same team to act, which may now
                // only step.
                sideIndex = -1;
                extras[3] = 1;
                extras[4] = 1;
                if ((mode != 9) || (bannerText == null))
                {
                    setSoftKeys(-1, 5);
                }
                subPhase = 0;
            }
            drawScoreBar();
            return;
        }
        // Third booking: the ball stays, no further pass is allowed this turn, and the sending-off
        // cutscene follows.
        stopClock();
        extras[3] = 1;
        drawBoard(false, true, false, false, true, true, true);
        if (soundOn)
        {
            stopMusic();
            playMusic("/card.mid", 3, true);
        }
        screenState = 3;
        startCutscene(2);
    }

    /**
     * Offside check on the last relay of a route: the card making the final kick is offside when
     * no opponent field card (slots 0 to 4) stands level with it or nearer the goal it attacks. A
     * route of one step, kicked by the card at the ball, is not offside. E.g. for the team
     * defending column 0, a kicker in column 6 is offside when every opponent field card is in
     * columns 0 to 5.
     */
    private final boolean isOffside(Integer[] path)
    {
        if (path.length < 2)
        {
            return false;
        }
        int i = 0;
        // The final step's player field is the card that made the last kick.
        int player = path[path.length - 1].intValue() >> 8 & 0xFF;
        int col = cardCol[side][player];
        if (teamHalf[side] == 0)
        {
            for (; i < 5; i++)
            {
                int opponentCol = cardCol[side == 0 ? 1 : 0][i];
                if ((opponentCol != -1) && (opponentCol >= col))
                {
                    return false;
                }
            }
        } else
        {
            for (; i < 5; i++)
            {
                int opponentCol = cardCol[side == 0 ? 1 : 0][i];
                if ((opponentCol != -1) && (opponentCol <= col))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Steps the selected card to (col, row), which ends the turn. The move is counted, a moving
     * last passer is forgotten, the team's positions are copied into row 2 for the last-move
     * display, the board is updated and the other team is announced; in one-player games the human
     * then sees the AI's step highlighted.
     */
    private final void moveTo(int col, int row)
    {
        moveCounts[side] += 1;
        // A passer that moves away is no longer a booking risk.
        if ((lastPasser / 10 == side) && (lastPasser % 10 == sideIndex))
        {
            lastPasser = -1;
        }
        lastMover = sideIndex;
        System.arraycopy(cardCol[side], 0, cardCol[2], 0, 6);
        System.arraycopy(cardRow[side], 0, cardRow[2], 0, 6);
        occupancy[cardRow[side][sideIndex]][cardCol[side][sideIndex]] = -1;
        occupancy[row][col] = ((byte) (side == 0 ? sideIndex : sideIndex + 10));
        cardCol[side][sideIndex] = col;
        cardRow[side][sideIndex] = row;
        side = (side == 0 ? 1 : 0);
        sideIndex = -1;
        if (twoPlayers)
        {
            showMessage(strings[39 + teamHalf[side]]);
        } else if (side == 0)
        {
            setCaption(strings[39 + teamHalf[side]], 32);
        } else
        {
            setCaption(strings[45], 24);
        }
        extras[3] = 0;
        subPhase = 0;
        // Tutorial hints that follow the AI's reply.
        if ((mode == 9) && (side == 0))
        {
            if ((round == 0) && (stage == 2))
            {
                showHint(strings[70]);
            } else if ((round == 1) && (stage == 2))
            {
                showHint(strings[67]);
            }
        }
        if ((!twoPlayers) && (side == 0))
        {
            // Draws the last-move display: both cells highlighted, the moved card left out for
            // paint to blink, and the pass route drawn from the row 2 positions.
            drawBoard(true, true, false, false, false, false, false);
            drawSelectedCell(bufferGraphics, cardCol[2][lastMover], cardRow[2][lastMover]);
            drawSelectedCell(bufferGraphics, cardCol[side == 0 ? 1 : 0][lastMover], cardRow[side == 0 ? 1 : 0][lastMover]);
            drawGrid(bufferGraphics);
            drawPlayersOf(bufferGraphics, side, -1);
            drawPlayersOf(bufferGraphics, side == 0 ? 1 : 0, lastMover);
            drawBallCell(bufferGraphics);
            if (lastPassPath != null)
            {
                drawPath(bufferGraphics, lastPassPath, 2);
            }
            showingLastMove = true;
            if ((!captionActive) && ((mode != 9) || (bannerText == null)))
            {
                setSoftKeys(7, 5);
            }
        } else
        {
            drawBoard(true, true, false, false, true, true, true);
            if ((!captionActive) && ((mode != 9) || (bannerText == null)))
            {
                if (twoPlayers)
                {
                    setSoftKeys(6, 5);
                } else
                {
                    setSoftKeys(-1, -1);
                }
            }
        }
        drawScoreBar();
    }

    /**
     * Difficulty 0 returns true each time, 1 about one time in two and 2 one time in four; the AI
     * takes its better choice only when this returns true.
     */
    private final boolean rollChance()
    {
        switch (difficulty)
        {
            case 0:
                return true;
            case 1:
                return randomInt(2) < 1;
            default:
                return randomInt(4) < 1;
        }
    }

    /**
     * AI turn. With no pass yet and an AI card next to the ball, it looks for a card that can
     * shoot at the human's goal and, if rollChance allows and the shot is not booked, aims it.
     * Failing that it passes by score when a human card is next to the ball, and otherwise passes
     * or steps at even odds. With no card able to pass, it steps.
     */
    private final void aiTurn()
    {
        if ((extras[3] == 0) && (findAdjacent(ballCol, ballRow, 1) != -1))
        {
            int bestPlayer = -1;
            boolean canKick = false;
            for (int i = 0; i < 6; i++)
            {
                // Counts targets without recording routes.
                if ((cardCol[1][i] != -1) && (isNear(1, i, ballCol, ballRow)) && (markReachable(side, i, false, false) > 0))
                {
                    canKick = true;
                    // The shot is taken only if it is not within one cell of the last passer, or
                    // the team already has more than two bookings.
                    if ((rollChance()) && (findGoalCell(0)) && ((!isNearLastPasser(i, targetCol, targetRow)) || (bookingCount[1] > 2)))
                    {
                        bestPlayer = i;
                        break;
                    }
                }
            }
            if (!canKick)
            {
                aiMove();
                return;
            }
            if (bestPlayer != -1)
            {
                // Routes are rebuilt for the chosen card so kickBall can copy its route.
                markReachable(side, bestPlayer, true, false);
                sideIndex = bestPlayer;
                subPhase = 2;
                return;
            }
            if (findAdjacent(ballCol, ballRow, 0) != -1)
            {
                // If no pass is chosen, the AI steps instead.
                if (!aiRankPasses())
                {
                    aiMove();
                }
                return;
            }
            if (randomInt(2) == 0)
            {
                aiMove();
                return;
            }
            if (!aiRankPasses())
            {
                aiMove();
            }
            return;
        }
        aiMove();
    }

    /**
     * First human card next to the ball that can reach a cell of the AI's goal. targetCol and
     * targetRow are left on that goal cell, and moveMap holds that card's targets.
     */
    private final int findShooter()
    {
        for (int i = 0; i < 6; i++)
        {
            if ((cardCol[0][i] != -1) && (isNear(0, i, ballCol, ballRow)) && (markReachable(0, i, false, false) > 0) && (findGoalCell(1)))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the AI's step by priority: guard against a human shot, advance a card, go for the
     * ball, wander toward the human goal, and finally any legal step. In the first three a step is
     * kept only if testMove then finds no human shot.
     */
    private final void aiMove()
    {
        int best = 0;
        int shooter;
        if ((shooter = findShooter()) != -1)
        {
            // The keeper steps into the goal cell the shot would use if that leaves no shot.
            if ((isNear(1, 5, targetCol, targetRow)) && (testMove(1, 5) == -1))
            {
                sideIndex = 5;
                subPhase = 3;
                return;
            }
            // With chance, a card steps onto a cell the shot would cross: the shot's routes are
            // rebuilt and each straight run is walked from its relay card to its end.
            if (rollChance())
            {
                markReachable(0, shooter, true, false);
                Integer[] path = cellPaths[targetRow][targetCol];
                int pathSize = path.length;
                for (int i = 0; i < 6; i++)
                {
                    if ((cardCol[1][i] != -1) && (countMoves(i) > 0))
                    {
                        for (int j = 0; j < pathSize; j++)
                        {
                            int pos = path[j].intValue();
                            int dir = pos & 0xFF;
                            int player = pos >> 8 & 0xFF;
                            int x = cardCol[0][player];
                            int y = cardRow[0][player];
                            int endX = pos >> 16 & 0xFF;
                            int endY = pos >> 24 & 0xFF;
                            // The relay's own cell is tested first, but it is occupied and so not
                            // marked.
                            do
                            {
                                if ((moveMap[y][x]) && (isNear(1, i, x, y)))
                                {
                                    targetCol = x;
                                    targetRow = y;
                                    if (testMove(1, i) == -1)
                                    {
                                        sideIndex = i;
                                        subPhase = 3;
                                        return;
                                    }
                                    // testMove ran findShooter, which replaced moveMap, so player
                                    // i's single steps are recomputed before the walk goes on.
                                    countMoves(i);
                                }
                                switch (dir)
                                {
                                    case 0:
                                        x++;
                                        break;
                                    case 1:
                                        x++;
                                        y--;
                                        break;
                                    case 2:
                                        x--;
                                        break;
                                    case 3:
                                        x--;
                                        y++;
                                        break;
                                    case 4:
                                        y--;
                                        break;
                                    case 5:
                                        x--;
                                        y--;
                                        break;
                                    case 6:
                                        y++;
                                        break;
                                    case 7:
                                        x++;
                                        y++;
                                        break;
                                    default:
                                        break;
                                }
                            } while ((x != endX) || (y != endY));
                        }
                    }
                }
                // Otherwise, with chance, a card steps one column toward the human goal, into any
                // of three rows.
                if (rollChance())
                {
                    int forward = teamHalf[1] == 0 ? 1 : -1;
                    for (int i = 0; i < 6; i++)
                    {
                        int col = cardCol[1][i];
                        if ((col != -1) && (countMoves(i) > 0))
                        {
                            int row = cardRow[1][i];
                            targetCol = col + forward;
                            for (int k = -1; k <= 1; k++)
                            {
                                targetRow = row + k;
                                if ((inBounds(targetCol, targetRow)) && (moveMap[targetRow][targetCol]) && (testMove(1, i) == -1))
                                {
                                    sideIndex = i;
                                    subPhase = 3;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no AI card next to the ball, the nearest card that can step toward it safely goes.
        if (findAdjacent(ballCol, ballRow, 1) == -1)
        {
            int nearest = -1;
            for (int i = 0; i < 6; i++)
            {
                int col = cardCol[1][i];
                if (col != -1)
                {
                    // Distance in cells as the larger of the two differences, since a step may be
                    // diagonal.
                    int dist = Math.max(Math.abs(ballCol - col), Math.abs(ballRow - cardRow[1][i]));
                    if (i == 5)
                    {
                        // The keeper's distance counts double, e.g. a keeper 2 cells away ranks as
                        // 4, behind a field card 3 away.
                        dist += dist;
                    }
                    if (((nearest == -1) || (dist < best)) && (stepToward(i, ballCol, ballRow)) && (testMove(1, i) == -1))
                    {
                        best = dist;
                        nearest = i;
                    }
                }
            }
            if (nearest != -1)
            {
                stepToward(nearest, ballCol, ballRow);
                sideIndex = nearest;
                subPhase = 3;
                return;
            }
        }
        for (int k = 0; k < 3; k++)
        {
            // Three tries with a random field card (slots 0 to 4) stepping toward a random row of
            // the human goal column.
            int i = randomInt(5);
            if (cardCol[1][i] != -1)
            {
                boolean nearBall = isNear(1, i, ballCol, ballRow);
                // A card next to the ball accepts only a step that keeps it within one cell of the
                // ball.
                if ((stepToward(i, teamHalf[0] == 0 ? 0 : 7, randomInt(7))) && ((!nearBall) || ((Math.abs(targetCol - ballCol) <= 1)
                        && (Math.abs(targetRow - ballRow) <= 1))))
                {
                    sideIndex = i;
                    subPhase = 3;
                    return;
                }
            }
        }
        // Last resort: the first card with a step takes a random one; e.g. 3 free cells and pick 2
        // gives the second in row order.
        for (int i = 0; i < 6; i++)
        {
            int col = cardCol[1][i];
            if (col != -1)
            {
                int row = cardRow[1][i];
                int moves;
                if ((moves = countMoves(i)) != 0)
                {
                    int pick = randomInt(moves) + 1;
                    int found = 0;
                    for (int dy = -1; dy <= 1; dy++)
                    {
                        for (int dx = -1; dx <= 1; dx++)
                        {
                            if ((inBounds(col + dx, row + dy)) && (moveMap[row + dy][col + dx]) && (++found >= pick))
                            {
                                targetCol = col + dx;
                                targetRow = row + dy;
                                sideIndex = i;
                                subPhase = 3;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    // moves the player to the target cell temporarily and checks whether the opponent could then shoot
    private final int testMove(int t, int i)
    {
        // Returns the side-0 player that could score after the move, or -1 if none. findShooter
        // overwrites targetCol and targetRow, so both are saved and put back. Positions and the
        // occupancy code are restored before returning.
        int oldCol = cardCol[t][i];
        int oldRow = cardRow[t][i];
        int tx = this.targetCol;
        int ty = this.targetRow;
        cardCol[t][i] = tx;
        cardRow[t][i] = ty;
        // The occupancy code moves with the card so findShooter sees the new position.
        occupancy[ty][tx] = occupancy[oldRow][oldCol];
        occupancy[oldRow][oldCol] = -1;
        int shooter = findShooter();
        cardCol[t][i] = oldCol;
        cardRow[t][i] = oldRow;
        this.targetCol = tx;
        this.targetRow = ty;
        occupancy[oldRow][oldCol] = occupancy[ty][tx];
        occupancy[ty][tx] = -1;
        return shooter;
    }

    /**
     * Aims one step of AI card i toward (x, y). The signs of the differences give the direction,
     * tried diagonally first, then along the row, then along the column; e.g. from (2, 3) toward
     * (5, 1) it tries (3, 2), then (3, 3), then (2, 2). On success targetCol and targetRow hold
     * the cell; on failure they stay on the card's own cell.
     */
    private final boolean stepToward(int i, int x, int y)
    {
        countMoves(i);
        targetCol = cardCol[side][i];
        targetRow = cardRow[side][i];
        int dx = x - targetCol;
        int dy = y - targetRow;
        if (dx != 0)
        {
            dx = dx > 0 ? 1 : -1;
        }
        if (dy != 0)
        {
            dy = dy > 0 ? 1 : -1;
        }
        int fromX = targetCol;
        int fromY = targetRow;
        // When dx or dy is 0, this first try is the same cell as one of the later tries.
        if (moveMap[fromY + dy][fromX + dx])
        {
            targetCol += dx;
            targetRow += dy;
            return true;
        }
        if (moveMap[fromY][fromX + dx])
        {
            targetCol += dx;
            return true;
        }
        if (moveMap[fromY + dy][fromX])
        {
            targetRow += dy;
            return true;
        }
        return false;
    }

    /**
     * Chooses the AI's pass. Each AI card next to the ball with targets is scored, and the card
     * with the highest single cell wins. A cell scores 1, plus 15 with an AI card beside it, plus
     * 20 with no human card beside it, plus its column distance toward the human goal, plus 4 when
     * it is not a booking risk; a risky cell drops to 0 once the team has two bookings. E.g.
     * column 5 when the human defends column 0, supported and free, scores 1 + 15 + 20 + 2 + 4 =
     * 42. Returns false when no card can pass.
     */
    private final boolean aiRankPasses()
    {
        int bestPlayer = -1;
        int choices = 0;
        byte maxScore = 0;
        for (int i = 0; i < 6; i++)
        {
            if ((cardCol[1][i] != -1) && (isNear(side, i, ballCol, ballRow)) && (markReachable(side, i, false, false) > 0))
            {
                copyMoveMap();
                byte previousMax = maxScore;
                for (int y = 0; y < 7; y++)
                {
                    for (int x = 0; x < 8; x++)
                    {
                        byte score = scoreMap[y][x];
                        if (score > 0)
                        {
                            if (findAdjacent(x, y, 1) != -1)
                            {
                                score += 15;
                            }
                            if (findAdjacent(x, y, 0) == -1)
                            {
                                score += 20;
                            }
                            // Progress term: 7 - x when the human defends column 0, else x.
                            byte total = (byte) (score + (teamHalf[0] == 0 ? 7 - x : x));
                            if (!isNearLastPasser(i, x, y))
                            {
                                total += 4;
                            } else if (bookingCount[1] >= 2)
                            {
                                total = 0;
                            }
                            scoreMap[y][x] = total;
                            if (total > maxScore)
                            {
                                maxScore = total;
                                bestPlayer = i;
                                choices = 1;
                            } else if ((total == maxScore) && (bestPlayer == i))
                            {
                                // choices counts the cells tied at maxScore for the card that
                                // holds it.
                                choices++;
                            }
                        }
                    }
                }
                // Keeps a copy of the scores whenever this card raised the best, since the next
                // card overwrites scoreMap.
                if (previousMax != maxScore)
                {
                    for (int y = 0; y < 7; y++)
                    {
                        System.arraycopy(scoreMap[y], 0, scratchMap[y], 0, 8);
                    }
                }
            }
        }
        if (bestPlayer == -1)
        {
            return false;
        }
        for (int y = 0; y < 7; y++)
        {
            System.arraycopy(scratchMap[y], 0, scoreMap[y], 0, 8);
        }
        // Rebuilds routes for the chosen card; scoreMap was restored from scratchMap just above.
        markReachable(side, bestPlayer, true, false);
        // When rollChance fails, the AI settles for a target scoring at least half the best, e.g.
        // best 42 allows cells of 21 or more.
        if (!rollChance())
        {
            maxScore >>= 1;
            if (maxScore <= 0)
            {
                maxScore = 1;
            }
            choices = 0;
            for (int y = 0; y < 7; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    if (scoreMap[y][x] >= maxScore)
                    {
                        choices++;
                    }
                }
            }
        }
        pickCell(maxScore, choices);
        sideIndex = bestPlayer;
        subPhase = 2;
        return true;
    }

    /**
     * First reachable cell in rows 2 to 4 of team t's goal column (column 0 for the team in half
     * 0), stored in targetCol and targetRow.
     */
    private final boolean findGoalCell(int t)
    {
        int x = teamHalf[t] == 0 ? 0 : 7;
        for (int y = 2; y <= 4; y++)
        {
            if (moveMap[y][x])
            {
                targetCol = x;
                targetRow = y;
                return true;
            }
        }
        return false;
    }

    /**
     * Scores each kick-off target of the AI keeper: base 1, plus 1 with no human card beside it
     * and 1 more if findTackler finds no human card, plus 2 with an AI card beside it, or else 1
     * if findTackler finds no AI card. pickCell then draws one of the best cells.
     */
    private final void aiChooseKickoff()
    {
        copyMoveMap();
        int choices = 0;
        byte maxScore = -1;
        for (int y = 0; y < 7; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                byte score = scoreMap[y][x];
                if (score > 0)
                {
                    if (findAdjacent(x, y, 0) == -1)
                    {
                        score++;
                        if (findTackler(x, y, 0) == -1)
                        {
                            score++;
                        }
                    }
                    if (findAdjacent(x, y, 1) != -1)
                    {
                        score += 2;
                    } else if (findTackler(x, y, 1) == -1)
                    {
                        score++;
                    }
                    scoreMap[y][x] = score;
                    if (score > maxScore)
                    {
                        maxScore = score;
                        choices = 1;
                    } else if (score == maxScore)
                    {
                        choices++;
                    }
                }
            }
        }
        pickCell(maxScore, choices);
    }

    /**
     * Picks the c-th cell in row order with a score of at least minScore, with c drawn from 1 to
     * choices; e.g. 3 choices takes the first, second or third such cell.
     */
    private final void pickCell(int minScore, int choices)
    {
        int c = randomInt(choices) + 1;
        int found = 0;
        for (int y = 0; y < 7; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                if ((scoreMap[y][x] >= minScore) && (++found >= c))
                {
                    targetCol = x;
                    targetRow = y;
                    return;
                }
            }
        }
    }

    /**
     * First card of team t within one cell of (x, y) in both directions, the cell itself included,
     * or -1.
     */
    private final int findAdjacent(int x, int y, int t)
    {
        for (int i = 0; i < 6; i++)
        {
            int col = cardCol[t][i];
            if ((col != -1) && (Math.abs(col - x) <= 1) && (Math.abs(cardRow[t][i] - y) <= 1))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * First card of team t within two cells of (x, y) that has a free neighbouring cell (empty or
     * the ball) it may enter under the goal-area rule, or -1.
     */
    private final int findTackler(int x, int y, int t)
    {
        for (int i = 0; i < 6; i++)
        {
            int col = cardCol[t][i];
            if (col != -1)
            {
                int row = cardRow[t][i];
                if ((Math.abs(x - col) <= 2) && (Math.abs(y - row) <= 2))
                {
                    for (int dy = -1; dy < 2; dy++)
                    {
                        for (int dx = -1; dx < 2; dx++)
                        {
                            if (((dy != 0) || (dx != 0)) && (inBounds(col + dx, row + dy)))
                            {
                                byte occupant = occupancy[row + dy][col + dx];
                                if (((occupant == -1) || (occupant == 20))
                                        && (!isGoalArea(col + dx, row + dy, i == 5 ? teamHalf[t] == 0 ? 1 : 0 : -1)))
                                {
                                    return i;
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Seeds the scores with 1 for each allowed cell and 0 elsewhere.
     */
    private final void copyMoveMap()
    {
        for (int y = 0; y < 7; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                scoreMap[y][x] = (byte) (moveMap[y][x] ? 1 : 0);
            }
        }
    }

    /**
     * Draws a route from the positions in row s of cardCol (2 for the snapshot). Each step is a
     * straight run from its relay card in direction dir to (ex, ey): segment sprites are drawn
     * half a cell ahead of each cell on the way, and the arrowhead only at the end of the final
     * step. Even directions use the solid sheet and odd ones the dashed sheet; directions 0 to 7
     * are right, up-right, left, down-left, up, up-left, down and down-right.
     */
    private final void drawPath(Graphics g, Integer[] path, int s)
    {
        int length = path.length;
        int i = 0;
        while (i < length)
        {
            int pos = path[i].intValue();
            int dir = pos & 0xFF;
            int player = pos >> 8 & 0xFF;
            int x = cardCol[s][player];
            int y = cardRow[s][player];
            int ex = pos >> 16 & 0xFF;
            int ey = pos >> 24 & 0xFF;
            int ydelta = 0;
            int xdelta = 0;
            switch (dir)
            {
                case 0:
                    xdelta = 14;
                    break;
                case 1:
                    xdelta = 14;
                    ydelta = -14;
                    break;
                case 2:
                    xdelta = -14;
                    break;
                case 3:
                    xdelta = -14;
                    ydelta = 14;
                    break;
                case 4:
                    ydelta = -14;
                    break;
                case 5:
                    xdelta = -14;
                    ydelta = -14;
                    break;
                case 6:
                    ydelta = 14;
                    break;
                case 7:
                    xdelta = 14;
                    ydelta = 14;
                    break;
                default:
                    break;
            }
            while (true)
            {
                // pathEnd marks the run's last cell, which is the next relay card or the target.
                boolean pathEnd = (x == ex) && (y == ey);
                if (dir % 2 == 0)
                {
                    if (!pathEnd)
                    {
                        // dir / 4 picks the segment column: directions 0 to 3 use the first, 4 to
                        // 7 the second.
                        drawRegion(g, arrowSolid, dir / 4 * 28, 0, 28, 28, boardX + x * 28 + xdelta, boardY + y * 28 + ydelta);
                    } else if ((pathEnd) && (i == length - 1))
                    {
                        // Arrowhead at column 56 + dir / 2 * 28; e.g. direction 6 uses 140.
                        drawRegion(g, arrowSolid, 56 + dir / 2 * 28, 0, 28, 28, boardX + x * 28, boardY + y * 28);
                    }
                } else if (!pathEnd)
                {
                    drawRegion(g, arrowDashed, dir / 4 * 28, 0, 28, 30, boardX + x * 28 + xdelta, boardY + y * 28 + ydelta);
                } else if ((pathEnd) && (i == length - 1))
                {
                    drawRegion(g, arrowDashed, 56 + dir / 2 * 28, 0, 28, 30, boardX + x * 28, boardY + y * 28);
                }
                if (pathEnd)
                {
                    i++;
                    break;
                }
                switch (dir)
                {
                    case 0:
                        x++;
                        break;
                    case 1:
                        x++;
                        y--;
                        break;
                    case 2:
                        x--;
                        break;
                    case 3:
                        x--;
                        y++;
                        break;
                    case 4:
                        y--;
                        break;
                    case 5:
                        x--;
                        y--;
                        break;
                    case 6:
                        y++;
                        break;
                    case 7:
                        x++;
                        y++;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Places the dialog just right of the selected card and opens it on the pass option. It flips
     * to the left when it would cross the right edge, and moves up to stay above areaHeight.
     */
    private final void showPassDialog()
    {
        int boxW = extras[1];
        int boxH = 36;
        // 30 + 1 puts the box 1 px past the card's right edge.
        int x = boardX + cardCol[side][sideIndex] * 28 + 30 + 1;
        int y = boardY + cardRow[side][sideIndex] * 28 + 15;
        if (x + boxW > width)
        {
            x = boardX + cardCol[side][sideIndex] * 28 - 1 - boxW;
        }
        if (y + boxH > areaHeight)
        {
            y = areaHeight - 1 - boxH;
        }
        xs[9] = x;
        ys[9] = y;
        extras[0] = 1;
        subPhase = 1;
        if ((mode != 9) || (bannerText == null))
        {
            setSoftKeys(0, 1);
        }
    }

    /**
     * True when the card is within one cell of (x, y) in both directions, its own cell included.
     */
    private final boolean isNear(int side, int index, int x, int y)
    {
        return (Math.abs(cardCol[side][index] - x) <= 1) && (Math.abs(cardRow[side][index] - y) <= 1);
    }

    /**
     * Rebuilds occupancy from the positions of both teams, with codes side * 10 + slot. The ball
     * marker 20 is set only when placeBall is true and the ball's cell is empty; a card on it
     * keeps its own code.
     */
    private final void resetBoard(boolean placeBall)
    {
        for (int y = 0; y < 7; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                occupancy[y][x] = -1;
            }
        }
        for (int t = 0; t < 2; t++)
        {
            for (int i = 0; i < 6; i++)
            {
                if (cardCol[t][i] != -1)
                {
                    occupancy[cardRow[t][i]][cardCol[t][i]] = ((byte) (i + t * 10));
                }
            }
        }
        if ((placeBall) && (occupancy[ballRow][ballCol] == -1))
        {
            occupancy[ballRow][ballCol] = 20;
        }
    }

    private final boolean inBounds(int x, int y)
    {
        return (x >= 0) && (x <= 7) && (y >= 0) && (y <= 6);
    }

    /**
     * True for rows 2 to 4 of a goal column: side 0 tests column 0, side 1 column 7, and any other
     * value both.
     */
    private final boolean isGoalArea(int x, int y, int side)
    {
        return (((side != 1) && (x == 0)) || ((side != 0) && (x == 7))) && ((y >= 2) && (y <= 4));
    }

    /**
     * Marks the single steps of card i of the acting team into moveMap and returns their count.
     * Only empty neighbouring cells count; the ball's cell has code 20 and is excluded. Field
     * cards may not enter either goal area, and the keeper may not enter the opponent's.
     */
    private final int countMoves(int i)
    {
        int moves = 0;
        clearMoveMap();
        int y = cardRow[side][i] - 1;
        for (int dy = 0; dy < 3; dy++)
        {
            // Rows outside the board are skipped whole.
            if (inBounds(0, y))
            {
                int x = cardCol[side][i] - 1;
                for (int dx = 0; dx < 3; dx++)
                {
                    if (((dx != 1) || (dy != 1)) && (inBounds(x, y)) && (occupancy[y][x] == -1)
                            && (!isGoalArea(x, y, i == 5 ? teamHalf[side] == 0 ? 1 : 0 : -1)))
                    {
                        moveMap[y][x] = true;
                        moves++;
                    }
                    x++;
                }
            }
            y++;
        }
        return moves;
    }

    /**
     * Marks the pass targets of card source of team s in moveMap and returns their count. The
     * ball's own cell is removed, since a pass must move the ball. With recordPath the shortest
     * routes are rebuilt in cellPaths.
     */
    private final int markReachable(int s, int source, boolean recordPath, boolean opponentGoal)
    {
        // Visited flags per slot of team s; a mate relays at most once per search.
        boolean[] visited = new boolean[6];
        Vector path = null;
        clearMoveMap();
        for (int i = 0; i < 6; i++)
        {
            visited[i] = false;
        }
        if (recordPath)
        {
            for (int y = 0; y < 7; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    cellPaths[y][x] = null;
                }
            }
            path = new Vector(5, 5);
        }
        int moves = findMoves(s, source, visited, path, true, opponentGoal);
        // The ball's cell is marked when a run passes over it, so it is taken out here.
        if (moveMap[ballRow][ballCol])
        {
            moveMap[ballRow][ballCol] = false;
            moves--;
        }
        return moves;
    }

    /**
     * Copies the route so that each branch of the search extends its own list.
     */
    private final Vector copyVector(Vector original)
    {
        int size = original.size();
        Vector copy = new Vector(size, 5);
        for (int i = 0; i < size; i++)
        {
            copy.addElement(original.elementAt(i));
        }
        return copy;
    }

    /**
     * Depth-first pass search from card index of team s. In each of the eight directions the ball
     * runs cell by cell: empty cells and the ball's cell become targets, and an unvisited
     * team-mate becomes a relay, from which the search goes on with this step added. An opponent,
     * a visited mate, the board edge, the team's own goal or a closed opponent goal cell ends the
     * run. Visited marks are not cleared during one search.
     */
    private final int findMoves(int s, int index, boolean[] visited, Vector path, boolean root, boolean opponentGoal)
    {
        int moves = 0;
        int t = teamHalf[s];
        int opponent = t == 0 ? 1 : 0;
        boolean mayEnterGoal = false;
        // The card itself counts as visited, so a run cannot relay back to it.
        visited[index] = true;
        int xstart = cardCol[s][index];
        int ystart = cardRow[s][index];
        // mayEnterGoal: the opponent's goal is open only from the attacking half (columns 4 to 7
        // for the team in half 0). For a relay card with opponentGoal false, it is open only when
        // an opponent field card stands level or nearer the goal, the same condition isOffside
        // uses.
        if (opponent == 1)
        {
            if (xstart >= 4)
            {
                if ((!opponentGoal) && (!root))
                {
                    for (int i = 0; i < 5; i++)
                    {
                        int xp = cardCol[s == 0 ? 1 : 0][i];
                        if ((xp != -1) && (xp >= xstart))
                        {
                            mayEnterGoal = true;
                            break;
                        }
                    }
                } else
                {
                    mayEnterGoal = true;
                }
            }
        } else if (xstart <= 3)
        {
            if ((!opponentGoal) && (!root))
            {
                for (int i = 0; i < 5; i++)
                {
                    int xp = cardCol[s == 0 ? 1 : 0][i];
                    if ((xp != -1) && (xp <= xstart))
                    {
                        mayEnterGoal = true;
                        break;
                    }
                }
            } else
            {
                mayEnterGoal = true;
            }
        }
        boolean blocked = false;
        byte dir = 0;
        int x = xstart + 1;
        int y = ystart;
        while (dir < 8)
        {
            if (inBounds(x, y))
            {
                byte occupant = occupancy[y][x];
                if ((occupant != -1) && (occupant != 20))
                {
                    // Team 0 codes are 0 to 5 and team 1 codes 10 to 15.
                    if (occupant / 10 == s)
                    {
                        if (s != 0)
                        {
                            occupant -= 10;
                        }
                        if (!visited[occupant])
                        {
                            Vector passPath = null;
                            if (path != null)
                            {
                                passPath = copyVector(path);
                                passPath.addElement(new Integer(dir | index << 8 | x << 16 | y << 24));
                            }
                            moves += findMoves(s, occupant, visited, passPath, false, opponentGoal);
                            blocked = true;
                        } else
                        {
                            blocked = true;
                        }
                    } else
                    {
                        blocked = true;
                    }
                } else if ((!isGoalArea(x, y, t)) && ((mayEnterGoal) || (!isGoalArea(x, y, opponent))))
                {
                    // Target cell: not the own goal, and an opponent goal cell only when
                    // mayEnterGoal; it is counted once even when several runs reach it.
                    if (!moveMap[y][x])
                    {
                        moveMap[y][x] = true;
                        moves++;
                    }
                    if (path != null)
                    {
                        int pathSize = path.size() + 1;
                        // Only the shortest route (fewest relays) is kept for each cell. The drawn
                        // arrows, the copied lastPassPath and the offside test all use this most
                        // direct chain.
                        if ((cellPaths[y][x] == null) || (pathSize < cellPaths[y][x].length))
                        {
                            Integer[] newPath = new Integer[pathSize];
                            path.copyInto(newPath);
                            newPath[pathSize - 1] = new Integer(dir | index << 8 | x << 16 | y << 24);
                            cellPaths[y][x] = newPath;
                        }
                    }
                } else
                {
                    blocked = true;
                }
            } else
            {
                blocked = true;
            }
            // An open cell lets the run continue one more cell in the same direction.
            if (!blocked)
            {
                switch (dir)
                {
                    case 0:
                        x++;
                        continue;
                    case 1:
                        x++;
                        y--;
                        continue;
                    case 2:
                        x--;
                        continue;
                    case 3:
                        x--;
                        y++;
                        continue;
                    case 4:
                        y--;
                        continue;
                    case 5:
                        x--;
                        y--;
                        continue;
                    case 6:
                        y++;
                        continue;
                    case 7:
                        x++;
                        y++;
                        continue;
                    default:
                        continue;
                }
            }
            // Next direction: the run restarts beside the starting card.
            blocked = false;
            dir++;
            switch (dir)
            {
                case 1:
                    x = xstart + 1;
                    y = ystart - 1;
                    continue;
                case 2:
                    x = xstart - 1;
                    y = ystart;
                    continue;
                case 3:
                    x = xstart - 1;
                    y = ystart + 1;
                    continue;
                case 4:
                    x = xstart;
                    y = ystart - 1;
                    continue;
                case 5:
                    x = xstart - 1;
                    y = ystart - 1;
                    continue;
                case 6:
                    x = xstart;
                    y = ystart + 1;
                    continue;
                case 7:
                    x = xstart + 1;
                    y = ystart + 1;
                    continue;
                default:
                    continue;
            }
        }
        return moves;
    }

    /**
     * Slot of the acting team's card on (x, y), or -1 for an empty cell, the ball or an opponent.
     */
    private final int cellOwner(int x, int y)
    {
        byte owner = occupancy[y][x];
        if ((side == 0) && (owner >= 0) && (owner <= 5))
        {
            return owner;
        }
        if ((side == 1) && (owner >= 10) && (owner <= 15))
        {
            return owner - 10;
        }
        return -1;
    }

    /**
     * Moves board cursor i one cell for the first held arrow key and clears that key; the cursor
     * stays within columns 0 to 7 and rows 0 to 6. Returns true only if it moved.
     */
    private final boolean moveCursor(int i)
    {
        if (keyLeft)
        {
            keyLeft = false;
            if (xs[i] > 0)
            {
                xs[i] -= 1;
                return true;
            }
        } else if (keyUp)
        {
            keyUp = false;
            if (ys[i] > 0)
            {
                ys[i] -= 1;
                return true;
            }
        } else if (keyRight)
        {
            keyRight = false;
            if (xs[i] < 7)
            {
                xs[i] += 1;
                return true;
            }
        } else if (keyDown)
        {
            keyDown = false;
            if (ys[i] < 6)
            {
                ys[i] += 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Minutes and two-digit seconds; e.g. 65432 ms gives 65 s, shown as "1:05".
     */
    private final String formatTime(long ms)
    {
        long sec = ms / 1000L;
        int m = (int) (sec / 60L);
        int s = (int) (sec % 60L);
        return new StringBuffer().append(m).append(s < 10 ? ":0" : ":").append(s).toString();
    }

    /**
     * Starts counting from now; displayMs restarts at the banked time.
     */
    private final void startClock()
    {
        if (!clockRunning)
        {
            startMs = System.currentTimeMillis();
            displayMs = elapsedMs;
            clockRunning = true;
        }
    }

    /**
     * Banks the time run since startClock into elapsedMs.
     */
    private final void stopClock()
    {
        if (clockRunning)
        {
            clockRunning = false;
            elapsedMs += System.currentTimeMillis() - startMs;
            displayMs = elapsedMs;
        }
    }

    /**
     * delay is in ticks, e.g. 32 is about 2 s at 62 ms; -1 keeps the caption until it is cleared.
     */
    private final void setCaption(String text, int delay)
    {
        caption = text;
        captionTimer = delay;
        captionWidth = largeFont.stringWidth(text);
    }

    /**
     * A caption that waits for Fire or the first soft key with the clock stopped; updateInGame
     * clears it and restarts the clock.
     */
    private final void showMessage(String text)
    {
        stopClock();
        setCaption(text, -1);
        captionActive = true;
        setSoftKeys(0, -1);
    }

    /**
     * Text pages: 0 confirms quitting, 1 leaving the match with a save, 2 leaving the tutorial, 3
     * leaving setup; 4 and 5 are help pages with one key. pageSoftLabel1 and pageSoftLabel2 are
     * label indices, and -1 disables that soft key in updateTextPage.
     */
    private final void openTextPage(int page)
    {
        miscImage = loadImage(miscImage, "/misc.png");
        pageKind = page;
        pageSoftLabel2 = -1;
        pageSoftLabel1 = -1;
        String hint = null;
        switch (pageKind)
        {
            case 0:
                pageTitle = strings[52];
                hint = strings[53];
                pageSoftLabel1 = 8;
                pageSoftLabel2 = 9;
                break;
            case 1:
                pageTitle = strings[54];
                hint = strings[55];
                pageSoftLabel1 = 8;
                pageSoftLabel2 = 9;
                break;
            case 2:
                pageTitle = strings[56];
                hint = strings[57];
                pageSoftLabel1 = 8;
                pageSoftLabel2 = 9;
                break;
            case 3:
                pageTitle = strings[58];
                hint = strings[59];
                pageSoftLabel1 = 8;
                pageSoftLabel2 = 9;
                break;
            case 4:
                pageTitle = strings[22];
                hint = strings[78];
                pageSoftLabel1 = 0;
                break;
            case 5:
                pageTitle = strings[20];
                hint = strings[77];
                pageSoftLabel1 = 0;
                break;
            default:
                break;
        }
        scrollIndex = 0;
        // Lays out the text for width - 20 px and the area between the header and the bottom
        // reserve; the result is the largest scroll position.
        scrollMax = largeFont.layoutText(hint, width - 20, areaHeight - 37 - 44);
        setSoftKeys(pageSoftLabel1, pageSoftLabel2);
        mode = 10;
        screenState = 0;
    }

    /**
     * A soft key acts only if the page assigned it a label; Up and Down scroll.
     */
    private final boolean updateTextPage()
    {
        if ((pageSoftLabel1 != -1) && (softKey1Held))
        {
            softKey1Held = false;
            closeTextPage(true);
            return true;
        }
        if ((pageSoftLabel2 != -1) && (softKey2Held))
        {
            softKey2Held = false;
            closeTextPage(false);
            return true;
        }
        return updateScroll();
    }

    /**
     * Up and Down move one line, within 0 and scrollMax.
     */
    private final boolean updateScroll()
    {
        if ((scrollIndex > 0) && (keyUp))
        {
            keyUp = false;
            scrollIndex -= 1;
            return true;
        }
        if ((scrollIndex < scrollMax) && (keyDown))
        {
            keyDown = false;
            scrollIndex += 1;
            return true;
        }
        return false;
    }

    /**
     * Acts on a text page's soft keys. Confirming page 0 quits, page 1 saves the match and returns
     * to the main menu, page 2 leaves the tutorial without saving, and page 3 abandons setup;
     * cancelling returns to the screen below. Pages 4 and 5 return to the main menu.
     */
    private final void closeTextPage(boolean confirm)
    {
        switch (pageKind)
        {
            case 0:
                if (confirm)
                {
                    exitRequested = true;
                    break;
                }
                // Reopens the menu that was showing, on the same entry.
                setMenu(menuType, selectedItem);
                break;
            case 1:
                if (confirm)
                {
                    if (soundOn)
                    {
                        stopMusic();
                    }
                    screenState = 3;
                    releaseImages();
                    stopClock();
                    // Banks the clock before saving, so the elapsed time is stored.
                    writeProgress(null, false, false);
                    setMenu((byte) 0, 0);
                    break;
                }
                setMenu(menuType, selectedItem);
                break;
            case 2:
                if (confirm)
                {
                    if (soundOn)
                    {
                        stopMusic();
                    }
                    screenState = 3;
                    releaseImages();
                    setMenu((byte) 0, 0);
                    break;
                }
                setMenu(menuType, selectedItem);
                break;
            case 3:
                if (confirm)
                {
                    screenState = 3;
                    if (soundOn)
                    {
                        stopMusic();
                    }
                    sideImage = null;
                    flagsImage = null;
                    selectImage = null;
                    // A one-player setup returns to the difficulty menu, a two-player setup to the
                    // main menu.
                    setMenu((byte) (twoPlayers ? 0 : 4), selectedItem);
                    break;
                }
                // Cancel returns to flag choice; the buffer still holds that screen because the
                // page drew straight to the display.
                setSoftKeys(3, 1);
                mode = 4;
                break;
            case 4:
            case 5:
                setMenu((byte) 0, selectedItem);
                break;
            default:
                break;
        }
    }

    /**
     * Tutorial setup: flags 0 and 1, cards 0 to 5 and 6 to 11, and AI rules (twoPlayers false).
     */
    private final void startTutorial()
    {
        loadGameImages();
        layoutHud();
        captionTimer = 0;
        twoPlayers = false;
        int n = 0;
        for (int s = 0; s < 2; s++)
        {
            teamHalf[s] = s;
            teamFlag[s] = s;
            for (int i = 0; i < 6; i++)
            {
                lineupCards[s][i] = n++;
            }
        }
        setupTutorialRound(0);
        drawScoreBar();
        resetSoftFrame();
        mode = 9;
        screenState = 0;
    }

    /**
     * Copies the layout's entries 0 to 5 into team 0's positions and 6 to 11 into team 1's.
     */
    private final void placeTutorialLayout(int layout)
    {
        for (int s = 0; s < 2; s++)
        {
            int starting = s * 6;
            for (int i = 0; i < 6; i++)
            {
                cardCol[s][i] = tutorialLayouts[layout][i + starting][0];
                cardRow[s][i] = tutorialLayouts[layout][i + starting][1];
            }
        }
    }

    /**
     * Resets the match state for the given tutorial round, with stage 0 and the clock stopped,
     * places the layout and the ball and shows the round's first hint. Rounds 0 and 1 share layout
     * 0 with the ball at (3, 5) and extras[4] set, so a selection may be cancelled. Round 2 uses
     * layout 1 and starts already aiming a pass from slot 2, with the cursor on cell (7, 4) of
     * team 1's goal and its route drawn.
     */
    private final void setupTutorialRound(int round)
    {
        this.round = round;
        stage = 0;
        displayMs = 0L;
        elapsedMs = 0L;
        clockRunning = false;
        switch (round)
        {
            case 0:
                for (int t = 0; t < 2; t++)
                {
                    moveCounts[t] = 0;
                    goalsCount[t] = 0;
                    bookingCount[t] = 0;
                }
                placeTutorialLayout(0);
                ballCol = 3;
                ballRow = 5;
                xs[8] = 2;
                ys[8] = 5;
                side = 0;
                sideIndex = -1;
                lastPasser = -1;
                lastMover = -1;
                lastPassPath = null;
                showingLastMove = false;
                extras[3] = 0;
                extras[2] = 0;
                // extras[4] set lets the player cancel a selection, as after a first pass.
                extras[4] = 1;
                resetBoard(true);
                drawBoard(true, true, false, false, true, true, true);
                showHint(strings[60]);
                subPhase = 0;
                break;
            case 1:
                for (int t = 0; t < 2; t++)
                {
                    moveCounts[t] = 0;
                    goalsCount[t] = 0;
                    bookingCount[t] = 0;
                }
                placeTutorialLayout(0);
                ballCol = 3;
                ballRow = 5;
                xs[8] = 2;
                ys[8] = 5;
                side = 0;
                sideIndex = -1;
                lastPasser = -1;
                lastMover = -1;
                lastPassPath = null;
                showingLastMove = false;
                extras[3] = 0;
                extras[2] = 0;
                extras[4] = 1;
                resetBoard(true);
                drawBoard(true, true, false, false, true, true, true);
                showHint(strings[65]);
                subPhase = 0;
                break;
            case 2:
                for (int t = 0; t < 2; t++)
                {
                    moveCounts[t] = 0;
                    goalsCount[t] = 0;
                    bookingCount[t] = 0;
                }
                placeTutorialLayout(1);
                ballCol = 4;
                ballRow = 6;
                xs[8] = 7;
                ys[8] = 4;
                side = 0;
                sideIndex = 2;
                lastPasser = -1;
                lastMover = -1;
                lastPassPath = null;
                showingLastMove = false;
                extras[3] = 0;
                extras[2] = 1;
                extras[4] = 0;
                resetBoard(true);
                // Routes are recorded because drawPath below needs them.
                markReachable(0, sideIndex, true, false);
                drawBoard(true, true, mode != 9 ? moveHintsOn : true, true, true, true, true);
                drawPath(bufferGraphics, cellPaths[4][7], side);
                showHint(strings[68]);
                subPhase = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Shows a tutorial hint, which pauses play and the clock until it is dismissed.
     */
    private final void showHint(String text)
    {
        bannerText = text;
        scrollIndex = 0;
        scrollMax = largeFont.layoutText(text, width - 20, areaHeight - 37 - 44);
        setSoftKeys(0, -1);
        stopClock();
    }

    /**
     * While a hint is up, Up and Down scroll it and Fire or the first soft key dismisses it. The
     * hint after the goal in round 2 ends the tutorial and returns to the main menu; otherwise the
     * labels for the current subPhase are restored and the clock restarts. Without a hint, the
     * tutorial runs as a match tick.
     */
    private final boolean updateTutorial()
    {
        if (bannerText != null)
        {
            if ((!keyFire) && (!softKey1Held))
            {
                return updateScroll();
            }
            softKey1Held = false;
            keyFire = false;
            bannerText = null;
            // Round 2 reaches stage 1 through the scoring pass, so its hint is the last.
            if ((round >= 2) && (stage >= 1))
            {
                screenState = 3;
                releaseImages();
                setMenu((byte) 0, 0);
            } else
            {
                if (side == 0)
                {
                    switch (subPhase)
                    {
                        case 0:
                            setSoftKeys(lastMover != -1 ? 7 : -1, 5);
                            break;
                        case 1:
                            setSoftKeys(0, 1);
                            break;
                        case 2:
                            setSoftKeys(extras[4] == 0 ? -1 : 11, 5);
                            break;
                        case 3:
                            setSoftKeys(11, 5);
                            break;
                        default:
                            break;
                    }
                } else
                {
                    setSoftKeys(-1, -1);
                }
                startClock();
            }
            return true;
        }
        return updateInGame();
    }

    /**
     * Fire in subPhase 0 after a round's last stage starts the next round and returns false, so
     * the press is swallowed; otherwise it returns true.
     */
    private final boolean checkNextRound()
    {
        switch (round)
        {
            case 0:
                switch (stage)
                {
                    case 2:
                        setupTutorialRound(1);
                        return false;
                    default:
                        return true;
                }
            case 1:
                switch (stage)
                {
                    case 3:
                        setupTutorialRound(2);
                        return false;
                    default:
                        return true;
                }
            default:
                break;
        }
        return true;
    }

    /**
     * Tutorial rule for selecting a card; true lets the selection go on. Round 0 stage 0 and round
     * 1 stages 0 and 2 need a card next to the ball that can pass (in round 0 also step), and show
     * hint 71 otherwise. Stage 1 needs a card that can step after the pass and refuses others
     * silently.
     */
    private final boolean checkSelectRule()
    {
        switch (round)
        {
            case 0:
                switch (stage)
                {
                    case 0:
                        if ((extras[3] == 0) && (isNear(side, sideIndex, ballCol, ballRow)) && (markReachable(side, sideIndex, false, true) > 0)
                                && (countMoves(sideIndex) > 0))
                        {
                            showHint(strings[61]);
                            return true;
                        }
                        showHint(strings[71]);
                        break;
                    case 1:
                        if ((extras[3] != 0) && (countMoves(sideIndex) > 0))
                        {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (stage)
                {
                    case 0:
                    case 2:
                        if ((extras[3] == 0) && (isNear(side, sideIndex, ballCol, ballRow)) && (markReachable(side, sideIndex, false, true) > 0))
                        {
                            return true;
                        }
                        showHint(strings[71]);
                        break;
                    case 1:
                        if ((extras[3] != 0) && (countMoves(sideIndex) > 0))
                        {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Tutorial rule for the move-or-pass dialog: in round 0 stage 0 and round 1 stages 0 and 2
     * only the pass option is accepted, and other stages refuse the dialog.
     */
    private final boolean checkDialogRule()
    {
        switch (round)
        {
            case 0:
                switch (stage)
                {
                    case 0:
                        if (extras[0] == 1)
                        {
                            showHint(strings[62]);
                            return true;
                        }
                        showHint(strings[72]);
                        return false;
                    default:
                        return false;
                }
            case 1:
                switch (stage)
                {
                    case 0:
                    case 2:
                        if (extras[0] == 1)
                        {
                            return true;
                        }
                        showHint(strings[72]);
                        return false;
                    default:
                        return false;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Tutorial rule for a pass target. Round 0 stage 0 accepts any target; round 1 stage 0 wants a
     * cell next to an own card and no opponent card, and stage 2 a pass that is not booked; round
     * 2 stage 0 wants a cell in team 1's goal. An accepted pass advances the stage and shows the
     * next hint.
     */
    private final boolean checkPassRule(int x, int y)
    {
        switch (round)
        {
            case 0:
                switch (stage)
                {
                    case 0:
                        stage = 1;
                        showHint(strings[63]);
                        return true;
                    default:
                        break;
                }
                break;
            case 1:
                switch (stage)
                {
                    case 0:
                        if ((findAdjacent(x, y, 0) != -1) && (findAdjacent(x, y, 1) == -1))
                        {
                            stage = 1;
                            showHint(strings[66]);
                            return true;
                        }
                        showHint(strings[73]);
                        break;
                    case 2:
                        if (!isNearLastPasser(sideIndex, x, y))
                        {
                            stage = 3;
                            showHint(strings[70]);
                            return true;
                        }
                        showHint(strings[75]);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (stage)
                {
                    case 0:
                        if (isGoalArea(x, y, teamHalf[1]))
                        {
                            stage = 1;
                            showHint(strings[69]);
                            return true;
                        }
                        showHint(strings[76]);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Tutorial rule for a step. Round 0 stage 1 accepts any step; round 1 stage 1 wants the card
     * to end next to the ball.
     */
    private final boolean checkStepRule(int x, int y)
    {
        switch (round)
        {
            case 0:
                switch (stage)
                {
                    case 1:
                        stage = 2;
                        showHint(strings[64]);
                        return true;
                    default:
                        return false;
                }
            case 1:
                switch (stage)
                {
                    case 1:
                    {
                        int ox = cardCol[0][sideIndex];
                        int oy = cardRow[0][sideIndex];
                        cardCol[0][sideIndex] = x;
                        cardRow[0][sideIndex] = y;
                        int adjacent = findAdjacent(ballCol, ballRow, 0);
                        cardCol[0][sideIndex] = ox;
                        cardRow[0][sideIndex] = oy;
                        if (adjacent != -1)
                        {
                            stage = 2;
                            return true;
                        }
                        showHint(strings[74]);
                        return false;
                    }
                    default:
                        return false;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Kind 0 is a goal, 1 a booking, 2 a sending-off, 3 the end of the match. A 105 px band is
     * drawn at boardY + 46, and extras[0] is the top of the scene, 8 px into the band.
     */
    private final void startCutscene(int kind)
    {
        previousMode = mode;
        cutsceneKind = kind;
        drawTimer(bufferGraphics);
        int y = boardY + 46;
        tileImage(bufferGraphics, ingameImage, 0, y, width, 0, 0, 0, 105, 30, 0);
        extras[0] = y + 8;
        switch (kind)
        {
            case 0:
                for (int i = 0; i < 10; i++)
                {
                    crowdX[i] = (randomInt(width) - 6 << 8);
                    crowdY[i] = (extras[0] + randomInt(88) << 8);
                }
                for (int i = 0; i < 5; i++)
                {
                    crowdX[10 + i] = (randomInt(width) - 19 << 8);
                    crowdY[10 + i] = (extras[0] + randomInt(86) << 8);
                }
                break;
            default:
                break;
        }
        subPhase = 0;
        layoutCutscene();
        setSoftKeys(-1, -1);
        mode = 8;
        screenState = 0;
    }

    private final void layoutCutscene()
    {
        switch (cutsceneKind)
        {
            case 0:
                switch (subPhase)
                {
                    case 0:
                        xs[0] = 0;
                        ys[0] = (extras[0] + 89 - 6 - 45 << 8);
                        xs[1] = (xs[0] + 8448);
                        ys[1] = (ys[0] + 2816);
                        break;
                    case 1:
                        xs[0] = -10240;
                        ys[0] = (extras[0] + 26 << 8);
                        break;
                    case 2:
                    {
                        xs[0] = -10240;
                        ys[0] = (extras[0] + 26 << 8);
                        int steps = (((width - 204 >> 1) + 163 - 20 << 8) - xs[0]) / 2560;
                        xs[1] = (width - 204 >> 1 << 8) + steps * 1280;
                        ys[1] = (extras[0] + 5 << 8);
                        xs[2] = (xs[1] + 16640);
                        ys[2] = (extras[0] + 89 - 6 - 55 << 8);
                        break;
                    }
                    case 3:
                        xs[0] = 0;
                        ys[0] = (extras[0] << 8);
                        xs[1] = (xs[0] + 30720);
                        ys[1] = (ys[0] + 16640);
                        extras[1] = 0;
                        extras[2] = 0;
                        setSoftKeys(10, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 2:
                switch (subPhase)
                {
                    case 0:
                        xs[0] = -12544;
                        ys[0] = (extras[0] + 89 - 6 - 58 << 8);
                        break;
                    case 1:
                        extras[1] = 0;
                        extras[2] = 0;
                        setSoftKeys(10, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (subPhase)
                {
                    case 0:
                        xs[0] = -39936;
                        ys[0] = (extras[0] + 89 - 6 - 49 << 8);
                        xs[1] = (width + 44 << 8);
                        ys[1] = (extras[0] + 89 - 6 - 43 << 8);
                        break;
                    case 1:
                        extras[1] = 0;
                        extras[2] = 0;
                        setSoftKeys(10, -1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private final boolean updateCutscene()
    {
        boolean requestPaint = false;
        switch (cutsceneKind)
        {
            case 0:
                for (int i = 0; i < 10; i++)
                {
                    int x = crowdX[i] - 1280;
                    if (x >> 8 <= -12)
                    {
                        x = width + randomInt(24) << 8;
                        crowdY[i] = (extras[0] + randomInt(88) << 8);
                    }
                    crowdX[i] = x;
                }
                for (int i = 0; i < 5; i++)
                {
                    int x = crowdX[10 + i] - 1792;
                    if (x >> 8 <= -38)
                    {
                        x = width + randomInt(76) << 8;
                        crowdY[10 + i] = (extras[0] + randomInt(86) << 8);
                    }
                    crowdX[10 + i] = x;
                }
                switch (subPhase)
                {
                    case 0:
                    {
                        xs[0] += 1024;
                        xs[1] += 2048;
                        int y = ys[1] - 102;
                        if (y >> 8 >= extras[0])
                        {
                            ys[1] = y;
                        }
                        if (xs[1] >> 8 >= width)
                        {
                            subPhase += 1;
                            layoutCutscene();
                        }
                        requestPaint = true;
                        break;
                    }
                    case 1:
                    {
                        xs[0] += 2560;
                        if (xs[0] >> 8 >= width)
                        {
                            subPhase += 1;
                            layoutCutscene();
                        }
                        requestPaint = true;
                        break;
                    }
                    case 2:
                    {
                        xs[0] += 2560;
                        xs[2] -= 1280;
                        xs[1] -= 1280;
                        if (xs[1] >> 8 <= width - 204 >> 1)
                        {
                            subPhase += 1;
                            layoutCutscene();
                        }
                        requestPaint = true;
                        break;
                    }
                    case 3:
                        requestPaint = advanceFrame();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 2:
                switch (subPhase)
                {
                    case 0:
                    {
                        xs[0] += 1536;
                        if (xs[0] >> 8 >= width - 49 >> 1)
                        {
                            subPhase += 1;
                            layoutCutscene();
                        }
                        requestPaint = true;
                        break;
                    }
                    case 1:
                        requestPaint = advanceFrame();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (subPhase)
                {
                    case 0:
                    {
                        int x1 = xs[1] - 1024;
                        if (x1 >> 8 > width * 3 / 4 - 21)
                        {
                            xs[1] = x1;
                        }
                        xs[0] += 1536;
                        if (xs[0] >> 8 >= width - 140 >> 1)
                        {
                            subPhase += 1;
                            layoutCutscene();
                        }
                        requestPaint = true;
                        break;
                    }
                    case 1:
                        requestPaint = advanceFrame();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if ((!keyFire) && (!softKey1Held))
        {
            return requestPaint;
        }
        softKey1Held = false;
        keyFire = false;
        screenState = 3;
        layoutHud();
        switch (cutsceneKind)
        {
            case 0:
                subPhase = 4;
                break;
            case 1:
            case 2:
                extras[2] = 0;
                subPhase = cutsceneKind == 1 ? 6 : 7;
                break;
            case 3:
                subPhase = 9;
                break;
            default:
                break;
        }
        resumeMatch();
        return true;
    }

    private final boolean advanceFrame()
    {
        int frame = extras[1] + 1;
        boolean wrapped = false;
        if (frame > 8)
        {
            frame = 0;
            extras[2] = (extras[2] == 0 ? 1 : 0);
            wrapped = true;
        }
        extras[1] = frame;
        return wrapped;
    }

    private final void drawCrowd(Graphics g)
    {
        for (int i = 0; i < 10; i++)
        {
            drawRegion(g, gaImage, 180, 97, 12, 1, crowdX[i] >> 8, crowdY[i] >> 8);
        }
        for (int i = 0; i < 5; i++)
        {
            drawRegion(g, gaImage, 180, 98, 38, 3, crowdX[10 + i] >> 8, crowdY[10 + i] >> 8);
        }
    }

    private final void drawCutscene(Graphics g)
    {
        switch (cutsceneKind)
        {
            case 0:
                switch (subPhase)
                {
                    case 0:
                    {
                        drawCrowd(g);
                        boolean left = teamHalf[side] == 0;
                        drawRegion(g, gaBody, 146 + (left ? 0 : 50), 0, 50, 45, xs[0] >> 8, ys[0] >> 8);
                        drawRegion(g, headsImage, 30 * lineupCards[side][sideIndex], 0, 30, 30, (xs[0] >> 8) + 11, (ys[0] >> 8) - 21);
                        drawRegion(g, gaImage, 180, 78, 19, 19, xs[1] >> 8, ys[1] >> 8);
                        break;
                    }
                    case 1:
                        drawCrowd(g);
                        drawRegion(g, gaImage, 180, 101, 40, 37, xs[0] >> 8, ys[0] >> 8);
                        break;
                    case 2:
                    {
                        int keeperSide = side == 0 ? 1 : 0;
                        boolean left = teamHalf[keeperSide] == 0;
                        drawRegion(g, gaImage, 0, 0, 204, 78, xs[1] >> 8, ys[1] >> 8);
                        drawCrowd(g);
                        drawRegion(g, gaBody, left ? 0 : 73, 0, 73, 55, xs[2] >> 8, ys[2] >> 8);
                        drawRegion(g, headsImage, 30 * lineupCards[keeperSide][5], 0, 30, 30, (xs[2] >> 8) + 20, (ys[2] >> 8) - 17);
                        drawRegion(g, gaImage, 180, 101, 40, 37, xs[0] >> 8, ys[0] >> 8);
                        break;
                    }
                    case 3:
                        drawRegion(g, gaImage, 0, 78, 180, 84, xs[0] >> 8, ys[0] >> 8);
                        drawRegion(g, gaImage, 180, 78, 19, 19, xs[1] >> 8, ys[1] >> 8);
                        if (extras[2] != 0)
                        {
                            smallFont.drawString(g, width >> 1, extras[0] + 10, (byte) 2, strings[44]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 2:
                drawRegion(g, ingameImage, 30, 0, 49, 58, xs[0] >> 8, ys[0] >> 8);
                if (cutsceneKind == 2)
                {
                    drawRegion(g, ingameImage, 64, 92, 18, 20, xs[0] >> 8, (ys[0] >> 8) + 5);
                }
                if ((subPhase == 1) && (extras[2] != 0))
                {
                    smallFont.drawString(g, width >> 1, extras[0] + 10, (byte) 2, strings[cutsceneKind == 1 ? 47 : 48]);
                }
                break;
            case 3:
            {
                boolean right = teamHalf[side] == 0;
                int x = (xs[0] >> 8) + 100;
                int y = ys[0] >> 8;
                drawRegion(g, gaBody, right ? 0 : 73, 0, 73, 55, x - 20, y - 6);
                drawRegion(g, headsImage, 30 * lineupCards[side][5], 0, 30, 30, x, y - 6 - 17);
                for (int i = 4; i >= 0; i--)
                {
                    x -= 20;
                    drawRegion(g, eaBody, 44 + (right ? 0 : 29), 0, 29, 49, x + 1, y);
                    drawRegion(g, headsImage, 30 * lineupCards[side][i], 0, 30, 30, x, y - 23);
                }
                drawRegion(g, eaBody, 0, 0, 44, 43, xs[1] >> 8, ys[1] >> 8);
                if ((subPhase == 1) && (extras[2] != 0))
                {
                    smallFont.drawString(g, width >> 1, extras[0] + 10, (byte) 2,
                            new StringBuffer().append(strings[39 + teamHalf[side]]).append(' ').append(strings[38]).toString());
                }
                break;
            }
            default:
                break;
        }
    }
}
