/*
 * Drives the title, story, level select, help, sound and pause menus the way a player would,
 * through Play's taps and frames, and checks the GameCanvas statics that show where the game is:
 * screen, state, menuIndex and the split lines in messageLines. Every test runs in the one
 * emulator that InEmulator starts, so game state and the save carry over between tests. The tests
 * that change the save clear it first, and level select's test clears it again at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MenuTest {

    @Test
    public void titleMenuWrapsBothWays() {
        Play.title();
        Play.frames(6);
        // The title menu opens on its first entry.
        assertEquals(0, GameCanvas.menuIndex);
        // Up from index 0 wraps to index 4, the last entry, and down from there wraps back to 0.
        Play.tap(Play.UP);
        assertEquals(4, GameCanvas.menuIndex);
        Play.tap(Play.DOWN);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void startShowsTheStoryThenLevelSelectThenLoadsTheLevel() {
        // Writes a save with two unlocked levels before the menu is opened.
        Play.clearSave();
        GameCanvas.unlockedLevels = 2;
        GameCanvas.maxLevel = 2;
        GameCanvas.saveProgress();
        Play.title();
        Play.choose(0);
        // Screen 5 is the story. Its first line is text 7's part before the first '|', so the text
        // is split on '|' into messageLines.
        assertEquals(5, GameCanvas.screen);
        assertEquals("夜空很暗，", GameCanvas.messageLines[0]);
        Play.tap(Play.LEFT_SOFT);
        // The left soft key leaves the story for level select, screen 7, which shows text 8 split
        // the same way.
        assertEquals(7, GameCanvas.screen);
        assertEquals("第一关", GameCanvas.messageLines[0]);
        // Both unlocked levels can be chosen, and the selection wraps over them only.
        Play.tap(Play.DOWN);
        assertEquals(1, GameCanvas.menuIndex);
        assertEquals("第二关", GameCanvas.messageLines[0]);
        Play.tap(Play.DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        Play.tap(Play.LEFT_SOFT);
        // Choosing a level sets state 0, and loading it reaches state 3 within 30 frames. Menu
        // index 0 becomes level 1, whose first sprite is the player of type 19.
        assertEquals(0, GameCanvas.state);
        Play.until(3, 30);
        assertEquals(1, GameCanvas.level);
        assertEquals(19, Sprite.player.type);
    }

    @Test
    public void levelSelectShowsLockedLevelsUpToMaxLevel() {
        Play.clearSave();
        // One level unlocked but six shown, so five thumbnails are locked.
        GameCanvas.unlockedLevels = 1;
        GameCanvas.maxLevel = 6;
        GameCanvas.saveProgress();
        Play.title();
        Play.choose(0);
        Play.tap(Play.LEFT_SOFT);
        // Level 1's thumbnail is under the selection border; levels 2 to 6 show map_0.
        assertEquals(0xffe000, Play.pixel(50, 50));
        assertEquals(0x505050, Play.pixel(126, 50));
        assertEquals(0x505050, Play.pixel(126, 158));
        // With one unlocked level, down keeps the selection on index 0.
        Play.tap(Play.DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(0, GameCanvas.screen);
        // Clears the save so that later tests don't start with a maxLevel of 6.
        Play.clearSave();
    }

    @Test
    public void helpShowsTheKeysAndGoesBack() {
        Play.title();
        Play.choose(2);
        // Screen 3 is the help. Its first and last lines are the first and last '|' parts of text
        // 17.
        assertEquals(3, GameCanvas.screen);
        assertEquals("操作说明", GameCanvas.messageLines[0]);
        assertEquals("右软键：保存并返回", GameCanvas.messageLines[GameCanvas.messageLines.length - 1]);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(0, GameCanvas.screen);
    }

    @Test
    public void soundTurnsTheMusicOffAndOn() throws Exception {
        Play.title();
        // musicPlayers is private, so it is read by reflection. Its eight players match the eight
        // MIDI tracks that MakeData writes into s.bin.
        Field players = GameCanvas.class.getDeclaredField("musicPlayers");
        players.setAccessible(true);
        Player[] tracks = (Player[]) players.get(null);
        assertEquals(8, tracks.length);
        for (int i = 0; i < 8; i++)
            assertEquals("audio/midi", tracks[i].getContentType());
        Play.choose(3);
        assertEquals(4, GameCanvas.screen);
        // On the sound screen, screen 4, the left soft key flips soundEnabled and returns to the
        // title.
        Play.tap(Play.LEFT_SOFT);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.screen);
        Play.choose(3);
        Play.tap(Play.LEFT_SOFT);
        assertTrue(GameCanvas.soundEnabled);
        // Back leaves the setting as it is.
        Play.choose(3);
        Play.tap(Play.RIGHT_SOFT);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.screen);
    }

    @Test
    public void pauseResumesOpensSoundAndQuitsToTheTitle() {
        Play.level(1);
        // The left soft key during play opens the pause menu: state 1 with screen 1.
        Play.tap(Play.LEFT_SOFT);
        assertEquals(1, GameCanvas.state);
        assertEquals(1, GameCanvas.screen);
        Play.choose(0);
        // Resume goes back to state 3 with stateTimer above 24.
        assertEquals(3, GameCanvas.state);
        assertTrue(GameCanvas.stateTimer > 24);
        // Pauses again so that the sound entry can be chosen from the pause menu.
        Play.tap(Play.LEFT_SOFT);
        Play.choose(1);
        assertEquals(4, GameCanvas.screen);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(1, GameCanvas.screen);
        Play.choose(2);
        // Quit sets state 12, which reaches the title, state 1 on screen 0, within 30 frames.
        assertEquals(12, GameCanvas.state);
        Play.until(1, 30);
        assertEquals(0, GameCanvas.screen);
        // The loaded texts stay loaded after quitting, so Play.boot does not wait for the loader
        // again.
        assertNotNull(GameCanvas.textTable);
    }
}
