import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class BacklightTask extends TimerTask {

    private Display display;

    public BacklightTask(TowerOfHanoi midlet, Display draw) {
        display = draw;
    }

    public final void run() {
        display.flashBacklight(1);
    }
}
