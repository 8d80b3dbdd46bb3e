import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

/**
 * Build step: writes the game's resource archive /a from the readable sources beside it.
 * Usage: java Archive.java SOURCE_DIR OUTPUT_FILE
 *
 * The archive is an int count N, N int lengths, then the N resources back to back. archive.txt
 * names each resource (or range of them) and how it is made:
 *   strings LANG        strings/LANG.txt, a line per id ("\n" in a line is a line break)
 *   bytes|shorts N...   the numbers as bytes or big-endian shorts
 *   argb HEX...         palette entries, 4 bytes each (alpha, red, green, blue)
 *   png W H AARRGGBB    a PNG of one flat colour
 *   sprite INDEX        zlib scanlines of one palette index, sized by record (n - 189) of 26
 *   indexed W H INDEX   the same with its size given
 *   font IMAGE SIZE STYLE  glyph metrics here and the glyph image at IMAGE, Latin-1, DejaVu Sans
 *   midi                a valid MIDI file with no notes
 *   empty               nothing
 */
public class Archive {
   /**
    * The archive always declares 366 resources; slots that archive.txt never fills are written
    * with length 0 and no bytes.
    */
   static byte[][] res = new byte[366][];

   public static void main(String[] args) throws Exception {
      File dir = new File(args[0]);
      for (String line : Files.readAllLines(new File(dir, "archive.txt").toPath(), StandardCharsets.UTF_8)) {
         line = line.trim();
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         String[] w = line.split("\\s+");
         // "A-B" makes every index from A to B inclusive; a bare number gives a range of one.
         String[] range = w[0].split("-");
         int from = Integer.parseInt(range[0]);
         int to = Integer.parseInt(range[range.length - 1]);
         for (int i = from; i <= to; i++) {
            // A later line for the same index replaces the earlier resource.
            make(dir, i, w);
         }
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The count is the table size, not the number of filled slots, so index i always finds its
      // length at entry i.
      out.writeInt(res.length);
      for (byte[] r : res) {
         out.writeInt(r == null ? 0 : r.length);
      }
      // Data follows in index order, so a reader gets resource i's offset by summing the lengths
      // before it.
      for (byte[] r : res) {
         if (r != null) {
            out.write(r);
         }
      }
      File target = new File(args[1]);
      target.getParentFile().mkdirs();
      Files.write(target.toPath(), bytes.toByteArray());
   }

   static void make(File dir, int i, String[] w) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      switch (w[1]) {
      case "strings":
         List<String> lines = Files.readAllLines(new File(dir, "strings/" + w[2] + ".txt").toPath(), StandardCharsets.UTF_8);
         // The count is a short and writeUTF fails on a line over 65535 encoded bytes.
         out.writeShort(lines.size());
         for (String s : lines) {
            // Only the two characters backslash and n are turned into a line break.
            out.writeUTF(s.replace("\\n", "\n"));
         }
         break;
      case "bytes":
      case "shorts":
         for (int k = 2; k < w.length; k++) {
            if (w[1].equals("bytes")) {
               out.writeByte(Integer.parseInt(w[k]));
            } else {
               out.writeShort(Integer.parseInt(w[k]));
            }
         }
         break;
      case "argb":
         for (int k = 2; k < w.length; k++) {
            // Parsed as a long so that values with the top bit set, like FF102030, fit; the cast
            // keeps their low 32 bits.
            out.writeInt((int) Long.parseLong(w[k], 16));
         }
         break;
      case "png":
         BufferedImage image = new BufferedImage(Integer.parseInt(w[2]), Integer.parseInt(w[3]), BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = image.createGraphics();
         // With alpha on, the first hex pair sets the fill's alpha.
         g.setColor(new Color((int) Long.parseLong(w[4], 16), true));
         g.fillRect(0, 0, image.getWidth(), image.getHeight());
         ImageIO.write(image, "png", out);
         break;
      case "sprite":
         // Resource 26 holds 6-byte records starting at resource 189, and its line must come
         // earlier in archive.txt. For example, i = 190 reads width and height from bytes 8 and 9.
         int record = (i - 189) * 6;
         // Masking reads the size bytes as 0 to 255.
         out.write(scanlines(res[26][record + 2] & 0xff, res[26][record + 3] & 0xff, Integer.parseInt(w[2])));
         break;
      case "indexed":
         out.write(scanlines(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
         break;
      case "font":
         // Any style word except "bold" gives plain.
         font(out, i, Integer.parseInt(w[2]), Integer.parseInt(w[3]), w[4].equals("bold") ? Font.BOLD : Font.PLAIN);
         break;
      case "midi":
         // Header of length 6: format 0, one track, 96 ticks per quarter note.
         out.writeBytes("MThd");
         out.writeInt(6);
         out.writeShort(0);
         out.writeShort(1);
         out.writeShort(96);
         out.writeBytes("MTrk");
         // The track is only a delta time of 0 and the end-of-track event FF 2F 00.
         out.writeInt(4);
         out.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
         break;
      case "empty":
         break;
      default:
         throw new IOException("unknown kind " + w[1]);
      }
      res[i] = bytes.toByteArray();
   }

   /** 8-bit palette-index rows, each behind PNG filter byte 0, zlib-compressed. */
   static byte[] scanlines(int width, int height, int index) {
      // Each row is a zero filter byte and then width index bytes. For example, 3 by 2 gives 8
      // bytes with bytes 0 and 4 left at 0.
      byte[] raw = new byte[(width + 1) * height];
      for (int y = 0; y < height; y++) {
         java.util.Arrays.fill(raw, y * (width + 1) + 1, (y + 1) * (width + 1), (byte) index);
      }
      return deflate(raw);
   }

   static byte[] deflate(byte[] raw) {
      // Level 9 gives the smallest output. The default constructor keeps the zlib header and
      // checksum.
      Deflater deflater = new Deflater(9);
      deflater.setInput(raw);
      deflater.finish();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Drain until finished; the buffer size only sets how many rounds that takes.
      while (!deflater.finished()) {
         out.write(buffer, 0, deflater.deflate(buffer));
      }
      return out.toByteArray();
   }

   /**
    * Metrics {first, last, line height, widths...} at index, and at imageIndex the glyph image in
    * the game's packed form: bit depth, width, height, colour count, palette (alpha, r, g, b),
    * zlib scanlines. Glyphs are packed in rows the way the game lays them out when it loads.
    */
   static void font(DataOutputStream out, int index, int imageIndex, int size, int style) throws IOException {
      final int first = 32, last = 255, imageWidth = 256, levels = 16;
      Font font = new Font("DejaVu Sans", style, size);
      BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
      int lineHeight = metrics.getAscent() + metrics.getDescent();
      int[] x = new int[256], y = new int[256], width = new int[256];
      int j = 0, k = 0;
      for (int c = first; c <= last; c++) {
         // Control characters and glyphs the font lacks get width 0, so they take no room in the
         // image.
         width[c] = font.canDisplay((char) c) && !Character.isISOControl((char) c) ? metrics.charWidth((char) c) : 0;
         // Wrap to a new row when the glyph would pass the 256-pixel edge.
         if (j + width[c] > imageWidth) {
            j = 0;
            k += lineHeight;
         }
         x[c] = j;
         y[c] = k;
         j += width[c];
      }
      out.writeByte(first);
      out.writeByte(last);
      // writeByte keeps only the low 8 bits of the line height and of each width.
      out.writeByte(lineHeight);
      for (int c = first; c <= last; c++) {
         out.writeByte(width[c]);
      }

      // k is the top of the last row, so one more line height covers it.
      BufferedImage image = new BufferedImage(imageWidth, k + lineHeight, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setFont(font);
      g.setColor(Color.WHITE);
      for (int c = first; c <= last; c++) {
         if (width[c] > 0) {
            // The clip keeps antialiased overhang out of neighbouring glyphs.
            g.setClip(x[c], y[c], width[c], lineHeight);
            g.drawString(String.valueOf((char) c), x[c], y[c] + metrics.getAscent());
         }
      }

      ByteArrayOutputStream packed = new ByteArrayOutputStream();
      DataOutputStream p = new DataOutputStream(packed);
      p.writeByte(8);
      p.writeShort(image.getWidth());
      p.writeShort(image.getHeight());
      p.writeByte(levels);
      for (int l = 0; l < levels; l++) {
         // Entry 0 is fully transparent; entry l is white with alpha l*255/15, so 1 gives 17 and
         // 15 gives 255.
         p.writeInt(l == 0 ? 0 : (l * 255 / (levels - 1)) << 24 | 0xffffff);
      }
      byte[] raw = new byte[(image.getWidth() + 1) * image.getHeight()];
      for (int row = 0; row < image.getHeight(); row++) {
         for (int col = 0; col < image.getWidth(); col++) {
            int alpha = image.getRGB(col, row) >>> 24;
            // Rounds alpha to the nearest of 16 levels: 8 gives 0, 9 gives 1, and 255 gives 15.
            raw[row * (image.getWidth() + 1) + 1 + col] = (byte) ((alpha * (levels - 1) + 127) / 255);
         }
      }
      p.write(deflate(raw));
      // The image goes straight to its own slot; the metrics reach res[index] through make.
      res[imageIndex] = packed.toByteArray();
   }
}
