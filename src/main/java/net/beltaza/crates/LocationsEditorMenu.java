/*
 * Shows one crate's block positions as a list of items, with a back button and a help sign in the
 * bottom row. draw() looks up the crate by id each time, fills slots from the first one in list
 * order, and records which position sits on each slot. onClick() looks the crate up again and maps
 * the clicked slot back through that record. A shift-click removes the position through the crate
 * registry, reloads the crate and opens a new menu, while a plain click only sends a hint.
 */
package net.beltaza.crates;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Lists the blocks that open a crate, one item per location. */
public final class LocationsEditorMenu extends EditorMenu {

    private final String crateId;
    /** Rebuilt on every {@link #draw()}: the block on each slot. */
    private final Map<Integer, BlockPos> bySlot = new HashMap<>();
    private Crate crate;

    public LocationsEditorMenu(Player viewer, CratesPlugin module, String crateId) {
        super(viewer, module);
        this.crateId = crateId;
        this.crate = module.crates().get(crateId);
    }
    @Override protected String title() {
        return text("titles.locations", "&8Locations: %crate_id%",
                crate == null ? Map.of("crate_id", crateId) : crate.placeholders());
    }
    @Override protected int rows() {
        int blocks = crate == null ? 0 : crate.blocks().size();
        // The +1 keeps the bottom row for buttons, with the result held between 2 and 6. For
        // example, 0 blocks give max(2, 0 + 1) = 2 rows, 10 blocks give 18 / 9 + 1 = 3 rows, and
        // 60 blocks are capped at 6 rows.
        return Math.min(6, Math.max(2, (blocks + 8) / 9 + 1));
    }
    @Override
    protected void draw() {
        // The crate is looked up again on every draw so that the list shows the stored blocks.
        // When the crate no longer exists, the inventory is left exactly as it was drawn before.
        crate = module.crates().get(crateId);
        if (crate == null) { return; }
        getInventory().clear();
        bySlot.clear();

        int slot = 0;
        for (BlockPos position : crate.blocks()) {
            // Entries stop before the bottom row so they never cover the buttons. Positions that
            // do not fit are not listed: at 6 rows only 45 are shown.
            if (slot >= getInventory().getSize() - 9) { break; }
            // Each entry gets its own copy of the crate placeholders, so the coordinates of one
            // position are not carried into the next.
            Map<String, String> ph = new HashMap<>(crate.placeholders());
            ph.put("world", position.world());
            ph.put("x", String.valueOf(position.x()));
            ph.put("y", String.valueOf(position.y()));
            ph.put("z", String.valueOf(position.z()));
            getInventory().setItem(slot, button("location-entry", Material.LODESTONE,
                    "&e%world% &f%x% %y% %z%",
                    List.of("&7A block that opens this crate.", "&c",
                            "&cShift-click to remove"), ph));
            bySlot.put(slot, position);
            slot++;
        }

        // This is the first slot of the bottom row, and bar + 4 is the middle of it.
        int bar = getInventory().getSize() - 9;
        Map<String, String> ph = crate.placeholders();
        getInventory().setItem(bar, button("back", Material.ARROW, "&eBack",
                List.of("&7To the crate settings"), ph));
        getInventory().setItem(bar + 4, button("location-help", Material.OAK_SIGN,
                "&eAdding a block",
                List.of("&7Look at the block and run",
                        "&f/crates setloc %crate_id%",
                        "&7Remove the one you look at with", "&f/crates delloc"), ph));
    }
    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) { return; }
        // The crate is looked up again because it may have been deleted or changed while the menu
        // was open.
        Crate fresh = module.crates().get(crateId);
        if (fresh == null) { gone(); return; }
        crate = fresh;

        // This test must match the back button's slot in draw().
        if (event.getSlot() == getInventory().getSize() - 9) {
            module.clickSound(viewer);
            new CrateEditorMenu(viewer, module, crateId).open();
            return;
        }
        BlockPos position = bySlot.get(event.getSlot());
        if (position == null) { return; }

        if (!event.isShiftClick()) {
            module.sendEditor(viewer, "location-confirm",
                    "&7Shift-click a location to remove it.", Map.of());
            return;
        }
        // When the registry reports that nothing was removed, the menu is only redrawn from the
        // current data and no message is sent.
        if (!module.crates().removeBlock(crate, position)) {
            refresh();
            return;
        }
        module.reloadCrate(crateId);
        module.clickSound(viewer);
        module.sendEditor(viewer, "location-removed", "&aLocation removed.", Map.of());
        // Opening a new menu works out rows() and title() again for the shorter block list.
        new LocationsEditorMenu(viewer, module, crateId).open();
    }
}
