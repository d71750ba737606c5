/*
 * Loads crate definitions from the .yml files in the plugin's crates folder into a map keyed and
 * sorted by id, and derives a block-to-crate index from the enabled crates, rebuilding that index
 * after every change to the id map. reload replaces everything, while reloadOne refreshes a single
 * id using the menu assets kept from the last reload. create, remove, addBlock and removeBlock
 * change files on disk. Of these, only remove updates the maps; the others leave them for a later
 * reload.
 */
package net.beltaza.crates;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CrateRegistry {

	private final CratesPlugin plugin;
	private final File folder;

	/** Every crate by id, sorted by id. */
	private final Map<String, Crate> byId = new TreeMap<>();
	/** A block is in at most one crate - a second claim overwrites with a warning. */
	private final Map<String, Crate> byBlock = new HashMap<>();

	/** Menu assets from the last reload, used when reloadOne is given none. */
	private MenuAssets defaultMenu;

	public CrateRegistry(CratesPlugin plugin) {
		this.plugin = plugin;
		this.folder = new File(plugin.getDataFolder(), "crates");
	}

	/**
	 * Returns how many crates loaded. Files for which Crate.load returns null are skipped, and
	 * clearing both maps first means a crate whose file is gone disappears. Example files are
	 * copied only when the folder itself did not exist.
	 */
	public int reload(ConfigurationSection settings, MenuAssets defaultMenu) {
		this.defaultMenu = defaultMenu;
		byId.clear();
		byBlock.clear();
		if (!folder.exists()) {
			folder.mkdirs();
			copyPackagedExamples();
		}
		File[] files = folder.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
		// listFiles gives null when the folder cannot be listed; like an empty folder, this leaves
		// the registry empty and returns 0.
		if (files == null || files.length == 0) {
			plugin.getLogger().warning("No crate files in " + folder.getPath()
					+ " - no crate can be opened until one exists.");
			return 0;
		}
		for (File file : files) {
			Crate crate = Crate.load(file, settings, defaultMenu, plugin.getLogger());
			// If two files give the same id, the later one silently replaces the earlier one, and
			// listFiles gives no fixed order.
			if (crate != null) byId.put(crate.id(), crate);
		}
		rebuildBlockIndex();
		return byId.size();
	}

	/**
	 * One crate, from its file, replacing whatever this id held.
	 *
	 * <p>Null when the file is gone or no longer loads; the id is then dropped.
	 */
	public Crate reloadOne(String id, ConfigurationSection settings, MenuAssets defaultMenu) {
		MenuAssets menu = defaultMenu != null ? defaultMenu : this.defaultMenu;
		Crate was = get(id);

		// A known crate keeps its own file; for an unknown id the file name is the lowercased id,
		// so "Gold" looks for gold.yml.
		File file = was != null ? was.file() : new File(folder, id.toLowerCase(Locale.ROOT) + ".yml");
		Crate fresh = file.exists() ? Crate.load(file, settings, menu, plugin.getLogger()) : null;

		if (fresh == null) {
			byId.remove(id.toLowerCase(Locale.ROOT));
		} else {
			byId.put(fresh.id(), fresh);
		}
		// Without this, blocks of the replaced or dropped crate would still map to the old object.
		rebuildBlockIndex();
		return fresh;
	}

	private void rebuildBlockIndex() {
		byBlock.clear();
		for (Crate crate : byId.values()) {
			// A disabled crate gets no blocks, so at() returns null for them.
			if (!crate.enabled()) continue;
			for (BlockPos pos : crate.blocks()) {
				// byId iterates alphabetically, so for a contested block the id sorting last wins:
				// with 'gold' and 'normal', 'normal' keeps it.
				Crate taken = byBlock.put(pos.key(), crate);
				// A crate listing the same block twice replaces itself and gives no warning.
				if (taken != null && taken != crate) {
					plugin.getLogger().warning("Block " + pos.toConfig() + " is claimed by both '"
							+ taken.id() + "' and '" + crate.id() + "' - '" + crate.id() + "' wins. "
							+ "Remove it from one of the two files.");
				}
			}
		}
	}

	/** Only when no file exists yet - an edited crate is never overwritten. */
	private void copyPackagedExamples() {
		for (String file : new String[] {"normal.yml", "special.yml", "gold.yml"}) {
			if (new File(folder, file).exists()) continue;
			plugin.shared("crates/" + file).load(false);
		}
	}

	public Crate at(Block block) {
		// BlockPos.keyOf must build the same string as BlockPos.key(), or no lookup matches.
		return block == null ? null : byBlock.get(BlockPos.keyOf(block));
	}

	public Crate get(String id) {
		return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
	}

	public Collection<Crate> all() {
		// A live view of the map, so a later reload changes what a caller holding it sees.
		return byId.values();
	}

	public Collection<String> ids() {
		return byId.keySet();
	}

	public int blockCount() {
		return byBlock.size();
	}

	public File folder() {
		return folder;
	}

	/** One editable file. Never overwrites. */
	public boolean create(String id, String displayName) {
		// Only a-z, 0-9, '_' and '-' survive, so "My Crate!" becomes "mycrate"; a name with none
		// of these is refused.
		id = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
		// byId catches loaded crates; the exists check also catches files that failed to load or
		// are not loaded yet.
		if (id.isEmpty() || byId.containsKey(id)) return false;
		File file = new File(folder, id + ".yml");
		if (file.exists()) return false;

		// The name goes into single-quoted YAML, where a quote is written twice.
		String quotedName = displayName == null ? null : displayName.replace("'", "''");

		// Plain YAML, meant to be edited by hand.
		String skeleton = """
# =====================================================================
#  %s
# =====================================================================
#  Created in-game with /crates create. Everything below can be edited
#  here or with /crates edit %s.
# =====================================================================

display-name: '%s'
key-id: %s
key-name: '%s'
keys-per-open: 1
permission: ''
enabled: true

# pick   the player chooses a reward and confirms it (no gambling)
# roll   the plugin draws by weight and shows the rolling menu
# instant  the plugin draws by weight and hands it over at once
mode: pick

# 'World;x;y;z' - or stand in front of the block and run
# /crates setloc %s
locations: []

rewards:
  example:
    slot: 10
    display:
      material: DIAMOND
      name: '&bExample reward'
""".formatted(id.toUpperCase(Locale.ROOT), id, quotedName, id, quotedName, id);

		// The new crate is not put into byId; it is only seen after reload or reloadOne.
		try {
			folder.mkdirs();
			Files.writeString(file.toPath(), skeleton, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			plugin.getLogger().severe("Could not create " + file.getName() + ": " + e.getMessage());
			return false;
		}
	}

	/** Renamed, not deleted, so it can be restored. */
	public boolean remove(String id) {
		Crate crate = get(id);
		if (crate == null) return false;
		// gold.yml becomes gold.yml.removed, which the .yml filter in reload no longer picks up.
		File kept = new File(crate.file().getParentFile(), crate.file().getName() + ".removed");
		// On a failed rename the crate stays loaded and false is returned.
		boolean moved = crate.file().renameTo(kept);
		if (moved) {
			byId.remove(crate.id());
			rebuildBlockIndex();
			plugin.getLogger().info("Crate '" + crate.id() + "' was removed - its file is now "
					+ kept.getName() + ", rename it back to restore it.");
		}
		return moved;
	}

	public boolean addBlock(Crate crate, BlockPos pos) {
		YamlConfiguration yaml = loadOrRefuse(crate);
		if (yaml == null) return false;
		String key = locationKey(yaml);
		List<String> locations = new ArrayList<>(yaml.getStringList(key));
		// Positions are compared by key, so two spellings of one block count as a duplicate.
		// Entries that do not parse are kept as they are.
		for (String raw : locations) {
			BlockPos existing = BlockPos.parse(raw);
			if (existing != null && existing.key().equals(pos.key())) return false;
		}
		locations.add(pos.toConfig());
		yaml.set(key, locations);
		return save(yaml, crate);
	}

	public boolean removeBlock(Crate crate, BlockPos pos) {
		YamlConfiguration yaml = loadOrRefuse(crate);
		if (yaml == null) return false;
		String key = locationKey(yaml);
		List<String> locations = new ArrayList<>(yaml.getStringList(key));
		// Returns false without writing when no entry matched.
		if (!locations.removeIf(raw -> {
			BlockPos existing = BlockPos.parse(raw);
			return existing != null && existing.key().equals(pos.key());
		})) return false;
		yaml.set(key, locations);
		return save(yaml, crate);
	}

	/**
	 * Refuse outright when the file no longer parses. Rewriting from an empty
	 * configuration here would erase everything else in the file.
	 */
	private YamlConfiguration loadOrRefuse(Crate crate) {
		YamlConfiguration yaml = new YamlConfiguration();
		try {
			yaml.load(crate.file());
			return yaml;
		} catch (Exception broken) {
			plugin.getLogger().severe("crates/" + crate.file().getName()
					+ " no longer parses - write refused so the file is not wiped: " + broken.getMessage());
			return null;
		}
	}

	/** "blocks" only for files that use it and have no "locations". */
	private static String locationKey(YamlConfiguration yaml) {
		// A file with only "blocks" keeps writing there; a file with both keys or neither uses
		// "locations".
		return !yaml.contains("locations") && yaml.contains("blocks") ? "blocks" : "locations";
	}

	private boolean save(YamlConfiguration yaml, Crate crate) {
		try {
			yaml.save(crate.file());
			return true;
		} catch (IOException e) {
			plugin.getLogger().severe("Could not write " + crate.file().getName() + ": " + e.getMessage());
			return false;
		}
	}
}
