package org.lordavo.antidupe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A second plug-in for the stand-in server, as a host's other plug-ins: {@code /vault} opens a stored
 * "Vault" inventory of its own, {@code /grant} (alias {@code /gift}) {@code <material> <amount> [vault]}
 * adds items to the player or to that vault. {@link #install} writes it as a jar into a server's plugins folder.
 */
public final class VaultsPlugin extends JavaPlugin implements CommandExecutor, InventoryHolder {
    private Inventory vault;

    @Override
    public void onEnable() {
        vault = Bukkit.createInventory(this, 27, Component.text("Vault"));
        getCommand("vault").setExecutor(this);
        getCommand("grant").setExecutor(this);
    }

    @Override
    public Inventory getInventory() {
        return vault;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = (Player) sender;
        if (args.length == 0) {
            player.openInventory(vault);
        } else {
            ItemStack stack = new ItemStack(Material.matchMaterial(args[0]), Integer.parseInt(args[1]));
            (args.length > 2 ? vault : player.getInventory()).addItem(stack);
        }
        return true;
    }

    static void install(Path serverDir) throws IOException {
        Path jar = serverDir.resolve("plugins").resolve("Vaults.jar");
        String name = VaultsPlugin.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write(("name: Vaults\nversion: 1\nmain: " + VaultsPlugin.class.getName()
                    + "\ncommands:\n  vault: {}\n  grant: {aliases: [gift]}\n").getBytes());
            out.putNextEntry(new JarEntry(name));
            try (var in = VaultsPlugin.class.getClassLoader().getResourceAsStream(name)) {
                in.transferTo(out);
            }
        }
    }
}
