/*
 * Plays the game end to end through MicroEmulator's headless host, which starts the TowerOfHanoi
 * MIDlet on a 320 by 480 device with record stores kept in memory. Each test begins at the menu,
 * left there by startGame. Helpers send pointer and key events through DisplayAccess and then
 * queue an empty job with callSerially, so each assertion runs only after the canvas has handled
 * those events. The fields midlet, canvas and display are shared by every helper, and
 * HanoiCanvas.moves is read as a static.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The game as a player runs it: MicroEmulator's headless host starts the MIDlet,
// and taps and keys go through the host's event queue to the real HanoiCanvas.
public class TowerOfHanoiTest {

    /**
     * Index 0 is a filler so that pegs 1 to 3 index directly; their x values are 64, 160 and 256
     * on the 320-wide screen.
     */
    static final int[] PEG_X = { 0, 64, 160, 256 };

    TowerOfHanoi midlet;
    HanoiCanvas canvas;
    DisplayAccess display;

    @Before
    public void startGame() throws Exception {
        // The 320 by 480 size set here is what every tap coordinate in this class assumes.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "320", "480", "TowerOfHanoi" });
        midlet = (TowerOfHanoi) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Polls for up to 250 times 20 ms, about 5 seconds, until the MIDlet has set a
        // displayable.
        for (int i = 0; i < 250 && display.getCurrent() == null; i++) Thread.sleep(20);
        canvas = (HanoiCanvas) display.getCurrent();
        // The ad screen is reached by the canvas's own frames, not by an event, so it has to be
        // polled for.
        waitForState(HanoiCanvas.STATE_AD_SCREEN);
        // skipped at once, before the ad screen's first frame is over
        tap(280, 444);
        // No polling is needed here, because tap returns only after the event thread has handled
        // the press and release.
        assertEquals(HanoiCanvas.STATE_SPLASH, canvas.state);
        // Each tap moves the splash on, and up to 100 taps are allowed before the menu must show.
        for (int i = 0; i < 100 && canvas.state != HanoiCanvas.STATE_MENU; i++) tap(160, 240);
        assertEquals(HanoiCanvas.STATE_MENU, canvas.state);
    }

    @After
    public void endGame() {
        // job10 ends the MIDlet itself, so it is destroyed here only if it is still the current
        // one.
        if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.notifyDestroyed();
    }

    // runs on the host's event thread, after every event sent before it
    void onEventThread(final Runnable job) throws Exception {
        // A one-slot array, because the anonymous Runnable can only write through a final
        // reference.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable e) {
                    failure[0] = e;
                }
                // Counted down even when the job throws, so the waiting thread is always released.
                done.countDown();
            }
        });
        // Fails the test if the event thread has not reached the job within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Rethrows the job's failure on the test thread, where JUnit will see it.
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    void tap(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        // The empty job is a barrier: it runs only after the press and release queued before it.
        onEventThread(() -> { });
    }

    void move(int from, int to) throws Exception {
        display.pointerPressed(PEG_X[from], 300);
        // The drag goes through the midpoint between the pegs before it reaches the target; for
        // move(1, 3) that is (160, 200), then (256, 250).
        display.pointerDragged((PEG_X[from] + PEG_X[to]) / 2, 200);
        display.pointerDragged(PEG_X[to], 250);
        display.pointerReleased(PEG_X[to], 250);
        onEventThread(() -> { });
    }

    /**
     * Standard recursion: n discs take 2^n - 1 moves, so 3 discs give 7 and 7 discs give 127, the
     * scores that job6 checks.
     */
    void solve(int discs, int from, int to, int via) throws Exception {
        if (discs == 0) return;
        solve(discs - 1, from, via, to);
        move(from, to);
        solve(discs - 1, via, to, from);
    }

    void key(int gameAction) throws Exception {
        // Turns a game action into the key code the canvas itself maps it to, so the test does not
        // depend on the device's keypad layout.
        keyCode(canvas.getKeyCode(gameAction));
    }

    void keyCode(int keyCode) throws Exception {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        onEventThread(() -> { });
    }

    // states that the frames themselves move on to
    void waitForState(int state) throws Exception {
        for (int i = 0; i < 250 && canvas.state != state; i++) Thread.sleep(20);
        assertEquals(state, canvas.state);
    }

    void newGame() throws Exception {
        // As job3 shows, the first tap opens the new-game screen and the second starts play.
        tap(160, 100);
        tap(160, 240);
        assertEquals(HanoiCanvas.STATE_IN_GAME, canvas.state);
    }

    @Test
    public void job1StartReachesTheMenuOnTheGamesOwnCanvas() {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof TowerOfHanoi);
        assertTrue(VservManager.startMainApp);
        assertEquals(canvas, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void job2MenuByKeypadWrapsAndOpensAndByTouchLightsTheItem() throws Exception {
        // The press alone lights menu item 4 at y 280; it is released at (0, 0) before the keys
        // are tried.
        display.pointerPressed(160, 280);
        onEventThread(() -> { });
        assertEquals(4, canvas.selection);
        display.pointerReleased(0, 0);
        key(Canvas.DOWN);
        assertEquals(1, canvas.selection);
        // UP from item 1 wraps round to item 6.
        key(Canvas.UP);
        assertEquals(6, canvas.selection);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals(2, canvas.selection);
        key(Canvas.FIRE);
        assertEquals(HanoiCanvas.STATE_HELP, canvas.state);
    }

    @Test
    public void job3StartShowsHelpThenLevelOneWithThreeDiscsOnA() throws Exception {
        tap(160, 100);
        assertEquals(HanoiCanvas.STATE_NEW_GAME, canvas.state);
        tap(160, 240);
        assertEquals(HanoiCanvas.STATE_IN_GAME, canvas.state);
        assertEquals(0, canvas.level);
        assertEquals(3, canvas.discCount);
        assertEquals(3, canvas.leftCount);
        assertEquals(0, canvas.middleCount + canvas.rightCount);
    }

    @Test
    public void job4TouchMovesTheTopDiscAndRefusesALargerOnASmaller() throws Exception {
        newGame();
        move(1, 3);
        // The top disc, numbered 2, now sits in the right peg's bottom slot, and the left peg's
        // third slot holds -1 once emptied.
        assertEquals(2, canvas.rightStack[0]);
        assertEquals(-1, canvas.leftStack[2]);
        assertEquals(1, HanoiCanvas.moves);
        boolean stars = false;
        for (int i = 0; i < canvas.particles.length; i++) stars |= canvas.particles[i].life > 0;
        assertTrue("a legal move bursts stars", stars);

        // Disc 1 may not go onto the smaller disc 2: both counts stay as they were, but the move
        // counter still rises to 2.
        move(1, 3);
        assertEquals(1, canvas.rightCount);
        assertEquals(2, canvas.leftCount);
        assertEquals(1, canvas.leftStack[1]);
        assertEquals(2, HanoiCanvas.moves);
    }

    @Test
    public void job5KeypadMovesTheTopDiscAndRefusesALargerOnASmaller() throws Exception {
        newGame();
        // UP picks up the disc under the cursor, two RIGHTs carry it to peg 3, and DOWN drops it.
        key(Canvas.UP);
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        assertEquals(3, canvas.cursorPeg);
        key(Canvas.DOWN);
        assertEquals(2, canvas.rightStack[0]);
        assertEquals(2, canvas.leftCount);
        assertEquals(1, HanoiCanvas.moves);

        key(Canvas.LEFT);
        key(Canvas.LEFT);
        key(Canvas.UP);
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        assertEquals(1, canvas.rightCount);
        assertEquals(1, canvas.leftStack[1]);
        assertEquals(2, HanoiCanvas.moves);
    }

    @Test
    public void job6WinStoresTheBestAndNextAddsADisc() throws Exception {
        newGame();
        solve(3, 1, 3, 2);
        waitForState(HanoiCanvas.STATE_LEVEL_WIN);
        assertEquals(7, canvas.recordStore.getScore(0));
        assertEquals(7, canvas.bestScores[0]);
        tap(162, 346);
        assertEquals(HanoiCanvas.STATE_IN_GAME, canvas.state);
        assertEquals(4, canvas.leftCount);
    }

    @Test
    public void job6MovesPastTheLimitEndTheGame() throws Exception {
        newGame();
        // With i even the disc goes from peg 1 to peg 2, with i odd it comes back, so there are
        // exactly moveLimit legal moves.
        for (int i = 0; i < canvas.moveLimit; i++) move(1 + i % 2, 2 - i % 2);
        onEventThread(() -> { });
        assertEquals(HanoiCanvas.STATE_IN_GAME, canvas.state);
        // One move past the limit ends the game; reaching the limit alone did not.
        move(1, 2);
        waitForState(HanoiCanvas.STATE_GAME_OVER);
        tap(296, 456);
        assertEquals(HanoiCanvas.STATE_MENU, canvas.state);
    }

    @Test
    public void job6TheLastLevelSolvedShowsCongratulations() throws Exception {
        newGame();
        // The level is changed on the event thread so that it does not race the canvas's own
        // handling; level 4 starts with 7 discs.
        onEventThread(() -> {
            canvas.level = 4;
            canvas.resetLevel();
        });
        solve(7, 1, 3, 2);
        waitForState(HanoiCanvas.STATE_CONGRATS);
        assertEquals(127, canvas.recordStore.getScore(4));
    }

    @Test
    public void job7RefreshRestartsAndPauseMenuContinuesOrLeaves() throws Exception {
        newGame();
        move(1, 2);
        // As asserted, this tap restarts the level: the move count goes back to 0 and all 3 discs
        // return to peg 1.
        tap(272, 432);
        assertEquals(0, HanoiCanvas.moves);
        assertEquals(3, canvas.leftCount);
        tap(10, 432);
        assertEquals(HanoiCanvas.STATE_HELP_INGAME, canvas.state);
        tap(160, 290);
        assertEquals(HanoiCanvas.STATE_IN_GAME, canvas.state);
        tap(10, 432);
        tap(160, 410);
        assertEquals(HanoiCanvas.STATE_MENU, canvas.state);

        newGame();
        move(1, 2);
        // The raw key codes -7 and -6 do here what the two taps did above: restart, then open the
        // pause menu.
        keyCode(-7);
        assertEquals(0, HanoiCanvas.moves);
        keyCode(-6);
        assertEquals(HanoiCanvas.STATE_HELP_INGAME, canvas.state);
        key(Canvas.FIRE);
        assertEquals(HanoiCanvas.STATE_IN_GAME, canvas.state);
    }

    @Test
    public void job8HelpAboutAndBestMovesGoBackToTheMenu() throws Exception {
        tap(160, 160);
        assertEquals(HanoiCanvas.STATE_HELP, canvas.state);
        tap(296, 456);
        assertEquals(HanoiCanvas.STATE_MENU, canvas.state);
        tap(160, 220);
        assertEquals(HanoiCanvas.STATE_ABOUT_US, canvas.state);
        keyCode(-7);
        assertEquals(HanoiCanvas.STATE_MENU, canvas.state);

        // The score is stored before the best-moves screen opens, so that screen reads 9 for level
        // 2.
        canvas.recordStore.setScore(9, 2);
        tap(160, 280);
        assertEquals(HanoiCanvas.STATE_OPTIONS, canvas.state);
        // One more pass of the event thread is allowed before bestScores is checked.
        onEventThread(() -> { });
        assertEquals(9, canvas.bestScores[2]);
        tap(296, 456);
        assertEquals(HanoiCanvas.STATE_MENU, canvas.state);
    }

    @Test
    public void job9SoundItemsSwitchSound() throws Exception {
        // The menu item at y 340 turns sound off, and the pause-menu item at y 350 turns it back
        // on.
        tap(160, 340);
        assertFalse(canvas.soundOn);
        newGame();
        tap(10, 432);
        tap(160, 350);
        assertTrue(canvas.soundOn);
    }

    @Test
    public void job10ExitEndsTheMidlet() throws Exception {
        display.pointerPressed(160, 400);
        display.pointerReleased(160, 400);
        // Exit ends the MIDlet some time later, so this waits up to 100 times 20 ms for it to stop
        // being current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(20);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof TowerOfHanoi);
    }

    @Test
    public void job11HostPauseAndResumeLeaveThePauseMenu() throws Exception {
        newGame();
        // A host pause during play opens the pause menu, and the resume that follows leaves it
        // open.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(HanoiCanvas.STATE_HELP_INGAME, canvas.state);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertEquals(HanoiCanvas.STATE_HELP_INGAME, canvas.state);
        assertEquals(canvas, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void job12BestMovesStartAtZeroAndLastInTheRecordStores() {
        // Each fresh ScoreStore reads the same record stores, so the value set through the
        // canvas's store shows up in a new one.
        for (int i = 0; i < 5; i++) assertEquals(0, new ScoreStore().getScore(i));
        canvas.recordStore.setScore(11, 3);
        assertEquals(11, new ScoreStore().getScore(3));
    }

    @Test
    public void everyStatePaints() throws Exception {
        final Image image = Image.createImage(320, 480);
        onEventThread(() -> {
            canvas.resetLevel();
            // Paints every state value from splash to ad screen into an off-screen image; any
            // exception fails the test through onEventThread.
            for (int state = HanoiCanvas.STATE_SPLASH; state <= HanoiCanvas.STATE_AD_SCREEN; state++) {
                canvas.state = state;
                canvas.paint(image.getGraphics());
            }
        });
    }
}
