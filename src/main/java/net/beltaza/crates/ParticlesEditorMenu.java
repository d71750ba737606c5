/*
 * Lets an editor pick a crate's particle type from a paged grid in the top five rows and change
 * the effect's settings with buttons in the bottom row. Both draw() and onClick() look the crate
 * up again by id, so the buttons show the stored values. Each change goes through module.editor(),
 * which gives back the saved crate or null. written() then either redraws the menu or calls
 * gone(). The page index is the only state kept, and draw() clamps it. A right-click reverses the
 * step direction of the cycling buttons.
 */
package net.beltaza.crates;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Particle type, shape, density, interval and colour of a crate, the type
 * picked from a paged list.
 */
public final class ParticlesEditorMenu extends EditorMenu {

    /** Particle types listed per page, above the buttons row. */
    private static final int PER_PAGE = 45;
    /**
     * With rows() fixed at 6 there are 54 slots, and 45 is the first slot of the bottom row. Slot
     * 52 has no button and only gets filler.
     */
    private static final int SLOT_BACK = 45;
    private static final int SLOT_PREVIOUS = 46;
    private static final int SLOT_ENABLED = 47;
    private static final int SLOT_SHAPE = 48;
    private static final int SLOT_DENSITY = 49;
    private static final int SLOT_INTERVAL = 50;
    private static final int SLOT_COLOR = 51;
    private static final int SLOT_NEXT = 53;

    private final String crateId;
    private Crate crate;
    private int page;

