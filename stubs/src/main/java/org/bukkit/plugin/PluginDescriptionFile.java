/* Stand-in for the Bukkit API, written for SKCrates: the contents of plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plugin's name, version, main class, commands and permissions, read from plugin.yml. */
public final class PluginDescriptionFile {

    private final Map<String, Object> raw;

    /** Reads plugin.yml; a file without name, version or main is refused. */
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a mapping");
        raw = new LinkedHashMap<>();
        map.forEach((k, v) -> raw.put(String.valueOf(k), v));
        for (String key : List.of("name", "version", "main")) {
            if (raw.get(key) == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        }
    }

    public PluginDescriptionFile(String name, String version, String main) {
        raw = new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main));
    }

    public String getName() { return String.valueOf(raw.get("name")); }
    public String getVersion() { return String.valueOf(raw.get("version")); }
    public String getMain() { return String.valueOf(raw.get("main")); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    /** Command name to its properties (description, usage, aliases, permission...). */
    public Map<String, Map<String, Object>> getCommands() {
        return section("commands");
    }

    /** Permission node to its properties (default, description, children); a stand-in shape. */
    public Map<String, Map<String, Object>> getPermissions() {
        return section("permissions");
    }

    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (raw.get(key) instanceof Map<?, ?> map) {
            map.forEach((k, v) -> {
                Map<String, Object> props = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> m) m.forEach((pk, pv) -> props.put(String.valueOf(pk), pv));
                out.put(String.valueOf(k), props);
            });
        }
        return out;
    }
}
