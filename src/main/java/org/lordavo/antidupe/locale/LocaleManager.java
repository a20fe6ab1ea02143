/*
 * Loads every supported language file from the plugin's lang folder into memory and serves
 * colour-translated messages by locale. Unreadable files are repaired from the jar's bundled copy,
 * and missing keys are topped up from it. reload drives the pipeline: it extracts missing files,
 * runs loadInstalledOrRepair, then mergeBundledDefaults, and stores each result in bundles.
 * message resolves a sender's locale through locale and normalize; messageForLocale then looks the
 * key up, falling back to en_US and finally to the raw key. The constructor calls reload, so the
 * locale settings and bundles are filled before any lookup.
 */
package org.lordavo.antidupe.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.lordavo.antidupe.AntiDupePlugin;

public final class LocaleManager {
    /**
     * Canonical locale codes that normalize returns. Their order decides language-only matches, so
     * fr_CA is picked before fr_FR for any other French region.
     */
    public static final List<String> SUPPORTED = List.of(
            "de_DE", "en_US", "es_ES", "fr_CA", "fr_FR", "it_IT", "ja_JP", "pl_PL",
            "pt_BR", "ru_RU", "tr_TR", "uk_UA", "zh_CN", "ko_KR", "nl_NL", "cs_CZ",
            "id_ID", "zh_TW", "sv_SE", "no_NO", "da_DK", "fi_FI", "ro_RO", "hu_HU",
            "el_GR", "ar_SA", "he_IL", "hi_IN");
    private static final DateTimeFormatter BROKEN_FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private final AntiDupePlugin plugin;
    /**
     * Keyed by canonical entries from SUPPORTED. A locale whose file could neither be loaded nor
     * restored is absent.
     */
    private final Map<String, YamlConfiguration> bundles = new HashMap<>();
    private String defaultLocale;
    private boolean useClientLocale;

