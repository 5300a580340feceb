import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given as the only argument: o.bin (texts, levels
 * and animations), s.bin (the music) and every image as a blank one-colour placeholder. The build
 * runs it before the tests; what it writes is not committed.
 */
public class MakeData {

    static File dir;

    /** The sprite sheets, texts 18 to 30 of o.bin. */
    static final String[] SHEETS = new String[13];

    /** Sheet, width and height of each sprite type's one frame; sprites stand on their bottom centre. */
    static final int[][] TYPES = new int[40][];

    static {
        for (int i = 0; i < SHEETS.length; i++)
            SHEETS[i] = "sheet_" + i + ".png";
        int[][] groups = {
            // sheet, width, height, types
            {0, 24, 40, 19},
            {1, 48, 10, 0, 5, 8, 12, 17},
            {1, 176, 16, 38},
            {2, 32, 32, 1, 4, 9, 13, 18},
            {3, 40, 10, 2, 6, 10, 14, 16, 39},
            {4, 40, 10, 7, 11, 15},
            {5, 24, 24, 20, 32},
            {6, 16, 16, 21, 27, 29},
            {7, 16, 16, 31, 33, 34},
            {12, 176, 12, 37},
            {8, 16, 16, 22, 23, 24, 25, 26, 28, 30},
            {9, 16, 16, 35},
            {10, 16, 16, 36},
            {11, 16, 16, 3},
        };
        for (int[] g : groups)
            for (int i = 3; i < g.length; i++)
                TYPES[g[i]] = new int[] {g[0], g[1], g[2]};
    }

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        images();
        writeFile("o.bin", objects());
        writeFile("s.bin", music());
    }

    // Images

    /** An image of one colour; an rgb without alpha bits is opaque. */
    static void image(String name, int w, int h, int rgb) throws IOException {
        if ((rgb >>> 24) == 0 && rgb != 0)
            rgb |= 0xff000000;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", new File(dir, name));
    }

    static void images() throws IOException {
        image("sp_logo.png", 120, 60, 0x3060c0);
        image("logo.png", 120, 60, 0xc03060);
        image("loading.png", 60, 20, 0x40a040);
        image("shine.png", 6, 6, 0xfff080);
        // Levels 3, 5 and 6 draw their background once as a whole screen; the others tile it.
        for (int i = 1; i <= 5; i++)
            image("bg_" + i + ".png", 176, i == 3 || i == 5 ? 220 : 208, 0x101840 + 0x100808 * i);
        for (int i = 0; i <= 6; i++)
            image("map_" + i + ".png", 60, 40, i == 0 ? 0x505050 : 0x2060a0 + 0x081000 * i);
        image("biankuang.png", 64, 44, 0xffe000);
        // The gem bars are drawn under this bar, so it is left clear.
        image("ui_1.png", 176, 28, 0);
        image("ui_2.png", 47, 89, 0x603080);
        image("poto_life.png", 22, 22, 0xe0a070);
        image("life.png", 9, 9, 0xff2020);
        image("win.png", 120, 50, 0xffd020);
        image("lose.png", 120, 50, 0x808080);
        image("icon_1.png", 24, 14, 0xe04040);
        image("icon_2.png", 24, 14, 0x40a0e0);
        image("icon_3.png", 24, 14, 0x40e040);
        image("icon_4.png", 10, 10, 0xffffff);
        image("title.png", 150, 60, 0xff8020);
        for (int i = 1; i <= 6; i++)
            image("main_" + i + ".png", 64, 17, 0x8020c0 + 0x100010 * i);
        image("pause_panel.png", 140, 130, 0x302050);
        image("sound_on.png", 100, 30, 0x20a040);
        image("sound_off.png", 100, 30, 0xa02040);
        image("heart_menu.png", 10, 10, 0xff4080);
        image("story_1.png", 150, 130, 0x204080);
        image("xin.png", 7, 7, 0xff4080);
        image("item.png", 373, 18, 0xc0c0ff);
        image("protechny.png", 8, 8, 0xffe121);
        image("end.png", 176, 12, 0x202020);
        int[] colours = {0xffffff, 0x30c030, 0x806040, 0x3090e0, 0xc09030, 0xe03030,
            0xff8000, 0xff00ff, 0xe060e0, 0xffff00, 0x00ffff, 0xa0a0a0, 0xff3000};
        for (int s = 0; s < SHEETS.length; s++) {
            int w = 1, h = 1;
            for (int[] t : TYPES)
                if (t[0] == s) {
                    w = Math.max(w, t[1]);
                    h = Math.max(h, t[2]);
                }
            image(SHEETS[s], w, h, colours[s]);
        }
    }

    // o.bin

    static final String[] TEXTS = {
        "跳到平台上，一路向上爬到出口。",
        "按住跳跃键蓄力，可以跳得更高。",
        "收集宝石，在宝石界面放烟花。",
        "小心敌人和陷阱，每次受伤失去一条生命。",
        "道具可以解锁新的烟花技能。",
        "掉出屏幕下方就会失败。",
        "按任意键开始",
        "夜空很暗，|烟花师的宝石|散落在高塔上。|爬上去，|把宝石带回来，|让夜空重新亮起来！",
        "第一关|林间平台|收集宝石，找到隐藏的道具。",
        "第二关|石块之间|当心挡路的石块。",
        "第三关|落石山谷|头顶会有东西落下。",
        "第四关|上升的岩浆|画面会自己向上移动，快爬！",
        "第五关|宝石之塔|集满所有宝石。",
        "第六关|夜空之顶|最后的攀登。",
        "没有宝石了",
        "这个技能还没有解锁",
        "",
        "操作说明|左右键或4、6：行走|下键或8：蹲下|上键或2：向上跳|1、3：向左上、右上跳|"
            + "按住跳跃键蓄力跳得更高|7、9：冲刺|#键：查看能力|左软键：暂停||宝石界面：|"
            + "数字键：放烟花|左软键按住：技能表|#键：护盾  *键：火花|右软键：保存并返回",
    };

    static byte[] objects() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Text block: count, count skipped 4-byte entries, the strings.
        out.writeShort(31);
        for (int i = 0; i < 31; i++)
            out.writeInt(0);
        for (int i = 0; i < 31; i++)
            out.writeUTF(i < 18 ? TEXTS[i] : SHEETS[i - 18]);
        int levelBlock = out.size();
        out.write(levels());
        int animationBlock = out.size();
        out.write(animations());
        int end = out.size();

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(file);
        head.writeShort(4);
        head.writeInt(0);
        head.writeInt(levelBlock);
        head.writeInt(animationBlock);
        head.writeInt(end);
        body.writeTo(file);
        return file.toByteArray();
    }

    /** Count 7, then offsets[k] where level k+1 starts (offsets[6]: where level 6 ends), then the blocks. */
    static byte[] levels() throws IOException {
        byte[][] blocks = new byte[7][];
        for (int k = 0; k < 7; k++)
            blocks[k] = level(k);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(7);
        int offset = 0;
        for (int k = 0; k < 7; k++) {
            offset += blocks[k].length;
            out.writeInt(offset);
        }
        for (byte[] block : blocks)
            out.write(block);
        return bytes.toByteArray();
    }

    static DataOutputStream records;
    static int recordCount;

    static void sprite(int type, int sequence, boolean active, int x, int y, int... data) throws IOException {
        int w = TYPES[type][1], h = TYPES[type][2];
        records.writeShort(16 + 2 * data.length);
        records.writeByte(type);
        records.writeByte(sequence);
        records.writeByte(active ? 8 : 0);
        records.writeByte(0);
        records.writeShort(x);
        records.writeShort(y);
        records.writeShort(x - w / 2);
        records.writeShort(y - h);
        records.writeShort(x + w / 2);
        records.writeShort(y);
        for (int d : data)
            records.writeShort(d);
        recordCount++;
    }

    /** The floor's top, 16 px above the bottom of the first view, or higher where the view scrolls. */
    static int base;

    /** The top of platform row r; row 0 is the floor. */
    static int row(int r) {
        return base - 36 * r;
    }

    /** The sequences of the five gems. */
    static final int[] GEMS = {14, 15, 16, 17, 18};

    /**
     * Every level is a tower: a floor with the player on it, and one platform per row above it,
     * close enough for a straight jump from the middle of the one below. The level's items float
     * above the rows, the revealed item above them and the exit above that, all in the middle
     * column the player jumps through; what the level adds stands at the sides.
     */
    static byte[] level(int k) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        records = new DataOutputStream(bytes);
        recordCount = 0;
        int[] standing = {0, 5, 8, 12, 17};
        // Level 4's view rises 1 px a frame from the start: its floor stands higher, out of reach
        // of the bottom hazards for the opening frames.
        base = k == 4 ? 2063 - 48 : 2063;
        int[][] items;
        int hidden;
        switch (k) {
            case 1: items = column(27, 1, 3, 5, 7, 9, 0); hidden = 2; break;
            case 2: items = column(18, 6, 8, 0); hidden = 4; break;
            case 3: items = column(16, 10, 0); hidden = 11; break;
            case 4: items = column(25, 0); hidden = 12; break;
            case 5:
                items = new int[17][];
                items[0] = new int[] {0};
                for (int r = 1; r < 17; r++)
                    items[r] = GEMS;
                hidden = 13;
                break;
            default: items = column(k == 0 ? 2 : 8, 0); hidden = -1; break;
        }
        int rows = items.length + 2;
        sprite(38, 0, true, 88, base + 16);
        sprite(19, 2, true, 88, row(0));
        sprite(36, 0, true, 19, 220);
        for (int r = 1; r <= rows; r++)
            sprite(standing[r % standing.length], 0, true, r % 2 == 0 ? 76 : 100, row(r) + 10);
        for (int r = 0; r < items.length; r++)
            for (int seq : items[r])
                sprite(35, seq, true, 88, row(r + 1) - 8);
        if (hidden >= 0)
            sprite(35, hidden, false, 88, row(rows - 1) - 8);
        sprite(35, 32, true, 88, row(rows) - 8);
        switch (k) {
            case 1:
                sprite(1, 0, true, 24, row(4));
                sprite(2, 0, true, 150, row(6), 10, 0, -10, 0, 2);
                sprite(7, 0, true, 26, row(8), 10);
                sprite(20, 0, true, 152, row(10), 20, 10, 0);
                sprite(3, 0, true, 152, row(2) - 20);
                break;
            case 2:
                sprite(4, 0, true, 24, row(3));
                sprite(9, 0, true, 152, row(5));
                sprite(13, 0, true, 24, row(7));
                sprite(18, 0, true, 152, row(9));
                sprite(6, 0, true, 26, row(11), 10, 0, -10, 0, 2);
                sprite(10, 0, true, 150, row(12), 0, 10, 0, -10, 2);
                sprite(11, 0, true, 26, row(13), 10);
                sprite(32, 0, true, 152, row(14), 20, 10, 0);
                sprite(22, 0, true, 20, row(2) - 30, 10, 0, -10, 0, 2);
                sprite(23, 0, true, 156, row(6) - 30, 10, 0, -10, 0, 2);
                break;
            case 3:
                sprite(14, 0, true, 26, row(3), 10, 0, -10, 0, 2);
                sprite(16, 0, true, 150, row(5), 10, 0, -10, 0, 2);
                sprite(39, 0, true, 26, row(7), 0, 10, 0, -10, 2);
                sprite(15, 0, true, 150, row(9), 10);
                sprite(21, 0, true, 160, row(6), 6, 10);
                sprite(27, 0, true, 16, row(8), 20);
                sprite(29, 0, true, 160, row(14), 10);
                sprite(24, 0, true, 20, row(11) - 30, 10, 0, -10, 0, 2);
                sprite(25, 0, true, 156, row(12) - 30, 10, 0, -10, 0, 2);
                break;
            case 4:
                sprite(37, 0, true, 88, 2079);
                sprite(31, 0, true, 152, 2079, 60, -20, 2);
                sprite(33, 0, true, 88, 2079, 80);
                sprite(26, 0, true, 20, row(5) - 30, 10, 0, -10, 0, 2);
                sprite(28, 0, true, 156, row(9) - 30, 10, 0, -10, 0, 2);
                sprite(3, 0, true, 20, row(2) - 20);
                break;
            case 5:
                sprite(34, 0, true, 88, row(8), 150);
                sprite(30, 0, true, 156, row(4) - 30, 10, 0, -10, 0, 2);
                break;
            case 6:
                sprite(16, 0, true, 26, row(3), 10, 0, -10, 0, 2);
                sprite(39, 0, true, 150, row(5), 10, 0, -10, 0, 2);
                break;
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(block);
        out.writeShort(recordCount);
        bytes.writeTo(block);
        return block.toByteArray();
    }

    /** One item a row: the listed sequences first, then gems, up to count rows. */
    static int[][] column(int count, int... first) {
        int[][] rows = new int[count][];
        for (int r = 0; r < count; r++)
            rows[r] = new int[] {r < first.length ? first[r] : GEMS[r % GEMS.length]};
        return rows;
    }

    /**
     * One animation per type: its sheet, one rect and one frame of that rect drawn above its
     * bottom centre, and every sequence the code sets, each of frame 0 held for some ticks.
     */
    static byte[] animations() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(40);
        for (int type = 0; type < 40; type++) {
            int[] t = TYPES[type];
            out.writeShort(0);
            out.writeShort(18 + t[0]);
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(t[1]);
            out.writeInt(t[2]);
            out.writeByte(1);
            out.writeShort(0);
            out.writeByte(1);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(-t[1] / 2);
            out.writeShort(-t[2]);
            int[] ticks = sequenceTicks(type);
            out.writeByte(ticks.length);
            for (int tick : ticks) {
                out.writeByte(0);
                int entries = (tick + 9) / 10;
                out.writeByte(entries);
                for (int e = 0; e < entries; e++) {
                    int entry = Math.min(10, tick - e * 10) << 10;
                    out.writeByte(entry & 0xff);
                    out.writeByte(entry >> 8);
                }
                out.writeShort(0);
                out.writeShort(0);
            }
        }
        return bytes.toByteArray();
    }

    /** How many ticks each sequence of a type lasts. */
    static int[] sequenceTicks(int type) {
        switch (type) {
            // The player: 4 hurt, 5 dash, 6 take-off, 9 landing, 11 the win.
            case 19: return new int[] {3, 3, 3, 3, 8, 6, 1, 3, 3, 2, 3, 10};
            case 35: return filled(33, 3);
            case 36: return filled(6, 3);
            case 7: case 11: case 15: case 27: return filled(3, 3);
            // Sequence 0 shows where it will strike before sequence 1 hurts there.
            case 34: return new int[] {10, 3, 3};
            // The slash sweeps its 20 points, one pair a tick, during sequence 1.
            case 33: return new int[] {3, 20};
            case 20: case 32: case 31: return filled(2, 3);
            default: return filled(1, 3);
        }
    }

    static int[] filled(int count, int ticks) {
        int[] a = new int[count];
        java.util.Arrays.fill(a, ticks);
        return a;
    }

    // s.bin: an int count, count offsets from the end of the table, then the tracks.

    static byte[] music() throws IOException {
        byte[][] tracks = new byte[8][];
        for (int i = 0; i < 8; i++)
            tracks[i] = midi(i);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(9);
        int offset = 0;
        for (int i = 0; i <= 8; i++) {
            out.writeInt(offset);
            if (i < 8)
                offset += tracks[i].length;
        }
        for (byte[] track : tracks)
            out.write(track);
        return bytes.toByteArray();
    }

    /** A Standard MIDI File of one track: four notes of a scale starting a step higher each track. */
    static byte[] midi(int track) throws IOException {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        for (int n = 0; n < 4; n++) {
            int note = 60 + track + 2 * n;
            events.write(new byte[] {0, (byte) 0x90, (byte) note, 80, 96, (byte) 0x80, (byte) note, 0});
        }
        events.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(events.size());
        events.writeTo(out);
        return bytes.toByteArray();
    }

    static void writeFile(String name, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(bytes);
        out.close();
    }
}
