package net.beltaza.crates;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.crates.lib.gui.MenuConfig;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The prize list of one crate, paginated.
 *
 * <p>Rewards sit at their configured slots. Clicking a reward opens {@link RewardEditorMenu};
 * shift-clicking picks it up so it can be moved to another slot. Clicking an empty slot creates a
 * reward *at that slot* after asking for an id.
 */
public final class RewardsEditorMenu extends EditorMenu {

    private final String crateId;
    private final MenuAssets assets;
    private final MenuConfig config;

    /** The crate as last read; {@code null} once it has been deleted. */
    private Crate crate;

    /** Slot to reward id, rebuilt on every draw and read on every click. */
    private final Map<Integer, String> drawn = new HashMap<>();

    /** Id of the reward currently picked up for moving, or {@code null}. */
    private String moving;
    /** Slot the moved reward came from, so a swap can put the other reward there. */
    private int movingFrom = -1;

    private int page;

    public RewardsEditorMenu(Player viewer, CratesPlugin module, String crateId) {
        super(viewer, module);
        this.crateId = crateId;
        this.crate = module.crates().get(crateId);
        // The assets are chosen once, from the crate if it exists or the plugin's crate-menu
        // default otherwise, so the row count stays fixed for this menu even if the crate is
        // deleted later.
        this.assets = crate != null ? crate.menu() : module.crateMenuAssets();
        this.config = assets.config();
    }

    @Override
    protected String title() {
        return text("titles.rewards", "&8Rewards: %crate_id%",
                crate == null ? Crate.missingPlaceholders(crateId) : crate.placeholders());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        // The crate is read again on every draw so edits and deletions made elsewhere show up; a
        // null crate leaves only the frame and paging drawn.
        crate = module.crates().get(crateId);
        drawn.clear();
        List<Map<Integer, Reward>> pages = crate == null ? List.of()
                : Crate.paginate(crate.rewards(), module.rewardSlots(crate), crateId, null);
        // This clamp is what bounds "next", which increments without a limit: with 3 pages and
        // page 5 it drops to 2 (shown as 3), and with no pages it is 0.
        if (page >= pages.size()) {
            page = Math.max(0, pages.size() - 1);
        }

        Map<String, String> placeholders = crate == null
                ? Crate.missingPlaceholders(crateId) : new HashMap<>(crate.placeholders());
        placeholders.put("page", String.valueOf(page + 1));
        // This is at least 1, so a crate with no pages still reads as page 1 of 1.
        placeholders.put("max_page", String.valueOf(Math.max(1, pages.size())));
        placeholders.put("keys", crate == null ? "0" : String.valueOf(module.keysOf(viewer, crate)));
        placeholders.put("cooldown", module.formatDuration(
                module.store().get(viewer.getUniqueId(), viewer.getName()).cooldown(crateId)));

        config.render(getInventory(), placeholders, assets.contentSymbol());
        config.paging(getInventory(), page, Math.max(1, pages.size()));
        if (crate == null) {
            return;
        }

        Map<Integer, Reward> here = pages.get(page);
        for (int slot : module.rewardSlots(crate)) {
            Reward reward = here.get(slot);
            // Empty reward slots get a create (or drop) button.
            if (reward == null) {
                // Create buttons are not recorded in drawn, so clicking one falls through to the
                // reward-slot branch of onClick.
                getInventory().setItem(slot, createButton(slot));
                continue;
            }
            getInventory().setItem(slot, rewardItem(reward));
            // Only real rewards go into drawn; onClick treats any slot found here as a reward.
            drawn.put(slot, reward.id());
        }
    }

