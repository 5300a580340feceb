/*
 * Runs a MIDP game on a full-screen Canvas laid out for fixed 176x220 coordinates, with nearly all
 * data held in static fields that the static draw, load and input helpers share. run loops, asking
 * for a repaint and pausing until at least 100 ms have passed, and each paint goes through render,
 * which samples input, dispatches on the state code, then clears released keys and advances
 * stateTimer. Loading states use stateTimer as a step counter, doing one release or load step per
 * frame and then calling setState to move on. State 1 shows the menu screen chosen by screen,
 * state 3 is the level in play, and state 10 is the gem screen, where shots are queued into three
 * slots and turned into particle bursts. Progress goes into one record store record, and music
 * comes from MIDI chunks read from a resource into Player objects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One instance is created, and the constructor stores it in gameCanvas; the static helpers reach
 * everything else through the static fields below.
 */
public class GameCanvas extends Canvas implements Runnable {
	public static MIDlet midlet;
	public static GameCanvas gameCanvas;
	
    public static Font font;
    
	/**
	 * Set false by resetLevel; in state 9 it picks the win branch (advance, save, gem screen) over
	 * the lose screen.
	 */
	public static boolean won;

		/**
		 * Set by hideNotify and cleared by showNotify; while true, run yields without painting or
		 * counting frames.
		 */
		private static boolean paused = false;
		
    /**
     * Cleared only by quit; run then leaves its loop and destroys the application.
     */
    private static boolean running = true;
    /**
     * Counts painted frames; run calls System.gc when the low four bits are zero, so once every 16
     * frames.
     */
    public static long frameCount = 0;
    
	/**
	 * Reset to 0 by setState and raised by one at the end of each render. Loading states treat it
	 * as the step number, and several screens use it for slide-ins, wipes and blinking.
	 */
	public static int stateTimer;
	/**
	 * Screen that loadMenus opens at its final step: 0 leads to the title menu with startLevel, 7
	 * to level select.
	 */
	public static int subState;
	
    /**
     * Starts at 7 so the first paints show the splash sequence.
     */
    public static int state = 7;

    /**
     * Only read while state is 1; drawCurrentScreen dispatches on it.
     */
    public static int screen = 0;

    public static int pendingAction = 0;
    
    /**
     * Highlighted entry of whichever menu is shown; moveSelection keeps it in 0..entryCount-1.
     */
    public static int menuIndex = 0;
    /**
     * Starting y of the scrolling text on screens 3, 5 and 7. Those screens lower it by one each
     * frame, so the text rises one pixel per frame.
     */
    private static int screenTimer = 195;
    
    /**
     * Written by setScreen with the screen being left; the sound screen returns to it and the gem
     * screen uses it to pick where its exit leads.
     */
    private static int lastScreen;
    
    //关卡数量
    public static int maxLevel = 2;
    
    /**
     * Set at the start of each render; the static helpers draw onto it, so they are only
     * meaningful inside a paint.
     */
    public static Graphics graphics;
    
    /**
     * Each pool holds up to three bursts. A new burst is written into row index % 3, so the fourth
     * burst of a kind replaces the first.
     */
    public static Particle poolFire[][] = new Particle[3][];
    public static Particle poolIce[][] = new Particle[3][];
    public static Particle poolWind[][] = new Particle[3][];
    public static Particle poolStone[][] = new Particle[3][];
    public static Particle poolWater[][] = new Particle[3][];
    public static Particle poolLight[][] = new Particle[3][];
    public static Particle poolDark[][] = new Particle[3][];
    public static Particle poolSpark[][] = new Particle[3][];
    public static Particle poolPoison[][] = new Particle[3][];
    public static Particle poolBlade[][] = new Particle[3][];
    /**
     * Burst counters used as the round-robin row index of the matching pool; resetGemScreen zeroes
     * them.
     */
    public static int fireIndex = 0;
    public static int iceIndex = 0;
    public static int windIndex = 0;
    public static int stoneIndex = 0;
    public static int waterIndex = 0;
    public static int lightIndex = 0;
    public static int darkIndex = 0;
    public static int sparkIndex = 0;
    public static int poisonIndex = 0;
    public static int bladeIndex = 0;
    
    /**
     * Gem colour (0..4) given to the next launched shot, or -1 when the gem screen opened with no
     * gems.
     */
    public static int selectedGem = -1;
	/**
	 * Three launch slots. Kind, colour and shape are -1 while a slot is free.
	 */
	public static int[] slotKind = new int[3];
	/**
	 * 1 when the shot launched with Particle.heartShapes on, else 0; -1 while the slot is free.
	 */
	public static int[] slotShape = new int[3];
	/**
	 * Gem colour taken from selectedGem at launch; also the colour of the full-screen flash when
	 * the shot bursts.
	 */
	public static int[] slotColor = new int[3];
	/**
	 * Particle in flight from launch until its life reaches 0, when the burst replaces it.
	 */
	public static Particle[] slotShot = new Particle[3];
	/**
	 * True from launch until the burst; keeps a queued kind from launching twice.
	 */
	public static boolean[] slotBusy = new boolean[3];
	/**
	 * Burst point (x, y) chosen at launch, x from Particle.randomInRange(50, 126) and y from
	 * Particle.randomInRange(60, 100).
	 */
	public static int[][] slotPosition = new int[3][2];

    /**
     * Eleven unlock flags, one per shot kind; the key chain in drawGemScreen and drawPlayerPanel
     * read them, and saveProgress stores them in order.
     */
    public static final boolean[] skillUnlocked = new boolean[11];
    /**
     * One counter per gem colour. The skill panel draws each count as a bar that many pixels high,
     * and saveProgress writes each one as a single byte.
     */
    public static int[] gemCounts = new int[5];

    /**
     * Top-left of the view in map pixels; updateCamera clamps x to 0..mapWidth and y to
     * 0..mapHeight.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    
    /**
     * resetLevel puts cameraY here, so a level starts at the bottom of its map and the camera
     * moves up.
     */
    public static int mapHeight = 1859;
    public static int mapWidth = 176;
    
    /**
     * Copies of the clamped camera position, refreshed by updateCamera each frame of play.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    
    public static Image splashImage;
    public static Image splashImageAlt;
    public static Image logoImage;
    
    /**
     * Vertical offset of the title background, in 0..207 when drawn.
     */
    public static int backgroundScroll;
    public static Image background;
    
    /**
     * Frames the locked-skill tip has been shown; once it passes 20 the tip is hidden and this
     * resets.
     */
    public static int lockedTipTimer;
    public static boolean showLockedTip;
    /**
     * Gems left to launch on the gem screen; it must equal the sum of gemCounts.
     */
    public static int gemTotal;
    
    /**
     * True only while key mask 4096 is pressed or held on the gem screen, where it swaps the
     * firework view for the skill panel.
     */
    public static boolean showSkillPanel;
    /**
     * Twelve labels laid out in three columns by drawGemScreen, 44 pixels apart.
     */
    public static String keyLabels[] = {"1:", "2:", "3:", "4:", "5:", "6:", "7:", "8:", "9:", "*:", "0:", "#:"};

    /**
     * Recomputed each frame of state 3; when true, the player panel is drawn instead of the level.
     */
    public static boolean showPlayerPanel;
    /**
     * Keeps the player panel open in state 3 even without the key; drawSpriteAnimation clears it
     * when a sprite's countdown reaches 1.
     */
    public static boolean fadingOut;
    public static Image pausePanel;
    public static Image soundOnImage;
    public static Image soundOffImage;
    
    public static String promptTextOn = "是否打开声音？";
    public static String promptTextOff = "是否关闭声音？";
    
    /**
     * Lines produced by splitMessages for the scrolling text screens; an entry can be null when
     * the text ends with '|'.
     */
    public static String messageLines[];
    
    /**
     * textTable index whose line breaks are cached in wrapBreaks; -1 means nothing is cached yet.
     */
    public static int wrappedIndex = -1;
    /**
     * Character positions where drawWrappedText starts a new line; the first -1 marks the last
     * line.
     */
    public static int wrapBreaks[] = new int[4];
    
    /**
     * Panel animations built by createSprites, each active only if its matching unlock flag was
     * set when it was built.
     */
    public static Sprite skillSprite19;
    public static Sprite skillSprite23;
    public static Sprite skillSprite26;
    public static Sprite skillSprite24;
    public static Sprite skillSprite28;
    public static Sprite skillSprite29;
    public static Sprite skillSprite25;
    public static Sprite skillSprite27;
    public static Sprite skillSprite22;
    public static Sprite skillSprite20;
    public static Sprite skillSprite21;
    
    public static boolean shieldUnlocked;
    public static Sprite shieldSprite;
    public static boolean sparkUnlocked;
    public static Sprite sparkSprite;
    
    /**
     * Loaded when the splash ends and used by every loading screen afterwards.
     */
    public static Image loadingImage;
    public static Image shineImage;
    public static String loadingText = "读取中...";
    
    /**
     * Open only from loadLevel step 12 to step 15, so steps 13 and 14 read the level and
     * sprite-sheet data from one stream in sequence.
     */
    public static DataInputStream dataStream;
	/**
	 * Current level number, from 1; level select sets it to menuIndex + 1 and a win raises it up
	 * to maxLevel.
	 */
	public static int level = 1;
	/**
	 * Number of selectable entries on the level-select map; saveProgress stores the larger of this
	 * and level.
	 */
	public static int unlockedLevels = 1;
	
	/**
	 * textTable index drawn as a tip during loadLevel, chosen with Particle.randomInRange(0, 5)
	 * before each level load.
	 */
	public static int tipIndex;
	private static Image[] bgImages = new Image[5];
	private static Image[] mapImages = new Image[7];	
	private static Image borderImage;
	
	public static Image uiTop;
	public static Image uiBar;
	public static Image portrait;
	public static Image lifeIcon;
	public static Image winImage;
	public static Image loseImage;
	public static Image selectIcon;
	public static Image skillPanelIcon;
	public static Image backIcon;
	private static Image[] mainButtons = new Image[5];
	private static Image titleImage;
	private static Image[] pauseButtons = new Image[3];
	private static Image heartImage;
	private static Image storyImage;
	
	private static Image itemSheet;
	public static Image heartSheet;
	public static Image gemMarker;
	public static Image protechnyImage;
	public static Image endImage;
		
	/**
	 * Strings read in order from o.bin by loadDataHeader. Index 6 blinks on the title, 7 is the
	 * story text, 8 + menuIndex describes a level, 14 is shown with no gems, 15 is the locked tip
	 * and 17 fills scrolling screen 3.
	 */
	public static String[] textTable;

	/**
	 * Offset table from the head of o.bin: entry 1 is skipped to reach level data, entry 2 to
	 * reach the animation count.
	 */
	public static int[] dataOffsets;
	
	public static int extraCounter = 0;	
	
	 /**
	  * Key bit masks from keyToMask. inputHeld is set by keyPressed, inputPressed holds the bits
	  * newly down this frame, inputPrevious is last frame's inputHeld, and inputReleased holds
	  * releases deferred until the frame has seen the key.
	  */
	 private static int inputHeld = 0;
	private static int inputPressed = 0;
	private static int inputSpare = 0;
	private static int inputPrevious = 0;
	private static int inputReleased = 0;
	
	
	/**
	 * Swaps the select and back soft keys and the sides their icons are drawn on.
	 */
	public static boolean leftHanded = false;
	
	public static boolean soundEnabled = true;

