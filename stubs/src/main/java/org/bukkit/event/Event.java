/* Stand-in for the Bukkit API, written for SKCrates: the base of every event. */
package org.bukkit.event;

/** Something that happened on the server, handed to the listeners registered for it. */
public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
