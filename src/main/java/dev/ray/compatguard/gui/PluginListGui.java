/*
 * Builds chest-style inventory views over the plugin's cached PluginInfo list and handles clicks
 * in them. open() renders one page of up to 36 entries with filler and navigation, and stores the
 * clamped page number on the player as "cg_page" metadata. openDetail() renders a 27-slot view of
 * a single entry. onClick recognises both views only by their colour-stripped titles, cancels the
 * click so no item can be taken, and routes it to handleListClick or handleDetailClick. Those
 * handlers read "cg_page" back to map a slot to a list index or to return to the right page.
 * Indices are computed against getCachedInfos() at click time, so the list must keep its order
 * between rendering and clicking.
 */
package dev.ray.compatguard.gui;

import dev.ray.compatguard.CompatGuardPlugin;
import dev.ray.compatguard.model.CompatStatus;
import dev.ray.compatguard.model.PluginInfo;
import dev.ray.compatguard.model.UpdateResult;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * A six-row (54-slot) inventory GUI that displays all detected plugins.
 *
 * <h3>Layout</h3>
 * <pre>
 * Slots  0-35 : Plugin items (36 per page)
 * Slots 36-53 : Filler glass
 * Slot  45    : Previous page arrow
 * Slot  49    : Info banner (page number, total, controls)
 * Slot  53    : Next page arrow
 * </pre>
 *
 * <h3>Player actions</h3>
 * <ul>
 *   <li>Left-click plugin item → View plugin detail</li>
 *   <li>Right-click plugin item → Re-check that plugin's update</li>
 *   <li>Shift-click plugin item → Sends compat summary to chat</li>
 * </ul>
 */
public class PluginListGui implements Listener {

    /**
     * The first four rows hold entries; every slot from 36 up is filler or a control, which
     * handleListClick relies on.
     */
    private static final int PAGE_SIZE   = 36;   // rows 0-3
    /**
     * 45, 49 and 53 are the left end, middle and right end of the sixth row.
     */
    private static final int PREV_SLOT   = 45;
    private static final int INFO_SLOT   = 49;
    private static final int NEXT_SLOT   = 53;

    private final CompatGuardPlugin plugin;

