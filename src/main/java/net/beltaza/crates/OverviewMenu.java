/*
 * Lists the enabled crates for one player as a paged grid, using the layout, title and paging
 * buttons of the overview menu assets. draw() clamps the page, renders the configured layout and
 * paging, then fills the content slots with the icons for that page and records the crate id on
 * each slot. onClick() checks that record first and opens the clicked crate's view menu. Otherwise
 * it runs the configured action at the slot: previous, next or close. The page number is the only
 * state kept between draws.
 */
package net.beltaza.crates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.crates.lib.gui.Menu;
import net.beltaza.crates.lib.gui.MenuConfig;
import net.beltaza.crates.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** The first page of the crate menu: every crate that may show up, paged. */
public final class OverviewMenu extends Menu {

    private final CratesPlugin module;
    private final MenuAssets assets;
    private final MenuConfig config;
    /** Rebuilt on every {@link #draw()}: the crate behind each content slot. */
    private final Map<Integer, String> bySlot = new HashMap<>();
    /**
     * The page number starts at zero, and the placeholders show it as page + 1.
     */
    private int page;

    public OverviewMenu(Player viewer, CratesPlugin module) {
        super(viewer);
        this.module = module;
        this.assets = module.overviewMenuAssets();
        this.config = assets.config();
    }
    @Override protected String title() { return Text.apply(config.title(), placeholders()); }
    @Override protected int rows() { return config.rows(); }
    /** Only enabled crates are listed. */
    private List<Crate> visible() {
        List<Crate> shown = new ArrayList<>();
        // Crates keep the order of crates().all(), so the positions in the grid follow that order.
        for (Crate crate : module.crates().all()) {
            if (crate.enabled()) {
                shown.add(crate);
            }
        }
        return shown;
    }
    private Map<String, String> placeholders() {
        List<Crate> crates = visible();
        Map<String, String> ph = new HashMap<>();
        ph.put("crates", String.valueOf(crates.size()));
        ph.put("page", String.valueOf(page + 1));
        ph.put("max_page", String.valueOf(assets.pageCount(crates.size())));
        // %keys% is the viewer's total key count from the store, looked up by UUID and name.
        ph.put("keys", String.valueOf(
                module.store().get(viewer.getUniqueId(), viewer.getName()).totalKeys()));
        return ph;
    }
    @Override
    protected void draw() {
        List<Crate> crates = visible();
        int pages = assets.pageCount(crates.size());
        // The page is clamped when crates have been disabled or removed since the last draw.
        // pageCount() is never below 1, so the page stays at 0 or more. For example, page index 2
        // with 10 crates at 9 per page gives 2 pages, so the page drops to 1.
        if (page >= pages) { page = pages - 1; }

        config.render(getInventory(), placeholders(), assets.contentSymbol());
        config.paging(getInventory(), page, pages);

        bySlot.clear();
        List<Integer> slots = assets.contentSlots();
        // This is the index of the first crate on the page. For example, page 1 with 28 content
        // slots starts at crate 28.
        int first = page * assets.perPage();
        for (int i = 0; i < slots.size(); i++) {
            int index = first + i;
            if (index >= crates.size()) {
                // Slots past the end of the list are emptied and get no record, so icons from
                // another page do not stay behind or respond to clicks.
                getInventory().setItem(slots.get(i), null);
                continue;
            }
            Crate crate = crates.get(index);
            getInventory().setItem(slots.get(i), icon(crate));
            bySlot.put(slots.get(i), crate.id());
        }
    }

    /** The crate's own icon, plus the lore from this file's {@code entry} section. */
    private ItemStack icon(Crate crate) {
        ItemStack item = crate.icon();
        List<String> lore = assets.yaml().getStringList("entry.lore");
        // Without entry.lore in the file, the crate's icon is used as it is.
        if (lore.isEmpty()) {
            return item;
        }
        Map<String, String> ph = new HashMap<>(crate.placeholders());
        // %keys% and %opens% here are per crate and per viewer, unlike the menu-wide %keys% in the
        // title.
        ph.put("keys", String.valueOf(module.keysOf(viewer, crate)));
        ph.put("opens", String.valueOf(
                module.store().get(viewer.getUniqueId(), viewer.getName()).opens(crate.id())));
        return Lore.append(item, lore, ph);
    }
    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) { return; }

        // Crate slots are checked before layout actions, so a content slot never triggers an
        // action.
        String clickedCrateId = bySlot.get(event.getSlot());
        if (clickedCrateId != null) {
            Crate crate = module.crates().get(clickedCrateId);
            // If the crate was deleted or disabled after the draw, the menu is only redrawn.
            if (crate == null || !crate.enabled()) {
                refresh();
                return;
            }
            module.clickSound(viewer);
            module.viewMenu(viewer, crate);
            return;
        }

        String action = config.actionAt(event.getSlot());
        if (action == null) { return; }
        switch (action) {
            case "previous" -> {
                // On the first page, "previous" does nothing, with no sound.
                if (page > 0) {
                    page--;
                    module.clickSound(viewer);
                    refresh();
                }
            }
            case "next" -> {
                // The page count is worked out from the current list, so "next" cannot move past
                // crates that were removed after the draw.
                if (page + 1 < assets.pageCount(visible().size())) {
                    page++;
                    module.clickSound(viewer);
                    refresh();
                }
            }
            case "close" -> viewer.closeInventory();
            default -> { }
        }
    }
}
