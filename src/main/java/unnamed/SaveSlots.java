package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The level tables and the texts of the game.
 * <p>
 * Level indices (GameSession.saveIndex): 0 to 35 the single-player campaign (gameType 0, also replayed
 * as gameType 1 and played by two as gameType 3), 36 to 67 the two-player campaign (gameType 2),
 * {@link #versusLevels} the versus maps (gameType 4) and {@link #raceLevels} the race maps (gameType 5).
 * Index -1 is a stored level, opened by its name and bytes.
 * <p>
 * The texts come from the resource /texts.txt: line i holds text i, its lines separated by '|'. Text
 * bytes are the characters' codes (ISO 8859-1).
 */
public final class SaveSlots {
    /** Indices of the versus maps (gameType 4), in menu order. */
    public static final int[] versusLevels = { 68, 69 };

    /** Indices of the race maps (gameType 5), in menu order. */
    public static final int[] raceLevels = { 70, 71 };

    /** The level resource of each index; indices that need nothing of their own share a file. */
    public static final String[] levelFiles = {
        "/levels/tutorial.lvl",
        "/levels/solo0.lvl", "/levels/solo0.lvl", "/levels/solo0.lvl", "/levels/solo0.lvl",
        "/levels/solo0.lvl", "/levels/solo0.lvl", "/levels/solo0.lvl", "/levels/solo0.lvl",
        "/levels/solo0.lvl", "/levels/solo0.lvl", "/levels/solo0.lvl",
        "/levels/solo1.lvl", "/levels/solo1.lvl", "/levels/rival1.lvl", "/levels/solo1.lvl",
        "/levels/solo1.lvl", "/levels/rival2.lvl", "/levels/solo1.lvl", "/levels/solo1.lvl",
        "/levels/boss.lvl", "/levels/solo1.lvl", "/levels/solo1.lvl", "/levels/boss.lvl",
        "/levels/solo2.lvl", "/levels/solo2.lvl", "/levels/rival3.lvl", "/levels/solo2.lvl",
        "/levels/level28.lvl", "/levels/solo2.lvl", "/levels/solo2.lvl", "/levels/solo2.lvl",
        "/levels/level32.lvl", "/levels/solo2.lvl", "/levels/solo2.lvl", "/levels/level35.lvl",
        "/levels/duo0.lvl", "/levels/duo0.lvl", "/levels/duo0.lvl", "/levels/duo0.lvl",
        "/levels/duo0.lvl", "/levels/duo0.lvl", "/levels/duo0.lvl", "/levels/duo0.lvl",
        "/levels/duo0.lvl", "/levels/duo0.lvl", "/levels/duo0.lvl", "/levels/duo0.lvl",
        "/levels/duo0.lvl", "/levels/duo0.lvl", "/levels/duo0.lvl", "/levels/duo0.lvl",
        "/levels/duo1.lvl", "/levels/duo1.lvl", "/levels/duo1.lvl", "/levels/duo1.lvl",
        "/levels/duo1.lvl", "/levels/duo1.lvl", "/levels/duo1.lvl", "/levels/duo1.lvl",
        "/levels/duo1.lvl", "/levels/duo1.lvl", "/levels/duo1.lvl", "/levels/duo1.lvl",
        "/levels/duo1.lvl", "/levels/duo1.lvl", "/levels/duo1.lvl", "/levels/duo1.lvl",
        "/levels/versus0.lvl", "/levels/versus1.lvl",
        "/levels/race0.lvl", "/levels/race1.lvl",
    };

    /** The lines of /texts.txt, one per text id. */
    private byte[][] texts;

    /**
     * Reads /texts.txt once; a text's bytes end at '\n' and any '\r' is dropped, so files saved
     * with CRLF or LF line ends give the same texts. Only lines closed by '\n' are kept, so bytes
     * after the last '\n' never become a text.
     */
    public SaveSlots() {
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream("/texts.txt");
            // The buffer starts at 256 bytes and doubles whenever it fills: the 257th byte of a
            // line grows it to 512. It is reused for every line, so it only ever grows.
            byte[] buffer = new byte[256];
            int length = 0;
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    byte[] line = new byte[length];
                    System.arraycopy(buffer, 0, line, 0, length);
                    // Each line gets its own exact-length copy, because the buffer is overwritten
                    // by the next line.
                    lines.addElement(line);
                    length = 0;
                } else if (c != '\r') {
                    if (length == buffer.length) {
                        byte[] larger = new byte[length << 1];
                        System.arraycopy(buffer, 0, larger, 0, length);
                        buffer = larger;
                    }
                    // read() gives 0 to 255, so codes from 128 up are stored as negative bytes
                    // (0xE9 becomes -23).
                    buffer[length++] = (byte) c;
                }
            }
            in.close();
        } catch (IOException e) {
        }
        // Text ids are line numbers from 0, so adding or removing a line in /texts.txt moves every
        // id after it.
        texts = new byte[lines.size()][];
        lines.copyInto(texts);
    }

    /**
     * @return the next index of i's campaign, or -1 after the last (35 and 67) and for indices
     *         outside the campaigns
     */
    public static int nextLevel(int i) {
        // 35 and 67 are excluded so each campaign stops at its own end: nextLevel(34) is 35,
        // nextLevel(35) is -1, nextLevel(36) is 37.
        if (i >= 0 && i < 35 || i >= 36 && i < 67) {
            return i + 1;
        }
        return -1;
    }

    /**
     * @return the 1-based position of i in the single-player list, 0 when i is not in it
     */
    public static int singleIndex(int i) {
        // For example singleIndex(0) is 1 and singleIndex(35) is 36.
        return i >= 0 && i <= 35 ? i + 1 : 0;
    }

    /**
     * @return the 1-based position of i in the two-player list, 0 when i is not in it
     */
    public static int multiIndex(int i) {
        // Index 36 gives 1 and index 67 gives 32.
        return isMultiLevel(i) ? i - 35 : 0;
    }

    public static boolean isMultiLevel(int i) {
        return i >= 36 && i <= 67;
    }

    /**
     * @return the level of index i in Main.levelNames and in the collectible record (Main.recordPickup):
     *         the index itself, and for a stored level (-1) the last slot, which names the stored
     *         level being played
     */
    public static int levelOf(int i) {
        // levelFiles has 72 entries (0 to 71), so a stored level maps to 72, the first slot past
        // every level index.
        return i < 0 ? levelFiles.length : i;
    }

    /**
     * Whether the texts of a single-player level are shown on both phones when two play it
     * (gameType 3). The levels whose texts go with a script of one blob (0, 14, 20, 23, 28, 32,
     * 34, 35) are not shared; the texts of the others are hints for whoever plays.
     */
    public static boolean isSharedLevel(int i) {
        switch (i) {
            case 0:
            case 14:
            case 20:
            case 23:
            case 28:
            case 32:
            case 34:
            case 35:
                return false;
            default:
                return true;
        }
    }

    /**
     * @return the parts one after another
     */
    public static byte[] join(byte[][] parts) {
        // The first pass sizes the result so it is allocated once; an empty parts array gives an
        // empty array.
        int length = 0;
        for (int i = 0; i < parts.length; i++) {
            length += parts[i].length;
        }
        byte[] joined = new byte[length];
        length = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, joined, length, parts[i].length);
            length += parts[i].length;
        }
        return joined;
    }

    /**
     * @param font the Renderer.setMessage font the byte is for; every font draws the characters by
     *        their codes, so it does not change the byte
     * @return the text byte of c
     */
    public static byte textByte(int font, char c) {
        // The cast keeps only the low 8 bits, so a character above U+00FF does not round-trip.
        return (byte) c;
    }

    /**
     * @return the text bytes of s, one a character (see {@link #textByte(int, char)})
     */
    public static byte[] textBytes(int font, String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = textByte(font, s.charAt(i));
        }
        return bytes;
    }

    /**
     * @return the lines of text textId
     */
    public byte[][] textLines(int textId) {
        byte[] text = texts[textId];
        // Every '|' adds a line, so "a||b" gives three lines with an empty middle one, and an
        // empty text gives one empty line.
        int count = 1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '|') {
                count++;
            }
        }
        byte[][] lines = new byte[count][];
        int start = 0;
        count = 0;
        // The loop runs one past the end so the bytes after the last '|' close the final line.
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == '|') {
                lines[count] = new byte[i - start];
                System.arraycopy(text, start, lines[count++], 0, i - start);
                start = i + 1;
            }
        }
        return lines;
    }
}
