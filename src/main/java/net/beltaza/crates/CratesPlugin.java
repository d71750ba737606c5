package net.beltaza.crates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.beltaza.crates.lib.SKLookup;
import net.beltaza.crates.lib.config.ConfigFile;
import net.beltaza.crates.lib.economy.EconomyHook;
import net.beltaza.crates.lib.gui.Menu;
import net.beltaza.crates.lib.gui.MenuListener;
import net.beltaza.crates.lib.gui.Menus;
import net.beltaza.crates.lib.item.Items;
import net.beltaza.crates.lib.platform.Scheduler;
import net.beltaza.crates.lib.storage.StorageFactory;
import net.beltaza.crates.lib.text.LuckPermsCommands;
import net.beltaza.crates.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * SKCrates main class.
 *
 * <p>A {@link Crate.Mode#PICK} crate lets the player choose a reward from the menu, an
 * {@link Crate.Mode#INSTANT} crate hands out a drawn reward without any menu, and every
 * other crate plays a roll animation for a reward that is drawn before it starts.
 */
public final class CratesPlugin extends CratesBase {

    private MenuAssets crateMenu, confirmMenu, overviewMenu, rollMenu;
    private CrateRegistry crates;
    private CratesStore store;
    private LidAnimator lids;
    private CrateListener listener;
    private ChatPrompt prompt;
    private CrateEditor editor;
    private Broadcaster broadcaster;
    private HologramService holograms;
    private ParticleService particles;
    /**
     * keyAllArm is the pending one-tick arm, and keyAllTask is the repeating giveaway it starts.
     */
    private Scheduler.Task keyAllTask, keyAllArm, saveTask;

    /**
     * A single Random instance serves all draws and is shared through random().
     */
    private final Random random = new Random();

    // interaction and open settings, mirrored from settings.yml by applySettings()
    private boolean rightClickOpens = true, leftClickOpens = true, protectBlocks = true, closeAfterOpen = true,
            lidEnabled = true, requireFreeSlot = true;
    private String bypassPermission = "skcrates.admin", usePermission = "skcrates.use", pointsCommand = "";
    private int freeSlotsNeeded = 1;

    // sound effects, mirrored from settings.yml
    private SoundSpec soundMenuOpen, soundMenuClose, soundClick, soundReward, soundDeny, soundRollStep, soundRollWin;

    /**
     * The prefix that send() looks for at the start of a message, compared case-insensitively.
     */
    private static final String AKTIONSLEISTE = "<actionbar>";

    @Override
    protected void start() {
        CrateKeys.init(this);
        crates = new CrateRegistry(this);
        lids = new LidAnimator(this);
        prompt = new ChatPrompt(this);
        editor = new CrateEditor(this);
        broadcaster = new Broadcaster(this);
        holograms = new HologramService(this);
        particles = new ParticleService(this);
        store = new CratesStore(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));

        // Menus load before applySettings because crates.reload is given crateMenu.
        loadMenus();
        int loaded = applySettings();

        store.load();
        startSaveTask();

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        listener = new CrateListener(this);
        getServer().getPluginManager().registerEvents(listener, this);
        getServer().getPluginManager().registerEvents(prompt, this);

        KeysCommand keys = new KeysCommand(this);
        PluginCommand keysCommand = getCommand("keys");
        if (keysCommand != null) {
            keysCommand.setExecutor(keys);
            keysCommand.setTabCompleter(keys);
        }
        CratesCommand crateCommand = new CratesCommand(this);
        PluginCommand crateAdmin = getCommand("crates");
        if (crateAdmin != null) {
            crateAdmin.setExecutor(crateCommand);
            crateAdmin.setTabCompleter(crateCommand);
        }

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (CratesPlaceholders.register(this)) getLogger().info("PlaceholderAPI hooked: %skcrates_...% is available.");
            else getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
        }

        // Orphaned holograms are swept before restart creates the new ones.
        holograms.sweepOrphans();
        startKeyAll();
        holograms.restart();

        getLogger().info("SKCrates ready - " + loaded + " crates, " + crates.blockCount()
                + " blocks bound" + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    @Override
    protected void stop() {
        if (particles != null) particles.stop();
        // Running rolls are finished before the menus close, so their rewards are delivered while
        // the plugin can still do so.
        finishOpenRolls();
        closeOurMenus();
        if (holograms != null) holograms.stop();
        if (lids != null) lids.closeAll();

        if (keyAllArm != null) { keyAllArm.cancel(); keyAllArm = null; }
        if (keyAllTask != null) { keyAllTask.cancel(); keyAllTask = null; }
        if (saveTask != null) { saveTask.cancel(); saveTask = null; }
        if (listener != null) { HandlerList.unregisterAll(listener); listener = null; }
        if (prompt != null) HandlerList.unregisterAll(prompt);

        // The store is shut down last, after finished rolls, refunds and closed menus have made
        // their changes to player data.
        if (store != null) store.shutdown();
    }

    private void loadMenus() {
        crateMenu = MenuAssets.load(this, "menu-crate.yml");
        confirmMenu = MenuAssets.load(this, "menu-confirm.yml");
        overviewMenu = MenuAssets.load(this, "menu-overview.yml");
        rollMenu = MenuAssets.load(this, "menu-roll.yml");
    }

    /** Re-reads every config file and re-applies the results to running state. */
    public int reload() {
        // Our menus are closed before the config and menu assets are replaced underneath them.
        closeOurMenus();
        config().load(true);
        loadMenus();
        int loaded = applySettings();
        startSaveTask();
        startKeyAll();
        holograms.restart();
        return loaded;
    }

    /** Reloads a single crate from the settings. */
    public Crate reloadCrate(String id) {
        Crate one = crates.reloadOne(id, config().yaml(), crateMenu);
        // Particles are refreshed after a single crate reload, the same as after a full reload.
        particles.update();
        return one;
    }

    /** Applies settings.yml and (re)builds all crates. Returns the crate count. */
    private int applySettings() {
        YamlConfiguration settings = config().yaml();

        rightClickOpens = settings.getBoolean("interaction.right-click-opens", true);
        leftClickOpens = settings.getBoolean("interaction.left-click-opens", true);
        protectBlocks = settings.getBoolean("interaction.protect-blocks", true);
        bypassPermission = settings.getString("interaction.bypass-permission", "skcrates.admin");

        usePermission = settings.getString("open.use-permission", "skcrates.use");
        requireFreeSlot = settings.getBoolean("open.require-free-slot", true);
        // Values below 1 are raised to 1, so a zero or negative setting still asks for one free
        // slot.
        freeSlotsNeeded = Math.max(1, settings.getInt("open.free-slots-needed", 1));
        closeAfterOpen = settings.getBoolean("open.close-menu-after-open", true);
        lidEnabled = settings.getBoolean("lid.enabled", true);
        pointsCommand = settings.getString("rewards.points-command", "");

        soundMenuOpen = SoundSpec.read(settings, "sounds.menu-open", "block.shulker_box.open", 0.8f, 1.0f);
        soundMenuClose = SoundSpec.read(settings, "sounds.menu-close", "block.shulker_box.close", 0.8f, 1.0f);
        soundClick = SoundSpec.read(settings, "sounds.click", "ui.button.click", 0.7f, 1.2f);
        soundReward = SoundSpec.read(settings, "sounds.reward", "entity.player.levelup", 1.0f, 1.6f);
        soundDeny = SoundSpec.read(settings, "sounds.deny", "entity.villager.no", 1.0f, 1.0f);
        soundRollStep = SoundSpec.read(settings, "sounds.roll-step", "ui.button.click", 0.5f, 1.4f);
        soundRollWin = SoundSpec.read(settings, "sounds.roll-win", "block.note_block.pling", 1.0f, 1.8f);

        prompt.configure(settings.getStringList("editor.chat.cancel-words"),
                settings.getInt("editor.chat.timeout-seconds", 60));

        int loaded = crates.reload(settings, crateMenu);
        particles.update();
        return loaded;
    }

    private void startSaveTask() {
        if (saveTask != null) saveTask.cancel();
        // The interval is at least 30 seconds and is converted to ticks at 20 per second. The
        // default of 300 s gives 6000 ticks.
        long interval = Math.max(30, config().yaml().getInt("data.save-interval-seconds", 300)) * 20L;
        saveTask = Scheduler.timer(this, () -> store.save(false, false), interval, interval);
    }

    /** Finishes every roll animation that is still running so its reward is delivered. */
    private void finishOpenRolls() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // finishNow lets each running roll complete and deliver without waiting for the
            // animation.
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof RollMenu roll) {
                roll.finishNow();
            }
        }
    }

    /** Only this plugin's menus - never somebody else's inventory. */
    private void closeOurMenus() {
        // The check on ownership keeps inventories opened by other plugins untouched.
        Menus.closeAll(this, holder ->
                holder instanceof Menu m && m.isOwnedBy(this));
    }

    // opening

    public void openMenu(Player player, Crate crate) {
        if (!crate.enabled()) {
            send(player, "crate-disabled", crate.placeholders());
            soundDeny.play(player); return;
        }
        if (!mayUse(player, crate)) {
            send(player, "no-permission", crate.placeholders());
            soundDeny.play(player); return;
        }
        if (!menuAllowed(player, crate)) { sendNoKeys(player, crate); return; }
        // Only PICK crates open the crate menu here. Every other mode goes through rollOpen, which
        // acquires the lid itself.
        if (crate.mode() == Crate.Mode.PICK) {
            lids.acquire(player, crate);
            soundMenuOpen.playAt(player, nearestBlock(crate, player));
            new CrateMenu(player, this, crate).open();
        } else {
            rollOpen(player, crate);
        }
    }

    /** Opens the real menu where allowed, otherwise a preview. */
    public void viewMenu(Player player, Crate crate) {
        // A PICK crate a player may open shows the real menu; everything else is a preview.
        if (crate.mode() == Crate.Mode.PICK && menuAllowed(player, crate)) openMenu(player, crate);
        else previewMenu(player, crate);
    }

    /** True if the crate opens without a key or the player holds enough keys for it. */
    private boolean menuAllowed(Player player, Crate crate) {
        // A crate that opens without a key is always allowed, whatever the player's keys.
        return crate.openWithoutKey() || keysOf(player, crate) >= crate.keyCost();
    }

    /** Tells the player how many keys they have and plays the deny sound. */
    private void sendNoKeys(Player player, Crate crate) {
        Map<String, String> values = new HashMap<>(crate.placeholders());
        values.put("keys", String.valueOf(keysOf(player, crate)));
        send(player, "no-keys", values);
        soundDeny.play(player);
    }

    /** Opens a crate menu without lid animation, key cost or cooldown. */
    public void previewMenu(Player player, Crate crate) {
        if (!crate.enabled()) {
            send(player, "crate-disabled", crate.placeholders());
            soundDeny.play(player); return;
        }
        if (!mayUse(player, crate)) {
            send(player, "no-permission", crate.placeholders());
            soundDeny.play(player); return;
        }
        soundMenuOpen.playAt(player, nearestBlock(crate, player));
        send(player, "preview-opened", crate.placeholders());
        new CrateMenu(player, this, crate, true).open();
    }

    private boolean mayUse(Player player, Crate crate) {
        // An empty permission string means that check does not apply, for both the global and the
        // crate permission.
        if (!usePermission.isEmpty() && !player.hasPermission(usePermission)) return false;
        return crate.permission().isEmpty() || player.hasPermission(crate.permission());
    }

    /** May the player start an open right now (permission and cooldown). */
    private boolean mayOpen(Player player, Crate crate) {
        if (!mayUse(player, crate)) {
            send(player, "no-permission", crate.placeholders());
            soundDeny.play(player); return false;
        }
        long wait = store.get(player.getUniqueId(), player.getName()).cooldown(crate.id());
        if (wait > 0) {
            Map<String, String> values = new HashMap<>(crate.placeholders());
            values.put("time", formatDuration(wait));
            send(player, "cooldown", values);
            soundDeny.play(player); return false;
        }
        return true;
    }

    /**
     * Checks that the inventory has the configured free slots, if any of the given rewards
     * needs room.
     */
    private boolean hasRoomFor(Player player, Crate crate, List<Reward> rewards) {
        // The open goes ahead if the check is turned off, the player has enough free slots, or
        // none of the given rewards needs room.
        if (!requireFreeSlot || Items.freeSlots(player) >= freeSlotsNeeded
                || rewards.stream().noneMatch(Reward::needsRoom)) return true;
        Map<String, String> values = new HashMap<>(crate.placeholders());
        values.put("slots", String.valueOf(freeSlotsNeeded));
        send(player, "inventory-full", values);
        soundDeny.play(player);
        return false;
    }

    /** Opens one specific reward of the crate from the menu. */
    public void openCrate(Player player, Crate crate, Reward reward) {
        if (!reward.enabled()) {
            send(player, "reward-unavailable", crate.placeholders());
            soundDeny.play(player);
            new CrateMenu(player, this, crate).open();  // redraw the menu
            return;
        }
        if (!reward.permission().isEmpty() && !player.hasPermission(reward.permission())) {
            Map<String, String> values = new HashMap<>(crate.placeholders());
            values.put("reward", reward.displayName());
            send(player, "no-reward-permission", values);
            soundDeny.play(player); return;
        }
        // Checks run in this order: reward enabled, reward permission, crate permission and
        // cooldown, room, cap, and finally keys. Keys are spent only after everything else passed.
        if (!mayOpen(player, crate)) return;
        if (!hasRoomFor(player, crate, List.of(reward))) return;

        CrateData data = store.get(player.getUniqueId(), player.getName());

        // per-player cap: "max-per-player" at rewards
        if (reward.maxPerPlayer() >= 0 && data.picks(crate.id(), reward.id()) >= reward.maxPerPlayer()) {
            Map<String, String> values = new HashMap<>(crate.placeholders());
            values.put("reward", reward.displayName());
            values.put("max", String.valueOf(reward.maxPerPlayer()));
            send(player, "reward-limit", values);
            soundDeny.play(player); return;
        }

        if (!spendKeys(player, crate)) {
            Map<String, String> values = new HashMap<>(crate.placeholders());
            values.put("keys", String.valueOf(keysOf(player, crate)));
            send(player, "no-keys", values);
            soundDeny.play(player);
            if (closeAfterOpen) player.closeInventory();
            return;
        }

        hand(player, crate, reward);

        // Chest stays interactive: rebuild menu with fresh key value.
        if (closeAfterOpen || !menuAllowed(player, crate)) player.closeInventory();
        else openMenu(player, crate);
    }

    // roll

    /**
     * Opens a crate: keys are spent and a reward is drawn - then either the roll animation
     * starts, or, for an INSTANT crate, it is delivered straight away.
     */
    public void rollOpen(Player player, Crate crate) {
        if (!mayOpen(player, crate)) return;
        // The pool is checked before any keys are spent, so an empty pool costs the player
        // nothing.
        List<Reward> pool = crate.drawPool(player);
        if (pool.isEmpty()) {
            send(player, "reward-unavailable", crate.placeholders());
            soundDeny.play(player); return;
        }
        // The room check runs against the whole pool because the reward is not drawn yet. The open
        // is blocked if any candidate needs room.
        if (!hasRoomFor(player, crate, pool)) return;
        if (!spendKeys(player, crate)) {
            Map<String, String> values = new HashMap<>(crate.placeholders());
            values.put("keys", String.valueOf(keysOf(player, crate)));
            send(player, "no-keys", values);
            soundDeny.play(player); return;
        }

        // nothing was drawn: give the spent keys back
        Reward reward = crate.draw(pool, random);
        if (reward == null) {
            refundKeys(player, crate);
            return;
        }
        // An INSTANT crate skips the lid and the roll menu and delivers straight away.
        if (crate.mode() == Crate.Mode.INSTANT) {
            soundMenuOpen.playAt(player, nearestBlock(crate, player));
            hand(player, crate, reward);
            return;
        }
        // The lid is held for the roll too. It is released through onMenuClosed when the roll menu
        // closes.
        lids.acquire(player, crate);                             // the lid opens for the roll as well
        Location anchor = anchor(crate, player);
        soundMenuOpen.playAt(player, anchor);
        RollMenu roll = new RollMenu(player, this, crate, reward, anchor);
        roll.open();
        roll.start();
    }

    /** The animation has finished: deliver the drawn reward. */
    public void deliverRolled(Player player, Crate crate, Reward reward) {
        hand(player, crate, reward);
        if (closeAfterOpen) player.closeInventory();
    }

    /** Hands the keys back when an open could not be completed. */
    public void refundKeys(Player player, Crate crate) {
        // The refund always goes to the virtual account, even when physical key items were taken.
        store.get(player.getUniqueId(), player.getName()).addKeys(crate.keyId(), crate.keyCost());
        getLogger().info("Refunded " + crate.keyCost() + " " + crate.keyId() + " key(s) to "
                + player.getName() + " - the open did not finish.");
    }

    /**
     * Credits the economy first and only then pays an item or a command, so that a refused
     * payment cannot leave behind goods.
     */
    private void hand(Player player, Crate crate, Reward reward) {
        if (!payMoney(player, crate, reward)) return;

        CrateData data = store.get(player.getUniqueId(), player.getName());
        // Picks, opens and the cooldown are counted only after delivery has been called, and only
        // when the money step did not refuse.
        deliver(player, crate, reward);
        data.countPick(crate.id(), reward.id());
        data.countOpen(crate.id());
        data.startCooldown(crate.id(), crate.cooldownMillis());

        Map<String, String> values = new HashMap<>(crate.placeholders());
        values.put("reward", reward.displayName());
        values.put("keys", String.valueOf(keysOf(player, crate)));
        values.put("player", player.getName());

        send(player, "reward-received", values);
        for (String line : reward.messages()) {
            player.sendMessage(Text.chat(Text.apply(line, values)));
        }
        soundReward.play(player);
        burst(anchor(crate, player));
        broadcaster.announce(reward.broadcast(), values);
    }

    /**
     * Pays a reward's money through the economy hook. Returns {@code false} only when the
     * economy refused the payment; without an economy a warning is logged and the open goes on.
     */
    private boolean payMoney(Player player, Crate crate, Reward reward) {
        if (reward.money() <= 0) return true;
        if (!economy().available()) {
            getLogger().warning("Crate '" + crate.id() + "' reward '" + reward.id()
                    + "' pays " + EconomyHook.format(reward.money())
                    + " but no Vault economy is installed - nothing was paid.");
            return true;
        }
        EconomyHook.Booking booking = economy().credit(player, reward.money());
        if (!booking.refused()) return true;

        // The payment was refused: give back the keys spent on this open.
        refundKeys(player, crate);
        Map<String, String> values = new HashMap<>(crate.placeholders());
        values.put("reward", reward.displayName());
        values.put("reason", booking.reason());
        send(player, "economy-refused", values);
        soundDeny.play(player);
        return false;
    }

    private void deliver(Player player, Crate crate, Reward reward) {
        // items first
        for (var stack : reward.items()) Items.give(player, stack);

        // points and reward commands, as a single ordered batch on the server console
        List<String> batch = new ArrayList<>();
        if (reward.points() > 0) {
            // An empty points-command only logs a warning. The rest of the reward is still
            // delivered.
            if (pointsCommand.isEmpty()) {
                getLogger().warning("Crate '" + crate.id() + "' reward '" + reward.id()
                        + "' pays " + reward.points()
                        + " points, but rewards.points-command in settings.yml is empty - nothing was paid.");
            } else {
                batch.add(Text.apply(LuckPermsCommands.useUuid(pointsCommand), Map.of(
                        "player", player.getName(),
                        "uuid", player.getUniqueId().toString(),
                        "amount", String.valueOf(reward.points()))));
            }
        }
        for (String command : reward.commands()) {
            batch.add(Text.apply(LuckPermsCommands.useUuid(command), Map.of(
                    "player", player.getName(),
                    "uuid", player.getUniqueId().toString(),
                    "crate", crate.displayName(),
                    "crate_id", crate.id(),
                    "reward", reward.id())));
        }
        if (batch.isEmpty()) return;

        // On Folia console commands run on the global region while the plugin is enabled.
        if (Scheduler.folia() && isEnabled()) {
            Scheduler.global(this, () -> konsole(player.getName(), crate, reward, batch));
        } else {
            konsole(player.getName(), crate, reward, batch);
        }
    }

    /** Runs a reward's commands on the server console, noting anything that fails. */
    private void konsole(String playerName, Crate crate, Reward reward, List<String> commands) {
        // Each command is tried on its own. A false result or a thrown RuntimeException is logged,
        // and the remaining commands still run.
        for (String command : commands) {
            String failure;
            try {
                if (Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) continue;
                failure = "the server does not know this command";
            } catch (RuntimeException e) {
                failure = "it threw " + e;
            }
            getLogger().warning("Crate '" + crate.id() + "' reward '" + reward.id()
                    + "' for " + playerName + ": '" + command + "' failed (" + failure + ") - run it by hand.");
        }
    }

    /** Particle burst at the given location, as configured under effects.open. */
    private void burst(Location loc) {
        if (loc == null || loc.getWorld() == null) return;
        String name = config().yaml().getString("effects.open.particle", "");
        if (name == null || name.isBlank()) return;
        Particle particle;
        // The name is matched in upper case with Locale.ROOT. An unknown name is warned about on
        // every open, not just once.
        try { particle = Particle.valueOf(name.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) {
            getLogger().warning("effects.open.particle: '" + name
                    + "' is not a particle this Minecraft version knows - no particles are shown.");
            return;
        }
        // At least one particle is spawned. The offset is used on all three axes.
        int count = Math.max(1, config().yaml().getInt("effects.open.count", 30));
        double spread = config().yaml().getDouble("effects.open.offset", 0.5);
        // Particles are spawned through the location's scheduler, which matters on Folia where
        // worlds are split into regions.
        Scheduler.atLocation(this, loc, () -> loc.getWorld().spawnParticle(particle, loc,
                count, spread, spread, spread));
    }

    /** Centre of the crate block closest to the player. */
    private Location nearestBlock(Crate crate, Player player) {
        Location best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : crate.blocks()) {
            Location loc = pos.centre();
            // Blocks in other worlds, and blocks without a location, are skipped. The result is
            // null if no block is in the player's world.
            if (loc == null || !loc.getWorld().equals(player.getWorld())) continue;
            double dist = loc.distanceSquared(player.getLocation());
            if (dist < bestDist) { bestDist = dist; best = loc; }
        }
        return best;
    }

    /** Where the effects play: the nearest block as long as the player is close to it (8 blocks). */
    private Location anchor(Crate crate, Player player) {
        Location best = nearestBlock(crate, player);
        if (best == null) return player.getLocation();
        double max = 8.0;
        // The distances are compared squared, so 8 blocks becomes 64. Beyond that, or with no
        // block in the world, effects play at the player.
        return best.distanceSquared(player.getLocation()) <= max * max ? best : player.getLocation();
    }

    // keys

    /** Total keys available: the virtual account plus physical key items, if the crate has them. */
    public int keysOf(Player player, Crate crate) {
        int virtual = store.get(player.getUniqueId(), player.getName()).keys(crate.keyId());
        // Key items are counted only for crates that define one.
        return crate.hasKeyItem() ? virtual + CrateKeys.count(player, crate) : virtual;
    }

    /**
     * Takes {@code keyCost} keys - physical ones first, virtual ones for the rest.
     * If the physical keys cannot be taken, the taken virtual ones are added back.
     */
    private boolean spendKeys(Player player, Crate crate) {
        // Physical keys are used first and virtual keys cover the rest. For example, a cost of 3
        // with 1 key item gives physicalUse 1 and virtualUse 2. With no key item on the crate, the
        // whole cost is virtual.
        int cost = crate.keyCost();
        int physical = crate.hasKeyItem() ? CrateKeys.count(player, crate) : 0;
        int physicalUse = Math.min(physical, cost);
        int virtualUse = cost - physicalUse;

        CrateData data = store.get(player.getUniqueId(), player.getName());
        // The virtual keys are taken before the items. If removing the items then fails, the
        // virtual keys are added back, so a failed spend leaves the player's keys as they were.
        if (virtualUse > 0 && !data.takeKeys(crate.keyId(), virtualUse)) return false;
        if (physicalUse > 0 && !CrateKeys.take(player, crate, physicalUse)) {
            if (virtualUse > 0) data.addKeys(crate.keyId(), virtualUse);
            return false;
        }
        return true;
    }

    public void giveKeys(CrateData data, Crate crate, int amount) {
        data.addKeys(crate.keyId(), amount);
    }

    /** Physical keys: a key item, delivered immediately or queued if the player is offline. */
    public void giveKeyItems(CrateData data, Crate crate, int amount) {
        // The built item has an amount of 1. It is used as the template for the online stack and
        // for each queued entry.
        ItemStack item = CrateKeys.build(crate, 1);
        if (item == null) {
            // no key item could be built: fall back to virtual keys
            giveKeys(data, crate, amount);
            return;
        }
        Player online = Bukkit.getPlayer(data.uuid());
        if (online != null) {
            ItemStack stack = item.clone();
            stack.setAmount(amount);
            Items.give(online, stack);
            return;
        }
        // Offline players get one queue entry per key, so deliverPending counts keys one by one.
        for (int i = 0; i < amount; i++) data.queue(ItemCodec.encode(item));
    }

    /** Delivers keys that arrived for the player while they were offline. */
    public void deliverPending(Player player) {
        CrateData data = store.find(player.getUniqueId());
        if (data == null || !data.hasPending()) return;
        int delivered = 0;
        // Queued entries are drained once. An entry that cannot be decoded is logged and lost, not
        // kept for a later try.
        for (String encoded : data.drainPending()) {
            ItemStack item = ItemCodec.decode(encoded);
            if (item == null) {
                getLogger().warning("A queued key for " + player.getName() + " could not be read and was dropped.");
                continue;
            }
            Items.give(player, item);
            delivered++;
        }
        if (delivered > 0) send(player, "keys-delivered", Map.of("amount", String.valueOf(delivered)));
    }

    // scheduled key-for-all

    private void startKeyAll() {
        // Both the pending arm and the running timer are cancelled, so a reload never leaves two
        // giveaways scheduled.
        if (keyAllArm != null) { keyAllArm.cancel(); keyAllArm = null; }
        if (keyAllTask != null) { keyAllTask.cancel(); keyAllTask = null; }
        if (!config().yaml().getBoolean("key-all.enabled", false)) return;
        // armed one tick later
        keyAllArm = Scheduler.later(this, this::armKeyAll, 1L);
    }

    private void armKeyAll() {
        keyAllArm = null;
        YamlConfiguration config = config().yaml();
        // SKKeyAll takes over the scheduled giveaway unless key-all.run-anyway is set.
        if (SKLookup.find("SKKeyAll") != null
                && !config.getBoolean("key-all.run-anyway", false)) {
            getLogger().info("key-all.enabled is true, but SKKeyAll is installed and owns the "
                    + "scheduled key giveaway - this timer stays off so nobody gets keys twice. "
                    + "Schedule it in plugins/SKKeyAll/settings.yml, or set key-all.run-anyway: "
                    + "true here to run both.");
            return;
        }
        Crate target = crates.get(config.getString("key-all.crate", ""));
        if (target == null) {
            getLogger().warning("key-all is enabled but crate '"
                    + config.getString("key-all.crate", "") + "' does not exist - no keys will be handed out.");
            return;
        }
        // The interval is at least 1 minute and is converted to ticks. The default of 60 minutes
        // gives 60 * 60 * 20 = 72000 ticks.
        long interval = Math.max(1, config.getInt("key-all.interval-minutes", 60)) * 60L * 20L;
        keyAllTask = Scheduler.timer(this, this::runKeyAll, interval, interval);
    }

    /** One key-for-all run against the scheduled crate and permission (settings.yml). */
    private void runKeyAll() {
        YamlConfiguration config = config().yaml();
        // The crate is looked up on every run. If it disappeared after a reload, the run is
        // skipped without a message.
        Crate target = crates.get(config.getString("key-all.crate", ""));
        if (target == null) return;
        keyAll(target, Math.max(1, config.getInt("key-all.amount", 1)),
                config.getString("key-all.permission", ""), false);
    }

    /** Key for all online players; physical keys when {@code physical} is set. Returns the count. */
    public int keyAll(Crate crate, int amount, String permission, boolean physical) {
        Map<String, String> values = new HashMap<>(crate.placeholders());
        values.put("amount", String.valueOf(amount));
        int recipients = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A null or empty permission means every online player receives keys.
            if (permission != null && !permission.isEmpty() && !player.hasPermission(permission)) continue;
            CrateData data = store.get(player.getUniqueId(), player.getName());
            // Key items are used only if the crate has one. Otherwise physical requests fall back
            // to virtual keys.
            if (physical && crate.hasKeyItem()) giveKeyItems(data, crate, amount);
            else giveKeys(data, crate, amount);
            send(player, "key-all-received", values);
            recipients++;
        }
        return recipients;
    }

    // callbacks

    /**
     * Called when one of the menus closes: plays the close sound and releases the lid,
     * immediately while disabled, otherwise one tick later.
     */
    public void onMenuClosed(Player player, String menu) {
        soundMenuClose.play(player);
        // Bukkit does not accept tasks from a disabled plugin, so during shutdown the lid is
        // released at once.
        if (!isEnabled()) {
            lids.release(player);
            return;
        }
        // Before the delayed release runs, the player is checked to still be online.
        Scheduler.later(this, () -> {
            if (player.isOnline()) lids.releaseIfLeft(player, menu);
        }, 1L);
    }

    public void clickSound(Player player) { soundClick.play(player); }

    public void denySound(Player player) { soundDeny.play(player); }

    /** A step of the roll animation. */
    public void rollStepSound(Player player) { soundRollStep.play(player); }

    /** The end of the roll animation. */
    public void rollWinSound(Player player) { soundRollWin.play(player); }

    public Random random() { return random; }

    // messages / config access

    /**
     * Sends a message. The {@code <actionbar>} prefix shows players the message in the
     * action bar instead of chat. Empty message keys send nothing.
     */
    public void send(CommandSender to, String key, Map<String, String> values) {
        String raw = config().yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) return;
        // The prefix is matched case-insensitively and the rest is trimmed. Non-players receive
        // that text in chat, without the prefix.
        if (raw.regionMatches(true, 0, AKTIONSLEISTE, 0, AKTIONSLEISTE.length())) {
            String rest = Text.apply(raw.substring(AKTIONSLEISTE.length()).trim(), values);
            if (to instanceof Player p) Text.actionBar(p, rest);
            else to.sendMessage(Text.chat(rest));
            return;
        }
        // The prefix is joined before the placeholders are applied, so the prefix can use them
        // too.
        String line = Text.apply(config().yaml().getString("prefix", "") + raw, values);
        to.sendMessage(Text.chat(line));
    }

    public void send(CommandSender to, String key) {
        send(to, key, Map.of());
    }

    /** Sends a message exactly as written: without the prefix and without the action bar. */
    public void sendRaw(CommandSender to, String key, Map<String, String> values) {
        for (String line : lines(key)) {
            to.sendMessage(Text.chat(Text.apply(line, values)));
        }
    }

    /** The lines of a messages key: a list stays as written, a single string counts as one. */
    private List<String> lines(String key) {
        List<String> list = config().yaml().getStringList("messages." + key);
        // A list under the key takes precedence over a single string. An empty value gives no
        // lines at all.
        if (!list.isEmpty()) return list;
        String single = config().yaml().getString("messages." + key, "");
        return (single == null || single.isEmpty()) ? List.of() : List.of(single);
    }

    /** A crate editor message with the prefix and its own fallback. */
    public void sendEditor(CommandSender to, String key, String fallback, Map<String, String> values) {
        String raw = config().yaml().getString("editor.messages." + key, fallback);
        if (raw == null || raw.isEmpty()) return;
        to.sendMessage(Text.chat(Text.apply(config().yaml().getString("prefix", "") + raw, values)));
    }

    /** A crate editor text (prompts and item names) with its fallback. */
    public String editorText(String key, String fallback) {
        return config().yaml().getString("editor." + key, fallback);
    }

    /**
     * Time left, in the two largest units. The unit letters are read from the "time" section.
     */
    public String formatDuration(long millis) {
        YamlConfiguration cfg = config().yaml();
        // Zero and negative durations show the configured "now" text.
        if (millis <= 0) return cfg.getString("time.now", "now");
        // Rounds up to whole seconds, so 1 ms shows as "1s" and never as "0s". Only the two
        // largest units are shown: 3_725_000 ms is 3725 s, which shows as "1h 2m" and drops the 5
        // seconds.
        long seconds = (millis + 999) / 1000;
        long days = seconds / 86_400, hours = seconds % 86_400 / 3_600,
                minutes = seconds % 3_600 / 60, secs = seconds % 60;
        String d = cfg.getString("time.days", "d");
        String h = cfg.getString("time.hours", "h");
        String min = cfg.getString("time.minutes", "m");
        String s = cfg.getString("time.seconds", "s");
        // A zero second unit is left out, so 86_400 s shows as "1d" and not "1d 0h".
        if (days > 0) return days + d + (hours > 0 ? " " + hours + h : "");
        if (hours > 0) return hours + h + (minutes > 0 ? " " + minutes + min : "");
        if (minutes > 0) return minutes + min + (secs > 0 ? " " + secs + s : "");
        return secs + s;
    }

    /** Text shown for an unlimited value in the menus. */
    public String unlimitedText() { return config().yaml().getString("menu.unlimited-text", "unlimited"); }

    public YamlConfiguration settings() { return config().yaml(); }

    /** A shared config file of this plugin. */
    public ConfigFile shared(String name) {
        return ConfigFile.shared(this, name);
    }

    // access for classes in this package

    public CrateRegistry crates() { return crates; }
    public CratesStore store() { return store; }
    public LidAnimator lids() { return lids; }
    public ChatPrompt prompt() { return prompt; }
    public CrateEditor editor() { return editor; }
    public HologramService holograms() { return holograms; }
    public MenuAssets crateMenuAssets() { return crateMenu; }
    public MenuAssets confirmMenuAssets() { return confirmMenu; }
    public MenuAssets overviewMenuAssets() { return overviewMenu; }
    public MenuAssets rollMenuAssets() { return rollMenu; }

    /** The content slots of a crate's menu. */
    public List<Integer> rewardSlots(Crate crate) {
        return crate.menu().contentSlots();
    }

    /** Interaction settings of the listener. */
    public boolean rightClickOpens() { return rightClickOpens; }
    public boolean leftClickOpens() { return leftClickOpens; }
    public boolean protectBlocks() { return protectBlocks; }
    public String bypassPermission() { return bypassPermission; }
    public boolean lidAnimationEnabled() { return lidEnabled; }
}
