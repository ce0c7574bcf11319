/*
 * Base canvas for a MIDP game that turns key events into per-tick key states, loads packed
 * resource files, decodes their strings and images, and wraps text to a pixel width. keyPressed
 * and keyReleased only set latches while holding the canvas lock, and updateKeys, run once per
 * tick, turns those latches into held, tapped and auto-repeat states. Each resource is found by an
 * index into resourceTable, which gives a pak id, an offset and a size. loadResource fills the
 * shared pakBuffer with that pak, and readBytes, readStrings and loadImage read their slice from
 * it. initialize must run before any resource call, because it allocates pakBuffer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Left abstract so that subclasses supply Canvas.paint. onStart is the hook that initialize calls
 * after loading the level texts.
 */
abstract class GameCanvas extends Canvas {

    public static int scrollX;
    public static int scrollY;
    /**
     * Hold the last arguments passed to translateTo.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;
    public static Random random = new Random();
    public static boolean paused = false;
    public static Vector wrappedLines;
    public static int lineCount;
    public static Font textFont;
    public static int gameState;
    public static int cursorIndex = 0;
    /**
     * Values 1 to 5 for gameState. They are mutable statics, not final constants.
     */
    public static int stateIntro = 1;
    public static int stateMenu = 2;
    public static int statePlay = 3;
    public static int stateOver = 4;
    public static int stateExit = 5;
    /**
     * Every key array has 17 slots. Slots 0 to 3 take the UP, RIGHT, DOWN and LEFT game actions,
     * and also digit keys 2, 6, 8 and 4. Slot 4 takes FIRE, code -5 and digit 1. Slots 5 and 6
     * take codes -6 and -7, slots 7 to 15 take digits 1 to 9, and slot 16 takes digit 0.
     */
    public static boolean[] keyHeld = new boolean[0x11];
    public static boolean[] keyJustPressed = new boolean[0x11];
    public static boolean[] keyTapped = new boolean[0x11];
    public static boolean[] keyActive = new boolean[0x11];
    public static boolean[] keyHoldStart = new boolean[0x11];
    public static boolean[] keyFired = new boolean[0x11];
    /**
     * Becomes true after a slot's first repeat; from then on the repeat interval is 3 ticks
     * instead of 6.
     */
    public static boolean[] keyRepeatArmed = new boolean[0x11];
    public static int[] keyHoldTicks = new int[0x11];
    /**
     * Set to 0 to 9 while a digit key is down, and to -1 otherwise. Any release resets it.
     */
    public static int lastDigit;
    public static int lastKeyCode = 0;
    public static String statusMessage = null;
    public static String[] currentTexts = null;
    public static boolean inputPending = false;
    public static boolean activityFlag = false;
    public static boolean fireFlag = false;
    /**
     * pakBuffer holds one whole pak at a time and loadedPak names it. loadedPak is -1 until the
     * first load.
     */
    public static byte[] pakBuffer;
    public static int loadedPak;
    private static RecordStore recordStore = null;
    /**
     * Collects the text of exceptions caught while loading resources and wrapping text.
     */
    public static String errorLog = null;
    /**
     * Maps an Integer pak id to a private copy of that pak's bytes. Entries are never removed, so
     * every pak that has been used stays in memory.
     */
    public static Hashtable pakCache = new Hashtable();
    public static Hashtable spriteCache = new Hashtable();
    /**
     * Maps an Integer resource index to its decoded Image.
     */
    public static Hashtable imageCache = new Hashtable();
    public static boolean diagonalInput = false;
    private static int level = 0;


