/*
 * Loads a bitmap font from a resource and draws strings with it using only Graphics.drawLine.
 * loadFont unpacks a nibble-packed stream into three parallel per-glyph arrays: character codes,
 * horizontal runs and vertical runs. drawText then finds each character by binary search over the
 * codes and strokes that glyph's runs at an advancing pen position. loadFont has to succeed before
 * drawText can draw anything; until then every character is logged as missing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class BitmapFont
{
    /**
     * Must be in ascending order, because findGlyph binary-searches it; index i here matches index
     * i of glyphLines and glyphDots.
     */
    char[] glyphCodes;
    /**
     * Per glyph, triples of x, y, length, each 0–15; drawGlyph draws each triple as a horizontal
     * run.
     */
    byte[][] glyphLines;
    /**
     * Per glyph, triples of x, y, height, each 0–15; drawGlyph draws each triple as a vertical
     * run.
     */
    byte[][] glyphDots;
    /**
     * Nibble reader state: bitPhase 1 means the low nibble of bitBuffer has not been returned yet.
     */
    private int bitBuffer;
    private int bitPhase;
    
    public BitmapFont() {
        this.bitBuffer   = 0;
        this.bitPhase = 0;
    }
    
    private void clearGlyphs() {
        this.glyphCodes   = null;
        this.glyphLines = null;
        this.glyphDots = null;
        System.gc();
    }
    
    private static void log(final String message) {
        System.out.println(message);
    }
    
    /**
     * Returns the high nibble first, then the low nibble of the same byte, so byte 0xA7 yields 10
     * and then 7.
     */
    private byte readNibble(final InputStream inputStream) throws IOException {
        if (this.bitPhase == 0) {
            this.bitBuffer = inputStream.read();
            this.bitPhase  = 1;
            return (byte)((this.bitBuffer & 0xF0) >> 4);
        }
        this.bitPhase = 0;
        return (byte)(this.bitBuffer & 0xF);
    }
    
    public final boolean loadFont(final String s) {
        this.clearGlyphs();
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
        if (resourceAsStream == null) {
            return false;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Layout: a big-endian glyph count, then per glyph a char code, a run count and a dot
            // count (two nibbles each, so at most 255), then three nibbles per run and per dot.
            final short shortValue = dataInputStream.readShort();
            this.glyphCodes  = new char[shortValue];
            this.glyphLines  = new byte[shortValue][];
            this.glyphDots   = new byte[shortValue][];
            for (int i = 0; i < shortValue; ++i) {
                this.glyphCodes[i] = dataInputStream.readChar();
                // Two nibbles form one count, for example 0x1 and 0x2 give 18 runs, which need 54
                // bytes.
                final int n = (this.readNibble(dataInputStream) << 4) + this.readNibble(dataInputStream);
                this.glyphLines[i] = new byte[3 * n];
                final int n2 = (this.readNibble(dataInputStream) << 4) + this.readNibble(dataInputStream);
                this.glyphDots[i] = new byte[3 * n2];
                for (int j = 0; j < n; ++j) {
                    this.glyphLines[i][j * 3]     = this.readNibble(dataInputStream);
                    this.glyphLines[i][j * 3 + 1] = this.readNibble(dataInputStream);
                    this.glyphLines[i][j * 3 + 2] = this.readNibble(dataInputStream);
                }
                for (int k = 0; k < n2; ++k) {
                    this.glyphDots[i][k * 3]     = this.readNibble(dataInputStream);
                    this.glyphDots[i][k * 3 + 1] = this.readNibble(dataInputStream);
                    this.glyphDots[i][k * 3 + 2] = this.readNibble(dataInputStream);
                }
                // Each glyph record ends on a byte boundary; skip the padding nibble.
                if (this.bitPhase == 1) {
                    this.readNibble(dataInputStream);
                }
            }
            dataInputStream.close();
            return true;
        }
        catch (Exception ex) {
            // Any read or allocation failure ends the load and reports false; the arrays may be
            // left partly filled.
            log("error:" + ex.toString());
            try {
                dataInputStream.close();
            }
            catch (IOException ex2) {}
            return false;
        }
    }
    
    /**
     * Standard binary search over glyphCodes; returns -1 if no font is loaded or the code is
     * absent.
     */
    private int findGlyph(final char c) {
        if (this.glyphCodes == null) {
            return -1;
        }
        int n = 0;
        int n2 = this.glyphCodes.length - 1;
        while (n <= n2) {
            final int n3 = (n + n2) / 2;
            if (this.glyphCodes[n3] == c) {
                return n3;
            }
            if (this.glyphCodes[n3] > c) {
                n2 = n3 - 1;
            }
            else if (this.glyphCodes[n3] < c) {
                n = n3 + 1;
            }
        }
        return -1;
    }
    
    private void drawGlyph(final Graphics graphics, final int n, final int n2, final int n3) {
        for (int i = 0; i < this.glyphLines[n].length; i += 3) {
            final byte b = this.glyphLines[n][i];
            final byte b2 = this.glyphLines[n][i + 1];
            // The end point is start + length - 1, so a length of 1 draws a single pixel; triple
            // (2,5,4) at origin (10,20) draws from (12,25) to (15,25).
            graphics.drawLine(b + n2, b2 + n3, b + n2 + this.glyphLines[n][i + 2] - 1, b2 + n3);
        }
        for (int j = 0; j < this.glyphDots[n].length; j += 3) {
            final byte b3 = this.glyphDots[n][j];
            final byte b4 = this.glyphDots[n][j + 1];
            graphics.drawLine(b3 + n2, b4 + n3, b3 + n2, b4 + n3 + this.glyphDots[n][j + 2] - 1);
        }
    }
    
    /**
     * Draws s with its glyph origins starting at (n, n2); n3 is not used here.
     */
    public final void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        int n4 = 0;
        try {
            for (int length = s.length(), i = 0; i < length; ++i) {
                final char char1 = s.charAt(i);
                final int glyph;
                if ((glyph = this.findGlyph(char1)) != -1) {
                    // The opening double quote and the fullwidth comma and parentheses are drawn 3
                    // pixels left of the pen.
                    if (char1 != '\u201c' && char1 != '\uff08' && char1 != '\uff0c' && char1 != '\uff09') {
                        this.drawGlyph(graphics, glyph, n + n4, n2);
                    }
                    else {
                        this.drawGlyph(graphics, glyph, n + n4 - 3, n2);
                    }
                }
                else {
                    log("cant find" + char1);
                }
                // Characters from '|' upward advance 12 pixels and lower codes advance 6, except
                // the fullwidth comma, the ideographic full stop and the fullwidth parentheses,
                // which advance 6. A missing glyph still advances the pen.
                if (char1 >= '|' && char1 != '\uff0c' && char1 != '\u3002' && char1 != '\uff08' && char1 != '\uff09') {
                    n4 += 12;
                }
                else {
                    n4 += 6;
                }
            }
        }
        catch (Exception ex) {
            log(ex.toString());
        }
    }
}
