/*
 * Tests opening crates in the pick, roll and instant modes, from a bound block and from /crates
 * open. A pick crate opens a menu. Clicking a reward opens a confirmation, and slot 11 there takes
 * the reward, spends the keys and delivers money, points, items, commands, messages, broadcasts
 * and particles. Roll crates settle on a drawn reward; a player who leaves mid-roll gets the keys
 * back, and a roll still running when the server stops is delivered. The tests also cover refusals
 * that keep the keys, key items being spent before balance, weighted draws, and reward layout over
 * menu pages. Helpers write crate files bound to a chest, read Bob's balance and tick until a text
 * is printed.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Pick, roll and instant crates and the preview, from a crate block and from /crates open. */
class OpenCrateTest extends ServerHarness {

    /** Writes a crate bound to the chest at 0 64 0 and reloads. */
    private void crate(String id, String body) throws IOException {
        // The binding line goes before the given YAML body. The chest is placed after the reload.
        write("crates/" + id + ".yml", "locations: ['world;0;64;0']\n" + body);
        run("crates reload");
        run("block 0 64 0 CHEST");
    }

    private int balance(String id) {
        return plugin.store().get(server.player("Bob").getUniqueId(), "Bob").keys(id);
    }

    /** Ticks until the output holds the text, at most 400 ticks; returns what was printed. */
    private String tickUntil(String text) {
        StringBuilder out = new StringBuilder();
        // Stops as soon as the text shows up in the output gathered so far, or after 400 ticks,
        // whichever comes first.
        for (int i = 0; i < 400 && !out.toString().contains(text); i++) out.append(run("tick"));
        return out.toString();
    }

    @Test
    void pickCrateSpendsKeyItemsFirstAndDelivers() {
        run("join Alex op");
        run("join Bob");
        run("block 0 64 0 CHEST");
        run("look Alex 0 64 0");
        run("as Alex crates setloc normal");
        run("keys give Bob normal 1 item");
        run("keys give Bob normal 1");
        run("use Bob 0 64 0");
        // Bob holds one key item and one balance key, and the normal crate's menu shows its
        // diamond reward in slot 11.
        assertTrue(run("show Bob").contains("11: DIAMOND x3 \"&b3 Diamonds\""));
        run("click Bob 11");
        assertTrue(run("show Bob").contains("Take &b3 Diamonds"));
        String out = run("click Bob 11");
        assertTrue(out.contains("You received &b3 Diamonds &afrom &aNormal Crate&a! &7Keys left: &f1"), out);
        String inv = run("show Bob");
        // The menu is closed, the diamonds have arrived and the key item is gone, while the
        // balance key remains. So the item key was spent first.
        assertTrue(inv.contains("view: none") && inv.contains("DIAMOND x3") && !inv.contains("Normal Key"), inv);
        assertEquals(1, balance("normal"));
        assertEquals(1, plugin.store().get(server.player("Bob").getUniqueId(), "Bob").opens("normal"));
    }

