// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit;

import java.util.regex.Pattern;

/** Legacy § colour codes. */
public enum ChatColor {
    GRAY('7'),
    DARK_GRAY('8'),
    DARK_AQUA('3');

    private static final Pattern CODE = Pattern.compile("(?i)§[0-9a-fk-orx]");

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }

    /** Removes every colour and format code; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : CODE.matcher(input).replaceAll("");
    }
}
