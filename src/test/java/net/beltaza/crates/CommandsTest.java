/*
 * Checks the player and admin commands through the harness's text output. It covers the crate
 * overview menu and its paging, reload, help and list, and opening a crate for the sender or for a
 * named player. Menus are read from show output, where each line gives a slot, material, amount,
 * name and lore. Chat lines start with the receiver's name or 'console'. Replies, refusals and
 * permission errors are matched as exact text, colour codes included.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The overview, reload, help and list, open. */
class CommandsTest extends ServerHarness {

    @Test
    void overviewShowsEnabledCratesAndOpensOrPreviewsThem() throws Exception {
        // Gold is disabled so it leaves the overview, and special loses open-without-key, so a
        // click on it previews instead of opening.
        write("crates/gold.yml", read("crates/gold.yml").replace("enabled: true", "enabled: false"));
        write("crates/special.yml", read("crates/special.yml").replace("open-without-key: default", "open-without-key: false"));
        run("crates reload");
        run("join Bob");
        run("keys give Bob normal 2");
        run("as Bob crates");
        String shown = run("show Bob");
        // The overview has 36 slots; normal sits at slot 10, and its lore shows the two keys just
        // given and zero opens.
        assertTrue(shown.contains("Bob view: &8Crates (36 slots)"), shown);
        assertTrue(shown.contains("10: CHEST x1 \"&aNormal Crate\" [&7Choose the reward you want., , &7Your keys: &f2, "
                + "&7Opened: &f0 &7time(s), &7Mode: &fpick"), shown);
        assertTrue(shown.contains("11: ENDER_CHEST"), shown);
        assertFalse(shown.contains("GOLD_BLOCK"), shown);

        // The player holds normal keys, so slot 10 opens the crate with the shulker box sound, and
        // its menu becomes the view.
        assertTrue(run("click Bob 10").contains("block.shulker_box.open"));
        assertTrue(run("show Bob").contains("Bob view: &aNormal Crate"));
        run("as Bob crates");
        assertTrue(run("click Bob 11").contains("Bob actionbar: &7Preview of &dSpecial Crate"));
        run("as Bob crates");
        // Slot 32 closes the overview, leaving no view.
        run("click Bob 32");
        assertTrue(run("show Bob").contains("Bob view: none"));

        // The console has no inventory, so the overview is refused with the prefixed message.
        assertTrue(run("crates").contains("console: &8[&6Crates&8] &7&cOnly a player can do that."));
    }

    @Test
    void overviewPagesThroughManyCrates() throws Exception {
        // Sixteen extra crates with one reward each, together with the three shipped ones, need
        // two pages.
        for (int i = 10; i < 26; i++) {
            write("crates/c" + i + ".yml", "rewards:\n  r:\n    material: DIRT\n");
        }
        run("crates reload");
        run("join Bob");
        run("as Bob crates");
        String first = run("show Bob");
        // In id order, the fourteen crates c10 to c23 run from slot 10 to slot 25 on page one.
        assertTrue(first.contains("10: CHEST x1 \"C10\"") && first.contains("25: CHEST x1 \"C23\""), first);
        // Slot 35 holds the next-page arrow and slot 27 the previous-page arrow, which page one
        // does not have.
        assertTrue(first.contains("35: ARROW") && !first.contains("27: ARROW") && first.contains("Page &f1&7/&f2"), first);

        run("click Bob 35");
        String second = run("show Bob");
        // Page two holds c24, c25 and the three shipped crates in slots 10 to 14, the last being
        // special's ender chest.
        assertTrue(second.contains("10: CHEST x1 \"C24\"") && second.contains("14: ENDER_CHEST"), second);
        // Page two ends at slot 14 and has no next arrow.
        assertFalse(second.contains("15: ") || second.contains("35: ARROW"), second);
        assertTrue(second.contains("27: ARROW") && second.contains("Page &f2&7/&f2"), second);

        run("click Bob 27");
        assertTrue(run("show Bob").contains("10: CHEST x1 \"C10\""));
    }

