/*
 * Test harness around one server folder holding the built plug-in jar. The static start makes a
 * fresh folder, copies the jar, optionally writes a config merged from the jar's bundled defaults,
 * and the constructor starts the server and keeps its startup output. Scripts go through run;
 * restart stops this server and starts a new one on the same folder, so config, data files and
 * logs carry over, and a caller that reassigns from restart must close the new instance.
 */
package org.lordavo.antidupe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import standin.server.StandInServer;

/**
 * The built plug-in jar in a fresh stand-in server folder under target/servers/. Settings given as
 * path/value pairs are written into plugins/AntiDupe/config.yml, over the bundled defaults, before start.
 */
final class PluginServer implements AutoCloseable {
    /**
     * Relative to the working directory, so the jar must be built before these tests run or the
     * copy in start fails.
     */
    private static final Path JAR = Path.of("target", "AntiDupe-1.0.0.jar");

    final Path dir;
    final Path data;
    /**
     * Lines printed while the server started, which tests search for startup messages.
     */
    final List<String> started;
    private final StandInServer server;

    private PluginServer(Path dir) throws IOException {
        this.dir = dir;
        this.data = dir.resolve("plugins").resolve("AntiDupe");
        this.server = new StandInServer(dir);
        this.started = server.start();
    }

    static PluginServer start(Object... settings) throws IOException {
        // Each start gets a new uniquely named folder under target/servers, so separate starts
        // never share data; only restart reuses one.
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "servers")), "server");
        Files.createDirectories(dir.resolve("plugins").resolve("AntiDupe"));
        Files.copy(JAR, dir.resolve("plugins").resolve("AntiDupe.jar"));
        // With no settings, no config.yml is written at all.
        if (settings.length > 0) configure(dir, settings);
        return new PluginServer(dir);
    }

    /** Starts another server on the same folder, after this one has stopped. */
    PluginServer restart() throws IOException {
        // Stops first so two servers never run on the same folder at once.
        close();
        return new PluginServer(dir);
    }

    List<String> run(String... lines) {
        return server.run(lines);
    }

    @Override
    public void close() {
        server.stop();
    }

    /**
     * The name-based UUID offline-mode servers give a player, so database rows can be matched to a
     * player name.
     */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Substring match against each single line, not against the joined output.
     */
    static boolean has(List<String> output, String text) {
        return output.stream().anyMatch(line -> line.contains(text));
    }

    @SuppressWarnings("unchecked")
    private static void configure(Path dir, Object[] settings) throws IOException {
        Map<String, Object> config;
        // The bundled config.yml inside the jar is the base that the pairs overwrite.
        try (ZipFile jar = new ZipFile(JAR.toFile()); InputStream in = jar.getInputStream(jar.getEntry("config.yml"))) {
            config = new Yaml().load(in);
        }
        // Pairs of path and value; an odd last element has no value and is skipped by the i + 1
        // bound.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            String[] path = settings[i].toString().split("\\.");
            Map<String, Object> section = config;
            for (int j = 0; j < path.length - 1; j++) {
                // Walks or creates one nested map per dotted part; a part that already holds a
                // non-map value makes the cast fail.
                section = (Map<String, Object>) section.computeIfAbsent(path[j], key -> new LinkedHashMap<>());
            }
            // The value keeps its Java type, so booleans, numbers and lists are dumped as YAML
            // scalars and sequences.
            section.put(path[path.length - 1], settings[i + 1]);
        }
        DumperOptions options = new DumperOptions();
        // Block style puts each key on its own line as key: value, which the tests' text
        // replacements on config.yml depend on.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(dir.resolve("plugins").resolve("AntiDupe").resolve("config.yml"), new Yaml(options).dump(config));
    }
}
