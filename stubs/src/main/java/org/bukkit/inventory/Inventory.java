// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.inventory;

/** A titled grid of item slots. */
public class Inventory {

    final String title;
    private final ItemStack[] items;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize()                          { return items.length; }
    public ItemStack getItem(int slot)            { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
}
