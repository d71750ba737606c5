package net.beltaza.crates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything stored for one player: the keys they hold, how often they opened
 * each crate, what they have picked per reward, when each cooldown ends, and
 * queued entries still waiting to be delivered.
 *
 * <p>All maps are concurrent so the data can be read and changed from more
 * than one thread; the pending list is synchronized and locked where it is
 * copied as a whole (drain, snapshot).
 */
public final class CrateData {

    private final UUID uuid;
    private volatile String name;

    private final Map<String, Integer> keys = new ConcurrentHashMap<>();
    private final Map<String, Integer> opens = new ConcurrentHashMap<>();
    /** Key "crate:reward" -> count. */
    private final Map<String, Integer> picks = new ConcurrentHashMap<>();
    /** id -> end timestamp in epoch millis. */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
    /** Queued entries, handed out once by drainPending. */
    private final List<String> pending = Collections.synchronizedList(new ArrayList<>());

    private volatile boolean dirty;

    public CrateData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name == null ? "" : name;
    }

    public void name(String newName) {
        // A null name is ignored, and setting the same name again does not mark dirty.
        if (newName != null && !newName.equals(name)) {
            name = newName;
            dirty = true;
        }
    }

    public boolean dirty() {
        return dirty;
    }

    public void clean() {
        dirty = false;
    }

    /**
     * Merges the loaded values into the current contents without marking dirty, so freshly loaded
     * data does not count as changed. The name may be null, which name() reads as "".
     */
    void restore(Map<String, Integer> keysIn, Map<String, Integer> opensIn, Map<String, Integer> picksIn,
                 Map<String, Long> cooldownsIn, List<String> pendingIn, String name) {
        keys.putAll(keysIn);
        opens.putAll(opensIn);
        picks.putAll(picksIn);
        cooldowns.putAll(cooldownsIn);
        pending.addAll(pendingIn);
        this.name = name;
    }

    // Keys -----------------------------------------------------------------

    public int keys(String keyId) {
        return keys.getOrDefault(keyId, 0);
    }

    public void addKeys(String keyId, int amount) {
        if (amount <= 0) {
            return;
        }
        keys.merge(keyId, amount, Integer::sum);
        dirty = true;
    }

    public void setKeys(String keyId, int amount) {
        if (amount <= 0) {
            keys.remove(keyId);
        } else {
            keys.put(keyId, amount);
        }
        dirty = true;
    }

    /**
     * Takes the whole amount or nothing at all; returns whether the keys
     * were taken.
     */
    public boolean takeKeys(String keyId, int amount) {
        // A non-positive amount counts as taken, changes nothing and does not mark the data dirty.
        if (amount <= 0) {
            return true;
        }
        // A lambda cannot assign a local, so this one-element array reports whether the take
        // happened. compute runs atomically per key, so two concurrent takes cannot both spend the
        // same keys.
        boolean[] enough = {false};
        keys.compute(keyId, (id, current) -> {
            int now = current == null ? 0 : current;
            if (now < amount) {
                // Too few keys: the entry is left exactly as it was, and an absent id stays
                // absent.
                return current;
            }
            enough[0] = true;
            int left = now - amount;
            // Returning null removes the mapping. Together with addKeys and setKeys, this keeps
            // only positive amounts in the map.
            return left == 0 ? null : left;
        });
        if (enough[0]) {
            dirty = true;
        }
        return enough[0];
    }

    /**
     * A read-only view that reflects later changes to the keys.
     */
    public Map<String, Integer> allKeys() {
        return Collections.unmodifiableMap(keys);
    }

    public int totalKeys() {
        int sum = 0;
        for (int amount : keys.values()) {
            sum += amount;
        }
        return sum;
    }

    // Openings ---------------------------------------------------------------

    public int opens(String crateId) {
        return opens.getOrDefault(crateId, 0);
    }

    public int totalOpens() {
        int sum = 0;
        for (int opened : opens.values()) {
            sum += opened;
        }
        return sum;
    }

    public void countOpen(String crateId) {
        opens.merge(crateId, 1, Integer::sum);
        dirty = true;
    }

    // Picks ---------------------------------------------------------------------

    private static String pickKey(String crateId, String rewardId) {
        return crateId + ":" + rewardId;
    }

    public int picks(String crateId, String rewardId) {
        return picks.getOrDefault(pickKey(crateId, rewardId), 0);
    }

    public void countPick(String crateId, String rewardId) {
        picks.merge(pickKey(crateId, rewardId), 1, Integer::sum);
        dirty = true;
    }

    /** Resets the picks of one crate, or of all crates with null. */
    public void resetPicks(String crateId) {
        if (crateId == null) {
            picks.clear();
        } else {
            // The ":" in the prefix keeps resetPicks("a") from removing "ab:x" while it still
            // removes "a:x".
            picks.keySet().removeIf(key -> key.startsWith(crateId + ":"));
        }
        // Marked dirty even when no pick matched.
        dirty = true;
    }

    // Cooldowns -----------------------------------------------------------------

    /** Remaining cooldown in milliseconds; 0 when there is nothing to wait for. */
    public long cooldown(String id) {
        Long until = cooldowns.get(id);
        if (until == null) {
            return 0L;
        }
        // Cooldowns hold absolute end times: started at 1_000 for 5_000 ms, the end is 6_000, and
        // a read at 4_000 returns 2_000.
        long wait = until - System.currentTimeMillis();
        if (wait <= 0L) {
            // An expired entry is dropped on read without marking dirty. snapshot already leaves
            // expired entries out, so the stored form does not change.
            cooldowns.remove(id, until);
            return 0L;
        }
        return wait;
    }

    public void startCooldown(String id, long millis) {
        if (millis <= 0L) {
            // A zero or negative duration clears the cooldown; dirty is set only if one existed.
            if (cooldowns.remove(id) != null) {
                dirty = true;
            }
            return;
        }
        cooldowns.put(id, System.currentTimeMillis() + millis);
        dirty = true;
    }

    public void clearCooldowns() {
        if (!cooldowns.isEmpty()) {
            cooldowns.clear();
            dirty = true;
        }
    }

    // Pending -----------------------------------------------------------------------

    public void queue(String entry) {
        pending.add(entry);
        dirty = true;
    }

    /** Returns and clears the queue so it is delivered exactly once. */
    public List<String> drainPending() {
        // The lock is the synchronized list's own monitor, which queue() also takes. Copy and
        // clear therefore act as one step, and a concurrent entry lands in this drain or the next,
        // never in both.
        synchronized (pending) {
            if (pending.isEmpty()) {
                // An empty queue returns an immutable empty list and leaves dirty unchanged.
                return List.of();
            }
            List<String> drained = new ArrayList<>(pending);
            pending.clear();
            dirty = true;
            return drained;
        }
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    // Store -------------------------------------------------------------------------

    public boolean empty() {
        return keys.isEmpty() && opens.isEmpty() && picks.isEmpty() && cooldowns.isEmpty() && pending.isEmpty();
    }

    /** The stored form: flat, namespaced keys; expired cooldowns are left out. */
    public Map<String, String> snapshot() {
        Map<String, String> out = new LinkedHashMap<>();
        // A null or empty name is left out of the stored form.
        if (name != null && !name.isEmpty()) {
            out.put("name", name);
        }
        keys.forEach((id, amount) -> out.put("key." + id, String.valueOf(amount)));
        opens.forEach((id, count) -> out.put("open." + id, String.valueOf(count)));
        picks.forEach((id, count) -> out.put("pick." + id, String.valueOf(count)));
        // Read once, so every cooldown is compared against the same instant.
        long now = System.currentTimeMillis();
        cooldowns.forEach((id, until) -> {
            if (until > now) {
                out.put("cool." + id, String.valueOf(until));
            }
        });
        // Index-based reading needs the lock, or a drain between size() and get() could skip
        // entries or fail.
        synchronized (pending) {
            for (int i = 0; i < pending.size(); i++) {
                // Entries are stored as "pend.0", "pend.1" and so on in queue order.
                out.put("pend." + i, pending.get(i));
            }
        }
        return out;
    }
}
