package game.screen;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import game.screen.playw.alexa.GameMIDlet;

/**
 * The one canvas of the game. It paints the panel that is up and turns the phone's keys into
 * ScreenPanel's key indices: 0 UP, 1 DOWN, 2 LEFT, 3 RIGHT, 4 FIRE, 5 left soft key, 6 right soft
 * key, 7 + d digit d, 19 clear.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static StringBuffer inputText = new StringBuffer();
    public static boolean textInput;
    public static int[] keyPresses = new int[20];
    public static boolean[] keyStates = new boolean[20];
    private static int[] newPresses = new int[20];  // the presses made since the last updateKeys
    public static String menuMusic = "/menu.mid";
    public static long lastTime;
    public static long timeAccumulator;
    public static boolean needsRepaint;

    public ScreenPanel screen;
    public Record[] records;
    public int playerRank;
    public BitmapFont font = new BitmapFont();
    public String[] strings;
    private final MIDlet midlet;

    public GameCanvas(MIDlet midlet) throws IOException {
        this.midlet = midlet;
        setFullScreenMode(true);  // the soft keys are the panels' own
        strings = readLines(getClass().getResourceAsStream("/strings.txt"));
    }

    // The lines of a UTF-8 stream.
    static String[] readLines(InputStream stream) throws IOException {
        InputStreamReader in = new InputStreamReader(stream, "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for(int c; (c = in.read()) != -1; ) {
            if(c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if(c != '\r') {
                line.append((char)c);
            }
        }
        in.close();
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The records worker: fetches the lines "rank;name;playerId;score" from the records server.
     * records is null when the request fails; playerRank is the rank of the player's row, else 0.
     */
    public void run() {
        Record[] rows = null;
        int rank = 0;
        try {
            HttpConnection connection = (HttpConnection)Connector.open(midlet.getAppProperty("Records-URL") + "?id=" + GameMIDlet.playerId);
            try {
                if(connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new IOException("status " + connection.getResponseCode());
                }
                Vector list = new Vector();
                String[] lines = readLines(connection.openInputStream());
                for(int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if(line.length() == 0) {
                        continue;
                    }
                    int nameStart = line.indexOf(';') + 1, idStart = line.indexOf(';', nameStart) + 1, scoreStart = line.indexOf(';', idStart) + 1;
                    Record row = new Record();
                    row.rank = Integer.parseInt(line.substring(0, nameStart - 1));
                    row.name = line.substring(nameStart, idStart - 1);
                    row.playerId = line.substring(idStart, scoreStart - 1);
                    row.score = Long.parseLong(line.substring(scoreStart));
                    if(row.playerId.equals(GameMIDlet.playerId)) {
                        rank = row.rank;
                    }
                    list.addElement(row);
                }
                rows = new Record[list.size()];
                list.copyInto(rows);
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            rows = null;
            rank = 0;
        }
        records = rows;
        playerRank = rank;
    }

    // Hands the presses made since the last call to keyPresses, so each update step sees a press once.
    public static synchronized void updateKeys() {
        for(int i = 0; i < keyPresses.length; i++) {
            keyPresses[i] = newPresses[i];
            newPresses[i] = 0;
        }
    }

    // The ms since lastTime; lastTime moves on to now.
    public static long elapsedTime() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTime;
        lastTime = now;
        return elapsed;
    }

    private static int keyIndex(int keyCode) {
        if(keyCode >= '0' && keyCode <= '9') {
            return keyCode - '0' + 7;
        }
        if(keyCode == -8) {
            return 19;
        }
        return keyCode < 0 && keyCode >= -7 ? -keyCode - 1 : -1;
    }

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        synchronized(GameCanvas.class) {
            if(textInput && keyCode > 0) {
                inputText.append((char)keyCode);
            } else if(index >= 0) {
                newPresses[index]++;
                keyStates[index] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if(index >= 0) {
            keyStates[index] = false;
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        ScreenPanel panel = screen;
        if(panel != null) {
            panel.paint(g);
        }
    }

    // Soft-key labels on the bottom row: 1 "OK" at the left, 4 "Back" and 8 "Delete" at the right.
    public void drawHint(Graphics g, int hint) {
        if(hint < 0) {
            return;
        }
        int y = 128 - (font.lineHeight + 3);
        if((hint & 1) != 0) {
            font.drawString(g, strings[32], 2, y, Graphics.TOP | Graphics.LEFT);
        }
        if((hint & 4) != 0) {
            font.drawString(g, strings[3], 126, y, Graphics.RIGHT | Graphics.TOP);
        }
        if((hint & 8) != 0) {
            font.drawString(g, strings[4], 126, y, Graphics.RIGHT | Graphics.TOP);
        }
    }
}
