/*
 * Lists every crate in the editor as one icon per slot, with lore filled from the crate's
 * placeholders plus location count, enabled flag and mode. draw records each slot's crate id in
 * bySlot, and onClick reads it back to open that crate's CrateEditorMenu.
 */
package net.beltaza.crates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** The list of every crate, with a button per crate to open its editor. */
public final class CrateListEditorMenu extends EditorMenu {

    /**
     * Rebuilt on each draw; clicks on slots without an entry do nothing.
     */
    private final Map<Integer, String> bySlot = new HashMap<>();

    public CrateListEditorMenu(Player viewer, CratesPlugin module) {
        super(viewer, module);
    }

    @Override
    protected String title() {
        return text("titles.crates", "&8Crate Editor", Map.of());
    }

    @Override
    protected int rows() {
        // Ceiling of crates / 9, kept within 1..6: 10 crates give 18 / 9 = 2 rows, 0 crates give
        // 1, and 60 crates give 6.
        return Math.min(6, Math.max(1, (module.crates().all().size() + 8) / 9));
    }

    @Override
    protected void draw() {
        Inventory inv = getInventory();
        inv.clear();
        bySlot.clear();
        int slot = 0;
        for (Crate crate : module.crates().all()) {
            // Past 54 crates, the extra ones get no slot.
            if (slot >= inv.getSize()) break;
            inv.setItem(slot, entryItem(crate));
            bySlot.put(slot, crate.id());
            slot++;
        }
    }

    private ItemStack entryItem(Crate crate) {
        // A copy, so the added keys stay out of the crate's own placeholders.
        Map<String, String> data = new HashMap<>(crate.placeholders());
        data.put("locations", String.valueOf(crate.blocks().size()));
        data.put("enabled", String.valueOf(crate.enabled()));
        data.put("mode", crate.mode().name().toLowerCase(Locale.ROOT));

        ItemStack item = crate.icon();
        List<String> lore = new ArrayList<>(
                module.settings().getStringList("editor.items.crate-entry.lore"));
        // Empty configured lore falls back to these default lines.
        if (lore.isEmpty()) {
            lore = List.of("&7Id: &f%crate_id%", "&7Key: &f%key_id% &7x&f%key_cost%", "&7Mode: &f%mode%",
                    "&7Rewards: &f%rewards%", "&7Locations: &f%locations%", "&7Enabled: &f%enabled%", "&e",
                    "&eClick to edit");
        }
        return Lore.set(item, lore, data);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        String id = bySlot.get(event.getSlot());
        if (id == null) return;

        Crate crate = module.crates().get(id);
        // The crate was deleted since the last draw, so the list is redrawn instead of opening an
        // editor for it.
        if (crate == null) {
            refresh();
            return;
        }
        module.clickSound(viewer);
        new CrateEditorMenu(viewer, module, id).open();
    }
}