    @Test
    void pickDeliversEveryKindAndAnnounces() throws IOException {
        // Gives points-command a command to run, because the empty default would send no points.
        write("settings.yml", read("settings.yml").replace("points-command: ''",
                "points-command: 'LP user %player% meta add points %amount%'"));
        crate("box", """
                rewards:
                  all:
                    material: EMERALD
                    name: Prize
                    money: 100
                    points: 10
                    items: [{material: STONE, amount: 2}]
                    commands: ['say %player% %uuid% %crate% %crate_id% %reward%', '/lp user %player% parent add vip']
                    messages: ['&7Note for %player%']
                    broadcast: '&6%player% got %reward%'
                  plain:
                    material: APPLE
                """);
        run("join Alex");
        run("join Bob");
        String uuid = server.player("Bob").getUniqueId().toString();
        run("keys give Bob box 2");
        run("use Bob 0 64 0");
        run("click Bob 10");
        String out = run("click Bob 11");
        // The reward 'all' sits in slot 10, and slot 11 of the confirmation takes it. In both
        // commands that begin with lp, upper or lower case and with or without a slash, %player%
        // becomes Bob's UUID.
        assertTrue(out.contains("'LP user " + uuid + " meta add points 10'"), out);
        // In the say command, %player% is Bob's name, %crate% is the crate's display name,
        // %crate_id% is box and %reward% is the reward id.
        assertTrue(out.contains("'say Bob " + uuid + " Box box all'"), out);
        assertTrue(out.contains("'/lp user " + uuid + " parent add vip'"), out);
        assertTrue(out.contains("Bob chat: &7Note for Bob"), out);
        assertTrue(run("show Bob").contains("STONE x2"));
        assertEquals(100, server.economy().getBalance(server.player("Bob")));
        out = run("tick");
        // The broadcast reaches every online player on the next tick, and in it %reward% shows the
        // reward's name, Prize.
        assertTrue(out.contains("Alex chat: &6Bob got Prize") && out.contains("Bob chat: &6Bob got Prize"), out);
        assertTrue(run("particles Bob").contains("TOTEM_OF_UNDYING=30"));
        // A reward without a broadcast line is announced only with announce-every-reward.
        write("settings.yml", read("settings.yml").replace("announce-every-reward: false", "announce-every-reward: true"));
        run("crates reload");
        run("use Bob 0 64 0");
        run("click Bob 11");
        run("click Bob 11");
        // Slot 11 of the menu is 'plain', which has no broadcast line of its own, so the default
        // announcement is used.
        assertTrue(run("tick").contains("Alex chat: &6Bob &7won plain &7from Box&7!"));
    }

    @Test
    void rollSettlesOnTheDrawnRewardRefundsLeaversAndDeliversOnStop() {
        run("join Bob");
        run("block 0 64 0 ENDER_CHEST");
        run("join Alex op");
        run("look Alex 0 64 0");
        run("as Alex crates setloc special");
        run("keys give Bob special 1");
        run("use Bob 0 64 0");
        // The key is spent as soon as the roll starts.
        assertEquals(0, balance("special"));
        assertTrue(run("show Bob").contains("Rolling"));
        tickUntil("block.note_block.pling");
        String centre = run("show Bob").lines().filter(l -> l.startsWith("  13: ")).findFirst().orElseThrow();
        // When the pling sounds, the reward name is read from between the first pair of quotes in
        // centre slot 13. The delivery that follows has to name the same reward.
        String name = centre.substring(centre.indexOf('"') + 1, centre.indexOf('"', centre.indexOf('"') + 1));
        String out = tickUntil("You received");
        assertTrue(out.contains("You received " + name + " &afrom &dSpecial Crate"), centre + out);

        run("keys give Bob special 1");
        run("use Bob 0 64 0");
        run("tick 3");
        run("quit Bob");
        // Bob leaves three ticks into a second roll, and his key comes back, as the balance shows
        // after he rejoins.
        assertTrue(tickUntil("Refunded").contains("Refunded 1 special key(s) to Bob"));
        run("join Bob");
        assertEquals(1, balance("special"));
        run("use Bob 0 64 0");
        run("tick 3");
        server.stop();
        String afterStop = server.output().substring(server.output().lastIndexOf("Disabling SKCrates"));
        // A third roll is cut short by stopping the server, and the reward is still delivered
        // after the plugin starts disabling.
        assertTrue(afterStop.contains("You received"), afterStop);
    }

    @Test
    void instantCrateDeliversAtOnceThenCoolsDown() {
        run("join Alex op");
        run("join Bob");
        run("block 0 64 0 GOLD_BLOCK");
        run("look Alex 0 64 0");
        run("as Alex crates setloc gold");
        run("keys give Bob gold 2");
        String out = run("use Bob 0 64 0");
        assertTrue(out.contains("from &6Gold Crate&a! &7Keys left: &f1"), out);
        assertTrue(run("show Bob").contains("view: none"));
        // The instant open made no menu. A second open through the command is refused because of
        // the 30 s cooldown, and no key is spent on it.
        assertTrue(run("crates open gold Bob").contains("again in &f30s"));
        assertEquals(1, balance("gold"));
    }

