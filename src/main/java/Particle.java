import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
// Particle.java — one star of the burst shown after a legal move
//
// Started at (x, y), it flies by (dx, dy) each frame until its frames run out
// or it leaves the screen.
// ============================================================================
public final class Particle {

    /**
     * A star lives at most FRAMES calls to draw; with 20 it is drawn 20 times at most.
     */
    static final int FRAMES = 20;

    int x, y;
    int dx, dy;
    int starIndex;
    int life = 0;

    public final void start(int x, int y, int dx, int dy, int starIndex) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.starIndex = starIndex;
        life = FRAMES;
    }

    // moves the star one frame on and draws it while it lives
    final void draw(Graphics graphics, Image[] stars, int width, int height) {
        // A spent star stays where it stopped, undrawn, until start is called again.
        if (life <= 0) return;
        // The star moves before it is drawn, so its first image is one step from where it started.
        x += dx;
        y += dy;
        life--;
        // Edges count as on screen: x equal to width is still drawn.
        if (x < 0 || y < 0 || x > width || y > height) {
            life = 0;
            return;
        }
        graphics.drawImage(stars[starIndex], x, y, Graphics.VCENTER | Graphics.HCENTER);
    }
}
