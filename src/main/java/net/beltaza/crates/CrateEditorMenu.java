/*
 * Edits one crate's settings through a three-row chest menu whose buttons show current values
 * through placeholder tags. Each click either writes a value at once, asks for one in chat, or
 * opens a sub-menu for rewards, particles, locations or the crate list. Writes go through the
 * module's editor, which saves the crate file and reloads the crate. A fresh menu is then opened
 * so draw reads the reloaded crate, or gone() runs when the editor returned null. The crate is
 * always looked up again by id rather than trusted from an earlier read.
 */
package net.beltaza.crates;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class CrateEditorMenu extends EditorMenu {

    /**
     * With three rows the slots run 0 to 26: the setting buttons sit at 10 to 16 in the middle
     * row, Back at 18 starts the bottom row, and the three sub-menu buttons take 21 to 23; onClick
     * matches event.getSlot() against these same constants.
     */
    private static final int SLOT_NAME = 10;
    private static final int SLOT_DESCRIPTION = 11;
    private static final int SLOT_KEY_ID = 12;
    private static final int SLOT_KEY_COST = 13;
    private static final int SLOT_PERMISSION = 14;
    private static final int SLOT_ENABLED = 15;
    private static final int SLOT_MODE = 16;
    private static final int SLOT_REWARDS = 21;
    private static final int SLOT_PARTICLES = 22;
    private static final int SLOT_LOCATIONS = 23;
    private static final int SLOT_BACK = 18;

    private final String crateId;
    /**
     * Null when no crate with this id is loaded; the title then gets only the crate_id tag.
     */
    private Crate crate;

    public CrateEditorMenu(Player viewer, CratesPlugin module, String crateId) {
        super(viewer, module);
        this.crateId = crateId;
        this.crate = module.crates().get(crateId);
    }

    @Override
    protected String title() {
        return text("titles.crate", "&8Edit crate: %crate_id%",
                crate == null ? Map.of("crate_id", crateId) : crate.placeholders());
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void draw() {
        // Re-read on each draw so a menu opened after a save shows the reloaded values; with no
        // crate it returns before placing any button.
        crate = module.crates().get(crateId);
        if (crate == null) {
            return;
        }
        // Copied so the extra tags below are added without writing into the map the crate
        // returned.
        Map<String, String> tags = new HashMap<>(crate.placeholders());
        tags.put("description_lines", String.valueOf(crate.description().size()));
        // An empty permission is shown as "-", and the permission prompt turns "-" or "none" back
        // into an empty node.
        tags.put("permission", crate.permission().isEmpty() ? "-" : crate.permission());
        tags.put("enabled", String.valueOf(crate.enabled()));
        tags.put("locations", String.valueOf(crate.blocks().size()));
        tags.put("mode", crate.mode().name().toLowerCase(Locale.ROOT));
        CrateParticles fx = crate.particles();
        // Shows the pretty type name and shape id, for example "Flame, ring", or "off" when the
        // effect is not active.
        tags.put("particles", fx.active()
                ? CrateParticles.pretty(fx.typeName()) + ", " + fx.shape().id()
                : "off");

        // Every slot gets filler first; the buttons below overwrite only their own slots.
        for (int i = 0; i < getInventory().getSize(); i++) {
            getInventory().setItem(i, filler());
        }

        getInventory().setItem(SLOT_NAME, button("crate-name", Material.NAME_TAG, "&eDisplay name",
                List.of("&7Now: &f%crate%", "&e", "&eClick, then type the new name"), tags));

        getInventory().setItem(SLOT_DESCRIPTION, button("crate-description", Material.WRITABLE_BOOK, "&eDescription",
                List.of("&7Lines: &f%description_lines%", "&e",
                        "&eLeft-click: add a line", "&eRight-click: clear all lines"), tags));

        getInventory().setItem(SLOT_KEY_ID, button("crate-key-id", Material.TRIPWIRE_HOOK, "&eKey id",
                List.of("&7Now: &f%key_id%", "&7Which key this crate spends.",
                        "&e", "&eClick, then type the new id"), tags));

        getInventory().setItem(SLOT_KEY_COST, button("crate-key-cost", Material.GOLD_NUGGET, "&eKeys per open",
                List.of("&7Now: &f%key_cost%", "&e", "&eClick, then type a number"), tags));

        getInventory().setItem(SLOT_PERMISSION, button("crate-permission", Material.PAPER, "&ePermission",
                List.of("&7Now: &f%permission%", "&e", "&eClick, then type the node",
                        "&7Type &fnone &7to allow everybody"), tags));

        getInventory().setItem(SLOT_ENABLED, button("crate-enabled", crate.enabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                "&eEnabled: &f%enabled%",
                List.of("&7Disabled crates keep their keys", "&7but cannot be opened.",
                        "&e", "&eClick to toggle"), tags));

        getInventory().setItem(SLOT_MODE, button("crate-mode", crate.mode() == Crate.Mode.PICK ? Material.LECTERN : Material.ENDER_EYE,
                "&eMode: &f%mode%",
                List.of("&fpick &7- the player chooses.", "&7  No roll, no weights, no chance.",
                        "&froll &7- drawn by weight, with the", "&7  rolling menu.",
                        "&finstant &7- drawn by weight, no menu.", "&e",
                        "&eClick to step through the three"), tags));

        getInventory().setItem(SLOT_REWARDS, button("crate-rewards", Material.CHEST, "&eRewards &7(%rewards%)",
                List.of("&7Add, edit, move and remove", "&7what this crate offers.", "&e", "&eClick to open"), tags));

        getInventory().setItem(SLOT_PARTICLES, button("crate-particles", Material.BLAZE_POWDER, "&eParticles &7(%particles%)",
                List.of("&7An effect around the crate", "&7block: ring, spiral, cloud ...", "&e", "&eClick to open"), tags));

        getInventory().setItem(SLOT_LOCATIONS, button("crate-locations", Material.COMPASS, "&eLocations &7(%locations%)",
                List.of("&7The blocks players click.", "&e", "&eClick to open"), tags));

        getInventory().setItem(SLOT_BACK, button("back", Material.ARROW, "&eBack", List.of("&7To the crate list"), tags));
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) {
            return;
        }
        // Looked up again because a save elsewhere may have reloaded or removed the crate since
        // draw ran.
        Crate current = module.crates().get(crateId);
        if (current == null) {
            gone();
            return;
        }
        // The prompt callbacks read this field when the chat answer arrives, so it must hold the
        // current crate.
        this.crate = current;
        Map<String, String> tags = current.placeholders();
        // Reopens a fresh menu for the same crate; handed to each prompt and also run after
        // rejected input.
        Runnable back = () -> new CrateEditorMenu(viewer, module, crateId).open();

        switch (event.getSlot()) {
            case SLOT_NAME -> prompt("prompt-display-name",
                    "&7Type the new display name in chat (&f%cancel%&7 to abort). Colours: &f&&a&7, &f&#27F123&7.", tags, back,
                    input -> applyAndReopen(module.editor().set(crate, "display-name", input)));

            case SLOT_DESCRIPTION -> {
                // Right-click clears the description by saving an empty list; any other click asks
                // for one line that appendLine adds at the end.
                if (event.isRightClick()) {
                    module.clickSound(viewer);
                    applyAndReopen(module.editor().set(crate, "description", List.of()));
                } else {
                    prompt("prompt-description-line", "&7Type the next description line (&f%cancel%&7 to abort).", tags, back,
                            input -> applyAndReopen(module.editor().appendLine(crate, "description", input)));
                }
            }

            case SLOT_KEY_ID -> prompt("prompt-key-id", "&7Type the key id this crate should spend (&f%cancel%&7 to abort).", tags, back,
                    input -> {
                        // Lowercases, then drops every character outside a-z, 0-9, "_" and "-":
                        // "Gold Key!" becomes "goldkey", while "!!!" becomes empty and is
                        // rejected.
                        String keyId = input.toLowerCase().replaceAll("[^a-z0-9_-]", "");
                        if (keyId.isEmpty()) {
                            module.sendEditor(viewer, "invalid-id", "&cThat is not a usable id - letters, digits, - and _ only.", Map.of());
                            back.run();
                            return;
                        }
                        applyAndReopen(module.editor().set(crate, "key-id", keyId));
                    });

            case SLOT_KEY_COST -> prompt("prompt-key-cost", "&7Type how many keys one open costs (&f%cancel%&7 to abort).", tags, back,
                    input -> {
                        // Rejects text that does not parse and any value below 1: " 3 " saves 3,
                        // but "0", "-2" and "abc" send the invalid-number message and reopen the
                        // menu.
                        Integer cost = parseInt(input);
                        if (cost == null || cost < 1) {
                            module.sendEditor(viewer, "invalid-number", "&cThat is not a number I can use here.", Map.of());
                            back.run();
                            return;
                        }
                        applyAndReopen(module.editor().set(crate, "keys-per-open", cost));
                    });

            case SLOT_PERMISSION -> prompt("prompt-permission",
                    "&7Type the permission node, or &fnone&7 for everybody (&f%cancel%&7 to abort).", tags, back,
                    input -> {
                        // "none" in any case, or a lone "-", stores an empty node; anything else
                        // is saved exactly as typed.
                        String node = (input.equalsIgnoreCase("none") || input.equals("-")) ? "" : input;
                        applyAndReopen(module.editor().set(crate, "permission", node));
                    });

            case SLOT_ENABLED -> {
                module.clickSound(viewer);
                // Writes the opposite of the crate's current flag, so each click flips it once.
                applyAndReopen(module.editor().set(crate, "enabled", !crate.enabled()));
            }

            case SLOT_MODE -> {
                module.clickSound(viewer);
                // Steps pick to roll, roll to instant and instant back to pick, written as the
                // lowercase names draw shows.
                String next = switch (crate.mode()) {
                    case PICK -> "roll";
                    case ROLL -> "instant";
                    case INSTANT -> "pick";
                };
                applyAndReopen(module.editor().set(crate, "mode", next));
            }

            // The sub-menus get only the crate id, not this menu's Crate object.
            case SLOT_REWARDS -> {
                module.clickSound(viewer);
                new RewardsEditorMenu(viewer, module, crateId).open();
            }

            case SLOT_PARTICLES -> {
                module.clickSound(viewer);
                new ParticlesEditorMenu(viewer, module, crateId).open();
            }

            case SLOT_LOCATIONS -> {
                module.clickSound(viewer);
                new LocationsEditorMenu(viewer, module, crateId).open();
            }

            case SLOT_BACK -> {
                module.clickSound(viewer);
                new CrateListEditorMenu(viewer, module).open();
            }

            default -> {
            }
        }
    }

    /**
     * Null means the editor refused the write because the file no longer parses, or the save
     * failed; otherwise the player is told it saved and a new menu draws the reloaded crate.
     */
    private void applyAndReopen(Crate updated) {
        if (updated == null) {
            gone();
            return;
        }
        module.sendEditor(viewer, "saved", "&aSaved.", Map.of());
        new CrateEditorMenu(viewer, module, crateId).open();
    }

    /**
     * Returns null instead of throwing, so text that does not parse and numbers outside int range,
     * such as "99999999999", fail alike; surrounding spaces are trimmed first.
     */
    private static Integer parseInt(String input) {
        try {
            return Integer.parseInt(input.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
