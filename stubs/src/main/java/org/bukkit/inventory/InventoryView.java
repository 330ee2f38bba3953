// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.inventory;

/** An inventory as a player has it open. */
public class InventoryView {

    private final Inventory top;

    public InventoryView(Inventory top) { this.top = top; }

    public String getTitle()           { return top.title; }
}
