/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: configuration sections in memory. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** A configuration section held in memory, keys in the order they were set; paths use the root's separator. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    /** A root section. */
    protected MemorySection() {
        this(null, "");
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /**
     * The keys come from this section's own map alone; Bukkit's getKeys also adds the keys of a
     * configuration's defaults.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(below -> keys.add(key + separator() + below));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        if (parent == null) {
            return "";
        }
        String above = parent.getCurrentPath();
        return above.isEmpty() ? name : above + separator() + name;
    }

    /** The character that joins the parts of a path: the root's. */
    protected char separator() {
        return parent == null ? '.' : parent.separator();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Only values set in this section tree are found; unlike Bukkit's MemorySection, this stub
     * keeps no default values, so any path never set gives null here, and the typed getters then
     * return their def argument.
     */
    @Override
    public Object get(String path) {
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.lastIndexOf(separator());
        MemorySection holder = dot < 0 ? this : walk(path.substring(0, dot), false);
        return holder == null ? null : holder.map.get(path.substring(dot + 1));
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf(separator());
        // Removing a value creates no sections on the way.
        MemorySection holder = dot < 0 ? this : walk(path.substring(0, dot), value != null);
        if (holder == null) {
            return;
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            holder.map.remove(key);
        } else {
            holder.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf(separator());
        MemorySection holder = dot < 0 ? this : walk(path.substring(0, dot), true);
        MemorySection section = new MemorySection(holder, path.substring(dot + 1));
        holder.map.put(section.name, section);
        return section;
    }

    /** The section at a path, made (over any value in the way) when {@code create}; else null when missing. */
    private MemorySection walk(String path, boolean create) {
        MemorySection section = this;
        for (String part : path.split(Pattern.quote(String.valueOf(separator())), -1)) {
            Object next = section.map.get(part);
            if (next instanceof MemorySection below) {
                section = below;
            } else if (create) {
                section = (MemorySection) section.createSection(part);
            } else {
                return null;
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number
                        || element instanceof Boolean || element instanceof Character) {
                    strings.add(element.toString());
                }
            }
        }
        return strings;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']";
    }
}
