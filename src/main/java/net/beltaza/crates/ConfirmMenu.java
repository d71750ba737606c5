/*
 * A confirmation popup for one reward of one crate, laid out from the plugin's confirm menu
 * config. The title and items are filled from the crate's placeholders plus the reward name, the
 * viewer's key count and their remaining picks. Only the crate and reward ids are trusted across
 * clicks. Each click looks both up again: a missing or disabled crate closes the menu, and a
 * missing or disabled reward returns to CrateMenu. Otherwise the slot's action confirms through
 * module.openCrate, goes back, or closes. Closing reports the crate id to module.onMenuClosed.
 */
package net.beltaza.crates;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.crates.lib.gui.Menu;
import net.beltaza.crates.lib.gui.MenuConfig;
import net.beltaza.crates.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * The prize-confirm popup shown when a reward is picked in a pick-mode crate.
 *
 * <p>Laid out from the plugin's confirm menu config; each slot's action
 * decides what a click there does.</p>
 */
public final class ConfirmMenu extends Menu implements CrateView {

    private final CratesPlugin module;
    private final MenuConfig config;
    /**
     * The ids stay fixed while the crate and reward objects below are swapped for freshly
     * looked-up ones.
     */
    private final String crateId;
    private final String rewardId;
    private Crate crate;
    private Reward reward;

    public ConfirmMenu(Player viewer, CratesPlugin module, Crate crate, Reward reward) {
        super(viewer);
        this.module = module;
        this.crate = crate;
        this.reward = reward;
        this.crateId = crate.id();
        this.rewardId = reward.id();
        this.config = module.confirmMenuAssets().config();
    }

    @Override
    public String crateId() {
        return crateId;
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), placeholders());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    private Map<String, String> placeholders() {
        Map<String, String> values = new HashMap<>(crate.placeholders());
        values.put("reward", reward.displayName());
        values.put("keys", String.valueOf(module.keysOf(viewer, crate)));

        // A negative maxPerPlayer means unlimited. Otherwise picks left is the limit minus the
        // picks already used, clamped at zero: a limit of 3 with 1 used gives 2, and 3 with 5 used
        // gives 0.
        if (reward.maxPerPlayer() < 0) {
            values.put("picks_left", module.unlimitedText());
        } else {
            int used = module.store().get(viewer.getUniqueId(), viewer.getName()).picks(crateId, rewardId);
            values.put("picks_left", String.valueOf(Math.max(0, reward.maxPerPlayer() - used)));
        }
        return values;
    }

    @Override
    protected void draw() {
        Map<String, String> placeholders = placeholders();
        // The layout is rendered first, so the reward item overwrites whatever the config put in
        // "reward" slots.
        config.render(getInventory(), placeholders);

        // The reward being confirmed goes into every slot whose action is "reward".
        for (int slot : config.slotsOfAction("reward")) {
            getInventory().setItem(slot, reward.confirmItem());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory do nothing.
        if (!clickedTopInventory(event)) return;

        // Re-resolve in case the crate was disabled or reloaded while open.
        Crate fresh = module.crates().get(crateId);
        if (fresh == null || !fresh.enabled()) {
            viewer.closeInventory();
            return;
        }
        Reward freshReward = fresh.reward(rewardId);
        // The crate still exists but this reward is gone or disabled, so the viewer is sent back
        // to the crate's menu.
        if (freshReward == null || !freshReward.enabled()) {
            this.crate = fresh;
            new CrateMenu(viewer, module, fresh).open();
            return;
        }
        this.crate = fresh;
        this.reward = freshReward;

        String action = config.actionAt(event.getSlot());
        // Slots without an action, such as filler, ignore clicks.
        if (action == null) return;

        switch (action) {
            case "confirm" -> {
                module.clickSound(viewer);
                // The crate and reward passed on are the fresh ones looked up on this click.
                module.openCrate(viewer, crate, reward);
            }
            case "cancel", "back" -> {
                module.clickSound(viewer);
                new CrateMenu(viewer, module, crate).open();
            }
            case "close" -> viewer.closeInventory();
            // Action names not handled here are ignored.
            default -> { }
        }
    }

    @Override
    protected void onClose(InventoryCloseEvent event) {
        // Reports the stored crate id, which stays the same even after the crate object is
        // swapped.
        module.onMenuClosed(viewer, crateId);
    }
}
