/*
 * Starts GameMIDlet once in a headless emulator, waits for its GameScreen to become the current
 * display, and saves the level texts and wrapped lines that start-up produced before any test can
 * change them. It then pauses the tick, so each test calls updateKeys, the loaders and the drawing
 * helpers itself. All tests share the static fields of GameCanvas. Tests that change keys or the
 * level set them back (resetAllKeys, setLevel(0)) so later tests see the start state.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Runs against the GameScreen that GameMIDlet puts on the emulator's display, with the shipped
 * pak files. The tick is paused, so the tests drive updateKeys themselves.
 */
public class GameCanvasTest {

    static GameMIDlet midlet;
    static GameScreen screen;
    /**
     * Saved copies of what start-up left in GameCanvas, so the start-up test still sees them after
     * other tests have replaced the statics.
     */
    static String[] startTexts;
    static Vector startLines;

    @BeforeClass
    public static void startGame() throws Exception {
        // Loading the MIDlet with the system class loader makes its classes the same ones the test
        // uses, so GameCanvas statics read here are the game's own.
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // Polls every 50 ms, at most 100 times (about 5 seconds); screen stays null if no display
        // ever becomes current.
        for (int i = 0; i < 100 && screen == null; i++) {
            Thread.sleep(50);
            screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
        startTexts = GameCanvas.currentTexts;
        startLines = GameCanvas.wrappedLines;
        // pauseApp clears running, and the 200 ms wait gives the 50 ms tick loop time to exit, so
        // no background updateKeys runs alongside the tests.
        midlet.pauseApp();
        Thread.sleep(200);
    }

    static byte[] pakFile(int pak) throws Exception {
        byte[] b = new byte[GameCanvas.pakSizes[pak]];
        // Reads exactly pakSizes[pak] bytes; readFully throws if the file is shorter.
        new DataInputStream(GameCanvasTest.class.getResourceAsStream("/pak" + pak + ".dat")).readFully(b);
        return b;
    }

    /**
     * Returns the 1-based tick numbers on which the slot fired, each followed by a space, e.g. "1
     * 7 10 13 ".
     */
    static String firedTicks(int slot, int ticks) {
        StringBuffer sb = new StringBuffer();
        for (int t = 1; t <= ticks; t++) {
            screen.updateKeys();
            if (GameCanvas.keyFired[slot])
                sb.append(t + " ");
        }
        return sb.toString();
    }

    @Test
    public void startShowsImageZeroAndLevelTexts() {
        assertTrue(startTexts[0].startsWith("Text table 108,"));
        assertTrue(startLines.size() > startTexts.length);
        for (int i = 0; i < startLines.size(); i++)
            assertTrue(GameCanvas.measureText(GameCanvas.textFont, (String) startLines.elementAt(i)) <= screen.getWidth());
        Image shown = Image.createImage(screen.getWidth(), screen.getHeight());
        // Restores the start-up lines, since earlier tests may have replaced wrappedLines before
        // paint reads it.
        GameCanvas.wrappedLines = startLines;
        screen.paint(shown.getGraphics());
        int[] pixel = new int[1];
        shown.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The top-left pixel comes from image 0 drawn over the white fill, not from the
        // background.
        assertEquals(0x0050A0, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void keyFiresOnPressThenSixTicksLaterThenEveryThreeUntilReleased() {
        screen.keyPressed('5');
        // Press at tick 1, then six ticks later at 7, then every three: 10 and 13 within 13 ticks.
        assertEquals("1 7 10 13 ", firedTicks(11, 13));
        screen.keyReleased('5');
        assertEquals("", firedTicks(11, 6));
    }

    @Test
    public void gameActionsAndSoftKeysSetTheirSlots() {
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        assertTrue(GameCanvas.keyHeld[0] && GameCanvas.diagonalInput);
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        // Pressing LEFT after UP clears slot 0 and the diagonal flag instead of adding to them.
        assertTrue(GameCanvas.keyHeld[3] && !GameCanvas.keyHeld[0] && !GameCanvas.diagonalInput);
        screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        assertTrue(GameCanvas.keyHeld[4]);
        screen.keyPressed('2');
        assertTrue(GameCanvas.keyHeld[8] && GameCanvas.keyHeld[0]);
        screen.keyPressed(-6);
        assertTrue(GameCanvas.keyHeld[5] && GameCanvas.keyJustPressed[5]);
        screen.resetAllKeys();
    }

    @Test
    public void digitKeysAreZeroToNine() {
        // 58 is the code just above '9', so it is not a digit and lastDigit becomes -1.
        screen.keyPressed(58);
        assertEquals(-1, GameCanvas.lastDigit);
        screen.keyPressed('9');
        assertEquals(9, GameCanvas.lastDigit);
        screen.resetAllKeys();
    }

    @Test
    public void resourceBytesAreTheirSlotAndSurviveTheNextPak() throws Exception {
        byte[] pak = pakFile(1);
        byte[] bytes = screen.readBytes(5);
        screen.loadResource(6);
        // Slot 5 starts at byte 6399 of pak 1, and the array from readBytes must keep its content
        // after slot 6 is loaded.
        for (int i = 0; i < 140; i++)
            assertEquals(pak[6399 + i], bytes[i]);
        Object cached = GameCanvas.pakCache.get(new Integer(1));
        assertNotNull(cached);
        screen.loadResource(5);
        // Slots 5 and 6 both come from pak 1, so reloading slot 5 reuses the same cached pak
        // object.
        assertSame(cached, GameCanvas.pakCache.get(new Integer(1)));
    }

    @Test
    public void textTablesAndLevelTexts() {
        String[] table = screen.readStrings(125);
        assertEquals(3, table.length);
        assertTrue(table[2].startsWith("Text table 125, placeholder line 3"));
        screen.setLevel(1);
        assertTrue(GameCanvas.currentTexts[0].startsWith("Text table 109,"));
        screen.setLevel(0);
    }

    @Test
    public void initializeKeepsTheLevelSetLevelChose() {
        screen.setLevel(2);
        screen.initialize();
        assertTrue(GameCanvas.currentTexts[0].startsWith("Text table 110,"));
        screen.setLevel(0);
    }

    @Test
    public void wholePakAndSlotImagesDecodeAndAreCached() {
        screen.loadResource(5);
        // Clearing the image cache forces the loads below to decode instead of returning earlier
        // images.
        GameCanvas.imageCache.clear();
        Image whole = screen.loadImage(0);
        assertEquals(1, GameCanvas.loadedPak);
        Image first = screen.loadImage(6);
        Image second = screen.loadImage(7);
        assertEquals(32, whole.getWidth());
        assertEquals(32, second.getHeight());
        int[] a = new int[1];
        int[] b = new int[1];
        first.getRGB(a, 0, 1, 0, 0, 1, 1);
        second.getRGB(b, 0, 1, 0, 0, 1, 1);
        assertTrue(a[0] != b[0]);
        assertSame(second, screen.loadImage(7));
    }

    @Test
    public void aResourceThatIsNoImageGivesNullAndALogLine() {
        // errorLog starts empty so the check sees only the line written for resource 108.
        GameCanvas.errorLog = null;
        assertNull(screen.loadImage(108));
        assertTrue(GameCanvas.errorLog.indexOf("nFile=108") >= 0);
    }

    @Test
    public void showTextWrapsATableToTheWidth() {
        screen.showText(107, 100);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < GameCanvas.wrappedLines.size(); i++) {
            String line = (String) GameCanvas.wrappedLines.elementAt(i);
            assertTrue(GameCanvas.measureText(GameCanvas.textFont, line) <= 100);
            joined.append(line + " ");
        }
        String[] table = screen.readStrings(107);
        // Joining the lines with spaces gives back the first three table entries, so lines break
        // only at spaces.
        assertEquals(table[0] + " " + table[1] + " " + table[2] + " ", joined.toString());
    }

    @Test
    public void wrapBreaksAtTheLastSpaceKeepsEmptyLinesAndDropsLeadingSpaces() {
        Font font = GameCanvas.textFont;
        Vector lines = new Vector();
        // The width fits "aaaa bbbb c", so the first line breaks at the last space; the empty line
        // between the two newlines is kept as a single space and the three leading spaces before
        // dddd are dropped.
        GameCanvas.wrapTextInto("aaaa bbbb cccc\n\n   dddd", GameCanvas.measureText(font, "aaaa bbbb c"), lines, font);
        assertEquals("[aaaa bbbb, cccc,  , dddd]", lines.toString());
    }

    @Test
    public void tilesDrawTheChosenFrameInsideTheClip() {
        // Four 16-pixel frames side by side, frame f filled with 0x100000 * (f + 1).
        Image sheet = Image.createImage(64, 16);
        Graphics s = sheet.getGraphics();
        for (int f = 0; f < 4; f++) {
            s.setColor(0x100000 * (f + 1));
            s.fillRect(f * 16, 0, 16, 16);
        }
        Image target = Image.createImage(40, 40);
        Graphics g = target.getGraphics();
        g.setClip(0, 0, 20, 40);
        // Frame 2 of a 4 by 1 sheet is 0x300000 at x = 12; x = 22 lies past the 20-pixel clip and
        // stays white, and the clip width is back to 20 afterwards.
        GameCanvas.drawTileClipped(g, 10, 10, 4, 1, 2, 0, sheet);
        assertEquals(20, g.getClipWidth());
        int[] px = new int[40];
        target.getRGB(px, 0, 40, 0, 12, 40, 1);
        assertEquals(0x300000, px[12] & 0xFFFFFF);
        assertEquals(0xFFFFFF, px[22] & 0xFFFFFF);
        GameCanvas.drawTile(g, 0, 20, 4, 1, 3, 0, sheet);
        // drawTile leaves the clip at one frame's width, 64 / 4 = 16.
        assertEquals(16, g.getClipWidth());
        target.getRGB(px, 0, 40, 0, 20, 40, 1);
        assertEquals(0x400000, px[0] & 0xFFFFFF);
    }

    @Test
    public void translateAddsAndResetReturnsToTheDeviceOrigin() {
        Graphics g = Image.createImage(10, 10).getGraphics();
        GameCanvas.translateTo(g, 3, 4);
        // Translations add up: two calls of (3, 4) give (6, 8).
        GameCanvas.translateTo(g, 3, 4);
        assertEquals(6, g.getTranslateX());
        assertEquals(8, g.getTranslateY());
        GameCanvas.resetTranslate(g);
        assertEquals(0, g.getTranslateX());
        assertEquals(0, g.getTranslateY());
    }

    @Test
    public void randomIntStaysInRangeAndASeedRepeats() {
        GameCanvas.seedRandom(7);
        StringBuffer first = new StringBuffer();
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 100; i++) {
            int r = GameCanvas.randomInt(3);
            seen[r] = true;
            first.append(r);
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        GameCanvas.seedRandom(7);
        // Reseeding with 7 must repeat the same 100 values.
        for (int i = 0; i < 100; i++)
            assertEquals(first.charAt(i) - '0', GameCanvas.randomInt(3));
        // A bound of 0 gives 0.
        assertEquals(0, GameCanvas.randomInt(0));
    }
}
