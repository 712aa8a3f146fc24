import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static-only menu screen. The hard-coded clips and centres (176x208 screen, centre 88,104) assume
 * that screen size.
 */
public final class LinkMenu {

    // --- Resource / file reading ---
    static String dataPath;
    static int resourceCount;
    /**
     * Entry i is where resource i starts in the data area and entry i+1 is where it ends, so the
     * last entry only closes the one before it and resourceCount-1 resources are usable.
     */
    static int[] resourceOffsets;
    /**
     * Filled only when the table is loaded with preload; while null, readResource re-opens the
     * data file on each call.
     */
    static byte[][] resourceData;
    /**
     * Read cursor into whichever buffer is being parsed; each parse resets it to 0 first.
     */
    static int readPos;

    // --- Bitmap-font glyph data (one entry per character code) ---
    /** [char][0] = srcX, [char][1] = srcY, [char][2] = srcW, [char][3] = srcH */
    private static byte[][] glyphTable;
    /**
     * Height of the tallest glyph loaded; it only ever grows.
     */
    private static int lineHeight;
    private static Image[] glyphImages;
    /**
     * 0 selects the plain font image, 1 the red-tinted copy. drawTextBlock resets it to 0 after
     * each block.
     */
    static int currentGlyphImage;
    /**
     * Width of each line of the last measured block, up to six lines.
     */
    static int[] lineWidths;
    static int textHeight;
    static int maxLineWidth;
    /**
     * -1 makes neighbouring glyphs, and neighbouring lines, overlap by one pixel.
     */
    static int charSpacing = -1;
    static int lineSpacing = -1;
    /**
     * One-shot flag: the next drawTextBlock only measures, then clears it.
     */
    static boolean skipDraw;
    static byte[] textBytes;
    /**
     * End offset of each segment in textBytes, counting one trailing byte that is never drawn.
     */
    static short[] textEnds;

    /**
     * Counts paints while an arrow is shown pressed.
     */
    static int pressedArrowPaints;
    static boolean scrollLeft;
    static boolean scrollRight;

    /** Value the user confirmed; null until an item is confirmed */
    static String selectedValue = null;

    /**
     * False when the data file can't be opened or no item is left after reading app properties.
     */
    static boolean enabled;

    // --- Menu state machine ---
    static int state;
    /**
     * Item number 0..3, not a list position; item 3 is the sub-menu item.
     */
    static int selectedIndex;
    /**
     * Position in enabledItems.
     */
    static int cursor;
    static int loadingStep;
    static int loadingStepCount;
    static int itemCount;
    /**
     * Item numbers in display order; only the first itemCount entries are valid.
     */
    static int[] enabledItems;

    static Image backBuffer;
    static Graphics backGraphics;
    /**
     * Set when the back buffer must be redrawn. The blinking box and the arrows are drawn on every
     * paint regardless.
     */
    static boolean dirty;

    // --- UI images ---
    /**
     * UI icon images: [0]/[1] = left arrow (pressed/normal), [2]/[3] = right arrow (pressed/normal),
     * [4] = bottom-right icon, [5] = bottom-left icon, [6] = default item image
     */
    static Image[] icons;
    /**
     * One image per menu item
     */
    static Image[] itemImages;
    /**
     * Sub-item images per group (only group 0 is used)
     */
    static Image[][] subImages;
    /**
     * Sub-item URL values and their property indices
     */
    static String[][] subValues;
    /**
     * For each kept sub value, which sub-property it came from. The same index picks its sub image
     * and its text label.
     */
    static int[][] subIndices;
    static int subCount;
    static int subGroup;
    static int subTotal;
    static int subTextOffset;
    /**
     * Set during paint; Up/Down use the value from the last paint.
     */
    static int visibleSubCount;
    static int scrollTop;
    static int subCursor;

    /**
     * App-property values indexed by item: null when the property is missing, empty or "NO"
     */
    static String[] appPropertyValues;
    static boolean hasValue;
    static boolean showConfirmIcon;
    static boolean isSubMenu;
    /**
     * Text segment shown in the blinking box.
     */
    static int boxTextIndex;
    static int boxWidth;
    static int boxHeight;
    static int boxX;
    static int boxY;

    // =========================================================================
    // Background drawing
    // =========================================================================
    private static void fillGradientRect(Graphics g, int x, int y, int width, int height, int colorTop, int colorBottom) {
        int r1 = colorTop >> 16;
        int g1 = (colorTop >> 8) & 0xFF;
        int b1 = colorTop & 0xFF;
        int r2 = colorBottom >> 16;
        int g2 = (colorBottom >> 8) & 0xFF;
        int b2 = colorBottom & 0xFF;

        // Clamp to the 176x208 screen.
        if (y + height > 208) {
            height = 208 - y;
        }
        if (x + width > 176) {
            width = 176 - x;
        }

        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;

        int curR = r1, curG = g1, curB = b1, steps = 0;

        for (int row = y; row < y + height; row++) {
            if (row < 104) {
                steps = row;
            } else if (row == 104) {
                curR = r2;
                curG = g2;
                curB = b2;
                steps = 0;
            } else {
                // Negative steps below the middle mirror the top half.
                steps = 104 - row;
            }
            g.setColor(curR + dr * steps / 104, curG + dg * steps / 104, curB + db * steps / 104);
            // drawLine includes both end points, so each row covers width+1 pixels.
            g.drawLine(x, row, x + width, row);
        }
    }

