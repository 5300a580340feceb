/*
 * Models the player and every level object as Sprite instances, with the level's object lists and
 * the player's movement state kept in static fields they all share. load reads a level's records
 * from a stream and sorts them by type into category arrays, also recording the player and the
 * goal. Each tick, updateByType routes the player to updatePlayer, type 35 to updateIdle and most
 * other types to updateObject, which set velocities and call the collision helpers. Those helpers
 * test positions one velocity step ahead, so they expect to run before applyVelocity moves the
 * sprite and refreshes onScreen. Animation timing set through setSequence and advanceFrame drives
 * many state changes through animDone.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
    /**
     * World position. draw subtracts the camera origin from it, and applyVelocity adds the
     * velocity to it each tick.
     */
    public int x;
    public int y;
    /**
     * Position read by load. Types 21, 27 and 29 measure their trigger band from startY, and type
     * 21 jumps back to it when it resets.
     */
    public int startX;
    public int startY;
    /**
     * Position captured at trigger time. Type 29 homes on the player's position taken then, and
     * type 34 uses only targetX, the player's x when it appears.
     */
    public int targetX;
    public int targetY;
    /**
     * Per-tick displacement added by applyVelocity. The collision helpers add velX and velY to
     * boxes to test where a sprite will be after that step.
     */
    public int velX;
    public int velY;
    /**
     * Set by applyVelocity when the hitbox touches the 176 by 220 window that starts at the camera
     * origin. The collision and damage checks do nothing for sprites outside that window.
     */
    public boolean onScreen;
    /**
     * Position of this sprite in sprites, set by load.
     */
    public int index;
    /**
     * Hitbox edges as offsets from x and y. load reads them as absolute coordinates and subtracts
     * the position: a left edge of 90 on a sprite at x 100 gives hitLeft -10. For the player,
     * updatePlayer swaps them each tick between the full box and the reduced box.
     */
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    /**
     * Category sizes counted by the first pass of load and used to allocate the arrays below.
     * spriteCount comes straight from the stream.
     */
    public static int spriteCount;
    public static int pickupCount;
    public static int switchCount;
    public static int enemyCount;
    public static int platformCount;
    public static int hazardCount;
    public static int bonusCount;
    /**
     * sprites holds every record in stream order. The category arrays hold the same objects
     * grouped by type, in that same order. Types 19 and 36, and types not in the load switch,
     * appear only in sprites.
     */
    public static Sprite[] sprites;
    public static Sprite[] pickups;
    public static Sprite[] switches;
    public static Sprite[] enemies;
    public static Sprite[] platforms;
    public static Sprite[] hazards;
    public static Sprite[] bonuses;
    /**
     * Extra shorts that follow a record's fixed fields, or null when the record has none. Their
     * meaning depends on type: they are timers and speeds for types 20, 21, 27, 29, 31, 33 and 34
     * and for the crumbling platforms, and followPath needs exactly five entries.
     */
    public short[] data;
    public int type;
    /**
     * Frames for this sprite. setSequence, advanceFrame and draw read it without a null check, so
     * it must be set before they run. release drops it.
     */
    public Animation animation;
    /**
     * Current row in the animation's offsets. The code also reads it as state: the player's row
     * gates collisions and damage, and a type 35 sprite's row picks its effect when touched.
     */
    public int sequence;
    /**
     * When false, advanceFrame holds the last frame instead of wrapping to the first.
     */
    public boolean looping = true;
    /**
     * Set by advanceFrame once the row has run past its last frame, and cleared only by
     * setSequence. On a looping row it therefore stays true after the first pass.
     */
    public boolean animDone;
    /**
     * frameIndex is the position in the current row. frameValue is the frame number taken from the
     * low 10 bits of that entry, which draw passes to Animation.draw.
     */
    public int frameIndex;
    public int frameValue;
    /**
     * Ticks spent on the current frame. advanceFrame compares it with the duration held in the
     * entry's upper bits.
     */
    public int frameTick;
    /**
     * Read from flag bits 0x1 and 0x2 of the record and passed to Animation.draw.
     */
    public boolean mirrored;
    public boolean flipped;
    /**
     * Read from flag bit 0x8. The update code clears it when an object is spent, and updatePlayer
     * sets it on the switch chosen for the level.
     */
    public boolean active;
    /**
     * Row that was playing before the last setSequence call. State 2 of updatePlayer uses it to
     * tell whether the hit came while the player was in row 0.
     */
    public int prevSequence;
    /**
     * load replaces these with the type 36 record and the type 19 record when the stream contains
     * them.
     */
    public static Sprite goal = new Sprite();
    public static Sprite player = new Sprite();
    /**
     * Reset when a charge starts and again at launch.
     */
    public static int chargeTicks;
    /**
     * True for a charge begun with input 1. updatePlayer then waits for input 1 to be released and
     * launches with no sideways speed.
     */
    public static boolean straightJump;
    /**
     * True while the player stands on a sprite found by resolveStanding. Walking off, jumping,
     * hits and crumbling platforms clear it.
     */
    public static boolean grounded;
    /**
     * Starts false, so no air dash is possible before the player first finishes a landing (row 9
     * in state 5).
     */
    public static boolean canDash;
    /**
     * Each hit takes one life, and a type 35 sprite in row 0 adds one, up to 5. At zero or below,
     * updatePlayer starts the fall of state 3.
     */
    public static int lives = 3;
    /**
     * While hurt is true, every damage check is skipped. updatePlayer counts hurtTimer up to 40
     * ticks and then clears hurt.
     */
    public static boolean hurt;
    public static int hurtTimer;
    /**
     * True on the platform the player is standing on. Moving platforms carry the player only while
     * it is set, and resolveStanding clears it when the player walks off, jumps or is hit.
     */
    public boolean attached;
    /**
     * Per-object tick counter for timed behaviour. Each type resets it at the end of its own
     * cycle.
     */
    public int stateTimer;
    /**
     * Set when an object's trigger condition is met: the player standing on a crumbling platform,
     * touching a type 20 or 32, or coming within range of types 21, 27 and 29.
     */
    public boolean triggered;
    /**
     * The player's box with its top edge halved, used in rows 0, 4, 5 and 10. A hitTop of -40
     * becomes -20, and because integer division truncates toward zero, -41 also gives -20.
     */
    public static int defaultHitLeft;
    public static int defaultHitTop;
    public static int defaultHitRight;
    public static int defaultHitBottom;
    /**
     * The player's full box as read by load, used in every other row.
     */
    public static int playerHitLeft;
    public static int playerHitTop;
    public static int playerHitRight;
    public static int playerHitBottom;
    /**
     * Player state machine, shared by updatePlayer and the collision code. Going by what sets each
     * value: 0 is idle, 1 follows left or right input, 2 is knockback, 3 is the final fall, 4 is a
     * dash, 5 is in the air, 6 is charging a jump, 7 holds row 0 (from input 16 or a block), and 8
     * plays row 11 after a type 35 in row 32 is touched.
     */
    public static int state = 0;
    public static int spawnCount = 0;
    /**
     * Each is set once. switchDone is set when the level's switch has been activated, and doorDone
     * when maxLevel has been raised to 6. Once set, each stops its check in updatePlayer.
     */
    public static boolean switchDone;
    public static boolean doorDone;
    public static boolean gameOver;
    /**
     * Twenty points of the type 33 sweep, each stored as x and y. An x of -1000 marks an empty
     * slot, which the hit test skips.
     */
    public static int[][] slashPoints = new int[20][2];
    /**
     * Number of type 35 sprites collected. On levels 1 to 4 the switch is activated when this
     * count reaches an exact value.
     */
    public static int eventCount = 0;
    /**
     * pathIndex is the segment of data (0 or 1) that followPath is moving along, and pathTick is
     * the number of ticks already spent on it.
     */
    public int pathIndex = 0;
    public int pathTick = 0;
    /**
     * Sine values for steps 0 to 9, the first quarter turn, scaled by 256. sine mirrors and
     * negates these entries for the other three quarters.
     */
    private static final int[] sineTable = new int[] { 0, 44, 88, 128, 165, 196, 222, 241, 252, 256 };
    
    /**
     * Starts row seq from its first frame. Without force, asking for the row already playing does
     * nothing, so the many per-tick calls with the same row do not restart it. Resetting frameTick
     * and animDone here is what lets callers wait on animDone for the new row. Every call in this
     * class passes force as false.
     */
    public void setSequence(int seq, boolean force) {
        if (!force && this.sequence == seq) {
            return;
        }
        this.prevSequence = this.sequence;
        this.sequence = seq;
        this.frameIndex = 0;
        // frameValue is taken from the first entry at once, so draw shows the new row's first
        // frame even before advanceFrame runs.
        this.frameValue = (this.animation.offsets[this.sequence][0] & 0x3FF);
        this.frameTick = 0;
        this.animDone = false;
    }
    
    /**
     * Called once per tick. Each entry of a row packs the frame number into its low 10 bits and
     * the frame's duration in ticks into bits 10 to 15. An entry of 0x0C05 shows frame 5 for 3
     * ticks: ticks 1 and 2 return early, and tick 3 moves on. A duration of 0 or 1 advances every
     * tick, because frameTick is already 1 when it is compared.
     */
    public void advanceFrame() {
        ++this.frameTick;
        // Masking with 0xFFFF keeps the entry to 16 bits before the shift, so the duration is at
        // most 63.
        if (this.frameTick < (this.animation.offsets[this.sequence][this.frameIndex] & 0xFFFF) >> 10) {
            return;
        }
        ++this.frameIndex;
        // Past the last entry, a looping row wraps to frame 0 and any other row stays on its last
        // frame. Either way animDone is raised.
        if (this.frameIndex >= this.animation.offsets[this.sequence].length) {
            this.animDone = true;
            if (this.looping) {
                this.frameIndex = 0;
            }
            else {
                --this.frameIndex;
            }
        }
        this.frameValue = (this.animation.offsets[this.sequence][this.frameIndex] & 0x3FF);
        this.frameTick = 0;
    }
    
    /**
     * Reads one level. The stream holds an unsigned count, then for each record: a length, a type
     * byte, a starting row, a flags byte, one skipped byte, x, y, the four absolute hitbox edges
     * and the extra shorts. Two passes are needed because the category arrays are sized from
     * counts that are known only after every record has been read. Any read error is thrown on to
     * the caller.
     */
    public static void load(final DataInputStream stream) throws Exception {
        Sprite.spriteCount = stream.readUnsignedShort();
        Sprite.sprites = new Sprite[Sprite.spriteCount];
        Sprite.platformCount = 0;
        Sprite.pickupCount = 0;
        Sprite.enemyCount = 0;
        Sprite.hazardCount = 0;
        Sprite.bonusCount = 0;
        Sprite.switchCount = 0;
        for (int i = 0; i < Sprite.spriteCount; ++i) {
            // The length counts the 16 bytes that follow it plus the extra data, so a length of 26
            // leaves (26 - 16) / 2 = 5 shorts.
            final int dataLength = (stream.readShort() - 16) / 2;
            final int type = stream.readUnsignedByte();
            final Sprite sprite = new Sprite();
            Sprite.sprites[i] = sprite;
            sprite.index = i;
            sprite.type = type;
            // Each distinct type is recorded in Animation.usedTypes. A type already there is
            // skipped, a new one takes the first slot holding -1, and when no slot is free the
            // type is not recorded.
            boolean isNewType = true;
            for (int k = 0; k < Animation.usedTypes.length; ++k) {
                if (Animation.usedTypes[k] == type) {
                    isNewType = false;
                    break;
                }
            }
            if (isNewType) {
                for (int k = 0; k < Animation.usedTypes.length; ++k) {
                    if (Animation.usedTypes[k] == -1) {
                        Animation.usedTypes[k] = type;
                        break;
                    }
                }
            }
            // The starting row is stored directly, without setSequence, so frameIndex and
            // frameValue keep their default of 0 until a row is set.
            sprite.sequence = stream.readUnsignedByte();
            final int flags = stream.readUnsignedByte();
            sprite.mirrored = ((flags & 0x1) != 0x0);
            sprite.flipped = ((flags & 0x2) != 0x0);
            sprite.active = ((flags & 0x8) != 0x0);
            stream.skipBytes(1);
            sprite.x = stream.readShort();
            sprite.y = stream.readShort();
            // startX and startY keep the load position after x and y start moving.
            sprite.startX = sprite.x;
            sprite.startY = sprite.y;
            // The edges become offsets here, which is why x and y must already be read.
            sprite.hitLeft = stream.readShort() - sprite.x;
            sprite.hitTop = stream.readShort() - sprite.y;
            sprite.hitRight = stream.readShort() - sprite.x;
            sprite.hitBottom = stream.readShort() - sprite.y;
            if (dataLength != 0) {
                sprite.data = new short[dataLength];
                for (int k = 0; k < dataLength; ++k) {
                    sprite.data[k] = stream.readShort();
                }
            }
            // This first pass only counts. Its cases must match the second switch exactly, or the
            // second pass will write past an array's end or leave null slots.
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 38:
                case 39: {
                    ++Sprite.platformCount;
                    continue;
                }
                case 3: {
                    ++Sprite.pickupCount;
                    continue;
                }
                case 19: {
                    // A later type 19 record replaces an earlier one, both as the player and as
                    // the source of both player boxes. Type 36 works the same way for goal.
                    Sprite.player = sprite;
                    Sprite.playerHitLeft = sprite.hitLeft;
                    Sprite.playerHitTop = sprite.hitTop;
                    Sprite.playerHitRight = sprite.hitRight;
                    Sprite.playerHitBottom = sprite.hitBottom;
                    Sprite.defaultHitLeft = sprite.hitLeft;
                    Sprite.defaultHitTop = sprite.hitTop / 2;
                    Sprite.defaultHitRight = sprite.hitRight;
                    Sprite.defaultHitBottom = sprite.hitBottom;
                    continue;
                }
                case 20:
                case 32: {
                    ++Sprite.enemyCount;
                    continue;
                }
                case 21:
                case 27:
                case 31:
                case 33:
                case 34:
                case 37: {
                    ++Sprite.hazardCount;
                    continue;
                }
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 29:
                case 30: {
                    ++Sprite.bonusCount;
                    continue;
                }
                case 35: {
                    ++Sprite.switchCount;
                    continue;
                }
                case 36: {
                    Sprite.goal = sprite;
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        // Second pass: each category array is allocated at its counted size and filled in stream
        // order, so each index ends equal to its count.
        Sprite.pickups = new Sprite[Sprite.pickupCount];
        Sprite.platforms = new Sprite[Sprite.platformCount];
        Sprite.hazards = new Sprite[Sprite.hazardCount];
        Sprite.switches = new Sprite[Sprite.switchCount];
        Sprite.bonuses = new Sprite[Sprite.bonusCount];
        Sprite.enemies = new Sprite[Sprite.enemyCount];
        int pickupIdx = 0;
        int platformIdx = 0;
        int hazardIdx = 0;
        int switchIdx = 0;
        int bonusIdx = 0;
        int enemyIdx = 0;
        for (int spriteIdx = 0; spriteIdx < Sprite.spriteCount; ++spriteIdx) {
            final Sprite sprite = Sprite.sprites[spriteIdx];
            switch (sprite.type) {
                case 35: {
                    Sprite.switches[switchIdx] = sprite;
                    ++switchIdx;
                    continue;
                }
                case 20:
                case 32: {
                    Sprite.enemies[enemyIdx] = sprite;
                    ++enemyIdx;
                    continue;
                }
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 38:
                case 39:{
                    Sprite.platforms[platformIdx] = sprite;
                    ++platformIdx;
                    continue;
                }
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 29:
                case 30: {
                    Sprite.bonuses[bonusIdx] = sprite;
                    ++bonusIdx;
                    continue;
                }
                case 21:
                case 27:
                case 31:
                case 33:
                case 34:
                case 37: {
                    Sprite.hazards[hazardIdx] = sprite;
                    ++hazardIdx;
                    continue;
                }
                case 3: {
                    Sprite.pickups[pickupIdx] = sprite;
                    ++pickupIdx;
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
    }
    
    /**
     * Releases the animation and drops the data. After this, setSequence, advanceFrame and draw
     * would throw on the null animation until a new one is set.
     */
    public void release() {
        if (this.animation != null) {
            this.animation.release();
            this.animation = null;
        }
        this.data = null;
    }
    
    /**
     * Converts the world position to screen coordinates by subtracting the camera origin. No
     * onScreen test is made here.
     */
    public void draw(final Graphics g, final int camX, final int camY) {
        final int screenX = this.x - camX;
        final int screenY = this.y - camY;
        this.animation.draw(g, screenX, screenY, this.mirrored, this.flipped, this.frameValue);
    }
    
    /**
     * Moves by one velocity step, then tests the hitbox against the view: left and right edges
     * against cameraX to cameraX + 176, and top and bottom edges against cameraY to cameraY + 220,
     * edges included. With cameraX 0, a sprite at x 180 with hitLeft -10 has its left edge at 170
     * and counts as on screen.
     */
    public void applyVelocity() {
        this.x += this.velX;
        this.y += this.velY;
        this.onScreen = (this.x + this.hitRight >= GameCanvas.cameraX && this.x + this.hitLeft <= GameCanvas.cameraX + 176 && this.y + this.hitBottom >= GameCanvas.cameraY && this.y + this.hitTop <= GameCanvas.cameraY + 220);
    }
    
    /**
     * Routes the per-tick update by type. Types missing from the switch, such as 3 and 36, get no
     * update here.
     */
    public void updateByType() {
        switch (this.type) {
            case 19: {
                this.updatePlayer();
                break;
            }
            case 35: {
                this.updateIdle();
                break;
            }
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
            case 38:
            case 39: {
                this.updateObject();
                break;
            }
        }
    }
    
    /**
     * Runs in a fixed order: the first switch applies gravity and ends timed rows, x is clamped,
     * the second switch reads input, and then the hitbox, hurt timer, fall-out check and level
     * unlocks are updated. Gravity adds 3 per tick, so a vertical speed of -15 lands exactly on 0
     * after five ticks, which is what the velY == 0 test in state 5 catches.
     */
    public void updatePlayer() {
        switch (Sprite.state) {
            // Knockback: gravity is added until velY reaches 15, which it does from -9 in steps of
            // 3. When the hurt row ends on the ground, the player returns to row 0 in state 7 if
            // that row was playing before the hit, and to idle otherwise. If the row ends in the
            // air, the player falls in state 5.
            case 2: {
                if (!Sprite.grounded && this.velY < 15) {
                    this.velY += 3;
                }
                if (this.animDone) {
                    if (Sprite.grounded) {
                        if (this.prevSequence != 0) {
                            this.setSequence(2, false);
                            Sprite.state = 0;
                        }
                        else {
                            this.setSequence(0, false);
                            Sprite.state = 7;
                        }
                        break;
                    }
                    this.setSequence(7, false);
                    Sprite.state = 5;
                    break;
                }
                break;
            }
            // Final fall: gravity with no ground checks, capped at 18, so the -18 hop set when
            // this state starts rises and then drops.
            case 3: {
                if (this.velY < 18) {
                    this.velY += 3;
                }
                break;
            }
            // A dash ends when its row finishes, going to idle or to the air depending on
            // grounded.
            case 4: {
                if (this.animDone && Sprite.grounded) {
                    Sprite.state = 0;
                    this.velX = 0;
                    this.setSequence(2, false);
                    break;
                }
                if (this.animDone && !Sprite.grounded) {
                    Sprite.state = 5;
                    this.velX = 0;
                    this.setSequence(7, false);
                    break;
                }
                break;
            }
            // In the air. Gravity is skipped during row 9, which is set on landing, and during row
            // 6, which is set when a charge is released.
            case 5: {
                if (this.velY < 15 && this.sequence != 9 && this.sequence != 6) {
                    this.velY += 3;
                }
                if (this.sequence == 6 && this.animDone) {
                    this.setSequence(8, false);
                    if (Sprite.straightJump) {
                        this.velX = 0;
                    }
                    else {
                        this.velX = (this.mirrored ? 6 : -6);
                    }
                    // A charge of at least 7 ticks gives the higher jump: -18 instead of -15. A
                    // charge started with Up (straightJump) jumps straight up; the others jump
                    // sideways, at 6 toward positive x when mirrored.
                    this.velY = ((Sprite.chargeTicks < 7) ? -15 : -18);
                    Sprite.chargeTicks = 0;
                    Sprite.grounded = false;
                    break;
                }
                if (this.sequence == 9 && this.animDone) {
                    Sprite.state = 0;
                    // Landing re-arms canDash, which allows one dash (state 4) per time in the air.
                    Sprite.canDash = true;
                    this.velX = 0;
                    this.velY = 0;
                    this.setSequence(2, false);
                    break;
                }
                // Gravity in steps of 3 from -15 or -18 brings velY to exactly 0 at the top of the
                // jump, which switches to the falling row 7 where steering is allowed.
                if (this.sequence == 8 && this.velY == 0) {
                    this.setSequence(7, false);
                    break;
                }
                break;
            }
            // Goal reached: the player is frozen until row 11 ends, and then GameCanvas is told
            // the level was won.
            case 8: {
                this.velX = 0;
                this.velY = 0;
                if (this.animDone) {
                    GameCanvas.setState(9);
                    GameCanvas.won = true;
                    break;
                }
                break;
            }
        }
        // Keeps the player's x between 12 and 164. This runs each tick after the state handling
        // and before the input handling.
        if (this.x < 12) {
            this.x = 12;
        }
        else if (this.x > 164) {
            this.x = 164;
        }
        switch (Sprite.state) {
            case 4: {
                // A dash (state 4) lasts only while key 7 or 9 is held; releasing both ends it
                // early.
                if (!GameCanvas.dashLeftActive() && !GameCanvas.dashRightActive()) {
                    if (Sprite.grounded) {
                        Sprite.state = 0;
                        this.velX = 0;
                        this.setSequence(2, false);
                        break;
                    }
                    Sprite.state = 5;
                    this.velX = 0;
                    this.setSequence(7, false);
                    break;
                }
                break;
            }
            case 1:
            // Inputs are checked in a fixed order and the first match wins: left, right, input 16,
            // then the charge inputs 1, 128 and 2, then the dash inputs 32 and 8. A charge started
            // with 128 faces unmirrored, and one started with 2 faces mirrored. If no input is
            // pressed or held the player goes idle. If only other inputs are active, state and
            // velocity stay as they are.
            case 0: {
                // The player is mirrored while moving toward positive x. Left input moves by -6 and
                // right by +6.
                if (GameCanvas.leftActive()) {
                    Sprite.state = 1;
                    this.velX = -6;
                    this.mirrored = false;
                    this.setSequence(1, false);
                    break;
                }
                if (GameCanvas.rightActive()) {
                    Sprite.state = 1;
                    this.velX = 6;
                    this.mirrored = true;
                    this.setSequence(1, false);
                    break;
                }
                if (GameCanvas.isPressed(16) || GameCanvas.isHeld(16)) {
                    Sprite.state = 7;
                    this.velX = 0;
                    this.setSequence(0, false);
                    break;
                }
                if (GameCanvas.isPressed(1)) {
                    Sprite.state = 6;
                    this.velX = 0;
                    this.setSequence(10, false);
                    Sprite.chargeTicks = 0;
                    Sprite.straightJump = true;
                    break;
                }
                if (GameCanvas.isPressed(128)) {
                    Sprite.state = 6;
                    this.velX = 0;
                    this.mirrored = false;
                    this.setSequence(10, false);
                    Sprite.chargeTicks = 0;
                    Sprite.straightJump = false;
                    break;
                }
                if (GameCanvas.isPressed(2)) {
                    Sprite.state = 6;
                    this.velX = 0;
                    this.mirrored = true;
                    this.setSequence(10, false);
                    Sprite.chargeTicks = 0;
                    Sprite.straightJump = false;
                    break;
                }
                if (GameCanvas.isPressed(32)) {
                    Sprite.state = 4;
                    this.velX = -9;
                    this.mirrored = false;
                    this.setSequence(5, false);
                    break;
                }
                if (GameCanvas.isPressed(8)) {
                    Sprite.state = 4;
                    this.velX = 9;
                    this.mirrored = true;
                    this.setSequence(5, false);
                    break;
                }
                if (!GameCanvas.anyPressed() && !GameCanvas.anyHeld()) {
                    this.velX = 0;
                    this.setSequence(2, false);
                    Sprite.state = 0;
                    break;
                }
                break;
            }
            case 5: {
                // Row 7, falling: left and right steer the player and take priority over an air
                // dash, and with no input the sideways speed drops to 0. A dash needs canDash and
                // uses it up.
                if (this.sequence == 7) {
                    if (GameCanvas.leftActive()) {
                        this.velX = -6;
                        break;
                    }
                    if (GameCanvas.rightActive()) {
                        this.velX = 6;
                        break;
                    }
                    if (!GameCanvas.anyPressed() && !GameCanvas.anyHeld()) {
                        this.velX = 0;
                        break;
                    }
                    if (GameCanvas.isPressed(32) && Sprite.canDash) {
                        this.velY = 0;
                        this.velX = -9;
                        this.mirrored = false;
                        this.setSequence(5, false);
                        Sprite.state = 4;
                        Sprite.canDash = false;
                    }
                    else if (GameCanvas.isPressed(8) && Sprite.canDash) {
                        this.velY = 0;
                        this.velX = 9;
                        this.mirrored = true;
                        this.setSequence(5, false);
                        Sprite.state = 4;
                        Sprite.canDash = false;
                    }
                    break;
                }
                // Row 8, rising: only an air dash is possible, with no steering.
                if (this.sequence == 8) {
                    if (GameCanvas.isPressed(32) && Sprite.canDash) {
                        this.velY = 0;
                        this.velX = -9;
                        this.mirrored = false;
                        this.setSequence(5, false);
                        Sprite.state = 4;
                        Sprite.canDash = false;
                        break;
                    }
                    if (GameCanvas.isPressed(8) && Sprite.canDash) {
                        this.velY = 0;
                        this.velX = 9;
                        this.mirrored = true;
                        this.setSequence(5, false);
                        Sprite.state = 4;
                        Sprite.canDash = false;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 6: {
                // While any charge key is held, chargeTicks counts up to a cap of 50. At launch,
                // only whether it reached 7 matters.
                if (GameCanvas.isHeld(128) || GameCanvas.isHeld(2) || GameCanvas.isHeld(1)) {
                    if (Sprite.chargeTicks < 50) {
                        ++Sprite.chargeTicks;
                        break;
                    }
                    break;
                }
                else if (Sprite.straightJump && !GameCanvas.isPressed(1) && !GameCanvas.isHeld(1)) {
                    Sprite.state = 5;
                    this.setSequence(6, false);
                    break;
                }
                else if (!Sprite.straightJump && ((!this.mirrored && !GameCanvas.isPressed(128) && !GameCanvas.isHeld(128)) || (this.mirrored && !GameCanvas.isPressed(2) && !GameCanvas.isHeld(2)))) {
                    Sprite.state = 5;
                    this.setSequence(6, false);
                    break;
                }
                break;
            }
            // Holding row 0 on input 16: a dash input leaves this state, and releasing 16 returns
            // the player to idle.
            case 7: {
                if (GameCanvas.isPressed(32)) {
                    Sprite.state = 4;
                    this.velX = -9;
                    this.mirrored = false;
                    this.setSequence(5, false);
                    break;
                }
                if (GameCanvas.isPressed(8)) {
                    Sprite.state = 4;
                    this.velX = 9;
                    this.mirrored = true;
                    this.setSequence(5, false);
                    break;
                }
                if (!GameCanvas.isPressed(16) && !GameCanvas.isHeld(16)) {
                    Sprite.state = 0;
                    this.velX = 0;
                    this.setSequence(2, false);
                    break;
                }
                break;
            }
        }
        // In rows 0, 4, 5 and 10 the player uses the reduced box, whose top offset is halved, so
        // it collides and is hit as a shorter shape.
        if (this.sequence == 0 || this.sequence == 5 || this.sequence == 10 || this.sequence == 4) {
            this.hitLeft = Sprite.defaultHitLeft;
            this.hitTop = Sprite.defaultHitTop;
            this.hitRight = Sprite.defaultHitRight;
            this.hitBottom = Sprite.defaultHitBottom;
        }
        else {
            this.hitLeft = Sprite.playerHitLeft;
            this.hitTop = Sprite.playerHitTop;
            this.hitRight = Sprite.playerHitRight;
            this.hitBottom = Sprite.playerHitBottom;
        }
        // Invulnerability lasts 40 ticks from the hit. The damage code zeroes hurtTimer when a hit
        // lands.
        if (Sprite.hurt) {
            ++Sprite.hurtTimer;
            if (Sprite.hurtTimer == 40) {
                Sprite.hurtTimer = 0;
                Sprite.hurt = false;
            }
        }
        // The player is lost when it falls more than 25 below the bottom of the 220-tall view, or
        // when lives run out. It then gets row 3, a -18 hop and state 3. With cameraY 100 the
        // limit is y 345. Once the player is in state 3, passing that limit again ends the level
        // as lost.
        if ((Sprite.player.y <= GameCanvas.cameraY + 220 + 25 && Sprite.lives > 0) || Sprite.state == 3) {
            if (Sprite.player.y > GameCanvas.cameraY + 220 + 25 && Sprite.state == 3) {
                GameCanvas.setState(9);
                GameCanvas.won = false;
            }
        }
        else {
            this.setSequence(3, false);
            this.velX = 0;
            this.velY = -18;
            Sprite.state = 3;
        }
        // Once per level, the switch is turned on when the level's goal is met. Levels 1 to 4 need
        // eventCount to equal a set number, and level 5 needs at least 16 in each of the five gem
        // counts. The switch chosen is the first in switches whose row matches the level. If none
        // matches, switchDone stays false and the check repeats.
        if (!Sprite.switchDone) {
            switch (GameCanvas.level) {
                case 1: {
                    if (Sprite.eventCount == 27) {
                        for (int i = 0; i < Sprite.switches.length; ++i) {
                            if (Sprite.switches[i].sequence == 2) {
                                Sprite.switches[i].active = true;
                                Sprite.switchDone = true;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    if (Sprite.eventCount == 18) {
                        for (int i = 0; i < Sprite.switches.length; ++i) {
                            if (Sprite.switches[i].sequence == 4) {
                                Sprite.switches[i].active = true;
                                Sprite.switchDone = true;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    if (Sprite.eventCount == 16) {
                        for (int i = 0; i < Sprite.switches.length; ++i) {
                            if (Sprite.switches[i].sequence == 11) {
                                Sprite.switches[i].active = true;
                                Sprite.switchDone = true;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    if (Sprite.eventCount == 25) {
                        for (int i = 0; i < Sprite.switches.length; ++i) {
                            if (Sprite.switches[i].sequence == 12) {
                                Sprite.switches[i].active = true;
                                Sprite.switchDone = true;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 5: {
                    if (GameCanvas.gemCounts[0] >= 16 && GameCanvas.gemCounts[1] >= 16 && GameCanvas.gemCounts[2] >= 16 && GameCanvas.gemCounts[3] >= 16 && GameCanvas.gemCounts[4] >= 16) {
                        for (int i = 0; i < Sprite.switches.length; ++i) {
                            if (Sprite.switches[i].sequence == 13) {
                                Sprite.switches[i].active = true;
                                Sprite.switchDone = true;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
            }
        }
        // The loop walks skillUnlocked from index 0 and stops at the first false entry. maxLevel
        // therefore becomes 6 only when every entry up to index length - 3 is true; the last two
        // entries are not needed.
        if (!Sprite.doorDone) {
            for (int j = 0; j < GameCanvas.skillUnlocked.length && GameCanvas.skillUnlocked[j]; ++j) {
                if (j == GameCanvas.skillUnlocked.length - 3) {
                    GameCanvas.maxLevel = 6;
                    Sprite.doorDone = true;
                }
            }
        }
    }
    
    public void updateObject() {
        switch (this.type) {
            // Plain platforms: the player can only land on them and walk off.
            case 0:
            case 5:
            case 8:
            case 12:
            case 17:
            case 38: {
                this.resolveStanding();
                break;
            }
            // Solid blocks: the checks cover a bump from below or a push under them, side walls,
            // and landing on top.
            case 1:
            case 4:
            case 9:
            case 13:
            case 18: {
                this.resolveVertical();
                this.resolveHorizontal();
                this.resolveStanding();
                break;
            }
            // Moving platforms. The player standing on one is carried before followPath runs, so
            // the carry uses the velocity from the previous tick's path step. In still rows the
            // platform's speed replaces the player's own; in rows 1 and 5 the platform's velX is
            // added to it.
            case 2:
            case 6:
            case 10:
            case 14:
            case 16:
            case 39: {
                if (Sprite.grounded && this.attached && (Sprite.player.sequence == 2 || Sprite.player.sequence == 0 || Sprite.player.sequence == 9 || Sprite.player.sequence == 10 || Sprite.player.sequence == 6)) {
                    Sprite.player.velX = this.velX;
                    Sprite.player.velY = this.velY;
                }
                else if (Sprite.grounded && this.attached && (Sprite.player.sequence == 1 || Sprite.player.sequence == 5)) {
                    Sprite.player.velX += this.velX;
                    Sprite.player.velY = this.velY;
                }
                this.resolveStanding();
                this.followPath();
                break;
            }
            // Crumbling platforms are solid only before row 2, and only while their y is greater
            // than the player's. Standing on one sets triggered. 5 ticks later it plays row 1, and
            // at 5 + data[0] ticks it plays row 2, dropping any player still on it into the air.
            // When row 2 ends, the timer resets and the platform is deactivated. With data[0] 20,
            // row 1 starts at tick 5 and the drop comes at tick 25.
            case 7:
            case 11:
            case 15: {
                if (this.sequence != 2 && this.y > Sprite.player.y) {
                    this.resolveStanding();
                }
                if (this.triggered) {
                    ++this.stateTimer;
                    if (this.stateTimer == 5) {
                        this.setSequence(1, false);
                        break;
                    }
                    if (this.stateTimer == 5 + this.data[0]) {
                        this.setSequence(2, false);
                        if (Sprite.grounded && this.attached) {
                            Sprite.player.setSequence(7, false);
                            this.attached = false;
                            Sprite.grounded = false;
                            Sprite.state = 5;
                            Sprite.player.velX = 0;
                        }
                        break;
                    }
                    if (this.sequence == 2 && this.animDone) {
                        this.stateTimer = 0;
                        this.active = false;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            // Pinned to the bottom edge of the view every tick and damages on contact.
            case 37: {
                this.y = GameCanvas.cameraY + 220;
                this.checkHitPlayer();
                break;
            }
            // Waits at y -100 until the timer reaches data[0]. It then starts at the view bottom
            // under the player's x with velY data[1], which changes by data[2] each tick, and
            // plays row 1 when velY equals 0. The cycle restarts once velY exceeds -data[1]. With
            // data {60, -20, 1}, it launches at tick 60, turns at velY 0 after 20 ticks, and
            // resets when velY reaches 21.
            case 31: {
                ++this.stateTimer;
                if (this.stateTimer < this.data[0]) {
                    this.y = -100;
                    this.velY = 0;
                }
                else if (this.stateTimer == this.data[0]) {
                    this.setSequence(0, false);
                    this.x = Sprite.player.x;
                    this.y = GameCanvas.cameraY + 220;
                    this.velY = this.data[1];
                }
                else {
                    this.velY += this.data[2];
                    if (this.velY == 0) {
                        this.setSequence(1, false);
                    }
                    if (this.velY > -this.data[1]) {
                        this.stateTimer = 0;
                    }
                }
                this.checkHitPlayer();
                break;
            }
            // Appears at (88, cameraY + 110) when the timer reaches data[0] and records the
            // player's x. After row 0 it jumps to that x and plays row 1, the only row that
            // damages, and then plays row 2 while the timer restarts. Each setSequence clears
            // animDone, so only one of these steps can happen per tick.
            case 34: {
                ++this.stateTimer;
                if (this.stateTimer == this.data[0]) {
                    this.x = 88;
                    this.y = GameCanvas.cameraY + 110;
                    this.setSequence(0, false);
                    this.targetX = Sprite.player.x;
                }
                if (this.animDone && this.sequence == 0) {
                    this.x = this.targetX;
                    this.y = GameCanvas.cameraY + 110;
                    this.setSequence(1, false);
                }
                if (this.animDone && this.sequence == 1) {
                    this.setSequence(2, false);
                    this.stateTimer = 0;
                }
                this.checkHitPlayer();
                break;
            }
            // Sweeping arc pinned to the view bottom. After data[0] ticks it plays row 1. While
            // that row runs, idx = stateTimer - data[0]: each tick adds two points for idx 0 to 9
            // and removes two for idx 10 to 19, so the arc grows and then retracts. When row 1
            // ends, the timer restarts in row 0.
            case 33: {
                ++this.stateTimer;
                this.y = GameCanvas.cameraY + 220;
                if (this.stateTimer < this.data[0]) {
                    break;
                }
                if (this.stateTimer == this.data[0]) {
                    this.setSequence(1, false);
                }
                if (this.animDone && this.sequence == 1) {
                    this.stateTimer = 0;
                    this.setSequence(0, false);
                }
                else if (!this.animDone && this.sequence == 1) {
                    // The points lie on a circle of radius 88 around (88, view bottom), at angle
                    // steps 2idx and 2idx + 1 of the 36-step sine. For idx 0 the first point has
                    // cosine 256, so x = 88 + (88 * 256 >> 8) = 176, on the bottom edge. The
                    // multiply binds tighter than the shift, so the product is what gets scaled
                    // back by 256.
                    final int idx = this.stateTimer - this.data[0];
                    if (idx < 10) {
                        Sprite.slashPoints[idx * 2][0] = 88 + (88 * cosine(idx * 2) >> 8);
                        Sprite.slashPoints[idx * 2][1] = GameCanvas.cameraY + 220 - (88 * sine(idx * 2) >> 8);
                        Sprite.slashPoints[idx * 2 + 1][0] = 88 + (88 * cosine(idx * 2 + 1) >> 8);
                        Sprite.slashPoints[idx * 2 + 1][1] = GameCanvas.cameraY + 220 - (88 * sine(idx * 2 + 1) >> 8);
                    }
                    else if (idx < 20) {
                        // Subtraction binds tighter than the shift, so idx - 10 << 1 is (idx - 10)
                        // * 2. For idx 12 this clears slots 4 and 5, the ones filled at idx 2.
                        Sprite.slashPoints[idx - 10 << 1][0] = -1000;
                        Sprite.slashPoints[idx - 10 << 1][1] = -1000;
                        Sprite.slashPoints[(idx - 10 << 1) + 1][0] = -1000;
                        Sprite.slashPoints[(idx - 10 << 1) + 1][1] = -1000;
                    }
                    // Each live point is a 24 by 24 box. The first one touching the player causes
                    // a hit that knocks the player away from that point, and the break leaves only
                    // this loop.
                    for (int s = 0; s < Sprite.slashPoints.length; ++s) {
                        if (Sprite.slashPoints[s][0] != -1000) {
                            final int sLeft = Sprite.slashPoints[s][0] - 12;
                            final int sRight = Sprite.slashPoints[s][0] + 12;
                            final int sTop = Sprite.slashPoints[s][1] - 12;
                            final int sBottom = Sprite.slashPoints[s][1] + 12;
                            if (rectsOverlap(Sprite.player.x + Sprite.player.hitLeft, Sprite.player.x + Sprite.player.hitRight, Sprite.player.y + Sprite.player.hitTop, Sprite.player.y + Sprite.player.hitBottom, sLeft, sRight, sTop, sBottom) && Sprite.player.sequence != 4 && Sprite.player.sequence != 3 && !Sprite.hurt) {
                                Sprite.player.setSequence(4, false);
                                Sprite.grounded = false;
                                if (Sprite.slashPoints[s][0] > Sprite.player.x) {
                                    Sprite.player.velX = -3;
                                }
                                else {
                                    Sprite.player.velX = 3;
                                }
                                Sprite.player.velY = -9;
                                --Sprite.lives;
                                Sprite.hurt = true;
                                Sprite.state = 2;
                                break;
                            }
                        }
                    }
                    break;
                }
                break;
            }
            // Homing hazard. It triggers when the player's y is less than startY + 110 and the
            // player is not in state 5, and it records the player's position. Each tick it sets
            // its speed to the remaining distance over the remaining ticks plus one, closing in
            // over data[0] ticks. After that it keeps its last speed and is deactivated once off
            // screen. With data[0] 10 and the target 100 to the right, the first tick gives velX
            // 100 / 10 = 10.
            case 29: {
                if (!this.triggered && Sprite.player.y < this.startY + 110 && Sprite.state != 5) {
                    this.triggered = true;
                    this.targetX = Sprite.player.x;
                    this.targetY = Sprite.player.y;
                    this.setSequence(0, false);
                    break;
                }
                if (this.triggered) {
                    ++this.stateTimer;
                    final int dx = this.targetX - this.x;
                    final int dy = this.targetY - this.y;
                    if (this.data[0] - this.stateTimer > 0) {
                        this.velX = dx / (this.data[0] - this.stateTimer + 1);
                        this.velY = dy / (this.data[0] - this.stateTimer + 1);
                    }
                    else if (!this.onScreen) {
                        this.active = false;
                    }
                    this.checkHitPlayer();
                    break;
                }
                break;
            }
            // Drops toward the player's height. On trigger, velY = (player.y - startY) / data[0],
            // covering the distance in about data[0] ticks: startY 100, player y 180 and data[0] 8
            // give 10. It then stops and plays rows 1 and 2, damaging only in row 2. After that it
            // falls at 10 in row 0 until it leaves the view and is deactivated.
            case 27: {
                if (!this.triggered && Sprite.player.y < this.startY + 110 && Sprite.state != 5) {
                    this.triggered = true;
                    this.velY = (Sprite.player.y - this.startY) / this.data[0];
                    this.stateTimer = 0;
                    break;
                }
                if (this.triggered) {
                    ++this.stateTimer;
                    if (this.stateTimer == this.data[0]) {
                        this.setSequence(1, false);
                        this.velY = 0;
                    }
                    else if (this.animDone && this.sequence == 1) {
                        this.setSequence(2, false);
                        this.velY = 0;
                    }
                    else if (this.animDone && this.sequence == 2) {
                        this.setSequence(0, false);
                        this.velY = 10;
                        this.triggered = true;
                    }
                    else if (this.sequence == 0 && !this.onScreen) {
                        this.active = false;
                    }
                    this.checkHitPlayer();
                    break;
                }
                break;
            }
            // Triggered while the player's y is within 110 of startY in either direction. After
            // data[1] ticks it moves at data[0] per tick. Once it is off screen and past data[1] +
            // 25 ticks, it returns to startY and the timer restarts. triggered is never cleared
            // here, so the cycle repeats.
            case 21: {
                if (Sprite.player.y < this.startY + 110 && Sprite.player.y > this.startY - 110) {
                    this.triggered = true;
                }
                if (this.triggered) {
                    ++this.stateTimer;
                    if (this.stateTimer < this.data[1]) {
                        this.velY = 0;
                    }
                    else {
                        this.velY = this.data[0];
                        if (!this.onScreen && this.stateTimer > this.data[1] + 25) {
                            this.y = this.startY;
                            this.velY = 0;
                            this.stateTimer = 0;
                        }
                    }
                    this.checkHitPlayer();
                    break;
                }
                break;
            }
            // Path followers that damage on contact.
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 30: {
                this.followPath();
                this.checkHitPlayer();
                break;
            }
            // Timed attacker. With data[2] 0 it cycles from the start; otherwise it starts only
            // after the player first touches it. Row 1, the damaging row, starts at data[0], and
            // row 0 returns at data[0] + data[1]. With data {30, 20, 0}, row 1 starts at tick 30
            // and the cycle resets at tick 50.
            case 20:
            case 32: {
                if (this.triggered || this.data[2] == 0) {
                    ++this.stateTimer;
                    if (this.stateTimer == this.data[0]) {
                        this.setSequence(1, false);
                    }
                    else if (this.stateTimer == this.data[0] + this.data[1]) {
                        this.setSequence(0, false);
                        this.stateTimer = 0;
                    }
                }
                this.checkHitPlayer();
                break;
            }
        }
    }
    
    /**
     * Switches do nothing on their own; touching them is handled in checkHitPlayer.
     */
    public void updateIdle() {
        this.checkHitPlayer();
    }
    
    /**
     * Moves along a two-segment path stored as data {dx0, dy0, dx1, dy1, speed}, switching between
     * the two segments. A segment lasts its x component divided by the speed, in ticks, or its y
     * component when x is 0. The sign picks the direction, and each nonzero component sets that
     * velocity to plus or minus the speed; a zero component leaves that velocity unchanged. The
     * speed's own sign is ignored. With {60, 0, -60, 0, 3}, the sprite moves at +3 for 20 ticks
     * and then at -3 for 20 ticks.
     */
    public void followPath() {
        if (this.data == null || this.data.length != 5) {
            return;
        }
        int velDivisor;
        final int abs = velDivisor = Math.abs(this.data[4]);
        if (this.data[this.pathIndex * 2] != 0) {
            velDivisor = this.data[this.pathIndex * 2] / abs;
        }
        else {
            velDivisor = this.data[this.pathIndex * 2 + 1] / abs;
        }
        // Both branches set the same velocities; they differ only in turning the tick count into a
        // positive number.
        final int tickAdvance;
        if (velDivisor > 0) {
            if (this.data[this.pathIndex * 2] > 0) {
                this.velX = abs;
                // Types 23, 25, 26 and 28 face the other way: they are mirrored when they move
                // right.
                switch (this.type) {
                    case 23:
                    case 25:
                    case 26:
                    case 28: {
                        this.mirrored = true;
                        break;
                    }
                    default: {
                        this.mirrored = false;
                        break;
                    }
                }
            }
            else if (this.data[this.pathIndex * 2] < 0) {
                this.velX = -abs;
                this.mirrored = false;
            }
            if (this.data[this.pathIndex * 2 + 1] > 0) {
                this.velY = abs;
            }
            else if (this.data[this.pathIndex * 2 + 1] < 0) {
                this.velY = -abs;
            }
            tickAdvance = velDivisor;
        }
        else {
            if (this.data[this.pathIndex * 2] < 0) {
                this.velX = -abs;
                this.mirrored = false;
            }
            else if (this.data[this.pathIndex * 2] > 0) {
                this.velX = abs;
                switch (this.type) {
                    case 23:
                    case 25:
                    case 26:
                    case 28: {
                        this.mirrored = true;
                        break;
                    }
                    default: {
                        this.mirrored = false;
                        break;
                    }
                }
            }
            if (this.data[this.pathIndex * 2 + 1] < 0) {
                this.velY = -abs;
            }
            else if (this.data[this.pathIndex * 2 + 1] > 0) {
                this.velY = abs;
            }
            tickAdvance = -velDivisor;
        }
        // Moves to the next segment after its tick count and wraps to segment 0 after the last.
        ++this.pathTick;
        if (this.pathTick == tickAdvance) {
            this.pathTick = 0;
            ++this.pathIndex;
        }
        if (this.pathIndex >= this.data.length / 2) {
            this.pathIndex = 0;
        }
    }
    
    /**
     * Side wall for solid blocks. While the player moves in rows 1, 4, 5 or 7 and is not standing
     * on this block, the player's box one velX step ahead is tested against this box one step
     * ahead. A player moving right from the left is placed flush against the left edge: with that
     * edge at 200 and hitRight 10, player.x becomes 190. Any overlap stops the player's sideways
     * speed, even when neither snap applies.
     */
    public void resolveHorizontal() {
        final int left = this.x + this.hitLeft + this.velX;
        final int right = this.x + this.hitRight + this.velX;
        final int top = this.y + this.hitTop + this.velY;
        final int bottom = this.y + this.hitBottom + this.velY;
        if (this.onScreen && (Sprite.player.sequence == 1 || Sprite.player.sequence == 4 || Sprite.player.sequence == 7 || Sprite.player.sequence == 5) && rectsOverlap(Sprite.player.x + Sprite.player.hitLeft + Sprite.player.velX, Sprite.player.x + Sprite.player.hitRight + Sprite.player.velX, Sprite.player.y + Sprite.player.hitTop, Sprite.player.y + Sprite.player.hitBottom, left, right, top, bottom) && !this.attached) {
            if (Sprite.player.velX > 0 && Sprite.player.x < this.x) {
                Sprite.player.x = left - Sprite.player.hitRight;
            }
            else if (Sprite.player.velX < 0 && Sprite.player.x > this.x) {
                Sprite.player.x = right - Sprite.player.hitLeft;
            }
            Sprite.player.velX = 0;
        }
    }
    
    /**
     * Landing on top. While the player falls or is hurt (rows 7 or 4) and is not grounded, it
     * lands when three things hold: its box one velY step down overlaps this box, it covers part
     * of the box horizontally, and its bottom is not yet below the box top. The player's bottom is
     * then placed on the box top, its velocities are zeroed, and this sprite becomes the one it
     * stands on.
     */
    public void resolveStanding() {
        final int left = this.x + this.hitLeft;
        final int right = this.x + this.hitRight;
        final int top = this.y + this.hitTop + this.velY;
        final int bottom = this.y + this.hitBottom + this.velY;
        if (this.onScreen && (Sprite.player.sequence == 7 || Sprite.player.sequence == 4) && !Sprite.grounded) {
            if (rectsOverlap(Sprite.player.x + Sprite.player.hitLeft, Sprite.player.x + Sprite.player.hitRight, Sprite.player.y + Sprite.player.hitTop, Sprite.player.y + Sprite.player.hitBottom + Sprite.player.velY, left, right, top, bottom) && ((Sprite.player.x + Sprite.player.hitRight >= left && Sprite.player.x + Sprite.player.hitRight < right) || (Sprite.player.x + Sprite.player.hitLeft <= right && Sprite.player.x + Sprite.player.hitLeft > left) || (Sprite.player.x + Sprite.player.hitLeft <= left && Sprite.player.x + Sprite.player.hitRight >= right)) && Sprite.player.y + Sprite.player.hitBottom <= this.y + this.hitTop) {
                // A hurt player keeps row 4, so state 2 still waits for the end of that row.
                if (Sprite.player.sequence != 4) {
                    Sprite.player.setSequence(9, false);
                }
                // Subtracting velY cancels the look-ahead, leaving the player's bottom at this
                // sprite's y + hitTop.
                Sprite.player.y = top - this.velY - Sprite.player.hitBottom;
                Sprite.player.velY = 0;
                Sprite.player.velX = 0;
                Sprite.grounded = true;
                this.attached = true;
                switch (this.type) {
                    case 7:
                    case 11:
                    case 15: {
                        this.triggered = true;
                        break;
                    }
                }
            }
        }
        else if (this.onScreen && this.attached) {
            // player.x > right - hitLeft means the player's left edge has passed the box's right
            // edge, and the other test is the mirror case, so the player falls only once it is
            // fully off.
            if (Sprite.player.x > right - Sprite.player.hitLeft || Sprite.player.x < left - Sprite.player.hitRight) {
                Sprite.player.setSequence(7, false);
                Sprite.state = 5;
                Sprite.grounded = false;
                this.attached = false;
            }
            if (Sprite.player.sequence == 8 || Sprite.player.sequence == 4) {
                Sprite.grounded = false;
                this.attached = false;
            }
        }
    }
    
    /**
     * Underside of a solid block. A player in row 4, 7 or 8, in the air, whose top one velY step
     * up would enter the block from below is stopped with its top at the block's bottom. Unless
     * hurt, the player then falls in state 5.
     */
    public void resolveVertical() {
        final int left = this.x + this.hitLeft + this.velX;
        final int right = this.x + this.hitRight + this.velX;
        final int top = this.y + this.hitTop + this.velY;
        final int bottom = this.y + this.hitBottom + this.velY;
        if (this.onScreen && (Sprite.player.sequence == 8 || Sprite.player.sequence == 7 || Sprite.player.sequence == 4) && !Sprite.grounded) {
            if (rectsOverlap(Sprite.player.x + Sprite.player.hitLeft + Sprite.player.velX, Sprite.player.x + Sprite.player.hitRight + Sprite.player.velX, Sprite.player.y + Sprite.player.hitTop + Sprite.player.velY, Sprite.player.y + Sprite.player.hitBottom, left, right, top, bottom) && ((Sprite.player.x + Sprite.player.hitRight >= left && Sprite.player.x + Sprite.player.hitRight < right) || (Sprite.player.x + Sprite.player.hitLeft <= right && Sprite.player.x + Sprite.player.hitLeft > left)) && Sprite.player.y + Sprite.player.hitTop >= bottom) {
                if (Sprite.player.sequence != 4) {
                    Sprite.player.setSequence(7, false);
                    Sprite.state = 5;
                }
                Sprite.player.y = bottom - Sprite.player.hitTop;
                Sprite.player.velY = 0;
                Sprite.player.velX = 0;
            }
        }
        else if ((this.onScreen && !this.attached && Sprite.grounded && Sprite.player.x + Sprite.player.hitLeft < right && Sprite.player.x + Sprite.player.hitRight > left && Sprite.player.sequence == 2) || Sprite.player.sequence == 1) {
            if (rectsOverlap(Sprite.player.x + Sprite.player.hitLeft, Sprite.player.x + Sprite.player.hitRight, Sprite.player.y + Sprite.player.hitTop, Sprite.player.y + Sprite.player.hitBottom, left, right, top, bottom)) {
                Sprite.player.setSequence(0, false);
                Sprite.player.velX = 0;
                Sprite.state = 7;
            }
        }
    }
    
    /**
     * Overlap of the current boxes, with no velocity step.
     */
    public boolean overlapsPlayer() {
        final int left = this.x + this.hitLeft;
        final int right = this.x + this.hitRight;
        final int top = this.y + this.hitTop;
        final int bottom = this.y + this.hitBottom;
        return rectsOverlap(Sprite.player.x + Sprite.player.hitLeft, Sprite.player.x + Sprite.player.hitRight, Sprite.player.y + Sprite.player.hitTop, Sprite.player.y + Sprite.player.hitBottom, left, right, top, bottom);
    }
    
    /**
     * Applies contact effects for sprites that are on screen. Every damage case skips a player
     * that is hurt, in row 3 or in row 4. A hit costs one life, starts 40 ticks of
     * invulnerability, knocks the player up at -9 and sideways at 3 away from the sprite, and sets
     * state 2.
     */
    public void checkHitPlayer() {
        if (!this.onScreen) {
            return;
        }
        switch (this.type) {
            case 20:
            case 32: {
                // Any contact triggers the cycle of types 20 and 32, but only contact during row 1
                // does damage.
                if (this.overlapsPlayer()) {
                    if (this.sequence == 1 && Sprite.player.sequence != 4 && Sprite.player.sequence != 3 && !Sprite.hurt) {
                        Sprite.player.setSequence(4, false);
                        Sprite.grounded = false;
                        Sprite.hurt = true;
                        Sprite.hurtTimer = 0;
                        if (this.x > Sprite.player.x) {
                            Sprite.player.velX = -3;
                        }
                        else {
                            Sprite.player.velX = 3;
                        }
                        Sprite.player.velY = -9;
                        --Sprite.lives;
                        Sprite.state = 2;
                    }
                    this.triggered = true;
                    break;
                }
                break;
            }
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 37: {
                if (this.overlapsPlayer() && Sprite.player.sequence != 4 && Sprite.player.sequence != 3 && !Sprite.hurt) {
                    Sprite.player.setSequence(4, false);
                    Sprite.grounded = false;
                    Sprite.hurt = true;
                    Sprite.hurtTimer = 0;
                    if (this.x > Sprite.player.x) {
                        Sprite.player.velX = -3;
                    }
                    else {
                        Sprite.player.velX = 3;
                    }
                    Sprite.player.velY = -9;
                    --Sprite.lives;
                    Sprite.state = 2;
                    break;
                }
                break;
            }
            // These damage only in row 2 and always push the player toward negative x.
            case 27:
            case 33: {
                if (this.overlapsPlayer() && Sprite.player.sequence != 4 && Sprite.player.sequence != 3 && this.sequence == 2 && !Sprite.hurt) {
                    Sprite.player.setSequence(4, false);
                    Sprite.grounded = false;
                    Sprite.hurt = true;
                    Sprite.hurtTimer = 0;
                    Sprite.player.velX = -3;
                    Sprite.player.velY = -9;
                    --Sprite.lives;
                    Sprite.state = 2;
                    break;
                }
                break;
            }
            // Damages only in row 1, the row it plays after moving to its target.
            case 34: {
                if (this.overlapsPlayer() && Sprite.player.sequence != 4 && Sprite.player.sequence != 3 && this.sequence == 1 && !Sprite.hurt) {
                    Sprite.player.setSequence(4, false);
                    Sprite.grounded = false;
                    Sprite.hurt = true;
                    Sprite.hurtTimer = 0;
                    if (this.x > Sprite.player.x) {
                        Sprite.player.velX = -3;
                    }
                    else {
                        Sprite.player.velX = 3;
                    }
                    Sprite.player.velY = -9;
                    --Sprite.lives;
                    Sprite.state = 2;
                    break;
                }
                break;
            }
            // Collecting a switch: its row chooses the effect. Row 0 adds a life, up to 5. Rows 1
            // to 13 unlock an entry, set its display sprite's timer to 30 and set fadingOut. Rows
            // 14 to 18 add one to a gem count, up to 16, and set the goal's row. Row 32 starts
            // goal state 8. A player in row 3 cannot collect.
            case 35: {
                if (this.overlapsPlayer() && Sprite.player.sequence != 3) {
                    switch (this.sequence) {
                        case 0: {
                            if (Sprite.lives < 5) {
                                ++Sprite.lives;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            GameCanvas.skillUnlocked[0] = true;
                            GameCanvas.skillSprite19.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 2: {
                            GameCanvas.skillUnlocked[1] = true;
                            GameCanvas.skillSprite20.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 3: {
                            GameCanvas.skillUnlocked[4] = true;
                            GameCanvas.skillSprite21.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 4: {
                            GameCanvas.skillUnlocked[8] = true;
                            GameCanvas.skillSprite22.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 5: {
                            GameCanvas.skillUnlocked[7] = true;
                            GameCanvas.skillSprite23.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 6: {
                            GameCanvas.skillUnlocked[3] = true;
                            GameCanvas.skillSprite24.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 7: {
                            GameCanvas.skillUnlocked[6] = true;
                            GameCanvas.skillSprite25.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 8: {
                            GameCanvas.skillUnlocked[2] = true;
                            GameCanvas.skillSprite26.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 9: {
                            GameCanvas.skillUnlocked[5] = true;
                            GameCanvas.skillSprite27.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 10: {
                            // Rows 10 and 11 each set one of entries 9 and 10 and clear the other,
                            // so after either pickup at most one of them is true.
                            GameCanvas.skillUnlocked[9] = true;
                            GameCanvas.skillUnlocked[10] = false;
                            GameCanvas.skillSprite28.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 11: {
                            GameCanvas.skillUnlocked[10] = true;
                            GameCanvas.skillUnlocked[9] = false;
                            GameCanvas.skillSprite29.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 12: {
                            GameCanvas.sparkUnlocked = true;
                            GameCanvas.sparkSprite.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 13: {
                            GameCanvas.shieldUnlocked = true;
                            GameCanvas.shieldSprite.stateTimer = 30;
                            GameCanvas.fadingOut = true;
                            break;
                        }
                        case 14: {
                            if (GameCanvas.gemCounts[3] < 16) {
                                final int[] gemCounts = GameCanvas.gemCounts;
                                final int n = 3;
                                ++gemCounts[n];
                            }
                            Sprite.goal.setSequence(5, false);
                            break;
                        }
                        case 15: {
                            if (GameCanvas.gemCounts[0] < 16) {
                                final int[] gemCounts2 = GameCanvas.gemCounts;
                                final int n2 = 0;
                                ++gemCounts2[n2];
                            }
                            Sprite.goal.setSequence(2, false);
                            break;
                        }
                        case 16: {
                            if (GameCanvas.gemCounts[2] < 16) {
                                final int[] gemCounts3 = GameCanvas.gemCounts;
                                final int n3 = 2;
                                ++gemCounts3[n3];
                            }
                            Sprite.goal.setSequence(4, false);
                            break;
                        }
                        case 17: {
                            if (GameCanvas.gemCounts[4] < 16) {
                                final int[] gemCounts4 = GameCanvas.gemCounts;
                                final int n4 = 4;
                                ++gemCounts4[n4];
                            }
                            Sprite.goal.setSequence(3, false);
                            break;
                        }
                        case 18: {
                            if (GameCanvas.gemCounts[1] < 16) {
                                final int[] gemCounts5 = GameCanvas.gemCounts;
                                final int n5 = 1;
                                ++gemCounts5[n5];
                            }
                            Sprite.goal.setSequence(1, false);
                            break;
                        }
                        case 32: {
                            Sprite.player.setSequence(11, false);
                            Sprite.state = 8;
                            Sprite.player.velX = 0;
                            Sprite.player.velY = 0;
                            break;
                        }
                    }
                    // After any effect the sprite is moved to (-100, -100) and deactivated.
                    // eventCount counts every pickup whatever its row, and the level 1 to 4 checks
                    // in updatePlayer compare against it.
                    this.x = -100;
                    this.y = -100;
                    this.active = false;
                    ++Sprite.eventCount;
                }
                break;
            }
        }
    }
    
    /**
     * The comparisons are strict, so boxes that only share an edge do not overlap: a right edge of
     * 10 and a left edge of 10 give false.
     */
    public static boolean rectsOverlap(final int aLeft, final int aRight, final int aTop, final int aBottom, final int bLeft, final int bRight, final int bTop, final int bBottom) {
        return aLeft < bRight && aRight > bLeft && aTop < bBottom && aBottom > bTop;
    }
    
    /**
     * Marks every slot empty. The array starts zero-filled, so until this runs each slot reads as
     * a live point at (0, 0).
     */
    public static void clearSlashes() {
        for (int i = 0; i < Sprite.slashPoints.length; ++i) {
            Sprite.slashPoints[i][0] = -1000;
            Sprite.slashPoints[i][1] = -1000;
        }
    }
    
    // Fixed-point sine (scale 256) with 36 steps per full turn.
    private static int sine(final int angle) {
        // angle % 36 removes whole turns. Each quarter reads the table forward or backward, and
        // the second half is negated. For sine(20), i is 20, in the third quarter, and the result
        // is -sineTable[2].
        final int i = angle % 36;
        if (i <= 9) {
            return Sprite.sineTable[i];
        }
        if (i <= 18) {
            return Sprite.sineTable[18 - i];
        }
        if (i <= 27) {
            return -Sprite.sineTable[i - 18];
        }
        return -Sprite.sineTable[36 - i];
    }
    
    /**
     * A quarter turn is 9 steps, so cosine(0) = sine(9) = sineTable[9].
     */
    private static int cosine(final int angle) {
        return sine(angle + 9);
    }
}
