/*
 * Shows one modal panel on a 128 by 128 canvas (framed or full-screen text, a high-score list, an
 * image with scrolling text, a fading game-over picture, a three-option menu or a name prompt) and
 * blocks the caller until the player leaves it. The static entry points build a panel, install it
 * as canvas.screen and call runLoop, which runs update in fixed 30 ms steps and asks the canvas to
 * repaint. Update advances timers and auto-scroll, and once finished is set it reads the shared
 * GameCanvas key counters to move the cursor, scroll or stop. Handlers stop the loop by clearing
 * running and leave a code in result, which the entry point returns after clearing canvas.screen.
 * screenType picks layout and drawing, while variant picks which keys end the panel and with what
 * result.
 */
package game.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.screen.playw.alexa.GameMIDlet;

public final class ScreenPanel {
    /**
     * Hint code passed to canvas.drawHint; it is stored truncated to a byte, and on variant 4 it
     * is rewritten every step from the input length.
     */
    public int hint;
    public char[] title;
    public char[] text;
    /**
     * Wrapped text from renderer.wrapLines; its length is the line count used for content height
     * and the scroll limit.
     */
    public short[][] lines;

    // what to display...
    public int variant;
    /**
     * Read with variant, which selects key behaviour and result codes in the handlers and, in
     * paint, whether text scrolls, gets an input box, or hides the hint (variant 2).
     */
    public int screenType;// 1 - records, 3 - full-screen text, 4 - image with scrolling text, 5 - game over, 6 - menu, others - framed text
    public BitmapFont textRenderer;
    public GameCanvas canvas;

    public boolean finished;  // set once the panel accepts key input
    /**
     * Time the panel opened; type 5 measures its 2000 ms fade from it.
     */
    public long startTime;

    /**
     * Pixel layout set by the constructor; for types 0, 1, 2 and 4 the box is 100 by 81 at y 30,
     * text starts at x 23 and y 40 with width 80, and inputY is 30 + 81/2 = 70.
     */
    public int boxWidth, boxHeight, boxTop, inputY;
    public int textWidth, textX, textHeight, textY;

    /**
     * Index of the highlighted menu option, kept in 0..optionCount-1 by handleMenuKeys.
     */
    private int cursor;
    private byte optionCount;
    /**
     * Indices into canvas.strings for the menu labels, in display order.
     */
    private int[] optionIndices;

    public int scrollDir;  // in which direction text is being scrolled
    public boolean scrollable;  // whether text is scrollable
    /**
     * Scroll offset in pixels; for text it is split by the line pitch into a starting line and a
     * sub-line shift.
     */
    public int scrollPos;
    public int visibleLines;  // number of visible text lines
    /**
     * Scroll limit in pixels, used only by the records screen.
     */
    public int maxScroll;
    /**
     * Picture drawn by types 4 and 5; set only through runWithImage.
     */
    public Image image;
    /**
     * Code returned by run and runWithImage when the loop stops; it stays 0 unless a handler sets
     * it.
     */
    public int result;
    /**
     * Alpha used to build the overlay on the game-over image, lowered from 255 toward 0 during the
     * first 2000 ms.
     */
    public int fadeAlpha;

    /**
     * Loop flag for runLoop; each handler that ends the panel clears it.
     */
    private boolean running;

