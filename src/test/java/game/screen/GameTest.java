package game.screen;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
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
    static Process recordsServer;

    // Starts the records stand-in on a free port, then the MIDlet with that URL and a player id
    // that ranks 7th in stubs/records.txt.
    @BeforeClass
    public static void startMidlet() throws Exception {
        if(canvas != null) {
            return;
        }
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        recordsServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RecordsServer.java", "" + port, "stubs/records.txt").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(recordsServer::destroy));
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("Records-URL: http://localhost:" + port + "/records\n").getBytes());
        System.setProperty("com.nokia.mid.imei", "350000000000007");
        waitUntil(() -> {
            try {
                new Socket("localhost", port).close();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.screen.playw.alexa.GameMIDlet", "--propertiesjad", jad.getPath()});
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
        // From Sound: Exit, then Records, and up stays there.
        press(DOWN, DOWN, UP, FIRE);
        waitUntil(() -> canvas.screen != null && canvas.screen.screenType == 1);
    }

    @Test
    public void c1_recordsShowTheFiveBestAndThePlayerRankedBelow() throws Exception {
        StringBuffer rows = new StringBuffer();
        for(int i = 0; i < canvas.records.length; i++) {
            Record row = canvas.records[i];
            rows.append(row.rank).append(row.name).append(row.playerId).append(row.score).append(' ');
        }
        assertEquals("1ANNA3500000000000019800 2MAX3500000000000028700 3LENA3500000000000037600 "
                + "4TOM3500000000000046500 5EVA3500000000000055400 7KIM3500000000000073200 ", rows.toString());
        assertEquals(7, canvas.playerRank);
        assertTrue(canvas.screen.scrollable);
        press(BACK);
        assertEquals(6, canvas.screen.screenType);
    }

    @Test
    public void c2_withoutTheServerTheMenuBackKeyGivesTheNoConnectionMessage() throws Exception {
        recordsServer.destroy();
        recordsServer.waitFor();
        press(BACK);
        waitUntil(() -> canvas.screen != null && canvas.screen.screenType == 0);
        assertNull(canvas.records);
        assertEquals(0, canvas.playerRank);
        press(FIRE);
        assertEquals(6, canvas.screen.screenType);
    }

    @Test
    public void d1_exitQuestionBackReturnsToTheMenuAndOkEnds() throws Exception {
        press(DOWN, DOWN, FIRE);
        assertEquals(0, canvas.screen.screenType);
        press(BACK);
        assertEquals(6, canvas.screen.screenType);
        press(DOWN, DOWN, FIRE, FIRE);
        assertNull(canvas.screen);
        assertNotSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }

    @Test
    public void e1_textWrapsAtSpacesAndNewlinesWithinTheWidth() {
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
    public void e2_aKeyPressIsSeenByOneUpdateStepOnly() {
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
