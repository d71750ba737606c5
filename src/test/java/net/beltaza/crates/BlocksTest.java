/*
 * Drives a test server through text commands and checks crate blocks. A looked-at block is bound
 * to a crate and unbound again, and the binding shows both in the crate's file and in the crate
 * registry. A location written with odd case and spacing still matches. A block claimed twice goes
 * to the later id, and bound blocks resist breaking and explosions. A chest lid follows its
 * viewers. Each test builds its world with join, block and look before the command under test.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Crate blocks bound and unbound by looking at them, their protection and their lids. */
class BlocksTest extends ServerHarness {

    @Test
    void bindsAndUnbindsTheBlockLookedAt() throws Exception {
        run("join Alex op");
        run("block 5 64 5 CHEST");
        run("look Alex 5 64 5");
        assertHas(run("as Alex crates setloc normal"), "Bound &fworld;5;64;5 &ato &aNormal Crate");
        assertHas(read("crates/normal.yml"), "world;5;64;5");
        assertEquals("normal", plugin.crates().at(server.world().getBlockAt(5, 64, 5)).id());
        assertHas(run("as Alex crates delloc"), "Unbound &fworld;5;64;5");
        assertFalse(read("crates/normal.yml").contains("world;5;64;5"));
        assertHas(run("as Alex crates delloc"), "The block you look at is no crate.");
    }

    @Test
    void refusesABoundBlockAirAndAnUnknownCrate() throws Exception {
        // The binding comes only from the edited file and the reload, before any player joins.
        write("crates/normal.yml", read("crates/normal.yml").replace("locations: []", "locations: ['World; 5 ;64;5']"));
        run("crates reload");
        run("join Alex op");
        run("block 5 64 5 CHEST");
        run("look Alex 5 64 5");
        // the same block written another way counts as bound
        assertHas(run("as Alex crates bind normal"), "That block is already bound");
        assertHas(run("as Alex crates setloc nosuch"), "There is no crate called &fnosuch");
        run("look Alex 20 70 20");
        // No block was placed at 20 70 20, so the look finds nothing to bind.
        assertHas(run("as Alex crates setloc normal"), "Look at a block first.");
        assertHas(run("crates setloc normal"), "Only a player can do that.");
    }

    @Test
    void aBlockClaimedByTwoCratesGoesToTheLastIdWithAWarning() throws Exception {
        for (String id : new String[] {"normal", "special"}) {
            write("crates/" + id + ".yml", read("crates/" + id + ".yml").replace("locations: []", "locations: ['world;5;64;5']"));
        }
        // With both files claiming the block, the reload reply names both crates, and 'special'
        // keeps the block.
        assertHas(run("crates reload"), "claimed by both 'normal' and 'special' - 'special' wins");
        assertEquals("special", plugin.crates().at(server.world().getBlockAt(5, 64, 5)).id());
    }

    @Test
    void crateBlocksWithstandBreakingAndExplosionsUnlessBypassed() {
        run("join Alex op");
        run("join Bob");
        run("block 5 64 5 CHEST");
        run("block 6 64 5 STONE");
        run("look Alex 5 64 5");
        run("as Alex crates setloc normal");
        assertHas(run("break Bob 5 64 5"), "Bob could not break CHEST");
        // The blast at 5 64 6 has the chest and the stone as neighbours, and only one block goes;
        // the next line shows the chest is still there.
        assertHas(run("explode 5 64 6"), "explosion destroyed 1 blocks");
        assertHas(run("blocks"), "world 5 64 5 CHEST");
        // The op gets past the protection that stopped the non-op.
        assertHas(run("break Alex 5 64 5"), "Alex broke CHEST");
    }

    @Test
    void aChestLidOpensWhileItsCrateIsViewedAndClosesWhenTheLastViewerLeaves() {
        run("join Alex op");
        run("join Bob");
        run("block 5 64 5 CHEST");
        run("look Alex 5 64 5");
        run("as Alex crates setloc normal");
        run("use Alex 5 64 5");
        run("use Bob 5 64 5");
        run("tick 2");
        assertHas(run("blocks"), "CHEST open");
        run("close Alex");
        run("tick 2");
        // After the first viewer closes, the other still views the crate, so the lid stays open
        // until that player quits.
        assertHas(run("blocks"), "CHEST open");
        run("quit Bob");
        run("tick 2");
        assertHas(run("blocks"), "CHEST closed");
    }
}
