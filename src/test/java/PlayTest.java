/*
 * Plays the levels in the emulator and checks walking, jumps, platforms, hazards, items, the exit,
 * losing, the reset between levels, level 4's scrolling and the drawing. The checks rely on the
 * layout MakeData writes: the floor at 2063, platform tops 36 px apart and the items in the x = 88
 * column. Each test first loads a level with Play.level and then sets Sprite and GameCanvas
 * statics directly to set up its case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class PlayTest {

    /** The floor's top, where the player starts; the platforms stand 36 px apart above it. */
    static final int FLOOR = 2063;

    /** Takes the items out of the column the player jumps through. */
    static void noItems() {
        for (int i = 0; i < Sprite.switchCount; i++)
            Sprite.switches[i].active = false;
    }

    /** Presses up for frameCount frames and returns how high the jump rose. */
    static int jump(int frameCount) {
        // y grows downwards, so the highest point of the jump is the smallest y seen in the 30
        // frames after the key is released.
        int start = Sprite.player.y;
        int top = start;
        Play.hold(Play.UP, frameCount);
        for (int i = 0; i < 30; i++) {
            Play.frame();
            top = Math.min(top, Sprite.player.y);
        }
        return start - top;
    }

    @Test
    public void playerWalksCrouchesAndDashes() {
        Play.level(1);
        int x = Sprite.player.x;
        Play.hold(Play.RIGHT, 3);
        assertTrue(Sprite.player.x > x);
        assertTrue(Sprite.player.mirrored);
        assertEquals(0, Sprite.state);
        x = Sprite.player.x;
        // '4' walks left like the left key, and the player is no longer mirrored.
        Play.hold('4', 3);
        assertTrue(Sprite.player.x < x);
        assertFalse(Sprite.player.mirrored);
        GameCanvas.gameCanvas.keyPressed(Play.DOWN);
        Play.frames(2);
        // Holding down crouches, state 7, and halves the player's hitTop.
        assertEquals(7, Sprite.state);
        assertEquals(0, Sprite.player.sequence);
        assertEquals(Sprite.playerHitTop / 2, Sprite.player.hitTop);
        GameCanvas.gameCanvas.keyReleased(Play.DOWN);
        Play.frame();
        assertEquals(0, Sprite.state);
        GameCanvas.gameCanvas.keyPressed('9');
        Play.frame();
        // '9' dashes up and right: state 4 with velX 9.
        assertEquals(4, Sprite.state);
        assertEquals(9, Sprite.player.velX);
        GameCanvas.gameCanvas.keyReleased('9');
    }

    @Test
    public void chargedJumpRisesHigherAndPlatformsCatchTheFall() {
        Play.level(1);
        noItems();
        // A one-frame tap rises 45 px and lands on row 1. That platform stands at row(1) + 10 and
        // is 10 px high, so its top is 2027, which is FLOOR - 36.
        assertEquals(45, jump(1));
        assertEquals(FLOOR - 36, Sprite.player.y);
        assertTrue(Sprite.grounded);
        assertEquals(0, Sprite.state);
        // Holding up for 8 frames charges the jump to 63 px, enough to reach row 2 at FLOOR - 72.
        assertEquals(63, jump(8));
        assertEquals(FLOOR - 72, Sprite.player.y);
    }

    @Test
    public void solidBlockStopsAJumpFromBelow() {
        Play.level(1);
        noItems();
        Sprite block = Play.find(1, 0);
        block.x = 88;
        block.y = FLOOR - 50;
        // The jump peaks with the player's y at 2053, 40 px below the block's bottom at 2013; 40
        // is the height of the player's frame. The rise is only 10 px instead of 45.
        assertEquals(FLOOR - 50 + 40, FLOOR - jump(1));
    }

    /** Puts a platform where row 1's stands, and row 1's away, and jumps onto it. */
    static void landOn(Sprite platform) {
        noItems();
        // The first type 5 sprite in the level data is row 1's platform; it is switched off so
        // that it can't catch the jump first.
        Play.find(5, 0).active = false;
        platform.x = 88;
        // row(1) + 10, where MakeData places row 1's platform, so the tap from the floor lands on
        // it.
        platform.y = FLOOR - 36 + 10;
        Play.hold(Play.UP, 1);
        for (int i = 0; i < 20 && !(platform.attached && Sprite.state == 0); i++)
            Play.frame();
        assertTrue(platform.attached);
    }

    @Test
    public void movingPlatformCarriesThePlayer() {
        Play.level(1);
        Sprite platform = Play.find(2, 0);
        landOn(platform);
        Set<Integer> xs = new HashSet<Integer>();
        for (int i = 0; i < 10; i++) {
            Play.frame();
            xs.add(Sprite.player.x);
            assertTrue(Sprite.grounded);
            // The player's feet stay on the platform's hit top in every frame while its x changes.
            assertEquals(platform.y + platform.hitTop, Sprite.player.y);
        }
        assertTrue(xs.size() > 1);
    }

    @Test
    public void crumblingPlatformDropsThePlayerAndVanishes() {
        Play.level(1);
        Sprite platform = Play.find(7, 0);
        landOn(platform);
        // The crumbling platform still stands 12 frames after the landing and is gone by frame 22.
        // The player then falls back to the floor.
        Play.frames(12);
        assertTrue(platform.active);
        Play.frames(10);
        assertFalse(platform.active);
        assertEquals(FLOOR, Sprite.player.y);
    }

    @Test
    public void enemiesAndHazardsCostALife() {
        Play.level(1);
        Sprite enemy = Play.find(20, 0);
        Play.onPlayer(enemy);
        // Touching the enemy in sequence 0 with its timer at 0 costs nothing.
        enemy.stateTimer = 0;
        Play.frame();
        assertEquals(5, Sprite.lives);
        // In sequence 1 the enemy hurts: the player loses a life and shows sequence 4, the hurt
        // sequence in MakeData's ticks.
        enemy.setSequence(1, false);
        Play.frame();
        assertEquals(4, Sprite.lives);
        assertTrue(Sprite.hurt);
        assertEquals(4, Sprite.player.sequence);
        Play.onPlayer(enemy);
        Play.frame();
        assertEquals("hurt ignores hits", 4, Sprite.lives);

        Play.level(2);
        // Level 2's type 22 sprite, which MakeData places beside the column, is checked the same
        // way.
        Play.onPlayer(Play.find(22, 0));
        Play.frame();
        assertEquals(4, Sprite.lives);
    }

    @Test
    public void itemsGiveALifeSkillsTheSparkTheShieldAndGems() {
        Play.level(1);
        GameCanvas.skillUnlocked[0] = false;
        Sprite.lives = 4;
        // setSequence changes an item's sequence, so a later find for the same sequence returns
        // another item. Level 1's 27 items hold enough gems of sequences 14 to 18 for every pick
        // here.
        pick(14, 0);
        assertEquals(5, Sprite.lives);
        // With lives already at 5, a second effect 0 adds none.
        pick(15, 0);
        assertEquals(5, Sprite.lives);
        pick(1, 1);
        assertTrue(GameCanvas.skillUnlocked[0]);
        assertEquals(30, GameCanvas.skillSprite19.stateTimer);
        assertTrue(GameCanvas.fadingOut);
        // Each skill unlock sets fadingOut, so it is cleared before the next pick.
        GameCanvas.fadingOut = false;
        pick(16, 10);
        GameCanvas.fadingOut = false;
        pick(17, 11);
        assertTrue(GameCanvas.skillUnlocked[10]);
        assertFalse(GameCanvas.skillUnlocked[9]);
        GameCanvas.fadingOut = false;
        pick(18, 12);
        GameCanvas.fadingOut = false;
        pick(14, 13);
        assertTrue(GameCanvas.sparkUnlocked);
        assertTrue(GameCanvas.shieldUnlocked);
        GameCanvas.fadingOut = false;
        GameCanvas.gemCounts[3] = 15;
        pick(15, 14);
        // Effect 14 raises gemCounts[3] from 15 to 16 and sets the goal's sequence to 5. A second
        // one leaves the count at 16.
        assertEquals(16, GameCanvas.gemCounts[3]);
        assertEquals(5, Sprite.goal.sequence);
        pick(16, 14);
        assertEquals(16, GameCanvas.gemCounts[3]);
        // Nine items were picked in this test, and eventCount reads 9.
        assertEquals(9, Sprite.eventCount);
    }

    /** Takes an item of the first sequence, gives it the second and lets the player touch it. */
    static void pick(int sequence, int effect) {
        Sprite item = Play.find(35, sequence);
        item.setSequence(effect, false);
        Play.onPlayer(item);
        Play.frame();
        assertFalse(item.active);
    }

    @Test
    public void levelsRevealTheirItem() {
        Play.level(1);
        Sprite hidden = Play.find(35, 2);
        assertFalse(hidden.active);
        // Level 1 has 27 items. Starting from 25, the 26th pick does not reveal the hidden item
        // and the 27th does.
        Sprite.eventCount = 25;
        pick(14, 14);
        assertFalse(hidden.active);
        pick(15, 15);
        assertTrue(hidden.active);

        Play.level(5);
        hidden = Play.find(35, 13);
        for (int i = 0; i < 5; i++)
            GameCanvas.gemCounts[i] = 15;
        // Level 5's hidden item appears only once all five gem counts reach 16; 15 each is not
        // enough.
        Play.frame();
        assertFalse(hidden.active);
        for (int i = 0; i < 5; i++)
            GameCanvas.gemCounts[i] = 16;
        Play.frame();
        assertTrue(hidden.active);
    }

    @Test
    public void theExitWinsOnceTheWinAnimationEnds() {
        Play.level(1);
        Play.onPlayer(Play.find(35, 32));
        Play.frame();
        // Touching the exit starts the win, player state 8.
        assertEquals(8, Sprite.state);
        Play.frames(8);
        assertEquals(3, GameCanvas.state);
        // The player's win sequence lasts 10 ticks in MakeData's data. The game is still in state
        // 3 after 8 frames and reaches state 9 within 4 more.
        Play.until(9, 4);
        assertTrue(GameCanvas.won);
    }

    @Test
    public void fallingOutOfViewOrLosingEveryLifeLoses() {
        Play.level(1);
        // Puts the player 26 px below the bottom of the 220 px view, which starts the loss, player
        // state 3.
        Sprite.player.y = GameCanvas.cameraY + 220 + 26;
        Play.frame();
        assertEquals(3, Sprite.state);
        Play.until(9, 40);
        assertFalse(GameCanvas.won);

        Play.level(1);
        Sprite.lives = 1;
        Sprite enemy = Play.find(20, 0);
        Play.onPlayer(enemy);
        enemy.setSequence(1, false);
        Play.frames(2);
        assertEquals(0, Sprite.lives);
        assertEquals(3, Sprite.state);
        Play.until(9, 60);
        assertFalse(GameCanvas.won);
    }

    @Test
    public void aLevelAfterAWonOneStartsAsTheFirstDoes() {
        Play.level(1);
        Play.onPlayer(Play.find(35, 32));
        Play.until(9, 20);
        // Leaves non-default values in Sprite's statics so that loading level 2 must reset each of
        // them.
        Sprite.eventCount = 9;
        Sprite.switchDone = true;
        Sprite.chargeTicks = 9;
        Sprite.straightJump = true;
        Sprite.canDash = false;
        Sprite.hurtTimer = 7;
        Play.level(2);
        assertEquals(0, Sprite.eventCount);
        assertFalse(Sprite.switchDone);
        assertEquals(0, Sprite.chargeTicks);
        assertFalse(Sprite.straightJump);
        assertTrue(Sprite.canDash);
        assertEquals(0, Sprite.hurtTimer);
        assertEquals(0, Sprite.state);
        int x = Sprite.player.x;
        Play.hold(Play.RIGHT, 2);
        assertTrue(Sprite.player.x > x);
    }

    @Test
    public void levelFourScrollsAndPinsItsHazardsToTheBottom() {
        // Set to 0 first, so the -1000 in every slash point proves that the level load writes
        // them.
        Sprite.slashPoints[0][0] = 0;
        Play.level(4);
        for (int i = 0; i < Sprite.slashPoints.length; i++)
            assertEquals(-1000, Sprite.slashPoints[i][0]);
        int camera = GameCanvas.cameraY;
        Play.frame();
        // Level 4's view rises 1 px a frame. Its sprites of types 37 and 33 follow the view's
        // bottom edge at cameraY + 220.
        assertEquals(camera - 1, GameCanvas.cameraY);
        assertEquals(GameCanvas.cameraY + 220, Play.find(37, 0).y);
        assertEquals(GameCanvas.cameraY + 220, Play.find(33, 0).y);
    }

    @Test
    public void spritesInViewAreDrawnFromTheFirstFrame() {
        Play.level(1);
        int top = GameCanvas.cameraY;
        // The row 1 platform, its item and the player, in their sheets' colours.
        assertEquals(0x30c030, Play.pixel(110, FLOOR - 36 - top + 5));
        assertEquals(0xffff00, Play.pixel(88, FLOOR - 36 - 16 - top));
        assertEquals(0xffffff, Play.pixel(88, FLOOR - 20 - top));
    }

    @Test
    public void everyLevelRepaintsTheWholeScreenAsTheViewClimbs() {
        for (int level = 1; level <= 6; level++) {
            Play.level(level);
            // Moves the view 100 px above where the level load left it.
            GameCanvas.cameraY -= 100;
            // A colour no image has, left wherever the frame paints nothing.
            Play.graphics.setColor(0x123456);
            Play.graphics.fillRect(0, 0, 176, 220);
            Play.frame();
            for (int y = 0; y < 220; y++)
                for (int x = 0; x < 176; x++)
                    if (Play.pixel(x, y) == 0x123456)
                        fail("level " + level + " left " + x + "," + y + " unpainted");
        }
    }

    @Test
    public void everyLevelLoadsWithOnlyTheSheetsItUses() {
        for (int level = 1; level <= 6; level++) {
            Play.level(level);
            // MakeData writes 40 animations, one for each sprite type.
            assertEquals(40, Animation.animations.length);
            assertEquals(19, Sprite.player.type);
            assertEquals(36, Sprite.goal.type);
            assertTrue(Play.find(35, 32).active);
            assertNotNull(Animation.images[0]);
            // Only type 37 uses sheet 12, and MakeData places that type only in level 4, so only
            // level 4 loads images[12].
            if (level == 4)
                assertNotNull(Animation.images[12]);
            else
                assertNull(Animation.images[12]);
        }
    }
}
