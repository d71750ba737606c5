/*
 * Tests how settings.yml shapes what players hear and see. It checks the message prefix and
 * placeholders, hex and escaped colour codes, an action bar tag written in any case, an empty
 * message that sends nothing, sounds that are configured or silenced by a blank name, and
 * formatDuration, which shows the two largest units in configurable words. Each settings call
 * replaces the whole file and reloads it before the checks.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Messages and sounds, and the times they show. */
class MessagesTest extends ServerHarness {

    private void settings(String yaml) throws Exception {
        write("settings.yml", yaml);
        run("crates reload");
    }

    @Test
    void messagesTakePrefixPlaceholdersColoursAndTheActionBar() throws Exception {
        settings("prefix: '&#FF8800>%id%< '\nmessages:\n"
                + "  unknown-crate: '&aNo crate &l%id% &&b'\n"
                + "  players-only: '<ActionBar>  &eplayers only %id%'\n"
                + "  player-not-found: '<actionbar>&c%name%?'\n"
                + "  no-permission: ''\n");
        // The hex colour '&#FF8800' comes out as '&x' followed by one '&' per digit. %id% becomes
        // zz both in the prefix and in the message, and '&&b' comes out as a plain '&b'.
        assertEquals("console: &x&F&F&8&8&0&0>zz< &aNo crate &lzz &b\n", run("crates open zz"));
        // The action bar tag and the spaces after it are removed for the console. %id% stays as
        // typed, because this message gets no id.
        assertEquals("console: &eplayers only %id%\n", run("crates"));
        run("join Alex op");
        run("join Bob");
        // The lower-case tag still sends the text to Alex's action bar, with %name% filled with
        // Zed.
        assertEquals("Alex actionbar: &cZed?\n", run("as Alex crates open normal Zed"));
        // An empty no-permission message sends Bob nothing at all.
        assertEquals("", run("as Bob crates list"));
        run("as Alex crates open zz");
        // "&&b" shows the code itself instead of colouring.
        var chat = server.player("Alex").messages();
        assertTrue(chat.get(chat.size() - 1).endsWith("\u00a7lzz &b"), chat.toString());
    }

    @Test
    void soundsComeFromTheSettingsAndABlankNameIsSilent() throws Exception {
        settings("sounds:\n  click:\n    name: ''\n  deny:\n    name: custom.no\n    volume: 0.5\n");
        run("join Alex op");
        // Alex's open of gold is refused, and the refusal plays the renamed deny sound at volume
        // 0.5 with pitch 1.0.
        assertTrue(run("as Alex crates open gold").contains("Alex sound: custom.no 0.5 1.0"));
        run("as Alex crates");
        String click = run("click Alex 11");
        // Slot 11 of the menu still plays its own open sound, while the blanked click sound is not
        // played.
        assertTrue(click.contains("Alex sound: block.shulker_box.open 0.8 1.0") && !click.contains("ui.button.click"), click);
    }

    @Test
    void durationsShowTheTwoLargestUnits() throws Exception {
        assertEquals("now", plugin.formatDuration(0));
        assertEquals("1s", plugin.formatDuration(1));
        assertEquals("1m 1s", plugin.formatDuration(61_000));
        // 3,725,000 ms is 1h 2m 5s, and the seconds are dropped.
        assertEquals("1h 2m", plugin.formatDuration(3_725_000));
        // 86,459,000 ms is one day, no hours and 59 seconds. Only "1d" is shown, so the hour unit
        // is left out when it is zero.
        assertEquals("1d", plugin.formatDuration(86_400_000 + 59_000));
        assertEquals("2d 3h", plugin.formatDuration(2 * 86_400_000L + 3 * 3_600_000L + 5_000));
        settings("time:\n  now: 'gleich'\n  days: ' Tage'\n  hours: ' Std.'\n");
        // The configured words replace the unit suffixes as they stand, leading spaces included.
        assertEquals("2 Tage 3 Std.", plugin.formatDuration(2 * 86_400_000L + 3 * 3_600_000L));
        // A negative duration shows the configured word for now, the same as zero.
        assertEquals("gleich", plugin.formatDuration(-5));
    }
}