    // | PakId  |   pak_offset   |  pak_size |
    public static final short[] resourceTable = {
            0, 0, 4780, 1, 0, 1599,
            1, 1599, 1609, 1, 3208, 1582,
            1, 4790, 1609, 1, 6399, 140,
            2, 0, 1268, 2, 1268, 928,
            2, 2196, 286, 2, 2482, 297,
            2, 2779, 218, 2, 2997, 178,
            2, 3175, 246, 2, 3421, 286,
            2, 3707, 877, 2, 4584, 805,
            3, 0, 1055, 3, 1055, 1055,
            3, 2110, 1077, 3, 3187, 1055,
            4, 0, 283, 4, 283, 278,
            4, 561, 2939, 4, 3500, 1080,
            4, 4580, 962, 5, 0, 5300,
            5, 5300, 2491, 6, 0, 10076,
            7, 0, 1377, 7, 1377, 672,
            7, 2049, 882, 7, 2931, 397,
            7, 3328, 295, 8, 0, 1421,
            8, 1421, 1072, 8, 2493, 968,
            8, 3461, 199, 8, 3660, 386,
            8, 4046, 800, 8, 4846, 2779,
            9, 0, 308, 9, 308, 130,
            9, 438, 114, 9, 552, 182,
            9, 734, 130, 9, 864, 130,
            9, 994, 100, 10, 0, 902,
            10, 902, 2342, 10, 3244, 1478,
            10, 4722, 870, 10, 5592, 870,
            10, 6462, 1126, 10, 7588, 1318,
            11, 0, 1158, 11, 1158, 1158,
            11, 2316, 1254, 11, 3570, 838,
            11, 4408, 1350, 11, 5758, 1158,
            11, 6916, 774, 12, 0, 1702,
            12, 1702, 966, 12, 2668, 1286,
            12, 3954, 1094, 12, 5048, 1030,
            12, 6078, 966, 12, 7044, 1798,
            12, 8842, 1158, 12, 10000, 902,
            12, 10902, 1190, 12, 12092, 1478,
            13, 0, 1446, 13, 1446, 1414,
            13, 2860, 1286, 13, 4146, 1254,
            13, 5400, 2182, 13, 7582, 2342,
            13, 9924, 2278, 13, 12202, 2342,
            14, 0, 1798, 14, 1798, 1862,
            14, 3660, 2534, 14, 6194, 2278,
            15, 0, 2950, 15, 2950, 3334,
            15, 6284, 3014, 16, 0, 2438,
            16, 2438, 3814, 16, 6252, 2310,
            16, 8562, 2502, 17, 0, 5794,
            17, 5794, 7938, 17, 13732, 4066,
            17, 17798, 7683, 18, 0, 648,
            18, 648, 5182, 18, 5830, 10691,
            18, 16521, 8101, 18, 24622, 654,
            18, 25276, 577, 19, 0, 1254,
            19, 1254, 1446, 19, 2700, 1382,
            19, 4082, 1382, 19, 5464, 870,
            19, 6334, 214, 20, 0, 510,
            20, 510, 3063, 20, 3573, 3665,
            20, 7238, 3275, 20, 10513, 3572,
            20, 14085, 3409, 20, 17494, 3323,
            20, 20817, 1008, 20, 21825, 1338,
            20, 23163, 1160, 20, 24323, 1210,
            20, 25533, 1202, 20, 26735, 1148,
            20, 27883, 195, 20, 28078, 236,
            20, 28314, 219, 20, 28533, 233,
            20, 28766, 208, 20, 28974, 214
    };

    /**
     * Byte count of each pak file, indexed by pak id 0 to 20. loadResource reads exactly this many
     * bytes. loadImage treats a resourceTable entry whose size equals this total as the entire
     * file.
     */
    public static final short[] pakSizes = {4780, 6539, 5389, 4242, 5542, 7791, 10076, 3623,
            7625, 1094, 8906, 7690, 13570, 14544, 8472, 9298,
            11064, 25481, 25853, 6548, 29188};


    /**
     * The level's texts are resource 108 + level, so level 0 uses entry 108.
     */
    public void setLevel(int i) {
        level = i;
        currentTexts = null;
        currentTexts = readStrings(108 + level);
    }

