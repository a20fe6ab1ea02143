// Stand-in for a Paper server: loads the plug-in jars, ticks 20 times a second and runs console lines.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

/**
 * A stand-in for a Paper server, for running a plug-in jar without Minecraft.
 *
 * <p>From the command line: {@code java -jar paper-standin-1.0.0-server.jar [--dir <server folder, default run>]
 * [script file]}. It loads every jar in {@code <dir>/plugins/} by its plugin.yml (data folder {@code plugins/<name>/}),
 * enables them, then runs the script's lines, or standard input's, one at a time on the main thread between ticks,
 * and prints what players and the console are told, kicks and log lines. At the end of the lines, or on
 * {@code console stop}, it disables the plug-ins and exits. {@link ConsoleLines} lists the lines.
 *
 * <p>Embedded in a test (one server at a time in a JVM):
 * <pre>
 * StandInServer server = new StandInServer(dir);
 * List&lt;String&gt; started = server.start();               // loads and enables the plug-ins
 * List&lt;String&gt; out = server.run("join Alice", "wait 20"); // runs lines in order; "wait N" blocks for N ticks
 * List&lt;String&gt; stopped = server.stop();                // disables the plug-ins, stops the threads, clears Bukkit
 * </pre>
 * Each of the three returns the output lines printed since the previous call (also those of asynchronous tasks);
 * {@code run} throws IllegalArgumentException for a line it cannot read. The plug-in's own classes come from its
 * jar's class loader, so a test sees the plug-in only through lines, files and the org.bukkit types.
 */
public final class StandInServer extends Server {
    private final Path dir;
    private final ConsoleLines lines = new ConsoleLines(this);
    private final LinkedBlockingQueue<FutureTask<?>> queue = new LinkedBlockingQueue<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final Object tickMonitor = new Object();
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile boolean stopRequested;