    public ParticlesEditorMenu(Player viewer, CratesPlugin module, String crateId) {
        super(viewer, module);
        this.crateId = crateId;
        this.crate = module.crates().get(crateId);

        // Open on the page showing the crate's own particle.
        if (crate != null && crate.particles().particle() != null) {
            // indexOf() returns -1 for a particle that is not in the list, and Math.max turns that
            // into page 0. For example, index 50 opens page 50 / 45 = 1.
            page = Math.max(0, CrateParticles.choices().indexOf(crate.particles().particle()))
                    / PER_PAGE;
        }
    }
    private static int pages() {
        // This is a ceiling division with at least one page. For example, 100 choices give (100 +
        // 44) / 45 = 3 pages, and an empty list gives 1.
        return Math.max(1, (CrateParticles.choices().size() + PER_PAGE - 1) / PER_PAGE);
    }
    @Override protected String title() {
        Map<String, String> ph = new HashMap<>(crate == null
                ? Map.of("crate_id", crateId) : crate.placeholders());
        ph.put("page", String.valueOf(page + 1));
        ph.put("pages", String.valueOf(pages()));
        return text("titles.particles", "&8Particles: %crate_id% (%page%/%pages%)", ph);
    }
    @Override protected int rows() { return 6; }
    @Override
    protected void draw() {
        crate = module.crates().get(crateId);
        if (crate == null) { return; }

        CrateParticles effect = crate.particles();
        List<Particle> choices = CrateParticles.choices();
        // The page is clamped here because the page set in the constructor, or a changed list of
        // choices, may be out of range.
        page = Math.max(0, Math.min(page, pages() - 1));

        Map<String, String> ph = new HashMap<>(crate.placeholders());
        ph.put("page", String.valueOf(page + 1));
        ph.put("pages", String.valueOf(pages()));
        ph.put("enabled", String.valueOf(effect.enabled()));
        ph.put("particle", effect.typeName());
        ph.put("particle_name", CrateParticles.pretty(effect.typeName()));
        // When the effect is not usable, a red note is added after the shape in the toggle's lore.
        ph.put("particle_note", effect.usable() ? "" : " &c(not on this server)");
        ph.put("shape", effect.shape().id());
        ph.put("density", String.valueOf(effect.density()));
        ph.put("interval", String.valueOf(effect.interval()));
        // "(crate)" marks a colour taken from the crate instead of one set for the effect itself.
        ph.put("particle_color", CrateParticles.hex(effect.color())
                + (effect.ownColor() ? "" : " (crate)"));
        // This uses the same 4 to 128 clamp that ParticleService applies to its reach, shown as a
        // whole number.
        ph.put("view_distance",
                String.valueOf((int) Math.max(4, Math.min(128,
                        module.settings().getDouble("particles.view-distance", 24)))));

        // Positions past the end of the list are set to null, so the last page leaves its extra
        // grid slots empty.
        for (int slot = 0; slot < PER_PAGE; slot++) {
            int index = page * PER_PAGE + slot;
            getInventory().setItem(slot,
                    index < choices.size() ? particleItem(choices.get(index), effect) : null);
        }
        // The bottom row is filled first and the buttons are placed over it. The previous and next
        // slots therefore show filler on the first and last page.
        for (int slot = PER_PAGE; slot < getInventory().getSize(); slot++) {
            getInventory().setItem(slot, filler());
        }
        getInventory().setItem(SLOT_BACK, button("back", Material.ARROW, "&eBack",
                List.of("&7To the crate settings"), ph));
        if (page > 0) {
            getInventory().setItem(SLOT_PREVIOUS, button("particles-previous", Material.ARROW,
                    "&ePrevious page", List.of("&7Page %page% of %pages%"), ph));
        }
        if (page < pages() - 1) {
            getInventory().setItem(SLOT_NEXT, button("particles-next", Material.ARROW,
                    "&eNext page", List.of("&7Page %page% of %pages%"), ph));
        }

        // The dye colour follows active(), while the %enabled% text shows the stored enabled flag.
        getInventory().setItem(SLOT_ENABLED, button("particles-enabled",
                effect.active() ? Material.LIME_DYE : Material.GRAY_DYE,
                "&eParticles: &f%enabled%",
                List.of("&f%particle_name% &7as &f%shape%%particle_note%",
                        "&7Only players within &f%view_distance%",
                        "&7blocks are sent the particles.", "&e",
                        "&eClick to toggle"), ph));
        getInventory().setItem(SLOT_SHAPE, button("particles-shape", Material.HEART_OF_THE_SEA,
                "&eShape: &f%shape%",
                List.of("&fring &7- a circle around the base",
                        "&fspiral &7- one strand winding up",
                        "&fhelix &7- two strands winding up",
                        "&fcloud &7- a loose cloud around it",
                        "&fhalo &7- a small ring on top", "&e",
                        "&eLeft-click: next", "&eRight-click: previous"), ph));
        getInventory().setItem(SLOT_DENSITY, button("particles-density", Material.GLOWSTONE_DUST,
                "&eDensity: &f%density%",
                List.of("&7Particles per drawing.", "&e",
                        "&eLeft-click: more", "&eRight-click: fewer"), ph));
        getInventory().setItem(SLOT_INTERVAL, button("particles-interval", Material.CLOCK,
                "&eEvery &f%interval% &etick(s)",
                List.of("&720 ticks are one second.", "&e",
                        "&eLeft-click: more often", "&eRight-click: less often"), ph));
        getInventory().setItem(SLOT_COLOR, button("particles-color", Material.PINK_DYE,
                "&eColour: &f%particle_color%",
                List.of("&7Only for particles that take a", "&7colour: dust, entity effect,",
                        "&7tinted leaves. (crate) = the",
                        "&7colour of this crate.", "&e",
                        "&eLeft-click: next", "&eRight-click: previous"), ph));
    }
    private ItemStack particleItem(Particle particle, CrateParticles effect) {
        // Particle is an enum, so comparing with == checks whether this entry is the type in use.
        boolean selected = particle == effect.particle();
        Map<String, String> ph = Map.of("particle", particle.name(),
                "particle_name", CrateParticles.pretty(particle.name()));
        ItemStack item = button("particle-entry", CrateParticles.icon(particle),
                "&e%particle_name%",
                List.of("&7In the file: &f%particle%", "&e",
                        selected ? "&aIn use for this crate" : "&eClick to use this one"), ph);
        // The glint marks the selected type in the grid.
        if (selected) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setEnchantmentGlintOverride(true);
                item.setItemMeta(meta);
            }
        }
        return item;
    }
    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) { return; }
        Crate fresh = module.crates().get(crateId);
        if (fresh == null) { gone(); return; }
        crate = fresh;
        CrateParticles effect = crate.particles();

        int slot = event.getSlot();
        // A left-click steps forward (+1) and a right-click steps back (-1).
        int direction = event.isRightClick() ? -1 : 1;

        // Any slot below 45 is a cell of the particle grid.
        if (slot < PER_PAGE) {
            List<Particle> choices = CrateParticles.choices();
            int index = page * PER_PAGE + slot;
            // A click on an empty grid slot past the end of the list is ignored.
            if (index >= choices.size()) { return; }
            // Picking one turns the effect on in the same click.
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("particles.enabled", true);
            values.put("particles.type", choices.get(index).name());
            written(module.editor().setAll(crate, values));
            return;
        }
        switch (slot) {
            case SLOT_BACK -> {
                module.clickSound(viewer);
                new CrateEditorMenu(viewer, module, crateId).open();
            }
            case SLOT_PREVIOUS -> {
                // Changing the page writes nothing and only redraws the menu.
                if (page > 0) { page--; module.clickSound(viewer); refresh(); }
            }
            case SLOT_NEXT -> {
                if (page < pages() - 1) { page++; module.clickSound(viewer); refresh(); }
            }
            case SLOT_ENABLED -> written(module.editor().set(crate, "particles.enabled",
                    !effect.enabled()));
            case SLOT_SHAPE -> written(module.editor().set(crate, "particles.shape",
                    effect.shape().step(direction).id()));
            case SLOT_DENSITY -> written(module.editor().set(crate, "particles.density",
                    effect.nextDensity(direction)));
            // The direction is negated because "more often" on a left-click means a shorter
            // interval, so nextInterval() gets -1.
            case SLOT_INTERVAL -> written(module.editor().set(crate, "particles.interval-ticks",
                    effect.nextInterval(-direction)));
            case SLOT_COLOR -> written(module.editor().set(crate, "particles.color",
                    effect.nextColor(direction)));
            default -> { }
        }
    }

    /**
     * A null result from the editor is treated as the crate having gone, so the menu calls gone()
     * instead of redrawing.
     */
    private void written(Crate saved) {
        if (saved == null) {
            gone();
            return;
        }
        module.clickSound(viewer);
        refresh();
    }
}
