// Stand-in for the Paper API.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/**
 * Declares far fewer methods than the Bukkit Plugin interface.
 */
public interface Plugin {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    boolean isEnabled();
}
