/*
 * Paged reward view for one crate: draw renders the configured layout and paging controls with
 * placeholders for keys, page, max page and cooldown, then fills the reward slots from the current
 * page. Each click re-reads the crate by id, so edits, disabling or deletion made while the menu
 * is open apply at once. Outside view mode, a reward click compares the player's keys with the key
 * cost before opening ConfirmMenu; other slots run the layout's next, previous, back or close
 * actions.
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
 * Shows a crate's rewards page by page; clicking a reward leads to the confirmation menu.
 */
public final class CrateMenu extends Menu implements CrateView {

    private final CratesPlugin module;
    private final MenuAssets assets;
    private final MenuConfig config;
    private final String crateId;

    /**
     * Replaced with the plugin's current copy on every click; crateId stays fixed so that lookup
     * is possible.
     */
    private Crate crate;
    /**
     * Slot to reward id for the page last drawn, cleared each time the rewards are redrawn.
     */
    private final Map<Integer, String> drawn = new HashMap<>();
    /**
     * Zero-based; shown to players as page + 1.
     */
    private int page;

    /**
     * View mode: the player is only looking at the rewards, so clicking a reward only plays
     * the click sound.
     */
    private final boolean nurAnsehen;

    public CrateMenu(Player viewer, CratesPlugin module, Crate crate) {
        this(viewer, module, crate, false);
    }

    /** @param nurAnsehen the player is only browsing the rewards */
    public CrateMenu(Player viewer, CratesPlugin module, Crate crate, boolean nurAnsehen) {
        super(viewer);
        this.module = module;
        this.crate = crate;
        this.crateId = crate.id();
        this.assets = crate.menu();
        this.config = assets.config();
        this.nurAnsehen = nurAnsehen;
    }

    @Override
    public String crateId() {
        return crateId;
    }

    @Override
    protected String title() {
        // An empty title override means the layout's own title is used.
        return Text.apply(
                crate.titleOverride().isEmpty() ? config.title() : crate.titleOverride(),
                placeholders());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    private Map<String, String> placeholders() {
        Map<String, String> data = new HashMap<>(crate.placeholders());
        data.put("keys", String.valueOf(module.keysOf(viewer, crate)));
        data.put("page", String.valueOf(page + 1));
        // A crate with no pages still reports one page.
        data.put("max_page", String.valueOf(Math.max(1, crate.pages().size())));
        data.put("cooldown", module.formatDuration(
                module.store().get(viewer.getUniqueId(), viewer.getName()).cooldown(crateId)));
        return data;
    }

    @Override
    protected void draw() {
        Map<String, String> data = placeholders();
        config.render(getInventory(), data, assets.contentSymbol());
        config.paging(getInventory(), page, Math.max(1, crate.pages().size()));
        // Rewards are drawn after the layout, so their items or empty slots are what remain in the
        // reward slots.
        drawRewards();
    }

    /** Redraws the reward slots for the current page. */
    private void drawRewards() {
        drawn.clear();
        // Pulls page back to the last page when the crate now has fewer pages, e.g. page 4 with 3
        // pages becomes 2.
        if (page >= crate.pages().size()) page = Math.max(0, crate.pages().size() - 1);
        Map<Integer, Reward> layout = crate.pages().get(page);

        for (int slot : module.rewardSlots(crate)) {
            Reward reward = layout.get(slot);
            if (reward == null) {
                // Slots with no reward on this page are emptied so items from the previous page
                // don't linger.
                getInventory().setItem(slot, null);
                continue;
            }
            getInventory().setItem(slot, reward.menuItem());
            drawn.put(slot, reward.id());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        Crate current = module.crates().get(crateId);
        // A crate deleted or disabled while the menu is open closes the menu.
        if (current == null || !current.enabled()) {
            viewer.closeInventory();
            return;
        }
        crate = current;

        String id = drawn.get(event.getSlot());
        if (id != null) {
            Reward reward = crate.reward(id);
            if (reward == null || !reward.enabled()) {
                // The reward was removed or disabled since the last draw, so the page is redrawn.
                refresh();
                return;
            }
            if (nurAnsehen) {
                module.clickSound(viewer);
                return;
            }
            int keys = module.keysOf(viewer, crate);
            // Not enough keys: the no-keys message gets the player's actual count in keys, e.g. 0
            // keys against a cost of 1.
            if (keys < crate.keyCost()) {
                Map<String, String> data = new HashMap<>(crate.placeholders());
                data.put("keys", String.valueOf(keys));
                module.send(viewer, "no-keys", data);
                module.denySound(viewer);
                return;
            }
            module.clickSound(viewer);
            new ConfirmMenu(viewer, module, crate, reward).open();
            return;
        }

        String action = config.actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "next" -> {
                // With 3 pages, next works from pages 0 and 1; on page 2, 3 < 3 fails and nothing
                // happens.
                if (page + 1 < crate.pages().size()) {
                    page++;
                    module.clickSound(viewer);
                    refresh();
                }
            }
            case "previous" -> {
                if (page > 0) {
                    page--;
                    module.clickSound(viewer);
                    refresh();
                }
            }
            case "back" -> {
                module.clickSound(viewer);
                new OverviewMenu(viewer, module).open();
            }
            case "close" -> viewer.closeInventory();
            default -> {
            }
        }
    }

    /** Tells the plugin that the player closed this crate's menu. */
    @Override
    protected void onClose(InventoryCloseEvent event) {
        module.onMenuClosed(viewer, crateId);
    }
}
