package dev.ray.compatguard.util;

import org.bukkit.command.CommandSender;

/**
 * Consistent in-game message formatting.
 *
 * <p>Color scheme:
 * <ul>
 *   <li>§8 Dark gray — prefix brackets and dividers</li>
 *   <li>§b Aqua — brand name and section headers</li>
 *   <li>§a Green — success</li>
 *   <li>§e Yellow — warnings</li>
 *   <li>§c Red — errors</li>
 * </ul>
 */
public final class ChatUtil {

    /**
     * Brand prefix: [CompatGuard] with dark gray brackets and aqua title.
     */
    private static final String PREFIX = "§8[§bCompatGuard§8] §r";

    /**
     * This is a static helper class, so it has no instances.
     */
    private ChatUtil() {}

    // ── In-game output ─────────────────────────────────────────────────────────

    public static void header(CommandSender sender, String title) {
        // §m strikes through the spaces to draw a horizontal rule. The trailing §r resets
        // formatting so it does not carry into later messages.
        sender.sendMessage("§8§m                                        §r");
        sender.sendMessage("§b§l  " + title);
        sender.sendMessage("§8§m                                        §r");
    }

    public static void info(CommandSender sender, String message) {
        // PREFIX ends in §r, so each message starts unstyled unless the caller or the helper adds
        // a color code.
        sender.sendMessage(PREFIX + message);
    }

    public static void warn(CommandSender sender, String message) {
        sender.sendMessage(PREFIX + "§e" + message);
    }

    public static void error(CommandSender sender, String message) {
        sender.sendMessage(PREFIX + "§c" + message);
    }

    public static void success(CommandSender sender, String message) {
        sender.sendMessage(PREFIX + "§a" + message);
    }

    public static void divider(CommandSender sender) {
        sender.sendMessage("§8§m                                        §r");
    }

    // ── Plain-text output ─────────────────────────────────────────────────────

    public static String strip(String coloredText) {
        // Removes § color and format codes, including upper-case ones. A null input returns an
        // empty string instead of throwing.
        return coloredText == null ? "" : coloredText.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
    }
}
