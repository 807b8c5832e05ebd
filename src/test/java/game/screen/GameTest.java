/*
 * Drives the real MIDlet headless in the emulator, with the records server running as a separate
 * Java process, and checks the game through GameCanvas's public state. The tests run in name order
 * and share one canvas, so each one starts where the last one left the flow: a covers the intro, b
 * the menu, c the records with and without the server, and d the exit. From e on, the tests call
 * BitmapFont, updateKeys or single panels directly. Keys are injected by calling keyPressed and
 * keyReleased with the raw codes that GameCanvas maps to key indices. Pixels are checked by
 * painting the canvas into an offscreen image.
 */
package game.screen;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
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
    /**
     * keyIndex maps these raw codes to the indices 0 UP, 1 DOWN, 4 FIRE and 6, the right soft key,
     * as -code - 1.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;
    static GameCanvas canvas;
    static Process recordsServer;

    // Starts the records stand-in on a free port, then the MIDlet with that URL and a player id
    // that ranks 7th in stubs/records.txt.
    @BeforeClass
    public static void startMidlet() throws Exception {
        // canvas is static, so a second call returns without starting another server and MIDlet.
        if(canvas != null) {
            return;
        }
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // server process can bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // Runs the single-file source with the java launcher of the running JVM, passing the port
        // and the data file.
        recordsServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RecordsServer.java", "" + port, "stubs/records.txt").inheritIO().start();
        // Kills the server even when the run stops before c2 destroys it.
        Runtime.getRuntime().addShutdownHook(new Thread(recordsServer::destroy));
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        // GameCanvas builds the request URL from getAppProperty("Records-URL"), so the jad carries
        // the chosen port.
        Files.write(jad.toPath(), ("Records-URL: http://localhost:" + port + "/records\n").getBytes());
        // startApp reads this property as playerId, and playerId is sent as the id query
        // parameter.
        System.setProperty("com.nokia.mid.imei", "350000000000007");
        // The process starts on its own, so the MIDlet is started only once the port accepts
        // connections.
        waitUntil(() -> {
            try {
                new Socket("localhost", port).close();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // Starts the MIDlet with in-memory record stores, the system class loader and the jad's
        // properties.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.screen.playw.alexa.GameMIDlet", "--propertiesjad", jad.getPath()});
        // startApp makes the canvas current before the flow thread puts up the intro panel, so the
        // test waits for each in turn.
        waitUntil(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        waitUntil(() -> canvas.screen != null);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms and fails the test after 10 seconds.
        for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    // Presses and releases a key, then gives the panel loop a few update steps to see it.
    static void press(int... keyCodes) throws InterruptedException {
        // A key is released at once, so keyStates is false again and only the press counted in
        // newPresses is left for updateKeys.
        for(int keyCode : keyCodes) {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            Thread.sleep(100);
        }
    }

    /**
     * Leaves the key down for ms, so a panel that reads keyStates sees it held for that whole
     * time.
     */
    static void hold(int keyCode, long ms) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(ms);
        canvas.keyReleased(keyCode);
    }

    // Calls a panel as the game's round would, in a thread of its own, and waits until it is up.
    static Thread open(Runnable panel) throws InterruptedException {
        Thread thread = new Thread(panel);
        thread.start();
        waitUntil(() -> canvas.screen != null);
        return thread;
    }

    /**
     * A panel counts as closed when its thread ends within 5 s and the canvas has no screen left.
     */
    static void assertClosed(Thread panel) throws InterruptedException {
        panel.join(5000);
        assertFalse(panel.isAlive());
        assertNull(canvas.screen);
    }

    static int brightPixels() {
        // The canvas is painted at 128x128, the size that drawHint's fixed positions assume.
        Image image = Image.createImage(128, 128);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        int count = 0;
        for(int pixel : rgb) {
            // Counts the pixels whose blue channel is above 0xC0: white text counts, and the black
            // background does not.
            count += (pixel & 0xFF) > 0xC0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void a1_startShowsTheIntroText() {
        // The flow opened the intro with runWithImage and screen type 4.
        assertEquals(4, canvas.screen.screenType);
        assertTrue(brightPixels() > 0);
    }

    @Test
    public void a2_introIgnoresKeysUntilItsTextHasScrolled() throws Exception {
        ScreenPanel intro = canvas.screen;
        // This FIRE comes while the text is still scrolling, so the intro must stay up. The FIRE
        // after finished closes it, and the menu, type 6, opens.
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
        // DOWN moves to the sound option, and FIRE toggles soundEnabled inside the menu without
        // closing it; the second FIRE toggles it back.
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
        // FIRE on Records starts the fetch, and the records panel, type 1, comes up only after the
        // wait panel closes.
        waitUntil(() -> canvas.screen != null && canvas.screen.screenType == 1);
    }

    @Test
    public void c1_recordsShowTheFiveBestAndThePlayerRankedBelow() throws Exception {
        StringBuffer rows = new StringBuffer();
        // The server sent the top five rows and the player's own seventh row, and the parser keeps
        // them in the order received.
        for(int i = 0; i < canvas.records.length; i++) {
            Record row = canvas.records[i];
            rows.append(row.rank).append(row.name).append(row.playerId).append(row.score).append(' ');
        }
        assertEquals("1ANNA3500000000000019800 2MAX3500000000000028700 3LENA3500000000000037600 "
                + "4TOM3500000000000046500 5EVA3500000000000055400 7KIM3500000000000073200 ", rows.toString());
        // playerRank comes from the row whose playerId equals the IMEI property set before the
        // start.
        assertEquals(7, canvas.playerRank);
        assertTrue(canvas.screen.scrollable);
        press(BACK);
        assertEquals(6, canvas.screen.screenType);
    }

    @Test
    public void c2_withoutTheServerTheMenuBackKeyGivesTheNoConnectionMessage() throws Exception {
        // With the server gone, the next fetch cannot connect.
        recordsServer.destroy();
        recordsServer.waitFor();
        // The records and rank checks below show that this BACK led to a new fetch, which fails
        // and brings up the message panel, type 0.
        press(BACK);
        waitUntil(() -> canvas.screen != null && canvas.screen.screenType == 0);
        // run clears records and playerRank on failure, so c1's table is gone.
        assertNull(canvas.records);
        assertEquals(0, canvas.playerRank);
        press(FIRE);
        assertEquals(6, canvas.screen.screenType);
    }

    @Test
    public void d1_exitQuestionBackReturnsToTheMenuAndOkEnds() throws Exception {
        // On a newly opened menu, DOWN, DOWN, FIRE picks Exit, and its question is a type 0 panel.
        press(DOWN, DOWN, FIRE);
        assertEquals(0, canvas.screen.screenType);
        press(BACK);
        assertEquals(6, canvas.screen.screenType);
        // The last FIRE answers 1, so the flow thread calls destroyApp and notifyDestroyed, and
        // the canvas stops being the current displayable.
        press(DOWN, DOWN, FIRE, FIRE);
        assertNull(canvas.screen);
        assertNotSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        // The panels below are called as the game's round would, on the canvas shown again.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(canvas);
    }

    @Test
    public void e1_textWrapsAtSpacesAndNewlinesWithinTheWidth() {
        BitmapFont font = canvas.font;
        char[] text = "one two three\nfour".toCharArray();
        // "one two" and its 7 character spacings fit, "one two three" does not.
        int width = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("one two") + 7;
        // "three" and "four" would fit together on one line, but the '\n' ends the line at once.
        assertEquals("one two|three|four", join(text, font.wrapLines(text, width)));
        // At width 0 every word is wider than the room, so each one stands alone on its line.
        assertEquals("one|two|three|four", join(text, font.wrapLines(text, 0)));
        // Empty text gives no lines: at i = 0 the closing check start < i is 0 < 0.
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
        // The press stays in newPresses until updateKeys moves it into keyPresses. The next
        // updateKeys clears it, while keyStates stays true until the key is released.
        canvas.keyPressed(FIRE);
        GameCanvas.updateKeys();
        assertEquals(1, GameCanvas.keyPresses[4]);
        assertTrue(GameCanvas.keyStates[4]);
        GameCanvas.updateKeys();
        assertEquals(0, GameCanvas.keyPresses[4]);
        canvas.keyReleased(FIRE);
        assertFalse(GameCanvas.keyStates[4]);
    }

    @Test
    public void f1_nameEntryTakesTypedCharactersAndOkFromThree() throws Exception {
        String[] name = new String[1];
        Thread panel = open(() -> name[0] = ScreenPanel.enterName("Your name".toCharArray(), null, canvas.font, canvas));
        // While textInput is set, keyPressed appends positive codes to inputText instead of
        // counting them. The negative FIRE is still counted, but at two characters it leaves the
        // panel open, and hint 8 shows only Delete.
        press('A', 'B', FIRE);
        assertEquals("AB", GameCanvas.inputText.toString());
        assertEquals(8, canvas.screen.hint);
        // -8 is counted as the clear key, index 19, and removes the X.
        press('X', -8, 'C');
        assertEquals("ABC", GameCanvas.inputText.toString());
        // At three characters, hint 9 adds OK to Delete.
        assertEquals(9, canvas.screen.hint);
        assertTrue(brightPixels() > 0);
        press(FIRE);
        assertClosed(panel);
        assertEquals("ABC", name[0]);
        // enterName turns textInput off again, so later keys go back to the key indices.
        assertFalse(GameCanvas.textInput);
    }

    @Test
    public void f2_nameEntryDeleteOnAnEmptyNameReturnsEmpty() throws Exception {
        String[] name = new String[1];
        Thread panel = open(() -> name[0] = ScreenPanel.enterName("Your name".toCharArray(), null, canvas.font, canvas));
        // Once BACK has removed the A, the empty name shows only Back, hint 4, and a second BACK
        // closes the panel with an empty string.
        press('A', BACK);
        assertEquals(4, canvas.screen.hint);
        press(BACK);
        assertClosed(panel);
        assertEquals("", name[0]);
    }

    // The picture is white, so the black fade over it shows in the painted pixels.
    @Test
    public void g1_gameOverFadesInAndRefusesKeysForTwoSeconds() throws Exception {
        Image picture = Image.createImage(128, 64);
        Graphics g = picture.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 64);
        Thread panel = open(() -> ScreenPanel.runWithImage(0, 5, new char[0], null, canvas.font, canvas, 1, picture));
        press(FIRE);
        // The first FIRE is refused, and early in the fade the alpha is above 128, so the black
        // layer hides most of the white picture.
        assertTrue(canvas.screen.fadeAlpha > 128);
        assertTrue(brightPixels() < 1000);
        // Once the panel has finished, the white picture shows through.
        waitUntil(() -> canvas.screen.finished);
        assertTrue(brightPixels() > 5000);
        press(FIRE);
        assertClosed(panel);
    }

    @Test
    public void g2_imageTextShorterThanTheScreenStaysAtItsTop() throws Exception {
        Thread panel = open(() -> ScreenPanel.runWithImage(0, 4, "Short".toCharArray(), null, canvas.font, canvas, -1, Image.createImage(128, 64)));
        waitUntil(() -> canvas.screen.finished);
        // Text shorter than the room leaves scrollPos at 0 once the panel has finished.
        assertEquals(0, canvas.screen.scrollPos);
        press(FIRE);
        assertClosed(panel);
    }

    @Test
    public void h1_fullScreenTextScrollsDownAndBackToItsTop() throws Exception {
        StringBuffer text = new StringBuffer();
        for(int i = 0; i < 40; i++) {
            text.append("word ").append(i).append(' ');
        }
        Thread panel = open(() -> ScreenPanel.run(0, 3, text.toString().toCharArray(), "Help".toCharArray(), canvas.font, canvas, 1));
        assertTrue(canvas.screen.scrollable);
        // The text scrolls only while DOWN is held, so scrollPos must not change in the 200 ms
        // after release.
        hold(DOWN, 500);
        int scrolled = canvas.screen.scrollPos;
        assertTrue(scrolled > 5);
        Thread.sleep(200);
        assertEquals(scrolled, canvas.screen.scrollPos);
        // UP is held twice as long as DOWN was, so scrolling reaches the top and stops at 0.
        hold(UP, 1000);
        assertEquals(0, canvas.screen.scrollPos);
        press(FIRE);
        assertClosed(panel);
    }

    @Test
    public void i1_waitPanelStaysUpUntilItsWorkerEnds() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Thread worker = new Thread(() -> {
            try {
                done.await();
            } catch (InterruptedException e) {
            }
        });
        worker.start();
        Thread panel = open(() -> {
            try {
                ScreenPanel.showAndWait("Connecting".toCharArray(), canvas.font, worker, canvas);
            } catch (Exception e) {
            }
        });
        // The worker is still blocked on the latch, so the wait panel must still be up.
        Thread.sleep(300);
        assertNotNull(canvas.screen);
        // Releasing the latch ends the worker, and the wait panel then closes.
        done.countDown();
        assertClosed(panel);
    }

    // c2 left the canvas without records.
    @Test
    public void j1_recordsPanelWithoutRecordsOpensAndCloses() throws Exception {
        Thread panel = open(() -> ScreenPanel.run(1, 1, null, "Records".toCharArray(), canvas.font, canvas, 5));
        // With records null, the records panel has nothing to scroll.
        assertFalse(canvas.screen.scrollable);
        press(BACK);
        assertClosed(panel);
    }
}
