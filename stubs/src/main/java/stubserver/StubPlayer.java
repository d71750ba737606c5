/* Stand-in for a Bukkit server, written for SKCrates: a player, online or remembered. */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player. One object per UUID is kept across joins, so the inventory stays as on a server that
 * saves player data. Everything the player is shown is printed with the player's name.
 */
public final class StubPlayer extends StubEntity implements Player {

    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private final StubInventory.Own inventory = new StubInventory.Own(this);
    private final StubInventory.View ownView;
    private StubInventory.View view;
    private ItemStack cursor;
    private boolean op, playedBefore, closing;
    private final Map<String, Integer> particles = new TreeMap<>();
    private final List<String> messages = new ArrayList<>();
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) server.print(name + " actionbar: " + text);
            else StubPlayer.this.sendMessage(text);
        }
    };

    StubPlayer(StubServer server, String name, Location spawn) {
        super(spawn);
        this.server = server;
        this.name = name;
        this.uuid = offlineUuid(name);
        // The player's own view gets a nine-slot top inventory here, while in Bukkit that top is
        // the 2x2 crafting grid with its result slot, five slots in all.
        this.ownView = new StubInventory.View(new StubInventory(9, "Crafting", this), this);
    }

    /** The UUID an offline-mode server gives a name. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    @Override public boolean isOnline() { return server.getOnlinePlayers().contains(this); }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Spigot spigot() { return spigot; }
    @Override String type() { return "PLAYER"; }
    @Override String describe() { return super.describe() + " " + name; }

    /** Players stay in the world; only quitting takes them out. */
    @Override
    public void remove() {
    }

    void left() {
        playedBefore = true;
    }

    /** The chat lines the player received, oldest first. */
    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        synchronized (this) {
            messages.add(message);
        }
        server.print(name + " chat: " + message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name + " title: " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        if (location == null || sound == null) return;
        server.print(name + " sound: " + sound + " " + volume + " " + pitch);
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
                                  double offsetY, double offsetZ, double extra, T data) {
        StubWorld.checkParticleData(particle, data);
        receiveParticle(particle, count);
    }

    synchronized void receiveParticle(Particle particle, int count) {
        // A count of zero is recorded as one particle, as Bukkit sends a single particle when the
        // count is 0 and uses the offsets as its motion.
        particles.merge(particle.name(), Math.max(1, count), Integer::sum);
    }

    /** The particles received since the last call, counted by type; the count starts again. */
    public synchronized Map<String, Integer> takeParticles() {
        Map<String, Integer> out = new TreeMap<>(particles);
        particles.clear();
        return out;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    /** No player is hidden from another here. */
    @Override
    public boolean canSee(Player other) {
        return true;
    }

    /**
     * Bukkit resends the whole inventory to the client here; with no client, the stub does
     * nothing.
     */
    @Override
    public void updateInventory() {
    }

    /** Walks a ray from the eyes along the facing and returns the first non-air block. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // Unlike Bukkit's ray trace, this hits any non-air type, water included, and ignores block
        // shapes. It samples the ray every 0.01 blocks, so a ray that only clips a corner can pass
        // it by. For example, yaw 0 and pitch 0 give the direction (0, 0, 1), so the ray runs
        // straight along +z at eye height, 1.62 above the feet.
        double yaw = Math.toRadians(location.getYaw()), pitch = Math.toRadians(location.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        double ex = location.getX(), ey = location.getY() + 1.62, ez = location.getZ();
        for (double t = 0; t <= maxDistance; t += 0.01) {
            Block block = getWorld().getBlockAt((int) Math.floor(ex + dx * t), (int) Math.floor(ey + dy * t),
                    (int) Math.floor(ez + dz * t));
            if (!block.getType().isAir()) return block;
        }
        return null;
    }

    /** Stands two blocks in front of the block (on its north side) and faces its centre. */
    void lookAt(int x, int y, int z) {
        Location at = new Location(getWorld(), x + 0.5, y, z - 1.5);
        double dx = 0, dy = (y + 0.5) - (y + 1.62), dz = 2;
        at.setYaw((float) Math.toDegrees(-Math.atan2(dx, dz)));
        at.setPitch((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        location = at;
    }

    // inventory views

    @Override
    public InventoryView getOpenInventory() {
        return view == null ? ownView : view;
    }

    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!(inventory instanceof StubInventory top)) throw new IllegalArgumentException("Not a server inventory");
        if (view != null && !closing) closeInventory();
        view = new StubInventory.View(top, this);
        return view;
    }

    @Override
    public void closeInventory() {
        StubInventory.View old = view;
        if (old == null || closing) return;
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(old));
        } finally {
            closing = false;
        }
        if (view == old) view = null;
        if (cursor != null) {
            ItemStack back = cursor;
            cursor = null;
            inventory.addItem(back).values().forEach(rest -> getWorld().dropItem(getLocation(), rest));
        }
    }

    /**
     * A click on a raw slot of the open view: the click event, then, unless it was cancelled or
     * the view changed, what the game does: pick up, place, swap, or move with shift.
     */
    void click(int rawSlot, ClickType click) {
        StubInventory.View clicked = view == null ? ownView : view;
        if (rawSlot < 0 || rawSlot >= clicked.countSlots()) throw new IllegalArgumentException("no slot " + rawSlot + " in the view");
        InventoryClickEvent event = new InventoryClickEvent(clicked, rawSlot, click);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || getOpenInventory() != clicked) return;
        Inventory inv = clicked.getInventory(rawSlot);
        int slot = clicked.convertSlot(rawSlot);
        ItemStack current = inv.getItem(slot);
        if (click.isShiftClick()) {
            if (current == null) return;
            Inventory other = inv == clicked.getTopInventory() ? clicked.getBottomInventory() : clicked.getTopInventory();
            ItemStack rest = other.addItem(current.clone()).get(0);
            inv.setItem(slot, rest);
        } else if (cursor == null) {
            if (current == null) return;
            int take = click.isRightClick() ? (current.getAmount() + 1) / 2 : current.getAmount();
            ItemStack picked = current.clone();
            picked.setAmount(take);
            if (take == current.getAmount()) inv.setItem(slot, null);
            else current.setAmount(current.getAmount() - take);
            cursor = picked;
        } else if (current == null || current.isSimilar(cursor)) {
            int have = current == null ? 0 : current.getAmount();
            int max = Math.min(cursor.getMaxStackSize(), 64);
            int put = Math.min(click.isRightClick() ? 1 : cursor.getAmount(), max - have);
            if (put <= 0) return;
            ItemStack placed = cursor.clone();
            placed.setAmount(have + put);
            inv.setItem(slot, placed);
            cursor.setAmount(cursor.getAmount() - put);
            if (cursor.getAmount() <= 0) cursor = null;
        } else {
            ItemStack held = cursor;
            cursor = current.clone();
            inv.setItem(slot, held);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player p && p.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "StubPlayer{name=" + name + "}";
    }
}