    //Create controller object
    private ScreenPanel(int variant, int screenType, char[] text, char[] title, BitmapFont renderer, GameCanvas canvas, int hint) {
        // Defaults are set before the parameters, so text and title are replaced right after. The
        // first switch then lays out the box per screen type, and type 6 returns early because the
        // menu needs no text layout.
        this.result=0;

        this.title = "".toCharArray();
        this.text = "".toCharArray();
        this.boxWidth = 88;
        this.boxHeight = 0;
        this.boxTop = 0;
        this.textWidth = 0;
        this.textX = 0;
        this.textHeight = 0;
        this.textY = 0;
        this.inputY = 0;
        // Three menu entries; optionCount follows the array, so the cursor wrap and the
        // sound-toggle check on option 1 both depend on this length.
        this.optionIndices = new int[]{30, 17, 31};
        this.optionCount = (byte)this.optionIndices.length;
        this.scrollDir = -1;  // in which direction text is being scrolled
        this.scrollable = false;  // whether text is scrollable
        this.scrollPos = 0;
        this.visibleLines = 0;
        this.maxScroll = 0;
        this.variant = variant;
        this.screenType = screenType;
        this.text = text;
        this.title = title;
        this.hint = (byte)hint;
        this.textRenderer = renderer;
        this.canvas = canvas;
        switch(screenType) {
            case 0:
            case 1:
            case 2:
            case 4:
                this.boxHeight = 81;
                this.boxWidth = 100;
                this.boxTop = 30;
                this.textX = 23;
                this.textY = this.boxTop + 10;
                this.textWidth = this.boxWidth - 20;
                // The input box row sits at the vertical middle of the body box.
                this.inputY = this.boxTop + (this.boxHeight >> 1);
                break;
            case 3:
                this.lines = renderer.wrapLines(text, this.textWidth);
                // Full-screen text uses the whole display with no frame offsets.
                this.boxHeight = 128;
                this.boxTop = 0;
                this.textX = 0;
                this.textY = 0;
                this.textWidth = 128;
                break;
            case 6:
                this.finished = true;
                this.scrollable = false;
                return;
        }

        // Ten pixels of padding above and below, so framed text gets 81 - 20 = 61 px of height.
        this.textHeight = this.boxHeight - 20;

        int contentHeight = 0;
        // Types 4 and 5 start with keys disabled: type 5 until its 2000 ms fade ends, and type 4
        // until auto-scroll reaches the end. Every other type accepts keys at once.
        if(screenType == 5) {
            this.finished = false;
            startTime = System.currentTimeMillis();
        } else if(screenType == 4) {
            this.finished = false;
            startTime = System.currentTimeMillis();
        } else {
            this.finished = true;
        }

        // A records title pushes the text down 2 px and takes those 2 px from its height.
        if(title != null && screenType == 1) {
            this.textY = textY + 2;
            this.textHeight -= 2;
        }

        if(text!=null) {
            this.lines = renderer.wrapLines(text, this.textWidth);
        }

        switch(screenType) {
            case 1:
                // Without records the panel says so and doesn't scroll.
                if(canvas.records == null) {
                    break;
                }
                // Each record row is 24 px with 2 px between rows, and maxScroll subtracts the 81
                // px body. For example, 5 records give 120 + 8 = 128 px and a limit of 47, raised
                // by 24 to 71 when canvas.playerRank exceeds the record count.
                contentHeight = canvas.records.length * 24 + (canvas.records.length - 1) * 2;
                this.maxScroll = canvas.records.length * 24 + (canvas.records.length - 1) * 2 - 81;
                if(canvas.playerRank > canvas.records.length) {
                    this.maxScroll += 24;
                }

                // Records count as scrollable when the limit exceeds the 81 px box; the
                // content-height test below can also set it.
                if(this.maxScroll > this.boxHeight) {
                    this.scrollable = true;
                } else {
                    this.scrollable = false;
                }
                break;
            default:
                // Text height is the line count times the line height plus the spacing between
                // lines; 7 lines of height 8 with spacing 2 give 56 + 12 = 68 px.
                contentHeight = this.lines.length *renderer.lineHeight + renderer.lineSpacing * (this.lines.length - 1);
                break;
        }
        // No direction is active at start, so nothing moves until a scroll key is pressed or type
        // 4 auto-scrolls.
        this.scrollDir = -1;
        if(contentHeight > this.textHeight) {
            this.scrollable = true;
        }

        // Visible lines is the whole number of line pitches that fit, and the leftover height is
        // halved to centre the block. With 61 px and a pitch of 9, 6 lines fit and textY moves
        // down 30 - 27 = 3 px, plus the spacing when scrollable.
        this.visibleLines = this.textHeight / (renderer.lineHeight + renderer.lineSpacing);
        if(this.scrollable) {
            this.textY += (this.textHeight >> 1) - (this.visibleLines * (renderer.lineHeight + renderer.lineSpacing) >> 1) + renderer.lineSpacing;
        } else {
            this.textY += (this.textHeight >> 1) - (this.visibleLines * (renderer.lineHeight + renderer.lineSpacing) >> 1);
        }

    }

    /**
     * Outlines the title bar at 13,16, a small rectangle under it and the 100 by 81 body box at
     * 13,30, all in the frame colour used across the panel.
     */
    private static void drawFrame(Graphics g) {
        g.setColor(-12990985);
        g.drawRect(13, 16, 100, 9);
        g.drawRect(0x25, 0x19, 52, 5);
        g.drawRect(13, 30, 100, 0x51);
    }