    public LocaleManager(AntiDupePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Normalizing here turns an unrecognised configured default, such as "xx", into en_US.
        defaultLocale = normalize(plugin.getConfig().getString("language.default", "en_US"));
        useClientLocale = plugin.getConfig().getBoolean("language.use-client-locale", true);

        File folder = new File(plugin.getDataFolder(), "lang");
        // A failure here is only logged; the per-locale steps below then fail or repair each file
        // on their own.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create lang folder.");
        }
        // Cleared first so that a reload drops bundles for files that no longer load.
        bundles.clear();
        for (String locale : SUPPORTED) {
            File file = new File(folder, locale + ".yml");
            // saveResource is called with replace=false, so an existing file, including an edited
            // one, is not overwritten here.
            if (!file.exists()) {
                plugin.saveResource("lang/" + locale + ".yml", false);
            }
            YamlConfiguration installed = loadInstalledOrRepair(locale, file);
            // A skipped locale falls back to en_US at lookup time.
            if (installed == null) {
                continue;
            }
            installed = mergeBundledDefaults(locale, file, installed);
            bundles.put(locale, installed);
        }
        // Without en_US, every fallback in messageForLocale ends at the raw key.
        if (!bundles.containsKey("en_US")) {
            plugin.getLogger().severe("English language file could not be loaded. Some Anti-Dupe messages may fall back to raw keys.");
        }
    }

    /**
     * Returns the parsed file if it loads. If parsing fails, it returns a freshly extracted
     * bundled copy, or null if that copy cannot be loaded either.
     */
    private YamlConfiguration loadInstalledOrRepair(String locale, File file) {
        YamlConfiguration installed = new YamlConfiguration();
        try {
            installed.load(file);
            return installed;
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().severe("Invalid language file " + file.getName() + ": " + exception.getMessage());
            // The name is locale.broken-yyyyMMdd-HHmmss.yml, so repeated repairs at different
            // seconds keep earlier backups.
            File backup = new File(file.getParentFile(),
                    locale + ".broken-" + LocalDateTime.now().format(BROKEN_FILE_TIME) + ".yml");
            try {
                Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().warning("Backed up malformed language file to " + backup.getName());
            } catch (IOException backupError) {
                plugin.getLogger().warning("Could not back up malformed language file "
                        + file.getName() + ": " + backupError.getMessage());
            }
            // Runs whether or not the backup succeeded; replace=true overwrites the malformed file
            // with the bundled one.
            try {
                plugin.saveResource("lang/" + locale + ".yml", true);
                YamlConfiguration repaired = new YamlConfiguration();
                repaired.load(file);
                plugin.getLogger().warning("Restored " + file.getName() + " from Anti-Dupe's bundled default.");
                return repaired;
            } catch (IOException | InvalidConfigurationException repairError) {
                plugin.getLogger().severe("Could not restore language file " + locale + ": " + repairError.getMessage());
                return null;
            }
        }
    }

    /**
     * Copies every leaf key that is in the bundled copy but not in the installed file, keeping
     * existing values. The file is rewritten only if something changed.
     */
    private YamlConfiguration mergeBundledDefaults(String locale, File file, YamlConfiguration installed) {
        String resourcePath = "lang/" + locale + ".yml";
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream == null) {
                plugin.getLogger().warning("Missing bundled language resource: " + resourcePath);
                return installed;
            }
            String bundledText = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            YamlConfiguration bundled = new YamlConfiguration();
            bundled.loadFromString(bundledText);
            boolean changed = false;
            // getKeys(true) also lists nested paths. Sections are skipped, so only leaf values are
            // copied and a partly translated section gains just its missing children.
            for (String key : bundled.getKeys(true)) {
                if (bundled.isConfigurationSection(key) || installed.contains(key)) {
                    continue;
                }
                installed.set(key, bundled.get(key));
                changed = true;
            }
            // language-version is the only key whose bundled value overwrites the installed one.
            Object bundledVersion = bundled.get("language-version");
            if (bundledVersion != null && !Objects.equals(installed.get("language-version"), bundledVersion)) {
                installed.set("language-version", bundledVersion);
                changed = true;
            }
            // Files that are already complete are not rewritten.
            if (changed) {
                installed.save(file);
            }
        } catch (IOException | InvalidConfigurationException exception) {
            // The installed configuration is still returned, so the locale stays usable even when
            // the bundled copy cannot be read.
            plugin.getLogger().severe("Could not update language file " + locale + ": " + exception.getMessage());
        }
        return installed;
    }

    public String locale(CommandSender sender) {
        // Only players supply a client locale; the console and other senders always get the
        // configured default.
        if (useClientLocale && sender instanceof Player player) {
            return normalize(player.getLocale());
        }
        return defaultLocale;
    }

    public String message(CommandSender sender, String key, Object... replacements) {
        return messageForLocale(locale(sender), key, replacements);
    }

    public String messageForLocale(String locale, String key, Object... replacements) {
        // normalize always yields a SUPPORTED code, so en_US is selected only when that code's
        // bundle failed to load.
        YamlConfiguration selected = bundles.getOrDefault(normalize(locale), bundles.get("en_US"));
        String value = selected == null ? null : selected.getString(key);
        // A key missing from the chosen locale is taken from en_US. If en_US lacks it too, the key
        // itself is returned, e.g. "scan.done" is shown literally.
        if (value == null) {
            YamlConfiguration fallback = bundles.get("en_US");
            value = fallback == null ? key : fallback.getString(key, key);
        }
        // Replacements are name/value pairs: ("player", "Steve") turns "{player}" into "Steve". An
        // odd trailing argument is ignored because i + 1 must stay in range.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            value = value.replace("{" + replacements[i] + "}", String.valueOf(replacements[i + 1]));
        }
        // Colour codes written with '&' in the YAML become Minecraft section-sign codes.
        return ChatColor.translateAlternateColorCodes('&', value);
    }

    /**
     * Tries an exact match ignoring case and dash versus underscore, then the first entry with the
     * same language, then en_US. Null or blank input gives en_US.
     */
    private String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return "en_US";
        }
        // Example: "pt-br" becomes "pt_br", which equalsIgnoreCase matches to "pt_BR".
        String canonical = raw.replace('-', '_');
        for (String supported : SUPPORTED) {
            if (supported.equalsIgnoreCase(canonical)) {
                return supported;
            }
        }
        // "en_GB" yields "en" and matches "en_US". "zh_HK" yields "zh" and takes "zh_CN", which is
        // listed before "zh_TW".
        String language = canonical.split("_")[0].toLowerCase(Locale.ROOT);
        for (String supported : SUPPORTED) {
            if (supported.toLowerCase(Locale.ROOT).startsWith(language + "_")) {
                return supported;
            }
        }
        // Languages with no supported entry, e.g. "xx_YY", end here.
        return "en_US";
    }
}
