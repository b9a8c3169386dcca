import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static int currentState = 0;
    public static String primaryText;
    public static String secondaryText;
    public static boolean active = false;
    public static Graphics graphics;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[] dataBuffer;
    public static GameCanvas[] instances;
    // Number of palette remaps per remap set
    public static byte[] remapCounts;
    public static Image[] images;
    private static byte[][] frameTable;
    private static int[] lineWidths = new int[20];
    private static int lineHeight;
    private static byte[] charMap;
    public static byte[] pixelBuffer = new byte[3072];

    // Per-sprite data (28 sprite slots)
    public static byte[][] moduleSizes = new byte[28][];
    public static short[][] frameModuleStart = new short[28][];
    public static byte[][] frameBounds = new byte[28][];
    public static byte[][] frameModules = new byte[28][];
    public static short[][] animFrameStart = new short[28][];
    public static byte[][] animFrames = new byte[28][];
    public static byte[][][] moduleRemaps = new byte[28][][];
    public static int[] currentRemap = new int[28];
    public static short[][][] palettes = new short[28][][];
    public static byte[] rleShift = new byte[28];
    public static int[] currentPalette = new int[28];
    public static byte[][] modulePixels = new byte[28][];
    public static short[][] modulePixelOffsets = new short[28][];
    // Decoded module image cache: [sprite][module][palette][transform]
    public static Image[][][][] moduleImages = new Image[28][][][];
    public static int[] moduleFlipUsage;
    public static boolean trackFlipUsage;

    // PNG encoding state
    public static byte[] pngTemplate;
    public static byte[] pngBuffer = new byte[2048];
    public static int pngPos;
    public static int chunkStart;
    public static int lastPngWidth;
    public static int lastPngHeight;
    public static int paletteChunkLength;
    private static short[] lastPalette;
    public int state;

    // Draws text with the font sprite (slot 4); flag 0x80 only measures the lines
    private static void drawText(String text, int x, int y, int flags) {
        // The frame-module table holds four planes: module, x offset, y offset and flags.
        int planeSize = frameModules[4].length >> 2;
        int lineY = y - moduleSizes[4][2];
        int penX = x;
        // Alignment flags are 0x20 bottom, 2 vertical centre, 8 right and 1 horizontal centre;
        // with any of these, a measure pass runs first and fills lineWidths and lineHeight.
        if ((flags & 0x2b) != 0) {
            // measure first so the text can be aligned
            drawText(text, x, lineY, 128);
            if ((flags & 0x20) != 0) {
                lineY -= lineHeight;
            } else if ((flags & 2) != 0) {
                lineY -= lineHeight >> 1;
            }
            if ((flags & 8) != 0) {
                penX -= lineWidths[0];
            } else if ((flags & 1) != 0) {
                penX -= lineWidths[0] >> 1;
            }
        }
        int penY = lineY;
        int savedPalette = currentPalette[4];
        int textLen = text.length();
        int line = 0;
        if ((flags & 0x80) != 0) {
            lineWidths[0] = 0;
            lineHeight = moduleSizes[4][1] & 0xff;
        }
        for (int ci = 0; ci < textLen; ci++) {
            int ch;
            // A space advances by 3 pixels and draws nothing.
            if ((ch = text.charAt(ci) & 0xff) == 32) {
                if ((flags & 0x80) != 0) {
                    lineWidths[line] += 3;
                } else {
                    penX += 3;
                }
            } else if (ch == 10) {
                penX = x;
                line++;
                if ((flags & 0x80) != 0) {
                    lineWidths[line] = 0;
                    // Each further line adds the glyph height plus 2 pixels of spacing; lineWidths
                    // has 20 slots, so text may hold at most 20 lines.
                    lineHeight += 2 + (moduleSizes[4][1] & 0xff);
                } else {
                    if ((flags & 8) != 0) {
                        penX -= lineWidths[line];
                    } else if ((flags & 1) != 0) {
                        penX -= lineWidths[line] >> 1;
                    }
                    penY += 2 + (moduleSizes[4][1] & 0xff);
                }
            } else {
                // control chars: 1 switches palette, 2 takes the next char as a raw glyph index
                if (ch < 32) {
                    if (ch == 1) {
                        ci++;
                        // The character after code 1 is the palette index used from here on; the
                        // original palette is restored at the end.
                        currentPalette[4] = text.charAt(ci);
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    ci++;
                    ch = text.charAt(ci);
                } else if (ch < 127) {
                    ch -= 32;
                } else {
                    // Codes 128 and up are mapped through charMap; it must cover every such code
                    // the text uses.
                    ch = charMap[ch - 128] & 0xff;
                }
                // Glyph indices past the frame's module count fall back to glyph 0.
                if (ch >= frameModuleStart[4][1] - frameModuleStart[4][0]) {
                    ch = 0;
                }
                int sizeIndex;
                if ((sizeIndex = (frameModules[4][ch] & 0xff) << 1) >= moduleSizes[4].length) {
                    sizeIndex = 0;
                    ch = 0;
                }
                if ((flags & 0x80) != 0) {
                    // The advance is the glyph width minus its own x offset plus the first glyph's
                    // offset, so offsets shared by all glyphs cancel out.
                    lineWidths[line] += (moduleSizes[4][sizeIndex] & 0xff) - frameModules[4][ch + planeSize] + frameModules[4][planeSize];
                } else {
                    drawFrameModule(4, 0, ch, penX, penY, 0);
                    penX += (moduleSizes[4][sizeIndex] & 0xff) - frameModules[4][ch + planeSize] + frameModules[4][planeSize];
                }
            }
        }
        currentPalette[4] = savedPalette;
    }

    private static void releaseModulePixels(int fontId) {
        modulePixels[fontId] = null;
        modulePixelOffsets[fontId] = null;
        palettes[fontId] = (short[][]) null;
    }

    private static void clearModuleImages(int fontId) {
        for (int i = moduleImages[fontId].length - 1; i >= 0; i--) {
            moduleImages[fontId][i][0][0] = null;
            moduleImages[fontId][i][0][1] = null;
            moduleImages[fontId][i][0][2] = null;
            moduleImages[fontId][i][0][3] = null;
        }
    }

    private static void unloadSprite(int fontId) {
        if (moduleImages[fontId] != null) {
            clearModuleImages(fontId);
        }
        moduleSizes[fontId] = null;
        modulePixels[fontId] = null;
        modulePixelOffsets[fontId] = null;
        moduleImages[fontId] = (Image[][][]) null;
        frameModuleStart[fontId] = null;
        frameBounds[fontId] = null;
        frameModules[fontId] = null;
        animFrameStart[fontId] = null;
        animFrames[fontId] = null;
        moduleRemaps[fontId] = (byte[][]) null;
        palettes[fontId] = (short[][]) null;
        // Arrays for the slot are dropped before collecting, so the images can be freed.
        System.gc();
    }

    private static void loadSprite(int fontId, byte[] fontData, int paletteId) {
        int pos = 0;
        pos++;

        // Module sizes: count, then (width, height) pairs
        short glyphCount;
        if ((glyphCount = (short) (fontData[0] & 0xff)) > 0) {
            moduleSizes[fontId] = new byte[glyphCount << 1];
            System.arraycopy(fontData, 1, moduleSizes[fontId], 0, moduleSizes[fontId].length);
            pos = 1 + moduleSizes[fontId].length;
        }

        // Frame modules: count, then 4 planes of count bytes
        short planeSize;
        // Counts after the first are 16-bit little-endian.
        if ((planeSize = (short) (fontData[pos++] & 0xff | (fontData[pos++] & 0xff) << 8)) > 0) {
            frameModules[fontId] = new byte[planeSize << 2];
            System.arraycopy(fontData, pos, frameModules[fontId], 0, frameModules[fontId].length);
            pos += frameModules[fontId].length;
        }

        // Frames: count, then modules per frame
        short frameCount;
        if ((frameCount = (short) (fontData[pos++] & 0xff | (fontData[pos++] & 0xff) << 8)) > 0) {
            frameModuleStart[fontId] = new short[frameCount + 1];
            short offset = 0;
            for (int i = 0; i < frameCount; i++) {
                frameModuleStart[fontId][i] = offset;
                offset += fontData[pos++] & 0xff;
            }
            frameModuleStart[fontId][frameCount] = offset;

            // Compute frame bounding boxes
            frameBounds[fontId] = new byte[frameCount << 2];
            for (int i = 0; i < frameCount; i++) {
                // Bounds start at -1,-1 with zero size, so a frame's top-left never lies above -1
                // even when every module is placed further right or down.
                byte cellsInFrame = (byte) (frameModuleStart[fontId][i + 1] - frameModuleStart[fontId][i]);
                int bByte = i << 2;
                frameBounds[fontId][bByte] = -1;
                frameBounds[fontId][bByte + 1] = -1;
                frameBounds[fontId][bByte + 2] = 0;
                frameBounds[fontId][bByte + 3] = 0;
                for (int cidx = 0; cidx < cellsInFrame; cidx++) {
                    int key = frameModuleStart[fontId][i] + cidx;
                    int cellId = frameModules[fontId][key] & 0xff;
                    byte offX = frameModules[fontId][key + planeSize];
                    byte offY = frameModules[fontId][key + (planeSize << 1)];
                    if (frameBounds[fontId][bByte] > offX) {
                        frameBounds[fontId][bByte] = offX;
                    }
                    if (frameBounds[fontId][bByte + 1] > offY) {
                        frameBounds[fontId][bByte + 1] = offY;
                    }
                    // Width and height are measured from the current left and top, which can still
                    // move on later modules, so they are kept as bytes and must stay within signed
                    // byte range.
                    if (frameBounds[fontId][bByte + 2] < offX + moduleSizes[fontId][cellId << 1] - frameBounds[fontId][bByte]) {
                        frameBounds[fontId][bByte + 2] = (byte) (offX + moduleSizes[fontId][cellId << 1] - frameBounds[fontId][bByte]);
                    }
                    if (frameBounds[fontId][bByte + 3] < offY + moduleSizes[fontId][(cellId << 1) + 1] - frameBounds[fontId][bByte + 1]) {
                        frameBounds[fontId][bByte + 3] = (byte) (offY + moduleSizes[fontId][(cellId << 1) + 1] - frameBounds[fontId][bByte + 1]);
                    }
                }
            }
        }

        // Animation frames: count, then 4 planes of count bytes
        short animFrameCount;
        if ((animFrameCount = (short) (fontData[pos++] & 0xff | (fontData[pos++] & 0xff) << 8)) > 0) {
            animFrames[fontId] = new byte[animFrameCount * 4];
            System.arraycopy(fontData, pos, animFrames[fontId], 0, animFrames[fontId].length);
            pos += animFrames[fontId].length;
        }

        // Animations: count, then frames per animation
        short seqCount;
        if ((seqCount = (short) (fontData[pos++] & 0xff)) > 0) {
            animFrameStart[fontId] = new short[seqCount + 1];
            short runningFrame = 0;
            for (int i = 0; i < seqCount; i++) {
                animFrameStart[fontId][i] = runningFrame;
                runningFrame += fontData[pos++] & 0xff;
            }
            animFrameStart[fontId][seqCount] = runningFrame;
        }

        // Palettes
        int paletteCount = fontData[pos++] & 0xff;
        int colorCount = fontData[pos++] & 0xff;
        palettes[fontId] = new short[paletteCount][colorCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colorCount; c++) {
                palettes[fontId][p][c] = (short) (fontData[pos++] & 0xff | (fontData[pos++] & 0xff) << 8);
            }
        }

        // Bits left for the run length after the color index
        colorCount--;
        rleShift[fontId] = 0;
        while (colorCount != 0) {
            colorCount >>= 1;
            rleShift[fontId]++;
        }
        rleShift[fontId] = (byte) (8 - rleShift[fontId]);

        // RLE pixel data: per-module lengths, then the compressed pixels
        if (glyphCount > 0) {
            modulePixelOffsets[fontId] = new short[glyphCount];
            int off = 0;
            for (int i = 0; i < glyphCount; i++) {
                modulePixelOffsets[fontId][i] = (short) off;
                // Offsets are kept as shorts and read back masked to 16 bits, so the packed pixel
                // data must stay under 65536 bytes.
                off += fontData[pos++] & 0xff | (fontData[pos++] & 0xff) << 8;
            }
            modulePixels[fontId] = new byte[off];
            System.arraycopy(fontData, pos, modulePixels[fontId], 0, off);
        }

        moduleRemaps[fontId] = new byte[4][];
        currentRemap[fontId] = -1;
        currentPalette[fontId] = 0;
        moduleImages[fontId] = new Image[glyphCount][paletteCount][4];
        if (trackFlipUsage) {
            moduleFlipUsage = new int[glyphCount];
            // Remap set 0 is the identity; sets 1 and up take their pairs from frameTable, indexed
            // from the count stored one slot below, so paletteId must be at least 1 here.
            if (paletteId != -1 && remapCounts[paletteId] > 0) {
                buildRemap(fontId, 0, (byte[]) null);
                for (int i = 1; i < remapCounts[paletteId]; i++) {
                    buildRemap(fontId, i, frameTable[remapCounts[paletteId - 1] + i]);
                }
            }

            // Record which flips each module is drawn with
            for (int i = 0; i < frameCount; i++) {
                int remapTotal = moduleRemaps[fontId] != null ? moduleRemaps[fontId].length : 1;
                for (int idx = 0; idx < remapTotal; idx++) {
                    for (int cidx = 0; cidx < frameModuleStart[fontId][i + 1] - frameModuleStart[fontId][i]; cidx++) {
                        int cellIndex = frameModuleStart[fontId][i] + cidx;
                        int spriteId = frameModules[fontId][cellIndex] & 0xff;
                        if (moduleRemaps[fontId][idx] != null) {
                            spriteId = moduleRemaps[fontId][idx][spriteId] & 0xff;
                        }
                        int mergedFlags;
                        // Flags 1 and 2 together are stored as 4, the bit for the combined
                        // transform.
                        if (((mergedFlags = frameModules[fontId][cellIndex + 3 * planeSize] & 0xf) & 3) == 3) {
                            mergedFlags = 4;
                        }
                        moduleFlipUsage[spriteId] |= 0 ^ mergedFlags;
                    }
                }
            }
        }

        System.gc();
    }

    private static Image createModuleImage(int fontId, int moduleId, int transform) {
        // Pixels decode into the shared 3072-byte buffer, so a module must have at most 3072
        // pixels, and the result is used before another module is decoded.
        byte[] pixels = pixelBuffer;
        int dimIdx = moduleId << 1;
        int wi = moduleSizes[fontId][dimIdx] & 0xff;
        int hi = moduleSizes[fontId][dimIdx + 1] & 0xff;
        if (wi != 0 && hi != 0) {
            int base = modulePixelOffsets[fontId][moduleId] & 0xffff;
            int i = 0;
            int total = wi * hi;
            byte shift = rleShift[fontId];
            int mask = (1 << shift) - 1;
            byte[] runData = modulePixels[fontId];
            // high bits hold the color index, low bits the run length
            while (i < total) {
                int rval;
                // Each byte holds a color index in the high bits and a run length in the low
                // rleShift bits; runs must add up exactly to width times height, or the write runs
                // past the module or into the next one.
                byte val = (byte) ((rval = runData[base++] & 0xff) >> shift);
                int runLen = rval & mask;
                while (runLen-- > 0) {
                    pixels[i++] = val;
                }
            }
            return encodePng(palettes[fontId][currentPalette[fontId]], pixelBuffer, wi, hi, transform);
        }
        return null;
    }

    private static void cacheModuleImages(int fontId, boolean managePalette, boolean setPalette) {
        // Transform 0 is always built; the others follow the usage bits recorded while loading,
        // which requires trackFlipUsage to have been set at load time, or moduleFlipUsage may not
        // match this sprite.
        for (int i = (moduleSizes[fontId].length >> 1) - 1; i >= 0; i--) {
            moduleImages[fontId][i][currentPalette[fontId]][0] = createModuleImage(fontId, i, 0);
            if (managePalette || (moduleFlipUsage[i] & 1) != 0) {
                moduleImages[fontId][i][currentPalette[fontId]][1] = createModuleImage(fontId, i, 1);
            }
            if (setPalette || managePalette && (moduleFlipUsage[i] & 4) != 0 || (moduleFlipUsage[i] & 2) != 0) {
                moduleImages[fontId][i][currentPalette[fontId]][2] = createModuleImage(fontId, i, 2);
            }
            if (setPalette || (moduleFlipUsage[i] & 4) != 0 || managePalette && (moduleFlipUsage[i] & 2) != 0) {
                // Slot 3 holds the combined transform, built by passing 4, which encodePng treats
                // as both flips.
                moduleImages[fontId][i][currentPalette[fontId]][3] = createModuleImage(fontId, i, 4);
            }
        }
    }

    // Builds an identity module remap, then applies (module, target) pairs from remapData
    private static void buildRemap(int fontId, int paletteId, byte[] remapData) {
        int n = moduleSizes[fontId].length >> 1;
        moduleRemaps[fontId][paletteId] = new byte[n];
        for (int i = 0; i < n; i++) {
            moduleRemaps[fontId][paletteId][i] = (byte) (i & 0xff);
        }
        if (remapData == null) {
            return;
        }
        int i = 0;
        while (i < remapData.length) {
            int module = remapData[i++] & 0xff;
            byte target = remapData[i++];
            // Pairs map a module index to a target; the data must hold whole pairs, or the second
            // read runs past its end.
            moduleRemaps[fontId][paletteId][module] = target;
        }
    }

    private static int getCellFlags(int fontId, int seqIdx, int cellIdx) {
        return (animFrames[fontId][animFrameStart[fontId][seqIdx] + cellIdx + (animFrames[fontId].length >> 2)] & 0xf0) >> 4;
    }

    private static int getCellSize(int fontId, int seqIdx) {
        return animFrameStart[fontId][seqIdx + 1] - animFrameStart[fontId][seqIdx];
    }

    private static void drawCellAt(int fontId, int[] bounds, int seqIdx, int cellIdx, int flags, int x, int y) {
        int planeSize = animFrames[fontId].length >> 2;
        int key = animFrameStart[fontId][seqIdx] + cellIdx;
        // Two bits from the flag plane extend the frame index to 10 bits, for up to 1024 frames.
        int spriteId = animFrames[fontId][key] & 0xff | (animFrames[fontId][key + planeSize] & 0xc) << 6;

        if ((flags & 0x20) != 0) {
            // The offset is scaled to 11/16; with a stored offset of 32 it becomes 22, and its
            // sign follows the flip.
            int delta = animFrames[fontId][key + (planeSize << 1)] * 11 / 16;
            if ((flags & 1) != 0) {
                x += delta;
            } else {
                x -= delta;
            }
            int deltaY = animFrames[fontId][key + 3 * planeSize] * 11 / 16;
            if ((flags & 2) != 0) {
                y += deltaY;
            } else {
                y -= deltaY;
            }
        }
        computeCellBounds(fontId, bounds, spriteId, flags ^ animFrames[fontId][key + planeSize] & 3, x, y);
    }

    private static void drawCellScaled(int fontId, int seqIdx, int cellIdx, int x, int y, int flags, int refX, int refY) {
        int planeSize = animFrames[fontId].length >> 2;
        int key = animFrameStart[fontId][seqIdx] + cellIdx;
        int spriteId = animFrames[fontId][key] & 0xff | (animFrames[fontId][key + planeSize] & 0xc) << 6;

        if ((flags & 0x20) != 0) {
            int delta = animFrames[fontId][key + (planeSize << 1)] * 11 / 16;
            if ((flags & 1) != 0) {
                refX += delta;
            } else {
                refX -= delta;
            }
            int deltaY = animFrames[fontId][key + 3 * planeSize] * 11 / 16;
            if ((flags & 2) != 0) {
                refY += deltaY;
            } else {
                refY -= deltaY;
            }
        }
        drawCellRow(fontId, spriteId, x - refX, y - refY, flags ^ animFrames[fontId][key + planeSize] & 3, refX, refY);
    }

    private static void computeCellBounds(int fontId, int[] bounds, int spriteId, int flags, int x, int y) {
        int n = spriteId << 2;
        byte left = frameBounds[fontId][n++];
        byte top = frameBounds[fontId][n++];
        int wi = frameBounds[fontId][n++] & 0xff;
        int hi = frameBounds[fontId][n] & 0xff;
        int x0;
        if ((flags & 1) != 0) {
            x0 = x + (left + wi);
        } else {
            x0 = x - left;
        }
        int y0;
        if ((flags & 2) != 0) {
            y0 = y + (top + hi);
        } else {
            y0 = y - top;
        }
        // Bounds are stored negated from the anchor, then width and height are added to give the
        // far edges.
        bounds[0] = -x0;
        bounds[1] = -y0;
        bounds[2] = wi + bounds[0];
        bounds[3] = hi + bounds[1];
    }

    private static void drawCellRow(int fontId, int spriteId, int x, int y, int flags, int flipX, int flipY) {
        int count = frameModuleStart[fontId][spriteId + 1] - frameModuleStart[fontId][spriteId];
        for (int i = 0; i < count; i++) {
            drawFrameModule(fontId, spriteId, i, x, y, flags);
        }
    }

    private static void drawFrameModule(int fontId, int frameId, int cellId, int x, int y, int flags) {
        int cellIdx = frameModuleStart[fontId][frameId] + cellId;
        int planeSize = frameModules[fontId].length >> 2;
        int cellFlags = frameModules[fontId][cellIdx + 3 * planeSize] & 0xff;
        int imgId = frameModules[fontId][cellIdx] & 0xff;
        if (currentRemap[fontId] >= 0) {
            imgId = moduleRemaps[fontId][currentRemap[fontId]][imgId] & 0xff;
        }
        int dstX;
        if ((flags & 1) != 0) {
            // When mirrored, the module is placed left of the anchor by its own width plus its
            // offset, so the image keeps its place after the flip.
            dstX = x - ((moduleSizes[fontId][imgId << 1] & 0xff) + frameModules[fontId][cellIdx + planeSize]);
        } else {
            dstX = x + frameModules[fontId][cellIdx + planeSize];
        }
        int dstY;
        if ((flags & 2) != 0) {
            dstY = y - ((moduleSizes[fontId][(imgId << 1) + 1] & 0xff) + frameModules[fontId][cellIdx + (planeSize << 1)]);
        } else {
            dstY = y + frameModules[fontId][cellIdx + (planeSize << 1)];
        }
        drawModule(fontId, imgId, dstX, dstY, flags ^ cellFlags & 0xf);
    }

    private static void drawModule(int fontId, int moduleId, int x, int y, int flags) {
        int transform = flags & 3;
        Image image = null;
        if (moduleImages != null) {
            // Images are cached per module, palette and transform; a missing entry is built on
            // first draw, and an empty module is skipped.
            image = moduleImages[fontId][moduleId][currentPalette[fontId]][transform];
        }
        if (image == null) {
            if ((image = createModuleImage(fontId, moduleId, transform)) == null) {
                return;
            }
            moduleImages[fontId][moduleId][currentPalette[fontId]][transform] = image;
        }
        graphics.drawImage(image, x, y, 0);
    }

    // Writes a big-endian int into the PNG buffer
    private static void writeInt(int value) {
        pngBuffer[pngPos++] = (byte) (value >> 24 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 16 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 8 & 0xff);
        pngBuffer[pngPos++] = (byte) (value & 0xff);
    }

    // Writes a chunk length and the chunk type taken from the template
    private static void beginChunk(int typeOffset, int length) {
        writeInt(length);
        chunkStart = pngPos;
        // The CRC of a chunk starts at its type bytes, so chunkStart is taken after the length and
        // before the type.
        System.arraycopy(pngTemplate, typeOffset, pngBuffer, pngPos, 4);
        pngPos += 4;
    }

    // Builds an indexed PNG in memory; transform 0 = none, 1 = mirror, 2 = flip, else both
    private static Image encodePng(short[] palette, byte[] pixels, int width, int height, int transform) {
        long checksum = 0L;
        pngPos = 0;
        // Signature and IHDR are reused only when palette, width and height all match the previous
        // image, because IHDR sits before the palette chunks and its bytes depend on the size
        // alone.
        if (palette == lastPalette && lastPngWidth == width && lastPngHeight == height) {
            // signature and IHDR are still in the buffer
            pngPos += 33;
        } else {
            // New signature and IHDR: 8 signature bytes from template offset 25, then the 13-byte
            // header chunk, 33 bytes in all, which is what the cached path skips.
            System.arraycopy(pngTemplate, 25, pngBuffer, pngPos, 8);
            pngPos += 8;
            beginChunk(0, 13);
            writeInt(width);
            writeInt(height);
            System.arraycopy(pngTemplate, 20, pngBuffer, pngPos, 5);
            pngPos += 5;
            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        }
        // Palette chunks are rebuilt only when the palette array object changes; comparison is by
        // reference, so a different array with the same colors is still rewritten.
        if (palette != lastPalette) {
            paletteChunkLength = pngPos;
            beginChunk(4, palette.length * 3);
            boolean transparent = false;
            byte[] alpha = new byte[palette.length];
            for (int i = 0; i < palette.length; i++) {
                short color = palette[i];
                // Each 4-bit channel is widened to 8 bits by multiplying by 17, so 0xF becomes 255
                // and 0x8 becomes 136.
                pngBuffer[pngPos++] = (byte) (((color & 0xf00) >>> 8) * 17);
                pngBuffer[pngPos++] = (byte) (((color & 0xf0) >>> 4) * 17);
                pngBuffer[pngPos++] = (byte) ((color & 0xf) * 17);
                // Alpha comes from the top nibble; the transparency chunk is written only if some
                // entry has alpha 0, so partly translucent palettes without a fully clear entry
                // get no alpha chunk.
                alpha[i] = (byte) (((palette[i] & 0xf000) >> 12) * 17);
                if (alpha[i] == 0) {
                    transparent = true;
                }
            }
            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            if (transparent) {
                beginChunk(8, palette.length);
                System.arraycopy(alpha, 0, pngBuffer, pngPos, alpha.length);
                pngPos += alpha.length;
                writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            }
            // Records how many bytes the palette chunks take, so the next image with the same
            // palette can jump over them instead of rewriting them.
            paletteChunkLength = pngPos - paletteChunkLength;
            lastPalette = palette;
        } else {
            pngPos += paletteChunkLength;
        }
        // One filter byte leads each scanline, so a 10x4 module gives 40 + 4 = 44 raw bytes.
        int rawLength = width * height + height;
        // Chunk data is the raw bytes plus 2 zlib header bytes, 5 stored-block header bytes and
        // the 4-byte Adler-32, hence plus 11.
        beginChunk(12, rawLength + 11);
        // zlib header and a single stored deflate block
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        // A stored block holds at most 65535 bytes, and the length and its one's complement are
        // written as 16-bit little-endian values, so rawLength must stay under 65536; the
        // 2048-byte buffer limits it well below that.
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte) rawLength;
        pngBuffer[pngPos++] = (byte) (rawLength >>> 8);
        pngBuffer[pngPos++] = (byte) ~rawLength;
        pngBuffer[pngPos++] = (byte) (~rawLength >>> 8);
        int dataStart = pngPos;
        switch (transform) {
            case 0:
                for (int row = 0; row < height; row++) {
                    // Filter type 0 means the row bytes are palette indices as they stand.
                    pngBuffer[pngPos++] = 0;
                    System.arraycopy(pixels, row * width, pngBuffer, pngPos, width);
                    pngPos += width;
                }
                break;
            case 1:
                for (int row = 0; row < height; row++) {
                    // Reading each row backwards from its end mirrors it horizontally.
                    int src = (row + 1) * width;
                    pngBuffer[pngPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[pngPos++] = pixels[--src];
                    }
                }
                break;
            case 2:
                for (int row = 0; row < height; row++) {
                    pngBuffer[pngPos++] = 0;
                    System.arraycopy(pixels, (height - row - 1) * width, pngBuffer, pngPos, width);
                    pngPos += width;
                }
                break;
            default:
                for (int row = 0; row < height; row++) {
                    // Starting from the end of the last row and reading backwards gives both a
                    // vertical and a horizontal flip.
                    int src = (height - row) * width;
                    pngBuffer[pngPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[pngPos++] = pixels[--src];
                    }
                }
                break;
        }
        lastPngWidth = width;
        lastPngHeight = height;
        long adler;
        // The Adler-32 covers only the uncompressed scanlines and must come before the chunk CRC,
        // which covers the type, data and Adler-32.
        writeInt((int) (adler = adler32(1L, pngBuffer, dataStart, rawLength)));
        writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        // Appends the 12-byte closing chunk from template offset 33.
        System.arraycopy(pngTemplate, 33, pngBuffer, pngPos, 12);
        pngPos += 12;
        return Image.createImage(pngBuffer, 0, pngPos);
    }
}
