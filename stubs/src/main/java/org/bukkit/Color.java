/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: colours. */
package org.bukkit;

/** An immutable colour with alpha, red, green and blue, each 0 to 255. */
public final class Color {

    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        for (int part : new int[] {alpha, red, green, blue}) {
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("Colour part out of 0..255: " + part);
            }
        }
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** Opaque colour from {@code 0xRRGGBB}; anything above 24 bits is refused. */
    public static Color fromRGB(int rgb) {
        if ((rgb >>> 24) != 0) {
            throw new IllegalArgumentException("Not an RGB value: " + Integer.toHexString(rgb));
        }
        return new Color(255, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public int asRGB() {
        return red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color that && alpha == that.alpha && asRGB() == that.asRGB();
    }

    @Override
    public int hashCode() {
        return alpha << 24 | asRGB();
    }

    @Override
    public String toString() {
        return String.format("Color[#%02X%06X]", alpha, asRGB());
    }
}
