/*
 * Opens the plug-in list GUI for an admin on a server with 36 plug-ins plus CompatGuard, then
 * replays clicks. It checks paging, the details view and its back button, the shift-click chat
 * summary, the right-click recheck, and that clicks inside the GUI are cancelled. Each action's
 * output is taken from the lines the player is shown after it.
 */
package dev.ray.compatguard.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ray.compatguard.TestServer;
import dev.ray.compatguard.model.UpdateResult;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class PluginListGuiTest {

    @TempDir Path dir;

    /** The lines the player is shown by one console action. */
    private static List<String> after(TestServer t, StandInPlayer p, String consoleLine) {
        int from = p.shown.size();
        t.server.console(consoleLine);
        // The result is a view over shown, so each caller reads it before the next action adds
        // lines.
        return p.shown.subList(from, p.shown.size());
    }

    @Test
    void pagesDetailBackRecheckAndSummaryRespondToClicks() throws Exception {
        TestServer t = new TestServer(dir);
        // 36 plug-ins plus CompatGuard make 37 entries, which spread over two 54-slot pages.
        for (int i = 0; i < 36; i++) t.plugin(String.format("P%02d", i), "1.0", "Dummy", "api-version: '1.20'\n");
        t.file("web/updates.example.com/p00.txt", "2.0")
                .sources("  P00: {type: manual, manual-url: 'https://updates.example.com/p00.txt'}\n")
                .config("auto-check-updates: false\n").start();
        StandInPlayer alex = t.join("Alex", true);

        List<String> page1 = after(t, alex, "as Alex cg gui");
        assertEquals("opens \"CompatGuard — Page 1/2\" (54 slots)", page1.get(0));
        assertTrue(page1.contains("  slot 53: ARROW \"Next page →\""));
        List<String> page2 = after(t, alex, "click Alex 53");
        assertEquals("opens \"CompatGuard — Page 2/2\" (54 slots)", page2.get(0));
        // Page 2 begins with the CompatGuard entry.
        assertTrue(page2.get(1).startsWith("  slot 0: LIME_DYE \"CompatGuard\""));
        assertTrue(after(t, alex, "click Alex 45").get(0).contains("Page 1/2"));

        assertEquals("opens \"P00 — Details\" (27 slots)", after(t, alex, "click Alex 0").get(0));
        assertTrue(after(t, alex, "click Alex 18").get(0).contains("Page 1/2"));
        // Clicking slot 40 of page 1 opens nothing and shows nothing.
        assertTrue(after(t, alex, "click Alex 40").isEmpty());
        // Automatic checks are off, so before any check P00's summary reads "No update source
        // configured" despite its manual source.
        assertEquals(List.of("[CG] P00 | ✅ SAFE | score=100 | No update source configured"),
                after(t, alex, "click Alex 0 shift"));

        after(t, alex, "click Alex 0 right");
        // The right-click recheck reads 2.0 from the manual URL, which is above the installed 1.0.
        t.await(() -> t.plugin.findByName("P00").getUpdateResult().getStatus() == UpdateResult.Status.UPDATE_AVAILABLE);

        // An inventory with the GUI's coloured page title and no holder is enough for the click on
        // slot 5 to be cancelled, so items cannot be taken out.
        InventoryClickEvent take = new InventoryClickEvent(alex, new InventoryView(
                t.server.createInventory(null, 54, "§3CompatGuard §8— §7Page 1/2")), 5, false, false);
        t.server.callEvent(take);
        assertTrue(take.isCancelled());
    }
}
