/*
 * Base for the crate editor inventories. It holds the owning plugin and builds editor text and
 * buttons whose material, name and lore can be overridden under editor.items.<id> in the settings.
 * It also runs chat prompts: a prompt closes the viewer's inventory, sends the message and passes
 * the typed answer to a callback, so subclasses reopen their own menu from the submit or cancel
 * handlers.
 */
package net.beltaza.crates;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.beltaza.crates.lib.gui.Menu;
import net.beltaza.crates.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

abstract class EditorMenu extends Menu {

  protected final CratesPlugin module;

  protected EditorMenu(Player viewer, CratesPlugin module) {
    super(viewer);
    this.module = module;
  }

  protected String text(String id, String standard, Map<String, String> placeholders) {
    return Text.apply(module.editorText(id, standard), placeholders);
  }

  /**
   * Config values replace the defaults before placeholders are applied, so a configured name can
   * use the same placeholders. A material name that matches nothing, or that names air, keeps the
   * default, and an empty configured lore keeps the given lore.
   */
  protected ItemStack button(String id, Material standard, String name,
      List<String> lore, Map<String, String> placeholders) {
    ConfigurationSection section = module.settings().getConfigurationSection("editor.items." + id);
    Material material = standard;
    List<String> lines = lore;
    String title = name;
    if (section != null) {
      Material fromConfig = Material.matchMaterial(section.getString("material", standard.name()));
      if (fromConfig != null && !fromConfig.isAir()) {
        material = fromConfig;
      }
      title = section.getString("name", name);
      List<String> fromConfigLore = section.getStringList("lore");
      if (!fromConfigLore.isEmpty()) {
        lines = fromConfigLore;
      }
    }
    ItemStack item = new ItemStack(material);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(Text.item(Text.apply(title, placeholders)));
      if (!lines.isEmpty()) {
        meta.setLore(Text.lore(Text.apply(lines, placeholders)));
      }
      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS,
          ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
      item.setItemMeta(meta);
    }
    return item;
  }

  protected ItemStack filler() {
    return button("filler", Material.GRAY_STAINED_GLASS_PANE, "&7", List.of(), Map.of());
  }

  protected void prompt(String id, String message, Map<String, String> placeholders,
      Runnable onCancel, Consumer<String> onSubmit) {
    // The map is copied because callers may pass an immutable map such as Map.of(), and the cancel
    // word has to be added for the message.
    Map<String, String> mapped = new HashMap<>(placeholders);
    mapped.put("cancel", module.prompt().cancelWord());
    viewer.closeInventory();
    module.sendEditor(viewer, id, message, mapped);
    // A null answer stands for cancellation. If the viewer has gone offline in the meantime,
    // neither callback runs.
    module.prompt().ask(viewer, input -> {
      if (!viewer.isOnline()) {
        return;
      }
      if (input == null) {
        module.sendEditor(viewer, "prompt-cancelled", "&7Cancelled - nothing was changed.",
            Map.of());
        onCancel.run();
        return;
      }
      onSubmit.accept(input);
    });
  }

  protected void gone() {
    module.sendEditor(viewer, "crate-gone",
        "&cThis crate no longer exists - its file was removed or broke.", Map.of());
    viewer.closeInventory();
  }
}
