/*
 * Keeps a saved list of admin identities as UUIDs and lowercased names, stored in
 * admin-whitelist.yml in the plugin data folder. The constructor loads it through reload, and
 * reload, add and remove each write the whole file back afterwards. Every public method locks on
 * the instance, so lookups and edits from different threads do not interleave.
 */
package org.lordavo.antidupe.whitelist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.lordavo.antidupe.AntiDupePlugin;

public final class AdminWhitelist {
    private final AntiDupePlugin plugin;
    private final File file;
    /**
     * LinkedHashSet keeps insertion order, which entries() and the saved file follow.
     */
    private final Set<UUID> uuids = new LinkedHashSet<>();
    private final Set<String> names = new LinkedHashSet<>();

    public AdminWhitelist(AntiDupePlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "admin-whitelist.yml");
        reload();
    }

    public synchronized void reload() {
        uuids.clear();
        names.clear();
        // A missing file gives an empty configuration, so both sets stay empty and save then
        // creates the file.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String raw : yaml.getStringList("uuids")) {
            try {
                uuids.add(UUID.fromString(raw));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid whitelist UUID: " + raw);
            }
        }
        for (String name : yaml.getStringList("names")) {
            if (name != null && !name.isBlank()) names.add(name.toLowerCase(Locale.ROOT));
        }
        // Writing back right after loading drops invalid UUIDs and blank names and stores names
        // lowercased and without duplicates.
        save();
    }

    public synchronized boolean contains(UUID uuid, String name) {
        return (uuid != null && uuids.contains(uuid))
                || (name != null && names.contains(name.toLowerCase(Locale.ROOT)));
    }

    public synchronized boolean containsInput(String input) {
        if (input == null || input.isBlank()) return false;
        try {
            // Input that parses as a UUID is only checked against the UUID set, never against
            // names.
            return uuids.contains(UUID.fromString(input));
        } catch (IllegalArgumentException ignored) {
            String normalized = input.toLowerCase(Locale.ROOT);
            if (names.contains(normalized)) return true;
            // An unlisted name is resolved to a UUID through Bukkit, so a player whitelisted by
            // UUID also matches by name.
            OfflinePlayer player = Bukkit.getOfflinePlayer(input);
            return uuids.contains(player.getUniqueId());
        }
    }

    public synchronized boolean add(String input) {
        boolean changed;
        try {
            changed = uuids.add(UUID.fromString(input));
        } catch (IllegalArgumentException ignored) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(input);
            // The UUID is stored only for players the server knows, but the name is always stored;
            // the return value reflects only the name set.
            if (player.hasPlayedBefore() || player.isOnline()) uuids.add(player.getUniqueId());
            changed = names.add(input.toLowerCase(Locale.ROOT));
        }
        save();
        return changed;
    }

    public synchronized boolean remove(String input) {
        boolean changed;
        try {
            changed = uuids.remove(UUID.fromString(input));
        } catch (IllegalArgumentException ignored) {
            changed = names.remove(input.toLowerCase(Locale.ROOT));
            OfflinePlayer player = Bukkit.getOfflinePlayer(input);
            // Removal by name also drops the UUID Bukkit resolves for it, and reports a change if
            // either set shrank.
            changed |= uuids.remove(player.getUniqueId());
        }
        save();
        return changed;
    }

    public synchronized List<String> entries() {
        List<String> result = new ArrayList<>();
        uuids.forEach(uuid -> result.add(uuid.toString()));
        // UUIDs come first, then names, each in insertion order.
        names.forEach(result::add);
        return result;
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("uuids", uuids.stream().map(UUID::toString).toList());
        yaml.set("names", new ArrayList<>(names));
        try {
            // The result of mkdirs is not checked; a failure shows up as an IOException from save
            // and is only logged.
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save admin-whitelist.yml: " + ex.getMessage());
        }
    }
}
