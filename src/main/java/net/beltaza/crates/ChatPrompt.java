/*
 * Holds at most one pending chat question per player, keyed by UUID. ask stores a handler with an
 * expiry time, and the player's next chat message consumes it. An unexpired answer is hidden from
 * chat, matched against the lower-cased cancel words, and passed to the handler on the player's
 * scheduler; a cancel word passes null. Leaving the server or calling forget drops the question
 * unanswered.
 */
package net.beltaza.crates;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.crates.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/** Asks a player a question through chat. */
public final class ChatPrompt implements Listener {

    /**
     * expiresAt is wall-clock milliseconds from System.currentTimeMillis.
     */
    private record Pending(Consumer<String> handler, long expiresAt) {}

    private final Plugin plugin;
    /**
     * A concurrent map, because onChat runs on the asynchronous chat thread while the other
     * methods touch the same entries.
     */
    private final Map<UUID, Pending> waiting = new ConcurrentHashMap<>();
    private List<String> cancelWords = List.of("cancel");
    private long timeoutMillis = 60_000L;

    public ChatPrompt(Plugin plugin) {
        this.plugin = plugin;
    }

    public void configure(List<String> cancelWords, int timeoutSeconds) {
        // An empty list keeps the previous words, so cancelWord always has a first entry. Words
        // are lower-cased so onChat matches case-insensitively.
        if (!cancelWords.isEmpty()) {
            this.cancelWords = cancelWords.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();
        }
        // Floored at five seconds: 2 gives 5000 ms, 30 gives 30000 ms.
        this.timeoutMillis = Math.max(5, timeoutSeconds) * 1000L;
    }

    public String cancelWord() {
        return cancelWords.get(0);
    }

    /** Waits for the player's next chat message. The handler gets {@code null} when they cancel. */
    public void ask(Player player, Consumer<String> handler) {
        // A second ask for the same player replaces the first, whose handler is then never called.
        waiting.put(player.getUniqueId(), new Pending(handler, System.currentTimeMillis() + timeoutMillis));
    }

    public void forget(UUID player) {
        waiting.remove(player);
    }

    /**
     * LOWEST runs before other listeners, so the answer is cancelled early. An already-cancelled
     * message leaves the question waiting.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        Pending pending = waiting.get(uuid);
        if (pending == null) return;
        // Removed before the expiry check, so a stale question is cleared by the next message,
        // which then goes through as normal chat.
        waiting.remove(uuid);

        if (System.currentTimeMillis() > pending.expiresAt()) return;
        event.setCancelled(true);

        String text = event.getMessage().trim();
        boolean cancelled = cancelWords.contains(text.toLowerCase(Locale.ROOT));
        Player player = event.getPlayer();
        // The handler runs on the player's scheduler instead of the async chat thread.
        Scheduler.atEntity(plugin, player, () ->
                pending.handler().accept(cancelled ? null : text));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        waiting.remove(event.getPlayer().getUniqueId());
    }
}
