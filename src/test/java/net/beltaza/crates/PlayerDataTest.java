/*
 * Checks per-player data, which the store keeps as flat string maps with keys such as key.<crate>,
 * open.<crate>, cool.<crate> and pick.<crate>:<reward>. This data must come back unchanged after a
 * restart. Saves run on a separate writer thread, so these tests poll or wait for its results. A
 * timed save writes only after a change and writes everything again after a failure. Stopping the
 * server must leave the newest data on disk even when an older save is still queued. The
 * cooldowns.yml and picks.yml files and SKCore's players.yml are taken over once, without
 * overriding data the store already holds.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** Player data kept across restarts, and the old data files taken over once. */
class PlayerDataTest extends ServerHarness {

    /**
     * Used as the entry id for Alex in the files written by the takeover test.
     */
    private static final String ALEX = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";
    /**
     * Carl never joins, so he exists only through the files written under this id.
     */
    private static final String CARL = "11111111-2222-3333-4444-555555555555";

    /** Waits for the save thread to make {@code done} true. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times 25 ms, about five seconds, then fails showing the whole server
        // output.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean(), server.output());
    }

    @Test
    void keysOpensPicksCooldownsAndQueuedItemsSurviveARestart() {
        run("join Alex op");
        run("keys give Alex normal 3");
        run("keys give Alex gold 1");
        run("as Alex crates open gold");
        run("join Bob");
        run("quit Bob");
        // Bob is offline, so these item keys are queued for him instead of being handed over.
        run("keys give Bob normal 2 item");
        Map<String, String> before = plugin.store().findByName("Alex").snapshot();
        assertTrue(before.keySet().containsAll(List.of("key.normal", "open.gold", "cool.gold")), before.toString());
        // Which gold reward was drawn can vary, so only the pick prefix is checked.
        assertTrue(before.keySet().stream().anyMatch(k -> k.startsWith("pick.gold:")), before.toString());

        restart();
        assertEquals(before, plugin.store().findByName("Alex").snapshot());
        run("join Bob");
        // The queued keys arrive on the first tick after the join, not at the join itself.
        assertTrue(run("tick 1").contains("You received &f2 &akey(s) that arrived while you were away."));
        assertTrue(run("show Bob").contains("0: TRIPWIRE_HOOK x2 \"&aNormal Key\""));
    }

    @Test
    void savesOnlyWhatChangedAndRetriesAFailedWriteInFull() throws Exception {
        run("join Alex op");
        run("keys give Alex normal 3");
        // A folder in place of the temporary file makes the save's write fail.
        file("data/storage.yml.tmp").mkdirs();
        run("tick 6000");
        // The failure is logged from the writer thread, so the output is polled rather than read
        // once.
        await(() -> server.output().contains("Could not save crate data - will retry on the next save"));

        file("data/storage.yml.tmp").delete();
        run("tick 6000");
        await(() -> file("data/storage.yml").isFile());
        // Nothing changed between the two saves, so the key can only be there if the retry writes
        // the full data.
        assertTrue(read("data/storage.yml").contains("key.normal: '3'"));

        // Nothing changed since: the next save writes nothing.
        file("data/storage.yml").delete();
        run("tick 6000");
        // Nothing is written to poll for, so a fixed wait gives the writer time to act.
        Thread.sleep(300);
        assertFalse(file("data/storage.yml").exists());
    }

    @Test
    void stopWritesAfterAnOlderQueuedSave() throws Exception {
        run("join Alex");
        run("keys give Alex normal 1");
        // The save thread is kept busy, so the timed save's older snapshot still waits at the stop.
        Field writer = CratesStore.class.getDeclaredField("writer");
        writer.setAccessible(true);
        ((ExecutorService) writer.get(plugin.store())).execute(() -> {
            try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        // The timed save snapshots key.normal 1 and waits behind the one-second sleep.
        run("tick 6000");
        run("keys give Alex normal 1");
        server.stop();
        // The stop must end with the newer count 2, not the queued snapshot's 1.
        assertTrue(read("data/storage.yml").contains("key.normal: '2'"), read("data/storage.yml"));
    }

    @Test
    void oldFilesAreTakenOverOnceExistingDataWinsAndExpiredCooldownsAreDropped() throws Exception {
        // Alex already holds 3 normal keys in the store, so the 10 in players.yml must not replace
        // them.
        write("data/storage.yml", "crates:\n  " + ALEX + ":\n    name: Alex\n    key.normal: '3'\n");
        write("../SKCore/data/players.yml", ALEX + ":\n  name: Alex\n  keys:\n    normal: 10\n    Vote: 4\n"
                + CARL + ":\n  name: Carl\n  keys:\n    normal: 2\n");
        // Alex's far-future gold cooldown is kept; Carl's cooldown at 1000 has long expired and is
        // dropped.
        write("data/cooldowns.yml", ALEX + ":\n  gold: 9999999999999\n" + CARL + ":\n  normal: 1000\n");
        write("data/picks.yml", ALEX + ":\n  'normal:diamonds': 2\n");
        restart();
        // Vote from players.yml comes out as key.vote, and only names that the store lacked were
        // added.
        assertEquals(Map.of("name", "Alex", "key.normal", "3", "key.vote", "4", "cool.gold", "9999999999999",
                "pick.normal:diamonds", "2"), plugin.store().findByName("Alex").snapshot());
        // The two files in this folder are renamed with .migrated, while SKCore's players.yml is
        // left where it is.
        assertTrue(file("data/cooldowns.yml.migrated").isFile() && file("data/picks.yml.migrated").isFile()
                && !file("data/picks.yml").exists() && file("../SKCore/data/players.yml").isFile());

        // Carl's only other entry, the cooldown, had expired: with his keys gone nothing of him is kept,
        // and players.yml is not read again.
        run("keys take Carl normal 2");
        restart();
        // Carl had only his two normal keys left, so once they are taken no entry of his is kept.
        assertNull(plugin.store().findByName("Carl"));
        assertEquals("3", plugin.store().findByName("Alex").snapshot().get("key.normal"));
    }
}
