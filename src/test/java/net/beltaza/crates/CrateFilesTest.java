/*
 * Checks the commands that create a crate file, set its mode and remove it. It also checks that
 * creating fails when the id or its file already exists. Results are read back from the files on
 * disk and, after a reload, from the crate registry.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Crate files created, removed and given a mode by command. */
class CrateFilesTest extends ServerHarness {

    @Test
    void createsSetsTheModeOfAndRemovesACrate() throws Exception {
        run("join Alex op");
        // 'Vote! Daily Vote' gives the id vote, lower-cased without the '!', and the rest as
        // display name; creating also opens the editor.
        assertHas(run("as Alex crates create Vote! Daily Vote"), "Crate &fvote &acreated.");
        assertHas(run("show Alex"), "Alex view: &8Edit crate: vote");
        assertHas(read("crates/vote.yml"), "display-name: 'Daily Vote'");

        assertHas(run("crates setmode vote roll"), "now uses mode &froll");
        assertHas(read("crates/vote.yml"), "mode: roll");
        assertHas(run("crates setmode vote bogus"), "Usage: &f/crates setmode vote <pick|roll|instant>");
        run("crates reload");
        assertEquals(Crate.Mode.ROLL, plugin.crates().get("vote").mode());

        // Removing takes a second command ending in confirm, and the file is then renamed with
        // .removed rather than deleted.
        assertHas(run("crates remove vote"), "Type &f/crates remove vote confirm");
        assertTrue(file("crates/vote.yml").exists());
        assertHas(run("crates remove vote confirm"), "Removed Daily Vote");
        assertFalse(file("crates/vote.yml").exists());
        assertTrue(file("crates/vote.yml.removed").exists());
        run("crates reload");
        assertHas(run("crates remove vote confirm"), "There is no crate called &fvote");
        assertFalse(run("crates list").contains("vote"));
    }

    @Test
    void createRefusesAnExistingIdOrFile() throws Exception {
        // 'Normal' clashes with the shipped normal crate although the case differs.
        assertHas(run("crates create Normal"), "A crate &fNormal &ccannot be created");
        // A file that does not parse still blocks its id and is left byte for byte.
        write("crates/broken.yml", "rewards: [unclosed\n");
        run("crates reload");
        assertHas(run("crates create broken"), "A crate &fbroken &ccannot be created");
        assertEquals("rewards: [unclosed\n", read("crates/broken.yml"));
        assertHas(run("crates create"), "Usage: &f/crates help");
        assertHas(run("crates setmode nosuch roll"), "There is no crate called &fnosuch");
    }
}
