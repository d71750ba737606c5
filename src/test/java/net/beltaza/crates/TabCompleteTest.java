/*
 * Checks tab completion of the crates and keys commands, run through the tab verb as a given
 * sender. An op gets subcommands, crate names, online players, modes, the confirm word, amounts
 * and delivery types. These are filtered by what was typed so far, and a trailing space asks for
 * the next argument. A player without the admin permission is offered nothing at all.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Tab completion of /crates and /keys. */
class TabCompleteTest extends ServerHarness {

    /**
     * The first word is the sender, console or a player name, and the rest is the typed line.
     */
    private String tab(String line) {
        return run("tab " + line).trim();
    }

    @Test
    void completesSubcommandsCratesPlayersModesAmountsAndTypes() {
        run("join Alex op");
        run("join Bob");
        assertEquals("tab: [setloc, setmode]", tab("Alex crates s"));
        assertEquals("tab: [gold, normal, special]", tab("Alex crates open "));
        assertEquals("tab: [Bob]", tab("Alex crates open normal B"));
        assertEquals("tab: [pick, roll, instant]", tab("Alex crates setmode normal "));
        assertEquals("tab: [confirm]", tab("Alex crates remove normal "));
        // After an amount, keyall offers the two ways of delivery, balance or item.
        assertEquals("tab: [balance, item]", tab("Alex crates keyall normal 5 "));
        assertEquals("tab: [give, take, set, clear]", tab("console keys "));
        assertEquals("tab: [Alex, Bob]", tab("Alex keys give "));
        assertEquals("tab: [normal]", tab("Alex keys give Bob n"));
        // A fixed set of amounts is offered, not numbers based on the keys Bob holds.
        assertEquals("tab: [1, 8, 64]", tab("Alex keys give Bob normal "));
        assertEquals("tab: [item]", tab("Alex keys give Bob normal 3 i"));
    }

    @Test
    void offersNothingWithoutTheAdminPermission() {
        run("join Bob");
        // Even names of online players and crates are hidden without the permission.
        assertEquals("tab: []", tab("Bob crates "));
        assertEquals("tab: []", tab("Bob crates open "));
        assertEquals("tab: []", tab("Bob keys "));
        assertEquals("tab: []", tab("Bob keys give Bob "));
    }
}
