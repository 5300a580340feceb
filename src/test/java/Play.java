import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Plays the running game as a player would: draws its frames and presses its keys. Key codes are
 * the MIDP ones the emulator sends.
 */
public class Play {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int STAR = 42, POUND = 35;

    public static final Image screen = Image.createImage(176, 220);
    public static final Graphics graphics = screen.getGraphics();

    public static void frame() {
        GameCanvas.gameCanvas.paint(graphics);
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++)
            frame();
    }

    /** A key pressed for one frame, then up for one. */
    public static void tap(int key) {
        hold(key, 1);
    }

    public static void hold(int key, int frameCount) {
        GameCanvas.gameCanvas.keyPressed(key);
        frames(frameCount);
        GameCanvas.gameCanvas.keyReleased(key);
        frame();
    }

    /** Draws frames until the game reaches state, failing after maxFrames. */
    public static void until(int state, int maxFrames) {
        for (int i = 0; i < maxFrames && GameCanvas.state != state; i++)
            frame();
        assertEquals("state after " + maxFrames + " frames", state, GameCanvas.state);
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Past the splash and the loader, as at the start of the MIDlet. */
    public static void boot() {
        if (GameCanvas.textTable == null)
            until(13, 100);
    }

    /** Back to the title menu the way the pause menu's quit goes. */
    public static void title() {
        boot();
        GameCanvas.setState(12);
        GameCanvas.subState = 0;
        until(1, 40);
    }

    /** The menu entry on screen, chosen with the left soft key. */
    public static void choose(int entry) {
        // The title menu takes keys once its buttons have slid in.
        frames(6);
        while (GameCanvas.menuIndex != entry)
            tap(DOWN);
        tap(LEFT_SOFT);
    }

    /** Loads a level as level select does and plays its opening frames. */
    public static void level(int level) {
        boot();
        GameCanvas.level = level;
        GameCanvas.setState(0);
        until(3, 40);
        frames(13);
    }

    /** Moves a sprite so that its bottom centre stands on the player's. */
    public static void onPlayer(Sprite sprite) {
        sprite.x = Sprite.player.x;
        sprite.y = Sprite.player.y;
    }

    public static Sprite find(int type, int sequence) {
        for (int i = 0; i < Sprite.spriteCount; i++)
            if (Sprite.sprites[i].type == type && Sprite.sprites[i].sequence == sequence)
                return Sprite.sprites[i];
        fail("no sprite of type " + type + " and sequence " + sequence);
        return null;
    }

    public static void clearSave() {
        try {
            RecordStore.deleteRecordStore("ProtechnyRecord");
        } catch (Exception e) {
            // There was no save.
        }
    }
}
