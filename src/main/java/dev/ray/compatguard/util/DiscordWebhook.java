/*
 * Turns a list of checked plugins into a single Discord embed and posts it as JSON to a webhook
 * URL. sendUpdateReport counts plugins by status, and buildEmbed lays out either the update list
 * or an all-current summary, plus a note for unconfigured plugins. post then sends the
 * Gson-serialised payload over HttpURLConnection. Every failure, from a bad URL to a non-2xx
 * reply, is thrown as an exception and caught and logged in sendUpdateReport, so callers receive
 * none.
 */
package dev.ray.compatguard.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.ray.compatguard.model.PluginInfo;
import dev.ray.compatguard.model.UpdateResult;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.logging.Logger;

/**
 * Sends a Discord webhook embed summarising the update-check results.
 *
 * <p>No external HTTP library required — uses {@link HttpURLConnection}.
 */
public class DiscordWebhook {

    private static final int COLOR_WARN    = 0xFF6600;         // orange
    private static final int COLOR_SUCCESS = 0x58FF5F;         // green
    /**
     * Applied separately to connecting and to reading the response, so one post can wait up to
     * about 16 seconds in total.
     */
    private static final int TIMEOUT_MS    = 8_000;
    private static final Gson GSON = new GsonBuilder().create();

    private final String webhookUrl;
    private final Logger log;

    public DiscordWebhook(String webhookUrl, Logger log) {
        this.webhookUrl = webhookUrl;
        this.log        = log;
    }

    public void sendUpdateReport(String serverName, List<PluginInfo> allInfos, String pluginVer) {
        // The catch wraps counting, building and posting, so any failure along the way becomes one
        // logged warning.
        try {
            List<PluginInfo> outdated = allInfos.stream()
                    .filter(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.UPDATE_AVAILABLE)
                    .toList();
            // Plugins with other statuses, such as ERROR or PENDING, fall in none of the three
            // groups and appear nowhere in the report.
            long upToDate  = allInfos.stream().filter(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.UP_TO_DATE).count();
            long noSource  = allInfos.stream().filter(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.NOT_CONFIGURED).count();

            JsonObject payload = new JsonObject();
            payload.addProperty("username", "CompatGuard");
            JsonArray embeds = new JsonArray();
            embeds.add(buildEmbed(outdated, upToDate, noSource, serverName, pluginVer));
            payload.add("embeds", embeds);

            post(GSON.toJson(payload));
        } catch (Exception e) {
            log.warning("[Discord] Webhook failed: " + e.getMessage());
        }
    }

    private JsonObject buildEmbed(List<PluginInfo> outdated, long upToDate, long noSource,
                                   String serverName, String pluginVer) {
        JsonObject embed = new JsonObject();
        JsonArray  fields = new JsonArray();

        if (!outdated.isEmpty()) {
            embed.addProperty("title", "⚠️ Plugin Updates Available");
            embed.addProperty("color", COLOR_WARN);
            embed.addProperty("description", "**" + outdated.size() + "** plugin(s) need updating on **" + serverName + "**");

            int shown = 0;
            for (PluginInfo p : outdated) {
                // The post-increment compares before counting, so entries 0 to 19 are added and
                // the loop stops at the 21st. With 23 outdated plugins, 20 fields are shown and
                // the block below adds "… and 3 more".
                if (shown++ >= 20) break;
                UpdateResult ur = p.getUpdateResult();
                JsonObject f = new JsonObject();
                f.addProperty("name", p.getName());
                f.addProperty("value",
                    "`" + ur.getCurrentVersion() + "` → `" + ur.getLatestVersion() + "`\n"
                    + "*" + ur.getSourceType() + "*"
                    + (ur.isDownloadable() ? " · ✅ downloadable" : " · ⚠ manual update needed"));
                f.addProperty("inline", true);
                fields.add(f);
            }
            if (outdated.size() > 20) {
                JsonObject more = new JsonObject();
                more.addProperty("name", "… and " + (outdated.size() - 20) + " more");
                more.addProperty("value", "Run `/cg checkupdates` in-game for the full list.");
                more.addProperty("inline", false);
                fields.add(more);
            }
        } else {
            embed.addProperty("title", "✅ All Plugins Up to Date");
            embed.addProperty("color", COLOR_SUCCESS);
            // Taken whenever nothing is outdated, so the number shown counts only UP_TO_DATE
            // plugins.
            embed.addProperty("description", "All **" + upToDate + "** checked plugins are current.");
        }

        if (noSource > 0) {
            JsonObject note = new JsonObject();
            note.addProperty("name", "ℹ️ No Source Configured");
            note.addProperty("value", noSource + " plugin(s) skipped (no update source). See `sources.yml`.");
            note.addProperty("inline", false);
            fields.add(note);
        }

        // The fields key is added only when non-empty, so an all-current report with no
        // unconfigured plugins carries no fields array.
        if (fields.size() > 0) embed.add("fields", fields);

        JsonObject footer = new JsonObject();
        footer.addProperty("text", serverName + " · CompatGuard v" + pluginVer);
        embed.add("footer", footer);
        // Instant.toString gives an ISO-8601 UTC timestamp, the form Discord reads for embed
        // times.
        embed.addProperty("timestamp", Instant.now().toString());

        return embed;
    }

    private void post(String json) throws Exception {
        // Both URL checks happen before any connection is opened; only https URLs get past them.
        if (webhookUrl == null || webhookUrl.isBlank()) {
            throw new Exception("Webhook URL is empty");
        }
        if (!webhookUrl.startsWith("https://")) {
            throw new Exception("Webhook URL must use HTTPS");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "CompatGuard/0.1.0");
        conn.setDoOutput(true);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);

        // Closing the stream completes the request body before getResponseCode waits for and reads
        // the reply.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        // The connection is released before the status is judged, so the throwing branches below
        // need no cleanup.
        conn.disconnect();

        // 429 gets its own message ahead of the general range check, which would also reject it.
        if (code == 429) {
            throw new Exception("Discord rate-limited (HTTP 429) — try again later");
        }
        if (code < 200 || code >= 300) {
            throw new Exception("Discord returned HTTP " + code);
        }
        log.info("[Discord] Webhook sent (HTTP " + code + ").");
    }
}
