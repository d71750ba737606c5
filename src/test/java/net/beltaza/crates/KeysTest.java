/*
 * Tests how keys are handed out. /crates keyall gives a crate's keys to every online player,
 * either as balance or as key items. A scheduled key-all runs from settings.yml but stops once a
 * plugin named SKKeyAll is enabled. /keys gives, takes, sets and clears keys for online players
 * and for players known only to stored data, and it queues key items for offline players until
 * they join. Balances are read straight from the plugin's store through the keys helper.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** Keys for all, by command and on the timer, and /keys. */
class KeysTest extends ServerHarness {

    /** The main class of a plugin named SKKeyAll, for the timer's hand-over. */
    public static final class KeyAll extends JavaPlugin {
    }

    /**
     * Reads a stored balance by player name, and counts a player with no stored record as holding
     * 0.
     */
    private int keys(String name, String crate) {
        CrateData data = plugin.store().findByName(name);
        return data == null ? 0 : data.keys(crate);
    }

    @Test
    void keyAllGivesEveryoneOnlineBalanceOrKeyItems() {
        run("join Alex op");
        run("join Bob");
        String out = run("crates keyall normal 2");
        assertHas(out, "Bob chat: &8[&6Crates&8] &7&aYou received &f2 &akey(s) for &aNormal Crate");
        // The count of two covers Alex and Bob, because both of them are online.
        assertHas(out, "key(s) (balance) to &f2 &aplayer(s)");
        assertEquals(2, keys("Bob", "normal"));
        assertHas(run("crates keyall normal 3 item"), "(item) to &f2");
        // Item mode puts three tripwire hooks in Bob's inventory and leaves his balance at 2, as
        // the last check confirms.
        assertHas(run("show Bob"), "TRIPWIRE_HOOK x3 \"&aNormal Key\"");
        assertHas(run("crates keyall normal abc"), "&fabc &cis not a valid amount.");
        assertHas(run("crates keyall nosuch"), "There is no crate called &fnosuch");
        assertHas(run("as Bob crates keyall normal"), "You do not have permission for that.");
        assertEquals(2, keys("Bob", "normal"));
    }

    @Test
    void keyAllTimerRunsFromTheSettingsUnlessSKKeyAllIsEnabled() throws Exception {
        // Turns on the block of settings just above run-anyway and sets the interval to one
        // minute. At 20 ticks a second, that is the 1200 ticks below.
        write("settings.yml", read("settings.yml").replace("  enabled: false\n  run-anyway", "  enabled: true\n  run-anyway")
                .replace("interval-minutes: 60", "interval-minutes: 1"));
        run("crates reload");
        run("join Bob");
        run("tick 1200");
        // The grant for the whole minute shows up on the tick after the 1200th.
        assertHas(run("tick 1"), "Bob chat: &8[&6Crates&8] &7&aYou received &f1 &akey(s) for &aNormal Crate");

        File jar = new File(folder, "SKKeyAll.jar");
        // Builds a minimal plugin jar that holds only a plugin.yml naming KeyAll as its main
        // class, so the server can load and enable it under the name SKKeyAll.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write(("name: SKKeyAll\nversion: 1\nmain: " + KeyAll.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        server.getPluginManager().enablePlugin(server.load(jar));
        run("crates reload");
        assertHas(run("tick 2"), "SKKeyAll is installed and owns the scheduled key giveaway");
        // 1300 ticks is longer than the one-minute interval, yet no grant arrives, and Bob keeps
        // the single key from before.
        assertFalse(run("tick 1300").contains("You received"));
        assertEquals(1, keys("Bob", "normal"));
    }

    @Test
    void keysListsAndChangesTheKeysOfOnlineStoredAndSeenPlayers() {
        run("join Alex op");
        run("join Bob");
        run("join Carl");
        // Carl goes offline, so the set and clear calls below work on a stored player and not an
        // online one.
        run("quit Carl");
        assertHas(run("keys give Bob normal 3"), "Bob chat: &8[&6Crates&8] &7&aYou received &f3 &akey(s) for &aNormal Crate");
        String list = run("as Bob keys");
        assertHas(list, "Keys of Bob");
        assertHas(list, "&aNormal Crate&7: &f3");
        // take is clamped to what the player holds
        assertHas(run("keys take Bob normal 10"), "&fBob &anow has &f0 &a&aNormal Crate &akey(s) &7(10, balance)");
        assertHas(run("keys set Carl special 7"), "&fCarl &anow has &f7");
        assertHas(run("keys clear Carl special"), "&fCarl &anow has &f0");
        run("keys give Carl normal 4");
        // Dave has never joined, so no player by that name can be found.
        assertHas(run("keys give Dave normal 1"), "No player called &fDave &cwas found.");
        restart();
        // Carl is known only to the player data now
        assertHas(run("keys give Carl normal 1"), "&fCarl &anow has &f5");
    }

    @Test
    void keyItemsForAnOfflinePlayerAreQueuedOneEntryPerKeyAndHandedOverOnJoin() {
        run("join Carl");
        run("quit Carl");
        run("keys give Carl normal 3 item");
        CrateData carl = plugin.store().findByName("Carl");
        // Three item keys make three queued entries. Draining takes them out, so only the two
        // given next are handed over on join.
        assertEquals(3, carl.drainPending().size());
        run("keys give Carl normal 2 item");
        run("join Carl");
        // The hand-over message comes one tick after the join and counts only the entries still
        // queued.
        assertHas(run("tick 1"), "Carl chat: &8[&6Crates&8] &7&aYou received &f2 &akey(s) that arrived while you were away.");
        assertHas(run("show Carl"), "TRIPWIRE_HOOK x2");
    }

    @Test
    void keysRefusesBadInput() {
        run("join Bob");
        assertHas(run("keys give Bob normal abc"), "&fabc &cis not a valid amount.");
        // Zero is refused the same way as text, and so is a negative amount for take.
        assertHas(run("keys give Bob normal 0"), "&f0 &cis not a valid amount.");
        assertHas(run("keys take Bob normal -1"), "&f-1 &cis not a valid amount.");
        assertHas(run("keys give Bob nosuch 1"), "There is no crate called &fnosuch");
        assertHas(run("keys give Bob normal"), "Usage: &f/keys");
        assertHas(run("as Bob keys give Bob normal 5"), "You do not have permission for that.");
        // With no arguments /keys lists the sender's own keys, and the console has none.
        assertHas(run("keys"), "Only a player can do that.");
        // None of the refused commands changed Bob's balance.
        assertEquals(0, keys("Bob", "normal"));
    }
}
