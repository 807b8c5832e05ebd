package game.screen;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.screen.playw.alexa.GameMIDlet;

/**
 * Runs the real MIDlet in the emulator once, and walks its flow in order: intro, menu, exit. The
 * panels that the game's round calls are tested after the MIDlet has ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;
    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if(canvas != null) {
            return;
        }
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.screen.playw.alexa.GameMIDlet"});
        waitUntil(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        waitUntil(() -> canvas.screen != null);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    // Presses and releases a key, then gives the panel loop a few update steps to see it.
    static void press(int... keyCodes) throws InterruptedException {
        for(int keyCode : keyCodes) {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            Thread.sleep(100);
        }
    }

    static int whitePixels() {
        Image image = Image.createImage(128, 128);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        int count = 0;
        for(int pixel : rgb) {
            count += (pixel & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return count;
    }

    @Test
    public void a1_startShowsTheIntroText() {
        assertEquals(4, canvas.screen.screenType);
        assertTrue(whitePixels() > 0);
    }

    @Test
    public void a2_introIgnoresKeysUntilItsTextHasScrolled() throws Exception {
        ScreenPanel intro = canvas.screen;
        press(FIRE);
        assertSame(intro, canvas.screen);
        assertTrue(intro.scrollable);
        waitUntil(() -> intro.finished);
        press(FIRE);
        assertEquals(6, canvas.screen.screenType);
    }

    @Test
    public void b1_menuSwitchesSoundAndStaysOpen() throws Exception {
        ScreenPanel menu = canvas.screen;
        press(DOWN, FIRE);
        assertFalse(GameMIDlet.soundEnabled);
        press(FIRE);
        assertTrue(GameMIDlet.soundEnabled);
        assertSame(menu, canvas.screen);
    }

    @Test
    public void b2_menuDownWrapsAndUpStopsAtTheFirstOption() throws Exception {
        ScreenPanel menu = canvas.screen;
        // From Sound: Exit, then Records, and up stays there; Records reopens the menu.
        press(DOWN, DOWN, UP, FIRE);
        assertNotSame(menu, canvas.screen);
        assertEquals(6, canvas.screen.screenType);
    }

    @Test
    public void c1_exitQuestionBackReturnsToTheMenuAndOkEnds() throws Exception {
        press(DOWN, DOWN, FIRE);
        assertEquals(0, canvas.screen.screenType);
        press(BACK);
        assertEquals(6, canvas.screen.screenType);
        press(DOWN, DOWN, FIRE, FIRE);
        assertNull(canvas.screen);
        assertNotSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }

    @Test
    public void d1_textWrapsAtSpacesAndNewlinesWithinTheWidth() {
        BitmapFont font = canvas.font;
        char[] text = "one two three\nfour".toCharArray();
        // "one two" and its 7 character spacings fit, "one two three" does not.
        int width = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("one two") + 7;
        assertEquals("one two|three|four", join(text, font.wrapLines(text, width)));
        assertEquals("one|two|three|four", join(text, font.wrapLines(text, 0)));
        assertEquals(0, font.wrapLines(new char[0], width).length);
    }

    static String join(char[] text, short[][] lines) {
        StringBuffer s = new StringBuffer();
        for(int i = 0; i < lines.length; i++) {
            s.append(i > 0 ? "|" : "").append(text, lines[i][0], lines[i][1] - lines[i][0]);
        }
        return s.toString();
    }

    @Test
    public void d2_aKeyPressIsSeenByOneUpdateStepOnly() {
        canvas.keyPressed(FIRE);
        GameCanvas.updateKeys();
        assertEquals(1, GameCanvas.keyPresses[4]);
        assertTrue(GameCanvas.keyStates[4]);
        GameCanvas.updateKeys();
        assertEquals(0, GameCanvas.keyPresses[4]);
        canvas.keyReleased(FIRE);
        assertFalse(GameCanvas.keyStates[4]);
    }
}
