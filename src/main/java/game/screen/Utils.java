package game.screen;

import javax.microedition.lcdui.Image;

public final class Utils {

    // Linear from "from" at t = 0 to "to" at t = duration.
    public static int interpolate(int from, int to, long t, long duration) {
        return (int)(from + (to - from) * t / duration);
    }

    public static Image fadeImage(int w, int h, int alpha, int color) {
        int[] rgb = new int[w * h];
        for(int i = 0; i < rgb.length; i++) {
            rgb[i] = (alpha << 24) | (color & 0xFFFFFF);
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Clears the keys, so the key that closed a panel does not reach the next one.
     */
    public static void cleanup() {
        for(int i = 0; i < GameCanvas.keyPresses.length; i++) {
            GameCanvas.keyPresses[i] = 0;
            GameCanvas.keyStates[i] = false;
        }
        System.gc();
    }
}
