/*
 * Builds and handles a three-row editor menu for one reward of one crate, writing each change to
 * the crate's configuration under "rewards.<rewardId>." and then reopening a fresh copy of the
 * menu. The draw step looks the crate and reward up again, fills every slot with filler, and
 * places the buttons with placeholder values taken from the current reward. Each click fetches the
 * crate again, so edits made elsewhere are seen; a crate that has gone away leads to gone(), and a
 * missing reward sends the viewer back to the reward grid. Text input goes through prompt with a
 * shared back action that reopens this menu after a cancel or bad input.
 */
package net.beltaza.crates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.crates.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Every editable part of one reward. */
public final class RewardEditorMenu extends EditorMenu {

    /**
     * Slot indexes in the 27-slot top inventory (3 rows of 9), so 26 is the last slot; onClick
     * switches on these same constants.
     */
    private static final int SLOT_DISPLAY = 4;
    private static final int SLOT_ITEMS = 10;
    private static final int SLOT_MONEY = 11;
    private static final int SLOT_COMMANDS = 12;
    private static final int SLOT_MESSAGES = 13;
    private static final int SLOT_BROADCAST = 14;
    private static final int SLOT_PERMISSION = 15;
    private static final int SLOT_MAX = 16;
    private static final int SLOT_BACK = 18;
    private static final int SLOT_WEIGHT = 20;
    private static final int SLOT_ENABLED = 22;
    private static final int SLOT_DELETE = 26;

    private final String crateId;
    private final String rewardId;
    /**
     * Cached crate, refreshed in both draw and onClick because saved edits swap the crate object;
     * it may be null if the crate was already removed.
     */
    private Crate crate;

    public RewardEditorMenu(Player viewer, CratesPlugin module, String crateId, String rewardId) {
        super(viewer, module);
        this.crateId = crateId;
        this.rewardId = rewardId;
        this.crate = module.crates().get(crateId);
    }

