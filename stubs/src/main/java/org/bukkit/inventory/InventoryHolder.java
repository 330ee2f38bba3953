// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.inventory;

/** Whatever owns an inventory; menus pass null. */
public interface InventoryHolder {
}
