// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.inventory.meta;

import java.util.List;

/** An item's display name and lore lines. */
public class ItemMeta {

    private String displayName = "";
    private List<String> lore = List.of();

    public String getDisplayName()            { return displayName; }
    public void setDisplayName(String name)   { displayName = name; }
    public List<String> getLore()             { return lore; }
    public void setLore(List<String> lines)   { lore = lines; }
}