    @Override
    protected String title() {
        // The title's default text shows the reward id through the %reward_id% placeholder.
        return text("titles.reward", "&8Reward: %reward_id%", Map.of("reward_id", rewardId));
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void draw() {
        // Looked up again on each draw so the menu shows the latest saved state; if the crate or
        // reward is missing, draw returns before filling any slot.
        crate = module.crates().get(crateId);
        Reward reward = crate == null ? null : crate.reward(rewardId);
        if (reward == null) {
            return;
        }

        // A fresh HashMap, so adding the reward's values never changes the crate's own placeholder
        // map.
        Map<String, String> vars = new HashMap<>(crate.placeholders());
        vars.put("reward", reward.displayName());
        vars.put("reward_id", rewardId);
        vars.put("items", String.valueOf(reward.items().size()));
        vars.put("money", String.valueOf(reward.money()));
        vars.put("commands", String.valueOf(reward.commands().size()));
        vars.put("messages", String.valueOf(reward.messages().size()));
        vars.put("broadcast", reward.broadcast().isEmpty() ? "-" : reward.broadcast());
        vars.put("permission", reward.permission().isEmpty() ? "-" : reward.permission());
        // Negative values mean unlimited, matching the -1 default that Reward.parse uses for
        // max-per-player.
        vars.put("max", reward.maxPerPlayer() < 0
                ? module.unlimitedText() : String.valueOf(reward.maxPerPlayer()));
        vars.put("enabled", String.valueOf(reward.enabled()));
        vars.put("weight", String.valueOf(reward.weight()));
        vars.put("mode", crate.mode().name().toLowerCase(Locale.ROOT));

        // Filler goes into every slot first, and the buttons below then overwrite their own slots.
        for (int i = 0; i < getInventory().getSize(); i++) {
            getInventory().setItem(i, filler());
        }

        // The reward icon itself: the reward in its full glory, followed by the
        // "how to change things" lines.
        ItemStack displayItem = reward.menuItem();
        // The instructions come from the settings; an empty result counts as "not configured" only
        // when the path is not a list.
        List<String> instructions = module.settings().getStringList("editor.items.reward-display.lore");
        // For example, "lore: []" in the settings is a list, so no instruction lines are added;
        // leaving the path out uses the built-in lines below.
        if (instructions.isEmpty() && !module.settings().isList("editor.items.reward-display.lore")) {
            instructions = List.of("&e", "&ePick an item up in your inventory,",
                    "&ethen click here to change this picture.",
                    "&7Your item stays with you.");
        }
        if (!instructions.isEmpty()) {
            // menuItem returns a clone, so adding lore here leaves the reward's cached display
            // item unchanged.
            ItemMeta meta = displayItem.getItemMeta();
            if (meta != null) {
                // Starts from any lore the display item already has, so the instruction lines are
                // appended under it.
                List<String> lore = meta.getLore() == null ? new ArrayList<>() : new ArrayList<>(meta.getLore());
                lore.addAll(Text.lore(Text.apply(instructions, vars)));
                meta.setLore(lore);
                displayItem.setItemMeta(meta);
            }
        }
        // The display slot shows the reward as it looks in the crate menu, plus these edit hints.
        getInventory().setItem(SLOT_DISPLAY, displayItem);

        // The button texts are defaults whose %items%, %money% and similar placeholders are filled
        // from vars.
        getInventory().setItem(SLOT_ITEMS, button("reward-items", Material.CHEST,
                "&eActual items &7(%items%)",
                List.of("&7What the player really receives.",
                        "&7Whatever is left in the container",
                        "&7when it closes becomes the reward.",
                        "&e",
                        "&eClick to open"), vars));

        getInventory().setItem(SLOT_MONEY, button("reward-money", Material.GOLD_INGOT,
                "&eMoney &7(%money%)",
                List.of("&7Paid through Vault on top of items.",
                        "&e",
                        "&eClick, then type an amount",
                        "&7Type &f0 &7for none"), vars));

        getInventory().setItem(SLOT_COMMANDS, button("reward-commands", Material.COMMAND_BLOCK,
                "&eCommands &7(%commands%)",
                List.of("&7Console commands, &f%player%&7 is replaced.",
                        "&e",
                        "&eLeft-click: add one line",
                        "&eRight-click: clear all"), vars));

        getInventory().setItem(SLOT_MESSAGES, button("reward-messages", Material.WRITABLE_BOOK,
                "&eMessages &7(%messages%)",
                List.of("&7Sent to the picker, one per line.",
                        "&e",
                        "&eLeft-click: add one line",
                        "&eRight-click: clear all"), vars));

        getInventory().setItem(SLOT_BROADCAST, button("reward-broadcast", Material.BELL,
                "&eBroadcast",
                List.of("&7Now: &f%broadcast%",
                        "&7Announced to the whole server.",
                        "&e",
                        "&eLeft-click: set",
                        "&eRight-click: clear"), vars));

        getInventory().setItem(SLOT_PERMISSION, button("reward-permission", Material.PAPER,
                "&ePermission",
                List.of("&7Now: &f%permission%",
                        "&7Only holders may pick this reward.",
                        "&e",
                        "&eClick, then type the node",
                        "&7Type &fnone &7for everybody"), vars));

        getInventory().setItem(SLOT_MAX, button("reward-max", Material.COMPARATOR,
                "&eMax per player &7(%max%)",
                List.of("&7How often ONE player may ever",
                        "&7pick this reward.",
                        "&e",
                        "&eClick, then type a number",
                        "&7Type &f-1 &7for unlimited"), vars));

        getInventory().setItem(SLOT_WEIGHT, button("reward-weight", Material.COMPASS,
                "&eWeight &7(%weight%)",
                List.of("&7How heavy this reward is in the draw.",
                        "&7Twice the weight, twice as often.",
                        "&70 takes it out of the draw entirely.",
                        "&e",
                        "&7Only used by &fmode: roll &7and &finstant&7.",
                        "&7This crate: &f%mode%",
                        "&e",
                        "&eClick, then type a number"), vars));

        // The material mirrors the current state: lime dye when enabled, gray dye when disabled.
        getInventory().setItem(SLOT_ENABLED, button("reward-enabled",
                reward.enabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                "&eEnabled: &f%enabled%",
                List.of("&7Disabled rewards stay in the file",
                        "&7but players never see them.",
                        "&e",
                        "&eClick to toggle"), vars));

        getInventory().setItem(SLOT_DELETE, button("reward-delete", Material.TNT,
                "&cDelete this reward",
                List.of("&7Removes only this reward's section",
                        "&7from the crate file.",
                        "&c",
                        "&cShift-click to delete"), vars));

        getInventory().setItem(SLOT_BACK, button("back", Material.ARROW, "&eBack",
                List.of("&7To the reward grid"), vars));
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Any click outside the top inventory is a pick from the player's own inventory; clicks on
        // empty slots there are ignored.
        boolean ownInventory = !clickedTopInventory(event);
        ItemStack picked = event.getCurrentItem();
        if (ownInventory && (picked == null || picked.getType().isAir())) {
            return;
        }

        // The crate is fetched again because it may have been reloaded or deleted since the menu
        // was drawn.
        Crate current = module.crates().get(crateId);
        if (current == null) {
            gone();
            return;
        }
        crate = current;
        Reward reward = crate.reward(rewardId);
        // If the reward was removed elsewhere, the viewer is sent to the reward grid instead.
        if (reward == null) {
            new RewardsEditorMenu(viewer, module, crateId).open();
            return;
        }

        // The prompts only need the reward id as a placeholder.
        Map<String, String> vars = Map.of("reward_id", rewardId);
        // Reopens a new editor for the same reward; prompts run it on cancel, and the validators
        // run it after bad input.
        Runnable back = () -> new RewardEditorMenu(viewer, module, crateId, rewardId).open();
        // Key prefix for every edit, e.g. rewardId "diamond" gives "rewards.diamond.money".
        String path = "rewards." + rewardId + ".";

        // Taking an item from the player's own inventory makes it the picture.
        if (ownInventory) {
            // The clicked inventory item is serialized and stored as the reward's display.
            applyAndReopen(module.editor().set(crate, path + "display",
                    CrateEditor.serializeItem(picked)));
            return;
        }

        // Only top-inventory clicks reach here, so getSlot matches the SLOT_ constants.
        switch (event.getSlot()) {
            case SLOT_DISPLAY -> {
                // What the player currently holds on the cursor becomes the picture.
                ItemStack cursor = event.getCursor();
                // An empty cursor cannot become a picture, so the viewer only gets a hint.
                if (cursor == null || cursor.getType().isAir()) {
                    module.sendEditor(viewer, "display-how-click",
                            "&7Click an item in your own inventory below to make it the menu face of this reward.", Map.of());
                    return;
                }
                applyAndReopen(module.editor().set(crate, path + "display", CrateEditor.serializeItem(cursor)));
            }
            case SLOT_ITEMS -> {
                module.clickSound(viewer);
                new ItemsEditorMenu(viewer, module, crateId, rewardId).open();
            }
            case SLOT_MONEY -> prompt("prompt-money",
                    "&7Type the money amount this reward pays, 0 for none (&f%cancel%&7 to abort).",
                    vars, back, input -> {
                        // A comma is read as a decimal point, so "2,5" becomes 2.5; negative
                        // amounts are rejected, matching the clamp to zero in Reward.parse.
                        Double amount = parseDouble(input);
                        if (amount == null || amount < 0) {
                            module.sendEditor(viewer, "invalid-number",
                                    "&cThat is not a number I can use here.", Map.of());
                            back.run();
                            return;
                        }
                        // Zero is stored as null, which removes the key; Reward.parse then falls
                        // back to its default of 0.
                        applyAndReopen(module.editor().set(crate, path + "money",
                                amount == 0.0D ? null : amount));
                    });
            case SLOT_COMMANDS -> {
                // A right-click replaces the list with an empty one and asks for no input.
                if (event.isRightClick()) {
                    module.clickSound(viewer);
                    applyAndReopen(module.editor().set(crate, path + "commands", List.of()));
                    return;
                }
                // One leading slash is stripped, e.g. "/give %player% stone" is stored as "give
                // %player% stone".
                prompt("prompt-command", "&7Type one console command without the leading / - "
                                + "&f%player%&7 is replaced (&f%cancel%&7 to abort).",
                        vars, back, input -> applyAndReopen(module.editor().appendLine(crate,
                                path + "commands", input.startsWith("/") ? input.substring(1) : input)));
            }
            case SLOT_MESSAGES -> {
                if (event.isRightClick()) {
                    module.clickSound(viewer);
                    applyAndReopen(module.editor().set(crate, path + "messages", List.of()));
                    return;
                }
                prompt("prompt-message", "&7Type one message line for the picker (&f%cancel%&7 to abort).",
                        vars, back, input -> applyAndReopen(module.editor().appendLine(
                                crate, path + "messages", input)));
            }
            case SLOT_BROADCAST -> {
                if (event.isRightClick()) {
                    module.clickSound(viewer);
                    // An empty string is Reward's default broadcast, and draw shows it as "-".
                    applyAndReopen(module.editor().set(crate, path + "broadcast", ""));
                    return;
                }
                prompt("prompt-broadcast",
                        "&7Type the server-wide announcement - &f%player%&7 and &f%reward%&7 "
                                + "are replaced (&f%cancel%&7 to abort).", vars, back,
                        input -> applyAndReopen(module.editor().set(crate, path + "broadcast", input)));
            }
            // "none" (in any case) or "-" is stored as an empty permission, the same as
            // Reward.parse's default.
            case SLOT_PERMISSION -> prompt("prompt-permission",
                    "&7Type the permission node, or &fnone&7 for everybody (&f%cancel%&7 to abort).",
                    vars, back, input -> applyAndReopen(module.editor().set(crate, path + "permission",
                            input.equalsIgnoreCase("none") || input.equals("-") ? "" : input)));
            case SLOT_MAX -> prompt("prompt-max-per-player",
                    "&7Type how often one player may ever pick this, -1 for unlimited (&f%cancel%&7 to abort).",
                    vars, back, input -> {
                        Integer amount = parseInt(input);
                        // -1 is the lowest allowed value and means unlimited; 0 is accepted, while
                        // -2 or lower is rejected.
                        if (amount == null || amount < -1) {
                            module.sendEditor(viewer, "invalid-number",
                                    "&cThat is not a number I can use here.", Map.of());
                            back.run();
                            return;
                        }
                        applyAndReopen(module.editor().set(crate, path + "max-per-player", amount));
                    });
            case SLOT_WEIGHT -> prompt("prompt-weight",
                    "&7Type this reward's weight for mode: roll - higher comes up "
                            + "more often (&f%cancel%&7 to abort).", vars, back, input -> {
                        Double weight = parseDouble(input);
                        if (weight == null || weight < 0) {
                            module.sendEditor(viewer, "invalid-number",
                                    "&cThat is not a number I can use here.", Map.of());
                            back.run();
                            return;
                        }
                        // A weight of 1.0 is stored as null because Reward.parse defaults to 1.0;
                        // 0 is kept as a real value.
                        applyAndReopen(module.editor().set(crate, path + "weight",
                                weight == 1.0D ? null : weight));
                    });
            case SLOT_ENABLED -> {
                module.clickSound(viewer);
                // The toggle flips the state of the reward as it was read at click time.
                applyAndReopen(module.editor().set(crate, path + "enabled", !reward.enabled()));
            }
            case SLOT_DELETE -> {
                // A plain click only explains how to confirm; deletion needs a shift-click.
                if (!event.isShiftClick()) {
                    module.sendEditor(viewer, "delete-confirm",
                            "&7Shift-click the TNT to really delete this reward.", Map.of());
                    return;
                }
                // Setting the whole reward section to null removes it; a null return means the
                // crate itself is gone.
                if (module.editor().set(crate, "rewards." + rewardId, null) == null) {
                    gone();
                    return;
                }
                module.sendEditor(viewer, "reward-deleted", "&aReward deleted.", Map.of());
                // This reward no longer exists, so the viewer goes to the grid instead of
                // reopening this menu.
                new RewardsEditorMenu(viewer, module, crateId).open();
            }
            case SLOT_BACK -> {
                module.clickSound(viewer);
                new RewardsEditorMenu(viewer, module, crateId).open();
            }
            // Filler slots and the unused slots do nothing.
            default -> {
            }
        }
    }

    /** Reports the saved edit and reopens this menu; a {@code null} crate means it is gone. */
    private void applyAndReopen(Crate updated) {
        // A null result from an edit means the crate could not be found, so gone() handles it
        // instead of reporting a save.
        if (updated == null) {
            gone();
            return;
        }
        module.sendEditor(viewer, "saved", "&aSaved.", Map.of());
        // A new menu instance is opened rather than redrawing this one, so draw reads the freshly
        // saved reward.
        new RewardEditorMenu(viewer, module, crateId, rewardId).open();
    }

    /**
     * Returns null on any parse failure, including values outside the int range such as
     * "99999999999", so callers only check for null.
     */
    private static Integer parseInt(String input) {
        try {
            return Integer.parseInt(input.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Double parseDouble(String input) {
        try {
            // Surrounding spaces are trimmed and commas become points, e.g. " 1,5 " parses as 1.5;
            // unparsable text gives null.
            return Double.parseDouble(input.trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
