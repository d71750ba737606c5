package net.beltaza.crates;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * A block position as written in the crate files: {@code World;x;y;z}.
 */
public record BlockPos(String world, int x, int y, int z) {

    /** Reads {@code World;x;y;z}; null for anything else. */
    public static BlockPos parse(String raw) {
        if (raw == null) {
            return null;
        }
        String[] parts = raw.split(";", -1);
        if (parts.length != 4 || parts[0].trim().isEmpty()) {
            return null;
        }
        try {
            return new BlockPos(parts[0].trim(), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static BlockPos of(Block block) {
        return new BlockPos(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    public static String keyOf(Block block) {
        return of(block).key();
    }

    /** One key per block: the server finds worlds by name regardless of case. */
    public String key() {
        return world.toLowerCase(Locale.ROOT) + ";" + x + ";" + y + ";" + z;
    }

    public String toConfig() {
        return world + ";" + x + ";" + y + ";" + z;
    }

    /** The middle of the block, or null while its world is not loaded. */
    public Location centre() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x + 0.5, y + 0.5, z + 0.5);
    }

    /** The block, or null while its world is not loaded. */
    public Block block() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : loaded.getBlockAt(x, y, z);
    }
}