    @Test
    void leftClickPreviewsAndPicksNothing() {
        run("join Alex op");
        run("join Bob");
        run("block 0 64 0 CHEST");
        run("look Alex 0 64 0");
        run("as Alex crates setloc normal");
        run("keys give Bob normal 1");
        assertTrue(run("hit Bob 0 64 0").contains("Bob actionbar: &7Preview of &aNormal Crate"));
        String out = run("click Bob 11");
        // In the preview, clicking a reward only plays the click sound and the preview stays open,
        // so Bob's key is not spent.
        assertTrue(out.contains("ui.button.click") && run("show Bob").contains("&aNormal Crate &8-"), out);
        assertEquals(1, balance("normal"));
    }

    @Test
    void refusalsAnswerAndKeepTheKeys() throws IOException {
        crate("box", """
                permission: box.open
                cooldown-seconds: 3725
                rewards:
                  cash: {material: GOLD_INGOT, money: 100}
                  apple: {material: APPLE, max-per-player: 0}
                  vip: {material: ELYTRA, permission: vip}
                  off: {material: STONE, enabled: false}
                """);
        run("join Bob");
        assertTrue(run("use Bob 0 64 0").contains("You do not have permission"));
        run("perm Bob box.open");
        run("use Bob 0 64 0");
        String menu = run("show Bob");
        // vip is listed even though Bob lacks its permission. It is refused only when he tries to
        // take it.
        assertTrue(menu.contains("12: ELYTRA") && !menu.contains("STONE"), menu);
        assertTrue(run("click Bob 10").contains("You need &f1 &ckey(s) for Box&c - you have &f0"));
        run("keys give Bob box 5");
        run("click Bob 12");
        assertTrue(run("click Bob 11").contains("You may not take vip"));
        run("use Bob 0 64 0");
        run("click Bob 11");
        assertTrue(run("click Bob 11").contains("You already took apple &c0 time(s)"));
        // 2304 dirt is 36 full stacks of 64, which fills every inventory slot.
        run("give Bob DIRT 2304");
        run("use Bob 0 64 0");
        run("click Bob 11");
        assertTrue(run("click Bob 11").contains("You need &f1 &cfree inventory slot(s)"));
        run("moneycap 50");
        run("use Bob 0 64 0");
        run("click Bob 10");
        // The mock economy's cap of 50 blocks the payment of 100, and all 5 keys come back.
        assertTrue(run("click Bob 11").contains("could not be paid (The balance may not exceed 50.00) - your keys were given back"));
        assertEquals(5, balance("box"));
        run("moneycap 1000");
        run("use Bob 0 64 0");
        run("click Bob 10");
        run("click Bob 11");
        run("use Bob 0 64 0");
        run("click Bob 10");
        // The cooldown of 3725 s is 1h 2m 5s, shown with its two largest units. It starts from the
        // open that succeeded after the cap was raised.
        assertTrue(run("click Bob 11").contains("again in &f1h 2m"));
        run("perm Bob skcrates.use false");
        // Without skcrates.use, even the left-click preview is refused.
        assertTrue(run("hit Bob 0 64 0").contains("You do not have permission"));
        write("crates/box.yml", read("crates/box.yml").replace("permission: box.open", "enabled: false"));
        run("crates reload");
        assertTrue(run("crates open box Bob").contains("Box &cis disabled right now."));
        // Only the single successful open spent a key, so 5 became 4.
        assertEquals(4, balance("box"));
    }

