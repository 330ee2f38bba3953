// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.metadata.Metadatable;

/** A player-like entity that can open inventories. */
public interface HumanEntity extends CommandSender, Metadatable {
    InventoryView openInventory(Inventory inventory);
}