    private static void drawProgress(Graphics g, int step, int stepCount) {
        GameCanvas.drawProgressBar(g, step, stepCount);
    }

    // =========================================================================
    // Binary data file I/O
    // =========================================================================
    private static boolean loadResourceTable(String path, boolean preload) {
        // File layout: a 2-byte little-endian count, count 4-byte little-endian offsets, then the
        // data. Any exception, such as a missing file, gives false.
        clearResources();
        dataPath = path;

        try {
            System.gc();
            // getResourceAsStream returns null for a missing path; the read below then throws and
            // the catch returns false.
            InputStream is = "a".getClass().getResourceAsStream(path);
            System.gc();

            // Read resource count (2-byte little-endian)
            resourceCount = is.read() & 0xFF;
            resourceCount += (is.read() & 0xFF) << 8;

            // Read the offset table
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = is.read() & 0xFF;
                resourceOffsets[i] += (is.read() & 0xFF) << 8;
                resourceOffsets[i] += (is.read() & 0xFF) << 16;
                resourceOffsets[i] += (is.read() & 0xFF) << 24;
            }

            // Optionally preload all resources into memory
            if (preload) {
                resourceData = new byte[resourceCount][];
                // The sequential read assumes resource 0 starts at offset 0 and the data is stored
                // back to back in offset order.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size = resourceOffsets[i + 1] - resourceOffsets[i];
                    // Zero-size resources stay null.
                    if (size > 0) {
                        resourceData[i] = new byte[size];
                        for (int j = 0; j < size; j++) {
                            resourceData[i][j] = (byte) is.read();
                        }
                    }
                }
            }

            is.close();
            System.gc();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static void clearResources() {
        dataPath = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    private static byte[] readResource(int index, boolean wantCopy) {
        // Valid indices are 0..resourceCount-2. With no table loaded the count is 0, so every
        // index gives null.
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }

        int size = resourceOffsets[index + 1] - resourceOffsets[index];
        if (size == 0) {
            return null;
        }

        // Cached path
        if (resourceData != null) {
            if (wantCopy) {
                byte[] copy = new byte[size];
                System.arraycopy(resourceData[index], 0, copy, 0, size);
                return copy;
            }
            return resourceData[index];
        }

        // Stream path (re-open the data file each time)
        byte[] result = null;
        InputStream is = null;
        try {
            is = "a".getClass().getResourceAsStream(dataPath);
            // Skip past 2-byte count + 4-byte offsets
            is.skip(2 + 4 * resourceCount + resourceOffsets[index]);
            result = new byte[size];
            for (int i = 0; i < size; i++) {
                result[i] = (byte) is.read();
            }
            is.close();
        } catch (Exception e) {
        }
        System.gc();
        return result;
    }

    // =========================================================================
    // Buffer reading helpers
    // =========================================================================
    private static int readUnsignedShort(byte[] buf) {
        // Little-endian: bytes 0x34 0x12 give 0x1234. The left operand reads first, so the low
        // byte comes first.
        return (buf[readPos++] & 0xFF) + ((buf[readPos++] & 0xFF) << 8);
    }

    private static byte readByte(byte[] buf) {
        return (byte) (buf[readPos++] & 0xFF);
    }

    private static Image readImage(byte[] buf) {
        // The image is prefixed with its 2-byte length; readPos ends just past the image bytes.
        int len = readUnsignedShort(buf);
        Image img = Image.createImage(buf, readPos, len);
        readPos += len;
        return img;
    }

