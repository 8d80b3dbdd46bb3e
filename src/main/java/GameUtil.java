/*
 * Static helpers for a MIDP game: an in-memory resource archive sliced by index, an image cache
 * that builds images from those resources, bitmap-font text drawing, persistence of a 57-byte save
 * buffer in a record store, MIDI playback, fixed-point trigonometry and integer square roots, and
 * frame and scroll-bar drawing. Images flow from getResource through loadImageBytes, which
 * recolours font palettes or wraps raw pixel data into PNG bytes, and then into getImage's
 * least-recently-used cache. State is shared across calls: drawString sets tintColor before
 * fetching a font image, the cache stamps entries with frameTimestamp, and the CRC methods share
 * one running register. loadSaveData must run before any text is drawn or measured, because it
 * builds the font metrics and then loads the strings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameUtil {

   public GameUtil() {
   }

   public void update() {
   }

   public void tick() {
   }

   public void render(Graphics g) {
   }

   /**
    * Width used to stop text drawing and to size the scroll-bar clip; drawFrame resets the clip to
    * screenWidth by screenHeight.
    */
   public static int screenWidth = 240;
   public static int screenHeight = 0;
   public static int softKeyY;
   public static int heldKey;
   public static int pressedKey;
   public static boolean upHeld;
   public static boolean leftHeld;
   public static boolean rightHeld;
   public static boolean gameOver = false;
   private static Font font = Font.getDefaultFont();
   
   private static Random random = new Random();

   public static int gameState;

   public static int nextState;

   /**
    * The 57-byte save buffer; byte 0 switches music on or off in playMusic, and writeSaveInt and
    * readSaveInt store big-endian ints at chosen offsets.
    */
   public static byte[] saveData;
   /**
    * Time stamp the image cache records on every hit or load; eviction removes the entry with the
    * lowest stamp.
    */
   public static int frameTimestamp;
   static private String[] strings;
   public static int[] softKeys = new int[2];
   public static int playerColour;
   /**
    * Four parallel cache arrays: the image, its resource index, its last-used stamp, and its
    * variant (tint or player colour, -1 when there is none).
    */
   private static Image[] imageCache;
   private static int[] imageKeys;
   private static int[] imageLastUsed;
   private static int[] imageKinds;
   /**
    * Cumulative offsets into resourceData; resource i occupies [resourceOffsets[i],
    * resourceOffsets[i+1]).
    */
   private static int[] resourceOffsets;
   private static byte[] resourceData;
   /**
    * Per-font tables for font ids 0 to 3, indexed by the code that mapChar returns.
    */
   private static int[] fontFirstChar;
   private static int[] fontLastChar;
   private static int[][] fontCharWidths;
   private static int[][] fontCharX;
   private static int[][] fontCharY;
   private static int[] fontLineHeight;
   /**
    * Pixel offsets subtracted from y when drawString is given the baseline alignment bit.
    */
   private static int[] fontBaselines = {
      9, 14
   };
   /**
    * Pixels added after each drawn glyph, one value per font id.
    */
   private static int[] fontLetterSpacing = {
      1, 0, 2, 2
   };
   /**
    * Colour of the last drawString call; it is the variant key for font images, so each colour
    * gets its own recoloured, separately cached copy.
    */
   private static int tintColor;
   /**
    * Characters outside the direct and Cyrillic ranges map to 128 plus their position here; while
    * the array is empty, such characters map to -1 and are skipped.
    */
   private static int extendedChars[] = new int[0];
   /**
    * Written at the start of each PNG that encodePng builds, and also compared against a
    * resource's first bytes to tell whether it is already a PNG.
    */
   private static byte[] pngSignature = {
      (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
   };
   /**
    * Chunk type tags that encodePng writes; each one also feeds that chunk's CRC.
    */
   private static byte[] pngHeaderChunk = {
      0x49, 0x48, 0x44, 0x52
   };
   private static byte[] pngPaletteChunk = {
      0x50, 0x4C, 0x54, 0x45
   };
   private static byte[] pngDataChunk = {
      0x49, 0x44, 0x41, 0x54
   };
   private static byte[] pngEndChunk = {
      0x49, 0x45, 0x4E, 0x44
   };
   private static byte[] pngTransparencyChunk = {
      0x74, 0x52, 0x4e, 0x53
   };
   /**
    * Running CRC register; -1 is the all-ones starting state, and crc32Digest restores it after
    * every chunk.
    */
   private static int crcValue = -1;
   /**
    * Byte-at-a-time lookup table for the least-significant-bit-first CRC used by PNG chunks.
    */
   private static int[] crcTable = new int[256];

   /**
    * -1 means no tune is recorded as playing; the player is held as Object and cast to Player at
    * each use.
    */
   private static int currentMidiId = -1;
   private static Object midiPlayer;
   
   static {
      // Exponents of the CRC generator polynomial; bit 31 minus each exponent places it in
      // reflected bit order.
      byte[] crcPolyTaps = {
         0,  1,  2,  4,  5,  7,  8, 10, 11, 12, 16, 22, 23, 26};

      int i, k, poly;

      for (i = 0, poly = 0; i < crcPolyTaps.length; i++) {
         poly |= 1 << (31 - crcPolyTaps[i]);
      }

      // Each entry is the CRC remainder of byte value i after eight shift-and-xor rounds.
      for (i = 0; i < 256; i++) {
         int n = i;
         for (k = 0; k < 8; k++) {
            // The mask clears the bit copied in by the arithmetic shift, making it a logical
            // shift.
            int shifted = (n >> 1) & 0x7FFFFFFF;
            n = (n & 1) != 0 ? poly ^ shifted : shifted;
         }
         crcTable[i] = n;
      }
   }

   /**
    * A negative language means detect it from the locale application property; otherwise the
    * number selects the strings resource at language + STRINGS.
    */
   public static void loadStrings(int language) {
      if (language < 0) {
         language = 0;

         // pick the language from the Glu-Locale application property
         final String locale = Application.instance.getAppProperty("Glu-Locale");
         if (locale != null) {
            // The language number is the count of spaces before the match: for "de" the match is
            // at index 6, and the loop checks indexes 6 down to 1, finds spaces at 5 and 2, and
            // gives 2.
            int localeIndexOf = "en fr de it es pt ptbr".indexOf(locale);
            if (localeIndexOf >= 0) {
               while (localeIndexOf > 0) {
                  if ("en fr de it es pt ptbr".charAt(localeIndexOf--) == ' ') language++;
               }
               // The state change happens only when a locale was found and recognised.
               nextState = SOUND_STATE;
            }
         }
      }

      try {
         // The resource holds a short count followed by that many UTF strings; any failure is
         // swallowed, leaving strings as far as it was filled, and getString returns null for
         // indexes outside it.
         DataInputStream input = new DataInputStream(new ByteArrayInputStream(getResource(language + STRINGS)));
         strings = new String[input.readShort()];
         for (int i = 0; i < strings.length; i++) {
            strings[i] = input.readUTF();
         }
      } catch (Exception exception) {
      }
   }

   public static void loadSaveData() {
      // The buffer is always 57 bytes: a shorter record leaves the rest zero, and a missing store
      // leaves every byte zero.
      saveData = new byte[57];

      try {
         RecordStore recordStore = RecordStore.openRecordStore("CrabVolley", false);
         // The newest record id is getNextRecordID() - 1, the same record that saveRecord
         // overwrites.
         byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
         System.arraycopy(data, 0, saveData, 0, Math.min(saveData.length, data.length));
         recordStore.closeRecordStore();
      } catch (Exception exception) {
      }

      fontCharWidths = new int[4][];
      fontCharX = new int[4][];
      fontCharY = new int[4][];
      fontFirstChar = new int[4];
      fontLastChar = new int[4];
      fontLineHeight = new int[4];
      for (int i = 0; i < 4; i++) {
         // A font resource holds the first character, the last character, the line height and then
         // one width byte per character.
         byte[] bytes = getResource((i + FONTS_OFFSET));
         if (bytes != null && bytes.length > 0) {
            fontCharWidths[i] = new int[256];
            fontCharX[i] = new int[256];
            fontCharY[i] = new int[256];
            int j = 0;
            int k = 0;
            fontFirstChar[i] = bytes[0] & 0xFF;
            fontLastChar[i] = bytes[1] & 0xFF;
            fontLineHeight[i] = bytes[2] & 0xFF;
            // Glyphs are packed into rows across the font image width; for example, widths 5, 6
            // and 7 in a 12-pixel image sit at x 0 and 5, and the third wraps to x 0, y
            // lineHeight.
            int imageWidth = getImage(i + IMAGE_FONT_OFFSET).getWidth();
            for (int l = fontFirstChar[i]; l <= fontLastChar[i]; l++) {
               fontCharWidths[i][l] = bytes[3 + l - fontFirstChar[i]];
               if ((j + fontCharWidths[i][l]) > imageWidth) {
                  j = 0;
                  k += fontLineHeight[i];
               }
               fontCharX[i][l] = j;
               fontCharY[i][l] = k;
               j += fontCharWidths[i][l];
            }
         }
      }

      // Strings load last, with the language detected automatically.
      loadStrings(-1);
   }

   public static void setSoftKeys(int left, int right) {
      if (left == softKeys[0] && right == softKeys[1]) return;

      softKeys[0] = left;
      softKeys[1] = right;
   }
   /**
    * Setting every stamp to -1 makes all cached images equally old, so the next eviction scan
    * takes the first occupied slot.
    */
   public static void clearImageUsage() {
      if (imageLastUsed != null) for (int i = 0; i < imageLastUsed.length; i++)
         imageLastUsed[i] = -1;
   }

   /**
    * The newest record is overwritten when the store has any records; otherwise the first one is
    * added. Failures are ignored.
    */
   public static void saveRecord() {
      try {
         RecordStore recordStore = RecordStore.openRecordStore("CrabVolley", true);
         if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(recordStore.getNextRecordID() - 1, saveData, 0, saveData.length);
         } else {
            recordStore.addRecord(saveData, 0, saveData.length);
         }
         recordStore.closeRecordStore();
      } catch (Exception exception) {
      }
   }
   /**
    * Writes the value big-endian into four bytes; for example 258 at offset 1 sets bytes 1 to 4 to
    * 0, 0, 1, 2. An offset that does not fit throws, and the exception is swallowed.
    */
   public static void writeSaveInt(int value, int offset) {
      try {
         ByteArrayOutputStream byteArrOS = new ByteArrayOutputStream();
         DataOutputStream dataOS = new DataOutputStream(byteArrOS);
         dataOS.writeInt(value);
         byte[] data = byteArrOS.toByteArray();
         System.arraycopy(data, 0, saveData, offset, Math.min(data.length, 4));
      } catch (Exception exception) {
      }
   }
   /**
    * Returns 0 when fewer than four bytes remain from offset, because the short read throws.
    */
   public static int readSaveInt(int offset) {
      try {
         DataInputStream dataIS = new DataInputStream(new ByteArrayInputStream(saveData, offset, 4));
         return dataIS.readInt();
      } catch (Exception exception) {
         return 0;
      }
   }
   /**
    * Each call copies the whole array into one that is one element longer; a null array starts a
    * new one-element array.
    */
   public static String[] appendString(String[] str, String string) {
      str = (str == null) ? new String[1] : resizeArray(str, str.length + 1);
      str[str.length - 1] = string;
      return str;
   }

   private static String[] resizeArray(String[] arr, int newLength) {
      String[] newArr = new String[newLength];
      System.arraycopy(arr, 0, newArr, 0, Math.min(arr.length, newLength));
      return newArr;
   }
   
   /**
    * str2 must not be null; a null str becomes a copy sized to str2.
    */
   public static String[] concatStrings(String[] str, String[] str2) {
       str = str == null ? new String[str2.length] : resizeArray(str, str.length + str2.length);
      System.arraycopy(str2, 0, str, str.length - str2.length, str2.length);
      return str;
   }

   public static String getString(int index) {
      return (index < 0 || strings == null || index >= strings.length) ? null : strings[index];
   }

   /**
    * Zero or a negative bound is returned unchanged; otherwise the result is the remainder of the
    * absolute random value.
    */
   public static int randomInt(int maxValue) {
      if (maxValue <= 0) {
         return maxValue;
      }
      return Math.abs(random.nextInt()) % maxValue;
   }

   public static int getImageHeight(int index) {
      return getImage(index).getHeight();
   }

   public static int getImageWidth(int index) {
      return getImage(index).getWidth();
   }

   public static void drawImage(Graphics graphics, int index, int x, int y, int anchor) {
      graphics.drawImage(getImage(index), x, y, anchor);
   }

   /**
    * Reads big-endian signed shorts; a trailing odd byte is ignored.
    */
   public static int[] loadShortArray(int index) {
      byte[] bytes = getResource(index);
      int[] values = new int[bytes.length / 2];
      DataInputStream dataIS = new DataInputStream(new ByteArrayInputStream(bytes));
      try {
         for (int i = 0; i < values.length; i++) {
            values[i] = dataIS.readShort();
         }
      } catch (Exception e) {
      }
      return values;
   }

   /**
    * Returns the value that distinguishes variants of the same image index: the tint for font
    * images, the player colour for player sprite images, or -1 when there is only one variant.
    */
   private static int getPaletteIndex(int imageIndex) {
      // Font images are the four indexes from IMAGE_FONT_OFFSET; player sprites are the 75 indexes
      // from PLAYER_SPRITES_OFFSET through PLAYER_SPRITES_OFFSET + 74.
      if (imageIndex >= IMAGE_FONT_OFFSET && imageIndex < (IMAGE_FONT_OFFSET + 4)) {
         return tintColor;
      }
      if (imageIndex >= PLAYER_SPRITES_OFFSET && imageIndex <= (PLAYER_SPRITES_OFFSET + 74)) {
         return playerColour;
      }
      return -1;
   }

   /**
    * Returns the cached image for this index and variant, or loads it into the first empty slot,
    * evicting least-recently-used images when there is no room or decoding fails; the result is
    * null if nothing fits.
    */
   public static Image getImage(int imageIndex) {
      if (imageCache == null) {
         int cacheSize = 150;
         imageCache = new Image[cacheSize];
         imageKeys = new int[cacheSize];
         imageLastUsed = new int[cacheSize];
         imageKinds = new int[cacheSize];
      }
      // A variant of -1 matches a cached entry of any variant.
      int paletteIndex = getPaletteIndex(imageIndex);
      int freeIndex = -1;
      for (int i = 0; i < imageCache.length; i++) {
         if (imageKeys[i] == imageIndex && imageCache[i] != null && (paletteIndex < 0 || paletteIndex == imageKinds[i])) {
            imageLastUsed[i] = frameTimestamp;
            return imageCache[i];
         }

         if (freeIndex < 0 && imageCache[i] == null) {
            freeIndex = i;
         }
      }
      byte[] imageBytes = null;
      // Any Throwable, including running out of memory, leaves the slot null, and the eviction
      // loop below then frees space and retries.
      if (freeIndex >= 0) {
         try {
            imageBytes = loadImageBytes(imageIndex);
            imageCache[freeIndex] = Image.createImage(imageBytes, 0, imageBytes.length);
         } catch (Throwable e) {
         }
      }

      // evict the least recently used images until the new one fits
      int oldestIndex = 0;
      // Each pass removes the oldest other image and retries the decode; the loop ends once the
      // image is built or no other image remains.
      while (oldestIndex >= 0 && (freeIndex < 0 || imageCache[freeIndex] == null)) {
         oldestIndex = -1;
         for (int i = 0; i < imageCache.length; i++) {
            if (i != freeIndex && imageCache[i] != null) {
               if (oldestIndex < 0 || imageLastUsed[oldestIndex] > imageLastUsed[i]) {
                  oldestIndex = i;
               }
            }
         }

         if (oldestIndex >= 0) {
            imageCache[oldestIndex] = null;
            if (freeIndex < 0) {
               freeIndex = oldestIndex;
            }
         }
         if (imageCache[freeIndex] == null) {
            try {
               if (imageBytes == null) {
                  imageBytes = loadImageBytes(imageIndex);
               }
               imageCache[freeIndex] = Image.createImage(imageBytes, 0, imageBytes.length);
            } catch (Throwable e) {
            }
         }
      }

      // The key, variant and stamp are recorded even when the image stayed null.
      imageKinds[freeIndex] = paletteIndex;
      imageKeys[freeIndex] = imageIndex;
      imageLastUsed[freeIndex] = frameTimestamp;
      return imageCache[freeIndex];
   }

   /**
    * Draws a white 6-pixel track to the left of posx and a thumb in proportion to topY; for
    * example, height 102 leaves 100 inside, and topY 50, scrollHeight 100, maxScrollTop 400 give a
    * thumb 12 pixels down and 25 pixels tall.
    */
   public static void drawScrollBar(Graphics g, int posx, int posy, int height, int topY, int scrollHeight, int maxScrollTop) {
      int scrollClipX = g.getClipX();
      int scrollClipY = g.getClipY();
      int scrollClipW = g.getClipWidth();
      int scrollClipH = g.getClipHeight();
      g.setColor(0xffffff);
      g.fillRect(posx - 6, posy, 6, height);

      posy += 1;
      height -= 2;

      g.setClip(0, posy, screenWidth, height);

      int scrollY = posy + (topY * height / maxScrollTop);
      int scrollHeightCurr = (posy + ((topY + scrollHeight) * height / maxScrollTop)) - scrollY;

      g.setColor(borderColor);
      g.fillRect(posx - 6 + 1, scrollY, 4, scrollHeightCurr);
      // Restores the caller's clip.
      g.setClip(scrollClipX, scrollClipY, scrollClipW, scrollClipH);
   }

   /**
    * On first use the archive "/a" is read whole: an int N, then N sizes that become cumulative
    * offsets, then the concatenated data. Each call returns a fresh copy, which callers may
    * modify, and an index past the last resource gives null.
    */
   public static byte[] getResource(int index) {
      DataInputStream dataInput;
      int i;

      if (resourceOffsets == null) {
         try {
            dataInput = new DataInputStream(Application.instance.getClass().getResourceAsStream("/a"));
            if (resourceOffsets == null) {
               int resourceCount = dataInput.readInt() + 1;
               resourceOffsets = new int[resourceCount];
               resourceOffsets[0] = 0;
               for (i = 1; i < resourceCount; i++) {
                  resourceOffsets[i] = resourceOffsets[i - 1] + dataInput.readInt();
               }
               resourceData = new byte[resourceOffsets[resourceCount - 1] - resourceOffsets[0]];
               i = 0;
               // read may return fewer bytes than asked for, so it is repeated until the buffer is
               // full.
               while (i < resourceData.length) {
                  int read = dataInput.read(resourceData, i, resourceData.length - i);
                  if (read > 0) {
                     i += read;
                  }
               }
            }
            dataInput.close();
            dataInput = null;
         } catch (Throwable e) {
         }
      }
      if ((index + 1) >= resourceOffsets.length) {
         return null;
      }
      byte[] data = new byte[resourceOffsets[index + 1] - resourceOffsets[index]];
      System.arraycopy(resourceData, resourceOffsets[index], data, 0, resourceOffsets[index + 1] - resourceOffsets[index]);
      return data;
   }

   /**
    * Non-variant images are returned as stored. Variant images are built first: font images are
    * recoloured, and player sprites are wrapped as PNG. Any result that lacks the PNG signature is
    * then read as a compact header and wrapped into a PNG.
    */
   private static byte[] loadImageBytes(int imageIndex) {
      byte[] resourceData = null;
      if (getPaletteIndex(imageIndex) != -1) {
         try {
            byte[] imageData;
            if (imageIndex >= IMAGE_FONT_OFFSET && imageIndex < (IMAGE_FONT_OFFSET + 4)) {
               // recolour the font palette with the current tint colour
               byte[] data = getResource(imageIndex);
               // The compact layout has the colour count at byte 5 and 4-byte palette entries
               // (alpha, red, green, blue) from byte 6. Entries with nonzero alpha and some red or
               // green take the tint; other entries keep their colour.
               int paletteSize = data[5] & 0xff;
               int red = tintColor >> 16 & 0xff;
               int green = tintColor >> 8 & 0xff;
               int blue = tintColor & 0xff;
               for (int i = 0; i < paletteSize; i++) {
                  int index = 6 + i * 4;
                  if (data[index] != 0) {
                     int oldRed = data[index + 1] & 0xff;
                     int oldGreen = data[index + 2] & 0xff;
                     if (oldRed > 0 || oldGreen > 0) {
                        data[index + 1] = (byte)red;
                        data[index + 2] = (byte)green;
                        data[index + 3] = (byte)blue;
                     }
                  }
               }
               imageData = data;
            } else if (imageIndex >= PLAYER_SPRITES_OFFSET && imageIndex <= (PLAYER_SPRITES_OFFSET + 74)) {
               // Palette entries are four bytes each, so colorCount is the number of palette
               // colours passed in the lookup range {0, colorCount}.
               final int PALESIZE = 4;
               // Player sprite images take their palette from a separate resource chosen by
               // playerColour. The cache keys these images by playerColour as well.
               byte[] palette = getResource(27 + playerColour);
               int colorCount = palette.length / PALESIZE;
               int width;
               int height;
               if (imageIndex == (PLAYER_SPRITES_OFFSET + 74)) {
                  width = 15;
                  height = 11;
               } else {
                  // The size of each player sprite image comes from a six-byte record per image; only
                  // the final image uses a fixed 15x11 size.
                  width = HudRenderer.dataTable[(imageIndex - PLAYER_SPRITES_OFFSET) * 6 + 2] & 0xFF;
                  height = HudRenderer.dataTable[(imageIndex - PLAYER_SPRITES_OFFSET) * 6 + 3] & 0xFF;
               }
               // The sprite resource goes into the image data chunk unchanged, from offset 0; the
               // result starts with the signature, so it is returned at the check below.
               imageData = encodePng(width, height, 8,
                  getResource(imageIndex),
                  0, -1, 
                  palette, 0, new int[]{0, colorCount}, 
                  -2, 255);
            } else {
               imageData = getResource(imageIndex);
            }
            int index = 0;
            // Counts how many leading bytes match the PNG signature; a full match means the data
            // is already a PNG.
            while (index < imageData.length && index < pngSignature.length && imageData[index] == pngSignature[index]) {
               index++;
            }

            if (index >= pngSignature.length) {
               return imageData;
            }
            
            index = 0;
            // Compact header: bit depth, 16-bit width and height, and a colour count where 0 means
            // 256, followed by the palette and then the pixel data.
            int bitDepth = imageData[index++];
            int width = ((imageData[index++] & 0xff) << 8) + (imageData[index++] & 0xff);
            int height = ((imageData[index++] & 0xff) << 8) + (imageData[index++] & 0xff);
            int colorCount = imageData[index++] == 0 ? 256 : imageData[index - 1] & 0xff;
            resourceData =
               encodePng(width, height, bitDepth,
                  imageData,
                  index + (colorCount << 2), -1, 
                  imageData, index, new int[]{0, colorCount},
                  -2, 255);

         } catch (Exception e) {
         }
      } else {
         resourceData = getResource(imageIndex);
      }
      // An empty resource gives null, which the cache treats as a failed decode.
      return resourceData.length == 0 ? null : resourceData;
   }

   /**
    * The alignment bits follow the Graphics anchor values: HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM
    * 32, BASELINE 64; left and top are the default.
    */
   public static void drawString(Graphics g, String string, int drawX, int drawY, int alignment, int fontId) {
      fontId = fontId >= 4 ? 0 : fontId;
      // Set before getImage so the font image is fetched, or recoloured and cached, in the current
      // colour.
      tintColor = g.getColor() & 0xFFFFFF;
      
      int clipOldX;
      int clipOldY;
      int clipOldW;
      int clipOldH;
      int chLetterWidth;
      if ((alignment & 1) != 0) {
         drawX -= stringWidth(string, fontId) / 2;
      } else if ((alignment & 8) != 0) {
         drawX -= stringWidth(string, fontId);
      }
      if ((alignment & 2) != 0) {
         drawY -= fontLineHeight[fontId] / 2;
      } else if ((alignment & 0x20) != 0) {
         drawY -= fontLineHeight[fontId];
      } else if ((alignment & 0x40) != 0) {
         drawY -= fontBaselines[fontId];
      }
      
      clipOldX = g.getClipX();
      clipOldY = g.getClipY();
      clipOldW = g.getClipWidth();
      clipOldH = g.getClipHeight();
      Image image = getImage(IMAGE_FONT_OFFSET + fontId);
      // Stops once drawX passes the screen width; characters that map to nothing or have zero
      // width are skipped without spacing.
      for (int i = 0; i < string.length() && drawX < screenWidth; i++) {
         int letterX = mapChar(string.charAt(i), fontId);
         if (letterX < 0) {
            continue;
         }
         if ((chLetterWidth = fontCharWidths[fontId][letterX]) == 0) {
            continue;
         }
         // Each glyph is clipped to its own cell intersected with the caller's clip, and the whole
         // font image is offset so that the cell lands at drawX, drawY.
         g.setClip(drawX, drawY, chLetterWidth, fontLineHeight[fontId]);
         g.clipRect(clipOldX, clipOldY, clipOldW, clipOldH);
         g.drawImage(image, drawX - fontCharX[fontId][letterX], drawY - fontCharY[fontId][letterX], Graphics.TOP | Graphics.LEFT);
         drawX += chLetterWidth + fontLetterSpacing[fontId];
      }
      g.setClip(clipOldX, clipOldY, clipOldW, clipOldH);
   }

   /**
    * Sums the glyph widths and adds spacing for every gap between characters; for example, "ab"
    * with widths 5 and 6 and spacing 1 measures 12.
    */
   public static int stringWidth(String string, int fontId) {
      fontId = fontId >= 4 ? 0 : fontId;
      int width = 0;
      for (int i = 0; i < string.length(); i++) {
         int letterX = mapChar(string.charAt(i), fontId);
         width += letterX < 0 ? 0 : fontCharWidths[fontId][letterX];
      }
      return width + fontLetterSpacing[fontId] * Math.max(0, string.length() - 1);
   }

   /**
    * Codes below 0xff are used directly, Cyrillic U+0410 to U+044F map onto 0xC0 to 0xFF (U+0416
    * becomes 0xC6), and anything else is looked up in extendedChars.
    */
   private static int mapChar(int ch, int fontId) {
      if (ch < 0xff) {
         return ch;
      }
      if (ch >= 0x0410 && ch <= 0x044f) {
         return 0xc0 + (ch - 0x0410);
      }
      int j;
      for (j = 0; j < extendedChars.length && ch != extendedChars[j]; j++) {
      }
      return j < extendedChars.length ? j + 128 : -1;
   }

   public static int getFontLineHeight(int fontId) {
      return fontLineHeight[fontId];
   }

   // Builds an indexed-colour PNG from raw image data and a palette.
   private static byte[] encodePng(
      int width, int height, int bitDepth, byte[] data, int offset,
      int key, byte[] pal, int palOfs, int[] lut, int lutOfs, int alpha) throws IOException {
      int i;
      int lutSize = 0;
      final int DATA_SIZE = data.length - offset;

      for (i = 0; i != lut.length; i += 2) {
         lutSize += lut[i + 1];
      }

      ByteArrayOutputStream byteArrayOS = null;
      DataOutputStream png = new DataOutputStream(byteArrayOS = new ByteArrayOutputStream());
      byte[] bytes;

      // signature

      crc32Digest();

      png.write(pngSignature);

      // headers

      png.writeInt(13);
      // A chunk's CRC covers its type and data but not its length, so the CRC calls start after
      // the length is written.
      png.write(bytes = pngHeaderChunk);

      crc32Add(bytes, 0, bytes.length);

      png.writeInt(width);
      crc32AddInt(width);

      png.writeInt(height);
      crc32AddInt(height);

      png.writeByte(bitDepth);
      crc32Add(bitDepth);

      // Colour type 3 is indexed colour; the next three zeros are compression, filter and
      // interlace.
      png.writeByte(3);
      crc32Add(3);

      png.writeByte(0);
      crc32Add(0);

      png.writeByte(0);
      crc32Add(0);

      png.writeByte(0);
      crc32Add(0);

      png.writeInt(crc32Digest());

      // palette

      png.writeInt(lutSize * 3);
      png.write(bytes = pngPaletteChunk);

      crc32Add(bytes, 0, bytes.length);

      for (i = 0; i != lut.length; i += 2) {
         byte r, g, b;
         final int count = lut[i + 1];
         for (int obj = lut[i]; obj != lut[i] + count; obj++) {
            r = pal[palOfs + obj * 4 + 1];
            g = pal[palOfs + obj * 4 + 2];
            b = pal[palOfs + obj * 4 + 3];

            png.writeByte(r);
            crc32Add(r);

            png.writeByte(g);
            crc32Add(g);

            png.writeByte(b);
            crc32Add(b);
         }
      }
      png.writeInt(crc32Digest());

      // transparency

      png.writeInt(lutSize);
      png.write(bytes = pngTransparencyChunk);

      crc32Add(bytes, 0, bytes.length);

      for (i = 0; i != lut.length; i += 2) {
         byte a;
         final int count = lut[i + 1];
         for (int obj = lut[i]; obj != lut[i] + count; obj++) {
            a = pal[palOfs + obj * 4];

            png.writeByte(a);
            crc32Add(a);

         }
      }

      png.writeInt(crc32Digest());

      // data

      png.writeInt(DATA_SIZE);
      png.write(bytes = pngDataChunk);

      crc32Add(bytes, 0, bytes.length);
      png.write(data, offset, DATA_SIZE);
      crc32Add(data, offset, DATA_SIZE);

      png.writeInt(crc32Digest());
      // Zero is the length of the end chunk, whose CRC covers only its type.
      png.writeInt(0);

      // ending

      png.write(bytes = pngEndChunk);

      crc32Add(bytes, 0, bytes.length);
      png.writeInt(crc32Digest());

      png.close();


      return byteArrayOS.toByteArray();
   }

   /**
    * Finishes a CRC by complementing the register and resets it, so each call both closes one
    * chunk and starts the next.
    */
   private static int crc32Digest() {
      int result = ~crcValue;
      crcValue = -1;
      return result;
   }

   /**
    * Only the low eight bits of the argument count, because the xor result is masked to a table
    * index.
    */
   private static void crc32Add(int oneByte) {
      crcValue = crcTable[((byte)oneByte ^ crcValue) & 0xFF] ^ ((crcValue >> 8) & 0x00FFFFFF);
   }

   private static void crc32Add(byte[] bytes, int offset, int length) {
      int i = 0;
      while (i < length) {
         crc32Add(bytes[i + offset]);
         i++;
      }
   }

   /**
    * Feeds the bytes most significant first, the order in which writeInt writes them.
    */
   private static void crc32AddInt(int oneValue) {
      crc32Add(oneValue >>> 24);
      crc32Add(oneValue >>> 16);
      crc32Add(oneValue >>> 8);
      crc32Add(oneValue);
   }
   
   /**
    * Resource index bases: strings at language + STRINGS, font metrics from FONTS_OFFSET, font
    * images at the four indexes after that, music at id + MIDIS, and player sprites from
    * PLAYER_SPRITES_OFFSET.
    */
   static final int SOUND_STATE = 3;
   public static final int STRINGS = 0;
   public static final int FONTS_OFFSET = 55;
   public static final int IMAGE_FONT_OFFSET = FONTS_OFFSET + 4;
   public static final int MIDIS = 360;
   public static final int PLAYER_SPRITES_OFFSET = 189;

   public static int progressBarHeight;

   public static int[] layoutOffsets = {
      28, 3, 4, 7
   };

   /**
    * Lazily filled sine values for reduced angles 0 to 402 (a quarter turn); 0 means not yet
    * computed.
    */
   private static short[] sineTable;

   /**
    * Plays once, without looping, and only when save byte 0 is nonzero.
    */
   public static void playMusic(int midi) {
      if (saveData[0] != 0) {
         startMidi(midi, false);
      }
   }

   /**
    * The same tune reuses its player; a different id stops and closes the old one first. A missing
    * resource returns before anything is stopped.
    */
   private static void startMidi(int id, boolean isLoop) {
      byte[] midiData = null;
      if ((midiData = getResource(id+MIDIS)) == null) return;
      try {
         if (midiPlayer == null || currentMidiId != id) {
            stopMidi();
            try {
               midiPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");
            } catch (Throwable out) {
            }
         } else {
            if (isLoop) {
               try {
                  ((Player)midiPlayer).setMediaTime(0);
               } catch (Throwable t) {}
            }
         }
         if (midiPlayer == null) return;
         if (isLoop) {
            try {
               ((Player)midiPlayer).setLoopCount(-1);
            } catch (Throwable t) {
            }
         }
         ((Player)midiPlayer).start();
         // Recorded only after start succeeds; any Throwable resets it to -1.
         currentMidiId = id;
      } catch (Throwable th) {
         currentMidiId = -1;
      }
   }

   /**
    * stop, deallocate and close each have their own try, so a failure in one still lets the others
    * run.
    */
   public static void stopMidi() {
      if (midiPlayer != null && currentMidiId >= 0) {
         try {
            try {
               ((Player)midiPlayer).stop();
            } catch (Throwable t) {}
            try {
               ((Player)midiPlayer).deallocate();
            } catch (Throwable t) {}
            try {
               ((Player)midiPlayer).close();
            } catch (Throwable t) {}
         } catch (Throwable t) {
         }
         midiPlayer = null;
         currentMidiId = -1;
      }
   } 

   // Fixed-point sine: the angle is in radians * 256 (804 is half a turn), the result is scaled by 256.
   public static int sin(int angle) {
      int sign = 1;
      if (angle < 0) {
         angle = -angle;
         sign = -1;
      }
      // A full turn is 1608; the second half turn mirrors with a sign flip and the second quarter
      // mirrors within it. For example, 1000 folds to 608 with a negative sign, then to 196,
      // giving about -177.
      int reduced = angle % 1608;
      if (reduced > 804) {
         reduced = 1608 - reduced;
         sign = -sign;
      }
      if (reduced > 402) {
         reduced = 804 - reduced;
      }
      if (sineTable == null) {
         sineTable = new short[403];
      }
      // Zero is returned from the table as 0; other entries are computed on first use.
      if (reduced != 0 && sineTable[reduced] <= 0) {
         // Taylor series; past a quarter of the range the cosine series of the complement is used
         int term = reduced;
         int divisor = 1;
         int tableIndex = reduced;
         // Beyond 201, an eighth of a turn, the value is found as the cosine of the complement
         // (402 - reduced); 256 is 1.0, and divisor 0 makes the first step divide by 2 and 1.
         if (reduced > 201) {
            term = 256;
            divisor = 0;
            reduced = 402 - reduced;
         }
         int sum = term;
         while (term != 0) {
            divisor += 2;
            // Each term is the previous one times -x squared over d(d-1), with the two shifts
            // keeping the 256 scale; the series stops when a term rounds to zero.
            term = (-term * reduced >> 8) * reduced / divisor / (divisor - 1) >> 8;
            sum += term;
         }
         sineTable[tableIndex] = (short) sum;
         return sign * sum;
      }
      return sign * sineTable[reduced];
   }

   public static int cos(int angle) {
      // Shifts by a quarter turn, since cos(a) = sin(quarter - a).
      return sin(402 - angle);
   }

   /**
    * Returns the angle of point (x, y) in the same units as sin. For example, (-1, 0) folds to
    * base 804 with a flipped sign, the search stops at 0, and the result is 804, a half turn.
    */
   public static int atan2(int x, int y) {
      int baseAngle = 0;
      int sign = 1;
      if (y < 0) {
         sign = -1;
         y = -y;
      }
      if (x < 0) {
         baseAngle = 804;
         sign = -sign;
         x = -x;
      }
      // Swapping keeps the search within the first eighth, where y/x is at most 1, and adjusts the
      // base angle by a quarter turn.
      if (y > x) {
         baseAngle += sign * 804 / 2;
         sign = -sign;
         int swap = y;
         y = x;
         x = swap;
      }
      if (x == 0) {
         return 0;
      }
      // binary search for the angle whose tangent is y / x
      int angle = 0;
      int difference = 1;
      // Halving steps move the angle down while tan(angle) exceeds y/x and up while it falls
      // short; this ends early on an exact match.
      for (int step = 128; step != 0 && difference != 0; step >>= 1) {
         if ((difference = x * sin(angle) - y * cos(angle)) > 0) {
            angle -= step;
         }
         if (difference < 0) {
            angle += step;
         }
      }
      return baseAngle + sign * angle;
   }

   /**
    * Floor square root: the first guess doubles once per factor of four below value, and Newton
    * steps follow. For example, 12 starts at 4, the step (3 - 4) / 2 truncates to 0, and 12 == 4 *
    * 3 then lowers the result to 3.
    */
   public static int isqrt(int value) {
      if (value <= 0) {
         return 0;
      }
      int root = 1;
      // The bit > 0 test stops the loop if bit overflows into the sign bit.
      for (int bit = 1; bit < value && bit > 0; bit <<= 2) {
         root <<= 1;
      }
      int delta = 1;
      while (delta != 0) {
         delta = (value / root - root) / 2;
         root += delta;
      }
      if (value == root * (root - 1)) {
         root--;
      }
      return root;
   }

   public static long isqrtLong(long value) {
      long root = 1L;
      // Same method on long values; 0 also gives 0, through the final correction.
      for (long bit = 1L; bit < value && bit > 0L; bit <<= 2) {
         root <<= 1;
      }
      long delta = 1L;
      while (delta != 0L) {
         delta = (value / root - root) / 2L;
         root += delta;
      }
      if (value == root * (root - 1L)) {
         root -= 1L;
      }
      return root;
   }

   /**
    * Fills the area with borderColor and then tiles image 73 as a 3x3 grid of margin-sized cells:
    * edges repeat the middle cells and corners use the corner cells, each shown by clipping and
    * offsetting the image. The inner window is inset by margin - 6.
    */
   public static void drawFrame(Graphics g, int x, int y, int width, int height) {
      progressBarHeight = height;
      g.setColor(borderColor);
      int frameImageIndex = 73;
      int margin = getImageHeight(frameImageIndex) / 3;
      g.fillRect(x, y, width, height);
      int windowX = x + (margin - 6);
      int windowY = y + (margin - 6);
      width -= 2 * (margin - 6);
      height -= 2 * (margin - 6);
      int i;
      for (i = windowX; i < windowX + width; i += margin) {
         g.setClip(i, windowY - margin, Math.min(margin, windowX + width - i), margin);
         drawImage(g, frameImageIndex, i - margin, windowY - margin, Graphics.TOP | Graphics.LEFT);

         g.setClip(i, windowY + height, Math.min(margin, windowX + width - i), margin);
         drawImage(g, frameImageIndex, i - margin, windowY + height + margin, Graphics.BOTTOM | Graphics.LEFT);
      }

      for (i = windowY; i < windowY + height; i += margin) {
         g.setClip(windowX - margin, i, margin, Math.min(margin, windowY + height - i));
         drawImage(g, frameImageIndex, windowX - margin, i - margin, Graphics.TOP | Graphics.LEFT);

         g.setClip(windowX + width, i, margin, Math.min(margin, windowY + height - i));
         drawImage(g, frameImageIndex, windowX + width + margin, i - margin, Graphics.TOP | Graphics.RIGHT);
      }

      g.setClip(windowX - margin, windowY - margin, margin, margin);
      drawImage(g, frameImageIndex, windowX - margin, windowY - margin, Graphics.TOP | Graphics.LEFT);

      g.setClip(windowX - margin, windowY + height, margin, margin);
      drawImage(g, frameImageIndex, windowX - margin, windowY + height + margin, Graphics.BOTTOM | Graphics.LEFT);

      g.setClip(windowX + width, windowY - margin, margin, margin);
      drawImage(g, frameImageIndex, windowX + width + margin, windowY - margin, Graphics.TOP | Graphics.RIGHT);

      g.setClip(windowX + width, windowY + height, margin, margin);
      drawImage(g, frameImageIndex, windowX + width + margin, windowY + height + margin, Graphics.BOTTOM | Graphics.RIGHT);
      // Leaves the clip set to the full screen rather than the caller's clip.
      g.setClip(0, 0, screenWidth, screenHeight);
   }
   public static int borderColor = 0x0241BD;

   /**
    * True only when the demo URL property exists and the demo-enabled property equals "true".
    */
   public static boolean isDemoMode (){
      return ((Application.instance.getAppProperty("Glu-Demo-URL") != null) && (Application.instance.getAppProperty("Glu-Demo-Enabled") != null) && (Application.instance.getAppProperty("Glu-Demo-Enabled").compareTo("true") == 0));
   }

   /**
    * Returns the demo game limit property minus one, or 6 when not in demo mode or the property is
    * missing; a non-numeric value throws NumberFormatException.
    */
   public static int getDemoGameLimit() {
      if (isDemoMode() && Application.instance.getAppProperty("Glu-Demo-Game-Limit") != null) {
         return Integer.parseInt(Application.instance.getAppProperty("Glu-Demo-Game-Limit")) - 1;
      } else {
         return 6;
      }
   }
}
