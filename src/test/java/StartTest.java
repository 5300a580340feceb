/*
 * Tests start-up and leaving the game in an emulator. Covered are the splash screen loading into
 * the title menu, Exit clearing the private running flag, and hiding the canvas during play
 * opening the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {

    @Test
    public void splashLoadsThenAnyKeyOpensTheTitleMenu() {
        // A new canvas starts in the splash, as when the MIDlet starts.
        new GameCanvas(GMidlet.instance);
        GameCanvas.setState(7);
        // After 59 frames the splash must still be showing, and the loading that follows fills a
        // text table of 31 entries.
        Play.frames(59);
        assertEquals(7, GameCanvas.state);
        Play.until(2, 2);
        Play.until(13, 12);
        assertEquals(31, GameCanvas.textTable.length);
        assertEquals("sheet_12.png", GameCanvas.textTable[30]);
        assertEquals(40, Animation.usedTypes.length);
        Play.frames(3);
        assertEquals(13, GameCanvas.state);
        Play.tap('5');
        assertEquals(1, GameCanvas.state);
        assertEquals(0, GameCanvas.screen);
        assertEquals(1, GameCanvas.level);
    }

    @Test
    public void exitEndsTheFrameLoop() throws Exception {
        Play.title();
        // The running field is private, so it is read and restored through reflection.
        Field running = GameCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        Play.choose(4);
        assertFalse(running.getBoolean(null));
        // The frame loop is held on the event thread by the tests, so it has not ended yet.
        running.setBoolean(null, true);
    }

    @Test
    public void hidingDuringPlayOpensThePauseMenu() {
        Play.level(1);
        // A hide followed by a show during play must leave the game in state 1, screen 1, one
        // frame later.
        GameCanvas.gameCanvas.hideNotify();
        GameCanvas.gameCanvas.showNotify();
        Play.frame();
        assertEquals(1, GameCanvas.state);
        assertEquals(1, GameCanvas.screen);
    }
}
