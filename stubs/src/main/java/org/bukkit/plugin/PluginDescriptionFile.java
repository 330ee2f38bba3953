// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What a plug-in's plugin.yml declares. */
public class PluginDescriptionFile {

    private final Map<?, ?> yml;

    public PluginDescriptionFile(InputStream stream) {
        // Bukkit rejects a plugin.yml lacking name, version or main with
        // InvalidDescriptionException; this stub checks nothing, so those getters can give null.
        this.yml = new Yaml().load(stream);
    }

    private String text(String key) {
        Object value = yml.get(key);
        return value == null ? null : value.toString();
    }

    private List<String> list(String key) {
        return yml.get(key) instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
    }

    public String getName()             { return text("name"); }
    public String getVersion()          { return text("version"); }
    public String getMain()             { return text("main"); }
    public String getDescription()      { return text("description"); }
    public String getWebsite()          { return text("website"); }
    public String getAPIVersion()       { return text("api-version"); }
    public List<String> getDepend()     { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    /** "author" first, then the "authors" list. */
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (text("author") != null) authors.add(text("author"));
        authors.addAll(list("authors"));
        return authors;
    }

    /** Command name to its properties (aliases, usage, permission, …). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return yml.get("commands") instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : Map.of();
    }
}
