/* Stand-in for the Bukkit API, written for SKCrates: a floating text. */
package org.bukkit.entity;

import org.bukkit.Color;

/** A display entity showing text. */
public interface TextDisplay extends Display {

    String getText();

    void setText(String text);

    void setSeeThrough(boolean seeThrough);

    void setShadowed(boolean shadowed);

    void setDefaultBackground(boolean defaultBackground);

    void setBackgroundColor(Color color);

    void setAlignment(TextAlignment alignment);

    /** Alignment of the lines. */
    enum TextAlignment {
        CENTER
    }
}
