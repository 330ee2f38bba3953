// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** A click in an open inventory; a cancelled click moves no item. */
public class InventoryClickEvent extends Event {

    private final HumanEntity who;
    private final InventoryView view;
    private final int rawSlot;
    private final boolean rightClick;
    private final boolean shiftClick;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, InventoryView view, int rawSlot, boolean rightClick, boolean shiftClick) {
        this.who = who;
        this.view = view;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
        this.shiftClick = shiftClick;
    }

    public HumanEntity getWhoClicked()          { return who; }
    public InventoryView getView()              { return view; }
    public int getRawSlot()                     { return rawSlot; }
    public boolean isRightClick()               { return rightClick; }
    public boolean isShiftClick()               { return shiftClick; }
    public boolean isCancelled()                { return cancelled; }
    public void setCancelled(boolean cancel)    { cancelled = cancel; }
}
