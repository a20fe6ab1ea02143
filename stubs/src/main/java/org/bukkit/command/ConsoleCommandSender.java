// Stand-in for the Paper API: the console, which holds every permission.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(String message) { Bukkit.getServer().print("[console] " + message); }
}
