/* Stand-in for a Bukkit server, written for SKCrates: the in-memory server and its console verbs. */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A server in memory, started in a folder: plugins from jars or the classpath, the world
 * "world", players, commands, permissions, events and a scheduler that ticks on demand.
 * {@link #run(String)} executes one console line (a verb or a command) and returns what it
 * printed; the console of {@link Console} and tests both go through it.
 */
public final class StubServer implements Server {

    private final File pluginsFolder;
    private final StringBuilder output = new StringBuilder();
    private volatile boolean echo;
    private final Logger logger = newLogger("");
    private final StubPluginManager plugins = new StubPluginManager(this);
    private final StubScheduler scheduler = new StubScheduler();
    private final StubWorld world = new StubWorld(this, "world");
    private final Map<UUID, StubPlayer> known = new ConcurrentHashMap<>();
    private final List<StubPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Boolean>> granted = new ConcurrentHashMap<>();
    private final Set<String> grantedByDefault = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleSender();
    private boolean stopped;

    private StubServer(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
    }

    /** Starts a server in the folder with the PlaceholderAPI and Vault stand-ins loaded; it becomes Bukkit's server. */
    public static StubServer start(File folder) {
        StubServer server = new StubServer(folder);
        HandlerList.unregisterAll();
        Bukkit.setServer(server);
        server.install(new PluginDescriptionFile("PlaceholderAPI", "1.0-stand-in", PlaceholderAPIPlugin.class.getName()),
                PlaceholderAPIPlugin.class, StubServer.class.getClassLoader(), null);
        server.install(new PluginDescriptionFile("Vault", "1.0-stand-in", VaultPlugin.class.getName()),
                VaultPlugin.class, StubServer.class.getClassLoader(), null);
        return server;
    }

    /** True prints every line as it comes, as the console does. */
    public void echo(boolean on) {
        echo = on;
    }

    // plugins

    /** Loads a plugin jar, as from the plugins folder. */
    public Plugin load(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StubServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException(jar + " holds no plugin.yml");
            return load(yml, loader, jar);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the plugin whose plugin.yml is on the classpath, as tests do. */
    public Plugin loadFromClasspath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new IllegalStateException("No plugin.yml on the classpath");
        return load(yml, loader, null);
    }

    private Plugin load(URL yml, ClassLoader loader, File file) {
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            return install(description, main, loader, file);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot find main class `" + description.getMain() + "'", e);
        }
    }

    private JavaPlugin install(PluginDescriptionFile d, Class<? extends JavaPlugin> main, ClassLoader loader, File file) {
        JavaPlugin.prepare(new JavaPlugin.Setup(this, d, new File(pluginsFolder, d.getName()), loader,
                newLogger("[" + d.getName() + "] ")));
        JavaPlugin plugin;
        try {
            plugin = main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + d.getFullName(), e);
        }
        plugins.add(plugin);
        d.getCommands().forEach((name, props) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            if (props.get("usage") != null) command.setUsage(String.valueOf(props.get("usage")));
            // Only each command's own name from plugin.yml is registered, and a name another
            // plugin already holds stays with that plugin. Bukkit also registers the command's
            // aliases and a "plugin:name" label for each command.
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
        });
        d.getPermissions().forEach((node, props) -> {
            // Only a default of true is acted on here. Bukkit also honours the "op", "false" and
            // "not op" defaults and child permissions, which this stub ignores.
            if ("true".equalsIgnoreCase(String.valueOf(props.get("default")))) grantedByDefault.add(node.toLowerCase(Locale.ROOT));
        });
        plugin.getLogger().info("Loading " + d.getFullName());
        return plugin;
    }

    /** Enables every loaded plugin in load order. */
    public void enableAll() {
        // Plugins enable in the order they were loaded. A real server first sorts them by the
        // depend, softdepend and loadbefore entries of plugin.yml.
        for (Plugin plugin : plugins.getPlugins()) plugins.enablePlugin(plugin);
    }

    /** Disables the plugins, last loaded first. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        Plugin[] all = plugins.getPlugins();
        for (int i = all.length - 1; i >= 0; i--) plugins.disablePlugin(all[i]);
    }

    // output

    void print(String line) {
        String shown = line.replace('\u00a7', '&');
        synchronized (output) {
            output.append(shown).append('\n');
        }
        if (echo) System.out.println(shown);
    }

    /** Everything printed since the server started. */
    public String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    private Logger newLogger(String prefix) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] " + prefix + format.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    // state for tests

    public StubWorld world() { return world; }
    public VaultPlugin.Bank economy() { return ((VaultPlugin) plugins.getPlugin("Vault")).bank(); }

    /** A player the server knows by name, online or not, or null. */
    public StubPlayer player(String name) {
        return known.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Runs ticks. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) scheduler.tick();
    }

    boolean hasPermission(StubPlayer player, String node) {
        String n = node.toLowerCase(Locale.ROOT);
        Boolean set = granted.getOrDefault(player.getName().toLowerCase(Locale.ROOT), Map.of()).get(n);
        if (set != null) return set;
        // With nothing set, an op holds every node here. In Bukkit an op lacks a node whose
        // declared default is false, and a non-op holds one whose default is "not op".
        return player.isOp() || grantedByDefault.contains(n);
    }

    /** Grants (true) or denies (false) a permission to the player of that name. */
    public void setPermission(String name, String node, boolean value) {
        granted.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>())
                .put(node.toLowerCase(Locale.ROOT), value);
    }

    // Server

    @Override public Logger getLogger() { return logger; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public StubPluginManager getPluginManager() { return plugins; }
    @Override public StubScheduler getScheduler() { return scheduler; }
    @Override public StubPluginManager getServicesManager() { return plugins; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public List<World> getWorlds() { return List.of(world); }

    @Override
    public World getWorld(String name) {
        return world.getName().equalsIgnoreCase(name) ? world : null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StubPlayer p = player(name);
        return p != null ? p : new Unknown(name, StubPlayer.offlineUuid(name));
    }

    /** A player the server never saw. */
    private record Unknown(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public boolean hasPlayedBefore() { return false; }
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StubInventory(size, title == null ? "Chest" : title, holder);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // An exception from the command reaches the caller as it is. Bukkit wraps it in a
            // CommandException.
            command.execute(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Command exception: /" + line, e);
            throw e;
        }
        return true;
    }

    /** The completions a client would be offered for the partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String typed = line.startsWith("/") ? line.substring(1) : line;
        int space = typed.indexOf(' ');
        if (space < 0) {
            String prefix = typed.toLowerCase(Locale.ROOT);
            return commands.keySet().stream().filter(k -> k.startsWith(prefix)).sorted().toList();
        }
        String label = typed.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) return List.of();
        List<String> result = command.tabComplete(sender, label, typed.substring(space + 1).split(" ", -1));
        return result == null ? List.of() : result;
    }

    /** The console: it holds every permission and its messages are printed. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { if (message != null) print("console: " + message); }
        /**
         * The console holds every node here. A real console is an op, so it is denied a node whose
         * declared default is false unless that node is set for it.
         */
        @Override public boolean hasPermission(String node) { return true; }
    }

    // console lines

    /** Executes one console line, a verb of the stand-in or else a console command, and returns what it printed. */
    public String run(String line) {
        int start;
        synchronized (output) {
            start = output.length();
        }
        try {
            execute(line.stripLeading());
        } catch (IllegalArgumentException e) {
            print("error: " + e.getMessage());
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            print("error: " + trace.toString().stripTrailing());
        }
        synchronized (output) {
            return output.substring(start);
        }
    }

    private void execute(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "" -> { }
            case "join" -> join(need(w, 2)[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> quit(online(need(w, 2)[1]));
            case "perm" -> setPermission(need(w, 3)[1], w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
            case "as" -> dispatchCommand(online(need(w, 3)[1]), rest(line, 2));
            case "tab" -> {
                CommandSender sender = need(w, 3)[1].equalsIgnoreCase("console") ? console : online(w[1]);
                print("tab: " + tabComplete(sender, rest(line, 2)));
            }
            case "block" -> blockAt(need(w, 5), 1).setType(material(w[4]));
            case "look" -> online(need(w, 5)[1]).lookAt(num(w[2]), num(w[3]), num(w[4]));
            case "use", "hit" -> interact(online(need(w, 5)[1]), blockAt(w, 2), w[0].equalsIgnoreCase("use"));
            case "break" -> breakBlock(online(need(w, 5)[1]), blockAt(w, 2));
            case "explode" -> explode(blockAt(need(w, 4), 1));
            case "click" -> online(need(w, 3)[1]).click(num(w[2]), w.length < 4 ? ClickType.LEFT
                    : switch (w[3].toLowerCase(Locale.ROOT)) {
                        case "left" -> ClickType.LEFT;
                        case "right" -> ClickType.RIGHT;
                        case "shift" -> ClickType.SHIFT_LEFT;
                        default -> throw new IllegalArgumentException("click is left, right or shift");
                    });
            case "cursor" -> online(need(w, 3)[1]).setItemOnCursor(item(w, 2));
            case "give" -> {
                StubPlayer p = online(need(w, 3)[1]);
                p.getInventory().addItem(item(w, 2)).values()
                        .forEach(rest -> print(p.getName() + " inventory full: " + rest.getAmount() + " did not fit"));
            }
            case "put" -> online(need(w, 4)[1]).getOpenInventory().getTopInventory().setItem(num(w[2]), item(w, 3));
            case "close" -> online(need(w, 2)[1]).closeInventory();
            case "chat" -> chat(online(need(w, 3)[1]), rest(line, 2));
            case "tick" -> tick(w.length > 1 ? num(w[1]) : 1);
            case "show" -> show(online(need(w, 2)[1]));
            case "particles" -> {
                StubPlayer p = online(need(w, 2)[1]);
                Map<String, Integer> seen = p.takeParticles();
                print(p.getName() + " particles: " + (seen.isEmpty() ? "none" : seen.toString().replaceAll("[{}]", "")));
            }
            case "entities" -> world.getEntities().forEach(e -> print(((StubEntity) e).describe()));
            case "blocks" -> world.blocks().forEach(b -> print(world.getName() + " " + b.getX() + " " + b.getY() + " "
                    + b.getZ() + " " + b.getType() + (StubBlock.lidded(b.getType())
                    ? (b.isLidOpen() ? " open" : " closed") : "")));
            case "papi" -> {
                if (!(plugins.getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi) || !papi.isEnabled()) {
                    throw new IllegalArgumentException("PlaceholderAPI is not enabled");
                }
                print(need(w, 2)[1] + " papi: " + papi.setPlaceholders(getOfflinePlayer(w[1]), rest(line, 2)));
            }
            case "money" -> print(need(w, 2)[1] + " money: " + economy().format(economy().getBalance(getOfflinePlayer(w[1]))));
            case "moneycap" -> {
                economy().setCap(Double.parseDouble(need(w, 2)[1]));
                print("money cap: " + economy().format(economy().cap()));
            }
            case "stop" -> stop();
            default -> dispatchCommand(console, line.trim());
        }
    }

    private void join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        StubPlayer player = player(name);
        if (player == null) {
            player = new StubPlayer(this, name, new Location(world, 0.5, 64, 0.5));
            known.put(player.getUniqueId(), player);
        }
        if (op) player.setOp(true);
        online.add(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + name + " joined the game");
        plugins.callEvent(event);
        if (event.getJoinMessage() != null) print(event.getJoinMessage());
    }

    /** As on a server: the open view closes first, then the quit event, then the player is gone. */
    private void quit(StubPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
        plugins.callEvent(event);
        online.remove(player);
        player.left();
        if (event.getQuitMessage() != null) print(event.getQuitMessage());
    }

    private void interact(StubPlayer player, Block block, boolean right) {
        boolean air = block.getType().isAir();
        Action action = right ? (air ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK)
                : (air ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK);
        plugins.callEvent(new PlayerInteractEvent(player, action, air ? null : block, EquipmentSlot.HAND));
    }

    private void breakBlock(StubPlayer player, StubBlock block) {
        Material type = block.getType();
        if (type.isAir()) throw new IllegalArgumentException("no block there");
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        plugins.callEvent(event);
        // A broken block only turns to air here. No items drop and no experience is given, unlike
        // on a real server.
        if (!event.isCancelled()) block.setType(Material.AIR);
        print(player.getName() + (event.isCancelled() ? " could not break " : " broke ") + type + " at "
                + block.getX() + " " + block.getY() + " " + block.getZ());
    }

    /** Blocks within two of the centre are caught; those the event leaves in its list are destroyed. */
    private void explode(Block centre) {
        List<Block> caught = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Block b = world.getBlockAt(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    if (dx * dx + dy * dy + dz * dz <= 4 && !b.getType().isAir()) caught.add(b);
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(caught);
        plugins.callEvent(event);
        event.blockList().forEach(b -> ((StubBlock) b).setType(Material.AIR));
        print("explosion destroyed " + event.blockList().size() + " blocks");
    }

    private void chat(StubPlayer player, String text) {
        Set<Player> recipients = new LinkedHashSet<>(online);
        // The chat event is fired on the calling thread, before the message is shown. For a typed
        // message, a real server fires it off the main thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text, recipients);
        plugins.callEvent(event);
        if (event.isCancelled()) return;
        // The line shown ignores the event's format and the player's display name. Bukkit passes
        // both through String.format with the message to build the line.
        String shown = "<" + player.getName() + "> " + event.getMessage();
        event.getRecipients().forEach(p -> p.sendMessage(shown));
    }

    private void show(StubPlayer player) {
        StubInventory.View view = (StubInventory.View) player.getOpenInventory();
        Inventory top = view.getTopInventory();
        if (top.getHolder() == player) print(player.getName() + " view: none");
        else print(player.getName() + " view: " + view.getTitle() + " (" + top.getSize() + " slots)");
        if (top.getHolder() != player) printSlots(top);
        print(player.getName() + " inventory:");
        printSlots(player.getInventory());
        if (!player.getItemOnCursor().getType().isAir()) print(player.getName() + " cursor: " + describe(player.getItemOnCursor()));
    }

    private void printSlots(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) print("  " + i + ": " + describe(item));
        }
    }

    /** Material, amount, name and lore of an item. */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) text.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta != null && meta.getLore() != null && !meta.getLore().isEmpty()) text.append(" ").append(meta.getLore());
        return text.toString();
    }

    // parsing

    private static String[] need(String[] words, int count) {
        if (words.length < count) throw new IllegalArgumentException("too few words for " + words[0]);
        return words;
    }

    private StubPlayer online(String name) {
        if (!(getPlayerExact(name) instanceof StubPlayer p)) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private static int num(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }

    private static Material material(String name) {
        Material type = Material.matchMaterial(name);
        if (type == null) throw new IllegalArgumentException("unknown material " + name);
        return type;
    }

    /** MATERIAL [AMOUNT] from word {@code at} on. */
    private static ItemStack item(String[] w, int at) {
        return new ItemStack(material(w[at]), w.length > at + 1 ? num(w[at + 1]) : 1);
    }

    private StubBlock blockAt(String[] w, int at) {
        return world.getBlockAt(num(w[at]), num(w[at + 1]), num(w[at + 2]));
    }

    /** The line after its first {@code tokens} words, as typed (trailing spaces kept). */
    private static String rest(String line, int tokens) {
        int i = 0;
        for (int t = 0; t < tokens; t++) {
            while (i < line.length() && line.charAt(i) == ' ') i++;
            while (i < line.length() && line.charAt(i) != ' ') i++;
        }
        return i < line.length() ? line.substring(i + 1) : "";
    }
}
