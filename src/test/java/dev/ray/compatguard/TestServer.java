package dev.ray.compatguard;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInPlayer;
import standin.StandInSender;
import standin.StandInServer;
import standin.WebStandIn;

/**
 * Runs CompatGuard on the stand-in server in a temporary folder, beside fixture plug-in jars, with
 * web/ served by the web stand-in. Fixture jars hold their own classes (fixture.Dummy, and
 * fixture.Failing whose onEnable throws), so each has a real jar file.
 */
public final class TestServer {

    private static Path fixtureClasses;

    public final Path root;
    public StandInServer server;
    public CompatGuardPlugin plugin;

    public TestServer(Path root) throws IOException {
        this.root = root;
        Files.createDirectories(root.resolve("web"));
        WebStandIn.serve(root.resolve("web"));
    }

    /** Writes a fixture plug-in jar; extraYml adds plugin.yml lines such as "depend: [Vault]". */
    public TestServer plugin(String name, String version, String main, String extraYml) throws IOException {
        Path jar = root.resolve("plugins/" + name + ".jar");
        Files.createDirectories(jar.getParent());
        writeJar(jar, "name: " + name + "\nversion: " + version + "\nmain: fixture." + main + "\n" + extraYml);
        return this;
    }

    /** Writes a file below the root, e.g. "plugins/CompatGuard/config.yml" or "web/host/path". */
    public TestServer file(String path, String content) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return this;
    }

    public TestServer config(String yml) throws IOException  { return file("plugins/CompatGuard/config.yml", yml); }
    public TestServer sources(String yml) throws IOException { return file("plugins/CompatGuard/sources.yml", "sources:\n" + yml); }

    /** Serves a GitHub repo whose one release, tagged v{version}, has the jar of that plug-in version attached. */
    public TestServer githubRelease(String repo, String name, String version) throws IOException {
        String jarUrl = "github.com/" + repo + "/releases/download/v" + version + "/" + name + ".jar";
        file("web/api.github.com/repos/" + repo + "/releases", "[{\"tag_name\":\"v" + version + "\",\"assets\":"
                + "[{\"name\":\"" + name + ".jar\",\"browser_download_url\":\"https://" + jarUrl + "\"}]}]");
        Files.createDirectories(root.resolve("web/" + jarUrl).getParent());
        writeJar(root.resolve("web/" + jarUrl), "name: " + name + "\nversion: " + version + "\nmain: fixture.Dummy\n");
        return this;
    }

    /** Loads the fixture jars and CompatGuard, enables them, and runs the first tick (the startup scan). */
    public TestServer start() throws Exception {
        server = new StandInServer(root.toFile());
        server.loadPlugins();
        plugin = (CompatGuardPlugin) server.load(new PluginDescriptionFile(
                CompatGuardPlugin.class.getResourceAsStream("/plugin.yml")), CompatGuardPlugin.class.getClassLoader());
        server.enablePlugins();
        server.tick();
        return this;
    }

    /** Runs a command and waits until the sender was shown a line containing {@code until}. */
    public List<String> run(CommandSender sender, String command, String until) {
        List<String> shown = ((StandInSender) sender).shown;
        int from = shown.size();
        server.dispatchCommand(sender, command);
        await(() -> shown.subList(from, shown.size()).stream().anyMatch(l -> l.contains(until)));
        return shown.subList(from, shown.size());
    }

    public List<String> console(String command, String until) { return run(server.console, command, until); }

    public StandInPlayer join(String name, boolean op) { return server.join(name, op); }

    /** Ticks the server until the condition holds; fails after 10 seconds. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            server.tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Update checks finished: no cached plug-in is still PENDING. */
    public void awaitChecks() {
        await(() -> plugin.getCachedInfos().stream().noneMatch(p ->
                p.getUpdateResult().getStatus() == dev.ray.compatguard.model.UpdateResult.Status.PENDING));
        server.tick();
    }

    public static void writeJar(Path jar, String pluginYml) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            put(out, "plugin.yml", pluginYml.getBytes(StandardCharsets.UTF_8));
            for (String cls : List.of("Dummy", "Failing")) {
                put(out, "fixture/" + cls + ".class", Files.readAllBytes(classes().resolve("fixture/" + cls + ".class")));
            }
        }
    }

    private static void put(JarOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    private static synchronized Path classes() throws IOException {
        if (fixtureClasses != null) return fixtureClasses;
        Path dir = Files.createTempDirectory("fixture");
        Path dummy = Files.writeString(dir.resolve("Dummy.java"),
                "package fixture; public class Dummy extends org.bukkit.plugin.java.JavaPlugin {}");
        Path failing = Files.writeString(dir.resolve("Failing.java"),
                "package fixture; public class Failing extends org.bukkit.plugin.java.JavaPlugin {"
                + " @Override public void onEnable() { throw new IllegalStateException(\"boom\"); } }");
        String api = new File(JavaPlugin.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
        OutputStream quiet = OutputStream.nullOutputStream();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, quiet, System.err,
                "-cp", api, "-d", dir.toString(), dummy.toString(), failing.toString());
        if (rc != 0) throw new IOException("fixture compile failed");
        fixtureClasses = dir;
        return dir;
    }
}
