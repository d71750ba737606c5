/*
 * Shows a reward's item stacks in a 27-slot container. The viewer may edit it freely, since clicks
 * are not cancelled, and the container is written back as the reward's item list when it closes.
 * After saving, it schedules the reward editor to reopen for the viewer.
 */
package net.beltaza.crates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.crates.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

public final class ItemsEditorMenu extends EditorMenu {

  private final String crateId;
  private final String rewardId;
  private boolean saved;

  public ItemsEditorMenu(Player viewer, CratesPlugin module, String crateId, String rewardId) {
    super(viewer, module);
    this.crateId = crateId;
    this.rewardId = rewardId;
  }

  @Override
  protected String title() {
    return text("titles.items", "&8Items of: %reward_id%", Map.of("reward_id", rewardId));
  }

  @Override
  protected int rows() {
    return 3;
  }

  @Override
  protected boolean cancelByDefault() {
    return false;
  }

  @Override
  protected void draw() {
    // Copies are placed so that moving items in the container does not change the loaded reward
    // before saving.
    getInventory().clear();
    Crate crate = module.crates().get(crateId);
    Reward reward = crate == null ? null : crate.reward(rewardId);
    if (reward == null) {
      return;
    }
    int slot = 0;
    for (ItemStack item : reward.items()) {
      // With 30 stacks, slots 0 to 26 are filled and the last 3 are left out, so they vanish from
      // the config on close.
      if (slot >= getInventory().getSize()) {
        module.getLogger().warning("Reward '" + rewardId + "' of crate '" + crateId
            + "' has more item stacks than the editor container shows - closing the editor now"
            + " would drop the overflow from the config.");
        break;
      }
      getInventory().setItem(slot++, item.clone());
    }
  }

  @Override
  protected void onClick(InventoryClickEvent event) {
  }

  @Override
  protected void onClose(InventoryCloseEvent event) {
    // Guard so the contents are written at most once per menu instance.
    if (saved) {
      return;
    }
    saved = true;
    Crate crate = module.crates().get(crateId);
    if (crate == null || crate.reward(rewardId) == null) {
      return;
    }
    List<Map<String, Object>> serialized = new ArrayList<>();
    for (ItemStack item : getInventory().getContents()) {
      if (item != null && !item.getType().isAir()) {
        serialized.add(CrateEditor.serializeItem(item));
      }
    }
    // A null result from set means the crate is gone. The viewer is told, and the reward editor is
    // not reopened.
    if (module.editor().set(crate, "rewards." + rewardId + ".items", serialized) == null) {
      gone();
      return;
    }
    module.sendEditor(viewer, "items-saved", "&aItems saved.",
        Map.of("count", String.valueOf(serialized.size())));
    if (module.isEnabled()) {
      Scheduler.atEntity(module, viewer, () -> {
        if (viewer.isOnline()) {
          new RewardEditorMenu(viewer, module, crateId, rewardId).open();
        }
      });
    }
  }
}