    public PluginListGui(CompatGuardPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the plugin list GUI for a player at the given page.
     *
     * @param player the viewing player
     * @param page   zero-indexed page number
     */
    public void open(Player player, int page) {
        // Example: 37 plugins give ceil(37 / 36.0) = 2 pages, while an empty list still gives 1
        // page thanks to Math.max.
        List<PluginInfo> infos   = plugin.getCachedInfos();
        int              totalPages = Math.max(1, (int) Math.ceil(infos.size() / (double) PAGE_SIZE));
        // Clamping here lets callers pass page - 1 or page + 1 unchecked; a click on slot 45 on
        // page 0 just redraws page 0.
        page = Math.max(0, Math.min(page, totalPages - 1));

        // onClick identifies this view by the stripped form of this title, "CompatGuard — Page
        // x/y", so changing the wording breaks click handling.
        Inventory inv = Bukkit.createInventory(null, 54,
                ChatColor.DARK_AQUA + "CompatGuard " + ChatColor.DARK_GRAY
                + "\u2014 " + ChatColor.GRAY + "Page " + (page + 1) + "/" + totalPages);

        // Fill plugin items
        int start = page * PAGE_SIZE;
        // On the last page the loop stops early; with 37 plugins, page 1 runs from index 36 to 37
        // and fills only slot 0.
        int end   = Math.min(start + PAGE_SIZE, infos.size());
        for (int i = start; i < end; i++) {
            inv.setItem(i - start, makePluginItem(infos.get(i)));
        }

        // Fill border/filler
        ItemStack filler = makeItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        // Filler covers slots 36 to 53 first, and the navigation items written afterwards
        // overwrite slots 45, 49 and 53.
        for (int i = PAGE_SIZE; i < 54; i++) {
            inv.setItem(i, filler);
        }

        // Navigation
        if (page > 0) inv.setItem(PREV_SLOT, makeItem(Material.ARROW, "\u00A7a\u2190 Previous page", List.of()));
        inv.setItem(INFO_SLOT, makeItem(Material.COMPASS,
                "\u00A7bCompatGuard \u00A77| \u00A7fPage " + (page + 1) + "/" + totalPages,
                List.of("\u00A77Left-click: details", "\u00A77Right-click: re-check updates",
                        "\u00A77Shift-click: chat summary")));
        if (page < totalPages - 1) inv.setItem(NEXT_SLOT, makeItem(Material.ARROW, "\u00A7aNext page \u2192", List.of()));

        player.openInventory(inv);
        // Records the clamped page, not the requested one, so later clicks compute indices for the
        // page actually shown.
        player.setMetadata("cg_page", new FixedMetadataValue(plugin, page));
    }

    // ------------------------------------------------------------------ //
    //  D E T A I L   V I E W
    // ------------------------------------------------------------------ //

    private void openDetail(Player player, PluginInfo info) {
        // After colour stripping this title ends in "— Details", which is the only thing onClick
        // uses to recognise the view.
        Inventory inv = Bukkit.createInventory(null, 27,
                ChatColor.DARK_AQUA + "\u00A7b" + info.getName() + " \u00A78\u2014 \u00A77Details");

        // Center: plugin icon
        inv.setItem(4, makePluginItem(info));

        // Back button
        inv.setItem(18, makeItem(Material.ARROW, "\u00A7a\u2190 Back to list", List.of()));

        // Status section
        inv.setItem(10, makeItem(statusMaterial(info.getStatus()),
                info.getStatus().getColoredLabel(),
                List.of("\u00A77Score: \u00A7f" + info.getScore() + "/100")));

        // Update status
        UpdateResult ur = info.getUpdateResult();
        List<String> updateLore = new ArrayList<>();
        updateLore.add(ur.getSummaryLine());
        inv.setItem(12, makeItem(Material.CLOCK, "\u00A77Update Status", updateLore));

        // Warnings
        List<String> warnLore = new ArrayList<>(info.getWarnings().stream()
                .map(w -> "\u00A7e\u2022 " + w).toList());
        // warnLore is copied into an ArrayList because toList() is unmodifiable, and this
        // placeholder keeps the book's lore from being empty.
        if (warnLore.isEmpty()) warnLore.add("\u00A7aNo warnings");
        inv.setItem(14, makeItem(Material.BOOK, "\u00A7eWarnings", warnLore));

        // Plugin metadata
        List<String> infoLore = List.of(
                "\u00A77Version: \u00A7f" + info.getVersion(),
                "\u00A77API ver: \u00A7f" + (info.getApiVersion().isBlank() ? "\u00A7cnone" : info.getApiVersion()),
                "\u00A77Authors: \u00A7f" + (info.getAuthors().isEmpty() ? "none" : String.join(", ", info.getAuthors())),
                "\u00A77Website: \u00A7f" + (info.getWebsite().isBlank() ? "none" : info.getWebsite())
        );
        inv.setItem(16, makeItem(Material.PAPER, "\u00A77Plugin Info", infoLore));

        player.openInventory(inv);
        player.setMetadata("cg_detail", new FixedMetadataValue(plugin, info.getName()));
    }

    // ------------------------------------------------------------------ //
    //  E V E N T S
    // ------------------------------------------------------------------ //

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored and left uncancelled.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Removes colour codes so the title can be matched as plain text.
        String title = ChatColor.stripColor(event.getView().getTitle());

        // Both views are matched by title, so any other inventory whose stripped title fits either
        // test is cancelled too.
        if (title.startsWith("CompatGuard \u2014 Page ")) {
            event.setCancelled(true);
            handleListClick(player, event);
        } else if (title.contains("\u2014 Details")) {
            event.setCancelled(true);
            handleDetailClick(player, event);
        }
    }

