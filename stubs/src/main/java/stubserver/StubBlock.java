/* Stand-in for a Bukkit server, written for SKCrates: a block of the in-memory world. */
package stubserver;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lidded;
import org.bukkit.block.data.BlockData;

/** A position in a {@link StubWorld}; its type lives in the world, so all blocks of one position agree. */
public final class StubBlock implements Block {

    private final StubWorld world;
    private final int x, y, z;

    StubBlock(StubWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private StubWorld.Pos pos() {
        return new StubWorld.Pos(x, y, z);
    }

    @Override
    public Material getType() {
        return world.types.getOrDefault(pos(), Material.AIR);
    }

    /** Places a block; air removes it. */
    public void setType(Material type) {
        world.openLids.remove(pos());
        if (type == null || type.isAir()) world.types.remove(pos());
        else world.types.put(pos(), type);
    }

    @Override public BlockData getBlockData() { return getType().createBlockData(); }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }

    @Override
    public BlockState getState() {
        return lidded(getType()) ? new LiddedState(this) : new BlockState() { };
    }

    /** Chests, barrels, ender chests and shulker boxes have lids. */
    static boolean lidded(Material type) {
        String name = type.name();
        return name.equals("CHEST") || name.equals("TRAPPED_CHEST") || name.equals("BARREL")
                || name.equals("ENDER_CHEST") || name.endsWith("SHULKER_BOX");
    }

    /** True while the lid at this block is open. */
    public boolean isLidOpen() {
        return world.openLids.contains(pos());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "StubBlock{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + "}";
    }

    /** The state of a block with a lid; opening and closing act on the placed block, as in Bukkit. */
    static final class LiddedState implements BlockState, Lidded {
        private final StubBlock block;

        LiddedState(StubBlock block) {
            this.block = block;
        }

        @Override public void open() { block.world.openLids.add(block.pos()); }
        @Override public void close() { block.world.openLids.remove(block.pos()); }
    }
}
