// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;

/** A configuration read from a file: the parsed tree of maps and lists. */
public abstract class FileConfiguration implements Configuration {

    protected Map<?, ?> root = Map.of();
    private FileConfiguration defaults;

    @Override
    public void setDefaults(Configuration defaults) { this.defaults = (FileConfiguration) defaults; }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
        // A missing path always falls back to the defaults, even in getters given def; Bukkit's
        // getters that take def return def and never consult the defaults.
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    @Override public boolean contains(String path)                  { return get(path) != null; }
    @Override public String getString(String path, String def)      { Object v = get(path); return v != null ? v.toString() : def; }
    @Override public int getInt(String path, int def)               { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public boolean getBoolean(String path, boolean def)   { return get(path) instanceof Boolean b ? b : def; }

    @Override
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        if (!(get(path) instanceof Map<?, ?> map)) return null;
        YamlConfiguration section = new YamlConfiguration();
        section.root = map;
        return section;
    }
}
