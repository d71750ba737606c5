/* Stand-in for a Bukkit server, written for SKCrates: entities of the in-memory world. */
package stubserver;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

/** An entity with a place, tags and a life that ends with {@link #remove()}. */
public abstract class StubEntity implements Entity {

    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    Location location;
    boolean removed;

    StubEntity(Location location) {
        this.location = location.clone();
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    /** Nothing is saved between runs here, so whether an entity would be is not kept. */
    @Override public void setPersistent(boolean value) { }

    @Override
    public void remove() {
        removed = true;
        if (location.getWorld() instanceof StubWorld w) w.entities.remove(this);
    }

    @Override
    public boolean isValid() {
        return !removed;
    }

    /** One line for the console's {@code entities} verb: type, place and what it shows. */
    String describe() {
        return String.format(Locale.ROOT, "%s %s %.2f %.2f %.2f", type(), location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ()) + (tags.isEmpty() ? "" : " tags=" + tags);
    }

    abstract String type();

    /** A text display; it keeps its text, while how it is drawn is a client's business and not kept. */
    static final class Text extends StubEntity implements TextDisplay {
        private String text = "";

        Text(Location location) {
            super(location);
        }

        @Override public String getText() { return text; }
        @Override public void setText(String value) { text = value; }
        @Override public void setBillboard(Billboard value) { }
        @Override public void setSeeThrough(boolean value) { }
        @Override public void setShadowed(boolean value) { }
        @Override public void setDefaultBackground(boolean value) { }
        @Override public void setBackgroundColor(Color value) { }
        @Override public void setAlignment(TextAlignment value) { }
        @Override String type() { return "TEXT_DISPLAY"; }

        @Override
        String describe() {
            return super.describe() + " \"" + (text == null ? "" : text.replace("\n", "\\n")) + "\"";
        }
    }

    /** An item lying in the world. */
    static final class Dropped extends StubEntity implements Item {
        private final ItemStack stack;

        Dropped(Location location, ItemStack stack) {
            super(location);
            this.stack = stack;
        }

        @Override String type() { return "ITEM"; }

        @Override
        String describe() {
            return super.describe() + " " + StubServer.describe(stack);
        }
    }
}
