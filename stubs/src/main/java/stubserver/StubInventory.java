/* Stand-in for a Bukkit server, written for SKCrates: inventories and the views over them. */
package stubserver;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Numbered slots that store copies and hand out the stored stacks, stacking as the game does. */
public class StubInventory implements Inventory {

    private final ItemStack[] slots;
    private final String title;
    private final InventoryHolder holder;

    StubInventory(int size, String title, InventoryHolder holder) {
        this.slots = new ItemStack[size];
        this.title = title;
        this.holder = holder;
    }

    String title() {
        return title;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override public int getSize() { return slots.length; }
    @Override public InventoryHolder getHolder() { return holder; }

    @Override
    public ItemStack getItem(int slot) {
        return empty(slots[slot]) ? null : slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = empty(item) ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int remaining = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), 64);
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                ItemStack here = getItem(s);
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int put = Math.min(remaining, max - here.getAmount());
                    here.setAmount(here.getAmount() + put);
                    remaining -= put;
                }
            }
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                if (getItem(s) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(remaining, max));
                    slots[s] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    /** The 36 storage slots of a player. */
    static final class Own extends StubInventory implements PlayerInventory {
        private final HumanEntity owner;

        Own(HumanEntity owner) {
            // Only the 36 storage slots exist here, while Bukkit's player inventory also holds
            // four armour slots and the off hand, so its getSize is 41 rather than 36.
            super(36, "Inventory", null);
            this.owner = owner;
        }

        @Override public HumanEntity getHolder() { return owner; }
    }

    /** A player's view: a top inventory above the player's own 36 slots. */
    static final class View implements InventoryView {
        private final StubInventory top;
        private final StubPlayer player;
        private String title;

        View(StubInventory top, StubPlayer player) {
            this.top = top;
            this.player = player;
            this.title = top.title();
        }

        @Override public Inventory getTopInventory() { return top; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public ItemStack getCursor() { return player.getItemOnCursor(); }
        Inventory getBottomInventory() { return player.getInventory(); }
        @Override public String getTitle() { return title; }
        @Override public void setTitle(String title) { this.title = title; }
        int countSlots() { return top.getSize() + 36; }

        @Override
        public Inventory getInventory(int rawSlot) {
            if (rawSlot < 0 || rawSlot >= countSlots()) return null;
            return rawSlot < top.getSize() ? top : player.getInventory();
        }

        @Override
        public int convertSlot(int rawSlot) {
            if (rawSlot < top.getSize()) return rawSlot;
            int own = rawSlot - top.getSize();
            return own < 27 ? own + 9 : own - 27;
        }

        @Override
        public ItemStack getItem(int rawSlot) {
            Inventory inv = getInventory(rawSlot);
            return inv == null ? null : inv.getItem(convertSlot(rawSlot));
        }
    }
}
