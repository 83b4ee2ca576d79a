/*
 * MIDlet that starts the game. Until the manager class's startMainApp flag is set, the first
 * startApp builds a table of string settings and calls showAtStart on a new manager. After that,
 * startApp starts or resumes the game through startMainApp. The game canvas is built once and runs
 * on its own thread; pause and resume move an active game into the in-game menu.
 */
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TowerOfHanoi extends MIDlet {

    private HanoiCanvas gameCanvas;
    public boolean gamestart;
    static Hashtable configHashTable = null;
    static boolean isStartInstanceRunning = false;

    public TowerOfHanoi() {
    }

    public void startMainApp() {
        try {
            // Runs 4 s after scheduling and every 20 s after that. Each call makes a new Timer, so
            // every resume adds another repeating task.
            new Timer().schedule(
                    new BacklightTask(this, Display.getDisplay(this)),
                    4000L, 20000L);
            // gamestart stops later calls from building a second canvas and thread.
            if (!this.gamestart) {
                this.gameCanvas = new HanoiCanvas(this);
                Display.getDisplay(this).setCurrent(
                        this.gameCanvas);
                new Thread(this.gameCanvas).start();
                this.gamestart = true;
            } else {
                // On resume, an active game goes to the in-game menu with item 1, continue,
                // highlighted; other states stay as they are.
                this.gameCanvas.selection = 1;
                if (this.gameCanvas.state == HanoiCanvas.STATE_HELP_INGAME) {
                    this.gameCanvas.state = HanoiCanvas.STATE_HELP_INGAME;
                }
                if (this.gameCanvas.state == HanoiCanvas.STATE_IN_GAME) {
                    this.gameCanvas.state = HanoiCanvas.STATE_HELP_INGAME;
                }
                if (this.gameCanvas.state == HanoiCanvas.STATE_GAME_OVER) {
                    this.gameCanvas.state = HanoiCanvas.STATE_GAME_OVER;
                }
            }
        } catch (Exception e) {
        }
    }

    public void pauseMainApp() {
        try {
            // All three sounds stop. An active game moves to the in-game menu with continue
            // highlighted, and any other screen loses its highlight.
            this.gameCanvas.stopSound(0);
            this.gameCanvas.stopSound(1);
            this.gameCanvas.stopSound(2);
            this.gameCanvas.selection = 0;
            if (this.gameCanvas.state == HanoiCanvas.STATE_IN_GAME) {
                this.gameCanvas.state = HanoiCanvas.STATE_HELP_INGAME;
                this.gameCanvas.selection = 1;
            }
            if (this.gameCanvas.state == HanoiCanvas.STATE_HELP_INGAME) {
                this.gameCanvas.state = HanoiCanvas.STATE_HELP_INGAME;
            }
            if (this.gameCanvas.state == HanoiCanvas.STATE_GAME_OVER) {
                this.gameCanvas.state = HanoiCanvas.STATE_GAME_OVER;
            }
        } catch (Exception e) {
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        // Does nothing until the manager's flag shows the game has started.
        if(!VservManager.startMainApp) return;
        pauseMainApp();
    }

    public void constructorMainApp() {
        this.gameCanvas = null;
    }

    protected void startApp() {
        if(VservManager.startMainApp){
            startMainApp(); 
            return;
        } else if (isStartInstanceRunning == true) {
            return;
        }
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("supportedScreens",
                "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdResource",
                "Your_Resource_Name.Extention");
        configHashTable.put("showAds", "true");
        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtStart();
    }
}
