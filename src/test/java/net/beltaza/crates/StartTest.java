/*
 * Checks the plugin's start and stop on the stub server. The first start writes the default
 * settings, menu and crate files, and a later start keeps what the owner edited or deleted.
 * Existing files gain the keys they lack, but a file that does not parse is only reported.
 * Unusable crate files are warned about or skipped. Stopping finishes running rolls, closes menus
 * and lids, removes the plugin's entities and saves the data.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Start and stop. */
class StartTest extends ServerHarness {

    @Test
    void startWritesItsFilesOnlyWhereMissingAndIsReady() throws Exception {
        String out = server.output();
        // The three default crates load, and none is bound to a block yet.
        assertTrue(out.contains("SKCrates ready - 3 crates, 0 blocks bound."), out);
        // Both hooks must report, since the stub server provides Vault's economy and
        // PlaceholderAPI.
        assertTrue(out.contains("Economy hooked") && out.contains("PlaceholderAPI hooked"), out);
        for (String name : new String[] {"settings.yml", "menu-crate.yml", "menu-confirm.yml", "menu-overview.yml",
                "menu-roll.yml", "crates/normal.yml", "crates/special.yml", "crates/gold.yml"}) {
            assertTrue(file(name).isFile(), name);
        }
        String list = run("crates list");
        assertTrue(list.contains("normal") && list.contains("special") && list.contains("gold"), list);

        // An edited file is kept, a removed crate file stays removed.
        write("settings.yml", "prefix: '[Mine] '\n");
        write("crates/normal.yml", read("crates/normal.yml").replace("'&aNormal Crate'", "'&aMy Crate'"));
        assertTrue(file("crates/gold.yml").delete());
        restart();
        // With gold's file deleted, only normal and special load, and gold's file is not written
        // again.
        assertTrue(server.output().contains("SKCrates ready - 2 crates, 0 blocks bound."), server.output());
        assertTrue(read("settings.yml").contains("[Mine] ") && read("settings.yml").contains("players-only"));
        // Opening an unknown crate from the console shows a reply with the owner's prefix.
        assertTrue(run("crates open nosuch").contains("console: [Mine] "));
        assertTrue(read("crates/normal.yml").contains("&aMy Crate"));
        assertFalse(file("crates/gold.yml").exists());
    }

    @Test
    void filesGainMissingKeysBesideWhatTheOwnerWroteAndABrokenFileIsLeftAlone() throws Exception {
        // Two rows of layout and one item, so the crate menu shows 18 slots.
        write("menu-crate.yml", "menu:\n  layout: ['#########', '    X    ']\nitems:\n  X: {material: BARRIER, action: close}\n");
        String broken = "prefix: '[Mine] '\nmessages: [oops\n";
        write("settings.yml", broken);
        // The reload reports the broken settings file and then leaves it byte for byte as written.
        assertTrue(run("crates reload").contains("settings.yml does not parse"));
        assertEquals(broken, read("settings.yml"));
        String menu = read("menu-crate.yml");
        // The menu gains missing keys such as title and content-symbol but none of the default
        // GLASS_PANE items.
        assertTrue(menu.contains("title:") && menu.contains("content-symbol:") && !menu.contains("GLASS_PANE"), menu);
        run("join Alex");
        run("crates open normal Alex");
        assertTrue(run("show Alex").contains("(18 slots)"));
    }

    @Test
    void unusableCrateFilesAreWarnedAboutOrSkipped() throws Exception {
        write("crates/empty.yml", "display-name: Empty\nrewards: {}\n");
        // One location has three parts instead of four, and the mode is unknown, so each line
        // should give a warning.
        write("crates/odd.yml", "mode: spin-it\nlocations:\n  - 'world;1;2'\n  - 'world;5;64;5'\n"
                + "rewards:\n  a:\n    material: STONE\n");
        String out = run("crates reload");
        assertTrue(out.contains("Crate 'empty' has no usable rewards"), out);
        assertTrue(out.contains("location 'world;1;2' is not in the form World;x;y;z"), out);
        assertTrue(out.contains("mode 'spin-it' is not pick, roll or instant"), out);
        // empty is skipped, which leaves 4 crates: normal, special, gold and odd. Only
        // 'world;5;64;5' binds a block.
        assertTrue(out.contains("Reloaded: &f4 &acrates, &f1 &ablocks bound."), out);
        String list = run("crates list");
        assertFalse(list.contains("empty"), list);
        // The unknown mode falls back to pick, and odd is still listed.
        assertTrue(list.contains("&fodd &7(Odd&7) &7mode &fpick"), list);
    }

    @Test
    void stopFinishesRollsClosesMenusAndLidsRemovesHologramsAndSaves() throws Exception {
        write("crates/normal.yml", read("crates/normal.yml").replace("locations: []", "locations: ['world;1;64;1']"));
        run("block 1 64 1 CHEST");
        run("crates reload");
        run("join Alex");
        run("join Bob");
        run("keys give Alex special 1");
        run("keys give Bob normal 2");
        // Alex starts a special roll while Bob uses the bound chest; 25 ticks later the lid is
        // open and a text display floats above it.
        run("crates open special Alex");
        run("use Bob 1 64 1");
        run("tick 25");
        assertTrue(server.world().getBlockAt(1, 64, 1).isLidOpen());
        assertTrue(run("entities").contains("TEXT_DISPLAY"));

        server.stop();
        String out = server.output();
        // The roll cut short by the stop still hands out its reward message.
        assertTrue(out.contains("&afrom &dSpecial Crate&a!"), out);
        // Bob's view falls back to his own inventory once the plugin's menu is closed.
        assertTrue(server.player("Bob").getOpenInventory().getTopInventory().getHolder() == server.player("Bob"));
        assertFalse(server.world().getBlockAt(1, 64, 1).isLidOpen());
        assertEquals(0, server.world().getEntities().stream().filter(e -> !(e instanceof org.bukkit.entity.Player)).count());
        String saved = read("data/storage.yml");
        // Bob keeps both normal keys, since using the chest spent none, and Alex's roll counts as
        // one special open.
        assertTrue(saved.contains("key.normal: '2'") && saved.contains("open.special: '1'"), saved);
    }
}
