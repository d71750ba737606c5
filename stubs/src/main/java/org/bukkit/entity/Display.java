/* Stand-in for the Bukkit API, written for SKCrates: an entity that only shows something. */
package org.bukkit.entity;

/** A display entity. */
public interface Display extends Entity {

    void setBillboard(Billboard billboard);

    /** How a display turns towards the viewer. */
    enum Billboard {
        CENTER
    }
}
