// Stand-in for the Paper server (not Paper): the host that loads and runs plug-in jars.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * A plain server that runs plug-in jars: it applies plugins/update/, loads each jar in plugins/
 * (plugin.yml, a class loader per jar) and enables it; a plug-in whose onEnable throws stays
 * listed, disabled. The main thread ticks 20 times a second; async tasks run on a pool.
 *
 * <p>Console: a plain line is a console command; {@code join NAME [op]}, {@code quit NAME},
 * {@code as NAME COMMAND}, {@code click NAME SLOT [left|right|shift]}, {@code tab NAME TEXT} and
 * {@code stop} act for players. Every https:// request goes to {@link WebStandIn}, which serves the
 * web/ folder beside plugins/.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {

    private static final Logger LOG = Logger.getLogger("");

    private record Task(Runnable run, long due, long period) implements BukkitTask {}
    private record EventMethod(Listener listener, Method method) {}

    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<EventMethod> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async");
        t.setDaemon(true);
        return t;
    });
    public final StandInSender console = new StandInSender("CONSOLE", true);
    private long currentTick;
    private volatile boolean running = true;

    public StandInServer(File root) {
        this.pluginsFolder = new File(root, "plugins");
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        for (java.util.logging.Handler h : LOG.getHandlers()) LOG.removeHandler(h);
        LOG.addHandler(new java.util.logging.Handler() {
            @Override public void publish(LogRecord r) {
                String name = r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "" : "[" + r.getLoggerName() + "] ";
                System.out.println("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " "
                        + r.getLevel() + "]: " + name + r.getMessage() + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        File root = new File(".");
        WebStandIn.serve(new File(root, "web").toPath());
        StandInServer server = new StandInServer(root);
        server.loadPlugins();
        server.enablePlugins();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    server.runTask(null, () -> server.console(command));
                }
            } catch (Exception ignored) {
                // the console closed; the server keeps running until stop
            }
        }, "console");
        reader.setDaemon(true);
        reader.start();
        LOG.info("Done. Console: a command, or join NAME [op], quit NAME, as NAME COMMAND, "
                + "click NAME SLOT [left|right|shift], tab NAME TEXT, stop");
        while (server.running) {
            server.tick();
            Thread.sleep(50);
        }
        server.disablePlugins();
        System.exit(0);
    }

    // ── Plug-ins ──────────────────────────────────────────────────────────────

    /** Moves each jar of plugins/update/ over its namesake in plugins/, then loads every jar. */
    public void loadPlugins() {
        File[] updates = getUpdateFolderFile().listFiles((d, n) -> n.endsWith(".jar"));
        for (File update : updates == null ? new File[0] : updates) {
            try {
                // Every jar in update/ is moved in, new ones included; Bukkit copies an update
                // only over a jar of the same file name already in plugins/.
                Files.move(update.toPath(), new File(pluginsFolder, update.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                LOG.info("Applied update " + update.getName());
            } catch (Exception e) {
                LOG.severe("Could not apply update " + update.getName() + ": " + e);
            }
        }
        File[] jars = pluginsFolder.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        // Load order is by file name alone: depend and softdepend are ignored, and two jars with
        // the same plug-in name both load, which Bukkit rejects as ambiguous.
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                PluginDescriptionFile description = new PluginDescriptionFile(file.getInputStream(file.getEntry("plugin.yml")));
                // Each jar gets a loader whose parent is the server's, so plug-ins cannot load one
                // another's classes, which Bukkit's plug-in class loaders allow.
                load(description, new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load " + jar.getName(), e);
            }
        }
    }

    /** Creates the plug-in's main class from the loader and registers its commands. */
    public JavaPlugin load(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        description.getCommands().forEach((name, props) -> {
            PluginCommand command = new PluginCommand(plugin);
            if (props != null) {
                if (props.get("usage") != null) command.setUsage(props.get("usage").toString());
                if (props.get("permission") != null) command.setPermission(props.get("permission").toString());
                if (props.get("aliases") instanceof List<?> aliases) aliases.forEach(a -> commands.put(a.toString().toLowerCase(), command));
            }
            // A later plug-in with the same name or alias replaces the earlier command; Bukkit
            // keeps the plain label for the first and gives the later one only its prefixed label.
            commands.put(name.toLowerCase(), command);
        });
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled()) continue;
            PluginDescriptionFile d = plugin.getDescription();
            LOG.info("Enabling " + d.getName() + " v" + d.getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error occurred while enabling " + d.getName() + " (Is it up to date?)", t);
                plugin.setEnabled(false);
            }
        }
    }

    private void disablePlugins() {
        // Plug-ins go down in load order and keep their listeners and pending tasks; Bukkit
        // disables in reverse order, unregistering each plug-in's listeners and cancelling its
        // tasks.
        for (JavaPlugin plugin : plugins) plugin.setEnabled(false);
    }

    // ── Server ────────────────────────────────────────────────────────────────

    @Override public String getVersion()                       { return "StandIn (MC: 1.20.6)"; }
    @Override public PluginManager getPluginManager()          { return this; }
    @Override public BukkitScheduler getScheduler()            { return this; }
    @Override public PluginCommand getPluginCommand(String n)  { return commands.get(n.toLowerCase()); }
    @Override public Collection<StandInPlayer> getOnlinePlayers() { return players.values(); }
    @Override public File getUpdateFolderFile()                { return new File(pluginsFolder, "update"); }
    @Override public Plugin[] getPlugins()                     { return plugins.toArray(new Plugin[0]); }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(size, title); }

    /** Restarting stops the stand-in; start it again by hand. */
    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override public void restart() {
                LOG.info("Restarting: the stand-in server stops; start it again to apply updates.");
                running = false;
            }
        };
    }

    // ── Events ────────────────────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, and handlers run in registration order; Bukkit also takes
        // non-public handlers and orders them by priority.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new EventMethod(listener, m));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (EventMethod h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to a listener", e);
            }
        }
    }

    // ── Scheduler ─────────────────────────────────────────────────────────────

    @Override public BukkitTask runTask(Plugin p, Runnable r)                          { return schedule(r, 0, -1); }
    /**
     * The plug-in argument is never read, so null works, as the console reader's tasks rely on;
     * Bukkit rejects a null or disabled plug-in.
     */
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay)         { return schedule(r, delay, -1); }
    /**
     * A period of 0 runs the task once here, since tick repeats only a positive period; Bukkit
     * runs it every tick.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(r, delay, period); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        async.execute(() -> guarded(r));
        return new Task(r, currentTick, -1);
    }

    private synchronized Task schedule(Runnable r, long delay, long period) {
        Task task = new Task(r, currentTick + Math.max(0, delay), period);
        tasks.add(task);
        return task;
    }

    /** One server tick: runs, on the calling thread, every task whose time has come. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : new ArrayList<>(tasks)) {
                if (t.due() > currentTick) continue;
                tasks.remove(t);
                due.add(t);
                if (t.period() > 0) tasks.add(new Task(t.run(), currentTick + t.period(), t.period()));
            }
        }
        due.forEach(t -> guarded(t.run()));
    }

    private static void guarded(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Task failed", t);
        }
    }

    // ── Console and players ───────────────────────────────────────────────────

    /** Runs one console line on the main thread. */
    public void console(String line) {
        // Only leading space goes: "tab NAME cg info " completes the next, empty, argument.
        String[] w = line.stripLeading().split("\\s+", 3);
        try {
            switch (w[0].toLowerCase()) {
                case "" -> { }
                case "stop" -> running = false;
                case "join" -> join(w[1], w.length > 2 && w[2].trim().equalsIgnoreCase("op"));
                case "quit" -> {
                    // No PlayerQuitEvent is fired, unlike Bukkit, so listeners never learn of the
                    // quit.
                    player(w[1]).online = false;
                    players.remove(w[1].toLowerCase());
                    LOG.info(w[1] + " left the game");
                }
                case "as" -> dispatchCommand(player(w[1]), w[2]);
                case "click" -> click(player(w[1]), w[2].split("\\s+"));
                case "tab" -> {
                    String[] words = w[2].replaceFirst("^/", "").split(" ", -1);
                    PluginCommand command = getPluginCommand(words[0]);
                    List<String> offered = command == null ? List.of()
                            : command.tabComplete(player(w[1]), words[0], Arrays.copyOfRange(words, 1, words.length));
                    player(w[1]).sendMessage("tab: " + String.join(", ", offered));
                }
                default -> dispatchCommand(console, line);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            LOG.warning("Incomplete console line: " + line);
        } catch (IllegalArgumentException e) {
            LOG.warning(e.getMessage());
        }
    }

    /** Runs a command line, with or without its slash, by name or alias and with its permission. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(name, op);
        players.put(name.toLowerCase(), player);
        LOG.info(name + " joined the game" + (op ? " (op)" : ""));
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException("No player " + name + " is online.");
        return player;
    }

    /** Clicks a slot of the player's open inventory: left (default), right or shift. */
    private void click(StandInPlayer player, String... slotAndMode) {
        if (player.openView == null) throw new IllegalArgumentException(player.getName() + " has no inventory open.");
        String mode = slotAndMode.length > 1 ? slotAndMode[1].toLowerCase() : "left";
        // No item moves whether or not a listener cancels the click, unlike Bukkit, where an
        // uncancelled click moves items.
        callEvent(new InventoryClickEvent(player, player.openView, Integer.parseInt(slotAndMode[0]),
                mode.equals("right"), mode.equals("shift")));
    }
}