    public void initialize() {
        lastDigit = -1;
        // 0x7204 is 29188, the largest value in pakSizes, so every pak fits in the buffer.
        pakBuffer = new byte[0x7204];
        currentTexts = readStrings(108 + level);
        loadedPak = -1;
        onStart();
    }

    /**
     * Runs once per tick for each slot. keyHeld and keyJustPressed are one-tick latches set by the
     * key callbacks, while keyActive lasts between ticks. A press fires on its first tick. If no
     * other key event arrives, it fires again after 6 ticks and then every 3 ticks, so on ticks 0,
     * 6, 9, 12 and so on.
     */
    private void updateKey(int slot) {
        // A release or a new press marks every slot as just pressed through clearKeys, which ends
        // the hold here. For the newly pressed slot, keyHeld below turns it straight back on.
        if (keyJustPressed[slot]) {
            keyHoldStart[slot] = true;
            keyActive[slot] = false;
        } else {
            keyHoldStart[slot] = false;
        }

        if (keyHeld[slot]) {
            keyTapped[slot] = true;
            keyActive[slot] = true;
            inputPending = true;
        } else {
            keyTapped[slot] = false;
        }

        // While active, hold ticks count up and decide the repeat.
        if (keyActive[slot]) {
            keyHoldTicks[slot]++;
            activityFlag = true;

            if (!keyRepeatArmed[slot]) {
                if (keyHoldTicks[slot] >= 6) {
                    keyFired[slot] = true;
                    keyHoldTicks[slot] = 0;
                    keyRepeatArmed[slot] = true;
                } else {
                    keyFired[slot] = false;
                }
            } else {
                if (keyHoldTicks[slot] >= 3) {
                    keyFired[slot] = true;
                    keyHoldTicks[slot] = 0;
                } else {
                    keyFired[slot] = false;
                }
            }
        } else {
            // For an inactive slot, clear the repeat state so the next hold starts again from the
            // 6-tick delay.
            keyFired[slot] = false;
            keyHoldTicks[slot] = 0;
            keyRepeatArmed[slot] = false;
        }

        // A tap overrides the repeat branch: it always fires and restarts the 6-tick delay.
        if (keyTapped[slot]) {
            keyFired[slot] = true;
            keyHoldTicks[slot] = 0;
            keyRepeatArmed[slot] = false;
        }

        // Clear the latches so each key event counts for one tick only.
        keyHeld[slot] = false;
        keyJustPressed[slot] = false;
        if (keyFired[slot]) {
            fireFlag = true;
        }
    }

    /**
     * Clears all eight arrays for one slot at once. clearKeys, by contrast, leaves keyActive to be
     * cleared on the next tick.
     */
    public void resetKey(int slot) {
        keyHeld[slot] = false;
        keyJustPressed[slot] = false;
        keyTapped[slot] = false;
        keyActive[slot] = false;
        keyHoldStart[slot] = false;
        keyFired[slot] = false;
        keyRepeatArmed[slot] = false;
        keyHoldTicks[slot] = 0;
    }

    public void resetAllKeys() {
        for (int i = 0; i < 0x11; i++)
            resetKey(i);
    }

    /**
     * The summary flags are cleared before the scan and only set by updateKey. The scan holds the
     * same lock as keyPressed and keyReleased, so a key event cannot change the arrays halfway
     * through a tick.
     */
    protected void updateKeys() {
        inputPending = false;
        activityFlag = false;
        fireFlag = false;
        synchronized (this) {
            for (int i = 0; i < 0x11; i++)
                updateKey(i);
        }
    }

