/*
 * A second plugin for the inventory trust tests. /shop opens a 9-slot screen whose holder is this
 * plugin, and /shop with any argument opens an anvil screen holding paper. Every click inside
 * either screen adds an emerald to the clicker's inventory, so the plugin under test sees items
 * arrive from another plugin's screen. Both inventories are created once in onEnable and shared by
 * all players.
 */
package org.lordavo.antidupe;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** A second plug-in for InventoryTrustIT, packed into a jar of its own: /shop opens its screen (/shop anvil: an anvil screen holding paper), any click there grants an emerald. */
public final class ShopPlugin extends JavaPlugin implements InventoryHolder, Listener, CommandExecutor {
    private Inventory screen;
    private Inventory anvil;

    @Override
    public void onEnable() {
        // Passing this as the holder makes getInventory return this screen. The anvil is created
        // the same way, but getInventory only ever returns the 9-slot screen.
        screen = Bukkit.createInventory(this, 9, Component.text("Shop"));
        anvil = Bukkit.createInventory(this, InventoryType.ANVIL, Component.text("Rename"));
        anvil.setItem(0, new ItemStack(Material.PAPER));
        // The inventories exist before the command and listener are registered, so neither handler
        // ever sees a null field.
        getCommand("shop").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public Inventory getInventory() {
        return screen;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        ((Player) sender).openInventory(args.length > 0 ? anvil : screen);
        return true;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        // The check compares the view's top inventory by identity, so only these two instances
        // count. The emerald is added whatever slot or action was clicked.
        if (top == screen || top == anvil) event.getWhoClicked().getInventory().addItem(new ItemStack(Material.EMERALD));
    }
}
