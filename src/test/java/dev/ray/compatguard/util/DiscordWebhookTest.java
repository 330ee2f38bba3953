/*
 * Captures standard output while a TestServer starts with the Discord webhook enabled, and waits
 * for the POST to the webhook URL to be printed. It then checks the embed's description and the
 * field for the one outdated plug-in.
 */
package dev.ray.compatguard.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ray.compatguard.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordWebhookTest {

    @TempDir Path dir;

    @Test
    void theChecksPostAnEmbedOfTheOutdatedPluginsToTheWebhook() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The capture is UTF-8 so that the arrow and the check mark in the body compare correctly.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            TestServer t = new TestServer(dir).plugin("Hub", "1.0", "Dummy", "")
                    .githubRelease("acme/hub", "Hub", "1.2")
                    .sources("  Hub: {type: github, repo: acme/hub}\n")
                    .config("auto-detect-sources: false\ndiscord:\n  enabled: true\n  server-name: Test SMP\n"
                            + "  webhook-url: https://discord.com/api/webhooks/1/abc\n")
                    .start();
            t.await(() -> printed.toString(StandardCharsets.UTF_8).contains("[web] POST /discord.com/api/webhooks/1/abc"));
        } finally {
            // Restores the real standard output even when start or the wait fails, so later tests
            // print normally.
            System.setOut(out);
        }
        String post = printed.toString(StandardCharsets.UTF_8);
        assertTrue(post.contains("\"description\":\"**1** plugin(s) need updating on **Test SMP**\""), post);
        // The field holds both versions in backticks, then the source in italics and whether the
        // update can be downloaded.
        assertTrue(post.contains("{\"name\":\"Hub\",\"value\":\"`1.0` → `1.2`\\n*github* · ✅ downloadable\""), post);
    }
}
