/*
 * Timer task that, each time it runs, asks the display to flash its backlight for 1 millisecond.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class BacklightTask extends TimerTask {

    private Display display;

    public BacklightTask(TowerOfHanoi midlet, Display display) {
        this.display = display;
    }

    public final void run() {
        display.flashBacklight(1);
    }
}
