/*
 * Canvas whose paint draws nothing and whose constructor keeps no reference.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {

    GameCanvas(HanoiCanvas hanoi) {
    }

    protected final void paint(Graphics g) {
    }
}
