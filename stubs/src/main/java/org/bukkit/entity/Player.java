// Stand-in for the Paper API: a player; the same object stands for it online and after it quits.
package org.bukkit.entity;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final String name;
    private volatile String locale;
    private volatile boolean online;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public Player(String name, UUID id, String locale, Location location) {
        super(id, EntityType.PLAYER, location);
        this.name = name;
        this.locale = locale;
    }

    @Override public String getName() { return name; }
    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public boolean isOp() { return Bukkit.getServer().isOp(getUniqueId()); }
    @Override public void setOp(boolean op) { Bukkit.getServer().setOp(getUniqueId(), op); }
    @Override public boolean hasPermission(String permission) {
        Boolean own = permissions.get(permission.toLowerCase(Locale.ROOT));
        return own != null ? own : Bukkit.getServer().permits(permission, isOp());
    }
    /** Gives or takes a permission from this player alone, over the default, as a permissions plug-in would. */
    public void setPermission(String permission, boolean value) { permissions.put(permission.toLowerCase(Locale.ROOT), value); }
    @Override public void sendMessage(String message) { Bukkit.getServer().print("[" + name + "] " + message); }
    public GameMode getGameMode() { return gameMode; }

    /** Fires PlayerGameModeChangeEvent and changes the mode unless a handler cancels it. */
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled()) gameMode = mode;
    }

    public void updateInventory() {
    }

    public void kickPlayer(String reason) {
        Bukkit.getServer().print("[kick " + name + "] " + reason);
        disconnect();
    }

    /** Leaves the server: closes the open view, fires PlayerQuitEvent and goes offline. */
    public void disconnect() {
        if (!online) return;
        closeInventory();
        Bukkit.getServer().getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
        Bukkit.getServer().print("[INFO] " + name + " left the game");
    }
}
