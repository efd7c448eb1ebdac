// Builds the game's /data/ resources at build time (run by the pom in generate-resources):
//   java res/MakeData.java <res dir> <output dir>
// Writes commonres.irf, res.irf, m_games.irf, fonts.res, ru.lang / en.lang and ru-mg.lang / en-mg.lang.
// The art is blank placeholder: one flat colour per sprite frame, in the sizes the layout code expects;
// font glyphs are the characters drawn with a plain system font (SansSerif). The .lang files
// come from the plain text sources <res dir>/ru.txt, en.txt and the "more games" texts ru-mg.txt, en-mg.txt
// (UTF-8 lines key=value, '#' comments, "\n" in a value is a newline).
//
// .irf layout (read by unnamed.ResourceFile): int count; count x {UTF name; int length}; then the entries' bytes
// in order. Images are PNG bytes.

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MakeData {
    static File out;

    public static void main(String[] args) throws Exception {
        File res = new File(args.length > 0 ? args[0] : "res");
        out = new File(args.length > 1 ? args[1] : "target/classes/data");
        out.mkdirs();

        Map<String, byte[]> common = new LinkedHashMap<>();
        common.put("logo", png(flat(120, 60, 0x2167AF)));
        common.put("soft", png(frames(260, 14, 10, 1, 0)));
        writeIrf("commonres.irf", common);

        Map<String, byte[]> main = new LinkedHashMap<>();
        main.put("splash", png(flat(240, 320, 0x2A3A4A)));
        main.put("field", png(field()));
        main.put("menu_back", png(menuBack()));
        main.put("table_back", png(flat(220, 18, 0x505A64)));
        main.put("hints", png(frames(44, 18, 2, 1, 20)));
        main.put("markers", png(markers()));
        main.put("pieces", png(pieces()));
        main.put("sound", sound());
        writeIrf("res.irf", main);

        Map<String, String> ru = readText(new File(res, "ru.txt"));
        Map<String, String> en = readText(new File(res, "en.txt"));
        writeLang("ru.lang", ru);
        writeLang("en.lang", en);
        // Game ids are taken from the Russian more-games text only.
        Map<String, String> ruMoreGames = readText(new File(res, "ru-mg.txt"));
        writeLang("ru-mg.lang", ruMoreGames);
        writeLang("en-mg.lang", readText(new File(res, "en-mg.txt")));
        writeIrf("m_games.irf", moreGames(ruMoreGames));

        ByteArrayOutputStream fonts = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(fonts);
        // The four renderers are appended back to back in this order with no count in front. A
        // reader can only tell them apart by position.
        font(d, 7, 5);   // f_micro: board labels
        font(d, 12, 8);  // f_mid: list rows, bubble, progress text
        font(d, 10, 7);  // f_small: names, clocks, table rows
        font(d, 14, 10); // f_big: titles
        write("fonts.res", fonts.toByteArray());
    }

    // ---- archives and files

    static void writeIrf(String name, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The count and every name/length pair come before any data. Both loops walk the same
        // LinkedHashMap order, so the nth length belongs to the nth data block.
        d.writeInt(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            d.writeUTF(e.getKey());
            d.writeInt(e.getValue().length);
        }
        for (byte[] data : entries.values()) {
            d.write(data);
        }
        write(name, bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    static Map<String, String> readText(File f) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (!f.exists()) {
            throw new IOException("missing language source " + f);
        }
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // A byte-order mark at the start of the file survives readAllLines. It is stripped so
            // the first key does not carry it.
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            int eq = line.indexOf('=');
            // Blank lines, '#' lines and lines without '=' are skipped. The key is trimmed but the
            // value keeps its spaces. For a duplicate key, the last value wins but the key keeps
            // its first position.
            if (line.trim().isEmpty() || line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            String value = line.substring(eq + 1);
            if (value.endsWith("\r")) {
                value = value.substring(0, value.length() - 1);
            }
            // A literal backslash-n in the value becomes a real newline.
            map.put(line.substring(0, eq).trim(), value.replace("\\n", "\n"));
        }
        return map;
    }

    static void writeLang(String name, Map<String, String> strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (Map.Entry<String, String> e : strings.entrySet()) {
            // There is no count: the pairs run back to back until end of file. writeUTF throws if
            // a key or value encodes to more than 65535 bytes.
            d.writeUTF(e.getKey());
            d.writeUTF(e.getValue());
        }
        write(name, bytes.toByteArray());
    }

    // "indexes" (one byte per game id) and an icon game_<id> for every id that has an adv_g_<id> text.
    static Map<String, byte[]> moreGames(Map<String, String> strings) throws IOException {
        TreeSet<Integer> ids = new TreeSet<>();
        for (String key : strings.keySet()) {
            // substring(6) skips the "adv_g_" prefix. The TreeSet sorts ids ascending and drops
            // duplicates, so indexes and icons follow numeric order rather than the order in the
            // text file.
            if (key.matches("adv_g_[0-9]+")) {
                ids.add(Integer.parseInt(key.substring(6)));
            }
        }
        // With no adv_g_ keys at all, the archive still lists one game, with id 1.
        if (ids.isEmpty()) {
            ids.add(1);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        byte[] index = new byte[ids.size()];
        int i = 0;
        for (int id : ids) {
            // The cast keeps only the low 8 bits: id 200 reads back as -56 when signed, and 300 as
            // 44.
            index[i++] = (byte) id;
        }
        entries.put("indexes", index);
        for (int id : ids) {
            entries.put("game_" + id, png(flat(100, 100, colour(40 + id))));
        }
        return entries;
    }

    // ---- images

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage flat(int w, int h, int rgb) {
        BufferedImage img = image(w, h);
        fill(img, 0, 0, w, h, rgb);
        return img;
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int rgb) {
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    // a distinct opaque colour for frame number i
    static int colour(int i) {
        // The hue advances by the golden-ratio fraction, so neighbouring i land far apart: i=1
        // gives hue 0.618 and i=2 gives 0.236. The mask drops the alpha byte, and Color(int)
        // treats the colour as opaque anyway.
        return Color.HSBtoRGB((i * 0.618034f) % 1f, 0.65f, 0.85f) & 0xFFFFFF;
    }

    // cols x rows frames, each one flat colour
    static BufferedImage frames(int w, int h, int cols, int rows, int firstColour) {
        BufferedImage img = image(w, h);
        // Frame sizes use integer division, so leftover pixels on the right or bottom stay
        // transparent. For "soft", 260 / 10 gives 26-px frames 14 px high.
        int fw = w / cols, fh = h / rows;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                fill(img, c * fw, r * fh, fw, fh, colour(firstColour + r * cols + c));
            }
        }
        return img;
    }

    // the board background: 8x8 squares of 28 px at x = 8+28f, y = 32+28r (ChessBoard paints squares by clipping it)
    static BufferedImage field() {
        BufferedImage img = flat(240, 320, 0x3A2E24);
        // The dark frame spans 6..234, which is 2 px wider on every side than the 224-px board at
        // 8..232.
        fill(img, 6, 30, 228, 228, 0x1E1812);
        for (int r = 0; r < 8; r++) {
            for (int f = 0; f < 8; f++) {
                // Squares with an even f + r are light, so the top-left square is light.
                fill(img, 8 + 28 * f, 32 + 28 * r, 28, 28, (f + r) % 2 == 0 ? 0xE8D0A8 : 0x9A6A3C);
            }
        }
        return img;
    }

    // 1 column x 3 states of 200x20: normal, selected, disabled
    static BufferedImage menuBack() {
        BufferedImage img = image(200, 60);
        fill(img, 0, 0, 200, 20, 0x5A4A3A);
        fill(img, 0, 20, 200, 20, 0xA86424);
        fill(img, 0, 40, 200, 20, 0x6E6E6E);
        return img;
    }

    // 3 frames of 28x28, outlines so the piece below stays visible: target, cursor, cursor carrying a piece
    static BufferedImage markers() {
        BufferedImage img = image(84, 28);
        int[] rgb = {0x30C030, 0x3070FF, 0xFF3030};
        for (int i = 0; i < 3; i++) {
            // Each frame gets 3-px bars on all four edges and keeps a transparent 22x22 interior.
            fill(img, 28 * i, 0, 28, 3, rgb[i]);
            fill(img, 28 * i, 25, 28, 3, rgb[i]);
            fill(img, 28 * i, 0, 3, 28, rgb[i]);
            fill(img, 28 * i + 25, 0, 3, 28, rgb[i]);
        }
        return img;
    }

    // 6 x 2 frames of 28x28: frame = piece code - 1 (Q, K, R, P, B, N); row 0 white (light), row 1 black (dark).
    // Each frame is one flat colour with the piece's letter cut out (transparent).
    static final String[][] LETTERS = {
        {".###.", "#...#", "#...#", "#...#", "#.#.#", "#..#.", ".##.#"},
        {"#...#", "#..#.", "#.#..", "##...", "#.#..", "#..#.", "#...#"},
        {"####.", "#...#", "#...#", "####.", "#.#..", "#..#.", "#...#"},
        {"####.", "#...#", "#...#", "####.", "#....", "#....", "#...."},
        {"####.", "#...#", "#...#", "####.", "#...#", "#...#", "####."},
        {"#...#", "##..#", "#.#.#", "#..##", "#...#", "#...#", "#...#"},
    };

    static BufferedImage pieces() {
        // The image is 6 frames across by 2 rows, each frame 28 px square.
        BufferedImage img = image(168, 56);
        for (int row = 0; row < 2; row++) {
            for (int p = 0; p < 6; p++) {
                // Row 0 gets low saturation and full brightness, so it is light. Row 1 gets high
                // saturation and low brightness, so it is dark. The hue steps by sixths, so each
                // of the six frames in a row differs.
                int rgb = Color.HSBtoRGB(p / 6f, row == 0 ? 0.35f : 0.8f, row == 0 ? 1f : 0.35f) & 0xFFFFFF;
                int x0 = 28 * p, y0 = 28 * row;
                fill(img, x0 + 3, y0 + 3, 22, 22, rgb);
                for (int ly = 0; ly < 7; ly++) {
                    for (int lx = 0; lx < 5; lx++) {
                        if (LETTERS[p][ly].charAt(lx) == '#') {
                            for (int k = 0; k < 4; k++) {
                                // Each '#' of a 5x7 letter becomes a 2x2 block of fully
                                // transparent pixels (ARGB 0). Here k & 1 picks the column and k
                                // >> 1 picks the row. The letter covers 10x14 px starting at (9,7)
                                // in the frame, so it stays inside the 22x22 fill at 3..25.
                                img.setRGB(x0 + 9 + 2 * lx + (k & 1), y0 + 7 + 2 * ly + (k >> 1), 0);
                            }
                        }
                    }
                }
            }
        }
        return img;
    }

    // ---- sound: one record {byte type 2 = audio/x-wav; byte loop count 1; int length; a short silent WAV}

    static byte[] sound() throws IOException {
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        // 1600 frames of 2 bytes each (16-bit mono) at 8000 Hz is 0.2 s. The frame count passed to
        // AudioInputStream must equal the byte length divided by 2.
        byte[] silence = new byte[2 * 1600]; // 0.2 s
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, 1600),
                AudioFileFormat.Type.WAVE, wav);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(2);
        d.writeByte(1);
        d.writeInt(wav.size());
        d.write(wav.toByteArray());
        return bytes.toByteArray();
    }

    // ---- fonts: one FontRenderer = byte setCount; per set: short first, short last, short rows, short columns,
    // (last-first+1) advance widths as bytes, int pngLength, PNG. Glyphs are the characters in white, drawn with
    // a plain system font (SansSerif).

    static final int[][] GLYPH_SETS = {
        {0x20, 0x7E},     // ASCII
        {0x401, 0x451},   // Cyrillic (Ё, А..я, ё)
        {0xA0, 0xBB},     // Latin-1 punctuation (« », no-break space, ©, °)
        {0x2013, 0x2026}, // dashes, quotes, bullet, ellipsis
    };
    static final String NARROW = " !'.,:;|`il1ij()[]{}\u00A0";
    static final String WIDE = "MWmw@%\u0416\u0428\u0429\u042B\u042E\u041C\u0424\u0436\u0448\u0449\u044B\u044E\u043C\u0444\u2014";

    static void font(DataOutputStream d, int height, int cellWidth) throws IOException {
        d.writeByte(GLYPH_SETS.length);
        for (int[] set : GLYPH_SETS) {
            int first = set[0], last = set[1], count = last - first + 1;
            // Each row holds 16 glyphs. ASCII 0x20..0x7E is 95 characters, so it needs 6 rows;
            // 0xA0..0xBB is 28 characters, so it needs 2.
            int columns = 16, rows = (count + columns - 1) / columns;
            BufferedImage img = image(columns * cellWidth, rows * height);
            d.writeShort(first);
            d.writeShort(last);
            d.writeShort(rows);
            d.writeShort(columns);
            for (int i = 0; i < count; i++) {
                char c = (char) (first + i);
                // Advance widths come in three classes. With cellWidth 8, a NARROW character gets
                // 4, a WIDE one 8, and any other 7.
                int w = NARROW.indexOf(c) >= 0 ? (cellWidth + 1) / 2 : WIDE.indexOf(c) >= 0 ? cellWidth : cellWidth - 1;
                d.writeByte(w);
                // The width byte above is written for every code in the range, including the two
                // undrawn spaces. The reader therefore always gets exactly count widths.
                if (c == ' ' || c == 0xA0) {
                    continue;
                }
                // the character in white, baseline near the cell's bottom, centred in its advance or narrowed to it
                int x = (i % columns) * cellWidth, y = (i / columns) * height;
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, height));
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // The width is at least 1, so the scale below never divides by zero.
                int glyphWidth = Math.max(1, g.getFontMetrics().charWidth(c));
                // Clipping to the advance keeps any overflow out of the neighbouring cells.
                g.clipRect(x, y, w, height);
                // The baseline sits at the cell height minus the font's descent. The glyph is
                // centred only when it is narrower than its advance; otherwise it starts at the
                // cell's left edge.
                g.translate(x + Math.max(0, (w - glyphWidth) / 2), y + height - g.getFontMetrics().getDescent());
                // A glyph wider than its advance is squeezed horizontally: 10 px into an advance
                // of 7 scales by 0.7. A narrower glyph keeps scale 1.
                g.scale(Math.min(1.0, (double) w / glyphWidth), 1.0);
                g.drawString(String.valueOf(c), 0, 0);
                g.dispose();
            }
            byte[] data = png(img);
            d.writeInt(data.length);
            d.write(data);
        }
    }
}
