import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font drawn from a glyph sheet, and the text layout of the hint boxes and text pages. The font
 * resource holds the characters it draws as a DataInput UTF string, a width byte for each, and then
 * a PNG sheet with the glyphs side by side in that order, each as high as the sheet.
 */
public final class BitmapFont
{
    public int charHeight;
    public int lineSpacing;
    /**
     * Lines that the last layoutText fits into its height, and that height.
     */
    public int visibleLines;
    public int textAreaHeight;

    private GameCanvas canvas;
    private Image sheet;
    private String characters;
    private int[] glyphX;
    private int[] glyphWidth;
    private boolean capitals;
    private int spaceWidth;
    private int glyphTop;
    private int spacing;
    private int lineCharacters;
    private String[] lines = new String[0];

    /**
     * Reads the font resource.
     *
     * @param capitals 1 draws letters as capitals, 0 as they are given
     * @param lineSpacing blank pixel rows between two lines of text
     * @param spaceWidth pixel columns that a space takes
     * @param glyphTop offset of a glyph's first pixel row from the top of the text; a negative
     *            value puts the accent rows above the text, and charHeight leaves them out
     * @param spacing pixels added after every character, negative to draw them closer
     * @param lineCharacters the most characters that layoutText puts on one line
     */
    public BitmapFont(GameCanvas canvas, String resource, byte capitals, byte lineSpacing, byte spaceWidth, byte glyphTop, byte spacing,
            byte lineCharacters) throws Exception
    {
        this.canvas = canvas;
        this.capitals = capitals == 1;
        this.lineSpacing = lineSpacing;
        this.spaceWidth = spaceWidth;
        this.glyphTop = glyphTop;
        this.spacing = spacing;
        this.lineCharacters = lineCharacters;
        DataInputStream in = new DataInputStream(canvas.getClass().getResourceAsStream(resource));
        try
        {
            characters = in.readUTF();
            int count = characters.length();
            glyphX = new int[count];
            glyphWidth = new int[count];
            int x = 0;
            for (int i = 0; i < count; i++)
            {
                glyphX[i] = x;
                glyphWidth[i] = in.readUnsignedByte();
                x += glyphWidth[i];
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0;)
            {
                png.write(buffer, 0, n);
            }
            byte[] data = png.toByteArray();
            sheet = Image.createImage(data, 0, data.length);
        } finally
        {
            in.close();
        }
        charHeight = sheet.getHeight() + glyphTop;
    }

    /**
     * Index of the glyph for c, or -1 when the font has none.
     */
    private final int glyph(char c)
    {
        return characters.indexOf(capitals ? Character.toUpperCase(c) : c);
    }

    /**
     * Width that c takes, spacing included; 0 for a character that the font cannot draw.
     */
    public final int charWidth(char c)
    {
        if (c == ' ')
        {
            return spaceWidth + spacing;
        }
        int i = glyph(c);
        return i < 0 ? 0 : glyphWidth[i] + spacing;
    }

    public final int stringWidth(String text)
    {
        int w = 0;
        for (int i = 0; i < text.length(); i++)
        {
            w += charWidth(text.charAt(i));
        }
        return w;
    }

    /**
     * Draws c with its top left at (x, y) and returns its width.
     */
    public final int drawChar(Graphics g, int x, int y, char c)
    {
        int i = c == ' ' ? -1 : glyph(c);
        if (i >= 0)
        {
            canvas.drawRegion(g, sheet, glyphX[i], 0, glyphWidth[i], sheet.getHeight(), x, y + glyphTop);
        }
        return charWidth(c);
    }

    /**
     * anchor 0 puts the text's left edge at x, 1 its right edge, and 2 its centre.
     */
    public final void drawString(Graphics g, int x, int y, byte anchor, String text)
    {
        if (anchor == 1)
        {
            x -= stringWidth(text);
        } else if (anchor == 2)
        {
            x -= stringWidth(text) >> 1;
        }
        for (int i = 0; i < text.length(); i++)
        {
            x += drawChar(g, x, y, text.charAt(i));
        }
    }

    /**
     * Breaks text into lines at spaces, each no wider than maxWidth, and fits as many lines as
     * maxHeight holds. Returns the highest first line for scrolling, 0 when everything fits.
     */
    public final int layoutText(String text, int maxWidth, int maxHeight)
    {
        Vector found = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf(' ', start);
            if (end < 0)
            {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : new StringBuffer(line).append(' ').append(word).toString();
            if ((line.length() > 0) && ((stringWidth(joined) > maxWidth) || (joined.length() > lineCharacters)))
            {
                found.addElement(line);
                line = word;
            } else
            {
                line = joined;
            }
            start = end + 1;
        }
        if (line.length() > 0)
        {
            found.addElement(line);
        }
        lines = new String[found.size()];
        found.copyInto(lines);
        textAreaHeight = maxHeight;
        visibleLines = Math.min(lines.length, (maxHeight + lineSpacing) / (charHeight + lineSpacing));
        return lines.length - visibleLines;
    }

    /**
     * Draws visibleLines lines from firstLine, centred vertically in textAreaHeight below y, and
     * returns the y of the first line.
     */
    public final int drawText(Graphics g, int firstLine, int x, int y)
    {
        int top = y + (textAreaHeight - (visibleLines * (charHeight + lineSpacing) - lineSpacing) >> 1);
        for (int i = 0; i < visibleLines; i++)
        {
            drawString(g, x, top + i * (charHeight + lineSpacing), (byte) 0, lines[firstLine + i]);
        }
        return top;
    }
}
