/* Stand-in for the Bukkit API, written for SKCrates: an event a listener may cancel. */
package org.bukkit.event;

/** An event whose outcome a listener may cancel. */
public interface Cancellable {

    boolean isCancelled();
}
