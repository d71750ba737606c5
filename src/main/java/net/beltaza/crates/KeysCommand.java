/*
 * Handles the keys command. With no arguments, a player sees their key count for each enabled
 * crate. An admin can give, take, set or clear a player's keys for a crate named by id or key id.
 * The player is looked up online first, then by name in the store, then as an offline player who
 * has joined before. Giving can hand out key items instead of balance when requested, if the crate
 * has a key item, and tab completion follows the same argument order.
 */
package net.beltaza.crates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.beltaza.crates.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class KeysCommand implements CommandExecutor, TabCompleter {

  private static final List<String> ACTIONS = List.of("give", "take", "set", "clear");
  private static final List<String> TYPES = List.of("balance", "item");

  private final CratesPlugin module;

  public KeysCommand(CratesPlugin module) {
    this.module = module;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (args.length == 0) {
      if (sender instanceof Player player) {
        list(player);
      } else {
        module.send(sender, "players-only");
      }
      return true;
    }
    if (!sender.hasPermission("skcrates.admin")) {
      module.send(sender, "no-permission");
      return true;
    }
    String action = args[0].toLowerCase(Locale.ROOT);
    if (!ACTIONS.contains(action)) {
      module.send(sender, "usage-keys");
      return true;
    }
    // Arguments are action, player, crate, amount, then an optional type. Clear takes no amount,
    // so it needs 3 arguments instead of 4.
    int needed = action.equals("clear") ? 3 : 4;
    if (args.length < needed) {
      module.send(sender, "usage-keys");
      return true;
    }
    Crate crate = resolveCrate(args[2]);
    if (crate == null) {
      module.send(sender, "unknown-crate", Map.of("id", args[2]));
      return true;
    }
    String keyId = crate.keyId();
    int amount = 0;
    if (!action.equals("clear")) {
      try {
        amount = Integer.parseInt(args[3]);
      } catch (NumberFormatException e) {
        module.send(sender, "invalid-amount", Map.of("input", args[3]));
        return true;
      }
      // Negative amounts are refused, and zero is allowed only for set. For example, give <player>
      // <crate> 0 is rejected, while set <player> <crate> 0 sets the balance to zero.
      if (amount < 0 || (amount == 0 && !action.equals("set"))) {
        module.send(sender, "invalid-amount", Map.of("input", args[3]));
        return true;
      }
    }
    boolean item = args.length > 4 && args[4].equalsIgnoreCase("item");

    // An exact online name gives the live player's record. Otherwise the store is searched by
    // name, and as a last resort an offline player is accepted only if they have played before.
    Player online = Bukkit.getPlayerExact(args[1]);
    CrateData target = online != null
        ? module.store().get(online.getUniqueId(), online.getName())
        : module.store().findByName(args[1]);
    if (target == null) {
      OfflinePlayer off = Bukkit.getOfflinePlayer(args[1]);
      if (!off.hasPlayedBefore()) {
        module.send(sender, "player-not-found", Map.of("name", args[1]));
        return true;
      }
      target = module.store()
          .get(off.getUniqueId(), off.getName() == null ? args[1] : off.getName());
    }

    switch (action) {
      case "give" -> {
        if (item && crate.hasKeyItem()) {
          module.giveKeyItems(target, crate, amount);
        } else {
          module.giveKeys(target, crate, amount);
        }
      }
      case "set" -> target.setKeys(keyId, amount);
      case "take" -> {
        // Take is clamped to the current balance: taking 5 from 3 removes 3, and taking from 0
        // removes nothing.
        int removable = Math.min(amount, target.keys(keyId));
        if (removable > 0) {
          target.takeKeys(keyId, removable);
        }
      }
      // Only clear reaches this branch, since unknown actions were rejected above.
      default -> target.setKeys(keyId, 0);
    }

    Map<String, String> ph = new HashMap<>(crate.placeholders());
    ph.put("player", target.name().isEmpty() ? args[1] : target.name());
    ph.put("key_id", keyId);
    ph.put("keys", String.valueOf(target.keys(keyId)));
    ph.put("amount", String.valueOf(amount));
    // Reports balance when item was asked for but the crate has no key item, matching the fallback
    // used by give.
    ph.put("type", item && crate.hasKeyItem() ? "item" : "balance");
    module.send(sender, "keys-changed", ph);
    if (online != null && action.equals("give")) {
      module.send(online, "keys-received", ph);
    }
    return true;
  }

  private void list(Player player) {
    module.sendRaw(player, "keys-header", Map.of("player", player.getName()));
    for (Crate crate : module.crates().all()) {
      if (!crate.enabled()) {
        continue;
      }
      Map<String, String> ph = new HashMap<>(crate.placeholders());
      ph.put("keys", String.valueOf(module.keysOf(player, crate)));
      module.sendRaw(player, "keys-line", ph);
    }
    module.sendRaw(player, "keys-footer", Map.of("player", player.getName()));
  }

  /**
   * An exact crate id wins. Otherwise the input is lowercased and compared with each crate's key
   * id, and the first match is returned.
   */
  private Crate resolveCrate(String input) {
    Crate byId = module.crates().get(input);
    if (byId != null) {
      return byId;
    }
    String lower = input.toLowerCase(Locale.ROOT);
    for (Crate crate : module.crates().all()) {
      if (crate.keyId().equals(lower)) {
        return crate;
      }
    }
    return null;
  }

  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String label, String[] args) {
    if (!sender.hasPermission("skcrates.admin")) {
      return List.of();
    }
    if (args.length == 1) {
      return filter(ACTIONS, args[0]);
    }
    if (args.length == 2) {
      return filter(Players.visibleNames(sender), args[1]);
    }
    if (args.length == 3) {
      // Crate ids come before key ids, and the set drops any key id equal to an id already listed.
      Set<String> choices = new LinkedHashSet<>();
      for (Crate crate : module.crates().all()) {
        if (crate.enabled()) {
          choices.add(crate.id());
        }
      }
      for (Crate crate : module.crates().all()) {
        if (crate.enabled()) {
          choices.add(crate.keyId());
        }
      }
      return filter(new ArrayList<>(choices), args[2]);
    }
    if (args.length == 4) {
      return filter(List.of("1", "8", "64"), args[3]);
    }
    if (args.length == 5) {
      return filter(TYPES, args[4]);
    }
    return List.of();
  }

  /**
   * Case-insensitive prefix match that keeps the input order. An empty typed string keeps every
   * candidate.
   */
  private static List<String> filter(List<String> all, String typed) {
    String lower = typed.toLowerCase(Locale.ROOT);
    List<String> result = new ArrayList<>();
    for (String candidate : all) {
      if (candidate.toLowerCase(Locale.ROOT).startsWith(lower)) {
        result.add(candidate);
      }
    }
    return result;
  }
}
