// Stand-in for the Paper server (not Paper): a player driven from the console.
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;

/** A player: prints each inventory it opens, slot by slot, and keeps it open for clicks. */
public class StandInPlayer extends StandInSender implements Player {

    private final UUID id = UUID.randomUUID();
    private final Map<String, MetadataValue> metadata = new ConcurrentHashMap<>();
    volatile boolean online = true;
    volatile InventoryView openView;

    public StandInPlayer(String name, boolean op) { super(name, op); }

    @Override public UUID getUniqueId()  { return id; }
    @Override public boolean isOnline()  { return online; }

    /**
     * One value is kept per key, so a second plug-in setting the same key replaces the first;
     * Bukkit keeps one value per plug-in and returns them all.
     */
    @Override public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }
    @Override public boolean hasMetadata(String key)                   { return metadata.containsKey(key); }
    @Override public List<MetadataValue> getMetadata(String key) {
        return metadata.containsKey(key) ? List.of(metadata.get(key)) : List.of();
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory);
        sendMessage("opens \"" + openView.getTitle() + "\" (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            StringBuilder line = new StringBuilder("  slot " + slot + ": " + item.getType()
                    + " \"" + item.getItemMeta().getDisplayName() + "\"");
            item.getItemMeta().getLore().forEach(l -> line.append(" | ").append(l));
            sendMessage(ChatColor.stripColor(line.toString()));
        }
        return openView;
    }
}