    @Test
    void reloadReadsTheFilesAgainAndClosesMenusFirst() throws Exception {
        run("join Alex op");
        run("join Bob");
        run("crates open normal Bob");
        assertTrue(file("crates/gold.yml").delete());
        // Gold's file is deleted and the message prefix changed, so the reload reply can show that
        // both the crate files and the settings are read again.
        write("settings.yml", read("settings.yml").replace("'&8[&6Crates&8] &7'", "'&3[Kisten] '"));

        String out = run("as Alex crates reload");
        // Deleting gold leaves two crates, and no blocks are bound in this test.
        assertTrue(out.contains("Alex chat: &3[Kisten] &aReloaded: &f2 &acrates, &f0 &ablocks bound."), out);
        // The open menu's close sound comes before the reload reply, so menus are closed before
        // the files are read.
        assertTrue(out.indexOf("Bob sound: block.shulker_box.close") < out.indexOf("Reloaded"), out);
        assertTrue(run("show Bob").contains("Bob view: none"));
        assertFalse(run("crates list").contains("gold"));
        assertTrue(run("crates open gold Bob").contains("There is no crate called &fgold"));
        // A non-op is refused, and the refusal already uses the new prefix.
        assertTrue(run("as Bob crates reload").contains("Bob chat: &3[Kisten] &cYou do not have permission"));
    }

    @Test
    void helpAndListForAdminsOnly() {
        run("join Alex op");
        run("join Bob");
        String help = run("as Alex crates help");
        // Help starts with the header line and then the overview command.
        assertTrue(help.startsWith("Alex chat: &8&m--------&r &6Crates &8&m--------\nAlex chat: &e/crates &7- the crate overview"), help);
        assertTrue(help.contains("&e/crates open <crate> [player]") && help.contains("&e/keys &7- your keys"), help);

        String list = run("crates list");
        // The list runs in id order, so gold comes first, with its mode, five rewards, no blocks
        // and its enabled flag.
        assertTrue(list.startsWith("console: &8&m--------&r &6Crates &8&m--------\n"
                + "console: &8- &fgold &7(&6Gold Crate&7) &7mode &finstant&7, &f5 &7rewards, &f0 &7blocks, enabled: &ftrue\n"
                + "console: &8- &fnormal "), list);
        assertTrue(list.contains("&8- &fspecial &7(&dSpecial Crate&7) &7mode &froll"), list);

        // For a non-op the whole reply is the one refusal line.
        assertTrue(run("as Bob crates help").equals("Bob chat: &8[&6Crates&8] &7&cYou do not have permission for that.\n"));
        assertTrue(run("as Bob crates list").contains("You do not have permission"));
    }

    @Test
    void openForTheSenderOrANamedPlayerAndItsMistakes() {
        run("join Alex op");
        run("join Bob");
        run("as Alex crates open normal");
        assertTrue(run("show Alex").contains("Alex view: &aNormal Crate"));
        // Crate ids match regardless of case.
        run("crates open NORMAL Bob");
        assertTrue(run("show Bob").contains("Bob view: &aNormal Crate"));
        // Normal opened for the op here, but gold asks for one key the op does not have.
        assertTrue(run("as Alex crates open gold").contains("You need &f1 &ckey(s) for &6Gold Crate"));

        assertTrue(run("crates open nosuch Bob").contains("console: &8[&6Crates&8] &7&cThere is no crate called &fnosuch&c."));
        assertTrue(run("crates open normal Zed").contains("&cNo player called &fZed &cwas found."));
        assertTrue(run("crates open normal").contains("console: &8[&6Crates&8] &7&cOnly a player can do that."));
        // With no crate named, the reply points to help.
        assertTrue(run("crates open").contains("&cUsage: &f/crates help"));
        assertTrue(run("as Bob crates open normal").contains("You do not have permission"));
    }
}
