/* Stand-in for a Bukkit server, written for SKCrates: the in-memory world. */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

/** A world of blocks by position, with lids that remember being open, entities and particles. */
public final class StubWorld implements World {

    /** A block position. */
    record Pos(int x, int y, int z) {
    }

    private final StubServer server;
    private final String name;
    final Map<Pos, Material> types = new ConcurrentHashMap<>();
    final Set<Pos> openLids = ConcurrentHashMap.newKeySet();
    final List<StubEntity> entities = new CopyOnWriteArrayList<>();

    StubWorld(StubServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }

    @Override
    public StubBlock getBlockAt(int x, int y, int z) {
        return new StubBlock(this, x, y, z);
    }

    /** Every chunk counts as loaded. */
    @Override
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    /** The chunks that hold a block, an entity or a player, and the spawn chunk. */
    @Override
    public Chunk[] getLoadedChunks() {
        Set<Chunk> chunks = new LinkedHashSet<>();
        chunks.add(new StubChunk(this, 0, 0));
        types.keySet().forEach(p -> chunks.add(new StubChunk(this, p.x() >> 4, p.z() >> 4)));
        getEntities().forEach(e -> chunks.add(new StubChunk(this, e.getLocation().getBlockX() >> 4,
                e.getLocation().getBlockZ() >> 4)));
        return chunks.toArray(new Chunk[0]);
    }

    /** The players and the other entities of this world. */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(getPlayers());
        all.addAll(entities);
        return all;
    }

    List<Player> getPlayers() {
        List<Player> here = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) here.add(p);
        return here;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> init) {
        StubEntity entity;
        if (type == TextDisplay.class) entity = new StubEntity.Text(location);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        T typed = type.cast(entity);
        if (init != null) init.accept(typed);
        entities.add(entity);
        return typed;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        StubEntity.Dropped dropped = new StubEntity.Dropped(location, item.clone());
        entities.add(dropped);
        return dropped;
    }

    /** Shown to the players of this world within 32 blocks, as on a server. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ) {
        checkParticleData(particle, null);
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(location) <= 32 * 32) ((StubPlayer) p).receiveParticle(particle, count);
        }
    }

    /** As Bukkit: the data must be of the particle's data type, and is required unless that is Void. */
    static void checkParticleData(Particle particle, Object data) {
        Class<?> type = particle.getDataType();
        if (data == null && type != Void.class) {
            throw new IllegalArgumentException("Particle " + particle + " requires data of " + type.getName() + ", null provided");
        }
        if (data != null && !type.isInstance(data)) {
            throw new IllegalArgumentException("data (" + data.getClass() + ") should be " + type);
        }
    }

    /** The non-air blocks, sorted by position. */
    List<StubBlock> blocks() {
        return types.keySet().stream()
                .sorted(Comparator.comparingInt(Pos::x).thenComparingInt(Pos::y).thenComparingInt(Pos::z))
                .map(p -> getBlockAt(p.x(), p.y(), p.z())).toList();
    }

    @Override
    public String toString() {
        return "StubWorld{name=" + name + "}";
    }

    /** A chunk of this world; chunks of the same coordinates are equal. */
    record StubChunk(StubWorld world, int x, int z) implements Chunk {
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }

        @Override
        public Entity[] getEntities() {
            return world.getEntities().stream()
                    .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                    .toArray(Entity[]::new);
        }
    }
}
