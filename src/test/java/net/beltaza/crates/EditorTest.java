/*
 * Plays an op through the crate editor menus by clicks and chat answers. Each step is checked both
 * in the crate's YAML file on disk and in the reloaded crate objects. The tests cover the crate
 * page, the rewards page and one reward's page, and the particle and location editors. They also
 * cover cancelled and timed-out prompts, refused input and swapped reward slots. Finally, a crate
 * file that breaks or vanishes mid-edit must not be overwritten, and items set in the editor must
 * come back unchanged. Buttons are named by slot number only.
 */
package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The crate editor menus and their chat prompts, driven as an admin would. */
class EditorTest extends ServerHarness {

    /** Alex (op) answers the open prompt; the answer is handled on the next tick. */
    private String answer(String text) {
        // Chat and the following tick go into one returned text, so replies sent while the answer
        // is handled are included.
        return run("chat Alex " + text) + run("tick");
    }

    /** The title line of what Alex sees. */
    private String view() {
        // Show output begins with the view line: the menu title, or none while no menu is open.
        return run("show Alex").lines().findFirst().orElse("");
    }

    private YamlConfiguration crate(String id) {
        // Reads the file straight from disk, so each check sees what the editor saved.
        return YamlConfiguration.loadConfiguration(file("crates/" + id + ".yml"));
    }

    @Test
    void editsACrateAndItsRewardsFromTheMenus() {
        run("join Alex op");
        run("join Bob");
        assertTrue(run("as Bob crates edit").contains("You do not have permission"));
        run("as Alex crates edit");
        assertTrue(view().contains("Crate Editor"));
        run("click Alex 1 left"); // normal
        assertTrue(view().contains("Edit crate: normal"));

        // Slots 10 to 16 set name, description, key id, keys per open, permission, enabled and
        // mode, as the checks below show; 15 and 16 need no answer, and 16 switches normal from
        // pick to roll.
        run("click Alex 10 left");
        assertTrue(answer("&#27F123Shiny Crate").contains("Saved."));
        run("click Alex 11 left");
        // A left-click adds this line after the existing one, and the right-click further down
        // clears all of them.
        answer("&7Second line");
        run("click Alex 12 left");
        // 'Gold Key!' is saved as the key id goldkey: lower-cased, with the space and '!' dropped.
        answer("Gold Key!");
        run("click Alex 13 left");
        // The spaces around the number are trimmed, and 3 is saved.
        answer(" 3 ");
        run("click Alex 14 left");
        answer("crates.normal");
        run("click Alex 15 left");
        run("click Alex 16 left");
        YamlConfiguration yaml = crate("normal");
        assertEquals("&#27F123Shiny Crate", yaml.getString("display-name"));
        assertEquals(List.of("&7Choose the reward you want.", "&7Second line"), yaml.getStringList("description"));
        assertEquals("goldkey", yaml.getString("key-id"));
        assertEquals(3, yaml.getInt("keys-per-open"));
        assertEquals("crates.normal", yaml.getString("permission"));
        assertFalse(yaml.getBoolean("enabled", true));
        assertEquals("roll", yaml.getString("mode"));
        run("click Alex 11 right");
        assertTrue(crate("normal").getStringList("description").isEmpty());
        Crate now = plugin.crates().get("normal");
        assertEquals("goldkey", now.keyId());
        assertEquals(Crate.Mode.ROLL, now.mode());
        // The stored &#RRGGBB form comes back in the list as &x followed by each digit behind its
        // own &.
        assertTrue(run("crates list").contains("(&x&2&7&F&1&2&3Shiny Crate"));

        // Rewards: a new one at an empty slot, then each of its buttons.
        run("click Alex 21 left");
        // Slot 10 on the rewards page is empty, so it starts a new reward; 'Lucky Gem!' gives the
        // id luckygem, placed at slot 10.
        run("click Alex 10 left");
        assertTrue(answer("Lucky Gem!").contains("Reward created"));
        assertTrue(view().contains("Reward: luckygem"));
        run("click Alex 11 left");
        // '2,5' is read with a decimal comma and saved as money 2.5.
        answer("2,5");
        run("click Alex 12 left");
        // The leading slash is stripped before the command is saved.
        answer("/say hi %player%");
        run("click Alex 13 left");
        answer("&aHello");
        run("click Alex 14 left");
        answer("&6%player% got %reward%");
        run("click Alex 15 left");
        answer("vip.gem");
        run("click Alex 16 left");
        answer("4");
        // On the reward page, 11 is money, 12 commands, 13 messages, 14 broadcast, 15 permission,
        // 16 max per player, 20 weight and 22 the enabled toggle.
        run("click Alex 20 left");
        answer("7.5");
        run("click Alex 22 left");
        yaml = crate("normal");
        assertEquals(10, yaml.getInt("rewards.luckygem.slot"));
        assertEquals(2.5, yaml.getDouble("rewards.luckygem.money", 0));
        assertEquals(List.of("say hi %player%"), yaml.getStringList("rewards.luckygem.commands"));
        assertEquals(List.of("&aHello"), yaml.getStringList("rewards.luckygem.messages"));
        assertEquals("&6%player% got %reward%", yaml.getString("rewards.luckygem.broadcast"));
        assertEquals("vip.gem", yaml.getString("rewards.luckygem.permission"));
        assertEquals(4, yaml.getInt("rewards.luckygem.max-per-player"));
        assertEquals(7.5, yaml.getDouble("rewards.luckygem.weight", 0));
        assertFalse(yaml.getBoolean("rewards.luckygem.enabled", true));
        Reward gem = plugin.crates().get("normal").reward("luckygem");
        assertEquals(2.5, gem.money());
        assertEquals(4, gem.maxPerPlayer());

        // Right-clicks clear commands, messages and broadcast; the broadcast stays in the file as
        // an empty string.
        run("click Alex 12 right");
        run("click Alex 13 right");
        run("click Alex 14 right");
        assertTrue(crate("normal").getStringList("rewards.luckygem.commands").isEmpty());
        assertTrue(crate("normal").getStringList("rewards.luckygem.messages").isEmpty());
        assertEquals("", crate("normal").getString("rewards.luckygem.broadcast"));
        // Deleting needs a shift-click on 26; a plain click only warns and keeps the reward.
        assertTrue(run("click Alex 26 left").contains("Shift-click the TNT"));
        assertTrue(crate("normal").contains("rewards.luckygem"));
        assertTrue(run("click Alex 26 shift").contains("Reward deleted."));
        assertFalse(crate("normal").contains("rewards.luckygem"));
        assertNull(plugin.crates().get("normal").reward("luckygem"));
        assertTrue(view().contains("Rewards: normal"));
    }

