/*
 * Loads sprite animations from a binary stream and draws their frames as clipped pieces of a
 * shared sprite-sheet image. Static arrays hold one image per slot, where the slot is the
 * text-table index minus 18. For ids listed in usedTypes, load measures an uncached sheet and
 * flags its slot so loadPendingImages creates it later. Each frame lists parts that pick a
 * rectangle from rects, a transform and an offset; draw mirrors, places and clips each part to a
 * 176x220 area.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {

	public static Image[] images = new Image[13];
	public static boolean[] needsReload = new boolean[13];
	
	/**
	 * If any createImage throws, no flag is cleared, because clearing happens only after the whole
	 * first loop.
	 */
	public static void loadPendingImages() throws Exception {
		for(int i = 0; i < needsReload.length; ++i) {
			if(needsReload[i]) {
				images[i] = Image.createImage("/" + GameCanvas.textTable[i +18]);
			}
		}
		for(int i = 0; i < needsReload.length; ++i) {
			needsReload[i] = false;
		}
	}

	/**
	 * id must be set and usedTypes must be non-null before the call. imageIndex must be 18..30, or
	 * indexing a slot throws.
	 */
	public void load(DataInputStream ds) throws Exception {
		ds.skipBytes(2);
		boolean loadAndDestroy = false;
		imageIndex = ds.readUnsignedShort();
		imageSlot = imageIndex - 18;
		
		for (int j = 0; j < Animation.usedTypes.length; j++) {
			if (Animation.usedTypes[j] == id) {
				loadAndDestroy = true;
			}
		}
		// Image not cached: for allowed ids only measure it and mark it for loadPendingImages
		if (images[imageSlot] == null) {
			// For other ids with an empty slot, frameWidth and frameHeight keep their previous
			// values.
			if (loadAndDestroy) {
				images[imageSlot] = Image.createImage("/" + GameCanvas.textTable[imageIndex]);
				frameWidth = (short) images[imageSlot].getWidth();
				frameHeight = (short) images[imageSlot].getHeight();
				images[imageSlot] = null;
				needsReload[imageSlot] = true;
			}
		} else {
			frameWidth = (short)images[imageSlot].getWidth();
			frameHeight = (short)images[imageSlot].getHeight();
		}
		
		int rects_count = ds.readInt();
		// Flat array with four shorts per rectangle (x, y, width, height), each truncated from an
		// int.
		rects = new short[rects_count * 4];
		for (int i = 0; i < rects_count; ++i) {
			rects[i * 4] = (short)ds.readInt();
			rects[i * 4 + 1] = (short)ds.readInt();
			rects[i * 4 + 2] = (short)ds.readInt();
			rects[i * 4 + 3] = (short)ds.readInt();
		}
		
		int frames_count = ds.readUnsignedByte();
		frames = new short[frames_count][];
		for (int i = 0; i < frames_count; ++i) {
			ds.skipBytes(2);

			int parts = ds.readUnsignedByte();
			
			// Four shorts per part, as draw reads them: rect index, transform bits, x offset, y
			// offset.
			frames[i] = new short[parts * 4];
			
			for(int j = 0; j < parts * 4; j++)
				frames[i][j] = (short) ds.readUnsignedShort();
		}
		
		int offsets_count = ds.readUnsignedByte();
		offsets = new short[offsets_count][];
		anchors = new short[offsets_count*2];
		
		for (int i = 0; i < offsets_count; i++) {
			ds.skipBytes(1);

			int parts = ds.readUnsignedByte();
			
			offsets[i] = new short[parts];
			
			for (int j = 0; j < parts; j++) {
				short lo = (short)ds.readUnsignedByte();
				short hi = (short)ds.readUnsignedByte();
				// Little-endian pair: lo 0x34 and hi 0x12 give 0x1234.
				offsets[i][j] = (short) ((hi << 8) + lo);
			}
			
			// Keeps only the high byte of each signed short, so 0x0500 gives 5; the arithmetic
			// shift keeps negatives negative.
			anchors[i*2] = (short) (ds.readShort() >> 8);
			anchors[i*2+1] = (short) (ds.readShort() >> 8);
		}
	}
	public void release() {
		if (frames != null) {
			for (int i = 0; i < frames.length; ++i) {
				frames[i] = null;
			}
			
			frames = null;
		}
		rects = null;
		
		if (offsets != null) {
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = null;
			}
			
			offsets = null;
		}
		
		anchors = null;
	}
	
	public void draw(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame) {

		int transform;
		boolean flipX;
		boolean flipY;

		int destX;
		int destY;
		int clipX;
		int clipY;
		int clipW;
		int clipH;
		short part[];
		Image image = images[imageSlot];
		int i;

		
		part = frames[frame];
		
		for (i = 0; i < part.length; i += 4) {
			// Rect index times four is its start in rects, so index 3 starts at 12.
			int offset=(part[i] & 0xFFFF)<<2;
			transform = part[i + 1] & 0xFFFF;
		
			int frX=rects[offset];
			int frY=rects[offset+1];
			int frW=rects[offset+2];
			int frH=rects[offset+3];
			
			// Trims the rectangle to the sheet: frameWidth 64, frX 60 and frW 10 give frW 4.
			if (frX + frW > frameWidth) {
				frW = (short) (frameWidth - frX);
			}
			if (frY + frH > frameHeight) {
				frH = (short) (frameHeight - frY);
			}
			

			if (frW<=0 || frH<=0) {
				continue;
			}
			// Bit 0 mirrors horizontally and bit 1 vertically; XOR with the caller's flip lets two
			// flips cancel.
			flipX = (flipH ^ (transform & 1) != 0);
			flipY = (flipV ^ (transform & 2) != 0);
			if (flipH) {
				destX = x - part[i + 2];
			} else {
				destX = x + part[i + 2];
			}
			
			if (flipV) {
				destY = y - part[i + 3];
			} else {
				destY = y + part[i + 3];
			}
			
			if (flipX) {
				destX -= frW;
			}
			
			if (flipY) {
				destY -= frH;
			}
			
			transform = transformIndex(flipX, flipY);
			
			// Skip parts that lie entirely off the 176x220 screen
			if (destX + frW < 0 || destX >= 176 || destY + frH < 0 || destY >= 220) {
				continue;
			}
			
			
			// Clip the part to the screen
			clipX = destX;
			clipY = destY;
			clipW = frW;
			clipH = frH;
			
			if (clipY < 0) {
				clipH += clipY;
				clipY = 0;
			}
			
			if (clipY + clipH > 220) {
				clipH = (220 - clipY);
			}
			
			if (clipX < 0) {
				clipW += clipX;
				clipX = 0;
			}
			
			if (clipX + clipW > 176) {
				clipW = (176 - clipX);
			}

			
			g.setClip(clipX, clipY, clipW, clipH);
			
			// Offsets the whole sheet so the rectangle lands at destX; when mirrored, the
			// rectangle sits at frameWidth-frX-frW, so 64, 10 and 20 give 34.
			int ox = destX - (flipX ? (frameWidth - frX - frW) : frX);
			int oy = destY - (flipY ? (frameHeight - frY - frH) : frY);
			
			if (transform == 0) {
				g.drawImage(image, ox, oy, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawRegion(image, 0, 0, frameWidth, frameHeight, transform, ox, oy, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// Restores the full-screen clip left narrowed by the loop.
		g.setClip(0, 0, 176, 220);
	}
	/**
	 * Returns the MIDP Sprite transform codes: 0 none, 1 vertical mirror (TRANS_MIRROR_ROT180), 2
	 * horizontal mirror (TRANS_MIRROR), 3 both (TRANS_ROT180).
	 */
	public static int transformIndex(boolean flipX, boolean flipY) {
		if (flipX) {
			if (flipY) {
				return 3;
			} else {
				return 2;
			}
		} else if (flipY) {
			return 1;
		} else {
			return 0;
		}
	}
	public static Animation[] animations;
    private short frameWidth;
    private short frameHeight;
    public short[][] frames;
    private short[]  rects;
    public short[][] offsets;
    public short[]   anchors;
    /**
     * Ids whose sheets load fully; other ids measure only images already cached.
     */
    public static int[] usedTypes;
    
    public int id;
    public int imageIndex;    
    public int imageSlot;
}
