/*
 * Fills skcrates placeholders through the papi verb and checks each family against the player's
 * keys, opens, cooldowns and crate settings. Family names end at the first underscore, so a crate
 * id that holds underscores still resolves. An unknown family, an unknown crate for mode or name,
 * or a missing part leaves the placeholder as written.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The PlaceholderAPI expansion skcrates. */
class PlaceholdersTest extends ServerHarness {

    @Test
    void everyFamilyIsFilledForThePlayer() {
        run("join Alex op");
        run("keys give Alex gold 1");
        run("as Alex crates open gold");
        run("keys set Alex normal 3");
        // Alex holds 3 normal keys and 0 gold after spending his one gold key, so the totals are 3
        // keys and 1 open; normal shows now for its cooldown.
        assertEquals("Alex papi: 3|3|1|3|0|1|now|7|&dSpecial Crate|roll\n", run("papi Alex %skcrates_crates%|"
                + "%skcrates_keys_total%|%skcrates_opens_total%|%skcrates_keys_normal%|%skcrates_keys_gold%|"
                + "%skcrates_opens_gold%|%skcrates_cooldown_normal%|%skcrates_rewards_normal%|"
                + "%skcrates_name_special%|%skcrates_mode_special%"));
        // The gold open just made starts a 30 second cooldown; 29s is accepted in case a second
        // passes before the request.
        assertTrue(run("papi Alex %skcrates_cooldown_gold%").matches("Alex papi: (30|29)s\n"));
    }

    @Test
    void familiesSplitAtTheFirstUnderscoreAndUnknownOnesGiveNothing() throws Exception {
        // A copy of gold under the crate id vote_box, with its own key id, tests an id with an
        // underscore.
        write("crates/vote_box.yml", read("crates/gold.yml").replace("key-id: gold", "key-id: vote"));
        run("crates reload");
        run("join Alex op");
        run("keys give Alex vote_box 2");
        String unknown = "%skcrates_mode_nope%|%skcrates_name_nope%|%skcrates_foo_gold%|%skcrates_keys%|%skcrates__gold%";
        // rewards of an unknown crate gives 0, while mode and name of one stay unfilled.
        assertEquals("Alex papi: instant|2|0|" + unknown + "\n",
                run("papi Alex %skcrates_mode_vote_box%|%skcrates_keys_vote_box%|%skcrates_rewards_nope%|" + unknown));
    }
}