    /**
     * Selection bar: a 9 px high box at x, plus horizontal lines at mid-height y + 4 running from
     * x 14 to its left edge and from its right edge to x 112.
     */
    private static void drawBar(Graphics g, int x, int y, int width) {
        g.setColor(-12990985);
        g.drawRect(x, y, width, 9);
        g.drawLine(14, y + 4, x, y + 4);
        g.drawLine(x + width, y + 4, 112, y + 4);
    }

    /**
     * Clears to black and draws the framed menu, with options every 12 px from y 41. The selected
     * option gets a bar raised by barOffset so its text sits centred in the 9 px height; with a 5
     * px line height the offset is (9 - 5) >> 1 = 2.
     */
    private final void drawMenu(Graphics g) {
        int y = 41;
        int barOffset = 9 - this.canvas.font.lineHeight >> 1;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        drawFrame(g);
        if(this.title != null && this.title.length > 0) {
            this.textRenderer.drawText(g, this.title, 13, 16, 100, 9, Graphics.HCENTER | Graphics.VCENTER);
        }
        String soundLabel;
        if(GameMIDlet.soundEnabled) {
            soundLabel = this.canvas.strings[19];
        } else {
            soundLabel = this.canvas.strings[20];
        }

        for(int option = 0; option < this.optionCount; ++option) {
            if(option == this.cursor) {
                drawBar(g, 23, y - barOffset, 78);
            }

            g.setClip(0, 0, 128, 128);
            // Only the second of three entries gets the sound state label appended, matching the
            // toggle in handleMenuKeys.
            if(this.optionCount == 3 && option == 1) {
                this.textRenderer.drawString(g, this.canvas.strings[this.optionIndices[option]] + " " + soundLabel, 64, y, Graphics.HCENTER | Graphics.TOP);
            } else {
                this.textRenderer.drawString(g, this.canvas.strings[this.optionIndices[option]], 64, y, Graphics.HCENTER | Graphics.TOP);
            }

            y += 12;
        }

        g.setClip(0, 0, 128, 128);
        // Footer label from canvas.strings[32] sits 3 px above the bottom edge, as on the image
        // and game-over screens.
        this.canvas.font.drawString(g, this.canvas.strings[32], 2, 128 - (this.canvas.font.lineHeight + 3), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws by screenType. Type 1 and the default framed layout end with scroll arrows and the
     * hint; types 3, 4 and 5 clear to black first; type 6 draws the menu.
     */
    public final void paint(Graphics g) {
        switch(screenType) {
            case 1:
                drawRecords(g);
                return;

            default:
                g.setClip(0, 0, 128, 128);
                drawFrame(g);
                if(title!=null && title.length > 0) {
                    textRenderer.drawText(g, title, 13, 16, 100, 9, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Text is clipped to the 100 by 81 body, so scrolled lines do not spill onto the
                // frame.
                g.setClip(13, 30, 100, 81);

                switch(this.variant) {
                    case 4:
                        this.textRenderer.drawText(g, this.text, this.textX, this.textY, this.textWidth, this.textHeight, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case 0:
                    case 1:
                    case 2:
                        if(this.scrollable) {
                            this.textRenderer.drawLines(g, this.text, this.lines, this.textX, this.textY - this.scrollPos % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.textWidth, Graphics.HCENTER, this.scrollPos / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.visibleLines);

                        } else {
                            this.textRenderer.drawText(g, this.text, this.textX, this.textY, this.textWidth, this.textHeight, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                }

                g.setClip(0, 0, 128, 128);
                switch(this.variant) {
                    case 4:
                        // Variant 4 draws the shared input buffer in a 15 px box at inputY, so
                        // typed text appears while the panel runs.
                        g.drawRect(13, this.inputY, 100, 15);
                        this.textRenderer.drawStringInBox(g, GameCanvas.inputText.toString(), 4, this.inputY, 120, 16, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                }

                if(this.scrollable) {
                    ScreenPanel.drawScrollArrows(g, -13925469);
                }

                // Variant 2 draws no hint.
                if(this.variant != 2) {
                    this.canvas.drawHint(g, this.hint);
                }
                return;
            // Game over screen
            case 5:
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // (128 - height) >> 1 centres the image vertically; a 64 px image lands at y 32.
                g.drawImage(image, 0, 128 - image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                // An overlay from Utils.fadeImage, sized to the image and built from fadeAlpha, is
                // drawn at the same position on every frame.
                g.drawImage(Utils.fadeImage(128, image.getHeight(), fadeAlpha, 0), 0, 128 - image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                this.canvas.font.drawStringInBox(g, "GAME OVER", 0, 0, 128, 128, Graphics.HCENTER | Graphics.VCENTER);
                this.canvas.font.drawString(g, canvas.strings[32], 2, 128 - (this.canvas.font.lineHeight + 3), Graphics.TOP | Graphics.LEFT);
                return;

            case 4:
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(image, 0, 128 - image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                // Text scrolls over the image with the same line and pixel split as the framed
                // text, but 5 px narrower.
                this.textRenderer.drawLines(g, this.text, this.lines, this.textX, this.textY - this.scrollPos % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.textWidth - 5, Graphics.HCENTER, this.scrollPos / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.visibleLines);
                this.canvas.font.drawString(g, canvas.strings[32], 2, 128 - (this.canvas.font.lineHeight + 3), Graphics.TOP | Graphics.LEFT);
                return;

            case 3:
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                if(this.title != null && this.title.length > 0) {
                    this.textRenderer.drawText(g, this.title, 13, 16, 100, 9, Graphics.HCENTER | Graphics.VCENTER);
                }

                // Clips to the text area instead of the framed body, since this type has no frame.
                g.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
                switch(this.variant) {
                    case 4:
                        this.textRenderer.drawText(g, this.text, this.textX, this.textY, this.textWidth, this.textHeight, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 0:
                    case 1:
                    case 2:
                        if(this.scrollable) {
                            this.textRenderer.drawLines(g, this.text, this.lines, this.textX, this.textY - this.scrollPos % (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.textWidth - 5, Graphics.HCENTER, this.scrollPos / (this.textRenderer.lineHeight + this.textRenderer.lineSpacing), this.visibleLines);
                        } else {
                            this.textRenderer.drawText(g, this.text, this.textX, this.textY, this.textWidth, this.textHeight, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                }

                g.setClip(0, 0, 128, 128);
                switch(this.variant) {
                    case 4:
                        g.drawRect(13, this.inputY, 100, 15);
                        this.textRenderer.drawStringInBox(g, GameCanvas.inputText.toString(), 4, this.inputY, 120, 16, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                }

                if(this.scrollable) {
                    ScreenPanel.drawScrollArrows(g, -13925469);
                }

                if(this.variant != 2) {
                    this.canvas.drawHint(g, this.hint);
                }
                return;

            case 6:
                drawMenu(g);
                return;
        }
    }

    /**
     * Draws two 5-row triangles near the bottom, where row k is 9 - 2k wide. The left one narrows
     * from y 121 up to its tip at 117, so it points up. The right one, 11 px further right, runs
     * from y 116 down to 120 and points down. For k = 0 the rows span x 54 to 63 and 65 to 74.
     */
    public static final void drawScrollArrows(Graphics gr, int color) {
        gr.setColor(color);
        gr.setClip(0, 0, 128, 128);
        int x, y;
        for (int k = 0; k < 5; k++) {
            int w=9-2*k;
            x = (128 - (w + 2)) >> 1;
            x-=4;
            y = 116 - k;
            gr.drawLine(x, y + 5, x+w, y + 5);
            y = 116 + k;
            gr.drawLine(x+11, y, x+w+11, y);
        }
    }

    /**
     * Lists the records in 24 px rows placed 26 px apart, each showing rank, name, player id and
     * score.
     */
    private void drawRecords(Graphics g) {
        g.setClip(0, 0, 128, 128);
        // Draw frame
        drawFrame(g);
        if(title != null && title.length > 0) {
            textRenderer.drawText(g, title, 13, 16, 100, 9, Graphics.HCENTER | Graphics.VCENTER);
        }

        int rank=0;
        if(canvas.records==null) {
            canvas.font.drawStringInBox(g, "NO RECORDS", 0, 0, 128, 128, Graphics.HCENTER | Graphics.VCENTER);
        } else {

            // Rows start at the body top and move up as scrollPos grows, clipped to the 81 px
            // body.
            int y = 30 - scrollPos;
            g.setClip(13, 30, 100, 81);
            for(int p=0;p<canvas.records.length;p++) {
                g.setColor(-12990985);
                g.drawRect(13, y, 100, 24);
                // A gap in ranks inserts a 24 px ". . ." row first. As rank starts at 0, a first
                // rank above 1 also gets one.
                if(canvas.records[p].rank>rank+1) {
                    canvas.font.drawStringInBox(g, ". . .", 13, y, 100, 24, Graphics.HCENTER | Graphics.VCENTER);
                    y+=24;
                }
                rank=canvas.records[p].rank;
                String name=canvas.records[p].name;
                String imei=canvas.records[p].playerId;
                long score=canvas.records[p].score;
                // Highlight the player's own record
                if(GameMIDlet.playerId.equals(imei)) {
                    g.setColor(-15376720);
                    g.fillRect(0, y, 128, 24);
                }
                canvas.font.drawStringInBox(g, Integer.toString(rank), 16, y + 3, 21, 8, Graphics.HCENTER | Graphics.VCENTER);
                canvas.font.drawStringInBox(g, name, 48, y + 3, 13, 8, Graphics.HCENTER | Graphics.VCENTER);
                // The id is drawn with character spacing 0 to fit its 43 px box, and the saved
                // spacing is restored right after because the font is shared with other drawing.
                byte spacing=canvas.font.charSpacing;
                canvas.font.charSpacing = 0;
                canvas.font.drawStringInBox(g, imei, 42, y + 14, 43, 8, Graphics.HCENTER | Graphics.VCENTER);
                canvas.font.charSpacing = spacing;
                // The score is right-aligned at x = 111.
                canvas.font.drawString(g, "" + score, 111, y + 3, Graphics.RIGHT | Graphics.TOP);
                // A 24 px row plus a 2 px gap, matching the height used for maxScroll.
                y += 26;
            }
        }
        if(scrollable) {
            ScreenPanel.drawScrollArrows(g, -13925469);
        }

        if(this.variant != 2) {
            this.canvas.drawHint(g, this.hint);
        }

    }


    /**
     * Builds a panel, installs it as canvas.screen and blocks in runLoop until a handler clears
     * running. The result is read before canvas.screen is cleared and Utils.cleanup runs.
     */
    public static final int run(int variant, int screenType, char[] text, char[] title, BitmapFont renderer, GameCanvas canvas, int hint) {
        canvas.screen = new ScreenPanel(variant, screenType, text, title, renderer, canvas, hint);
        canvas.screen.runLoop();
        int result = canvas.screen.result;
        canvas.screen = null;
        Utils.cleanup();
        return result;
    }

    /**
     * Same as run, but sets image before the loop; types 4 and 5 need it because paint draws it.
     */
    public static final int runWithImage(int variant, int screenType, char[] text, char[] title, BitmapFont renderer, GameCanvas canvas, int hint, Image image) {
        canvas.screen = new ScreenPanel(variant, screenType, text, title, renderer, canvas, hint);
        canvas.screen.image = image;
        canvas.screen.runLoop();
        int result = canvas.screen.result;
        canvas.screen = null;
        Utils.cleanup();
        return result;
    }

    /**
     * Runs a name prompt as variant 4 on screen type 2 with hint 4, with GameCanvas.textInput
     * raised for its duration. The buffer is emptied first so an earlier entry does not show. The
     * return value is the buffer contents when the loop ends, which are empty if the player
     * deleted past the start.
     */
    public static final String enterName(char[] text, char[] title, BitmapFont renderer, GameCanvas canvas) {
        GameCanvas.textInput = true;
        if(GameCanvas.inputText.length() > 0) {
            GameCanvas.inputText.delete(0, GameCanvas.inputText.length());
        }

        canvas.screen = new ScreenPanel(4, 2, text, title, renderer, canvas, 4);
        canvas.screen.runLoop();
        GameCanvas.textInput = false;
        canvas.screen = null;
        Utils.cleanup();
        return GameCanvas.inputText.toString();
    }

    /**
     * Shows a message without a loop: one synchronous repaint, then the calling thread waits on
     * worker.join. No keys are read, and the panel stays as painted until the worker ends; an
     * InterruptedException from join propagates to the caller.
     */
    public static void showAndWait(char[] text, BitmapFont renderer, Thread worker, GameCanvas canvas) throws Exception {
        canvas.screen = new ScreenPanel(2, 0, text, "".toCharArray(), renderer, canvas, -1);
        canvas.repaint();
        canvas.serviceRepaints();
        worker.join();
        canvas.screen = null;
        System.gc();
    }

    /**
     * One 30 ms step: advances the type timers, refreshes the variant 4 hint, handles keys once
     * finished is set, then continues any held scroll.
     */
    private void update() {
        switch(screenType) {
            case 4:
                // Type 4 scrolls one pixel per step on its own; scrollDown sets finished at the
                // end, which opens key handling.
                scrollDown();
                break;
            case 5:
                long duration;


                // After 2000 ms the fade stops and keys are enabled; before that, the alpha comes
                // from Utils.interpolate between 255 and 0 over 2000 ms.
                if((duration=System.currentTimeMillis()-startTime)>2000) {
                    finished=true;
                } else {
                    fadeAlpha=Utils.interpolate(255,0,duration,2000);
                }
                break;
        }
        switch(variant) {
            case 4:
                // The hint tracks the name length: 4 when empty, 8 under three characters, 9 from
                // three on. Only 9 has the low bit set, which handleKeys checks before accepting
                // the name.
                if(GameCanvas.inputText.length() == 0) {
                    hint = 4;
                } else if(GameCanvas.inputText.length() < 3) {
                    hint = 8;
                } else if(GameCanvas.inputText.length() >= 3) {
                    hint = 9;
                }
        }

        if(finished) {
            switch(screenType) {
                case 6:
                    handleMenuKeys();
                    break;
                default:
                    handleKeys();
            }
        }

        // A held scroll key keeps moving the text one pixel per step. On the step of the press,
        // handleKeys also moves once, so that step moves two.
        if(scrollable) {
            if(scrollDir == 1) {
                scrollUp();
            } else if(scrollDir == 2) {
                scrollDown();
            }
        }
    }

    /**
     * Up keys (0, 9) move the cursor up and stop at 0. Otherwise down keys (1, 15) move it down
     * and wrap, so from the last of 3 options it returns to 0. Up wins when both are pressed.
     */
    private final void handleMenuKeys() {
        if(GameCanvas.keyPresses[0]<=0 && GameCanvas.keyPresses[9]<=0) {
            if(GameCanvas.keyPresses[1]>0 || GameCanvas.keyPresses[15]>0) {
                cursor=(cursor+1)%optionCount;
            }
        } else {
            cursor--;
            if(cursor < 0) {
                cursor = 0;
            }
        }

        // Confirm (5, 4 or 12): variant 0 leaves with result 0 and variant 1 with 1. Variant 5
        // either toggles sound on option 1 of 3 and stays open, or returns the cursor index.
        if(GameCanvas.keyPresses[5]>0 || GameCanvas.keyPresses[4]>0 || GameCanvas.keyPresses[12]>0) {
            switch(variant) {
                case 0:
                    running=false;
                    break;
                case 1:
                    result = 1;
                    running=false;
                    break;
                case 5:
                    if(optionCount == 3 && cursor == 1) {
                        // The flag and the sound manager are kept in step, and the menu music
                        // starts or stops at once.
                        GameMIDlet.soundEnabled = !GameMIDlet.soundEnabled;
                        SoundManager.getInstance().enabled = GameMIDlet.soundEnabled;
                        if (GameMIDlet.soundEnabled) {
                            SoundManager.getInstance().play(GameCanvas.menuMusic);
                        }
                        else {
                            SoundManager.getInstance().stop();
                        }
                    } else {
                        result = cursor;
                        running = false;
                    }
                    break;
            }
        }

        // Key 6 leaves the menu: variant 1 returns 2, and variants 0 and 5 return 0.
        if(GameCanvas.keyPresses[6]>0) {
            switch(this.variant) {
                case 0:
                    this.running=false;
                    break;
                case 1:
                    this.result = 2;
                    this.running=false;
                    break;
                case 5:
                    this.result = 0;
                    this.running=false;
                    break;
            }
        }
    }

    /**
     * Key handling for every type except the menu; it reads keyPresses for new presses and
     * keyStates for held keys.
     */
    private void handleKeys() {
        // Releasing all four scroll keys clears the direction, so scrolling continues only while
        // one is held.
        if(scrollable && GameCanvas.keyStates[0]==false
                && GameCanvas.keyStates[9]==false
                && GameCanvas.keyStates[1]==false
                && GameCanvas.keyStates[15]==false ) {
            scrollDir=-1;
        }

        // A press sets the direction and takes one step now; up keys take priority over down keys.
        if(scrollable && (GameCanvas.keyPresses[0]>0
                       || GameCanvas.keyPresses[9]>0 ) ) {
            scrollDir=1;
            scrollUp();
        } else if(scrollable && (GameCanvas.keyPresses[1]>0
                              || GameCanvas.keyPresses[15]>0 ) ) {
            scrollDir=2;
            scrollDown();
        }

        // Confirm: variants 0 and 1 leave with result 1. Variant 4 leaves only when hint is odd,
        // that is 9, so a name needs three characters.
        if(GameCanvas.keyPresses[5]>0 || GameCanvas.keyPresses[4]>0 || GameCanvas.keyPresses[12]>0) {
            switch(this.variant) {
                case 0:
                    this.result = 1;
                    this.running = false;
                    break;
                case 1:
                    this.result = 1;
                    this.running = false;
                    break;
                case 4:
                    if((hint & 1)==1) {
                        this.running = false;
                    }
                    break;
            }
        }

        // Key 6 returns 2 on variant 1 and deletes a character on variant 4.
        if(GameCanvas.keyPresses[6]>0) {
            switch(this.variant) {
                case 1:
                    this.result = 2;
                    this.running = false;
                    break;
                case 4:
                    deleteChar();
                    break;
            }
        }
        // Each counted key-19 press deletes one character, and the counter is drained so no press
        // is seen twice.
        while(GameCanvas.keyPresses[19]>0) {
            deleteChar();
            GameCanvas.keyPresses[19]--;
        }
    }

    /**
     * Removes the last character. On an empty buffer it ends the loop instead, so deleting past
     * the start leaves the prompt.
     */
    private void deleteChar() {
        if(GameCanvas.inputText.length() > 0) {
            GameCanvas.inputText.deleteCharAt(GameCanvas.inputText.length()-1);
        } else {
            running = false;
        }
    }

    private void scrollDown() {
        scrollPos++;
        switch(screenType) {
            case 1:
                // Records stop at maxScroll; text uses the line-based limit below.
                if(scrollPos>=maxScroll) {
                    scrollPos=maxScroll;
                }
                break;
            default:
                // The scroll limit is (line count - visible lines) * line pitch. For example, 10
                // lines with 6 visible and a pitch of 10 gives 40, and fewer lines than fit give 0.
                // Reaching it sets finished, which is what enables keys on type 4.
                if(scrollPos>=Math.max(lines.length-visibleLines, 0) *
                        (textRenderer.lineHeight + textRenderer.lineSpacing)) {
                    scrollPos=Math.max(lines.length-visibleLines, 0)
                            *(textRenderer.lineHeight + textRenderer.lineSpacing);
                    finished=true;
                }
        }
    }

    /**
     * Scrolling up stops at 0 and never changes finished.
     */
    private void scrollUp() {
        scrollPos--;
        if(scrollPos<0) {
            scrollPos=0;
        }
    }

    /**
     * Fixed-step loop: elapsed time is added to an accumulator, and one step runs per full 30 ms
     * while running, with the rest carried over. With 75 ms, steps run at 75 and 45 and 15 ms
     * remain; since the test is strict, 60 ms yields one step and leaves 30.
     */
    private void runLoop() {
        GameCanvas.lastTime= System.currentTimeMillis();
        GameCanvas.timeAccumulator = 0;
        for(running = true; running; ) {
            GameCanvas.needsRepaint = false;
            // fixed 30 ms update steps
            for(GameCanvas.timeAccumulator += GameCanvas.elapsedTime(); GameCanvas.timeAccumulator > 30 && running; GameCanvas.timeAccumulator -= 30) {
                GameCanvas.updateKeys();
                GameCanvas.needsRepaint = true;
                update();
            }

            // Repaints only when at least one step ran, and waits for the paint to finish before
            // sleeping 5 ms.
            if(GameCanvas.needsRepaint) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
