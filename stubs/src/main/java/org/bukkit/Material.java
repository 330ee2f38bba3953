// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit;

/** Item types. */
public enum Material {
    ARROW, BOOK, CLOCK, COAL, COMPASS, GRAY_STAINED_GLASS_PANE, GREEN_DYE, LIME_DYE, PAPER, RED_DYE, YELLOW_DYE
}
