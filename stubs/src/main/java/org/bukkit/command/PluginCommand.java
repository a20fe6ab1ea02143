// Stand-in for the Paper API: a command declared in a plugin.yml, run by the executor its plug-in sets.
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin plugin, String usage) {
        this.plugin = plugin;
        this.usage = usage;
    }

    public Plugin getPlugin() { return plugin; }

    public boolean setExecutor(CommandExecutor executor) {
        this.executor = executor;
        return true;
    }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the executor; a false result shows the plugin.yml usage, a failure is logged. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot run /" + label + ": plug-in " + plugin.getName() + " is disabled.");
            return true;
        }
        try {
            boolean done = executor != null && executor.onCommand(sender, this, label, args);
            if (!done && usage != null && !usage.isEmpty()) sender.sendMessage(usage.replace("<command>", label));
            return done;
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception in command /" + label, failure);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while running this command.");
            return false;
        }
    }

    /** The completer's answer, or null when there is none. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null || !plugin.isEnabled() ? null : completer.onTabComplete(sender, this, label, args);
    }
}
