/*
 * Handles the /crates command and its tab completion, with every action going through the
 * CratesPlugin passed in. Without arguments any player gets the overview menu. Every subcommand
 * needs skcrates.admin and is chosen by its lowercased first argument. Most subcommands look up
 * their crate through requireCrate, and each one answers with a message key plus a placeholder
 * map. Subcommands that change crates or their blocks then call module.reload() or
 * module.reloadCrate() before replying, so the registry matches the change.
 */
package net.beltaza.crates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.beltaza.crates.lib.platform.Players;
import net.beltaza.crates.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /crates - Oeffnen, Admin und Editier-Werkzeug in einem Kommando.
 */
public final class CratesCommand implements CommandExecutor, TabCompleter {

    /**
     * These are the first-word suggestions. The aliases addblock, bind, removeblock and unbind are
     * accepted by onCommand but are not listed here.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("reload", "list", "open", "edit", "setloc", "delloc", "keyall", "create", "remove", "setmode", "help");

    /**
     * These are the allowed setmode values, checked against the input after lowercasing.
     */
    private static final List<String> MODES = List.of("pick", "roll", "instant");

    private final CratesPlugin module;

    public CratesCommand(CratesPlugin module) {
        this.module = module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /crates skips the permission check below, so any player can open the overview,
        // while the console only gets players-only.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                new OverviewMenu(player, module).open();
            } else {
                module.send(sender, "players-only");
            }
            return true;
        }

        // Every form with arguments needs skcrates.admin, including help and list.
        if (!sender.hasPermission("skcrates.admin")) {
            module.send(sender, "no-permission");
            return true;
        }

        // Lowercasing with Locale.ROOT makes "RELOAD" and "Reload" match the same case on any
        // server locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                // reload returns the number of crates, and blockCount is read after the reload, so
                // both numbers describe the new state.
                int crates = module.reload();
                module.send(sender, "reloaded", Map.of(
                        "count", String.valueOf(crates),
                        "blocks", String.valueOf(module.crates().blockCount())));
            }
            case "help" -> module.sendRaw(sender, "help", Map.of());
            case "list" -> {
                module.sendRaw(sender, "list-header", Map.of());
                for (Crate crate : module.crates().all()) {
                    // Each line adds locations (the number of bound blocks) and enabled to a new
                    // HashMap copy, so the crate's own placeholder map is left unchanged.
                    var map = new HashMap<>(crate.placeholders());
                    map.put("locations", String.valueOf(crate.blocks().size()));
                    map.put("enabled", String.valueOf(crate.enabled()));
                    module.sendRaw(sender, "list-line", map);
                }
            }
            case "open" -> {
                var maybeCrate = requireCrate(sender, args, 1);
                if (maybeCrate.isEmpty()) {
                    return true;
                }

                Player target;
                // A third argument names the target by exact player name. Without one, a player
                // opens the crate for themself, and the console must give a name.
                if (args.length > 2) {
                    target = Bukkit.getPlayerExact(args[2]);
                    if (target == null) {
                        module.send(sender, "player-not-found", Map.of("name", args[2]));
                        return true;
                    }
                } else if (sender instanceof Player player) {
                    target = player;
                } else {
                    module.send(sender, "players-only");
                    return true;
                }

                if (Scheduler.folia()) {
                    // Unter Folia muss das Oeffnen auf dem Entity-Scheduler des Ziels laufen
                    Crate crate = maybeCrate.get();
                    // The crate is held in a local for the lambda. isOnline is checked again in
                    // case the player has left before the scheduled task runs.
                    Scheduler.atEntity(module, target, () -> {
                        if (target.isOnline()) {
                            module.openMenu(target, crate);
                        }
                    });
                } else {
                    module.openMenu(target, maybeCrate.get());
                }
            }
            case "edit" -> {
                if (!(sender instanceof Player player)) {
                    module.send(sender, "players-only");
                    return true;
                }
                // With a crate id this opens that crate's editor, and without one it opens the
                // list of all crates.
                if (args.length > 1) {
                    var maybeCrate = requireCrate(sender, args, 1);
                    if (maybeCrate.isEmpty()) {
                        return true;
                    }
                    new CrateEditorMenu(player, module, maybeCrate.get().id()).open();
                } else {
                    new CrateListEditorMenu(player, module).open();
                }
            }
            case "setloc", "addblock", "bind" -> {
                if (!(sender instanceof Player player)) {
                    module.send(sender, "players-only");
                    return true;
                }
                var maybeCrate = requireCrate(sender, args, 1);
                if (maybeCrate.isEmpty()) {
                    return true;
                }

                // The block in the player's line of sight, up to 8 blocks away, is used. Null or
                // air means nothing usable was targeted.
                Block target = player.getTargetBlockExact(8);
                if (target == null || target.getType().isAir()) {
                    module.send(sender, "look-at-block");
                    return true;
                }

                BlockPos pos = BlockPos.of(target);
                // When addBlock returns false the position counts as a duplicate, and the command
                // stops before any reload.
                if (!module.crates().addBlock(maybeCrate.get(), pos)) {
                    module.send(sender, "setloc-duplicate", maybeCrate.get().placeholders());
                    return true;
                }

                // The crate is reloaded by id after its block list changed. The reply still uses
                // placeholders from the crate object fetched before the change.
                module.reloadCrate(maybeCrate.get().id());
                var map = new HashMap<>(maybeCrate.get().placeholders());
                map.put("location", pos.toConfig());
                module.send(sender, "setloc-added", map);
            }
            case "delloc", "removeblock", "unbind" -> {
                if (!(sender instanceof Player player)) {
                    module.send(sender, "players-only");
                    return true;
                }

                Block target = player.getTargetBlockExact(8);
                // at() maps the targeted block to the crate bound there. Null means the block
                // belongs to no crate, so delloc needs no crate id argument.
                Crate crate = module.crates().at(target);
                if (crate == null) {
                    module.send(sender, "delloc-none");
                    return true;
                }

                BlockPos pos = BlockPos.of(target);
                module.crates().removeBlock(crate, pos);
                module.reloadCrate(crate.id());
                var map = new HashMap<>(crate.placeholders());
                map.put("location", pos.toConfig());
                module.send(sender, "delloc-removed", map);
            }
            case "keyall" -> {
                var maybeCrate = requireCrate(sender, args, 1);
                if (maybeCrate.isEmpty()) {
                    return true;
                }
                Crate crate = maybeCrate.get();

                // The amount defaults to 1 and is clamped to at least 1. For example "0" and "-5"
                // both give 1, while "abc" is rejected with invalid-amount.
                int amount = 1;
                if (args.length > 2) {
                    try {
                        amount = Math.max(1, Integer.parseInt(args[2]));
                    } catch (NumberFormatException error) {
                        module.send(sender, "invalid-amount", Map.of("input", args[2]));
                        return true;
                    }
                }

                // Only a fourth argument equal to "item", in any case, asks for key items.
                // Anything else or no fourth argument means a balance.
                boolean item = args.length > 3 && args[3].equalsIgnoreCase("item");
                // keyAll returns the number of players reached, which is reported as count.
                int players = module.keyAll(crate, amount, "", item);
                var map = new HashMap<>(crate.placeholders());
                map.put("count", String.valueOf(players));
                map.put("amount", String.valueOf(amount));
                // The reported type is "item" only when items were asked for and the crate has a
                // key item. Otherwise it reports "balance", even if "item" was typed.
                map.put("type", item && crate.hasKeyItem() ? "item" : "balance");
                module.send(sender, "keyall-done", map);
            }
            case "create" -> {
                if (args.length < 2) {
                    module.send(sender, "usage-crates");
                    return true;
                }
                // The id is stored in lower case, reduced as CrateRegistry.create reduces it.
                // Example: "/crates create Vote! Daily Vote" gives id "vote" and name "Daily Vote".
                // Without a name the id in white is used, here "&fvote".
                String id = args[1].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
                // Every argument after the id is joined with single spaces into the display name,
                // so "Daily Vote" stays one name.
                String name = args.length > 2
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                        : "&f" + id;
                // When create refuses, the raw argument as typed is echoed back, not the reduced
                // id.
                if (!module.crates().create(id, name)) {
                    module.send(sender, "create-failed", Map.of("id", args[1]));
                    return true;
                }

                // A full reload makes the new crate visible to get(id). The null check guards the
                // case where it still cannot be found.
                module.reload();
                module.send(sender, "created", Map.of("id", id));

                // The editor for the new crate opens only for player senders, while console
                // senders just get the created message.
                if (sender instanceof Player player) {
                    Crate created = module.crates().get(id);
                    if (created != null) {
                        new CrateEditorMenu(player, module, created.id()).open();
                    }
                }
            }
            case "remove" -> {
                var maybeCrate = requireCrate(sender, args, 1);
                if (maybeCrate.isEmpty()) {
                    return true;
                }
                Crate crate = maybeCrate.get();

                // Zweistufig: geloescht wird erst mit angehaengtem "confirm"
                if (args.length < 3 || !args[2].equalsIgnoreCase("confirm")) {
                    module.send(sender, "remove-confirm", crate.placeholders());
                    return true;
                }

                // The placeholders are copied before the crate is removed and the registry
                // reloaded, so both the failure and the success message use the values taken here.
                var placeholders = new HashMap<>(crate.placeholders());
                if (!module.crates().remove(crate.id())) {
                    module.send(sender, "remove-failed", placeholders);
                    return true;
                }

                module.reload();
                module.send(sender, "removed", placeholders);
            }
            case "setmode" -> {
                var maybeCrate = requireCrate(sender, args, 1);
                if (maybeCrate.isEmpty()) {
                    return true;
                }
                Crate crate = maybeCrate.get();

                // The mode is compared after lowercasing, so "ROLL" passes and is stored as
                // "roll". A missing or unknown mode shows the setmode usage.
                if (args.length < 3 || !MODES.contains(args[2].toLowerCase(Locale.ROOT))) {
                    module.send(sender, "usage-setmode", crate.placeholders());
                    return true;
                }

                String mode = args[2].toLowerCase(Locale.ROOT);
                // editor().set returns the changed crate, or null when it cannot apply the change.
                // Null is reported as an unknown crate.
                Crate updated = module.editor().set(crate, "mode", mode);
                if (updated == null) {
                    module.send(sender, "unknown-crate", Map.of("id", crate.id()));
                    return true;
                }

                var map = new HashMap<>(updated.placeholders());
                map.put("mode", mode);
                module.send(sender, "mode-set", map);
            }
            // An unknown subcommand shows the general usage message.
            default -> module.send(sender, "usage-crates");
        }
        // Returning true every time keeps Bukkit from printing the plugin.yml usage text, since
        // all replies come from module.send.
        return true;
    }

    /**
     * requireCrate sends the reply itself: usage when the id argument is missing, or unknown-crate
     * when no crate matches. Callers only return on an empty result. For example "/crates open"
     * has length 1, which is not greater than index 1, so it gets the usage message.
     */
    private Optional<Crate> requireCrate(CommandSender sender, String[] args, int index) {
        if (args.length <= index) {
            module.send(sender, "usage-crates");
            return Optional.empty();
        }
        Crate crate = module.crates().get(args[index]);
        if (crate == null) {
            module.send(sender, "unknown-crate", Map.of("id", args[index]));
        }
        return Optional.ofNullable(crate);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Senders without skcrates.admin get no suggestions at any position.
        if (!sender.hasPermission("skcrates.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // Crate ids are suggested as the second word for the subcommands that take one, including
        // the aliases addblock and bind. delloc is left out because it takes no id.
        if (args.length == 2 && List.of("open", "edit", "setloc", "addblock", "bind", "keyall", "remove", "setmode").contains(sub)) {
            return filter(new ArrayList<>(module.crates().ids()), args[1]);
        }
        // At the third word, open suggests the player names visible to the sender, setmode
        // suggests the modes, and remove suggests confirm. keyall gets nothing for its amount and
        // only gets balance or item at the fourth word.
        if (args.length == 3 && sub.equals("open")) {
            return filter(Players.visibleNames(sender), args[2]);
        }
        if (args.length == 3 && sub.equals("setmode")) {
            return filter(MODES, args[2]);
        }
        if (args.length == 3 && sub.equals("remove")) {
            return filter(List.of("confirm"), args[2]);
        }
        if (args.length == 4 && sub.equals("keyall")) {
            return filter(List.of("balance", "item"), args[3]);
        }
        return List.of();
    }

    /**
     * The prefix match ignores case but keeps each option's original spelling and order. For
     * example "SE" matches setloc and setmode, and an empty prefix returns every option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        var result = new ArrayList<String>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(option);
            }
        }
        return result;
    }
}