    // =========================================================================
    // PNG palette color tinting
    // =========================================================================
    private static Image createPngImage(byte[] data, int offset, int length, int paletteIndex, int color) {
        // Find the PLTE chunk in the PNG data
        int pltePos = 0;
        // Rewrites one palette entry of a PNG inside data, in place, and decodes the result. First
        // it finds the "PLTE" chunk type; the loop stops at the first match.
        for (int i = offset; pltePos == 0 && i < offset + length; i++) {
            if ((data[i] & 0xFF) == 80 && (data[i + 1] & 0xFF) == 76
                    && (data[i + 2] & 0xFF) == 84 && (data[i + 3] & 0xFF) == 69) {
                pltePos = i;
            }
        }

        // Read chunk length and replace the selected palette entry
        int chunkLen = (data[pltePos - 4] << 24 & -16777216)
                + (data[pltePos - 3] << 16 & 16711680)
                + (data[pltePos - 2] << 8 & 65280)
                + (data[pltePos - 1] << 0 & 255);

        // The palette is RGB triples right after the 4-byte type. Index 1 means bytes
        // pltePos+7..9, and 0xFF0000 writes FF 00 00.
        data[pltePos + 4 + 3 * paletteIndex] = (byte) ((color & 16711680) >> 16);
        data[pltePos + 4 + 3 * paletteIndex + 1] = (byte) ((color & 65280) >> 8);
        data[pltePos + 4 + 3 * paletteIndex + 2] = (byte) (color & 255);

        // Recalculate CRC32 for the modified chunk
        byte[] chunk = new byte[chunkLen + 4];
        // The CRC covers the type and the data (chunkLen+4 bytes), not the length field.
        System.arraycopy(data, pltePos, chunk, 0, chunkLen + 4);

        // Standard CRC-32 table, rebuilt on every call.
        long[] crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1L) == 1L ? 0xEDB88320L ^ (c >> 1) : c >> 1;
            }
            crcTable[n] = c;
        }

        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < chunk.length; i++) {
            // Masking with 255 after the XOR keeps only the low byte, so sign extension of the
            // byte does no harm.
            crc = crcTable[(int) (crc ^ chunk[i]) & 255] ^ (crc >> 8);
        }
        crc ^= 0xFFFFFFFFL;

        // The CRC is stored big-endian after the chunk data; PNG decoders may reject a chunk whose
        // CRC does not match.
        data[pltePos + 4 + chunkLen] = (byte) ((crc & 0xFF000000) >> 24);
        data[pltePos + 4 + chunkLen + 1] = (byte) ((crc & 0xFF0000) >> 16);
        data[pltePos + 4 + chunkLen + 2] = (byte) ((crc & 0xFF00) >> 8);
        data[pltePos + 4 + chunkLen + 3] = (byte) ((crc & 0xFF) >> 0);

        System.gc();
        return Image.createImage(data, offset, length);
    }

    // =========================================================================
    // Bitmap-font text rendering
    // =========================================================================
    /**
     * Draw a single segment from the text table.
     */
    private static void drawTextAt(int segIndex, Graphics g, int x, int y, int anchor) {
        // Segment i runs from the end of segment i-1 and drops its last byte. With ends {5, 12},
        // segment 1 starts at 5 and is 12-5-1 = 6 bytes long.
        int start = (segIndex == 0) ? 0 : (textEnds[segIndex - 1] & 0xFFFF);
        int length = (textEnds[segIndex] & 0xFFFF) - start - 1;
        // An empty segment returns before any measuring or drawing.
        if (length == 0) {
            return;
        }
        drawTextBlock(textBytes, start, length, g, x, y, anchor);
    }

    /**
     * Draw a block of bitmap-font text with alignment; '\n' starts a new line.
     */
    private static void drawTextBlock(byte[] text, int offset, int length, Graphics g, int x, int y, int anchor) {
        // --- First pass: measure all lines ---
        lineWidths[0] = 0;
        // The first pass sets lineWidths, maxLineWidth and textHeight, which prepareItem uses to
        // size the box.
        maxLineWidth = 0;
        int lineIndex = 0;

        for (int i = offset; i < offset + length; i++) {
            int ch = text[i] & 0xFF;
            if (ch == 10 && lineIndex < 6) {
                // Newline
                lineWidths[lineIndex] -= charSpacing;
                if (lineWidths[lineIndex] > maxLineWidth) {
                    maxLineWidth = lineWidths[lineIndex];
                }
                lineIndex++;
                lineWidths[lineIndex] = 0;
            } else if (ch != 0 && ch != 1) {
                // Bytes 0 and 1 add no width. 0 is the image-switch escape, and its argument is 0
                // or 1 (one of the two font images), so both are skipped. Widths 5, 4 and 6 with
                // spacing -1 measure 13.
                lineWidths[lineIndex] += glyphTable[ch][2] + charSpacing;
            }
        }

        // Remove the spacing added after the last glyph of the line.
        lineWidths[lineIndex] -= charSpacing;
        if (lineWidths[lineIndex] > maxLineWidth) {
            maxLineWidth = lineWidths[lineIndex];
        }
        // Three lines of height 10 with spacing -1 give 30 - 2 = 28.
        textHeight = (lineIndex + 1) * lineHeight + lineIndex * lineSpacing;

        // Measure-only calls return before any use of g, so g may be null.
        if (skipDraw) {
            skipDraw = false;
            return;
        }

        // --- Second pass: draw glyphs ---
        int currentLine = 0;
        int drawY = y + ((lineSpacing * lineIndex) / 2);

        // Vertical alignment
        if ((anchor & 32) != 0) {
            // Anchor bits follow Graphics: 32 = BOTTOM, 2 = VCENTER.
            drawY -= textHeight;
        } else if ((anchor & 2) != 0) {
            drawY -= textHeight >> 1;
        }

        int drawX = x;
        boolean needAlign = true;

        for (int i = offset; i < offset + length; i++) {
            int ch = text[i] & 0xFF;

            if (needAlign) {
                // Horizontal alignment for the current line
                drawX = x;
                // 8 = RIGHT, 1 = HCENTER. Each line is aligned on its own measured width.
                if ((anchor & 8) != 0) {
                    drawX -= lineWidths[currentLine];
                } else if ((anchor & 1) != 0) {
                    drawX -= lineWidths[currentLine] >> 1;
                }
                needAlign = false;
            }

            if (ch == 10 && currentLine < 6) {
                // Newline: align the next line
                drawY += lineHeight + lineSpacing;
                currentLine++;
                needAlign = true;
            } else if (ch == 0) {
                // Switch to glyph image index (escape sequence)
                i++;
                // Escape 0: the next byte picks the font image for the rest of the block.
                currentGlyphImage = text[i] & 0xFF;
            } else {
                // Draw one glyph from the bitmap font
                g.setClip(drawX, drawY, glyphTable[ch][2], glyphTable[ch][3]);
                // Anchor 20 is TOP|LEFT; the source region is the glyph's cell in the font image.
                g.drawRegion(glyphImages[currentGlyphImage],
                        glyphTable[ch][0], glyphTable[ch][1],
                        glyphTable[ch][2], glyphTable[ch][3],
                        0, drawX, drawY, 20);
                drawX += glyphTable[ch][2] + charSpacing;
            }
        }

        // Restore the full-screen clip and the plain font so the next block does not inherit them.
        g.setClip(0, 0, 176, 208);
        currentGlyphImage = 0;
    }

    // =========================================================================
    // Menu lifecycle
    // =========================================================================
    public static void load() {
        // Try to load the data file; menu disabled if missing
        enabled = loadResourceTable("/dataIGP", false);
        // Only the header was read (no preload); the data itself is loaded in loadStep(1).
        if (enabled) {
            readAppProperties();
        }
        // Number of loading steps before the menu is shown
        loadingStepCount = 0 + 5;
    }

    /**
     * Read JAD app-properties and build the list of enabled menu items.
     */
    private static void readAppProperties() {
        // URL app properties for the main menu items and sub-menu items
        String[] mainProps = {"URL-ASP3", "URL-PSOL", "URL-BBRK", "URL-OPERATOR"};
        // This row belongs to item 3. mainProps[3] is never read, because item 3 takes the
        // sub-menu branch.
        String[][] subProps = {{"URL-WH", "URL-BS", "URL-CARDSPUZZLES", "URL-OPERATOR"}};

        itemCount = 0;
        enabledItems = new int[4];
        appPropertyValues = new String[4];

        subValues = new String[subProps.length][];
        subIndices = new int[subProps.length][];
        subValues[0] = new String[subProps[0].length + 1];
        subIndices[0] = new int[subProps[0].length + 1];

        int propIdx = 0;
        for (int i = 0; i < 4; i++) {
            // Check whether this menu item should appear in the list
            if (i != -1 && i != 3) {
                // Simple item: read a single JAD property
                appPropertyValues[i] = GameCanvas.midlet.getAppProperty(mainProps[propIdx++]);

                // Rules for items 0..2: a missing or empty property keeps the item with no URL;
                // "DEL" (trimmed, any case) drops it; "NO" keeps it with no URL; any other value
                // becomes its URL.
                if (appPropertyValues[i] == null || appPropertyValues[i].length() == 0) {
                    // Property missing/empty: include it with no URL
                    appPropertyValues[i] = null;
                    enabledItems[itemCount++] = i;
                } else {
                    appPropertyValues[i] = appPropertyValues[i].trim();
                    if (appPropertyValues[i].toUpperCase().compareTo("DEL") != 0) {
                        // Not "DEL": the item is still enabled
                        enabledItems[itemCount++] = i;
                        if (appPropertyValues[i].toUpperCase().compareTo("NO") == 0) {
                            appPropertyValues[i] = null;
                        }
                    }
                }
            } else {
                // Complex item (sub-menu): check all sub-properties
                int validSubCount = 0;
                for (int j = 0; j < subProps[0].length; j++) {
                    String val = GameCanvas.midlet.getAppProperty(subProps[0][j]);
                    if (val != null) {
                        val = val.trim();
                        // A sub value is kept only when non-empty and not "DEL" or "NO".
                        if (val.length() != 0
                                && val.toUpperCase().compareTo("DEL") != 0
                                && val.toUpperCase().compareTo("NO") != 0) {
                            subValues[0][validSubCount] = val;
                            subIndices[0][validSubCount++] = j;
                        }
                    }
                }
                // Item 3 is listed only if at least one sub value was kept.
                if (validSubCount > 0) {
                    enabledItems[itemCount++] = i;
                    if (i == 3) {
                        subCount = validSubCount;
                    }
                }
            }
        }

        // With no items listed the menu stays disabled.
        enabled = itemCount > 0;
    }

    /**
     * Called when the menu screen is first opened.
     */
    public static void open(String title) {
        // -1 so the first handleKey call runs loadStep(0).
        loadingStep = -1;
        state = 0; // loading state
        cursor = 0;
        // Needs readAppProperties to have listed at least one item.
        selectedIndex = enabledItems[cursor];
        scrollTop = 0;
        subCursor = 0;
        currentGlyphImage = 0;

        lineWidths = new int[6];
        // Buffers shared with GameCanvas: the menu draws into backGraphics and blits backBuffer.
        backBuffer = GameCanvas.bufferImage;
        backGraphics = GameCanvas.bufferGraphics;
    }

    // =========================================================================
    // Incremental loading (runs one step per frame during loading animation)
    // =========================================================================
    private static void loadStep(int step) {
        // Each step parses its buffer from the start.
        readPos = 0;
        // Steps 5..8 map to items 0..3; earlier steps give a negative idx.
        int idx = step - 0 - 5;

        // Item slots 1..3 start out with the shared default image
        if (idx > 0 && idx < 4) {
            // Steps 6 and 7 overwrite this with the real image. Step 8 leaves item 3 with the
            // default image.
            itemImages[idx] = icons[6];
        }

        switch (step) {
            case 0:
                // Allocate image and sub-image arrays
                icons = new Image[7];
                itemImages = new Image[4];
                subImages = new Image[1][];
                subImages[0] = new Image[5];
                return;

            case 1:
                // Load the whole data file into memory
                loadResourceTable("/dataIGP", true);
                return;

            case 2:
                // Read all text strings (text block + segment offsets)
                byte[] textResource = readResource(0, false);
                // Text resource layout: ushort (unused), ushort block size, block bytes, ushort
                // (unused), ushort segment count, then count-1 ushort ends.
                readUnsignedShort(textResource); // skipped

                // Read text block
                int textBlockSize = readUnsignedShort(textResource);
                textBytes = new byte[textBlockSize];
                System.arraycopy(textResource, readPos, textBytes, 0, textBlockSize);
                readPos += textBlockSize;

                // Read segment end offsets
                readUnsignedShort(textResource); // skipped
                int segCount = textResource[readPos++] & 0xFF | (textResource[readPos++] & 0xFF) << 8;
                textEnds = new short[segCount];
                for (int i = 0; i < segCount - 1; i++) {
                    textEnds[i] = (short) ((textResource[readPos++] & 0xFF)
                            + ((textResource[readPos++] & 0xFF) << 8));
                }
                // The last segment ends at the end of the block.
                textEnds[segCount - 1] = (short) textBlockSize;
                return;

            case 3:
                // Load font image, color-override image, and glyph table
                glyphImages = new Image[2];
                // Indexed by byte value, so every code has an entry; codes with no entry have zero
                // size.
                glyphTable = new byte[256][4];

                byte[] fontResource = readResource(1, false);
                int fontImageSize = readUnsignedShort(fontResource);
                // The first ushort is image 0's length. Rewind so readImage reads that prefix and
                // decodes image 0. Image 0 must be decoded before the tinting call, because
                // tinting rewrites palette entry 1 in this same buffer. Image 1 is the same PNG at
                // offset 2 with palette entry 1 made red.
                readPos = 0; // re-read from start to get both images

                // Glyph image 0 (default color)
                glyphImages[0] = readImage(fontResource);
                // Glyph image 1 (color-modified via PNG palette tinting)
                glyphImages[1] = createPngImage(fontResource, 2, fontImageSize, 1, 0xFF0000);

                // Read glyph descriptor table [charCode, srcX, srcY, srcW, srcH]
                int glyphEntries = readUnsignedShort(fontResource) / 5;
                for (int i = 0; i < glyphEntries; i++) {
                    int charCode = readByte(fontResource) & 0xFF;
                    glyphTable[charCode][0] = readByte(fontResource); // srcX
                    glyphTable[charCode][1] = readByte(fontResource); // srcY
                    glyphTable[charCode][2] = readByte(fontResource); // srcW
                    glyphTable[charCode][3] = readByte(fontResource); // srcH
                    lineHeight = glyphTable[charCode][3] > lineHeight
                            ? glyphTable[charCode][3] : lineHeight;
                }
                break;

            case 4:
                // Load the seven UI icons
                byte[] iconData = readResource(2, false);
                for (int i = 0; i < 7; i++) {
                    icons[i] = readImage(iconData);
                }
                break;

            case 5:
            case 6:
            case 7:
                // Load a single menu item image
                byte[] itemResource = readResource(3 + idx, false);
                // Items 0..2 come from resources 3..5.
                itemImages[idx] = readImage(itemResource);
                return;

            case 8:
                // Load sub-menu images
                byte[] subResource = readResource(6, false);
                // Four images from resource 6 fill slots 0..3 of the five.
                for (int i = 0; i < 4; i++) {
                    subImages[0][i] = readImage(subResource);
                }
                break;

            case 9:
                // Drop the raw resource table
                clearResources();
                return;
        }
    }

    /**
     * Release the item and sub-item images; with fullUnload also the resource table, font, icons, text data and
     * back buffer.
     */
    private static void releaseResources(boolean fullUnload) {
        // A partial release keeps the font, icons, text and resource table, so state 2 can reload
        // one item's images.
        int i = 0;
        if (fullUnload) {
            clearResources();

            glyphTable = null;
            glyphImages = null;

            for (i = 0; i < 7; i++) {
                icons[i] = null;
            }
            icons = null;
        }

        for (i = 0; i < 4; i++) {
            itemImages[i] = null;
        }
        if (fullUnload) {
            itemImages = null;
        }

        for (i = 0; i < subImages.length; i++) {
            if (subImages[i] != null) {
                for (int j = 0; j < subImages[i].length; j++) {
                    subImages[i][j] = null;
                }
            }
        }
        if (fullUnload) {
            subImages = null;
        }

        if (fullUnload) {
            textEnds = null;
            textBytes = null;
            lineWidths = null;
            backBuffer = null;
            backGraphics = null;
        }

        System.gc();
    }

    /**
     * Handle keyboard input for the menu; returns true once the menu has closed.
     */
    public static boolean handleKey(int keyCode) {
        // A disabled menu reports itself closed at once.
        if (!enabled) {
            return true;
        }

        // States: 0 loading, 1 browsing, 2 item changed, 3 closing.
        switch (state) {
            case 0:
                // Loading state: advance the loading animation
                if (loadingStep++ >= loadingStepCount) {
                    // The test uses loadingStep before the increment. From -1, calls run
                    // loadStep(0)..loadStep(4), then the selected item's step at 5, and the next
                    // call prepares the item. prepareItem sets state 2; it is overridden here
                    // because the images are already loaded.
                    prepareItem();
                    state = 1; // enter browse state
                    dirty = true;
                } else if (loadingStep == 5) {
                    loadStep(5 + selectedIndex);
                } else if (loadingStep == 6) {
                    loadStep(9);
                } else {
                    loadStep(loadingStep);
                }
                break;

            case 1:
                switch (keyCode) {
                    case 1: // Up
                        if (subCursor > 0) {
                            subCursor--;
                            // Scroll so the cursor stays inside the visible rows.
                            if (subCursor - scrollTop < 0) {
                                scrollTop--;
                            }
                            dirty = true;
                        }
                        return false;

                    case 2: // Down
                        if (subCursor < subTotal - 1) {
                            subCursor++;
                            if (subCursor - scrollTop >= visibleSubCount) {
                                scrollTop++;
                            }
                            dirty = true;
                        }
                        return false;

                    case 3: // Left
                        // With one item, Left does nothing.
                        if (itemCount <= 1) {
                            return false;
                        }
                        // Wraps: cursor 0 with 3 items becomes 2.
                        if (cursor-- == 0) {
                            cursor = itemCount - 1;
                        }
                        // Stops the shared block below from also stepping forward, and shows the
                        // left arrow pressed.
                        scrollLeft = true;
                        break;

                    case 4: // Right
                        // Right is handled by the shared block below; a Left arrow still shown
                        // pressed must not stop it stepping forward.
                        scrollLeft = false;
                        break;

                    case 5: // Fire / Confirm
                    {
                        // selectedValue can be null when the item has no URL; the menu stays open.
                        String url = appPropertyValues[selectedIndex];
                        if (isSubMenu) {
                            url = subValues[subGroup][subCursor];
                        }
                        selectedValue = url;
                        return false;
                    }

                    case 6: // Back
                        // The next handleKey call unloads everything and reports the menu closed.
                        state = 3;
                        return false;

                    default:
                        return false;
                }

                // Navigate to next/prev item
                if (itemCount > 1) {
                    if (!scrollLeft) {
                        if (cursor++ == itemCount - 1) {
                            cursor = 0;
                        }
                        scrollRight = true;
                    }
                    // A newly shown item starts at the top of its sub list.
                    scrollTop = 0;
                    subCursor = 0;
                    // prepareItem sets state 2, so the next handleKey reloads images.
                    prepareItem();
                }
                break;

            case 2:
                // Item changed: reload the images for the new item
                releaseResources(false);
                loadStep(5 + selectedIndex);
                state = 1;
                break;

            case 3:
                // Closing: fully unload everything
                releaseResources(true);
                return true;
        }
        return false;
    }

    /**
     * Prepare data/measurements for the currently selected menu item.
     */
    private static void prepareItem() {
        // paint has no case for state 2, so nothing is drawn until the next handleKey reloads the
        // images.
        state = 2;
        dirty = true;
        selectedIndex = enabledItems[cursor];
        isSubMenu = selectedIndex == 3;
        hasValue = appPropertyValues[selectedIndex] != null;

        if (selectedIndex == 3) {
            subGroup = 0;
            subTotal = subCount;
            // Text segments 0..3 are item texts, 4 is the box text, and sub labels start at 5.
            subTextOffset = 4 + 1;
            isSubMenu = true;
        }
        showConfirmIcon = hasValue || isSubMenu;

        if (selectedIndex < 3) {
            // For item 3, boxTextIndex keeps whatever value it last held.
            boxTextIndex = 4;
        }

        // Measure text to size the blinking box
        skipDraw = true;
        // skipDraw makes this a measure-only call, so the null Graphics is never used.
        drawTextAt(boxTextIndex, null, 0, 0, 0 | 1 | 2);

        // 2 px padding each side: a 40-wide text gives boxWidth 44 and boxX 66.
        boxWidth = maxLineWidth + 2 * 2;
        // The -2 and +2 cancel, so boxHeight equals textHeight.
        boxHeight = textHeight - 2 + 2 * 1;
        boxX = 88 - (boxWidth) / 2;
        boxY = 208 / 2 - (boxHeight) / 2;

        if (selectedIndex >= 3) {
            // Item 3's box sits 15 px above the bottom edge.
            boxY = 208 - boxHeight - 15;
        }
    }

    // =========================================================================
    // Rendering
    // =========================================================================
    /**
     * Main paint dispatcher for the menu screen.
     */
    public static void paint(Graphics g) {
        if (!enabled) {
            return;
        }

        switch (state) {
            case 0:
                // Loading state: show progress bar
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawProgress(g, loadingStep, loadingStepCount);
                return;

            case 1:
                // Browse state: render the full menu UI
                if (dirty) {

                    // --- Render menu into the back-buffer ---
                    fillGradientRect(backGraphics, 0, 0, 176, 208, 0, 250);

                    // Bottom-left icon only when the item can be confirmed
                    if (showConfirmIcon) {
                        // Anchor 36 = BOTTOM|LEFT. The confirm icon shows only when the item has a
                        // URL or a sub list.
                        backGraphics.drawImage(icons[5], 2, 206, 36);
                    }
                    backGraphics.drawImage(icons[4], 174, 206, 40);

                    // Item image position and text source
                    int imgY = 0;
                    int textY = 0;
                    int textAnchor = 16 | 1;
                    boolean showImage = itemImages[selectedIndex] != null;

                    // Items 0..2 must have an image loaded, since getHeight is called on it.
                    if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 2) {
                        // Top-aligned image + text below it
                        imgY = 5;
                        // An image 60 high puts the text centre at 104 + 32 = 136.
                        textY = 208 / 2 + (5 + itemImages[selectedIndex].getHeight()) / 2;
                        textAnchor = 2 | 1;
                    } else if (isSubMenu) {
                        // Top-aligned small image + text slightly lower
                        imgY = 0 + 2;
                        textY = 24;
                    }

                    if (showImage) {
                        backGraphics.drawImage(itemImages[selectedIndex], 88, imgY, 16 | 1);
                    }
                    drawTextAt(selectedIndex, backGraphics, 88, textY, textAnchor + 0);

                    // Sub-menu list
                    if (isSubMenu) {
                        // A row is three text lines or the first kept sub image, whichever is
                        // taller, plus 1.
                        final int SUB_ROW_HEIGHT = Math.max(3 * lineHeight,
                                subImages[subGroup][subIndices[subGroup][0]].getHeight()) + 1;
                        final int arrowSpacing = 7;

                        visibleSubCount = Math.min(subTotal, 4);
                        // Centres the list, then moves it 20 px down: rows of 31 with 4 visible
                        // start at 62.
                        int subStartY = (208 - visibleSubCount * SUB_ROW_HEIGHT) / 2 + 20;

                        // Up/Down scroll arrows
                        if (visibleSubCount < subTotal) {
                            if (subCursor > 0) {
                                // Scroll arrows sit 7 px outside the list and show only when rows
                                // are hidden.
                                drawArrow(backGraphics, 88, subStartY - arrowSpacing,
                                        14, 0xFFFF, true, false);
                            }
                            if (subCursor < subTotal - 1) {
                                drawArrow(backGraphics, 88,
                                        subStartY + visibleSubCount * SUB_ROW_HEIGHT + arrowSpacing,
                                        14, 0xFFFF, true, true);
                            }
                        }

                        // Draw each visible sub-item
                        int itemY = subStartY;
                        for (int row = scrollTop; row < scrollTop + visibleSubCount; row++) {
                            // Maps a list row to its sub-property index.
                            int idx = subIndices[subGroup][row];
                            itemY += SUB_ROW_HEIGHT / 2;
                            // Anchor 6 = LEFT|VCENTER, at the row's middle.
                            backGraphics.drawImage(subImages[subGroup][idx], 23, itemY, 6);
                            drawTextAt(subTextOffset + idx, backGraphics,
                                    23 + subImages[subGroup][idx].getWidth() + 2,
                                    itemY, 4 | 2);
                            itemY += SUB_ROW_HEIGHT / 2;
                        }

                        // Selection highlight box around the current sub-item
                        int sel = subCursor - scrollTop;
                        // Two red rectangles, one inside the other, form a 2 px border around the
                        // selected row.
                        int boxH = SUB_ROW_HEIGHT - 2;
                        int boxTop = subStartY + SUB_ROW_HEIGHT * sel + 1;
                        backGraphics.setColor(16711680);
                        backGraphics.drawRect(22, boxTop, 132, boxH);
                        backGraphics.drawRect(21, boxTop - 1, 132 + 2, boxH + 2);
                    }
                }

                // --- Blit back-buffer to screen ---
                g.drawImage(backBuffer, 0, 0, 0);
                dirty = false;

                // --- Blinking value highlight (flashing red box) ---
                if (hasValue) {
                    // Drawn on screen rather than into the buffer so it blinks without a redraw;
                    // it shows in the second half of each second.
                    long t = System.currentTimeMillis();
                    if (t % 1000L > 500L) {
                        g.setColor(16711680);
                        g.fillRect(boxX, boxY, boxWidth, boxHeight);
                        drawTextAt(boxTextIndex, g, 88, boxY - 1, 1 | 16);
                    }
                }

                if (itemCount <= 1) {
                    return;
                }

                // --- Animated left/right arrow icons ---
                int bounce = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;

                // bounce is a triangle wave from -3 to 4 with a 700 ms period: 0 on the 50 ms step
                // counter gives 4, 7 gives -3. Icons 1 and 3 are the normal arrows, 0 and 2 the
                // pressed ones.
                int leftArrowIdx = 1;
                int rightArrowIdx = 1 + 2;

                if (scrollLeft) {
                    leftArrowIdx = 0;
                    pressedArrowPaints++;
                }
                g.drawImage(icons[leftArrowIdx], 2 + bounce, 104, 4 | 2);

                if (scrollRight) {
                    rightArrowIdx = 1 + 1;
                    pressedArrowPaints++;
                }
                g.drawImage(icons[rightArrowIdx], 174 - bounce, 104, 8 | 2);

                // Reset the pressed-arrow state once the counter exceeds 4
                if (pressedArrowPaints > 4) {
                    // Pressed arrows revert once more than four pressed-arrow paints have been
                    // counted.
                    scrollLeft = false;
                    scrollRight = false;
                    pressedArrowPaints = 0;
                }
        }
    }

    // =========================================================================
    // Triangle arrow drawing
    // =========================================================================
    /**
     * Draw a two-color arrow (triangle shape). Used for scroll indicators.
     */
    private static void drawArrow(Graphics g, int cx, int cy, int size, int color, boolean vertical, boolean reverse) {
        // Vertical arrows point up, or down with reverse; horizontal arrows point right, or left
        // with reverse. The apex is at (cx, cy).
        int dir = reverse ? -1 : 1;
        // An odd size gives the triangle a centre pixel: 14 becomes 13, with a half-width of 6.
        if (size % 2 == 0) {
            size--;
        }

        // White outer triangle
        g.setColor(16777215);
        if (vertical) {
            g.fillTriangle(
                    cx, cy,
                    cx - (size >> 1), cy + dir * (size >> 1),
                    cx + (size >> 1), cy + dir * (size >> 1));
        } else {
            g.fillTriangle(
                    cx, cy,
                    cx - dir * (size >> 1), cy - (size >> 1),
                    cx - dir * (size >> 1), cy + (size >> 1));
        }

        // Colored inner triangle
        g.setColor(color);
        if (vertical) {
            // The inner triangle is inset 1 px at the apex and 2 px at the base ends, leaving a
            // white border.
            g.fillTriangle(
                    cx, cy + dir,
                    cx - (size >> 1) + 2, cy + dir * (size >> 1) - dir,
                    cx + (size >> 1) - 2, cy + dir * (size >> 1) - dir);
        } else {
            g.fillTriangle(
                    cx - dir, cy,
                    cx - dir * (size >> 1) + dir, cy - (size >> 1) + 2,
                    cx - dir * (size >> 1) + dir, cy + (size >> 1) - 2);
        }
    }
}
