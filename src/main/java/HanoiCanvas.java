/*
 * Runs a Tower of Hanoi game on a full-screen canvas whose layout assumes a fixed 320x480 size.
 * The state field picks the screen that paint() draws and decides how each pointer and key event
 * is handled. Most screens hand drawing and touch handling to a GameView, which paint creates
 * during startup. The game itself lives in three peg stacks with fill counts, plus per-slot
 * coordinate arrays that move a lifted disc and are written back after each drop. Images, sounds
 * and saved best scores are loaded once in the constructor, and resetLevel allocates the stacks
 * before play begins.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// ============================================================================
// HanoiCanvas.java — Main game canvas for Hanoi Tower
//
// Manages: game state machine, rendering, input handling, resource loading.
// State constants are defined as package-level fields here.
// ============================================================================
public final class HanoiCanvas extends Canvas implements Runnable {

    /**
     * Used for platform requests in openUrl and handed to the ad manager when the sixth menu item
     * is chosen.
     */
    private MIDlet midlet;
    /**
     * Index 0 is played on a rejected move, 1 on an accepted move, and 2 is stopped when leaving
     * the level-win screen. An entry stays null if its creation failed, and playSound and
     * stopSound both swallow the resulting errors.
     */
    protected Player[] players;

    /**
     * Gates playSound only; stopSound works whatever this is set to.
     */
    boolean soundOn = true;

    // --- Game state constants ---
    static final int STATE_SPLASH       = 1;
    /**
     * Value 2; the menu is reached from the splash screen, from key code -7 on the info screens,
     * and from several FIRE choices.
     */
    static final int STATE_MENU         = 2;
    static final int STATE_IN_GAME      = 3;
    static final int STATE_INTRO_ANIM   = 4;
    static final int STATE_OPTIONS      = 6;
    static final int STATE_HELP         = 7;
    static final int STATE_NEW_GAME     = 8;
    static final int STATE_LEVEL_WIN    = 9;
    static final int STATE_HELP_INGAME  = 10;
    static final int STATE_GAME_OVER    = 11;
    static final int STATE_ABOUT_US     = 12;
    static final int STATE_CONGRATS     = 13;
    /**
     * Second startup screen, entered after the first painted intro frame; a tap on its skip area
     * leads to STATE_SPLASH.
     */
    static final int STATE_AD_SCREEN    = 14;

    /**
     * Current screen; paint, pointerPressed, pointerReleased, pointerDragged and keyPressed all
     * dispatch on it.
     */
    int state;
    /**
     * Startup flag read in paint: 0 makes the next frame sleep 1500 ms and sets it to 1, after
     * which the GameView is created once.
     */
    private int introPhase;
    /**
     * Index 0..4 that resetLevel maps to 3..7 discs; the level-win FIRE choice increments it.
     */
    int level;
    /**
     * Five saved scores copied from recordStore while images load.
     */
    int[] bestScores;
    /**
     * Highlighted item, 1-based; 0 means nothing highlighted. On the menu it wraps over 1..6, on
     * the in-game help over 1..3 and on the level-win screen over 1..2. FIRE acts on this value.
     */
    int selection = 1;

    /**
     * Set to 320x480 in the constructor rather than read from getWidth/getHeight. All layout
     * maths, toScreenX and toScreenY use these values.
     */
    int screenWidth;
    int screenHeight;

    /**
     * Counts painted splash frames; a key or release leaves the splash screen only once it exceeds
     * 10.
     */
    private int frameCounter = 0;
    /**
     * Persists best scores; loadImages reads it to fill bestScores.
     */
    ScoreStore recordStore;

    // --- GameView instance (composed) ---
    private GameView screenController;

    // --- Image resources ---
    private Image logo;
    /**
     * Its width is the horizontal spacing between peg centres and its height feeds the vertical
     * layout in resetLevel and the lift position in keyPressed.
     */
    Image letterA;
    Image letterB;
    Image letterC;
    /**
     * Three backgrounds, loaded from bg0..bg2.
     */
    Image[] backgrounds;
    Image menuBackground;
    Image block;
    Image line;
    Image ring1, ring2, ring3, ring4, ring5, ring6;
    Image bestMoves;
    Image maxScore;
    Image help;
    Image aboutUs;
    Image congratulations;
    Image gameOver;
    Image winLevel;
    Image levelImage;
    private Image splash;
    Image moveImage;
    /**
     * Ten glyphs cut from one strip by loadDigitImages, indexed by digit value in drawNumber.
     */
    Image[] digits;
    /**
     * Stored in reverse file order, so towers[0] is tower7.png and towers[6] is tower1.png.
     * towers[i] height is the slot step for slot i, and towers[0] sizes the arrows and the lift
     * position.
     */
    Image[] towers;
    /**
     * Each two-element button array holds two variants of one button image, picked by index 0 or
     * 1.
     */
    Image[] nextButtons;
    Image[] backButtons;
    Image[] helpButtons;
    Image[] aboutUsButtons;
    Image[] soundOffButtons;
    Image[] pauseButtons;
    Image[] soundOnButtons;
    Image[] retryButtons;
    Image[] continueButtons;
    Image[] arrowImages;
    Image[] startButtons;
    Image[] highScoreButtons;
    Image[] exitButtons;
    Image[] starImages;
    Image[] particleImages;
    Image[] menuButtons;
    Image[] refreshButtons;
    Image[] upButtons;
    Image[] downButtons;
    private Image adImage;
    private Image skipImage;

    // --- Tower geometry ---
    int discCount;
    /**
     * Filled with 0..discCount-1 by resetLevel.
     */
    private int[] pegIndex;
    /**
     * Rest position of the lifted disc, taken when it is lifted. It is written back when a drop is
     * cancelled, rejected or accepted, then cleared to 0.
     */
    int savedX, savedY;
    /**
     * Per-peg coordinates for up to 7 discs, the largest count resetLevel sets. X is indexed by
     * disc id (leftX[leftStack[i]]) while Y is indexed by slot i.
     */
    int[] leftX = new int[7];
    int[] leftY = new int[7];
    int[] middleX = new int[7];
    int[] middleY = new int[7];
    int[] rightX = new int[7];
    int[] rightY = new int[7];
    /**
     * Left edge of each peg's arrow: the peg centre minus half the towers[0] width.
     */
    int[] arrowX = new int[3];
    /**
     * Fixed pool of 120 particles allocated at load; spawnParticles is called on each accepted
     * move.
     */
    Particle[] particles;
    /**
     * Each stack holds disc ids from the bottom slot upward, with -1 for empty slots. The matching
     * count is the number of filled slots and the next free index. A drop is refused when the
     * target holds any id greater than the moving disc, so ids increase upward.
     */
    int[] leftStack;
    int[] middleStack;
    int[] rightStack;
    int leftCount;
    int middleCount = 0;
    int rightCount = 0;

    // --- Drag / move state ---
    int selectedDisc = -1;
    /**
     * Peg the lifted disc came from: 1 left, 2 middle, 3 right. It is set to 0 after every DOWN in
     * game.
     */
    int sourcePeg = 1;
    int targetPeg = 1;
    /**
     * Peg under the cursor; LEFT and RIGHT clamp it to 1..3 without wrapping.
     */
    int cursorPeg = 1;
    /**
     * Slot of the lifted disc within its source stack.
     */
    int selectedIndex;
    /**
     * Lift position last written into the source peg's coordinate arrays.
     */
    int dragX;
    int dragY;

    // --- Gameplay counters ---
    static int moves = 0;
    int discsOnTarget;
    /**
     * Set to 2^n - 1 + 30 for n discs, e.g. 3 discs give 8 - 1 + 30 = 37 and 7 discs give 157.
     */
    int moveLimit;
    /**
     * Starts at 2 and is shifted left n-1 times in resetLevel to give 2^n.
     */
    private int moveBase = 2;
    /**
     * True while a disc is held after UP; a DOWN always clears it.
     */
    private boolean dragging = false;

    // --- Vserv ad config ---
    static Hashtable configHashTable;

    // --- Constructor ---
    public HanoiCanvas(MIDlet midlet) {
        // The startup flow is: intro logo, then ad screen, then splash, then menu; paint drives
        // the steps up to the ad screen.
        this.midlet = midlet;
        setFullScreenMode(true);
        // Layout uses these fixed numbers even when the real canvas size differs.
        screenWidth = 320;
        screenHeight = 480;
        // The first paint shows the centred logo and then switches to the ad screen.
        state = STATE_INTRO_ANIM;
        loadImages();
        try {
            // Any exception ends creation early, leaving later entries null.
            players = new Player[3];
            players[0] = Manager.createPlayer(getClass().getResourceAsStream("/wrong2.mid"), "audio/midi");
            players[1] = Manager.createPlayer(getClass().getResourceAsStream("/right.mid"), "audio/midi");
            players[2] = Manager.createPlayer(getClass().getResourceAsStream("/level complete.wav"), "audio/x-wav");
        } catch (Exception e) { }
        // Must follow loadImages. It relies on font_strip.png loading, because a null strip throws
        // here uncaught.
        loadDigitImages();
        Display.getDisplay(midlet);
        GameCanvas g = new GameCanvas(this);
        g.hasPointerEvents();
    }

    // --- Image loading ---
    private void loadImages() {
        // loadImage turns any load failure into a null field rather than stopping the load. A
        // missing file surfaces only when that image is later drawn or measured.
        adImage = loadImage("add.jpg");
        skipImage = loadImage("skip.png");
        logo = loadImage("/mano.png");
        splash = loadImage("/splash.jpg");
        moveImage = loadImage("/move.png");
        menuBackground = loadImage("/menuBg.jpg");
        winLevel = loadImage("/Win-level.jpg");
        line = loadImage("/line2.png");
        help = loadImage("/help.png");
        aboutUs = loadImage("/aboutus.png");
        ring1 = loadImage("/ring1.png");
        ring2 = loadImage("/ring2.png");
        ring3 = loadImage("/ring3.png");
        ring4 = loadImage("/ring4.png");
        ring5 = loadImage("/ring5.png");
        ring6 = loadImage("/ring6.png");
        loadImage("/sound_off.png");
        bestMoves = loadImage("/best-moves.png");
        arrowImages = new Image[2];
        arrowImages[0] = loadImage("/arrow01.png");
        arrowImages[1] = loadImage("/arrow02.png");
        starImages = new Image[6];
        for (int i = 0; i < starImages.length; i++) {
            starImages[i] = loadImage("/star" + i + ".png");
        }
        particleImages = new Image[8];
        for (int i = 0; i < particleImages.length; i++) {
            particleImages[i] = loadImage("/partical" + i + ".png");
        }
        levelImage = loadImage("/level.png");
        backgrounds = new Image[3];
        for (int i = 0; i < backgrounds.length; i++) {
            backgrounds[i] = loadImage("/bg" + i + ".jpg");
        }
        letterA = loadImage("/A.png");
        letterB = loadImage("/B.png");
        letterC = loadImage("/C.png");
        loadImage("/arrow02.png");
        loadImage("/arrow01.png");
        block = loadImage("/block.png");
        startButtons = new Image[2];
        startButtons[0] = loadImage("/start.png");
        startButtons[1] = loadImage("/start1.png");
        highScoreButtons = new Image[2];
        highScoreButtons[0] = loadImage("/high.png");
        highScoreButtons[1] = loadImage("/high1.png");
        aboutUsButtons = new Image[2];
        aboutUsButtons[0] = loadImage("/about-us_2.png");
        aboutUsButtons[1] = loadImage("/about-us.png");
        soundOffButtons = new Image[2];
        soundOffButtons[0] = loadImage("/sound_of_s.png");
        soundOffButtons[1] = loadImage("/sound-o.png");
        soundOnButtons = new Image[2];
        soundOnButtons[0] = loadImage("/soundon.png");
        soundOnButtons[1] = loadImage("/soundon1.png");
        exitButtons = new Image[2];
        exitButtons[0] = loadImage("/exit.png");
        exitButtons[1] = loadImage("/exit1.png");
        helpButtons = new Image[2];
        helpButtons[0] = loadImage("/help_2.png");
        helpButtons[1] = loadImage("/help_1.png");
        retryButtons = new Image[2];
        retryButtons[0] = loadImage("/retry.png");
        retryButtons[1] = loadImage("/retry1.png");
        // File number is 7 minus the index.
        towers = new Image[7];
        towers[0] = loadImage("/tower7.png");
        towers[1] = loadImage("/tower6.png");
        towers[2] = loadImage("/tower5.png");
        towers[3] = loadImage("/tower4.png");
        towers[4] = loadImage("/tower3.png");
        towers[5] = loadImage("/tower2.png");
        towers[6] = loadImage("/tower1.png");
        nextButtons = new Image[2];
        nextButtons[0] = loadImage("/next1.png");
        nextButtons[1] = loadImage("/next.png");
        backButtons = new Image[2];
        backButtons[0] = loadImage("/back.png");
        backButtons[1] = loadImage("/back1.png");
        pauseButtons = new Image[2];
        pauseButtons[0] = loadImage("/pause.png");
        pauseButtons[1] = loadImage("/pausesel.png");
        menuButtons = new Image[2];
        menuButtons[0] = loadImage("/menu.png");
        menuButtons[1] = loadImage("/menu1.png");
        refreshButtons = new Image[2];
        refreshButtons[0] = loadImage("/refresh.png");
        refreshButtons[1] = loadImage("/refresh1.png");
        continueButtons = new Image[2];
        continueButtons[0] = loadImage("/continue0.png");
        continueButtons[1] = loadImage("/continue1.png");
        upButtons = new Image[2];
        upButtons[0] = loadImage("/up1.png");
        upButtons[1] = loadImage("/up2.png");
        downButtons = new Image[2];
        downButtons[0] = loadImage("/down1.png");
        downButtons[1] = loadImage("/down2.png");
        congratulations = loadImage("/cong.jpg");
        gameOver = loadImage("/gameover.jpg");
        bestMoves = loadImage("/best-moves.png");
        maxScore = loadImage("/max.png");
        bestScores = new int[5];
        recordStore = new ScoreStore();
        // A zero from loadState is treated as no saved state: a marker is saved and the scores are
        // reset before they are read back.
        if (recordStore.loadState() == 0) {
            recordStore.saveState("1");
            recordStore.resetScores();
        }
        // Copies the five stored scores into memory.
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = recordStore.getScore(i);
        }
        // The pool is allocated once here; particles are reused rather than created during play.
        particles = new Particle[120];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle();
        }
    }

    /**
     * Returns null on any exception, including a missing resource or undecodable data.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // --- Game setup ---
    final void resetLevel() {
        // Builds a fresh board for the current level, computes the move limit and layout, and
        // enters STATE_IN_GAME. It also allocates the stacks that every in-game input path
        // indexes.
        int i;
        leftCount = 0;
        middleCount = 0;
        rightCount = 0;
        cursorPeg = 1;
        // Any level outside 0..4 leaves discCount at its previous value.
        if (level == 0) discCount = 3;
        if (level == 1) discCount = 4;
        if (level == 2) discCount = 5;
        if (level == 3) discCount = 6;
        if (level == 4) discCount = 7;
        // All discs start on the left peg.
        leftCount = discCount;
        pegIndex = new int[discCount];
        leftStack = new int[discCount];
        middleStack = new int[discCount];
        rightStack = new int[discCount];
        // Slot i of the left peg holds disc id i, so id 0 sits at the bottom. The other pegs start
        // all -1.
        for (i = 0; i < discCount; i++) {
            pegIndex[i] = i;
            leftStack[i] = i;
            middleStack[i] = -1;
            rightStack[i] = -1;
        }
        moves = 0;
        moveBase = 2;
        // Example with 3 discs: 2 shifted twice gives 8.
        for (i = 1; i <= discCount - 1; i++) {
            moveBase <<= 1;
        }
        moveLimit = moveBase - 1 + 30;
        for (i = 0; i < discCount; i++) {
            // Each slot sits i tower heights above a base at screenHeight/2 + letterA.height/2 -
            // 22. X is the same for every slot of a peg: centres at 160 - A, 160 and 160 + A,
            // where A is letterA's width, e.g. 80, 160 and 240 for an 80-pixel A.
            leftY[i] = screenHeight / 2 + letterA.getHeight() / 2 - i * towers[i].getHeight() - 22;
            middleY[i] = screenHeight / 2 + letterA.getHeight() / 2 - i * towers[i].getHeight() - 22;
            rightY[i] = screenHeight / 2 + letterA.getHeight() / 2 - i * towers[i].getHeight() - 22;
            leftX[i] = screenWidth / 2 - letterA.getWidth();
            middleX[i] = screenWidth / 2;
            rightX[i] = screenWidth / 2 + letterA.getWidth();
        }
        // Uses slot 0's X, which equals every slot's X on the peg.
        arrowX[0] = leftX[0] - towers[0].getWidth() / 2;
        arrowX[1] = middleX[0] - towers[0].getWidth() / 2;
        arrowX[2] = rightX[0] - towers[0].getWidth() / 2;
        moves = 0;
        // A tap or key press on the new-game screen reaches here, so the help screen stays up
        // until then.
        state = STATE_IN_GAME;
    }

    // --- Touch / pointer events ---
    // Touch event types passed on: 0 = pressed, 1 = dragged, 2 = released.
    protected final void pointerDragged(int x, int y) {
        // Only the game screen reacts to drags.
        switch (state) {
            case STATE_IN_GAME:
                screenController.handleTouch(1, x, y);
                return;
            default: return;
        }
    }

    public final void pointerReleased(int x, int y) {
        switch (state) {
            case STATE_SPLASH:
                // The splash screen needs more than 10 painted frames before a release opens the
                // menu. selection is cleared either way.
                if (frameCounter > 10) state = STATE_MENU;
                selection = 0;
                return;
            case STATE_MENU:
                handleMenuTouch(2, x, y);
                return;
            case STATE_IN_GAME:
                screenController.handleTouch(2, x, y);
                return;
            case STATE_OPTIONS:
            case STATE_GAME_OVER:
                screenController.handleOptionsTouch(2, x, y);
                return;
            case STATE_HELP:
                screenController.handleBackTouch(2, x, y);
                return;
            case STATE_NEW_GAME:
                // Starts the level from the help screen shown for STATE_NEW_GAME.
                resetLevel();
                return;
            case STATE_LEVEL_WIN:
                screenController.handleWinTouch(2, x, y);
                return;
            case STATE_HELP_INGAME:
                screenController.handleInGameHelpTouch(2, x, y);
                return;
            case STATE_ABOUT_US:
                screenController.handleBackTouch(2, x, y);
                return;
            case STATE_CONGRATS:
                screenController.handleOptionsTouch(2, x, y);
                return;
            default: return;
        }
    }

    /**
     * Presses highlight items; activation mostly happens on release, except on the ad screen,
     * where the press acts at once.
     */
    public final void pointerPressed(int x, int y) {
        switch (state) {
            case STATE_SPLASH:
                selection = 0;
                return;
            case STATE_MENU:
                handleMenuTouch(0, x, y);
                return;
            case STATE_IN_GAME:
                screenController.handleTouch(0, x, y);
                return;
            case STATE_OPTIONS:
            case STATE_GAME_OVER:
            case STATE_CONGRATS:
                screenController.handleOptionsTouch(0, x, y);
                return;
            case STATE_HELP:
            case STATE_ABOUT_US:
                screenController.handleBackTouch(0, x, y);
                return;
            case STATE_LEVEL_WIN:
                screenController.handleWinTouch(0, x, y);
                return;
            case STATE_HELP_INGAME:
                screenController.handleInGameHelpTouch(0, x, y);
                return;
            case STATE_AD_SCREEN:
                // The skip hit box is hitWidth by hitHeight plus 5 px each side, its top-left at
                // toScreenX(0.55)=248, toScreenY(-0.8)=432. Example: a 60x40 skip image gives
                // hitWidth 60 and hitHeight 40, a centre of (278, 452) and an accepted range of x
                // 243..313 and y 427..477.
                int hitWidth = skipImage.getWidth() / 2 + 30;
                int hitHeight = skipImage.getHeight() / 2 + 20;
                if (Math.abs(x - (toScreenX(0.55f) + hitWidth / 2)) <= hitWidth / 2 + 5
                        && Math.abs(y - (toScreenY(-0.8f) + hitHeight / 2)) <= hitHeight / 2 + 5) {
                    state = STATE_SPLASH;
                    return;
                }
                // A press anywhere else opens the store link and leaves the ad screen up.
                openUrl("http://store.ovi.com/publisher/Sample%20Studio/");
                return;
            default: return;
        }
    }

    private void openUrl(String url) {
        // Any exception, such as the platform refusing the request, is ignored and the game
        // carries on.
        try {
            midlet.platformRequest(url);
        } catch (Exception e) { }
    }

    // --- Key events ---
    protected final void keyReleased(int keyCode) {
        // The result is discarded, so releasing a key changes nothing.
        getGameAction(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        // getGameAction yields a Canvas action such as UP, while the remaps below yield KEY_NUM
        // constants. The switch accepts both forms.
        int gameAction = getGameAction(keyCode);
        // These raw key codes are remapped to the numeric keys that act as up, down, left and
        // right.
        if (keyCode == 116) gameAction = KEY_NUM2;
        if (keyCode == 118) gameAction = KEY_NUM8;
        if (keyCode == 102) gameAction = KEY_NUM4;
        if (keyCode == 104) gameAction = KEY_NUM6;
        // On the splash screen every key is consumed here; it opens the menu only after more than
        // 10 frames.
        if (state == STATE_SPLASH) {
            if (frameCounter > 10) state = STATE_MENU;
            return;
        }
        if (state == STATE_NEW_GAME) {
            resetLevel();
            return;
        }
        // Key -7 sends the info, options, game-over and congratulations screens to the menu,
        // restarts the level in game, and skips the ad screen. Unless the level restarted,
        // selection becomes 1 and the key still goes on to the action switch below.
        if (keyCode == -7) {
            if (state == STATE_HELP || state == STATE_ABOUT_US || state == STATE_OPTIONS || state == STATE_GAME_OVER || state == STATE_CONGRATS) {
                state = STATE_MENU;
            }
            if (state == STATE_IN_GAME) {
                resetLevel();
                return;
            }
            if (state == STATE_AD_SCREEN) state = STATE_SPLASH;
            selection = 1;
        }
        // Key -6 pauses play: every sound is stopped and the in-game help opens with its first
        // item highlighted.
        if (keyCode == -6 && state == STATE_IN_GAME) {
            stopSound(0);
            stopSound(1);
            stopSound(2);
            selection = 1;
            state = STATE_HELP_INGAME;
        }
        // Nothing follows this switch, so break buttonSwitch and return both end the method.
        buttonSwitch: switch (gameAction) {
            // Menus move up with wrap-around; in game, UP lifts the top disc of the cursor peg.
            case Canvas.UP:
            case KEY_NUM2:
                switch (state) {
                    case STATE_HELP_INGAME:
                        selection--;
                        if (selection <= 0) selection = 3;
                        return;
                    case STATE_LEVEL_WIN:
                        selection--;
                        if (selection <= 0) {
                            selection = 2;
                            break buttonSwitch;
                        }
                        return;
                    case STATE_MENU:
                        selection--;
                        if (selection <= 0) {
                            selection = 6;
                            break buttonSwitch;
                        }
                        return;
                    // The scan keeps the last non-empty slot, which is the top disc, since pushes
                    // fill slots upward. For an empty peg selectedDisc stays -1 and the lift is
                    // cancelled below.
                    case STATE_IN_GAME:
                        if (!dragging) {
                            sourcePeg = cursorPeg;
                            dragging = true;
                            for (int i = 0; i < discCount; i++) {
                                if (sourcePeg == 1 && leftStack[i] != -1) {
                                    selectedDisc = leftStack[i];
                                    savedX = leftX[leftStack[i]];
                                    savedY = leftY[i];
                                    selectedIndex = i;
                                }
                                if (sourcePeg == 2 && middleStack[i] != -1) {
                                    selectedDisc = middleStack[i];
                                    savedX = middleX[middleStack[i]];
                                    savedY = middleY[i];
                                    selectedIndex = i;
                                }
                                if (sourcePeg == 3 && rightStack[i] != -1) {
                                    selectedDisc = rightStack[i];
                                    savedX = rightX[rightStack[i]];
                                    savedY = rightY[i];
                                    selectedIndex = i;
                                }
                            }
                            if (cursorPeg <= 0) dragging = false;
                        }
                        // Runs on the same press that lifted the disc. It moves the disc to a
                        // fixed height in its peg's column by writing dragX/dragY into the source
                        // arrays, X by disc id and Y by slot.
                        if (dragging) {
                            if (selectedDisc != -1) {
                                if (sourcePeg == 1) {
                                    dragX = screenWidth / 2 - letterA.getWidth();
                                    dragY = screenHeight / 2 - letterA.getHeight() / 2 + towers[0].getHeight() * 2 + 20;
                                    leftX[leftStack[selectedIndex]] = dragX;
                                    leftY[selectedIndex] = dragY;
                                    break;
                                } else if (sourcePeg == 2) {
                                    dragX = screenWidth / 2;
                                    dragY = screenHeight / 2 - letterA.getHeight() / 2 + towers[0].getHeight() * 2 + 20;
                                    middleX[middleStack[selectedIndex]] = dragX;
                                    middleY[selectedIndex] = dragY;
                                    break;
                                } else if (sourcePeg == 3) {
                                    dragX = screenWidth / 2 + letterA.getWidth();
                                    dragY = screenHeight / 2 - letterA.getHeight() / 2 + towers[0].getHeight() * 2 + 20;
                                    rightX[rightStack[selectedIndex]] = dragX;
                                    rightY[selectedIndex] = dragY;
                                    break;
                                }
                            } else {
                                dragging = false;
                            }
                        }
                        break buttonSwitch;
                }
                return;
            case Canvas.LEFT:
            case KEY_NUM4:
                switch (state) {
                    case STATE_IN_GAME:
                        // Clamped, so pressing LEFT on the left peg keeps it there.
                        cursorPeg--;
                        if (cursorPeg <= 0) cursorPeg = 1;
                        return;
                    default: return;
                }
            case Canvas.DOWN:
            case KEY_NUM8:
                switch (state) {
                    case STATE_MENU:
                        selection++;
                        if (selection > 6) {
                            selection = 1;
                            break buttonSwitch;
                        }
                        return;
                    case STATE_HELP_INGAME:
                        selection++;
                        if (selection > 3) selection = 1;
                        return;
                    case STATE_LEVEL_WIN:
                        selection++;
                        if (selection > 2) {
                            selection = 1;
                            break buttonSwitch;
                        }
                        return;
                    case STATE_IN_GAME:
                        // DOWN drops the lifted disc on the cursor peg. With nothing lifted it
                        // only clears the drag state below.
                        if (selectedDisc != -1) {
                            for (int i = 0; i < 3; i++) {
                                if (cursorPeg == 1) targetPeg = 1;
                                else if (cursorPeg == 2) targetPeg = 2;
                                else if (cursorPeg == 3) targetPeg = 3;
                            }
                            // Dropping on the same peg restores the rest position and does not
                            // count as a move.
                            if (sourcePeg == targetPeg) {
                                if (sourcePeg == 1) { leftX[leftStack[selectedIndex]] = savedX; leftY[selectedIndex] = savedY; }
                                else if (sourcePeg == 2) { middleX[middleStack[selectedIndex]] = savedX; middleY[selectedIndex] = savedY; }
                                else if (sourcePeg == 3) { rightX[rightStack[selectedIndex]] = savedX; rightY[selectedIndex] = savedY; }
                            } else {
                                // Counted before validation, so a rejected drop also costs a move.
                                moves++;
                                boolean invalid = false;
                                // A drop is rejected if the target holds any id greater than the
                                // moving one. Example: left holds 0,1,2 and 2 has moved to the
                                // middle; lifting 1 and dropping it on the middle finds 2 > 1,
                                // plays sound 0 and restores disc 1. Sound 0 starts once for each
                                // larger disc found.
                                if (targetPeg == 2) {
                                    for (int i = 0; i < discCount; i++) {
                                        if (middleStack[i] > selectedDisc) {
                                            invalid = true;
                                            playSound(0);
                                            if (sourcePeg == 1) { leftX[leftStack[selectedIndex]] = savedX; leftY[selectedIndex] = savedY; }
                                            else if (sourcePeg == 3) { rightX[rightStack[selectedIndex]] = savedX; rightY[selectedIndex] = savedY; }
                                        }
                                    }
                                }
                                if (targetPeg == 1) {
                                    for (int i = 0; i < discCount; i++) {
                                        if (leftStack[i] > selectedDisc) {
                                            invalid = true;
                                            playSound(0);
                                            if (sourcePeg == 2) { middleX[middleStack[selectedIndex]] = savedX; middleY[selectedIndex] = savedY; }
                                            else if (sourcePeg == 3) { rightX[rightStack[selectedIndex]] = savedX; rightY[selectedIndex] = savedY; }
                                        }
                                    }
                                }
                                if (targetPeg == 3) {
                                    for (int i = 0; i < discCount; i++) {
                                        if (rightStack[i] > selectedDisc) {
                                            invalid = true;
                                            playSound(0);
                                            if (sourcePeg == 1) { leftX[leftStack[selectedIndex]] = savedX; leftY[selectedIndex] = savedY; }
                                            else if (sourcePeg == 2) { middleX[middleStack[selectedIndex]] = savedX; middleY[selectedIndex] = savedY; }
                                        }
                                    }
                                }
                                // Pushes onto the target at its count, then pops the source. The
                                // lifted disc's source coordinates go back to the saved rest
                                // values, so those slots keep rest positions for whatever disc
                                // fills them next.
                                if (!invalid) {
                                    if (targetPeg == 1) { leftStack[leftCount] = selectedDisc; leftCount++; }
                                    if (targetPeg == 2) { middleStack[middleCount] = selectedDisc; middleCount++; }
                                    if (targetPeg == 3) { rightStack[rightCount] = selectedDisc; rightCount++; }
                                    // Particles spawn at the centre of the cursor peg's column, at
                                    // the disc's old height.
                                    if (sourcePeg == 1) {
                                        screenController.spawnParticles(arrowX[cursorPeg - 1] + towers[0].getWidth() / 2, savedY);
                                        leftCount--;
                                        playSound(1);
                                        leftX[leftStack[selectedIndex]] = savedX;
                                        leftY[selectedIndex] = savedY;
                                        leftStack[leftCount] = -1;
                                    }
                                    if (sourcePeg == 2) {
                                        screenController.spawnParticles(arrowX[cursorPeg - 1] + towers[0].getWidth() / 2, savedY);
                                        middleCount--;
                                        playSound(1);
                                        middleX[middleStack[selectedIndex]] = savedX;
                                        middleY[selectedIndex] = savedY;
                                        middleStack[middleCount] = -1;
                                    }
                                    if (sourcePeg == 3) {
                                        screenController.spawnParticles(arrowX[cursorPeg - 1] + towers[0].getWidth() / 2, savedY);
                                        playSound(1);
                                        rightCount--;
                                        rightX[rightStack[selectedIndex]] = savedX;
                                        rightY[selectedIndex] = savedY;
                                        rightStack[rightCount] = -1;
                                    }
                                }
                            }
                        }
                        // Runs after every DOWN in game, accepted or not, leaving nothing lifted
                        // and sourcePeg at 0.
                        dragging = false;
                        selectedDisc = -1;
                        savedX = 0;
                        savedY = 0;
                        sourcePeg = 0;
                        break buttonSwitch;
                    default: return;
                }
            case Canvas.RIGHT:
            case KEY_NUM6:
                switch (state) {
                    case STATE_IN_GAME:
                        cursorPeg++;
                        if (cursorPeg > 3) cursorPeg = 3;
                        return;
                    default: return;
                }
            // FIRE acts on the highlighted index first and then on the state, so the same number
            // means different things on each screen.
            case Canvas.FIRE:
            case KEY_NUM5:
                switch (selection) {
                    case 1:
                        switch (state) {
                            // Next level: the level sound is stopped, level is incremented and a
                            // new board is built at once.
                            case STATE_LEVEL_WIN:
                                stopSound(2);
                                level++;
                                resetLevel();
                                break;
                            // Starting from the menu always begins at level 0 and shows the help
                            // screen first.
                            case STATE_MENU:
                                level = 0;
                                state = STATE_NEW_GAME;
                                selection = 0;
                                break;
                            case STATE_OPTIONS:
                                soundOn = !soundOn;
                                break;
                            case STATE_AD_SCREEN:
                                openUrl("http://store.ovi.com/publisher/Sample%20Studio/");
                                break;
                            case STATE_HELP_INGAME:
                                state = STATE_IN_GAME;
                                selection = 0;
                                break;
                            case STATE_GAME_OVER:
                                state = STATE_MENU;
                                break;
                        }
                        break;
                    // On the level-win screen, 2 replays the same level; on game over it retries;
                    // in the in-game help it toggles sound.
                    case 2:
                        switch (state) {
                            case STATE_LEVEL_WIN:
                                stopSound(2);
                                selection = 0;
                                resetLevel();
                                break;
                            case STATE_MENU:
                                state = STATE_HELP;
                                break;
                            case STATE_GAME_OVER:
                                resetLevel();
                                state = STATE_IN_GAME;
                                selection = 0;
                                break;
                            case STATE_HELP_INGAME:
                                soundOn = !soundOn;
                                break;
                        }
                        break;
                    case 3:
                        switch (state) {
                            case STATE_MENU:
                                state = STATE_ABOUT_US;
                                break;
                            case STATE_OPTIONS:
                                state = STATE_MENU;
                                break;
                            case STATE_HELP_INGAME:
                                state = STATE_MENU;
                                selection = 1;
                                break;
                        }
                        break;
                    case 4:
                        switch (state) {
                            case STATE_MENU:
                                state = STATE_OPTIONS;
                                break;
                        }
                        break;
                    case 5:
                        switch (state) {
                            case STATE_MENU:
                                soundOn = !soundOn;
                                break;
                        }
                        break;
                    case 6:
                        switch (state) {
                            case STATE_MENU:
                                // The sixth menu item shows the ad manager's end screen and
                                // returns immediately.
                                configHashTable = new Hashtable();
                                configHashTable.put("staticAdOnlyOnFailure", "false");
                                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                                configHashTable.put("viewMandatory", "true");
                                configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                                configHashTable.put("staticAdPosition", "0");
                                configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                                configHashTable.put("showAds", "true");
                                new VservManager(midlet, configHashTable).showAtEnd();
                                return;
                        }
                        break;
                    default: break;
                }
                if (state == STATE_HELP_INGAME && selection == 2) { selection = 2; return; }
                if (selection == 5) { selection = 5; return; }
                break;
            default: return;
        }
    }

    // --- Drawing ---
    final void drawNumber(Graphics g, int number, int x, int y) {
        // Draws the decimal digits left to right at a pitch of digits[0] width. Example: 125 at
        // x=10 with 12-px glyphs draws at 10, 22 and 34. A minus sign is skipped but still takes a
        // pitch, so -5 draws 5 at x + 12.
        String s = "" + number;
        float charWidth = digits[0].getWidth();
        for (int i = 0; i < s.length(); i++) {
            int digit = s.charAt(i) - '0';
            if (digit >= 0 && digit < digits.length) {
                g.drawImage(digits[digit], (int) (x + i * charWidth), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void loadDigitImages() {
        // The strip is cut into ten equal columns, column i being digit i.
        digits = new Image[10];
        Image strip = loadImage("/font_strip.png");
        for (int i = 0; i < digits.length; i++) {
            // The left edge is (i * width) / 10 in integer maths. For a 200-px strip digit 3
            // starts at x 60 and is 20 px wide.
            digits[i] = Image.createImage(strip, i * strip.getWidth() / digits.length, 0, strip.getWidth() / digits.length, strip.getHeight(), 0);
        }
    }

    public final void paint(Graphics g) {
        // Every frame starts from a white background.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (state) {
            case STATE_INTRO_ANIM:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case STATE_SPLASH:
                // Counted per painted splash frame, which gates leaving the splash screen.
                frameCounter++;
                g.drawImage(splash, 0, 0, 0);
                break;
            case STATE_MENU:
                screenController.drawMainMenu(g);
                break;
            case STATE_IN_GAME:
                screenController.drawGameScreen(g);
                break;
            case STATE_HELP:
            // STATE_NEW_GAME reuses the help screen until a tap or key calls resetLevel.
            case STATE_NEW_GAME:
                screenController.drawHelpScreen(g);
                break;
            case STATE_LEVEL_WIN:
                screenController.drawWinScreen(g);
                break;
            case STATE_HELP_INGAME:
                screenController.drawInGameHelpScreen(g);
                break;
            case STATE_GAME_OVER:
                screenController.drawGameOverScreen(g);
                break;
            case STATE_ABOUT_US:
                screenController.drawAboutScreen(g);
                break;
            case STATE_CONGRATS:
                screenController.drawCongratsScreen(g);
                break;
            case STATE_OPTIONS:
                screenController.drawOptionsScreen(g);
                break;
            case STATE_AD_SCREEN:
                // The ad image is centred on (160, 240) of the fixed layout; the skip image is
                // centred at toScreenX(0.75)=280, toScreenY(-0.85)=444.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(adImage, screenWidth / 2, screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(skipImage, toScreenX(0.75f), toScreenY(-0.85f),
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            default: break;
        }
        try {
            // Startup sequencing. The first intro frame waits 50 ms and switches to the ad screen.
            // The next frame waits 1500 ms. The frame after that creates the GameView, and later
            // frames wait 20 ms. Screens that delegate to screenController need it to exist, which
            // happens from the third frame on.
            if (state == STATE_INTRO_ANIM) {
                Thread.sleep(50);
                state = STATE_AD_SCREEN;
                introPhase = 0;
            } else if (introPhase == 0) {
                Thread.sleep(1500);
                introPhase = 1;
            } else if (screenController == null) {
                screenController = new GameView(this);
                introPhase = 1;
            } else {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) { }
        // Requesting a repaint from within paint keeps frames coming; the sleeps above set the
        // pace.
        repaint();
    }

    public final void run() {
        // Triggers a single repaint; paint keeps the loop going after that.
        try {
            Thread.sleep(0);
            repaint();
        } catch (InterruptedException e) { }
    }

    // --- Menu touch handling ---
    private boolean handleMenuTouch(int eventType, int x, int y) {
        // Menu rows are centred on cx. Row k's centre is at cy + k * ring1.height - 10 and is
        // tested with ring k's half-size and a margin of 5. Example: screenHeight 480, block
        // height 300 and ring1 height 40 give cy 90, row 1 at y 120 and row 2 at 160.
        int cx = screenWidth / 2;
        int cy = screenHeight / 2 - block.getHeight() / 2;
        // A press clears the highlight, and the last row that matches sets it.
        if (eventType == 0) {
            selection = 0;
            if (GameView.isInsideBounds(cx, cy + ring1.getHeight() - 10, ring1.getWidth() / 2, ring1.getHeight() / 2, x, y, 5.0f)) selection = 1;
            if (GameView.isInsideBounds(cx, cy + 2 * ring1.getHeight() - 10, ring2.getWidth() / 2, ring2.getHeight() / 2, x, y, 5.0f)) selection = 2;
            if (GameView.isInsideBounds(cx, cy + 3 * ring1.getHeight() - 10, ring3.getWidth() / 2, ring3.getHeight() / 2, x, y, 5.0f)) selection = 3;
            if (GameView.isInsideBounds(cx, cy + 4 * ring1.getHeight() - 10, ring4.getWidth() / 2, ring4.getHeight() / 2, x, y, 5.0f)) selection = 4;
            if (GameView.isInsideBounds(cx, cy + 5 * ring1.getHeight() - 10, ring5.getWidth() / 2, ring5.getHeight() / 2, x, y, 5.0f)) selection = 5;
            if (GameView.isInsideBounds(cx, cy + 6 * ring1.getHeight() - 10, ring6.getWidth() / 2, ring6.getHeight() / 2, x, y, 5.0f)) selection = 6;
        }
        // A release activates each row that matches, independently, and then clears the highlight.
        if (eventType == 2) {
            if (GameView.isInsideBounds(cx, cy + ring1.getHeight() - 10, ring1.getWidth() / 2, ring1.getHeight() / 2, x, y, 5.0f)) { level = 0; state = STATE_NEW_GAME; }
            if (GameView.isInsideBounds(cx, cy + 2 * ring1.getHeight() - 10, ring2.getWidth() / 2, ring2.getHeight() / 2, x, y, 5.0f)) state = STATE_HELP;
            if (GameView.isInsideBounds(cx, cy + 3 * ring1.getHeight() - 10, ring3.getWidth() / 2, ring3.getHeight() / 2, x, y, 5.0f)) state = STATE_ABOUT_US;
            if (GameView.isInsideBounds(cx, cy + 4 * ring1.getHeight() - 10, ring4.getWidth() / 2, ring4.getHeight() / 2, x, y, 5.0f)) state = STATE_OPTIONS;
            if (GameView.isInsideBounds(cx, cy + 5 * ring1.getHeight() - 10, ring5.getWidth() / 2, ring5.getHeight() / 2, x, y, 5.0f)) soundOn = !soundOn;
            if (GameView.isInsideBounds(cx, cy + 6 * ring1.getHeight() - 10, ring6.getWidth() / 2, ring6.getHeight() / 2, x, y, 5.0f)) {
                configHashTable = new Hashtable();
                configHashTable.put("staticAdOnlyOnFailure", "false");
                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                configHashTable.put("viewMandatory", "true");
                configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                configHashTable.put("staticAdPosition", "0");
                configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                configHashTable.put("showAds", "true");
                new VservManager(midlet, configHashTable).showAtEnd();
            }
            // Cleared after every release, whether or not a row was hit.
            selection = 0;
        }
        // Returns true whatever the outcome.
        return true;
    }

    public final void playSound(int id) {
        try {
            // Starts the player only when sound is on. A null player or a start failure is
            // swallowed.
            if (soundOn) players[id].start();
        } catch (Exception e) { }
    }

    public final void stopSound(int id) {
        try {
            // Stops regardless of soundOn, so pausing silences sounds even when sound is off.
            players[id].stop();
        } catch (Exception e) { }
    }

    /**
     * Maps -1..1 across the fixed width, e.g. 0.55 gives (1.55 * 320) / 2 = 248.
     */
    private int toScreenX(float v) { return (int) ((v + 1.0f) * screenWidth / 2.0f); }
    /**
     * Y is flipped: 1 maps to the top (0) and -1 to the bottom (480). For example, -0.8 gives 432.
     */
    private int toScreenY(float v) { return (int) ((1.0f - v) * screenHeight / 2.0f); }
}