    private void handleListClick(Player player, InventoryClickEvent event) {
        // Raw slots 0 to 53 are the GUI; clicks in the player's own inventory give higher numbers,
        // and clicks outside give a negative one.
        int slot = event.getRawSlot();
        List<PluginInfo> infos = plugin.getCachedInfos();
        // Falls back to page 0 when no "cg_page" value has been set on the player.
        int page = player.hasMetadata("cg_page")
                ? (Integer) player.getMetadata("cg_page").get(0).value() : 0;

        if (slot == PREV_SLOT) { open(player, page - 1); return; }
        if (slot == NEXT_SLOT) { open(player, page + 1); return; }
        if (slot >= PAGE_SIZE) return; // filler or controls

        // Example: page 1, slot 3 gives index 39; a negative raw slot on page 0 gives a negative
        // index, which the next check rejects.
        int idx = page * PAGE_SIZE + slot;
        if (idx < 0 || idx >= infos.size()) return;

        PluginInfo info = infos.get(idx);

        // Shift is tested first because a shift-right-click also counts as a right click, so shift
        // takes priority.
        if (event.isShiftClick()) {
            player.sendMessage("\u00A78[\u00A7bCG\u00A78] \u00A77" + info.getName()
                    + " \u00A78| " + info.getStatus().getColoredLabel()
                    + " \u00A78| \u00A77score=" + info.getScore()
                    + " \u00A78| " + info.getUpdateResult().getSummaryLine());
        } else if (event.isRightClick()) {
            player.sendMessage("\u00A78[\u00A7bCG\u00A78] \u00A77Checking updates for \u00A7f"
                    + info.getName() + "\u00A77\u2026");
            // The check runs asynchronously; this method reports nothing back, and the item is
            // only redrawn when the player reopens the list.
            plugin.getUpdateService().checkOneAsync(info);
        } else {
            openDetail(player, info);
        }
    }

    private void handleDetailClick(Player player, InventoryClickEvent event) {
        // Slot 18 returns to the page stored in "cg_page" by the last open(); every other slot in
        // this view does nothing.
        if (event.getRawSlot() == 18) {
            // Back button
            int page = player.hasMetadata("cg_page")
                    ? (Integer) player.getMetadata("cg_page").get(0).value() : 0;
            open(player, page);
        }
    }

    // ------------------------------------------------------------------ //
    //  H E L P E R   I T E M   F A C T O R I E S
    // ------------------------------------------------------------------ //

    private ItemStack makePluginItem(PluginInfo info) {
        // Also used for the icon in the detail view, so both views show the same summary lore.
        Material mat = statusMaterial(info.getStatus());
        List<String> lore = new ArrayList<>();
        lore.add("\u00A77Version: \u00A7f" + info.getVersion());
        lore.add("\u00A77API ver: \u00A7f" + (info.getApiVersion().isBlank() ? "\u00A7cnone" : info.getApiVersion()));
        lore.add(info.getStatus().getColoredLabel());
        lore.add("\u00A77Score: \u00A7f" + info.getScore() + "/100");
        lore.add(info.getUpdateResult().getSummaryLine());
        lore.add("\u00A78Left-click: details | Right-click: update check");
        return makeItem(mat, "\u00A7b" + info.getName(), lore);
    }

    private Material statusMaterial(CompatStatus status) {
        // A switch expression without a default must cover every CompatStatus constant, so adding
        // a status requires a case here.
        return switch (status) {
            case SAFE           -> Material.LIME_DYE;
            case LIKELY_SAFE    -> Material.GREEN_DYE;
            case REVIEW_NEEDED  -> Material.YELLOW_DYE;
            case HIGH_RISK      -> Material.RED_DYE;
            case FAILED_DISABLED -> Material.COAL;
        };
    }

    private ItemStack makeItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta  meta = item.getItemMeta();
        // When an item has no meta, it is returned as a plain item without a name or lore.
        if (meta == null) return item;
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