    @Test
    void particlesAndLocationsEditors() {
        run("join Alex op");
        run("block 1 64 1 CHEST");
        run("block 3 64 1 CHEST");
        run("look Alex 1 64 1");
        run("as Alex crates setloc normal");
        run("look Alex 3 64 1");
        run("as Alex crates setloc normal");
        run("as Alex crates edit normal");
        // Slot 22 opens the particle editor, whose types are paged; page two starts with choice
        // 45, which slot 0 then picks.
        run("click Alex 22 left");
        assertTrue(run("show Alex").contains("POPPY x1 \"&eHeart\""));
        run("click Alex 53 left"); // next page of types
        String shown = run("show Alex");
        assertTrue(shown.startsWith("Alex view: &8Particles: normal (2/2)"), shown);
        assertTrue(shown.contains("\"&ePrevious page\""));
        run("click Alex 0 left");
        // Buttons 48 to 51 change shape, density, interval and colour; the checks only show
        // density fell below 12 and the interval below 4.
        run("click Alex 48 left");
        run("click Alex 49 right");
        run("click Alex 50 left");
        run("click Alex 51 left");
        YamlConfiguration yaml = crate("normal");
        String picked = CrateParticles.choices().get(45).name();
        assertEquals(picked, yaml.getString("particles.type"));
        assertEquals("spiral", yaml.getString("particles.shape"));
        assertTrue(yaml.getInt("particles.density") < 12);
        assertTrue(yaml.getInt("particles.interval-ticks") < 4);
        assertFalse(yaml.getString("particles.color").isEmpty());
        assertEquals(picked, plugin.crates().get("normal").particles().typeName());
        // Slot 47 turns particles off.
        run("click Alex 47 left");
        assertFalse(crate("normal").getBoolean("particles.enabled", true));

        // Slot 45 goes back to the crate page, where 23 opens the bound locations.
        run("click Alex 45 left");
        run("click Alex 23 left");
        shown = run("show Alex");
        assertTrue(shown.contains("world &f1 64 1") && shown.contains("world &f3 64 1"), shown);
        // Locations are listed in binding order, so slot 0 is the block at 1 64 1, and removing it
        // needs a shift-click.
        assertTrue(run("click Alex 0 left").contains("Shift-click a location"));
        assertTrue(run("click Alex 0 shift").contains("Location removed."));
        // The file keeps locations as world;x;y;z strings, and the crate's block set shrinks with
        // it.
        assertEquals(List.of("world;3;64;1"), crate("normal").getStringList("locations"));
        assertEquals(1, plugin.crates().get("normal").blocks().size());
        assertFalse(run("show Alex").contains("world &f1 64 1"));
    }

