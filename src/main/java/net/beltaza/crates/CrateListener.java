/*
 * Bukkit listener that turns main-hand left and right clicks on crate blocks into the preview or
 * open menu, subject to the plugin's per-button switches. When protectBlocks is on, it also keeps
 * crate blocks from being broken without the bypass permission or destroyed by explosions. On quit
 * it releases the player's lids and chat prompt; on join it records their name and then schedules
 * pending deliveries.
 */
package net.beltaza.crates;

import net.beltaza.crates.lib.platform.Scheduler;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Routes block clicks to the crate at the clicked block, and protects crate blocks from
 * being broken or blown up when protection is enabled.
 */
public final class CrateListener implements Listener {

    private final CratesPlugin module;

    public CrateListener(CratesPlugin module) {
        this.module = module;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // The event fires once per hand, so handling only the main hand keeps one click from
        // opening a crate twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Action action = event.getAction();
        boolean right = action == Action.RIGHT_CLICK_BLOCK;
        boolean left = action == Action.LEFT_CLICK_BLOCK;
        if (!right && !left) return;
        // A button the plugin has switched off leaves the click untouched, so the block behaves
        // normally.
        if (right && !module.rightClickOpens()) return;
        if (left && !module.leftClickOpens()) return;

        Block block = event.getClickedBlock();
        Crate crate = module.crates().at(block);
        if (crate == null) return;
        // Cancelled so the block's own interaction, such as opening a container, does not also
        // happen.
        event.setCancelled(true);
        // Left click only views the rewards, right click opens the crate.
        if (left) {
            module.previewMenu(event.getPlayer(), crate);
        } else {
            module.openMenu(event.getPlayer(), crate);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!module.protectBlocks()) return;
        Crate crate = module.crates().at(event.getBlock());
        if (crate == null) return;
        Player player = event.getPlayer();
        // Bypass holders break crate blocks freely; everyone else is blocked and told why.
        if (player.hasPermission(module.bypassPermission())) return;
        event.setCancelled(true);
        module.send(player, "block-protected", crate.placeholders());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (!module.protectBlocks()) return;
        // Only crate blocks are removed from the blast list; the explosion still destroys
        // everything else.
        event.blockList().removeIf(block -> module.crates().at(block) != null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Release this player's lids and forget their chat prompt.
        module.lids().release(event.getPlayer());
        module.prompt().forget(event.getPlayer().getUniqueId());
    }

    /** Remembers the player's name and delivers anything pending for them. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        module.store().remember(player.getUniqueId(), player.getName());
        // Delivery is handed to Scheduler for this player rather than run inside the join handler.
        Scheduler.atEntity(module, player, () -> module.deliverPending(player));
    }
}
