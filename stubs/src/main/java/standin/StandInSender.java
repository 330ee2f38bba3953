// Stand-in for the Paper server (not Paper): a command sender, the console or a player.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Prints what it is shown, colour codes stripped, and keeps those lines in {@link #shown}. The
 * console holds every permission; a player holds them all when op and none otherwise.
 */
public class StandInSender implements CommandSender {

    private final String name;
    private final boolean op;
    /** Every line this sender was shown, in order. */
    public final List<String> shown = new CopyOnWriteArrayList<>();

    public StandInSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    @Override public String getName()                    { return name; }
    @Override public boolean hasPermission(String perm)  { return op; }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            line = ChatColor.stripColor(line);
            shown.add(line);
            System.out.println("[" + name + "] " + line);
        }
    }

    /** A clickable part also shows the command its click runs. */
    @Override
    public void sendMessage(Component message) { sendMessage(plain(message)); }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        if (component.clickEvent() != null) text.append(" <click: ").append(component.clickEvent().value()).append('>');
        return text.toString();
    }
}