    @Test
    void promptCancelAndTimeout() throws Exception {
        run("join Alex op");
        run("as Alex crates edit normal");
        String before = read("crates/normal.yml");
        run("click Alex 10 left");
        // While a prompt waits, no menu is open.
        assertTrue(view().contains("none"));
        // CANCEL ends the prompt, leaves the file unchanged and reopens the crate page.
        assertTrue(answer("CANCEL").contains("Cancelled - nothing was changed."));
        assertTrue(view().contains("Edit crate: normal"));

        // The timeout drops to five seconds, so the 5.2-second sleep outlasts it.
        write("settings.yml", read("settings.yml").replace("timeout-seconds: 60", "timeout-seconds: 5"));
        run("crates reload");
        run("as Alex crates edit normal");
        run("click Alex 10 left");
        Thread.sleep(5_200);
        // Too late: the answer is plain chat and nothing changes.
        assertTrue(answer("Late Name").contains("<Alex> Late Name"));
        assertEquals(before, read("crates/normal.yml"));
        assertTrue(view().contains("none"));
    }

    @Test
    void invalidInputIsRefusedAndTheMenuReopens() throws Exception {
        run("join Alex op");
        run("as Alex crates edit normal");
        String before = read("crates/normal.yml");
        // Keys per open refuses text and 0, and the key id refuses an answer with no usable
        // characters; each refusal reopens the crate page unchanged.
        for (String[] step : new String[][] {{"13", "abc"}, {"13", "0"}, {"12", "!!!"}}) {
            run("click Alex " + step[0] + " left");
            String out = answer(step[1]);
            assertTrue(out.contains("That is not a number") || out.contains("not a usable id"), out);
            assertTrue(view().contains("Edit crate: normal"));
        }
        run("click Alex 21 left");
        run("click Alex 10 left");
        // A new reward name with no usable characters fails the same way, and diamonds is refused
        // as an id already taken.
        assertTrue(answer("  !! ").contains("not a usable id"));
        run("click Alex 10 left");
        assertTrue(answer("Diamonds").contains("already exists"));
        assertTrue(view().contains("Rewards: normal"));
        run("click Alex 11 left");
        // Negative money, negative max per player and a weight that is not a number are refused on
        // the reward page.
        for (String[] step : new String[][] {{"11", "-3"}, {"16", "-2"}, {"20", "heavy"}}) {
            run("click Alex " + step[0] + " left");
            assertTrue(answer(step[1]).contains("That is not a number"));
            assertTrue(view().contains("Reward: diamonds"));
        }
        // None of the refused answers reached the file.
        assertEquals(before, read("crates/normal.yml"));
    }

    @Test
    void movingARewardOntoAnotherSwapsTheirSlots() {
        run("join Alex op");
        run("as Alex crates edit normal");
        run("click Alex 21 left");
        // Shift-click picks diamonds up for moving; clicking the sword's slot 13 swaps the two.
        assertTrue(run("click Alex 11 shift").contains("Now click the slot"));
        assertTrue(run("click Alex 13 left").contains("Saved."));
        assertEquals(13, crate("normal").getInt("rewards.diamonds.slot"));
        assertEquals(11, crate("normal").getInt("rewards.sword.slot"));
        // A second move puts diamonds at 12, and the reloaded crate's first page shows the diamond
        // there.
        run("click Alex 13 shift");
        run("click Alex 12 left");
        assertEquals(12, crate("normal").getInt("rewards.diamonds.slot"));
        assertEquals(Material.DIAMOND, plugin.crates().get("normal").pages().get(0).get(12).menuItem().getType());
    }

