/*
 * Checks the player panel in level 1: holding '#' shows it with the gem bars and freezes the
 * player, and a skill unlock keeps it up until its animation ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class PanelTest {

    @Test
    public void poundHeldShowsThePanelWithTheGemBarsAndHoldsPlay() {
        Play.level(1);
        // Gives gem 2 a count, so its bar is drawn in that gem's palette colour.
        GameCanvas.gemCounts[2] = 10;
        GameCanvas.gameCanvas.keyPressed(Play.POUND);
        GameCanvas.gameCanvas.keyPressed(Play.RIGHT);
        Play.frames(3);
        assertTrue(GameCanvas.showPlayerPanel);
        // Right is held, yet the player stays at 88, its start x, while the panel is up.
        assertEquals(88, Sprite.player.x);
        assertEquals(Particle.paletteColor(2), Play.pixel(10, 208));
        GameCanvas.gameCanvas.keyReleased(Play.POUND);
        Play.frame();
        assertFalse(GameCanvas.showPlayerPanel);
        GameCanvas.gameCanvas.keyReleased(Play.RIGHT);
    }

    @Test
    public void anUnlockAnimationHoldsThePanelUntilItEnds() {
        Play.level(1);
        GameCanvas.skillUnlocked[0] = true;
        // The same values that picking a skill item sets, as PlayTest checks.
        GameCanvas.skillSprite19.stateTimer = 30;
        GameCanvas.fadingOut = true;
        // The panel is still up 28 frames into a 30-frame timer. fadingOut clears by frame 30, and
        // the panel is gone one frame later.
        Play.frames(28);
        assertTrue(GameCanvas.showPlayerPanel);
        Play.frames(2);
        assertFalse(GameCanvas.fadingOut);
        Play.frame();
        assertFalse(GameCanvas.showPlayerPanel);
    }
}
