package app.canvas.util;

import android.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colours as {r, g, b, a} arrays, each 0..255, parsed from the server's CSS colour strings.
 */
public class ColourUtils {
    private static final Pattern RGBA = Pattern.compile(
            "\\s*rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([0-9.]+)\\s*)?\\)\\s*");

    /**
     * Reads "rgba(r,g,b,a)" with a from 0 to 1, "rgb(r,g,b)" and "#rrggbb". Returns null for
     * anything else.
     */
    public static int[] parseColour(String colour) {
        if (colour == null) return null;
        Matcher m = RGBA.matcher(colour);
        if (m.matches()) {
            int alpha = m.group(4) == null ? 255 : Math.round(Float.parseFloat(m.group(4)) * 255);
            return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), alpha};
        }
        if (colour.matches("#[0-9a-fA-F]{6}")) {
            int rgb = Integer.parseInt(colour.substring(1), 16);
            return new int[]{(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, 255};
        }
        return null;
    }

    public static int toColourInt(int[] colour) {
        return Color.argb(colour[3], colour[0], colour[1], colour[2]);
    }
}
