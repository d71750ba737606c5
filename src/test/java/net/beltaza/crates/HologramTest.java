/*
 * Tests the text displays the plugin places over crate blocks. bind places a chest at 0 64 0,
 * makes Alex an operator looking at it, and binds it to a crate with setloc; the tests then tick
 * the server and inspect the world's TextDisplay entities. The first test covers where the display
 * sits and what it says, that a reload leaves a single display, that disabling the plugin removes
 * its displays, and that on enable a leftover carrying the plugin's tag is removed while an
 * untagged display is left alone. The second covers text refreshed on the same entity and removal
 * when the location is unbound.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

/** Holograms above crate blocks. */
class HologramTest extends ServerHarness {

    /**
     * Collects every TextDisplay now in the test world, whoever spawned it.
     */
    private List<TextDisplay> displays() {
        return server.world().getEntities().stream()
                .filter(TextDisplay.class::isInstance).map(TextDisplay.class::cast).toList();
    }

    private void bind(String crate) {
        run("join Alex op");
        run("block 0 64 0 CHEST");
        run("look Alex 0 64 0");
        run("as Alex crates setloc " + crate);
    }

    @Test
    void hologramsStandAboveBoundBlocksFollowReloadAndStopAndLeftoversAreSwept() {
        bind("normal");
        run("tick 21");
        // The display stands at the block centre, 0 + 0.5 on x and z, and 1.7 above the block's y
        // of 64. It carries the hologram tag, and its two text lines come from the crate file.
        assertTrue(run("entities").contains("TEXT_DISPLAY world 0.50 65.70 0.50 tags=[skcrates_hologram]"
                + " \"&aNormal Crate\\n&7Right-click to open, left-click to preview\""), server.output());
        run("crates reload");
        run("tick 21");
        // After a reload there is still exactly one display, not a second one next to the first.
        assertEquals(1, displays().size());

        server.getPluginManager().disablePlugin(plugin);
        assertEquals(List.of(), displays());
        Location at = new Location(server.world(), 9, 70, 9);
        // A display with the hologram tag, spawned while the plugin is off, plays a leftover from
        // an earlier run.
        server.world().spawn(at, TextDisplay.class, d -> d.addScoreboardTag("skcrates_hologram"));
        TextDisplay foreign = server.world().spawn(at, TextDisplay.class, d -> d.setText("other plugin"));
        server.getPluginManager().enablePlugin(plugin);
        run("tick 1");
        // One tick after enabling, the tagged leftover is gone, the crate's own display is not yet
        // back, and only the untagged display remains.
        assertEquals(List.of(foreign), displays());
        run("tick 21");
        assertEquals(2, displays().size());
    }

    @Test
    void textIsRefreshedInPlaceAndGoesWithItsBlock() throws Exception {
        write("crates/normal.yml", read("crates/normal.yml").replace("'&7Right-click to open, left-click to preview'", "'mode %mode%'"));
        bind("normal");
        run("tick 21");
        TextDisplay shown = displays().get(0);
        // The '&a' code has turned into '§a', and %mode% is filled with the crate's mode, pick
        // here.
        assertEquals("§aNormal Crate\nmode pick", shown.getText());

        run("crates setmode normal roll");
        run("tick 200");
        // After the mode change the list still holds the same entity, so the text was changed on
        // it rather than on a new display.
        assertEquals(List.of(shown), displays());
        assertEquals("§aNormal Crate\nmode roll", shown.getText());

        run("as Alex crates delloc");
        run("tick 200");
        assertEquals(List.of(), displays());
    }
}