	/**
	 * Index of the music track last asked for, or -1 for none; playMusic records it even while
	 * sound is off, so it can be started later.
	 */
	private static int currentMusic = -1;
	/**
	 * Eight MIDI players built by loadMusicPlayers; a null entry is rebuilt by reloadMusic when
	 * played.
	 */
	private static Player[] musicPlayers;
	
/**
 * Keeps the MIDlet and this canvas in statics for the static helpers.
 */
public GameCanvas(MIDlet midlet) {
// The assignment stores into the static field, so every instance shares the one MIDlet reference.
this.midlet = midlet;
gameCanvas = this;
		// The splash images load here rather than in a loading step, because state 7 draws them
		// from the very first paint; a failure is only printed.
		try {
			splashImage = Image.createImage("/sp_logo.png");
			splashImageAlt = Image.createImage("/sp_logo.png");
			logoImage = Image.createImage("/logo.png");
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
     // Full-screen mode gives the whole display to the canvas, matching the fixed 176x220
     // coordinates used for all drawing.
     setFullScreenMode(true);

font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}

    /**
     * Frame loop: each pass paints once and then busy-yields until 100 ms after it began, so
     * frames come at most ten times a second and slower when painting takes longer.
     */
    public void run() {
        while(running) {
            // While hidden, the loop spins on yield and frameCount does not advance.
            if (paused) {
                Thread.yield();
                continue;  // 跳过后续代码
            }
            long deadline = System.currentTimeMillis() + 100;
            repaint();
            // serviceRepaints waits for the paint to finish, so the frame timing includes render's
            // work.
            serviceRepaints();
            if ((frameCount & 15L) == 0) {
                System.gc();
            }
            while (System.currentTimeMillis() < deadline) {
                Thread.yield();
            }
            frameCount++;
        }
        // Reached only after quit clears running; the application is destroyed through
        // GMidlet.instance, which is then cleared.
        GMidlet.instance.destroyApp(true);
        GMidlet.instance = null;
    }

    /**
     * Clears held keys so a key down when the canvas is hidden does not stay stuck. A level in
     * play is moved to the pause screen, and the music is stopped.
     */
    public void hideNotify() {
        paused = true;
        inputHeld = 0;
        if(state == 3) {
            setState(1);
            setScreen(1);
        }
        stopMusic();
    }
    
    /**
     * Music restarts only for states 1, 3, 10 and 13; a level hidden during play was already moved
     * to state 1 by hideNotify.
     */
    public void showNotify() {
        paused = false;
        switch(state) {
        case 3:
        case 1:
        case 10:
        case 13:
            playMusic(currentMusic);
            break;
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
        default:
            break;
        }
    }
    
    /**
     * Stops music and clears running; run then ends the application after its current frame.
     */
    private static void quit() {
        try {
            stopMusic();
        }
        catch(Exception exception) { }
        running = false;
    }
    
    /**
     * Resetting stateTimer restarts the new state's step counter. Callers that want to skip a
     * state's opening frames set stateTimer right after, as the pause menu does with 24.
     */
    public static void setState(int v) {
        state = v;
        stateTimer = 0;
    }
    
    /**
     * screenTimer is reset to 195, the starting y used for text that scrolls in from below.
     */
    private static void setScreen(int v) {
        lastScreen = screen;
        screen = v;
        screenTimer = 195;
    }
    
    /**
     * Masks 16 or 4 move forward and 1 or 64 move back, wrapping with (menuIndex + entryCount) %
     * entryCount: with 5 entries, 4 goes to 0 and 0 goes to 4. On level select, each move also
     * loads that level's description and restarts its scroll at 170.
     */
    private static void moveSelection(int entryCount) {
        if (isPressed(16) || isPressed(4)) {
            menuIndex++;
            menuIndex = (menuIndex + entryCount) % entryCount;
            if (screen == 7 && state == 1) {
                splitMessages(textTable[8 + menuIndex]);
                screenTimer = 170;
            }
        }
        else if(isPressed(1) || isPressed(64)) {
            menuIndex--;
            menuIndex = (menuIndex + entryCount) % entryCount;
            if (screen == 7 && state == 1) {
                splitMessages(textTable[8 + menuIndex]);
                screenTimer = 170;
            }
        }
    }
    
    /**
     * Each screen both draws itself and handles its own input in the same call, so a key press
     * changes state partway through a paint.
     */
    public static void drawCurrentScreen() {
        switch(screen) {
        	case 7:
            drawLevelSelect();
            break;
            
        case 1:
            // Pause screen: the other buttons are drawn first and the selected one last with a
            // highlight and heart marker, so it sits on top.
            graphics.drawImage(pausePanel, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
            for(int i = 0; i < pauseButtons.length; i++)
                if(i != menuIndex) {
                    graphics.setColor(0xb93fff);
                    graphics.fillRect(52, 76 + i * 30, 72, 19);
                    graphics.drawImage(pauseButtons[i], 88, 76 + i * 30, Graphics.TOP | Graphics.HCENTER);
                }
            graphics.setColor(0xff31cb);
            graphics.fillRect(52, 76 + menuIndex * 30, 72, 19);
            graphics.drawImage(pauseButtons[menuIndex], 88, 76 + menuIndex * 30, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(heartImage, 51, 78 + menuIndex * 30, Graphics.TOP | Graphics.HCENTER);
            // Selection moves after drawing, so the highlight shows the new entry from the next
            // frame.
            moveSelection(pauseButtons.length);
            if(leftHanded) {
                graphics.drawImage(selectIcon, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(backIcon, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
            }
			else {
                graphics.drawImage(selectIcon, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(backIcon, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // Entry 0 resumes play with stateTimer set to 24, past the opening wipe; entry 1 opens
            // sound settings; entry 2 unloads through loadMenus with subState 0, ending on the
            // title menu.
            if(isSelectPressed()) {
                switch(menuIndex) {
                case 0:
                    setState(3);
                    stateTimer = 24;
                    break;

                case 1:
                    setState(1);
                    setScreen(4);
                    break;

                case 2:
                    setState(12);
                    subState = 0;
                    break;
                }
            } else
            if(isBackPressed()) {
                setState(3);
                stateTimer = 24;
            }
            break;

        // Scrolling text: lines are 16 pixels apart and only drawn while their y is between 20 and
        // 180. With screenTimer set to 176, the first line appears at 175 on the first frame and
        // rises a pixel each frame.
        case 3:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 220);
            screenTimer--;
            int y = screenTimer;
            for(int i = 0; i < messageLines.length; i++) {
                if(y <= 180 && y >= 20)
                    drawOutlinedText(graphics, messageLines[i], 88 - graphics.getFont().stringWidth(messageLines[i]) / 2, y, Graphics.TOP | Graphics.LEFT);
                y += 16;
            }

            if(leftHanded) {
                graphics.drawImage(backIcon, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
            }
			else {
                graphics.drawImage(backIcon, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // Back returns to the title menu with the first entry highlighted.
            if(isBackPressed()) {
                setState(1);
                setScreen(0);
                menuIndex = 0;
            }
            break;
            
        // Title menu. For the first six frames the buttons slide in: even ones at x = -72 + 32 *
        // stateTimer and odd ones at 248 - 32 * stateTimer, so at stateTimer 5 both reach the
        // centre, 88.
        case 0:
            scrollBackground();
            graphics.drawImage(titleImage, 88, 55, Graphics.VCENTER | Graphics.HCENTER);
            if(stateTimer < 6) {
                for(int i = 0; i < mainButtons.length; i++)
                    if(i % 2 == 0) {
                        graphics.setColor(0xb93fff);
                        graphics.fillRect(-108 + stateTimer * 32, 98 + i * 24, 72, 23);
                        graphics.drawImage(mainButtons[i], -72 + stateTimer * 32, 98 + i * 24, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.setColor(0xb93fff);
                        graphics.fillRect(212 - stateTimer * 32, 98 + i * 24, 72, 23);
                        graphics.drawImage(mainButtons[i], 248 - stateTimer * 32, 98 + i * 24, Graphics.TOP | Graphics.HCENTER);
                    }

            } else {
                // After the slide-in, the selected button is drawn last and 8 pixels to the right
                // of the others.
                for(int i = 0; i < mainButtons.length; i++)
                    if(i != menuIndex) {
                        graphics.setColor(0xb93fff);
                        graphics.fillRect(52, 98 + i * 24, 72, 23);
                        graphics.drawImage(mainButtons[i], 88, 98 + i * 24, Graphics.TOP | Graphics.HCENTER);
                    }

                graphics.setColor(0xff31cb);
                graphics.fillRect(52 + 8, 98 + menuIndex * 24, 72, 23);
                
                graphics.drawImage(mainButtons[menuIndex], 88 + 8, 98 + menuIndex * 24, Graphics.TOP | Graphics.HCENTER);

                moveSelection(mainButtons.length);
                if(leftHanded) {
                    graphics.drawImage(selectIcon, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                }
				else {
                	graphics.drawImage(selectIcon, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
				}
                // Entries: 0 opens the story, 1 loads the gem screen with lastScreen set to 0 so
                // it exits back here, 2 scrolls text 17 from y 176, 3 opens sound settings, and 4
                // quits.
                if(isSelectPressed())
                    switch(menuIndex) {
                    case 0:
                        setState(1);
                        setScreen(5);
                        splitMessages(textTable[7]);
                        break;

                    case 1:
                        setState(11);
                        lastScreen = 0;
                        break;

                    case 2:
                        setState(1);
                        setScreen(3);
                        splitMessages(textTable[17]);
                        screenTimer = 176;
                        break;

                    case 3:
                        setState(1);
                        setScreen(4);
                        break;

                    case 4:
                        quit();
                        break;
                    }
            }
            break;

        case 5:
            drawStoryScreen();
            break;

        case 4:
            drawSoundScreen();
            break;
        }
    }

	/**
	 * bgImages has five entries, so menuIndex 5 reuses the last image.
	 */
	public static void drawLevelSelect() {
		if (menuIndex != 5) {
    	       graphics.drawImage(bgImages[menuIndex], 88, 110, Graphics.VCENTER | Graphics.HCENTER);
		} else {
		   graphics.drawImage(bgImages[menuIndex - 1], 88, 110, Graphics.VCENTER | Graphics.HCENTER);
		}
        // Black bands over the background frame the map and the text area.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 25);
        graphics.fillRect(0, 195, 176, 25);
        graphics.fillRect(0, 32, 176, 10);
        graphics.fillRect(0, 178, 176, 10);
        graphics.fillRect(0, 47, 176, 5);
        graphics.fillRect(0, 168, 176, 5);
        // Level i sits at column (i - 1) % 2 and row (i - 1) / 2, at x = 50 + 76 * column and y =
        // 50 + 54 * row; level 3, for instance, is at (50, 104). Unlocked levels use mapImages[i],
        // locked ones mapImages[0].
        for(int i = 1; i < unlockedLevels + 1; i++)
            graphics.drawImage(mapImages[i], 50 + 76 * ((i - 1) % 2), 50 + 54 * ((i - 1) / 2), Graphics.VCENTER | Graphics.HCENTER);

        for(int i = unlockedLevels + 1; i <= maxLevel; i++)
            graphics.drawImage(mapImages[0], 50 + 76 * ((i - 1) % 2), 50 + 54 * ((i - 1) / 2), Graphics.VCENTER | Graphics.HCENTER);

        // The border uses the same grid for menuIndex, which is the level number minus one,
        // shifted up and left by a pixel.
        graphics.drawImage(borderImage, 50 + 76 * (menuIndex % 2) - 1, 50 + 54 * (menuIndex / 2) - 1, Graphics.VCENTER | Graphics.HCENTER);
        screenTimer--;
        int y = screenTimer;
        for(int i = 0; i < messageLines.length; i++) {
            // The description is only drawn inside the band from y 70 to 170.
            if(y <= 170 && y >= 70) {
                drawOutlinedText(graphics, messageLines[i], 88 - graphics.getFont().stringWidth(messageLines[i]) / 2, y, Graphics.TOP | Graphics.LEFT);
            }
            y += 16;
        }

        if(leftHanded) {
            graphics.drawImage(selectIcon, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(backIcon, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        }else{	
            graphics.drawImage(selectIcon, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(backIcon, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Only unlocked levels can be selected, since the entry count is unlockedLevels.
        moveSelection(unlockedLevels);
        // Select loads level menuIndex + 1 through state 0 with a fresh tip; back returns to the
        // title menu.
        if(isSelectPressed()) {
            level = menuIndex + 1;
            tipIndex = Particle.randomInRange(0, 5);			
            setState(0);
        }else
            if(isBackPressed()) {
            setState(1);
            setScreen(0);
            menuIndex = 0;
        }
	}
	
/**
 * All drawing goes through render so the static helpers get this paint's Graphics.
 */
public void paint(Graphics graphics) {
render(graphics);
}

    public void render(Graphics g) {
        graphics = g;
        g.setFont(font);
        // Input is sampled first, so every isPressed test in this frame sees the same rising
        // edges.
        updateInput();
        switch(state) {
case 7:
drawSplash();
break;
case 0:
g.setColor(0);
g.fillRect(0, 0, 176, 220);
// State 0 loads the chosen level, one step per frame.
loadLevel(level, stateTimer);
break;
case 2:
 	g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 220);
    // State 2 runs the startup loading steps after the splash.
    loadStartup(stateTimer);
    break;
case 1:
    drawCurrentScreen();
    break;
case 11:
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 220);
    // State 11 unloads the menus or level and loads the gem screen.
    loadGemScreen(stateTimer);
    break;
case 12:
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 220);
    // State 12 unloads play or gem-screen assets and reloads the menus, ending on screen subState.
    loadMenus(stateTimer, subState);
    break;
case 13:
scrollBackground();
g.drawImage(titleImage, 88, 55, Graphics.VCENTER | Graphics.HCENTER);
g.setColor(0xfec26a);
// The prompt shows on three of every five frames, which makes it blink.
if (stateTimer % 5 == 0 || stateTimer % 5 == 1 || stateTimer % 5 == 2)
drawOutlinedText(g, textTable[6], 88, 180, Graphics.BOTTOM | Graphics.HCENTER);
// Any new key press loads saved progress and opens the title menu.
if (anyPressed()) {
startLevel();
setState(1);
setScreen(0);
}
break;
case 10:
drawGemScreen();
break;
// State 3 is the level in play. Select pauses; key mask 512 opens the player panel, but only after
// stateTimer passes 13.
case 3:
 if(isSelectPressed()) {
        setState(1);
        setScreen(1);
        menuIndex = 0;
    }
    if(stateTimer > 13 && (isPressed(512) || isHeld(512) || fadingOut))
        showPlayerPanel = true;	
	else
        showPlayerPanel = false;
    if(showPlayerPanel) {
        drawPlayerPanel();
    } else {
        updateCamera();
        // Sprites are frozen for stateTimer 2 to 11, while the opening wipe is shrinking.
        if(stateTimer <= 1 || stateTimer > 11)
            updateSprites();
        drawBackground();
        drawAllSprites();
        drawHud();
        Sprite.goal.animation.draw(g, 19, 220, false, false, Sprite.goal.frameValue);   // 绘制当前帧
        Sprite.goal.advanceFrame();   
        // 如果序列不是0且动画已结束，则切回序列0
        if (Sprite.goal.sequence != 0 && Sprite.goal.animDone) {
            Sprite.goal.setSequence(0, false);
        }
    }
    // Opening wipe: a black disc of diameter (11 - stateTimer) * 20 at (-22 + 10t, 10t). At t = 0
    // it is 220 wide at (-22, 0) and covers the screen; at t = 11 it has shrunk to nothing.
    if(stateTimer <= 11 && state == 3) {
        g.setColor(0, 0, 0);
        g.fillArc(-22 + stateTimer * 10, stateTimer * 10, (11 - stateTimer) * 20, (11 - stateTimer) * 20, 0, 360);
    }
    break;

// Result state: the win image shows first, then from stateTimer 11 a black disc grows from the
// centre with diameter (t - 11) * 20. At t = 24 it is 260 wide and the state changes.
case 9:
    if(won) {
        g.drawImage(winImage, 88, 88, Graphics.VCENTER | Graphics.HCENTER);
    }
    if(stateTimer > 10) {
        g.setColor(0, 0, 0);
        g.fillArc(88 - (stateTimer - 11) * 10, 110 - (stateTimer - 11) * 10, (stateTimer - 11) * 20, (stateTimer - 11) * 20, 0, 360);
        if(stateTimer == 24)
            if(won) {
                // A win raises level up to maxLevel and saves before loading the gem screen, so
                // the saved unlock count includes the new level.
                if(level < maxLevel) {
                    level++;
                }
				saveProgress();
                setState(11);
            } else {
                setState(4);
            }
    }
    break;

// Lose screen: select retries the same level with a new tip; back unloads through loadMenus to
// level select (subState 7).
case 4:
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 220);
    g.drawImage(loseImage, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
    if(leftHanded) {
        g.drawImage(selectIcon, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(backIcon, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
    }
	else {
        g.drawImage(selectIcon, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(backIcon, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
    }
    if(isSelectPressed()) {
        tipIndex = Particle.randomInRange(0, 5);		
        setState(0);
    }else
        if(isBackPressed()) {
        setState(12);
        subState = 7;
        screenTimer = 170;
    }
    break;

case 6:
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 220);
    break;

    }
    // Keys released before this frame saw them are cleared only now, after they have counted as
    // pressed for one frame.
    clearReleasedKeys();
    stateTimer++;
}
    /**
     * Draws and then steps each particle with life >= 0, using its own trailStyle; null rows and
     * entries are skipped.
     */
    public static void drawPool(Particle pool[][]) {
        for(int i = 0; i < pool.length; i++)
            if(pool[i] != null) {
                for(int j = 0; j < pool[i].length; j++) {
                    Particle p = pool[i][j];
                    if(p != null && p.life >= 0) {
                        p.render(graphics);
                        p.updatePhysics(p.trailStyle);
                    }
                }
            }

    }
    
    /**
     * Shots in flight draw as sparkles and move toward their target each frame.
     */
    public static void drawShots(Particle shots[]) {
        for(int i = 0; i < shots.length; i++) {
            Particle shot = shots[i];
            if(shot == null)
                continue;
            if(shot.life >= 0) {
                shot.renderSparkle(graphics); 
                shot.stepTowardTarget(shot.trailStyle);
            }
        }

    }
    
    // Drops a row once every particle in it has burned out.
    public static void trimPool(Particle pool[][]) {
        // A null entry counts as burned out. The row is dropped when the scan reaches the last
        // index without meeting a particle with life above 0, so particles at life 0 do not keep
        // it alive.
        for(int i = 0; i < pool.length; i++)
            if(pool[i] != null) {
                for(int j = 0; j < pool[i].length; j++) {
                    Particle p = pool[i][j];
                    if(p != null) {
                        if(p.life > 0)
                            break;
                    }
                    if(j >= pool[i].length - 1) {
                        pool[i] = null;
                        break;
                    }
                }
            }
    }
    
    public static void trimShots(Particle pool[]) {
        for(int i = 0; i < pool.length; i++) {
            Particle p = pool[i];
            if(p != null)
                if(p.life > 0)
                    break;
        }

    }

    /**
     * Sets every non-null row that has at least one entry to null, dropping all bursts of the
     * pool.
     */
    public static void clearPool(Particle pool[][]) {
        for(int i = 0; i < pool.length; i++)
            if(pool[i] != null) {
                for(int j = 0; j < pool[i].length; j++) {
                    if(j >= pool[i].length - 1) {
                        pool[i] = null;
                        break;
                    }
                }
            }
    }
    
    /**
     * Levels 0 and 4 scroll up one pixel a frame on their own. Elsewhere the camera follows the
     * player only while moving up and above the point 110 pixels below the camera's top: with
     * player y 1500 and cameraY 1400, it jumps to 1390.
     */
    public static void updateCamera() {
        if (level == 0 || level == 4) {
            cameraY -= 1;
        }else {
            int viewportY = Sprite.player.y;
            if (Sprite.player.velY < 0) {
                if (Sprite.player.y < cameraY + 110) {  
                    cameraY = viewportY - 110;
                }
            }
        }
        // Clamping keeps the view inside the map; following never moves the camera down.
        cameraX = clamp(cameraX, 0, mapWidth);
        cameraY = clamp(cameraY, 0, mapHeight);
        viewX = cameraX;
        viewY = cameraY;
    }

    /**
     * The upper bound is tested first, so when min exceeds max the result is max.
     */
    public static int clamp(int value, int min, int max) {
        return value <= max ? value < min ? min : value : max;
    }
    
    /**
     * Active sprites of type 19 are skipped. The player is updated after every other sprite, so it
     * acts on their positions from this frame.
     */
    public static void updateSprites() {
        for(int i = 0; i < Sprite.spriteCount; i++) {
            Sprite s = Sprite.sprites[i];
            if(s.active && s.type != 19) {
                s.applyVelocity();
                s.updateByType();
            }
        }

        Sprite player = Sprite.player;
        player.applyVelocity();
        player.updateByType();
    }
    
    /**
     * Splash timing: splashImage for frames 0 to 14, splashImageAlt for 15 to 29, logoImage for 30
     * to 59, each centred with (176 - width) / 2.
     */
    public static void drawSplash() {
        Image img = null;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 220);
             if(stateTimer < 15)
            img = splashImage;
		else if(stateTimer >= 15 && stateTimer < 30)
            img = splashImageAlt;
		else
            img = logoImage;
        if(stateTimer < 60) {
            graphics.drawImage(img, (176 - img.getWidth()) / 2, (220 - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            // At frame 60 the splash images are dropped and the loading-screen images loaded
            // before startup loading begins.
            try {
                releaseSplashImages();
                loadingImage = Image.createImage("/loading.png");
                shineImage = Image.createImage("/shine.png");
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            setState(2);
        }
    }
    
    /**
     * The offset rises by 2, wraps at 208, is used for drawing, then rises by 2 again, so it moves
     * 4 pixels per frame in all. The tile's last offset rows go at the top, a full copy starts at
     * the offset, and when the offset is below 12 a third piece fills the rest down to 220. With
     * offset 4: rows 0 to 3, then 4 to 211, then 212 to 219.
     */
    public static void scrollBackground() {
        backgroundScroll += 2;
        backgroundScroll %= 208;
		drawRegion(bgImages[0], 0, 208 - backgroundScroll, 176, backgroundScroll, 0, 0, 0, 0);
		drawRegion(bgImages[0], 0, 0, 176, 208, 0, 0, backgroundScroll, 0);
		if(220 - backgroundScroll > 208) {
			drawRegion(bgImages[0], 0, 0, 176, 220 - (208 + backgroundScroll), 0, 0, backgroundScroll + 208, 0);
        }
        backgroundScroll += 2;
    }
    
    public static void drawBackground() {
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 4:
                // The offset grows as cameraY falls, so the tiled 208-pixel image moves down as
                // the camera rises; levels 3, 5 and 6 draw one still image instead.
                int offsetY = (mapHeight - cameraY) % 208;
                drawRegion(background, 0, 208 - offsetY, 176, offsetY, 0, 0, 0, 0);
                drawRegion(background, 0, 0, 176, 208, 0, 0, offsetY, 0);
                if (220 - offsetY > 208) {
                    drawRegion(background, 0, 0, 176, 220 - (208 + offsetY), 0, 0, offsetY + 208, 0);
                }
                break;
            case 3:
            case 5:
            case 6:
                graphics.drawImage(background, 0, 0, 0);
                break;
        }
    }
    public static void drawGemScreen() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 220);
        // The skill panel shows only while key mask 4096 is down; releasing it returns to the
        // fireworks.
        if(isPressed(4096) || isHeld(4096))
            showSkillPanel = true;
		else
            showSkillPanel = false;
        if(showSkillPanel) {
            // Skill icons share the key-label grid. Unlocked skill i uses the sheet cell at x 19 +
            // 19 * i, and locked ones use the cell at x 0.
            for(int i = 0; i < 12; i++)
                drawOutlinedText(graphics, keyLabels[i], 34 + 44 * (i % 3), 24 + 44 * (i / 3), Graphics.TOP | Graphics.HCENTER);

            for(int i = 0; i < 9; i++)
                if(skillUnlocked[i])
                    drawRegion(itemSheet, 19 + i * 19, 0, 19, 15,
                    	0, 49 + 44 * (i % 3), 24 + 44 * (i / 3), Graphics.TOP | Graphics.HCENTER);
				else
                    drawRegion(itemSheet, 0, 0, 19, 15,
                    	0, 49 + 44 * (i % 3), 24 + 44 * (i / 3), Graphics.TOP | Graphics.HCENTER);

            // The key-0 slot shows the icon of whichever of skills 9 and 10 is unlocked,
            // preferring 9.
            if(skillUnlocked[9])
                drawRegion(itemSheet, 190, 0, 19, 15,
                	0, 93, 156, Graphics.TOP | Graphics.HCENTER);
			else if(skillUnlocked[10])
                drawRegion(itemSheet, 209, 0, 19, 15,
                	0, 93, 156, Graphics.TOP | Graphics.HCENTER);
			else if(!skillUnlocked[9] && !skillUnlocked[10])
                drawRegion(itemSheet, 0, 0, 19, 15,
                	0, 93, 156, Graphics.TOP | Graphics.HCENTER);
            if(sparkUnlocked)
                drawRegion(itemSheet, 249, 0, 21, 18,
                	0, 49, 156, Graphics.TOP | Graphics.HCENTER);
			else
                drawRegion(itemSheet, 352, 0, 21, 18, 0, 49, 156, Graphics.TOP | Graphics.HCENTER);
            if(shieldUnlocked)
                drawRegion(itemSheet, 228, 0, 21, 18,
                	0, 137, 156, Graphics.TOP | Graphics.HCENTER);
			else
                drawRegion(itemSheet, 352, 0, 21, 18,
                	0, 137, 156, Graphics.TOP | Graphics.HCENTER);
            // Each bar is gemCounts pixels high, growing up from y 213, with colours taken from
            // Particle.paletteColor.
            graphics.setColor(Particle.paletteColor(2));
            graphics.fillRect(4, 213 - gemCounts[2], 20, gemCounts[2]);
            graphics.setColor(Particle.paletteColor(1));
            graphics.fillRect(31, 213 - gemCounts[1], 20, gemCounts[1]);
            graphics.setColor(Particle.paletteColor(4));
            graphics.fillRect(58, 213 - gemCounts[4], 20, gemCounts[4]);
            graphics.setColor(Particle.paletteColor(0));
            graphics.fillRect(85, 213 - gemCounts[0], 20, gemCounts[0]);
            graphics.setColor(Particle.paletteColor(3));
            graphics.fillRect(112, 213 - gemCounts[3], 20, gemCounts[3]);
            drawRegion(uiBar, 0, 0, 176, 28, 0, 0, 192, Graphics.TOP | Graphics.LEFT);
        } else {
            // Pools are drawn before trimming, so a burst is shown for the frame in which its last
            // particle burns out.
            drawPool(poolLight);	drawPool(poolPoison);	drawPool(poolStone);
            drawPool(poolSpark);	drawPool(poolWind);		drawPool(poolDark);
            drawPool(poolFire);		drawPool(poolBlade);	drawPool(poolWater);
            drawPool(poolIce);		drawShots(slotShot);
            trimPool(poolLight);	trimPool(poolPoison);	trimPool(poolStone);
            trimPool(poolSpark);	trimPool(poolWind);		trimPool(poolDark);
            trimPool(poolFire);		trimPool(poolBlade);	trimPool(poolWater);
            trimPool(poolIce);		trimShots(slotShot);
            // The locked-skill tip stays for about 21 frames after a locked key is used.
            if(showLockedTip) {
                lockedTipTimer++;
                drawOutlinedText(graphics, textTable[15], 88, 110, Graphics.TOP | Graphics.HCENTER);
                if(lockedTipTimer > 20) {
                    showLockedTip = false;
                    lockedTipTimer = 0;
                }
            }
            graphics.drawImage(endImage, 0, 220, Graphics.LEFT | Graphics.BOTTOM);
            // Gem indicator: five cells 20 pixels apart from x 38, in the colour's palette shade
            // while that colour has gems and grey when it is empty.
            for(int i = 0; i < gemCounts.length; i++)
                if(gemCounts[i] > 0) {
                    graphics.setColor(Particle.paletteColor(i));
                    graphics.fillRect(38 + i * 20, 214, 21, 6);
                } else {
                    graphics.setColor(0x959595);
                    graphics.fillRect(38 + i * 20, 214, 21, 6);
                }

            graphics.setColor(255, 255, 255);
            graphics.drawRect(37, 213, 102, 7);
            // Each skill key is gated on its unlock flag, and a locked key shows the tip text
            // instead. Only the first matching key in this chain acts in a frame. Key mask to shot
            // kind: 128 gives 1, 4 gives 6, 64 gives 4, 2 gives 3, 16 gives 8, 1 gives 2, 32 gives
            // 7, 8 gives 9, 16384 gives 5, 1024 gives 0. '#' (512) toggles heart-shaped bursts once
            // the shield is unlocked, and '*' (2048) toggles random colours once the spark is
            // unlocked.
            if(gemTotal > 0 && selectedGem != -1) {
                graphics.drawImage(gemMarker, 48 + selectedGem * 20, 210, Graphics.BOTTOM | Graphics.HCENTER);
                // A press queues this kind in the first free slot; with all three slots taken, the
                // press is lost. Holding the key then cycles selectedGem every fifth frame.
                if((isPressed(128) || isHeld(128)) && skillUnlocked[0]) {
                    if(isPressed(128)) {
                        for(int i = 0; i < slotKind.length; i++)
                            if(slotKind[i] == -1) {
                                slotKind[i] = 1;
                                break;
                            }
                    }

                    if(stateTimer % 5 == 0) {
                        selectedGem++;
                        if(selectedGem > 4)
                            selectedGem = 0;
                        // This loop ends only if some gem count is positive. The gemTotal > 0 test
                        // above is the guard, so gemTotal must always equal the sum of gemCounts.
                        // resetGemScreen sets it that way, and each launch lowers both together.
                        while(gemCounts[selectedGem] <= 0) {
                            selectedGem++;
                            if(selectedGem > 4)
                                selectedGem = 0;
                        }

                    }
                } else
                if((isPressed(128) || isHeld(128)) && !skillUnlocked[0])
                    showLockedTip = true;
                else
                if((isPressed(4) || isHeld(4)) && skillUnlocked[5]) {
                    if(isPressed(4)) {
                        for(int i = 0; i < slotKind.length; i++)
                            if(slotKind[i] == -1) {
                                slotKind[i] = 6;
                                break;
                            }
                    }

                    if(stateTimer % 5 == 0) {
                        selectedGem++;
                        if(selectedGem > 4)
                            selectedGem = 0;
                        while(gemCounts[selectedGem] <= 0) {
                            selectedGem++;
                            if(selectedGem > 4)
                                selectedGem = 0;
                        }

                    }
                } else
                if((isPressed(4) || isHeld(4)) && !skillUnlocked[5])
                    showLockedTip = true;
                else
                if((isPressed(64) || isHeld(64)) && skillUnlocked[3]) {
                    if(isPressed(64)) {
                        for(int i = 0; i < slotKind.length; i++)
                            if(slotKind[i] == -1) {
                                slotKind[i] = 4;
                                break;
                            }
                    }

                    if(stateTimer % 5 == 0) {
                        selectedGem++;
                        if(selectedGem > 4)
                            selectedGem = 0;
                        while(gemCounts[selectedGem] <= 0) {
                            selectedGem++;
                            if(selectedGem > 4)
                                selectedGem = 0;
                        }

                    }
                } else
                if((isPressed(64) || isHeld(64)) && !skillUnlocked[3])
                    showLockedTip = true;
                else
                if((isPressed(2) || isHeld(2)) && skillUnlocked[2]) {
                    if(isPressed(2)) {
                        for(int i = 0; i < slotKind.length; i++)
                            if(slotKind[i] == -1) {
                                slotKind[i] = 3;
                                break;
                            }
                    }

                    if(stateTimer % 5 == 0) {
                        selectedGem++;
                        if(selectedGem > 4)
                            selectedGem = 0;
                        while(gemCounts[selectedGem] <= 0) {
                            selectedGem++;
                            if(selectedGem > 4)
                                selectedGem = 0;
                        }

                    }
                } else
                if((isPressed(2) || isHeld(2)) && !skillUnlocked[2])
                    showLockedTip = true;
                else
                if((isPressed(16) || isHeld(16)) && skillUnlocked[7]) {
                    if(isPressed(16)) {
                        for(int i = 0; i < slotKind.length; i++)
                            if(slotKind[i] == -1) {
                                slotKind[i] = 8;
                                break;
                            }
                    }

                    if(stateTimer % 5 == 0) {
                        selectedGem++;
                        if(selectedGem > 4)
                            selectedGem = 0;
                        while(gemCounts[selectedGem] <= 0) {
                            selectedGem++;
                            if(selectedGem > 4)
                                selectedGem = 0;
                        }

                    }
                } else
                if((isPressed(16) || isHeld(16)) && !skillUnlocked[7])
                    showLockedTip = true;
                else
                if((isPressed(1) || isHeld(1)) && skillUnlocked[1]) {
                    if(isPressed(1)) {
                        for(int i = 0; i < slotKind.length; i++)
                            if(slotKind[i] == -1) {
                                slotKind[i] = 2;
                                break;
                            }
                    }

                    if(stateTimer % 5 == 0) {
                        selectedGem++;
                        if(selectedGem > 4)
                            selectedGem = 0;
                        while(gemCounts[selectedGem] <= 0) {
                            selectedGem++;
                            if(selectedGem > 4)
                                selectedGem = 0;
                        }

                    }
                } else
                if((isPressed(1) || isHeld(1)) && !skillUnlocked[1])
                    showLockedTip = true;
                else
                if((isPressed(32) || isHeld(32)) && skillUnlocked[6]) {
                    if(isPressed(32)) {
                        for(int i = 0; i < slotKind.length; i++)
                            if(slotKind[i] == -1) {
                                slotKind[i] = 7;
                                break;
                            }
                    }

                    if(stateTimer % 5 == 0) {
                        selectedGem++;
                        if(selectedGem > 4)
                            selectedGem = 0;
                        while(gemCounts[selectedGem] <= 0) {
                            selectedGem++;
                            if(selectedGem > 4)
                                selectedGem = 0;
                        }

                    }
                } else
                if((isPressed(32) || isHeld(32)) && !skillUnlocked[6])
                    showLockedTip = true;
                else
                if((isPressed(8) || isHeld(8)) && skillUnlocked[8]) {
                    if(isPressed(8)) {
                        for(int i = 0; i < slotKind.length; i++)
                            if(slotKind[i] == -1) {
                                slotKind[i] = 9;
                                break;
                            }
                    }

                    if(stateTimer % 5 == 0) {
                        selectedGem++;
                        if(selectedGem > 4)
                            selectedGem = 0;
                        while(gemCounts[selectedGem] <= 0) {
                            selectedGem++;
                            if(selectedGem > 4)
                                selectedGem = 0;
                        }

                    }
                } else
                if((isPressed(8) || isHeld(8)) && !skillUnlocked[8])
                    showLockedTip = true;
                else
                if((isPressed(16384) || isHeld(16384)) && skillUnlocked[4]) {
                    if(isPressed(16384)) {
                        for(int i = 0; i < slotKind.length; i++)
                            if(slotKind[i] == -1) {
                                slotKind[i] = 5;
                                break;
                            }
                    }

                    if(stateTimer % 5 == 0) {
                        selectedGem++;
                        if(selectedGem > 4)
                            selectedGem = 0;
                        while(gemCounts[selectedGem] <= 0) {
                            selectedGem++;
                            if(selectedGem > 4)
                                selectedGem = 0;
                        }

                    }
                } else
                if((isPressed(16384) || isHeld(16384)) && !skillUnlocked[4])
                    showLockedTip = true;
                else
                if((isPressed(1024) || isHeld(1024)) && (skillUnlocked[9] || skillUnlocked[10])) {
                    if(isPressed(1024)) {
                        for(int i = 0; i < slotKind.length; i++)
                            if(slotKind[i] == -1) {
                                slotKind[i] = 0;
                                break;
                            }

                    }
                    if(stateTimer % 5 == 0) {
                        selectedGem++;
                        if(selectedGem > 4)
                            selectedGem = 0;
                        while(gemCounts[selectedGem] <= 0) {
                            selectedGem++;
                            if(selectedGem > 4)
                                selectedGem = 0;
                        }

                    }
                } else
                if((isPressed(1024) || isHeld(1024)) && !skillUnlocked[9] && !skillUnlocked[10])
                    showLockedTip = true;
                else
                if(isPressed(512) && shieldUnlocked)
                    Particle.heartShapes = !Particle.heartShapes;
				else
                if(isPressed(2048) && sparkUnlocked)
                    Particle.randomColors = !Particle.randomColors;
            } else
            if(gemTotal <= 0)
                drawOutlinedText(graphics, textTable[14], 88, 146, Graphics.TOP | Graphics.HCENTER);
            // Shots in flight burst even once the last gem is spent. selectedGem is -1 only when
            // the screen opened with no gems, so nothing was queued.
            if(selectedGem != -1) {
                for(int i = 0; i < slotKind.length; i++) {
                    // A queued slot launches only on a frame with no key pressed or held, so a
                    // shot leaves after the key is let go.
                    if(slotShot[i] == null && !slotBusy[i] && slotKind[i] != -1) {
                        if(!anyPressed() && !anyHeld()) {
                            // If the current colour ran out and gems remain, selection first moves
                            // on to the next colour that has gems.
                            if(gemCounts[selectedGem] <= 0 && gemTotal > 0)
                                while(gemCounts[selectedGem] <= 0) {
                                    selectedGem++;
                                    if(selectedGem > 4)
                                        selectedGem = 0;
                                }

                            // Shape and colour are fixed into the slot here; toggling
                            // Particle.heartShapes later does not change a shot already in flight.
                            slotShape[i] = Particle.heartShapes ? 1 : 0;
                            // A shot launched with no gems left takes the colour but changes no
                            // counts.
                            slotColor[i] = selectedGem;
                            if(gemCounts[selectedGem] > 0) {
                                gemCounts[selectedGem]--;
                                gemTotal--;
                            }
                            // The shot starts at (88, 195) and flies to a random burst point. Its
                            // kind comes from Particle.randomInRange(0, 1), and the last argument
                            // is drawn from 9..12 when that value is non-zero, else from 6..10.
                            slotPosition[i][0] = Particle.randomInRange(50, 126);
                            slotPosition[i][1] = Particle.randomInRange(60, 100);
                            int d = Particle.randomInRange(0, 1);
                            Particle.spawnSingle(d, 88, 195, slotPosition[i][0], slotPosition[i][1], d != 0 ? Particle.randomInRange(9, 12) : Particle.randomInRange(6, 10));
                            // Particle.singleParticle is read right after spawnSingle, so it must
                            // be the particle that call produced. It is kept as the slot's
                            // in-flight shot.
                            slotShot[i] = Particle.singleParticle;
                            slotBusy[i] = true;
                        }
                    } else
                    if(slotShot[i] != null && slotKind[i] != -1 && slotBusy[i] && slotShot[i].life <= 0) {
                        // Each kind passes its own burst index to Particle.spawnBurst and keeps
                        // the resulting Particle.particles in its own pool; kind 0 bursts with
                        // index 9 if skill 9 is unlocked, otherwise 10.
                        switch(slotKind[i]) {
                        case 1:
                            Particle.spawnBurst(0, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
                            poolFire[fireIndex % poolFire.length] = Particle.particles;
                            fireIndex++;
                            break;

                        case 2:
                            Particle.spawnBurst(1, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
                            poolLight[lightIndex % poolLight.length] = Particle.particles;
                            lightIndex++;
                            break;

                        case 3:
                            Particle.spawnBurst(2, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
                            poolWind[windIndex % poolWind.length] = Particle.particles;
                            windIndex++;
                            break;

                        case 4:
                            Particle.spawnBurst(3, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
                            poolDark[darkIndex % poolDark.length] = Particle.particles;
                            darkIndex++;
                            break;

                        case 5:
                            Particle.spawnBurst(4, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
                            poolStone[stoneIndex % poolStone.length] = Particle.particles;
                            stoneIndex++;
                            break;

                        case 6:
                            Particle.spawnBurst(5, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
                            poolWater[waterIndex % poolWater.length] = Particle.particles;
                            waterIndex++;
                            break;

                        case 7:
                            Particle.spawnBurst(6, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
                            poolBlade[bladeIndex % poolBlade.length] = Particle.particles;
                            bladeIndex++;
                            break;

                        case 8:
                            Particle.spawnBurst(7, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
                            poolIce[iceIndex % poolIce.length] = Particle.particles;
                            iceIndex++;
                            break;

                        case 9:
                            Particle.spawnBurst(8, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
                            poolPoison[poisonIndex % poolPoison.length] = Particle.particles;
                            poisonIndex++;
                            break;

                        case 0:
                            if(skillUnlocked[9])
                                Particle.spawnBurst(9, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
							else if(skillUnlocked[10])
                                Particle.spawnBurst(10, slotColor[i], slotShape[i], slotPosition[i][0], slotPosition[i][1]);
                            poolSpark[sparkIndex % poolSpark.length] = Particle.particles;
                            sparkIndex++;
                            break;
                        }
                        // The screen flashes the shot's colour for one frame, and the slot's
                        // fields go back to free so it can take another key.
                        graphics.setColor(Particle.paletteColor(slotColor[i]));
                        graphics.fillRect(0, 0, 176, 220);
                        slotKind[i] = -1;
                        slotColor[i] = -1;
                        slotShape[i] = -1;
                        slotBusy[i] = false;
                        slotShot[i] = null;
                        slotPosition[i][0] = 0;
                        slotPosition[i][1] = 0;
                    }
                }

            }
            graphics.drawImage(backIcon, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(skillPanelIcon, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Key mask 8192 leaves the gem screen whatever leftHanded is: to the title when entered
        // from there, else to level select, saving progress first.
        if(isPressed(8192)) {
            setState(12);
            if(lastScreen == 0)
                subState = lastScreen;
			else
                subState = 7;
            screenTimer = 170;
            saveProgress();
        }
    }
    
    /**
     * Five red dots mark the life positions, and one lifeIcon is drawn per remaining life, 12
     * pixels apart.
     */
    public static void drawHud() {
    	graphics.drawImage(portrait, 5, 3, 0);
        graphics.setColor(255, 0, 0);
        for(int i = 0; i < 5; i++)
            graphics.fillRect(33 + i * 12, 11, 2, 2);

        for(int i = 0; i < Sprite.lives; i++)
    		graphics.drawImage(lifeIcon, 30 + i * 12, 6, 0);
    }
    
    /**
     * Countdown on the sprite's stateTimer: above 9 the sprite shows on two of every four values,
     * from 9 down to 2 it shows steadily, at 1 it clears fadingOut and stops at 0, and at 0 it
     * just draws.
     */
    public static void drawSpriteAnimation(Sprite sprite) {
        if(sprite.stateTimer > 9) {
            sprite.stateTimer--;
            if(sprite.stateTimer % 4 == 0 || sprite.stateTimer % 4 == 1)
                sprite.animation.draw(graphics, 88, 110, false, false, sprite.frameValue);
        } else if(sprite.stateTimer > 1) {
            sprite.stateTimer--;
            sprite.animation.draw(graphics, 88, 110, false, false, sprite.frameValue);
        } else
        if(sprite.stateTimer == 1) {
            sprite.animation.draw(graphics, 88, 110, false, false, sprite.frameValue);
            fadingOut = false;
            sprite.stateTimer = 0;
        } else {
            sprite.animation.draw(graphics, 88, 110, false, false, sprite.frameValue);
        }
    }

public static void drawPlayerPanel() {
	drawHud();
	// The same panel image is drawn twice, the second with transform 2 (the MIDP mirror
	// transform), giving halves that are mirror images about x 88.
	drawRegion(uiTop, 0, 0, 47, 89,
		0, 88, 62, Graphics.TOP | Graphics.RIGHT);
	drawRegion(uiTop, 0, 0, 47, 89,
		2, 88, 62, Graphics.TOP | Graphics.LEFT);
	// Every unlocked animation is drawn at the same centre point, so later ones in this list draw
	// over earlier ones.
	if(skillUnlocked[1])        drawSpriteAnimation(skillSprite20);
	if(skillUnlocked[8])        drawSpriteAnimation(skillSprite22);
	if(skillUnlocked[4])        drawSpriteAnimation(skillSprite21);
	if(skillUnlocked[10])       drawSpriteAnimation(skillSprite29);
	if(skillUnlocked[9])        drawSpriteAnimation(skillSprite28);
	if(skillUnlocked[2])        drawSpriteAnimation(skillSprite26);
	if(skillUnlocked[3])        drawSpriteAnimation(skillSprite24);
	if(skillUnlocked[0])        drawSpriteAnimation(skillSprite19);
	if(skillUnlocked[6])        drawSpriteAnimation(skillSprite25);
	if(skillUnlocked[5])        drawSpriteAnimation(skillSprite27);
	if(skillUnlocked[7])        drawSpriteAnimation(skillSprite23);
	if(sparkUnlocked)           drawSpriteAnimation(sparkSprite);
	if(shieldUnlocked)          drawSpriteAnimation(shieldSprite);	
	// Gem bars repeat the skill-panel layout: each colour's count in pixels above y 213.
	graphics.setColor(Particle.paletteColor(2));
	graphics.fillRect(4, 213 - gemCounts[2], 20, gemCounts[2]);
	graphics.setColor(Particle.paletteColor(1));
	graphics.fillRect(31, 213 - gemCounts[1], 20, gemCounts[1]);
	graphics.setColor(Particle.paletteColor(4));
	graphics.fillRect(58, 213 - gemCounts[4], 20, gemCounts[4]);
	graphics.setColor(Particle.paletteColor(0));
	graphics.fillRect(85, 213 - gemCounts[0], 20, gemCounts[0]);
	graphics.setColor(Particle.paletteColor(3));
	graphics.fillRect(112, 213 - gemCounts[3], 20, gemCounts[3]);	
	drawRegion(uiBar, 0, 0, 176, 28,
		0, 0, 192, Graphics.TOP | Graphics.LEFT);
    Sprite.goal.animation.draw(graphics, 156, 208, false, false, Sprite.goal.frameValue);   // 绘制当前帧
    Sprite.goal.advanceFrame();   
    // 如果序列不是0且动画已结束，则切回序列0
    if (Sprite.goal.sequence != 0 && Sprite.goal.animDone) {
        Sprite.goal.setSequence(0, false);
    }
	}

	/**
	 * Draw order sets the layering: pickups, switches, platforms, enemies, bonuses, the player,
	 * then hazards on top. Only sprites that are both active and on screen appear.
	 */
	public static void drawAllSprites() {
		// Each group is drawn with the camera offset and its animation advanced only when drawn,
		// so sprites off screen or inactive keep their frame.
		int i = 0;
		while (i < Sprite.pickupCount) {
			Sprite pickup = Sprite.pickups[i];
			if (pickup.active && pickup.onScreen) {
				pickup.draw(graphics, cameraX, cameraY);
				pickup.advanceFrame();   // 切换到下一帧
			}
			i++;
		}

		i = 0;
		while (i < Sprite.switchCount) {
			Sprite switchSprite = Sprite.switches[i];
			if (switchSprite.active && switchSprite.onScreen) {
				switchSprite.draw(graphics, cameraX, cameraY);
				switchSprite.advanceFrame();
			}
			i++;
		}

		i = 0;
		while (i < Sprite.platformCount) {
			Sprite platform = Sprite.platforms[i];
			if (platform.active && platform.onScreen) {
				platform.draw(graphics, cameraX, cameraY);
				platform.advanceFrame();
			}
			i++;
		}

		i = 0;
		while (i < Sprite.enemyCount) {
			Sprite enemy = Sprite.enemies[i];
			if (enemy.active && enemy.onScreen) {
				enemy.draw(graphics, cameraX, cameraY);
				enemy.advanceFrame();
			}
			i++;
		}

		i = 0;
		while (i < Sprite.bonusCount) {
			Sprite bonus = Sprite.bonuses[i];
			if (bonus.active && bonus.onScreen) {
				bonus.draw(graphics, cameraX, cameraY);
				bonus.advanceFrame();
			}
			i++;
		}

		Sprite player = Sprite.player;
		// While hurt, the player is drawn only on odd frames, which makes it blink, though its
		// animation still advances every frame.
		if (Sprite.hurt) {
			if (stateTimer % 2 == 1) {
				player.draw(graphics, cameraX, cameraY);
			}
		} else {
			player.draw(graphics, cameraX, cameraY);
		}
		player.advanceFrame();

		i = 0;
		while (i < Sprite.hazardCount) {
			Sprite hazard = Sprite.hazards[i];
			if (hazard.active && hazard.onScreen) {
				hazard.draw(graphics, cameraX, cameraY);
				hazard.advanceFrame();
			}
			i++;
		}
	}

	/**
	 * Story text scrolls up through a narrow band from y 155 to 192 below the story image.
	 */
	public static void drawStoryScreen() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 220);
		graphics.drawImage(storyImage, 88, 12, Graphics.TOP | Graphics.HCENTER);
        screenTimer--;
        int i = 0;
        int y = screenTimer;
        while (i < messageLines.length) {
            if(y <= 192 && y >= 155)
                drawOutlinedText(graphics, messageLines[i], 88 - graphics.getFont().stringWidth(messageLines[i]) / 2, y, Graphics.TOP | Graphics.LEFT);
            i++;
			y += 16;
        }
        if (leftHanded) {
			graphics.drawImage(selectIcon, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
        }else{
			graphics.drawImage(selectIcon, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Select moves to level select with the first level highlighted and its description
        // loaded.
        if(isSelectPressed()) {
            setState(1);
            setScreen(7);
            menuIndex = 0;
            screenTimer = 170;
            splitMessages(textTable[8 + menuIndex]);
        }
    }

/**
 * soundOffImage is shown while sound is on and soundOnImage while it is off.
 */
public static void drawSoundScreen() {
    	graphics.drawImage(pausePanel, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
        if(soundEnabled)
            graphics.drawImage(soundOffImage, 88, 90, Graphics.VCENTER | Graphics.HCENTER);
		else
            graphics.drawImage(soundOnImage, 88, 90, Graphics.VCENTER | Graphics.HCENTER);
        if(leftHanded) {
			graphics.drawImage(backIcon, 32, 158, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(selectIcon, 144, 158, Graphics.BOTTOM | Graphics.RIGHT);
        }else{
			graphics.drawImage(selectIcon, 32, 158, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(backIcon, 144, 158, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Select toggles sound, stopping or restarting currentMusic; either key returns to the
        // screen the sound settings were opened from.
        if(isSelectPressed()) {
            if(soundEnabled) {
                soundEnabled = false;
                stopMusic();
            } else {
                soundEnabled = true;
                playMusic(currentMusic);
            }
            setState(1);
            setScreen(lastScreen);
        }else if(isBackPressed()) {
            setState(1);
            setScreen(lastScreen);
        }
    }


public static void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
    graphics.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }
    
    /**
     * Splits on '|' into one more entry than there are bars. A trailing bar leaves the last entry
     * null: "a|b|" gives "a", "b" and null, and an empty string gives a single null.
     * drawOutlinedText skips nulls.
     */
    public static void splitMessages(String text) {
        int start = 0;
        int count = 1;
        for(int i = 0; i < text.length(); i++)
            if(text.charAt(i) == '|')
                count++;

        messageLines = new String[count];
        int idx = 0;
        int i = 0;
        while(i < text.length()) {
            while(i < text.length() && text.charAt(i) != '|')
                i++;
            messageLines[idx] = text.substring(start, i);
            idx++;
            i++;
            start = i;
        }

    }
    
    /**
     * Four black copies offset one pixel diagonally make an outline under the coloured text; null
     * or empty strings draw nothing.
     */
    public static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor) {
        if(str == null || str.equals("")) {
            return;
        } else {
            g.setColor(0);
            g.drawString(str, x - 1, y - 1, anchor);
            g.drawString(str, x - 1, y + 1, anchor);
            g.drawString(str, x + 1, y - 1, anchor);
            g.drawString(str, x + 1, y + 1, anchor);
            g.setColor(0xffe18f);
            g.drawString(str, x, y, anchor);
            return;
        }
    }
    
    /**
     * The clip is reset to the full screen before drawing, so no clip left by earlier drawing cuts
     * the tip.
     */
    public static void drawMessage(int index) {
        graphics.setClip(0, 0, 176, 220);
        graphics.clipRect(0, 0, 176, 220);
        drawWrappedText(index, 110, false);
    }
    
    /**
     * Breaks are cached per index, and the first call for a new index measures the text and then
     * calls itself to draw. Lines start at x 25 and are 18 pixels apart.
     */
    public static void drawWrappedText(int index, int y, boolean prefixSpaces) {
        String text;
        if(prefixSpaces)
            text = "        " + textTable[index];
		else
            text = textTable[index];
        if(index == wrappedIndex) {
            graphics.setColor(0xffe18f);
            int start = 0;
            for(int i = 0; i < wrapBreaks.length; i++)
                if(wrapBreaks[i] != -1) {
                    graphics.drawString(text.substring(start, wrapBreaks[i]), 25, y + 18 * i, Graphics.TOP | Graphics.LEFT);
                    start = wrapBreaks[i];
                } else {
                graphics.drawString(text.substring(start), 25, y + 18 * i, Graphics.TOP | Graphics.LEFT);
                return;
            }
            graphics.drawString(text.substring(start), 25, y + 18 * wrapBreaks.length, Graphics.TOP | Graphics.LEFT);

        } else {
            // Character widths are summed, and the character that pushes the sum past 126 starts
            // the next line: with 7-pixel characters, 18 fit and index 18 becomes the first break,
            // its width starting the new line.
            int maxWidth = 126;
            int currentWidth = 0;
            int d = 0;
            int i = 0;
            for(int j = 0; j < text.length(); j++) {
                d = font.charWidth(text.charAt(j));
                currentWidth += d;
                if(currentWidth > maxWidth) {
                    currentWidth = d;
                    wrapBreaks[i] = j;
                    i++;
                }
            }

            // Unused break slots are set to -1 so the drawing pass knows where the last line
            // starts.
            for(int k = i; k < wrapBreaks.length; k++)
                wrapBreaks[k] = -1;

            wrappedIndex = index;
            drawWrappedText(index, y, prefixSpaces);
        }
    }

    /**
     * Resets the level-wide flags and counters kept in Sprite before play begins; cameraY starts
     * at mapHeight, the bottom of the map.
     */
    public static void resetLevel() {
        menuIndex = 0;
        cameraY = mapHeight;
        Sprite.eventCount = 0;
        Sprite.chargeTicks = 0;
        Sprite.hurt = false;
        Sprite.switchDone = false;
        Sprite.gameOver = false;
        Sprite.canDash = true;
        Sprite.hurtTimer = 0;
        Sprite.straightJump = false;
        Sprite.grounded = false;
        Sprite.lives = 5;
        Sprite.state = 0;
        if(level == 4)
            Sprite.clearSlashes();
        won = false;
        showPlayerPanel = false;
        fadingOut = false;
        graphics.setClip(0, 0, 176, 220);
        // Levels above 5 use the track one below their number; others use the track equal to it.
        if(level > 5)
            playMusic(level - 1);
        else
            playMusic(level);
    }

    /**
     * Every panel sprite uses animation type 35 with its own sequence, 19 to 31, centred at (88,
     * 110). This needs Animation.animations loaded, so it runs after loadSpriteSheets.
     */
    public static void createSprites() {
        skillSprite19 = new Sprite();
        skillSprite19.type = 35;
        skillSprite19.animation = Animation.animations[skillSprite19.type];
        skillSprite19.setSequence(19, false);
        skillSprite19.x = 88;
        skillSprite19.y = 110;
        skillSprite19.active = skillUnlocked[0];
        skillSprite23 = new Sprite();
        skillSprite23.type = 35;
        skillSprite23.animation = Animation.animations[skillSprite23.type];
        skillSprite23.setSequence(23, false);
        skillSprite23.x = 88;
        skillSprite23.y = 110;
        skillSprite23.active = skillUnlocked[7];
        skillSprite26 = new Sprite();
        skillSprite26.type = 35;
        skillSprite26.animation = Animation.animations[skillSprite26.type];
        skillSprite26.setSequence(26, false);
        skillSprite26.x = 88;
        skillSprite26.y = 110;
        skillSprite26.active = skillUnlocked[2];
        skillSprite24 = new Sprite();
        skillSprite24.type = 35;
        skillSprite24.animation = Animation.animations[skillSprite24.type];
        skillSprite24.setSequence(24, false);
        skillSprite24.x = 88;
        skillSprite24.y = 110;
        skillSprite24.active = skillUnlocked[3];
        skillSprite28 = new Sprite();
        skillSprite28.type = 35;
        skillSprite28.animation = Animation.animations[skillSprite28.type];
        skillSprite28.setSequence(28, false);
        skillSprite28.x = 88;
        skillSprite28.y = 110;
        skillSprite28.active = skillUnlocked[9];
        skillSprite29 = new Sprite();
        skillSprite29.type = 35;
        skillSprite29.animation = Animation.animations[skillSprite29.type];
        skillSprite29.setSequence(29, false);
        skillSprite29.x = 88;
        skillSprite29.y = 110;
        skillSprite29.active = skillUnlocked[10];
        skillSprite25 = new Sprite();
        skillSprite25.type = 35;
        skillSprite25.animation = Animation.animations[skillSprite25.type];
        skillSprite25.setSequence(25, false);
        skillSprite25.x = 88;
        skillSprite25.y = 110;
        skillSprite25.active = skillUnlocked[6];
        skillSprite27 = new Sprite();
        skillSprite27.type = 35;
        skillSprite27.animation = Animation.animations[skillSprite27.type];
        skillSprite27.setSequence(27, false);
        skillSprite27.x = 88;
        skillSprite27.y = 110;
        skillSprite27.active = skillUnlocked[5];
        skillSprite22 = new Sprite();
        skillSprite22.type = 35;
        skillSprite22.animation = Animation.animations[skillSprite22.type];
        skillSprite22.setSequence(22, false);
        skillSprite22.x = 88;
        skillSprite22.y = 110;
        skillSprite22.active = skillUnlocked[8];
        skillSprite20 = new Sprite();
        skillSprite20.type = 35;
        skillSprite20.animation = Animation.animations[skillSprite20.type];
        skillSprite20.setSequence(20, false);
        skillSprite20.x = 88;
        skillSprite20.y = 110;
        skillSprite20.active = skillUnlocked[1];
        skillSprite21 = new Sprite();
        skillSprite21.type = 35;
        skillSprite21.animation = Animation.animations[skillSprite21.type];
        skillSprite21.setSequence(21, false);
        skillSprite21.x = 88;
        skillSprite21.y = 110;
        skillSprite21.active = skillUnlocked[4];
        sparkSprite = new Sprite();
        sparkSprite.type = 35;
        sparkSprite.animation = Animation.animations[sparkSprite.type];
        sparkSprite.setSequence(31, false);
        sparkSprite.x = 88;
        sparkSprite.y = 110;
        sparkSprite.active = sparkUnlocked;
        shieldSprite = new Sprite();
        shieldSprite.type = 35;
        shieldSprite.animation = Animation.animations[shieldSprite.type];
        shieldSprite.setSequence(30, false);
        shieldSprite.x = 88;
        shieldSprite.y = 110;
        shieldSprite.active = shieldUnlocked;
    }

    /**
     * Loads saved progress and then sets level to 1 whatever was saved; track 0 starts.
     */
    public static void startLevel() {
        loadProgress();
        level = 1;
        playMusic(0);
    }

    /**
     * Prepares the gem screen. gemTotal becomes the sum of gemCounts, which the launch loop relies
     * on. selectedGem becomes the first colour with gems, or -1 when there are none, which
     * disables launching. All three slots are marked free (-1).
     */
    public static void resetGemScreen() {
        gemTotal = 0;
        for(int i = 0; i < gemCounts.length; i++)
            gemTotal += gemCounts[i];
        selectedGem = -1;
        for(int i = 0; i < gemCounts.length; i++)
            if(gemCounts[i] > 0) {
                selectedGem = i;
                break;
            }
        showSkillPanel = false;
        showLockedTip = false;
        lockedTipTimer = 0;
        Particle.randomColors = false;
        Particle.heartShapes = false;
        for(int i = 0; i < slotPosition.length; i++) {
            slotPosition[i][0] = 0;
            slotPosition[i][1] = 0;
        }
        for(int i = 0; i < slotBusy.length; i++)
            slotBusy[i] = false;
        for(int i = 0; i < slotShot.length; i++)
            slotShot[i] = null;
        for(int i = 0; i < slotKind.length; i++)
            slotKind[i] = -1;
        for(int i = 0; i < slotColor.length; i++)
            slotColor[i] = -1;
        for(int i = 0; i < slotShape.length; i++)
            slotShape[i] = -1;
        fireIndex = 0;
        iceIndex = 0;
        windIndex = 0;
        stoneIndex = 0;
        waterIndex = 0;
        lightIndex = 0;
        darkIndex = 0;
        sparkIndex = 0;
        poisonIndex = 0;
        bladeIndex = 0;
        // Track 6 plays on the gem screen.
        playMusic(6);
    }
    
    /**
     * The loading text blinks on three of every five steps, and the stars are fixed positions.
     */
    public static void drawLoadingScreen(int stage, int total) {
        graphics.drawImage(loadingImage, 166, 190, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(shineImage, 30, 30, 0);
        graphics.drawImage(shineImage, 60, 15, 0);
        graphics.drawImage(shineImage, 90, 18, 0);
        graphics.drawImage(shineImage, 35, 10, 0);
        graphics.drawImage(shineImage, 72, 24, 0);
        graphics.drawImage(shineImage, 47, 40, 0);
        if(stage % 5 == 0 || stage % 5 == 1 || stage % 5 == 2)
            drawOutlinedText(graphics, loadingText, 161, 210, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    /**
     * One step per frame: stages 1 to 8 each load one group of resources, other stages run
     * idleWait, and stage 9 moves to the title prompt. An exception in a step is printed and the
     * sequence goes on.
     */
    private static void loadStartup(int stage) {
		drawLoadingScreen(stage, 9);
		try {
			switch(stage) {
			default:
    			idleWait();
				break;
			case 1: loadDataHeader(); break;
			case 2: loadAnimationCount(); break;
			case 3: loadBackgrounds(); break;
			case 4: loadMenuImages(); break;
			case 5: loadStoryImages(); break;
			case 6: loadMapImages(); break;
			case 7: loadIconImages(); break;
			case 8: loadMusicPlayers(); break;
			case 9: setState(13); break;
		}
	}
	catch(Exception e) {
		e.printStackTrace();
	}
}

/**
 * Odd stages up to 7 release menu and previous-level assets, then the level's images and data
 * load. Stages not listed run idleWait.
 */
private static void loadLevel(int level, int stage) {
	drawLoadingScreen(stage, 19);
	drawMessage(tipIndex);
	try {
		switch(stage) {
		case 1:
			stopMusic();
			releaseBackground();
			releaseUiImages();
			releasePauseImages();
			releaseResultImages();
			break;
		case 3: releaseBackgrounds(); releaseMapImages(); break;
		case 5: releaseMenuImages(); releaseStoryImage(); break;
		case 7: releaseSpriteSheets(); releaseSprites(); break;
		case 9:
		   // Level 6 reuses the level-5 background.
		   if(GameCanvas.level != 6) {
                background = Image.createImage("/bg_" + level + ".png");
		   }else{
                background = Image.createImage("/bg_5.png");
		   }
		   break;
		case 10: loadUiImages(); loadPauseImages(); loadResultImages(); break;
			
		case 12:
            // The stream is opened once and positioned by skipping a fixed 18 bytes and then
            // dataOffsets[1]; stages 13 and 14 read from it in that order.
            if(dataStream == null) {
                dataStream = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));
                dataStream.skip(18L);
                dataStream.skip(dataOffsets[1]);
            }
            break;
 			default:
    			idleWait();
				break;
			case 13:	loadSpriteData(dataStream, level); break;
			case 14: loadSpriteSheets(dataStream); break;
			// Closing and nulling the stream makes stage 12 open it again for the next level.
			case 15: dataStream.close(); dataStream = null; Thread.sleep(100); break;
			case 17: Animation.loadPendingImages(); break;
			// With no saved record, gems and skills are cleared; otherwise hasSaveData has already
			// loaded them. The level is then reset, its panel sprites built and play begins.
			case 19:
    			if(!hasSaveData()) {
        			for(int j = 0; j < gemCounts.length; j++)
            			gemCounts[j] = 0;
        			for(int j = 0; j < skillUnlocked.length; j++)
            			skillUnlocked[j] = false;
				}
				resetLevel();
				createSprites();
				setState(3);
			  break;
		}
	}
	catch(Exception e) {
		e.printStackTrace();
	}
}	
	/**
	 * Loads bg_1 to bg_5 into slots 0 to 4.
	 */
	public static void loadBackgrounds() throws Exception {
		for(int i = 0; i < bgImages.length; i++) {
			bgImages[i] = Image.createImage("/bg_" + (i + 1) + ".png");
		}
	}
	/**
	 * mapImages[0] is the tile drawn for locked levels; levels use mapImages[1] upward.
	 */
	public static void loadMapImages() throws Exception {
		for (int i = 0; i < mapImages.length; i++) {
			mapImages[i] = Image.createImage("/map_" + i + ".png");
		}
		borderImage = Image.createImage("/biankuang.png");
	}
	public static void loadUiImages() throws Exception {
		uiTop = Image.createImage("/ui_2.png");
		uiBar = Image.createImage("/ui_1.png");
		portrait = Image.createImage("/poto_life.png");
		lifeIcon = Image.createImage("/life.png");
	}
	public static void loadResultImages() throws Exception {
		winImage = Image.createImage("/win.png");
		loseImage = Image.createImage("/lose.png");
	}
	public static void loadIconImages() throws Exception {
		selectIcon = Image.createImage("/icon_3.png");
		skillPanelIcon = Image.createImage("/icon_2.png");
		backIcon = Image.createImage("/icon_1.png");
	}
	public static void loadMenuImages() throws Exception {		
		titleImage = Image.createImage("/title.png");
		for (int i = 0; i < mainButtons.length; i++) {
			mainButtons[i] = Image.createImage("/main_" + (i + 1) + ".png");
		}
		pausePanel = Image.createImage("/pause_panel.png");
		soundOnImage = Image.createImage("/sound_on.png");
		soundOffImage = Image.createImage("/sound_off.png");
	}
	/**
	 * Reloads the panel and sound images too, since releaseMenuImages and releasePauseImages both
	 * clear them.
	 */
	public static void loadPauseImages() throws Exception {
		heartImage = Image.createImage("/heart_menu.png");
		pauseButtons[0] = Image.createImage("/main_6.png");
		pauseButtons[1] = Image.createImage("/main_4.png");
		pauseButtons[2] = Image.createImage("/main_5.png");
		pausePanel = Image.createImage("/pause_panel.png");
		soundOnImage = Image.createImage("/sound_on.png");
		soundOffImage = Image.createImage("/sound_off.png");
	}
	public static void loadStoryImages() throws Exception {
		storyImage = Image.createImage("/story_1.png");
	}
	/**
	 * uiBar is loaded here as well, since the gem screen's skill panel draws it.
	 */
	public static void loadItemImages() throws Exception {
		heartSheet = Image.createImage("/xin.png");
		itemSheet = Image.createImage("/item.png");
		uiBar = Image.createImage("/ui_1.png");
		gemMarker = Image.createImage("/icon_4.png");
		protechnyImage = Image.createImage("/protechny.png");
		endImage = Image.createImage("/end.png");
	}

	//release imgs
	
	public static void releaseSplashImages() {
		// Releases clear references so the garbage collector can reclaim the images; idleWait
		// steps call System.gc.
		splashImage = null;
		splashImageAlt = null;
		logoImage = null;
	}
	public static void releaseBackgrounds() {
		for(int i = 0; i < bgImages.length; i++)
			bgImages[i] = null;
	}
	public static void releaseMapImages() {
		for (int i = 0; i < mapImages.length; i++) {
			mapImages[i] = null;
		}
		borderImage = null;
	}
	public static void releaseMenuImages() {
		for(int i = 0; i < mainButtons.length; i++)
			mainButtons[i] = null;
		titleImage = null;
		pausePanel = null;
		soundOnImage = null;
		soundOffImage = null;
	}
	public static void releasePauseImages() {
		for(int i = 0; i < pauseButtons.length; i++)
			pauseButtons[i] = null;
		heartImage = null;
		pausePanel = null;
		soundOnImage = null;
		soundOffImage = null;
	}
	public static void releaseUiImages() {
		uiTop = null;
		uiBar = null;
		portrait = null;
		lifeIcon = null;
	}
	public static void releaseResultImages() {
		winImage = null;
		loseImage = null;
	}
	public static void releaseStoryImage() {
		storyImage = null;
	}
	public static void releaseItemImages() {
		itemSheet = null;
		uiBar = null;
		heartSheet = null;
		gemMarker = null;
		protechnyImage = null;
		endImage = null;
	}
	
	
	/**
	 * Also nulls Animation.animations itself, so loadSpriteSheets or loadAnimationCount must run
	 * before sprites are drawn again.
	 */
	public static void releaseSpriteSheets() {
		try {
			if(Animation.images != null) {
				for(int i = 0; i < Animation.images.length; i++)
					Animation.images[i] = null;
			}
			if(Animation.animations != null) {
				for(int i = 0; i < Animation.animations.length; i++)
					if(Animation.animations[i] != null) {
						Animation.animations[i].release();
						Animation.animations[i] = null;
					}
				Animation.animations = null;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Releases every level sprite and each panel sprite, nulling the references so createSprites
	 * and Sprite.load start fresh.
	 */
	public static void releaseSprites() {
		try {
			if(Sprite.sprites != null) {
				for(int i = 0; i < Sprite.sprites.length; i++)
					if(Sprite.sprites[i] != null) {
						Sprite.sprites[i].release();
						Sprite.sprites[i] = null;
					}
				Sprite.sprites = null;
			}
			if(skillSprite20 != null) {
				skillSprite20.release();
				skillSprite20 = null;
			}
			if(skillSprite22 != null) {
				skillSprite22.release();
				skillSprite22 = null;
			}
			if(skillSprite21 != null) {
				skillSprite21.release();
				skillSprite21 = null;
			}
			if(skillSprite29 != null) {
				skillSprite29.release();
				skillSprite29 = null;
			}
			if(skillSprite28 != null) {
				skillSprite28.release();
				skillSprite28 = null;
			}
			if(skillSprite26 != null) {
				skillSprite26.release();
				skillSprite26 = null;
			}
			if(skillSprite24 != null) {
				skillSprite24.release();
				skillSprite24 = null;
			}
			if(skillSprite19 != null) {
				skillSprite19.release();
				skillSprite19 = null;
			}
			if(skillSprite25 != null) {
				skillSprite25.release();
				skillSprite25 = null;
			}
			if(skillSprite27 != null) {
				skillSprite27.release();
				skillSprite27 = null;
			}
			if(skillSprite23 != null) {
				skillSprite23.release();
				skillSprite23 = null;
			}
			if(sparkSprite != null) {
				sparkSprite.release();
				sparkSprite = null;
			}
			if(shieldSprite != null) {
				shieldSprite.release();
				shieldSprite = null;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void releaseBackground() {
		background = null;
	}
	
	/**
	 * Odd stages release play and menu assets, stage 10 loads the gem-screen images, stage 11
	 * clears progress when nothing is saved, and stage 12 prepares the slots and opens the gem
	 * screen.
	 */
	public static void loadGemScreen(int stage) {
		drawLoadingScreen(stage, 11);
        try  {
                switch(stage) {
                	case 1: stopMusic(); releaseBackground(); releaseUiImages(); releasePauseImages(); releaseResultImages(); break;
                    case 3: releaseBackgrounds(); break;
                    case 5: releaseMapImages(); releaseMenuImages(); releaseStoryImage(); break;
                    case 7: releaseSpriteSheets(); break;
                    case 9: releaseSprites(); break;
                   	case 10: loadItemImages(); break;
                    case 11: 
                        if(!hasSaveData()) {
                            for(int i = 0; i < gemCounts.length; i++)
                                gemCounts[i] = 0;
 
                            for(int i = 0; i < skillUnlocked.length; i++)
                                skillUnlocked[i] = false;

                        }                        
                            break;
                        case 12: resetGemScreen(); 
                        setState(10);
                            break;
                        default: 
                                idleWait();
                                break;
                }
        } catch(Exception e)  {
                e.printStackTrace();
        }
}

/**
 * Unloads play or gem-screen assets and reloads the menus over 23 steps, then opens screen
 * subState.
 */
public static void loadMenus(int stage, int subState) {
		drawLoadingScreen(stage, 23);
		try {
			switch(stage) {
			case 1: stopMusic(); releaseBackground(); break;
			case 3: releaseSpriteSheets(); break;
			case 5: releaseUiImages(); break;
			case 7: releasePauseImages(); break;
			case 9: releaseResultImages(); break;
            case 11: releaseItemImages(); releaseSprites(); break;
            // Stage 13 drops all particle bursts left from the gem screen.
            case 13:
            	clearPool(poolLight);	clearPool(poolPoison);	clearPool(poolStone);
            	clearPool(poolSpark);	clearPool(poolWind);	clearPool(poolDark);
            	clearPool(poolFire);	clearPool(poolBlade);	clearPool(poolWater);
            	clearPool(poolIce);
                break;
			default: idleWait(); break;
			case 15: loadBackgrounds(); break;
			case 17: loadMenuImages(); break;
			case 19: loadStoryImages(); break;
			case 21: loadMapImages(); break;
			case 23:
				setState(1);
				setScreen(subState);
			    if(subState == 0) {
			        startLevel();
			        menuIndex = 0;
			    }else if(subState == 7) {
			       loadProgress();
			       playMusic(0);
			       menuIndex = level - 1;
			       splitMessages(textTable[8 + menuIndex]);
			   }
			    break;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Filler step: asks for a collection and sleeps 50 ms, giving the garbage collector time
	 * between loading steps.
	 */
	public static void idleWait() throws InterruptedException {
        System.gc();
        Thread.sleep(50L);
    }

    /**
     * Reads a count and that many offsets, skips offsets[level - 1] bytes to reach this level, and
     * lets Sprite.load read it. It then skips offsets[count - 1] - offsets[level] bytes so
     * loadSpriteSheets reads next; level 0 skips nothing first, and level count - 1 skips nothing
     * after.
     */
    private static void loadSpriteData(DataInputStream stream, int level) throws Exception {
        int count = stream.readUnsignedShort();
        int[] offsets = new int[count];
        for(int i = 0; i < count; i++)
            offsets[i] = stream.readInt();

        if(level > 0)
            stream.skip(offsets[level - 1]);
        // usedTypes is reset to all -1 before each level's sprite data is read.
        for(int i = 0; i < Animation.usedTypes.length; i++)
            Animation.usedTypes[i] = -1;

        Sprite.load(stream);
        if(level < count - 1)
            stream.skip(offsets[count - 1] - offsets[level]);
    }

    /**
     * Builds every animation from the stream, then links each loaded sprite to its type's
     * animation; frameValue takes the low 10 bits of the first offset entry of its sequence.
     */
    private static void loadSpriteSheets(DataInputStream stream) throws Exception {
        int animCount = stream.readUnsignedShort();
        Animation.animations = new Animation[animCount];
        for(int i = 0; i < animCount; i++) {
            Animation.animations[i] = new Animation();
            Animation.animations[i].id = i;
            Animation.animations[i].load(stream);
        }

        for(int i = 0; i < Sprite.spriteCount; i++) {
            Sprite sprite = Sprite.sprites[i];
            sprite.animation = Animation.animations[sprite.type];
            sprite.frameValue = sprite.animation.offsets[sprite.sequence][0] & 0x3ff;
        }

    }
    /**
     * The header gives a count of offsets, each an int, then a count of strings. textCount * 4
     * bytes are skipped before the strings are read with readUTF in order.
     */
    private static void loadDataHeader() {
        try {
            DataInputStream stream = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));
            int offsetCount = stream.readUnsignedShort();
            dataOffsets = new int[offsetCount];
            for(int i = 0; i < offsetCount; i++)
                dataOffsets[i] = stream.readInt();

            int textCount = stream.readUnsignedShort();
            stream.skipBytes(textCount * 4);
            textTable = new String[textCount];
            for(int i = 0; i < textCount; i++)
                textTable[i] = stream.readUTF();
            stream.close();

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the offset table again, then jumps dataOffsets[2] bytes past it to read the animation
     * count. That count sizes usedTypes (all -1) and an empty Animation.animations.
     */
    private static void loadAnimationCount() throws Exception {
        // This runs before any level loads, so usedTypes and an empty animations array exist from
        // startup.
        DataInputStream stream = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));
        int offsetCount = stream.readUnsignedShort();
        dataOffsets = new int[offsetCount];
        for(int i = 0; i < offsetCount; i++)
            dataOffsets[i] = stream.readInt();

        stream.skip(dataOffsets[2]);
        int animCount = stream.readUnsignedShort();
        Animation.usedTypes = new int[animCount];
        for(int i = 0; i < animCount; i++)
            Animation.usedTypes[i] = -1;

        Animation.animations = new Animation[animCount];
        stream.close();
    }
    
    /**
     * Record layout, which loadProgress reads in the same order: unlocked-level byte, maxLevel
     * byte, five gem bytes, eleven skill flags, then the spark and shield flags.
     */
    public static void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("ProtechnyRecord", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // The stored unlock count is the larger of level and unlockedLevels, so a win that
            // raised level unlocks it.
            if(level > unlockedLevels)
				out.writeByte(level);
			else
				out.writeByte(unlockedLevels);
			out.writeByte(maxLevel);
            for(int i = 0; i < gemCounts.length; i++)
                out.writeByte(gemCounts[i]);
            for(int i = 0; i < skillUnlocked.length; i++)
                out.writeBoolean(skillUnlocked[i]);
            out.writeBoolean(sparkUnlocked);            
            out.writeBoolean(shieldUnlocked);
            out.flush();
            byte[] bytes = buffer.toByteArray();
            // When the store is empty the record is added first, so record 1 exists for the
            // setRecord that follows.
            if(store.getNumRecords() < 1)
                store.addRecord(bytes, 0, bytes.length);
			
			    store.setRecord(1, bytes, 0, bytes.length);
			
            store.closeRecordStore();
            out.close();
            buffer.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the fields in saveProgress order; with no record, every value is left as it was.
     */
    public static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("ProtechnyRecord", true);
            if(store.getNumRecords() > 0) {
                ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn = new DataInputStream(input);
                unlockedLevels = dataIn.readByte();
				maxLevel = dataIn.readByte();
                for(int i = 0; i < gemCounts.length; i++)
                    gemCounts[i] = dataIn.readByte();
                for(int i = 0; i < skillUnlocked.length; i++)
                    skillUnlocked[i] = dataIn.readBoolean();
                
                sparkUnlocked = dataIn.readBoolean();
                shieldUnlocked = dataIn.readBoolean();
                dataIn.close();
                input.close();

            }
            store.closeRecordStore();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static boolean hasSaveData() {
        boolean result = false;
        try {
            // Opening with create set to true makes an empty store when none exists, which counts
            // as no save.
            RecordStore store = RecordStore.openRecordStore("ProtechnyRecord", true);
            if(store.getNumRecords() < 1) {
                result = false;
            } else {
                result = true;
            }
            // Closed before loadProgress opens it again: MicroEmulator hands back the same store
            // and closes it on the first close.
            store.closeRecordStore();
            if(result)
                loadProgress();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //控制部分
    
	private static void updateInput() {
		// A key counts as pressed on the first frame its held bit is set: held 1 with previous 0
		// gives pressed 1, and the next frame, with previous 1, gives 0.
		inputPressed = ~inputPrevious & inputHeld;
		inputPrevious = inputHeld;
	}
	
	private static void clearReleasedKeys() {
		// Deferred releases take effect only after the frame has seen the key.
		inputHeld &= ~inputReleased;
		inputReleased = 0;
	}
	
	public void keyPressed(int key) {
		// Pressing sets the key's bit at once; keys that map to 0 change nothing.
		inputHeld |= keyToMask(key);
	}	

	public void keyReleased(int key) {
		// If this frame has already seen the key, its bit clears now. Otherwise the release waits
		// for clearReleasedKeys, so a tap shorter than one frame still registers as a press.
		if((inputPrevious & keyToMask(key)) != 0) {
			inputHeld &= ~keyToMask(key);
		}else {
			inputReleased |= keyToMask(key);
		}
	}
	
	public static boolean isHeld(int mask)
    {
        return (inputHeld & mask) != 0;
    }
    
    public static boolean isPressed(int mask)
    {
        return (inputPressed & mask) != 0;
    }
    
	public static boolean anyHeld()
    {
        return inputHeld != 0;
    }
    
    public static boolean anyPressed()
    {
        return inputPressed != 0;
    }
    
    public static boolean leftActive() {
		return isPressed(64) || isHeld(64);
	}
	
	public static boolean dashLeftActive() {
		return isPressed(32) || isHeld(32);
	}
    
    public static boolean rightActive() {
	   return isPressed(4) || isHeld(4);
	}

    public static boolean dashRightActive() {
	  return isPressed(8) || isHeld(8);
	}

	// Maps device key codes to the input bit masks.
	private static int keyToMask(int key) {
		// Digits, '*' and '#' arrive as the MIDP KEY_NUM codes, and some share a mask with a
		// negative device code. Any other key maps to 0 and is ignored.
		switch(key) {
		// Negative codes are device keys; the MIDP KEY_NUM, KEY_STAR and KEY_POUND codes come from
		// Canvas.
		case -1:
		case KEY_NUM2: return 1;

		case -2:
		case KEY_NUM8: return 16;

		case -3:
		case KEY_NUM4: return 64;

		case -4:
		case KEY_NUM6: return 4;

		case -5: return 256;

		case KEY_NUM0: return 1024;

		case KEY_NUM1: return 128;

		case KEY_NUM3: return 2;

		case KEY_STAR: return 2048;

		case KEY_NUM7: return 32;

		case KEY_POUND: return 512;

		case KEY_NUM5: return 16384;

		case KEY_NUM9: return 8;

		case -6: return 4096;

		case -7: return 8192;
		}
		return 0;
	}
	
    /**
     * Back is key mask 8192 normally and 4096 when leftHanded.
     */
    public static boolean isBackPressed() {
        if(leftHanded)
            return isPressed(4096);
        else
            return isPressed(8192);
    }

    /**
     * Select is key mask 4096 normally and 8192 when leftHanded, the reverse of back.
     */
    public static boolean isSelectPressed() {
        int mask;
        if(leftHanded) {
            mask = 8192;
        } else {
            mask = 4096;
        }
        return isPressed(mask);
    }
    
    //音乐部分
    
	private static void loadMusicPlayers() {
		try {
			
			// s.bin holds an int count, that many int offsets, then the MIDI chunks; chunk i is
			// offsets[i + 1] - offsets[i] bytes long, so eight players need at least nine offsets.
			// Any failure here is silently dropped.
			DataInputStream midiStream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
			int count = midiStream.readInt();
			int[] offsets = new int[count];
			for(int i = 0; i < count; i++) {
				offsets[i] = midiStream.readInt();
			}
			musicPlayers = new Player[8];
			for(int i = 0; i < 8; i++) {
				byte[] chunk = new byte[offsets[i + 1] - offsets[i]];
				midiStream.readFully(chunk);
				InputStream chunkStream = new ByteArrayInputStream(chunk);
				musicPlayers[i] = Manager.createPlayer(chunkStream, "audio/midi");
				chunkStream.close();
				chunkStream = null;
				chunk = null;
			}
			midiStream.close();
			midiStream = null;
		} catch(Exception e) {
		}
	}
		
		/**
		 * Rebuilds only the player at index, skipping the chunks before it and returning as soon
		 * as that one is created.
		 */
		private static void reloadMusic(int index) {
			try {
				
				DataInputStream midiStream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
				int count = midiStream.readInt();
				int[] offsets = new int[count];
				for(int i = 0; i < count; i++) {
					offsets[i] = midiStream.readInt();
				}	
				int i = 0;
				while(i < 8) {
					int length = offsets[i + 1] - offsets[i];
					if(i < index) {
						midiStream.skip(length);				
					}else {
						byte[] chunk = new byte[length];
						midiStream.readFully(chunk);
						InputStream chunkStream = new ByteArrayInputStream(chunk);
						musicPlayers[i] = Manager.createPlayer(chunkStream, "audio/midi");
						chunkStream.close();
						chunkStream = null;
						chunk = null;
						midiStream.close();
						midiStream = null;
						return;
					}
					i++;
				}			
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * With sound off or index -1, only currentMusic is recorded, so the track starts later
		 * from showNotify or the sound screen. Otherwise the old track stops first and the new one
		 * loops without end.
		 */
		public static void playMusic(int index) {
			if(!soundEnabled || index == -1) {
				currentMusic = index;
				return;
			}
			try {
				stopMusic();
				currentMusic = index;
				if(musicPlayers[currentMusic] == null) {
					reloadMusic(currentMusic);
				}
				musicPlayers[currentMusic].realize();
				musicPlayers[currentMusic].prefetch();
				musicPlayers[currentMusic].setLoopCount(-1);
				musicPlayers[currentMusic].start();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Stops the current track and deallocates it from the prefetched state, so a later
		 * playMusic realizes and prefetches it again; errors are ignored.
		 */
		public static void stopMusic() {
			if(currentMusic == -1) {
				return;
			}
			if(musicPlayers[currentMusic] == null) {
				return;
			}
		try {
		if(musicPlayers[currentMusic].getState() == Player.STARTED) {
			musicPlayers[currentMusic].stop();
		}
		if(musicPlayers[currentMusic].getState() == Player.PREFETCHED) {
			musicPlayers[currentMusic].deallocate();
		}
		}
		catch(Exception _ex) { }
	}
}
