/*
 * Gives the system-face, plain-style MIDP font for a size index from 0 to 2 and measures height
 * and text width in it, so drawing and layout agree on one font per index.
 */
import javax.microedition.lcdui.Font;

/**
 * Fonts by the browser's size index (0 small, 1 medium, 2 large), system face, plain style.
 */
public final class FontUtil {

    /** Font sizes by size index */
    private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

    /** The font for the given size index. */
    public static Font getFont(int size) {
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException from SIZES, so callers
        // must keep fontSize in that range.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SIZES[size]);
    }

    /** Height in pixels of the font for the given size index. */
    public static int getFontHeight(int size) {
        return getFont(size).getHeight();
    }

    /** Width in pixels of the text in the font for the given size index. */
    public static int stringWidth(int size, String text) {
        return getFont(size).stringWidth(text);
    }
}