    public StandInServer(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        String script = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = Path.of(args[++i]);
            else script = args[i];
        }
        StandInServer server = new StandInServer(dir);
        server.echo = true;
        server.start();
        try (BufferedReader in = script == null
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Path.of(script), StandardCharsets.UTF_8)) {
            for (String line; server.running && (line = in.readLine()) != null; ) {
                try {
                    server.run(line);
                } catch (RuntimeException bad) {
                    server.print("[error] " + bad.getMessage());
                }
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Creates the folders and the world "world", loads and enables the plug-ins, starts ticking. */
    public List<String> start() throws IOException {
        Bukkit.setServer(this);
        try {
            Path pluginDir = dir.resolve("plugins");
            Files.createDirectories(pluginDir);
            // The stand-in has no network: bStats is off unless a server folder says otherwise.
            Path bstats = pluginDir.resolve("bStats").resolve("config.yml");
            if (!Files.exists(bstats)) {
                Files.createDirectories(bstats.getParent());
                Files.writeString(bstats, "enabled: false\n");
            }
            addWorld("world");
            try (Stream<Path> jars = Files.list(pluginDir)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) load(jar.toFile());
            }
            running = true;
            mainThread = new Thread(this::loop, "Server thread");
            mainThread.start();
            onMain(() -> {
                for (JavaPlugin plugin : plugins) getPluginManager().enablePlugin(plugin);
            });
            print("[INFO] Done: " + plugins.stream().filter(JavaPlugin::isEnabled).count() + " plug-in(s) enabled");
        } catch (IOException | RuntimeException failure) {
            stop();
            throw failure;
        }
        return drainOutput();
    }

    /** Runs the lines in order, each on the main thread between ticks; returns the output since the previous call. */
    public List<String> run(String... script) {
        if (!running) throw new IllegalStateException("The server is not running");
        for (String line : script) {
            if (!running) break;
            lines.run(line);
            if (stopRequested) return stop();
        }
        return drainOutput();
    }

    /** Disables the plug-ins, stops the main thread and the workers, and clears the static server. */
    public List<String> stop() {
        if (running) {
            onMain(() -> {
                for (JavaPlugin plugin : plugins.reversed()) getPluginManager().disablePlugin(plugin);
                for (Player player : getOnlinePlayers()) player.setOnline(false);
            });
            running = false;
            LockSupport.unpark(mainThread);
            try {
                mainThread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            print("[INFO] Stopped");
        }
        getScheduler().shutdown();
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Nothing else holds the jar.
            }
        }
        loaders.clear();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        return drainOutput();
    }

    /** Asks the main thread to stop after the current line (the console's "stop"). */
    void requestStop() { stopRequested = true; }

    Path dir() { return dir; }

    /** Runs the action on the main thread between ticks and waits for it; rethrows its failure. */
    void onMain(Runnable action) {
        if (Thread.currentThread() == mainThread) {
            action.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(action, null);
        queue.add(task);
        try {
            task.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failure.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failure.getCause());
        }
    }

    /** Blocks the caller until the given number of ticks have passed. */
    void waitTicks(int ticks) {
        int target = getCurrentTick() + ticks;
        synchronized (tickMonitor) {
            while (running && getCurrentTick() < target) {
                try {
                    tickMonitor.wait(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    World addWorld(String name) {
        World world = new World(name);
        synchronized (this) {
            worlds.put(name, world);
        }
        world.getChunkAt(0, 0);
        return world;
    }

    /** Registers a player who has joined for the first time. */
    synchronized void addPlayer(Player player) { players.put(player.getUniqueId(), player); }

    /** A player who has joined before, by name, online or not. */
    synchronized Player knownPlayer(String name) {
        for (Player player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** Every command label: plug-in commands and the built-ins. */
    List<String> labels() {
        List<String> labels = new ArrayList<>(List.of("op", "deop", "gamemode", "stop"));
        commands.keySet().stream().filter(label -> label.indexOf(':') < 0).sorted().forEach(labels::add);
        return labels;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            getScheduler().tick(getCurrentTick() + 1L);
            recordTick(start, System.nanoTime());
            synchronized (tickMonitor) {
                tickMonitor.notifyAll();
            }
            for (FutureTask<?> task; (task = queue.poll()) != null; ) task.run();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) LockSupport.parkNanos(sleep);
            else if (sleep < -2_000_000_000L) next = System.nanoTime();
        }
        for (FutureTask<?> task; (task = queue.poll()) != null; ) task.run();
    }

    private void load(File jar) {
        try {
            PluginDescriptionFile description;
            try (ZipFile zip = new ZipFile(jar)) {
                if (zip.getEntry("plugin.yml") == null) throw new IllegalArgumentException("no plugin.yml");
                try (InputStream in = zip.getInputStream(zip.getEntry("plugin.yml"))) {
                    description = new PluginDescriptionFile(in);
                }
            }
            File dataFolder = dir.resolve("plugins").resolve(description.getName()).toFile();
            PluginClassLoader loader = new PluginClassLoader(jar, description, dataFolder, getClass().getClassLoader());
            loaders.add(loader);
            print("[INFO] [" + description.getName() + "] Loading " + description.getFullName());
            JavaPlugin plugin = loader.createPlugin();
            plugins.add(plugin);
            String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
            description.getCommands().forEach((name, entries) -> {
                PluginCommand command = new PluginCommand(plugin, entries.get("usage") == null ? null : entries.get("usage").toString());
                List<String> labels = new ArrayList<>(List.of(name));
                if (entries.get("aliases") instanceof List<?> aliases) aliases.forEach(alias -> labels.add(alias.toString()));
                else if (entries.get("aliases") != null) labels.add(entries.get("aliases").toString());
                for (String label : labels) {
                    commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                    commands.put(prefix + label.toLowerCase(Locale.ROOT), command);
                }
            });
            for (Map.Entry<String, Map<String, Object>> permission : description.getPermissions().entrySet()) {
                Object value = permission.getValue().get("default");
                String rule = value == null ? "op" : value.toString().toLowerCase(Locale.ROOT);
                if (rule.equals("!op") || rule.equals("notop")) rule = "not op";
                permissionDefaults.put(permission.getKey().toLowerCase(Locale.ROOT), rule);
            }
        } catch (Exception | LinkageError failure) {
            print("[SEVERE] Could not load " + jar.getName() + ": " + failure);
            failure.printStackTrace();
        }
    }
}
