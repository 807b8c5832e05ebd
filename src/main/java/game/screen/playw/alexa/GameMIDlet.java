/*
 * Starts the game: takes the player id from the IMEI property when the phone gives one, builds and
 * shows the canvas, then runs the screen flow on a thread of its own. That thread starts the menu
 * music, shows the intro picture with its text, and then loops on the menu. Option 0 fetches the
 * records on a worker thread while a wait panel is up, then shows the table or a no-connection
 * message. Option 2 asks the exit question and ends the MIDlet on answer 1.
 */
package game.screen.playw.alexa;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import game.screen.GameCanvas;
import game.screen.ScreenPanel;
import game.screen.SoundManager;

/**
 * The start: makes the canvas, shows it and runs the flow (intro, then the menu, the records and
 * the exit question) in a thread of its own.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    public static boolean soundEnabled = true;
    public static String playerId = "";

    private GameCanvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after a pause, and this check keeps a second canvas and flow thread
        // from being made.
        if(canvas != null) {
            return;
        }
        String imei = System.getProperty("com.nokia.mid.imei");
        if(imei != null) {
            playerId = imei;
        }
        try {
            canvas = new GameCanvas(this);
        } catch (Exception e) {
            // A strings resource that is missing or unreadable makes the start fail rather than
            // leave a canvas without text.
            throw new MIDletStateChangeException(e.toString());
        }
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.getInstance().stop();
    }

    public void run() {
        String[] strings = canvas.strings;
        char[] title = strings[0].toCharArray();
        try {
            SoundManager.getInstance().enabled = soundEnabled;
            SoundManager.getInstance().play(GameCanvas.menuMusic);
            ScreenPanel.runWithImage(0, 4, strings[1].toCharArray(), null, canvas.font, canvas, -1, Image.createImage("/intro.png"));
            while(true) {
                // Option 1, sound on/off, is handled inside the menu panel.
                int option = ScreenPanel.run(5, 6, null, title, canvas.font, canvas, 0);
                if(option == 0) {
                    Thread worker = new Thread(canvas);
                    worker.start();
                    ScreenPanel.showAndWait(strings[5].toCharArray(), canvas.font, worker, canvas);
                    if(canvas.records != null) {
                        // run sets records to null on any failure, so a non-null table here means
                        // the last fetch worked.
                        ScreenPanel.run(1, 1, null, strings[30].toCharArray(), canvas.font, canvas, 5);
                    } else {
                        ScreenPanel.run(0, 0, strings[6].toCharArray(), title, canvas.font, canvas, 1);
                    }
                } else if(option == 2 && ScreenPanel.run(1, 0, strings[2].toCharArray(), title, canvas.font, canvas, 5) == 1) {
                    destroyApp(true);
                    notifyDestroyed();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