    @Test
    void brokenOrRemovedCrateFileIsNeverWrittenOver() throws Exception {
        run("join Alex op");
        run("as Alex crates edit normal");
        // The unclosed list makes normal.yml unparsable while the editor is still open.
        String broken = read("crates/normal.yml") + "mode: [unclosed\n";
        write("crates/normal.yml", broken);
        // The enabled toggle now finds no usable crate file and changes nothing.
        assertTrue(run("click Alex 15 left").contains("no longer exists"));
        run("as Alex crates edit normal");
        run("click Alex 21 left");
        run("click Alex 11 left");
        // Slot 10 opens the reward's items view; stone is put there, and closing reports the
        // missing crate instead of saving.
        run("click Alex 10 left");
        run("put Alex 1 STONE 3");
        assertTrue(run("close Alex").contains("no longer exists"));
        // Neither step wrote over the broken file.
        assertEquals(broken, read("crates/normal.yml"));

        run("as Alex crates edit gold");
        run("click Alex 10 left");
        // Gold is removed while its name prompt waits, so the answer is refused and no file comes
        // back.
        run("crates remove gold confirm");
        assertTrue(answer("New Name").contains("no longer exists"));
        assertFalse(file("crates/gold.yml").exists());
        assertTrue(view().contains("none"));
    }

    @Test
    void itemsSetInTheEditorComeBackTheSame() {
        run("join Alex op");
        run("as Alex crates edit normal");
        run("click Alex 21 left");
        run("click Alex 11 left"); // diamonds
        server.player("Alex").getInventory().setItem(0, rich(Material.IRON_SWORD));
        // Clicking 54 takes the decorated sword from the player's inventory as the reward's icon;
        // the crate menu checks below show its name, lore and enchantments kept.
        assertTrue(run("click Alex 54 left").contains("Saved."));
        // Slot 10 opens the reward's items; the three diamonds go to the player's inventory and an
        // axe is put at 4, so closing saves one item.
        run("click Alex 10 left");
        run("click Alex 0 left"); // the three diamonds onto the cursor ...
        run("click Alex 30 left"); // ... and into Alex's own inventory
        server.player("Alex").getOpenInventory().getTopInventory().setItem(4, rich(Material.DIAMOND_AXE));
        assertTrue(run("close Alex").contains("Items saved."));
        run("tick");
        assertTrue(view().contains("Reward: diamonds"));
        assertEquals(1, crate("normal").getList("rewards.diamonds.items").size());

        run("close Alex");
        server.player("Alex").getInventory().clear();
        // With a key and an empty inventory, the crate is opened and the icon is read from slot
        // 11.
        run("keys give Alex normal 1");
        run("as Alex crates open normal");
        ItemMeta shown = server.player("Alex").getOpenInventory().getTopInventory().getItem(11).getItemMeta();
        ItemMeta set = rich(Material.IRON_SWORD).getItemMeta();
        assertEquals(set.getDisplayName(), shown.getDisplayName());
        // The crate menu adds lines after the item's own lore, so only the first two are compared.
        assertEquals(set.getLore(), shown.getLore().subList(0, 2));
        assertEquals(set.getEnchants(), shown.getEnchants());
        // The second click confirms the claim, and the axe lands in the first inventory slot with
        // all of its meta.
        run("click Alex 11 left");
        run("click Alex 11 left"); // confirm
        ItemStack got = server.player("Alex").getInventory().getItem(0);
        assertTrue(rich(Material.DIAMOND_AXE).isSimilar(got), String.valueOf(got));
    }

    /**
     * Builds an item with a hex-coloured, partly bold name, two coloured lore lines and Sharpness
     * 5 added with the level limit ignored.
     */
    private static ItemStack rich(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("\u00a7x\u00a72\u00a77\u00a7f\u00a71\u00a72\u00a73Hex \u00a7lBlade");
        meta.setLore(List.of("\u00a77Line one", "\u00a7x\u00a7a\u00a7b\u00a7c\u00a7d\u00a7e\u00a7fLine two"));
        meta.addEnchant(Enchantment.SHARPNESS, 5, true);
        item.setItemMeta(meta);
        return item;
    }
}
