/*
 * Checks, through the harness's console verbs, the particles of a crate bound to a chest. The
 * crate's effect reaches a player looking at the chest but not one far away. Opening the crate
 * adds a burst of its own. Swapping in other types on reload keeps the effect going. A type the
 * plugin can't use gives a warning on reload, draws nothing and leaves the plugin with one
 * scheduled task fewer.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The crates' particle effects and the open burst. */
class ParticlesTest extends ServerHarness {

    /**
     * Gives op Alex a chest at 0 64 0, turns him to it and binds the gold crate there with setloc,
     * so later ticks draw gold's effect around that block.
     */
    private void bindGold() {
        run("join Alex op");
        run("block 0 64 0 CHEST");
        run("look Alex 0 64 0");
        run("as Alex crates setloc gold");
    }

    @Test
    void effectIsDrawnForPlayersInViewAndOpeningBursts() throws Exception {
        bindGold();
        run("join Bob");
        run("look Bob 100 64 100");
        // 40 ticks at one halo every 4 ticks make 10 halos of 10 points, which is the FLAME=100
        // below.
        run("tick 40");
        // halo of 10 points every 4 ticks
        assertEquals("Alex particles: FLAME=100\n", run("particles Alex"));
        assertEquals("Bob particles: none\n", run("particles Bob"));

        run("keys give Alex gold 1");
        run("as Alex crates open gold");
        run("tick 1");
        // Only contains is checked, since the line may also list the halo's particles.
        assertTrue(run("particles Alex").contains("TOTEM_OF_UNDYING=30"));

        // types without data and the potion effects, whose data carries a colour
        String gold = read("crates/gold.yml");
        for (String type : new String[] {"HEART", "EFFECT"}) {
            // Each pass edits the untouched original text, so only one type is swapped in at a
            // time, and 40 more ticks must again give 100 of it.
            write("crates/gold.yml", gold.replace("type: FLAME", "type: " + type));
            run("crates reload");
            run("tick 40");
            assertTrue(run("particles Alex").contains(type + "=100"), type);
        }
    }

    @Test
    void unknownOrUnusableTypeShowsNothingIsWarnedAndTheServiceStops() throws Exception {
        bindGold();
        run("tick 1");
        // Task count once gold is bound and a tick has run; each unusable type must leave exactly
        // one task fewer.
        long running = server.getScheduler().scheduled(plugin);
        String gold = read("crates/gold.yml");
        for (String type : new String[] {"NOPE", "ELDER_GUARDIAN", "TRAIL"}) {
            write("crates/gold.yml", gold.replace("type: FLAME", "type: " + type));
            // Only the start of the warning is matched, so its reason can differ from type to
            // type.
            assertTrue(run("crates reload").contains("[WARNING] [SKCrates] Crate 'gold': particle '" + type + "' "), type);
            run("tick 8");
            assertEquals("Alex particles: none\n", run("particles Alex"), type);
            assertEquals(running - 1, server.getScheduler().scheduled(plugin), type);
        }
    }
}
