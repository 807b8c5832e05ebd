package game.screen;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in white, in the phone's own small font, with charSpacing px added after every
 * character. Anchors are Graphics's; HCENTER, VCENTER and RIGHT move the text.
 */
public final class BitmapFont {
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int lineHeight = font.getHeight();
    public int lineSpacing = 2;
    public byte charSpacing = 1;

    private int width(char[] text, int start, int end) {
        return font.charsWidth(text, start, end - start) + (end - start) * charSpacing;
    }

    /**
     * Breaks text at spaces and '\n' into lines no wider than width, as {start, end} offsets. A
     * word wider than width stands alone on its line.
     */
    public short[][] wrapLines(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int end = -1;  // the end of the last word that fits on the line
        for(int i = 0; i <= text.length; i++) {
            if(i < text.length && text[i] != ' ' && text[i] != '\n') {
                continue;
            }
            if(end >= 0 && width(text, start, i) > width) {
                lines.addElement(new short[]{(short)start, (short)end});
                start = end + 1;
            }
            end = i;
            if(i < text.length ? text[i] == '\n' : start < i) {
                lines.addElement(new short[]{(short)start, (short)i});
                start = i + 1;
                end = -1;
            }
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] lines = wrapLines(text, w);
        if((anchor & Graphics.VCENTER) != 0) {
            y += (h - lines.length * (lineHeight + lineSpacing) + lineSpacing) / 2;
        }
        drawLines(g, text, lines, x, y, w, anchor, 0, lines.length);
    }

    public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int first, int count) {
        for(int i = first; i < first + count && i < lines.length; i++) {
            drawChars(g, text, lines[i][0], lines[i][1], x + offset(w - width(text, lines[i][0], lines[i][1]), anchor), y + (i - first) * (lineHeight + lineSpacing));
        }
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        char[] text = s.toCharArray();
        drawChars(g, text, 0, text.length, x - offset(width(text, 0, text.length), anchor & (Graphics.RIGHT | Graphics.HCENTER)), y);
    }

    public void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        drawString(g, s, x + offset(w, anchor), (anchor & Graphics.VCENTER) != 0 ? y + (h - lineHeight) / 2 : y, anchor);
    }

    // How far a span is moved right in a room of that width: whole for RIGHT, half for HCENTER.
    private static int offset(int room, int anchor) {
        return (anchor & Graphics.RIGHT) != 0 ? room : (anchor & Graphics.HCENTER) != 0 ? room / 2 : 0;
    }

    private void drawChars(Graphics g, char[] text, int start, int end, int x, int y) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        for(int i = start; i < end; i++) {
            g.drawChar(text[i], x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(text[i]) + charSpacing;
        }
    }
}