    @Test
    void keyItemsGoFirstAndAFailedSpendTakesNothing() throws IOException {
        crate("box", """
                keys-per-open: 2
                key-item: {material: STICK, name: Box Key}
                rewards:
                  apple: {material: APPLE}
                """);
        run("join Bob");
        run("keys give Bob box 1 item");
        run("keys give Bob box 2");
        run("use Bob 0 64 0");
        run("click Bob 10");
        run("keys take Bob box 2");
        // Each open costs 2 keys. Once his balance is taken, Bob holds only the one stick, so the
        // open is refused and the stick is left in place.
        assertTrue(run("click Bob 11").contains("you have &f1"));
        assertTrue(run("show Bob").contains("STICK x1 \"Box Key\""));
        assertEquals(0, balance("box"));
        run("keys give Bob box 1");
        run("use Bob 0 64 0");
        run("click Bob 10");
        run("click Bob 11");
        String inv = run("show Bob");
        assertTrue(inv.contains("APPLE") && !inv.contains("STICK"), inv);
        // One stick plus one balance key make the 2 needed, and both are spent together.
        assertEquals(0, balance("box"));
    }

    @Test
    void drawFollowsWeightsOverThePlayersPool() throws IOException {
        crate("box", """
                mode: instant
                rewards:
                  one: {material: STONE, weight: 1}
                  three: {material: DIRT, weight: 3}
                  zero: {material: SAND, weight: 0}
                  off: {material: CLAY, enabled: false}
                  vip: {material: ELYTRA, permission: vip}
                """);
        run("join Bob");
        Crate box = plugin.crates().get("box");
        // The pool leaves out weight 0, disabled rewards and rewards Bob lacks the permission for.
        assertEquals("[one, three]", box.drawPool(server.player("Bob")).stream().map(Reward::id).toList().toString());
        run("perm Bob vip");
        var pool = box.drawPool(server.player("Bob"));
        assertEquals(3, pool.size());
        Map<String, Integer> counts = new HashMap<>();
        Random random = new Random(7);
        for (int i = 0; i < 5000; i++) counts.merge(box.draw(pool, random).id(), 1, Integer::sum);
        // Seeded draws with weights 1, 3 and 1 (vip) add up to 5. Over 5000 draws that gives about
        // 1000 and 3000.
        assertEquals(1000, counts.get("one"), 100);
        assertEquals(3000, counts.get("three"), 150);
        run("perm Bob vip false");
        // Now 'one' is disabled, 'three' has weight 0, and Bob has lost vip, so his pool is empty.
        // The open is refused and the key is kept.
        write("crates/box.yml", read("crates/box.yml").replace("weight: 1}", "enabled: false}").replace("weight: 3}", "weight: 0}"));
        run("crates reload");
        run("keys give Bob box 1");
        assertTrue(run("use Bob 0 64 0").contains("That reward of Box &cis not available"));
        assertEquals(1, balance("box"));
    }

    @Test
    void rewardsFlowOverContentSlotsAndPages() throws IOException {
        StringBuilder body = new StringBuilder("rewards:\n");
        for (int i = 1; i <= 24; i++) body.append("  r").append(i).append(": {material: STONE, amount: ").append(i).append("}\n");
        body.append("  fixed: {material: GOLD_INGOT, slot: 12}\n  clash: {material: DIRT, slot: 12}\n  button: {material: SAND, slot: 40}\n");
        crate("many", body.toString());
        // The second reward that asks for slot 12 is logged by its id and placed like a reward
        // with no slot.
        assertTrue(server.output().contains("two rewards claim slot 12 - 'clash'"));
        run("join Bob");
        run("crates open many Bob");
        String page = run("show Bob");
        assertTrue(page.contains("10: STONE x1 ") && page.contains("12: GOLD_INGOT") && page.contains("13: STONE x3 ")
                && page.contains("34: STONE x20 ") && page.contains("44: ARROW") && !page.contains("36: ARROW"), page);
        run("click Bob 44");
        page = run("show Bob");
        assertTrue(page.contains("10: STONE x21 ") && page.contains("14: DIRT") && page.contains("15: SAND")
                && page.contains("36: ARROW") && !page.contains("44: ARROW") && !page.contains("16: "), page);
        run("click Bob 36");
        assertTrue(run("show Bob").contains("12: GOLD_INGOT"));
        // Back on page one, slot 36 has no arrow, so clicking it plays no click sound.
        assertFalse(run("click Bob 36").contains("ui.button.click"));
    }
}
