/*
 * Tests in an emulator what follows the end of a level: climbing level 1 to its exit, a win at the
 * highest level, both choices on the lose screen, spending gems on the gem screen, and saved
 * progress being read back. Every test shares the static fields of GameCanvas, so each first
 * writes the progress it needs through save. save sets the progress fields and then stores them
 * with saveProgress. forget changes those fields in memory only, so an assertion that the saved
 * values came back proves that a read of the save took place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ResultTest {

    /**
     * Copies exactly five gem counts, so gems must hold at least five entries. When skills is
     * true, skill slots 0 to 9 are unlocked and slot 10 stays locked; this is why a later test
     * expects skillUnlocked[10] to be false after save(..., true).
     */
    static void save(int unlocked, int max, int[] gems, boolean skills) {
        GameCanvas.unlockedLevels = unlocked;
        GameCanvas.maxLevel = max;
        System.arraycopy(gems, 0, GameCanvas.gemCounts, 0, 5);
        for (int i = 0; i < 11; i++)
            GameCanvas.skillUnlocked[i] = skills && i != 10;
        GameCanvas.sparkUnlocked = skills;
        GameCanvas.shieldUnlocked = skills;
        GameCanvas.saveProgress();
    }

    @Test
    public void climbingLevelOneToTheExitSavesAndOpensTheGemScreen() {
        Play.clearSave();
        save(1, 2, new int[5], false);
        Play.level(1);
        // Taps UP only while Sprite.state is 0 and no fade-out is running, and otherwise just
        // advances a frame. The loop stops as soon as the state leaves 3, or after 3000 passes, so
        // a climb that goes wrong cannot hang the test.
        for (int i = 0; i < 3000 && GameCanvas.state == 3; i++) {
            if (Sprite.state == 0 && !GameCanvas.fadingOut)
                Play.tap(Play.UP);
            else
                Play.frame();
        }
        assertEquals(9, GameCanvas.state);
        assertTrue(GameCanvas.won);
        // Every item of the column was taken: five skills, a life, 21 gems, the revealed skill and
        // the exit.
        assertEquals(29, Sprite.eventCount);
        Play.until(11, 30);
        assertEquals(2, GameCanvas.level);
        Play.until(10, 20);
        assertEquals(21, GameCanvas.gemTotal);
        // Clears in memory two values the win should have saved. Only loadProgress can then
        // restore unlockedLevels from 1 to 2 and restore skill 1.
        GameCanvas.unlockedLevels = 0;
        GameCanvas.skillUnlocked[1] = false;
        GameCanvas.loadProgress();
        assertEquals(2, GameCanvas.unlockedLevels);
        for (int skill : new int[] {0, 1, 4, 7, 6, 5})
            assertTrue(GameCanvas.skillUnlocked[skill]);
    }

    @Test
    public void aWinAtMaxLevelStaysThere() {
        // The unlocked level and the maximum level are both 2, so the win cannot move the game on
        // to level 3.
        save(2, 2, new int[5], false);
        Play.level(2);
        Play.onPlayer(Play.find(35, 32));
        Play.until(11, 40);
        assertEquals(2, GameCanvas.level);
    }

    @Test
    public void loseScreenRetriesOrGoesBackToLevelSelect() {
        save(2, 2, new int[5], false);
        Play.level(2);
        // Putting the player 300 below the camera must lead to the lose state 4 within 60 frames.
        Sprite.player.y = GameCanvas.cameraY + 300;
        Play.until(4, 60);
        // The left soft key retries: play resumes in state 3 on the same level 2.
        Play.tap(Play.LEFT_SOFT);
        Play.until(3, 30);
        assertEquals(2, GameCanvas.level);
        Sprite.player.y = GameCanvas.cameraY + 300;
        Play.until(4, 60);
        // The right soft key returns to the level-select screen 7, with menu index 1 highlighted
        // for level 2.
        Play.tap(Play.RIGHT_SOFT);
        Play.until(1, 30);
        assertEquals(7, GameCanvas.screen);
        assertEquals(1, GameCanvas.menuIndex);
        assertEquals("第二关", GameCanvas.messageLines[0]);
    }

    @Test
    public void gemScreenSpendsGemsOnFireworksAndSavesOnTheWayOut() {
        Play.title();
        // Only gem kind 2 holds gems, two of them, which is why that kind is expected to be
        // selected and the total to be 2.
        save(1, 2, new int[] {0, 0, 2, 0, 0}, true);
        Play.choose(1);
        Play.until(10, 20);
        assertEquals(2, GameCanvas.selectedGem);
        assertEquals(2, GameCanvas.gemTotal);
        // Each shot costs one gem of the selected kind: the count goes from 2 to 1 and the total
        // from 2 to 1.
        Play.tap('1');
        assertNotNull(GameCanvas.slotShot[0]);
        assertEquals(1, GameCanvas.gemCounts[2]);
        assertEquals(1, GameCanvas.gemTotal);
        // The shot flies to its target and bursts there into a row of the fire pool.
        for (int i = 0; i < 20 && GameCanvas.slotShot[0] != null; i++)
            Play.frame();
        assertNull(GameCanvas.slotShot[0]);
        assertNotNull(GameCanvas.poolFire[0]);
        assertEquals(30, GameCanvas.poolFire[0].length);
        // Burst 2 is six rings of twelve; the last ring flies slowest, at speed 12.
        Particle.spawnBurst(2, 0, 0, 88, 80);
        // With six rings of twelve, the last ring fills indexes 60 to 71, because 5 × 12 = 60.
        for (int i = 60; i < 72; i++)
            assertTrue(Math.abs(Particle.particles[i].velX) <= 12 && Math.abs(Particle.particles[i].velY) <= 12);

        GameCanvas.skillUnlocked[2] = false;
        // Skill 2 was just locked, so key '3' only shows the tip and leaves slot 0 empty, marked
        // by -1.
        Play.tap('3');
        assertTrue(GameCanvas.showLockedTip);
        assertEquals(-1, GameCanvas.slotKind[0]);
        Play.tap(Play.POUND);
        assertTrue(Particle.heartShapes);
        Play.tap(Play.STAR);
        assertTrue(Particle.randomColors);
        // The panel stays open only while the key is held: a press with no release opens it, and
        // the release closes it.
        GameCanvas.gameCanvas.keyPressed(Play.LEFT_SOFT);
        Play.frame();
        assertTrue(GameCanvas.showSkillPanel);
        GameCanvas.gameCanvas.keyReleased(Play.LEFT_SOFT);
        Play.frame();
        assertFalse(GameCanvas.showSkillPanel);
        // The shot that spends the last gem bursts too, and frees its slot.
        Play.tap('1');
        assertEquals(0, GameCanvas.gemTotal);
        for (int i = 0; i < 20 && GameCanvas.slotShot[0] != null; i++)
            Play.frame();
        assertNull(GameCanvas.slotShot[0]);
        assertNotNull(GameCanvas.poolFire[1]);

        // Both gems have been spent, so the counts saved on the way out are all zero.
        Play.tap(Play.RIGHT_SOFT);
        Play.until(1, 30);
        assertEquals(0, GameCanvas.screen);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, GameCanvas.gemCounts);
    }

    @Test
    public void progressIsReadBackAtTheTitleAndAtLevelSelect() {
        // These values differ from everything forget sets, so any of them reappearing shows that
        // the save was read.
        save(3, 6, new int[] {1, 2, 3, 4, 16}, true);
        forget();
        Play.title();
        assertEquals(3, GameCanvas.unlockedLevels);
        assertEquals(6, GameCanvas.maxLevel);
        assertArrayEquals(new int[] {1, 2, 3, 4, 16}, GameCanvas.gemCounts);
        assertTrue(GameCanvas.skillUnlocked[9]);
        assertFalse(GameCanvas.skillUnlocked[10]);
        assertTrue(GameCanvas.shieldUnlocked);

        Play.level(3);
        // Forgetting after the level has started means that only the read on the way back to level
        // select can restore the values.
        forget();
        Sprite.player.y = GameCanvas.cameraY + 300;
        Play.until(4, 60);
        Play.tap(Play.RIGHT_SOFT);
        Play.until(1, 30);
        assertEquals(3, GameCanvas.unlockedLevels);
        assertEquals(16, GameCanvas.gemCounts[4]);
        Play.clearSave();
    }

    /** Changes the saved fields without saving, so only a read of the save sets them back. */
    static void forget() {
        GameCanvas.unlockedLevels = 1;
        GameCanvas.maxLevel = 2;
        GameCanvas.gemCounts[4] = 0;
        GameCanvas.skillUnlocked[9] = false;
        GameCanvas.shieldUnlocked = false;
    }
}