    /**
     * Only one key is tracked at a time: clearKeys drops every other held key first. lastDigit
     * stays -1 unless keycode is in 48..57.
     */
    public void keyPressed(int keycode) {
        synchronized (this) {
            int action = 0;
            // Called first so that only the new key's slots stay held. It also marks every slot as
            // just pressed, which ends any repeat in progress.
            clearKeys();
            lastKeyCode = keycode;
            lastDigit = -1;
            // Key codes 48 to 57 are the characters '0' to '9'. For example, '7' (55) gives 7.
            if (keycode >= 48 && keycode <= 57)
                lastDigit = keycode - 48;
            switch (keycode) {
                // Soft-key codes -7 and -6 also set keyJustPressed. Code -5 sets only the fire
                // slot.
                case -7:
                    keyHeld[6] = true;
                    keyJustPressed[6] = true;
                    break;

                case -6:
                    keyHeld[5] = true;
                    keyJustPressed[5] = true;
                    break;

                case -5:
                    keyHeld[4] = true;
                    break;
                case 48: // '0'
                    keyHeld[16] = true;
                    break;

                case 49: // '1'
                    keyHeld[7] = true;
                    keyHeld[4] = true;
                    break;

                case 50: // '2'
                    keyHeld[8] = true;
                    keyHeld[0] = true;
                    break;

                case 51: // '3'
                    keyHeld[9] = true;
                    break;

                case 52: // '4'
                    keyHeld[10] = true;
                    keyHeld[3] = true;
                    break;

                case 53: // '5'
                    keyHeld[11] = true;
                    break;

                case 54: // '6'
                    keyHeld[12] = true;
                    keyHeld[1] = true;
                    break;

                case 55: // '7'
                    keyHeld[13] = true;
                    break;

                case 56: // '8'
                    keyHeld[14] = true;
                    keyHeld[2] = true;
                    break;

                case 57: // '9'
                    keyHeld[15] = true;
                    break;

                // Other codes go through getGameAction. If it throws, action stays 0, which
                // matches no case, so no slot is set. diagonalInput ends true only after an UP or
                // DOWN action.
                default:
                    diagonalInput = false;
                    try {
                        action = getGameAction(keycode);
                    } catch (Exception exception) {
                    }
                    switch (action) {
                        case UP:
                            diagonalInput = true;
                            keyHeld[0] = true;
                            break;

                        case LEFT:
                            keyHeld[3] = true;
                            break;

                        case DOWN:
                            diagonalInput = true;
                            keyHeld[2] = true;
                            break;

                        case RIGHT:
                            keyHeld[1] = true;
                            break;

                        case FIRE:
                            keyHeld[4] = true;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Static, and called from both key callbacks while they hold the canvas lock.
     */
    public static void clearKeys() {
        for (int i = 0; i < 0x11; i++) {
            keyHeld[i] = false;
            keyJustPressed[i] = true;
        }

    }

    /**
     * Any release clears every slot, not only the released key, so only one key is tracked at a
     * time.
     */
    public synchronized void keyReleased(int keycode) {
        clearKeys();
        lastDigit = -1;
    }

    /**
     * The resource holds a big-endian int count followed by that many modified-UTF-8 strings, as
     * DataInputStream reads them. No-break spaces become plain spaces. On an error the message is
     * printed and the array is returned as filled so far, or null if the count was never read.
     */
    public String[] readStrings(int i) {
        String strings[] = null;
        try {
            byte bytes[] = readBytes(i);
            ByteArrayInputStream bis =
                    new ByteArrayInputStream(bytes);
            DataInputStream dis =
                    new DataInputStream(bis);
            int j = dis.readInt();
            strings = new String[j];
            for (int k = 0; k < j; k++) {
                String s = dis.readUTF();
                if (s != null)
                    strings[k] = s.replace('\u00A0', ' ');
                else
                    break;
            }

            dis.close();
            bis.close();
        } catch (IOException ex) {
            System.out.println("IO during ReadUTFStrings: " +
                    ex.toString());
        } catch (Exception ex) {
            System.out.println("Exception during ReadUTFStrings: " +
                    ex.toString());
        }
        return strings;
    }

    public Image loadImage(int i) {
        Image image = null;
        // Entry i takes the three shorts from index i*3: pak id, offset and size.
        int j = i * 3;
        short pakId = resourceTable[j++];
        short nOff = resourceTable[j++];
        short nPakSize = resourceTable[j++];

        image = (Image) imageCache.get(new Integer(i));
        if (image == null) {
            try {
                // When the entry's size equals its pak's whole size, the entry is the whole file.
                // The image is then read straight from /pakN.dat without using pakBuffer.
                if (pakSizes[pakId] == nPakSize)
                    image = Image.createImage("/pak" + pakId + ".dat");
                else {
                    loadResource(i);
                    image = Image.createImage(pakBuffer, nOff, nPakSize);
                }
                // Only successful decodes are cached. A failure returns null, and the next call
                // for the same index tries again.
                imageCache.put(new Integer(i), image);
            } catch (java.lang.IllegalArgumentException ex) {
                errorLog += "<E> nFile=" + i + "imageData is malformatted or otherwise cannot be decoded.";
                errorLog += ex.toString();
                System.out.println("LoadImage : " + ex.toString());
            } catch (java.lang.ArrayIndexOutOfBoundsException ex) {
                errorLog += "<E> nFile=" + i + "imageOffset and imageLength specify an invalid range.";
                errorLog += ex.toString();
                System.out.println("LoadImage : " + ex.toString());
            } catch (Exception ex) {
                System.out.println("<E1115>" + i + ": " + ex.toString());
                errorLog += "<E1115>" + i + ": " + ex.toString();
                System.out.println("LoadImage : " + ex.toString());
            }
        }
        if (image == null)
            System.out.println("Image not loaded : " + i);
        return image;
    }


    /**
     * Returns a fresh copy, so the data survives later loadResource calls that overwrite
     * pakBuffer.
     */
    public byte[] readBytes(int i) {
        int j = i * 3;
        // For example, index 5 uses shorts 15 to 17: short 16 is the offset and short 17 is the
        // length.
        byte bytes[] = new byte[resourceTable[j + 2]];
        loadResource(i);
        System.arraycopy(pakBuffer, resourceTable[j + 1], bytes, 0, resourceTable[j + 2]);
        return bytes;
    }

    /**
     * The image is a sheet of nWidthsInOne by nHeightsInOne frames. nColumn picks the column and
     * nRow the row. With a 64-wide sheet of 4 columns, frames are 16 wide and frame 2 is drawn
     * at nImgX - 32. The frame rectangle is intersected with the current clip, and that clip is
     * restored afterwards.
     */
    public static void drawTileClipped(Graphics g, int nImgX, int nImgY, int nWidthsInOne, int nHeightsInOne, int nColumn, int nRow, Image img) {
        int nClipX = g.getClipX();
        int nClipY = g.getClipY();
        int nClipW = g.getClipWidth();
        int nClipH = g.getClipHeight();
        int nWidth = img.getWidth() / nWidthsInOne;
        int nHeight = img.getHeight() / nHeightsInOne;
        int nX = nImgX;
        int nY = nImgY;
        int nW = nWidth;
        int nH = nHeight;
        int nOver = 0;
        // setup clipping
        if (nX < nClipX) {
            nW -= nClipX - nX;
            nX = nClipX;
        }
        // Cuts the pixels past the clip's right edge. The same two steps repeat below for the top
        // and bottom.
        nOver = nX + nW - (nClipX + nClipW);
        if (nOver > 0)
            nW -= nOver;
        if (nY < nClipY) {
            nH -= nClipY - nY;
            nY = nClipY;
        }
        nOver = nY + nH - (nClipY + nClipH);
        if (nOver > 0)
            nH -= nOver;
        // draw clipped
        if (nW <= 0 || nH <= 0) {
            return;
        }

        g.setClip(nX, nY, nW, nH);
        // The sheet is shifted left and up by the chosen frame's offset, so that frame lands at
        // nImgX, nImgY and the clip hides the rest.
        g.drawImage(img,
                nImgX - nColumn * nWidth,
                nImgY - nRow * nHeight,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(nClipX, nClipY, nClipW, nClipH);
    }

    /**
     * Places the frame the same way as drawTileClipped, but without intersecting or restoring the
     * clip. Afterwards the clip is the frame rectangle, so later drawing is confined there until
     * the caller sets a new clip.
     */
    public static void drawTile(Graphics g, int x, int y, int columns, int rows,
                                int column, int row, Image img) {
        int frameWidth = img.getWidth() / columns;
        int frameHeight = img.getHeight() / rows;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(img, x - (column * frameWidth), y - (row * frameHeight), Graphics.TOP | Graphics.LEFT);
    }

    public static int measureText(Font font, String text) {
        return font.stringWidth(text);
    }

    /**
     * Empty here and called at the end of initialize, after pakBuffer and the level texts are
     * ready.
     */
    public void onStart() {
    }

    public static void attachDisplay(Display display) {
    }

    /**
     * Makes pakBuffer hold the whole pak of resource i. The first time a pak is needed, it is read
     * from /pakN.dat and a copy is cached. Later requests copy the cached bytes back into the
     * buffer. The earlier content of pakBuffer is overwritten, so callers must read their slice
     * right after this call, as readBytes and loadImage do.
     */
    public void loadResource(int i) {
        short pakId = 0, pakSize = 0;
        pakId = resourceTable[i * 3];
        pakSize = pakSizes[pakId];
        byte b[] = null;
        String fn = null;
        b = (byte[]) pakCache.get(new Integer(pakId));
        if (b == null) {
            fn = "/pak" + pakId + ".dat";
            try {
                // If loadedPak already names this pak, the buffer is assumed to hold it: the file
                // is not reread, and the buffer's current bytes are cached.
                if (loadedPak != pakId) {
                    loadedPak = pakId;
                    InputStream is = getClass().getResourceAsStream(fn);
                    DataInputStream dis = new DataInputStream(is);
                    try {
                        dis.readFully(pakBuffer, 0, pakSize);
                    } catch (Exception ex) {
                        errorLog += "<E>readFully(); " + ex.toString();
                    }
                    dis.close();
                }
            } catch (Exception ex) {
                errorLog += "<E>" + ex.toString();
            }
            try {
                b = new byte[pakSize];
                System.arraycopy(pakBuffer, 0, b, 0, pakSize);
                pakCache.put(new Integer(pakId), b);
            } catch (Exception ex) {
                errorLog += "<<E>arraycopy1>" + ex.toString();
            }
        } else {
            try {
                System.arraycopy(b, 0, pakBuffer, 0, pakSize);
            } catch (Exception ex) {
                errorLog += "<<E>arraycopy2>" + ex.toString();
            }
        }
        // Records which pak the buffer now holds, on both the cached and the uncached path.
        loadedPak = pakId;
    }

    /**
     * Draws k % (n + 1), which lies in 0..n, retries while the draw is 0, then subtracts 1, so
     * results lie in 0..n-1. For n = 6, a draw of 4 returns 3. The tenth attempt returns 0 without
     * its draw being checked. For n = 0 every draw is 0, so the result is 0.
     */
    public static int randomInt(int n) {
        int n1 = 0;
        int k = 0;
        int tries = 0;
        // retry while the result is zero, giving up after ten attempts
        do {
            if (n1 != 0)
                break;
            k = random.nextInt();
            if (k < 0)
                k = -k;
            n1 = k % (n + 1);
            tries++;
            if (tries == 10)
                return 0;
        } while (true);
        return n1 - 1;
    }


    /**
     * Reseeding with the same value reproduces the same sequence of randomInt results.
     */
    public static void seedRandom(long l) {
        random.setSeed(l);
    }

    public void showText(int nFile, int nLimit) {
        // Passes true, so each string of the resource starts its own line.
        showTextResource(nFile, nLimit, true);
    }

    /**
     * Joins the strings of resource nFile, ending each with a newline when linebreaks is true. The
     * result is wrapped into wrappedLines at nLimit pixels.
     */
    public void showTextResource(int nFile, int nLimit, boolean linebreaks) {
        String stringsIn[] = readStrings(nFile);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < stringsIn.length; i++) {
            if (linebreaks)
                sb.append(stringsIn[i] + "\n");
            else
                sb.append(stringsIn[i]);
        }
        wrapText(sb.toString(), nLimit);
    }

    /**
     * Starts a new wrappedLines and zeroes lineCount. textFont must be set beforehand, because
     * widths are measured with it.
     */
    public static void wrapText(String toBeWrapped, int limit) {
        wrappedLines = new Vector();
        lineCount = 0;
        wrapTextInto(toBeWrapped, limit, wrappedLines, textFont);
    }

    /**
     * Appends wrapped lines to lines. '\r' is ignored, '\n' ends a line, and an empty line is
     * stored as a single space so it still takes a row. Spaces at the start of a line are dropped.
     * Width is measured only once the buffer holds at least seven characters, so shorter lines are
     * never split.
     */
    public static void wrapTextInto(String toBeWrapped, int limit, Vector
            lines, Font font) {
        StringBuffer out = new StringBuffer();
        int wordStart = 0;
        int wordEnd = 0;
        int length = toBeWrapped.length();
        char[] source = toBeWrapped.toCharArray();

        try {
            for (int i = 0; i < length; i++) {
                char c = source[i];
                if (c == '\r')
                    continue;
                if (c == '\n') {
                    if (out.length() > 0) {
                        // flush the current buffer, if any, because we have a
                        // new line character, and add it to the vector
                        // The buffer var holds the current string and appends
                        // chars to it until a certain width limit is met
                        lines.addElement(out.toString());
                        out = new StringBuffer();
                    } else {
                        lines.addElement(" ");
                    }

                } else { // skip lead space
                    int bl = out.length();
                    if (!(bl == 0 && c == ' ')) {
                        out.append(c);
                        // When the length of the buffer before this char
                        // is >= threshold, start checking for limit
                        if (bl >= 6) {
                            final String bfString = out.toString();
                            // Measured after each appended character. For example, if "the quick
                            // brown" reaches the limit, "the quick" is stored and "brown" stays in
                            // the buffer.
                            int w = measureText(font, bfString);
                            // save the last word and start a new line
                            // when the limit is met.
                            if (w >= limit) {
                                // Go to last space in the buffer
                                int lastSpaceIdx = bfString.lastIndexOf(' ');
                                // If a space character was found, add the substring
                                // from 0 to its position to the lines, then set the
                                // index to point to the char after it.
                                // This means that the text right before the space
                                // goes to the end of the current line, and is removed
                                // from the buffer in its entirety (including the space)
                                if (lastSpaceIdx > 0) {
                                    lines.addElement(bfString.substring(0, lastSpaceIdx));
                                    ++lastSpaceIdx;
                                } else { // Else remove all from buffer and add it to the lines
                                    // If the buffer has no space after its first character, the
                                    // whole buffer becomes a line, including the character that
                                    // overflowed. A long word is therefore broken mid-word.
                                    lastSpaceIdx = out.length();
                                    lines.addElement(bfString);
                                }
                                // remove from buffer whatever text was added to the lines
                                out.delete(0, lastSpaceIdx);
                            }
                        }
                    }
                }
            }
            // Add contents of the buffer, if any, to the lines.
            if (out.length() > 0) {
                lines.addElement(out.toString());
            }
        } catch (Exception ex) {
            // The lines added before the failure stay in the vector.
            errorLog += "<Exception: " + ex.toString() + ">";
        }
    }

    /**
     * MIDP translations add up. Adding the negated current translation puts the origin back at the
     * device origin.
     */
    public static void resetTranslate(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    /**
     * Adds x, y to the existing translation rather than setting it, so call resetTranslate first
     * to place the origin absolutely. offsetX and offsetY keep only the latest arguments.
     */
    public static void translateTo(Graphics graphics, int x, int y) {
        offsetX = x;
        offsetY = y;
        graphics.translate(offsetX, offsetY);
    }

}
