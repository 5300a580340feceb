/*
 * Fixed-point particle engine. spawnBurst fills the shared static particles array with one
 * pattern, giving each particle a start point, velocity, life, palette, trail style, shape and
 * start delay. updatePhysics then moves and damps each particle every frame, and render draws it
 * as a square or heart image that shrinks as life runs out. A separate single particle, made by
 * spawnSingle, is steered toward a target by stepTowardTarget and drawn with a trail by
 * renderSparkle. Angles are integers in 5-degree steps, and sine and cosine return values scaled
 * by 256, so each product is divided by 256 once per trig factor.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Particle {
    
    public int x;
    public int y;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    /**
     * Frames left to live. updatePhysics or stepTowardTarget count it down, drawing shrinks as it
     * nears zero, and nothing is drawn once it is negative.
     */
    public int life;
    /**
     * Frames to wait before the particle moves or is drawn, which lets later groups of a burst
     * appear after the first.
     */
    public int delay;
    public int color;
    /**
     * Selects the trail renderSparkle draws: 0 is a streak behind the velocity, 1 a wave column.
     * spawnBurst also stores a per-pattern number here.
     */
    public int trailStyle;
    /**
     * 0 draws a square and 1 the heart image; any other value makes render draw nothing.
     */
    public int shape;
    /**
     * Values 0..4 select a palette in both paletteColor and render's fade path.
     */
    public int paletteIndex;
    
    // sin(index * 5 degrees) * 256 for the first quarter turn
    public static final int[] sineTable = new int[] {
        0,22,44,66,87,108,127,146,164,181,
        196,209,221,232,240,247,252,255,256
    };
    
    /**
     * Shared by every randomInRange call and seeded from the clock, so bursts differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());
    
    /**
     * When set, square particles keep their own color while large, then take a random palette
     * color each frame as they shrink, so they flicker.
     */
    public static boolean randomColors;
    public static boolean heartShapes;
    /**
     * The current burst; each spawnBurst call with a known type replaces the whole array.
     */
    public static Particle[] particles;
    /**
     * Replaced by a fresh object on each spawnSingle call.
     */
    public static Particle singleParticle;
    
    /**
     * End point that stepTowardTarget steers toward; only spawnSingle sets it.
     */
    public int targetX;
    public int targetY;
    /**
     * Start point of the steered particle. For trail style 1, originX drifts by velX each frame
     * and the sideways wave is added around it.
     */
    public int originX;
    public int originY;
    public int scale = 1;
    public int rotation = 0;
    /**
     * Life at spawn, kept so the wave phase can be worked out from how many frames have passed.
     */
    public int maxLifeRef;
    
    /**
     * Three-step fade palettes. render picks one by paletteIndex and uses entry 0 while the
     * particle is large, entry 1 at mid size and entry 2 at the end.
     */
    public static final int[] fireColors = {0xFF40D0, 0xFF634A, 0xFFBAAD};
    public static final int[] coolColors = {0x173CFF, 0x0AFFFF, 0x6AB5FF};
    public static final int[] greenColors = {0x008619, 0x5EDE32, 0xFFEB33};
    public static final int[] blueColors = {0x8132FF, 0xE05CFF, 0xFFC3FF};
    public static final int[] goldColors = {0xD53A00, 0xFFAD35, 0xFFF335};
    
    // angle in 5-degree steps, result scaled by 256
    public static int sine(int angle) {
        // 72 steps make a full turn. Reducing modulo 72 and lifting negatives keeps the index in
        // 0..71; for example, -5 becomes 67.
        angle %= 72;
        if (angle < 0) angle += 72;
        // The quarter table is mirrored: 19..36 read it backwards, and 37..54 and 55..71 are the
        // negated halves. For example, angle 30 returns sineTable[6] = 127 and angle 54 returns
        // -sineTable[18] = -256.
        if (angle <= 18) return sineTable[angle];
        if (angle <= 36) return sineTable[36 - angle];
        if (angle <= 54) return -sineTable[angle - 36];
        return -sineTable[72 - angle];
    }
    
    public static int cosine(int angle) {
        // Adding 18 steps is a 90-degree shift, so cosine(0) = sine(18) = sineTable[18] = 256.
        return sine(angle + 18);
    }
    
    public static int randomInRange(int min, int max) {
        // Equal bounds return without using the generator. Reversed bounds are swapped, so the
        // range is inclusive in either order.
        if (max == min) return min;
        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }
        // The result lies in min..max inclusive. For example, randomInRange(6, 9) takes a
        // non-negative value modulo 4 and adds 6.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }
    
    /**
     * Returns the first entry of the fade palette that render picks for the same index; indexes
     * outside 0..4 fall back to 0xFFFFFF.
     */
    public static int paletteColor(int index) {
        int color;
        switch (index) {
            case 0: color = 0x8132FF; break;
            case 1: color = 0x008619; break;
            case 2: color = 0x173CFF; break;
            case 3: color = 0xFF40D0; break;
            case 4: color = 0xD53A00; break;
            default: color = 0xFFFFFF;
        }
        return color;
    }
    
    /**
     * Sets every field updatePhysics and render use, but leaves targetX/Y, originX/Y and
     * maxLifeRef alone; only spawnSingle sets those.
     */
    public void initParticle(int x, int y, int velX, int velY, int accelX,
            int accelY, int life, int paletteIndex, int trailStyle, int shape,
            int delay) {
        this.x = x;
        this.y = y;
        this.velX = velX;
        this.velY = velY;
        this.accelX = accelX;
        this.accelY = accelY;
        this.life = life;
        this.paletteIndex = paletteIndex;
        // The color is derived once here, so changing paletteIndex later does not update it.
        this.color = paletteColor(paletteIndex);
        this.trailStyle = trailStyle;
        this.shape = shape;
        this.delay = delay;
    }
    
    /**
     * Builds a new particles array for the given pattern, with every particle sharing paletteIndex
     * and shape and starting at the given point or a fixed offset from it. A type outside 0..10
     * matches no case and leaves the previous array in place.
     */
    public static void spawnBurst(int type, int paletteIndex,
            int shape, int startX, int startY) {
        switch (type) {
        // 30 particles with random velocities in -30..30 on each axis, giving an uneven scatter.
        case 0:
            particles = new Particle[30];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                particles[i].initParticle(
                        startX, startY,
                        randomInRange(-30, 30),
                        randomInRange(-30, 30),
                        0, 0,
                        randomInRange(6, 9),
                        paletteIndex,
                        0,
                        shape, 0);
            }
            break;
        // Three rings of 24 particles. The angle i*3 moves 15 degrees per particle and wraps after
        // 24, and each ring is turned one more 5-degree step, with speeds of 20, 18 and 16 and
        // shorter lives. For example, at i = 6, cosine(18) = 0 and sine(18) = 256, so the velocity
        // is (0, 20).
        case 1:
            particles = new Particle[72];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                if (i < 24) {
                    particles[i].initParticle(
                            startX, startY,
                            20 * cosine(i * 3) / 256,
                            20 * sine(i * 3) / 256,
                            0, 0,
                            randomInRange(11, 13),
                            paletteIndex,
                            1,
                            shape, 0);
                } else if (i < 48) {
                    particles[i].initParticle(
                            startX, startY,
                            18 * cosine(i * 3 + 1) / 256,
                            18 * sine(i * 3 + 1) / 256,
                            0, 0,
                            randomInRange(9, 11),
                            paletteIndex,
                            1,
                            shape, 0);
                } else {
                    particles[i].initParticle(
                            startX, startY,
                            16 * cosine(i * 3 + 2) / 256,
                            16 * sine(i * 3 + 2) / 256,
                            0, 0,
                            randomInRange(7, 9),
                            paletteIndex,
                            1,
                            shape, 0);
                }
            }
            break;
        // Six rings of 12 particles. The angle i*6 moves 30 degrees per particle, speeds fall from
        // 32 to 12 in steps of 4, and each ring is rotated one more 5-degree step than the last.
        case 2:
            particles = new Particle[72];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                if (i < 12) {
                    particles[i].initParticle(
                            startX, startY,
                            32 * cosine(i * 6) / 256,
                            32 * sine(i * 6) / 256,
                            0, 0,
                            randomInRange(11, 12),
                            paletteIndex,
                            2,
                            shape, 0);
                } else if (i < 24) {
                    particles[i].initParticle(
                            startX, startY,
                            28 * cosine(i * 6 + 1) / 256,
                            28 * sine(i * 6 + 1) / 256,
                            0, 0,
                            randomInRange(11, 12),
                            paletteIndex,
                            2,
                            shape, 0);
                } else if (i < 36) {
                    particles[i].initParticle(
                            startX, startY,
                            24 * cosine(i * 6 + 2) / 256,
                            24 * sine(i * 6 + 2) / 256,
                            0, 0,
                            randomInRange(9, 11),
                            paletteIndex,
                            2,
                            shape, 0);
                } else if (i < 48) {
                    particles[i].initParticle(
                            startX, startY,
                            20 * cosine(i * 6 + 3) / 256,
                            20 * sine(i * 6 + 3) / 256,
                            0, 0,
                            randomInRange(9, 11),
                            paletteIndex,
                            2,
                            shape, 0);
                } else if (i < 60) {
                    particles[i].initParticle(
                            startX, startY,
                            16 * cosine(i * 6 + 4) / 256,
                            16 * sine(i * 6 + 4) / 256,
                            0, 0,
                            randomInRange(7, 9),
                            paletteIndex,
                            2,
                            shape, 0);
                } else {
                    particles[i].initParticle(
                            startX, startY,
                            12 * cosine(i * 6 + 5) / 256,
                            12 * sine(i * 6 + 5) / 256,
                            0, 0,
                            randomInRange(7, 9),
                            paletteIndex,
                            2,
                            shape, 0);
                }
            }
            break;
        // One particle per 5-degree step. Adding the triple-angle term to each axis makes speed
        // vary as the terms reinforce or cancel: at i = 0 both cosines are 256, giving 16*512/256
        // = 32; at i = 18 the sines are 256 and -256, giving 0.
        case 3:
            particles = new Particle[72];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                particles[i].initParticle(
                        startX, startY,
                        16 * (cosine(i) + cosine(3 * i)) / 256,
                        16 * (sine(i) + sine(3 * i)) / 256,
                        0, 0,
                        randomInRange(8, 11),
                        paletteIndex,
                        0,
                        shape, 0);
            }
            break;
        // Moves the start to the top-right corner of an 80-pixel square. The corners (startX,
        // startY), (startX-80, startY), (startX, startY+80) and (startX-80, startY+80) each emit
        // two diagonal lines, and the last 26 particles scatter from the original start point.
        case 4:
            startX += 40;
            startY -= 40;
            particles = new Particle[90];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                // For i 0..6, i-3 runs -3..3, so both velocity components run -12..12 in steps of
                // 4 along one diagonal. For the next nine, i-9 runs -2..6, so that line reaches
                // further on one side.
                if (i < 7) {
                    particles[i].initParticle(
                            startX, startY,
                            4 * (i - 3),
                            4 * (i - 3),
                            0, 0,
                            randomInRange(7, 9),
                            paletteIndex,
                            4,
                            shape, 0);
                } else if (i < 16) {
                    particles[i].initParticle(
                            startX, startY,
                            -4 * (i - 5 - 4),
                            4 * (i - 5 - 4),
                            0, 0,
                            randomInRange(8, 11),
                            paletteIndex,
                            4,
                            shape, 0);
                } else if (i < 23) {
                    // The other three corners repeat the two-line pattern with the index rebased
                    // to the group and the signs changed per corner.
                    particles[i].initParticle(
                            startX - 80, startY,
                            4 * ((i - 16) - 3),
                            -4 * ((i - 16) - 3),
                            0, 0,
                            randomInRange(7, 9),
                            paletteIndex,
                            4,
                            shape, 0);
                } else if (i < 32) {
                    particles[i].initParticle(
                            startX - 80, startY,
                            4 * ((i - 16) - 5 - 4),
                            4 * ((i - 16) - 5 - 4),
                            0, 0,
                            randomInRange(8, 11),
                            paletteIndex,
                            4,
                            shape, 0);
                } else if (i < 39) {
                    particles[i].initParticle(
                            startX, startY + 80,
                            -4 * ((i - 32) - 3),
                            4 * ((i - 32) - 3),
                            0, 0,
                            randomInRange(7, 9),
                            paletteIndex,
                            4,
                            shape, 0);
                } else if (i < 48) {
                    particles[i].initParticle(
                            startX, startY + 80,
                            -4 * ((i - 32) - 5 - 4),
                            -4 * ((i - 32) - 5 - 4),
                            0, 0,
                            randomInRange(8, 11),
                            paletteIndex,
                            4,
                            shape, 0);
                } else if (i < 55) {
                    particles[i].initParticle(
                            startX - 80, startY + 80,
                            -4 * ((i - 48) - 3),
                            -4 * ((i - 48) - 3),
                            0, 0,
                            randomInRange(7, 9),
                            paletteIndex,
                            4,
                            shape, 0);
                } else if (i < 64) {
                    particles[i].initParticle(
                            startX - 80, startY + 80,
                            4 * ((i - 48) - 5 - 4),
                            -4 * ((i - 48) - 5 - 4),
                            0, 0,
                            randomInRange(8, 11),
                            paletteIndex,
                            4,
                            shape, 0);
                } else {
                    // The remaining particles get random velocities in -25..25 and trail style 0.
                    particles[i] = new Particle();
                    particles[i].initParticle(
                            startX - 40, startY + 40,
                            randomInRange(-25, 25),
                            randomInRange(-25, 25),
                            0, 0,
                            randomInRange(6, 9),
                            paletteIndex,
                            0,
                            shape, 0);
                }
            }
            break;
        // The radius is 24 plus 8*sine(30*i)/256, and 30 steps is 150 degrees. As i runs through
        // the 72 directions, the radius wobbles between 16 and 32.
        case 5:
            particles = new Particle[72];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                particles[i].initParticle(
                        startX, startY,
                        (24 + 8 * sine(30 * i) / 256)
                        * cosine(i) / 256,
                        (24 + 8 * sine(30 * i) / 256)
                        * sine(i) / 256,
                        0, 0,
                        randomInRange(8, 11),
                        paletteIndex,
                        5,
                        shape, 0);
            }
            break;
        // Three groups of 36 particles from three points. The speed equals the index within the
        // group while the angle turns 12 steps (60 degrees) per particle, so each group forms six
        // spokes of evenly spaced dots. The second and third groups wait 8 and 16 frames.
        case 6:
            particles = new Particle[108];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                if (i < 36) {
                    particles[i].initParticle(
                            startX, startY,
                            i * cosine(i * 12) / 256,
                            i * sine(i * 12) / 256,
                            0, 0,
                            randomInRange(12, 15),
                            paletteIndex,
                            3,
                            shape, 0);
                } else if (i < 72) {
                    particles[i].initParticle(
                            startX + 20, startY - 15,
                            (i - 36) * cosine((i - 36) * 12) / 256,
                            (i - 36) * sine((i - 36) * 12) / 256,
                            0, 0,
                            randomInRange(10, 13),
                            paletteIndex,
                            3,
                            shape, 8);
                } else {
                    particles[i].initParticle(
                            startX + 30, startY + 25,
                            (i - 72) * cosine((i - 72) * 12) / 256,
                            (i - 72) * sine((i - 72) * 12) / 256,
                            0, 0,
                            randomInRange(8, 12),
                            paletteIndex,
                            3,
                            shape, 16);
                }
            }
            break;
        // Cubing the cosine and sine gives an astroid-shaped spread; the cube of 256-scaled values
        // carries 256^3 = 16777216, which the division removes. The angle i*2 steps 10 degrees, so
        // 36 particles make a full turn, and the later groups are offset and wait 6 and 12 frames.
        case 7:
            particles = new Particle[108];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                if (i < 36) {
                    particles[i].initParticle(
                            startX, startY,
                            25 * cosine(i * 2) * cosine(i * 2) * cosine(i * 2)
                            / 16777216,
                            25 * sine(i * 2) * sine(i * 2)
                            * sine(i * 2) / 16777216,
                            5, -5,
                            randomInRange(10, 14),
                            paletteIndex,
                            7,
                            shape, 0);
                } else if (i < 72) {
                    particles[i].initParticle(
                            startX + 15, startY - 12,
                            25 * cosine((i - 36) * 2) * cosine((i - 36) * 2)
                            * cosine((i - 36) * 2) / 16777216,
                            25 * sine((i - 36) * 2)
                            * sine((i - 36) * 2)
                            * sine((i - 36) * 2) / 16777216,
                            5, -5,
                            randomInRange(9, 12),
                            paletteIndex,
                            7,
                            shape, 6);
                } else {
                    particles[i].initParticle(
                            startX + 25, startY + 18,
                            25 * cosine((i - 72) * 2) * cosine((i - 72) * 2)
                            * cosine((i - 72) * 2) / 16777216,
                            25 * sine((i - 72) * 2)
                            * sine((i - 72) * 2)
                            * sine((i - 72) * 2) / 16777216,
                            5, -5,
                            randomInRange(8, 11),
                            paletteIndex,
                            7,
                            shape, 12);
                }
            }
            break;
        // The radius is 10 + 9*sin²(3θ), where the divide by 65536 removes the two 256 factors. It
        // ranges 10..19 and repeats every 60 degrees, giving six petals. The first ring doubles it
        // and the second uses it as is, 5 frames later.
        case 8:
            particles = new Particle[72];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                if (i < 36) {
                    particles[i].initParticle(
                            startX, startY,
                            2 * (10 + 9 * sine(i * 2 * 3)
                            * sine(i * 2 * 3) / 65536)
                            * cosine(i * 2) / 256,
                            2 * (10 + 9 * sine(i * 2 * 3)
                            * sine(i * 2 * 3) / 65536)
                            * sine(i * 2) / 256,
                            5, -5,
                            randomInRange(8, 11),
                            paletteIndex,
                            8,
                            shape, 0);
                } else {
                    particles[i].initParticle(
                            startX, startY,
                            1 * (10 + 9 * sine((i - 36) * 2 * 3)
                            * sine((i - 36) * 2 * 3) / 65536)
                            * cosine((i - 36) * 2) / 256,
                            1 * (10 + 9 * sine((i - 36) * 2 * 3)
                            * sine((i - 36) * 2 * 3) / 65536)
                            * sine((i - 36) * 2) / 256,
                            5, -5,
                            randomInRange(8, 11),
                            paletteIndex,
                            8,
                            shape, 5);
                }
            }
            break;
        // The first 24 particles use velocity (15 sinθ(1 - cosθ), -17 cosθ(1 - cosθ)) with θ in
        // 15-degree steps, a cardioid scaled by 65536. The next group is an elliptical arc (x
        // speed 20, y speed 28) from an offset point, delayed 8 frames. The rest launch from
        // startX-50, startY-50 with fixed velocities, delayed 4 frames.
        case 9:
            particles = new Particle[65];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                if (i < 24) {
                    particles[i].initParticle(
                            startX, startY,
                            15 * sine(i * 3) * (256 - cosine(i * 3))
                            / 65536,
                            -(17 * cosine(i * 3) * (256 - cosine(i * 3))
                            / 65536),
                            5, -5,
                            randomInRange(10, 13),
                            paletteIndex,
                            9,
                            shape, 0);
                } else if (i < 45) {
                    particles[i].initParticle(
                            startX + 50, startY + 50,
                            20 * cosine((i - 23) * 2 + 68) / 256,
                            28 * sine((i - 23) * 2 + 68) / 256,
                            5, -5,
                            randomInRange(10, 13),
                            paletteIndex,
                            9,
                            shape, 8);
                } else if (i < 55) {
                    particles[i].initParticle(
                            startX - 50, startY - 50,
                            0, 12 + 4 * (i - 48),
                            5, -5,
                            randomInRange(10, 13),
                            paletteIndex,
                            9,
                            shape, 4);
                } else if (i < 60) {
                    particles[i].initParticle(
                            startX - 50, startY - 50,
                            -4 +  3 * (i - 56), -4,
                            5, -5,
                            randomInRange(10, 13),
                            paletteIndex,
                            9,
                            shape, 4);
                } else {
                    particles[i].initParticle(
                            startX - 50, startY - 50,
                            -4 +  3 * (i - 61), 36,
                            5, -5,
                            randomInRange(10, 13),
                            paletteIndex,
                            9,
                            shape, 4);
                }
            }
            break;
        // Two cardioids. The second is 50 pixels to the right and starts 5 frames later. Its angle
        // i*3 for i 24..47 wraps modulo 72 onto the same directions as the first.
        case 10:
            particles = new Particle[48];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Particle();
                if (i < 24) {
                    particles[i].initParticle(
                            startX, startY,
                            15 * sine(i * 3) * (256 - cosine(i * 3))
                            / 65536,
                            -(17 * cosine(i * 3) * (256 - cosine(i * 3))
                            / 65536),
                            5, -5,
                            randomInRange(8, 12),
                            paletteIndex,
                            9,
                            shape, 0);
                } else {
                    particles[i].initParticle(
                            startX + 50, startY,
                            15 * sine(i * 3) * (256 - cosine(i * 3))
                            / 65536,
                            -(17 * cosine(i * 3) * (256 - cosine(i * 3))
                            / 65536),
                            5, -5,
                            randomInRange(8, 12),
                            paletteIndex,
                            9,
                            shape, 5);
                }
            }
            break;
        }
    }
    
    /**
     * Creates a fresh particle for steered flight. Velocity, delay and shape start at 0, so the
     * first stepTowardTarget frame does not move it and only computes a velocity.
     */
    public static void spawnSingle(int trailStyle,
            int x, int y, int targetX, int targetY, int life) {
        singleParticle = new Particle();
        singleParticle.trailStyle = trailStyle;
        singleParticle.targetX = targetX;
        singleParticle.targetY = targetY;
        singleParticle.x = x;
        singleParticle.y = y;
        singleParticle.life = life;
        // The start life and origin are kept so trail style 1 can compute the wave phase and its
        // centre line.
        singleParticle.maxLifeRef = life;
        singleParticle.originX = x;
        singleParticle.originY = y;
    }
    
    /**
     * Each frame moves by the current velocity, then sets the velocity to the remaining distance
     * divided by the frames left, with integer division. For example, a target 60 pixels away with
     * life 6 gives a speed of 10, and with life 1 the whole remaining gap is covered in one step.
     */
    public void stepTowardTarget(int physicsType) {
        if (life > 0) {
            switch (physicsType) {
                case 0:
                    x += velX;
                    y += velY;
                    velX = (targetX - x) / life;
                    velY = (targetY - y) / life;
                    break;
                case 1:
                    // Vertical motion matches case 0, but x is originX, which itself moves by
                    // velX, plus a sine wave whose amplitude is a twelfth of the vertical distance
                    // from origin to target. 135 / maxLifeRef is divided first: with maxLifeRef 27
                    // the phase gains 5 steps (25 degrees) per frame, and above 135 it stays 0.
                    y += velY;
                    originX += velX;
                    x = originX + ((targetY - originY) / 12)
                        * sine(135 / maxLifeRef
                        * (maxLifeRef - life)) / 256;
                    velX = (targetX - x) / life;
                    velY = (targetY - y) / life;
                    break;
                default:
                    break;
            }
        }
        // life is decremented even at zero or below, so it keeps falling, and renderSparkle stops
        // drawing once it is negative.
        life--;
    }
    
    /**
     * Nothing moves until delay has run out; the physics type chooses how fast speed decays.
     */
    public void updatePhysics(int physicsType) {
        if (delay <= 0) {
            switch (physicsType) {
                case 0:
                case 2:
                case 3:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                    x += velX;
                    y += velY;
                    // Subtracting half with truncation keeps the larger half: 30 → 15 → 8 → 4 → 2
                    // → 1. The 1 is then snapped to 0, so horizontal drift stops.
                    velX -= velX / 2;
                    velY -= velY / 2;
                    if (velX == 1 || velX == -1) velX = 0;
                    // velY settles at 1 instead, even when it was moving upward, so slowed
                    // particles keep sinking one pixel per frame.
                    if (velY == 1 || velY == -1 || velY == 0) velY = 1;
                    life--;
                    break;
                case 1:
                    x += velX;
                    y += velY;
                    // Type 1 removes two fifths per frame, rounding toward zero: 20 → 12 → 8 → 5 →
                    // 3 → 2, and ±2 is then snapped to 0.
                    velX -= (velX * 2 / 5);
                    velY -= (velY * 2 / 5);
                    if (velX == 1 || velX == -1 || velX == 2 || velX == -2)
                        velX = 0;
                    if ((velY == 1 || velY == -1 || velY == 0
                            || velY == 2 || velY == -2))
                        velY = 1;
                    life--;
                    break;
                case 4:
                    x += velX;
                    y += velY;
                    // accelX counts down and accelY counts up toward 0, one per frame, while the
                    // velocity loses two thirds. A particle spawned with accel (5, -5) gets a
                    // rightward and upward push of 4, 3, 2, 1, 0 over five frames.
                    if (accelX > 0) accelX--;
                    if (accelY < 0) accelY++;
                    velX -= (velX * 2 / 3);
                    velX += accelX;
                    velY -= (velY * 2 / 3);
                    velY += accelY;
                    if (velX == 1 || velX == -1) velX = 0;
                    if (velY == 1 || velY == -1 || velY == 0) velY = 1;
                    life--;
                    break;
                default:
                    break;
            }
        }
        // delay is lowered only after a frame in which it was positive, so a particle with delay 8
        // first moves on the ninth call.
        if (delay > 0) delay--;
    }
    
    /**
     * Draws nothing while delayed or once life is negative. Squares are 3 pixels for life 6 and
     * up, 2 pixels for 3..5, and 1 pixel for 0..2.
     */
    public void render(Graphics g) {
        if (delay <= 0) {
            switch (shape) {
                case 0:
                    if (life >= 0) {
                        // Large particles keep their own color, while smaller ones pick a new
                        // random palette color every frame.
                        if (randomColors) {
                            if (life / 3 > 1) {
                                g.setColor(color);
                                g.fillRect(x, y, 3, 3);
                            } else if (life / 3 > 0) {
                                g.setColor(paletteColor(randomInRange(0, 4)));
                                g.fillRect(x, y, 2, 2);
                            } else {
                                g.setColor(paletteColor(randomInRange(0, 4)));
                                g.fillRect(x, y, 1, 1);
                            }
                        } else {
                            // This palette order matches paletteColor, so colorsFade[0] equals the
                            // particle's own color.
                            int[] colorsFade;
                            switch (paletteIndex) {
                                case 0: colorsFade = blueColors; break;
                                case 1: colorsFade = greenColors; break;
                                case 2: colorsFade = coolColors; break;
                                case 3: colorsFade = fireColors; break;
                                case 4: colorsFade = goldColors; break;
                                default: colorsFade = null;
                            }
                            if (life / 3 > 1) {
                                g.setColor(colorsFade[0]);
                                g.fillRect(x, y, 3, 3);
                            } else if (life / 3 > 0) {
                                g.setColor(colorsFade[1]);
                                g.fillRect(x, y, 2, 2);
                            } else {
                                g.setColor(colorsFade[2]);
                                g.fillRect(x, y, 1, 1);
                            }
                        }
                    }
                    break;
                case 1:
                    if (life >= 0) {
                        // Shape 1 shows the heart sheet with its top at y, centred on x, while
                        // life is 4 or more, then a 2-pixel square for life 2..3 and a 1-pixel
                        // square for 0..1.
                        if (life / 2 > 1) {
                            g.drawImage(GameCanvas.heartSheet, x, y, Graphics.TOP | Graphics.HCENTER);
                        } else if (life / 2 > 0) {
                            g.setColor(color);
                            g.fillRect(x, y, 2, 2);
                        } else {
                            g.setColor(color);
                            g.fillRect(x, y, 1, 1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // render also counts delay down, so a frame that calls both updatePhysics and render
        // lowers it by two.
        if (delay > 0) delay--;
    }
    
    /**
     * Draws the single steered particle: an image centred on it plus a trail in one fixed color.
     * Nothing is drawn once life is negative.
     */
    public void renderSparkle(Graphics g) {
        if (life >= 0) {
            g.drawImage(GameCanvas.protechnyImage, x, y,
                    Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xFFE121);
            switch (trailStyle) {
                case 0:
                    // Style 0 places eight dots back along the velocity in quarter steps, up to
                    // twice the velocity, shrinking from 3 to 1 pixel; the -1 centres the 3-pixel
                    // dots. For velocity (8, 0), the dots sit behind x at 2, 4 and 6 (less 1),
                    // then at 8, 10, 12, 14 and 16.
                    g.fillRect(x - velX / 4 - 1, y - velY / 4 - 1, 3, 3);
                    g.fillRect(x - (velX * 2) / 4 - 1, y - (velY * 2) / 4 - 1, 3, 3);
                    g.fillRect(x - (velX * 3) / 4 - 1, y - (velY * 3) / 4 - 1, 3, 3);
                    g.fillRect(x - velX, y - velY, 2, 2);
                    g.fillRect(x - (velX * 5) / 4, y - (velY * 5) / 4, 2, 2);
                    g.fillRect(x - (velX * 6) / 4, y - (velY * 6) / 4, 2, 2);
                    g.fillRect(x - (velX * 7) / 4, y - (velY * 7) / 4, 1, 1);
                    g.fillRect(x - (velX * 2), y - (velY * 2), 1, 1);
                    break;
                case 1:
                    // life + 1 restores the value stepTowardTarget used before its decrement, so
                    // dot 0 sits at the particle's own wave position. Each later dot is 2 pixels
                    // lower and 5 steps (25 degrees) earlier in phase, tracing the wave below it,
                    // with two dots each of 3, 2 and 1 pixels.
                    for (int i = 0; i < 6; i++) {
                        if (i < 2) {
                            g.fillRect(originX
                                    + (((targetY - originY) / 12)
                                    * sine(
                                    (135 / maxLifeRef
                                    * ((maxLifeRef) - (life + 1)))
                                    - (5 * i))) / 256 - 1,
                                    y + 2 * i, 3, 3);
                        } else if (i < 4) {
                            g.fillRect(originX
                                    + (((targetY - originY) / 12)
                                    * sine(
                                    (135 / maxLifeRef
                                    * ((maxLifeRef) - (life + 1)))
                                    - (5 * i))) / 256 - 1,
                                    y + 2 * i, 2, 2);
                        } else {
                            g.fillRect(originX
                                    + (((targetY - originY) / 12)
                                    * sine(
                                    (135 / maxLifeRef
                                    * ((maxLifeRef) - (life + 1)))
                                    - (5 * i))) / 256, y + 2 * i, 1, 1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
