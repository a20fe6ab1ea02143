// Stand-in for the Paper API: the server's state (players, worlds, plug-ins, commands, ticks) and its output.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** Every player who has joined, online or not, in join order. */
    protected final Map<UUID, Player> players = new LinkedHashMap<>();
    protected final Set<UUID> operators = ConcurrentHashMap.newKeySet();
    protected final Map<String, World> worlds = new LinkedHashMap<>();
    /** Plug-in commands by lower-case name, alias and plugin:name. */
    protected final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** plugin.yml permission defaults: true, false, op or not op. */
    protected final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<String> output = new ArrayList<>();
    private int returned;
    /** Also write each output line to standard output. */
    protected volatile boolean echo;
    private volatile int currentTick;
    private final long[] tickStarts = new long[18000];
    private final long[] tickNanos = new long[100];

    /**
     * Returns fixed strings, where Paper reports its own build.
     */
    public String getName() { return "Paper stand-in"; }
    public String getVersion() { return "1.0.0-standin (MC: 1.21.4)"; }
    /**
     * Always false here, where Paper reads the online-mode setting.
     */
    public boolean getOnlineMode() { return false; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Messenger getMessenger() { return messenger; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public PluginCommand getPluginCommand(String name) {
        String label = name.toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        return command != null || label.indexOf(':') < 0 ? command : commands.get(label.substring(label.indexOf(':') + 1));
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public synchronized Player getPlayer(UUID id) {
        Player player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public synchronized Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player known = players.get(id);
        return known != null ? known : new Unknown(id, null);
    }

    /**
     * Never looks the name up: an unknown name always gets the offline-mode UUID, where Paper in
     * online mode may fetch the profile with a blocking web request.
     */
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        for (Player player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return new Unknown(offlineUuid(name), name);
    }

    public synchronized OfflinePlayer[] getOfflinePlayers() { return players.values().toArray(new OfflinePlayer[0]); }

    public synchronized Set<OfflinePlayer> getOperators() {
        return operators.stream().map(this::getOfflinePlayer).collect(Collectors.toSet());
    }

    public synchronized World getWorld(String name) { return worlds.get(name); }

    public synchronized World getWorld(UUID id) {
        for (World world : worlds.values()) if (world.getUID().equals(id)) return world;
        return null;
    }

    public synchronized List<World> getWorlds() { return List.copyOf(worlds.values()); }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, InventoryType.CHEST, size, plain(title));
    }

    public Inventory createInventory(InventoryHolder holder, InventoryType type, Component title) {
        return new Inventory(holder, type, type.getDefaultSize(), plain(title));
    }

    public int getCurrentTick() { return currentTick; }

    /** Ticks per second over the last 1, 5 and 15 minutes, from the measured tick start times. */
    public synchronized double[] getTPS() {
        return new double[]{tps(1200), tps(6000), tps(18000)};
    }

    /** Milliseconds of work per tick, averaged over the last 100 ticks. */
    public synchronized double getAverageTickTime() {
        int n = Math.min(currentTick, tickNanos.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickNanos[i];
        return n == 0 ? 0 : sum / 1e6 / n;
    }

    /** Records a finished tick: called by the main thread's loop. */
    protected synchronized void recordTick(long startNanos, long endNanos) {
        tickStarts[currentTick % tickStarts.length] = startNanos;
        tickNanos[currentTick % tickNanos.length] = endNanos - startNanos;
        currentTick++;
    }

    private double tps(int window) {
        int n = Math.min(currentTick, window) - 1;
        if (n < 1) return 20.0;
        long last = tickStarts[(currentTick - 1) % tickStarts.length];
        long first = tickStarts[(currentTick - 1 - n) % tickStarts.length];
        return Math.min(20.0, n * 1e9 / Math.max(1, last - first));
    }

    /** Prints a line of output, colour codes stripped, one line per text line. */
    public void print(String text) {
        for (String line : ChatColor.stripColor(String.valueOf(text)).split("\n")) {
            synchronized (output) {
                output.add(line);
            }
            if (echo) System.out.println(line);
        }
    }

    /** The lines printed since the previous call. */
    protected List<String> drainOutput() {
        synchronized (output) {
            List<String> lines = List.copyOf(output.subList(returned, output.size()));
            returned = output.size();
            return lines;
        }
    }

    public boolean isOp(UUID id) { return operators.contains(id); }

    public void setOp(UUID id, boolean op) {
        if (op) operators.add(id);
        else operators.remove(id);
    }

    /** The permission's plugin.yml default for this op state; undeclared permissions are for ops. */
    public boolean permits(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        for (Component child : component.children()) text.append(plain(child));
        return text.toString();
    }

    /** A player who never joined this server. */
    private record Unknown(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public Player getPlayer() { return null; }
        @Override public boolean hasPlayedBefore() { return false; }
        @Override public boolean isOnline() { return false; }
        @Override public boolean isOp() { return Bukkit.getServer().isOp(getUniqueId); }
        @Override public void setOp(boolean op) { Bukkit.getServer().setOp(getUniqueId, op); }
    }
}