    private ItemStack rewardItem(Reward reward) {
        ItemStack icon = reward.menuItem();
        List<String> entry = module.settings().getStringList("editor.items.reward-entry.lore");
        if (entry.isEmpty()) {
            // This fallback lore is used when the settings list is missing or empty.
            entry = List.of("&8&m         ",
                    "&7Id: &f%reward_id%" + (reward.enabled() ? "" : " &c(disabled)"),
                    "&7Weight: &f%weight% &8(mode: roll)",
                    "&eClick: edit",
                    "&eShift-click: pick up to move");
        }
        Lore.append(icon, entry, Map.of("reward_id", reward.id(), "weight", String.valueOf(reward.weight())));

        // The picked-up reward glows so the viewer can see what is being moved.
        if (reward.id().equals(moving)) {
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                meta.setEnchantmentGlintOverride(true);
                icon.setItemMeta(meta);
            }
        }
        return icon;
    }

    private ItemStack createButton(int slot) {
        String kind = moving == null ? "create" : "drop";
        return button(moving == null ? "reward-create" : "reward-drop",
                moving == null ? Material.LIME_STAINED_GLASS_PANE : Material.YELLOW_STAINED_GLASS_PANE,
                moving == null ? "&aCreate a reward here" : "&eMove here",
                moving == null
                        ? List.of("&7A new reward with slot " + slot + ".", "&e", "&eClick, then type its id")
                        : List.of("&7Drops the picked-up reward", "&7onto slot " + slot + "."),
                Map.of("slot", String.valueOf(slot), "action", kind));
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        // The crate is read fresh on each click, because it may have been deleted since the last
        // draw.
        Crate now = module.crates().get(crateId);
        if (now == null) {
            gone();
            return;
        }
        this.crate = now;

        // Only top-inventory clicks get here, so this slot is the menu slot that draw used.
        int slot = event.getSlot();
        String hit = drawn.get(slot);
        if (hit != null) {
            // Shift is checked first, so shift-clicking another reward while one is picked up
            // replaces the pick instead of swapping.
            if (event.isShiftClick()) { // shift-click picks the reward up to move it
                moving = hit;
                movingFrom = slot;
                module.clickSound(viewer);
                module.sendEditor(viewer, "move-pick-target", "&7Now click the slot this reward should move to.", Map.of());
                refresh();
                return;
            }
            if (moving != null && !moving.equals(hit)) {
                // Dropping a reward on an occupied slot swaps the two, in one write.
                Map<String, Object> swap = new HashMap<>();
                // Both slot changes go in one setAll, so the swap is saved together. For example,
                // moving the reward from slot 10 onto one at slot 14 puts the moved reward at 14
                // and the other at 10.
                swap.put("rewards." + moving + ".slot", slot);
                swap.put("rewards." + hit + ".slot", movingFrom);
                finishMove(module.editor().setAll(this.crate, swap));
                return;
            }
            if (moving != null) { // the same reward again: just let go of it
                moving = null;
                movingFrom = -1;
                refresh();
                return;
            }
            module.clickSound(viewer);
            new RewardEditorMenu(viewer, module, crateId, hit).open();
            return;
        }

        // This is an empty reward slot: it drops the picked-up reward here, or creates a new
        // reward if nothing is picked up.
        if (module.rewardSlots(crate).contains(slot)) {
            if (moving != null) {
                finishMove(module.editor().set(this.crate, "rewards." + moving + ".slot", slot));
                return;
            }
            createReward(slot);
            return;
        }

        // Slots that are neither reward slots nor drawn rewards are looked up as layout actions
        // such as paging or closing.
        String action = config.actionAt(slot);
        if (action == null) {
            return;
        }
        switch (action) {
            case "next" -> {
                page++;
                module.clickSound(viewer);
                refresh();
            }
            case "previous" -> {
                if (page > 0) {
                    page--;
                    module.clickSound(viewer);
                    refresh();
                }
            }
            case "close", "back" -> {
                module.clickSound(viewer);
                new CrateEditorMenu(viewer, module, crateId).open();
            }
            default -> { }
        }
    }

    /** Ends a move with the crate as saved, or reports it gone if saving returned none. */
    private void finishMove(Crate now) {
        // The move state is cleared before the result is checked, so a failed save never leaves a
        // reward picked up.
        moving = null;
        movingFrom = -1;
        if (now == null) {
            gone();
            return;
        }
        module.clickSound(viewer);
        module.sendEditor(viewer, "saved", "&aSaved.", Map.of());
        // A new instance is opened rather than a refresh, so the view starts again on the first
        // page.
        new RewardsEditorMenu(viewer, module, crateId).open();
    }

    /** Asks for an id, then creates the reward at the slot that was clicked. */
    private void createReward(int slot) {
        // Every way back from the prompt reopens a fresh menu on the first page.
        Runnable back = () -> new RewardsEditorMenu(viewer, module, crateId).open();
        prompt("prompt-reward-id", "&7Type an id for the new reward - letters, digits, - and _ "
                        + "(&f%cancel%&7 to abort).",
                crate.placeholders(), back, typed -> {
                    // The input is lowercased, then every other character is stripped: "Gold
                    // Sword!" becomes "goldsword".
                    String id = typed.toLowerCase().replaceAll("[^a-z0-9_-]", "");
                    if (id.isEmpty()) {
                        module.sendEditor(viewer, "invalid-id", "&cThat is not a usable id - letters, digits, - and _ only.", Map.of());
                        back.run();
                        return;
                    }
                    // The crate may have been deleted while the prompt was open, so read it again.
                    Crate now = module.crates().get(crateId);
                    if (now == null) {
                        gone();
                        return;
                    }
                    if (module.editor().rewardExists(now, id)) {
                        module.sendEditor(viewer, "id-taken", "&cA reward with that id already exists in this crate.", Map.of());
                        back.run();
                        return;
                    }
                    // A null result from createReward is treated the same as a deleted crate.
                    if (module.editor().createReward(now, id, slot) == null) {
                        gone();
                        return;
                    }
                    module.sendEditor(viewer, "reward-created", "&aReward created - now give it a display item and a payload.", Map.of());
                    new RewardEditorMenu(viewer, module, crateId, id).open();
                });
    }
}
