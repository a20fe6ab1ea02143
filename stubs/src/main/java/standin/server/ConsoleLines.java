// Stand-in for a Paper server: the console lines, each one host action, run on the main thread.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The console lines, one host action each (README.md, "Stand-in server", lists them): words are separated by spaces,
 * "double quotes" group words, # starts a comment. Each line but wait and join runs whole on the main thread; join
 * fires AsyncPlayerPreLoginEvent on the caller's thread first.
 */
final class ConsoleLines {
    private final StandInServer server;

    ConsoleLines(StandInServer server) {
        this.server = server;
    }

    void run(String raw) {
        String line = raw.replaceAll("[\r\n]+$", "").stripLeading();
        if (line.isBlank() || line.startsWith("#")) return;
        List<String> t = tokens(line);
        String verb = t.getFirst().toLowerCase(Locale.ROOT);
        if (verb.equals("wait")) server.waitTicks(number(t, 1));
        else if (verb.equals("join")) join(t);
        else server.onMain(() -> act(verb, t, line));
    }

    private void act(String verb, List<String> t, String line) {
        switch (verb) {
            case "console" -> consoleCommand(rest(line, 1));
            case "cmd" -> playerCommand(online(t, 1), rest(line, 2));
            case "tab" -> tab(arg(t, 1), rest(line, 2));
            case "quit" -> online(t, 1).disconnect();
            case "world" -> server.addWorld(arg(t, 1));
            case "chunk" -> {
                World world = world(t, 1);
                world.unloadChunk(number(t, 2), number(t, 3));
                load(world, number(t, 2), number(t, 3));
            }
            case "place" -> place(world(t, 1), number(t, 2), number(t, 3), number(t, 4), material(arg(t, 5)));
            case "mine" -> mine(online(t, 1), number(t, 2), number(t, 3), number(t, 4), t.size() > 5 ? item(t, 5) : null);
            case "put" -> put(t);
            case "show" -> show(t);
            case "perm" -> online(t, 1).setPermission(arg(t, 2), t.size() < 4 || Boolean.parseBoolean(arg(t, 3)));
            case "hold" -> online(t, 1).getInventory().setHeldItemSlot(number(t, 2));
            case "open" -> open(online(t, 1), t);
            case "click" -> click(online(t, 1), t);
            case "drag" -> drag(online(t, 1), t);
            case "close" -> online(t, 1).closeInventory();
            case "craft" -> craft(online(t, 1), t);
            case "hopper" -> hopper(t);
            case "swap" -> swap(online(t, 1));
            case "pickup" -> pickup(online(t, 1), item(t, 2));
            case "move" -> move(online(t, 1), t);
            case "tp", "portal" -> teleport(online(t, 1), t, verb.equals("portal"));
            default -> throw new IllegalArgumentException("Unknown line: " + line);
        }
    }

    // Commands

    private void consoleCommand(String command) {
        ServerCommandEvent event = new ServerCommandEvent(command);
        if (!call(event)) dispatch(server.getConsoleSender(), command);
    }

    private void playerCommand(Player player, String text) {
        String message = text.startsWith("/") ? text : "/" + text;
        if (call(new PlayerCommandPreprocessEvent(player, message))) return;
        server.print("[INFO] " + player.getName() + " issued server command: " + message);
        dispatch(player, message.substring(1));
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        String builtin = label.startsWith("minecraft:") ? label.substring(10) : label;
        // Only these four are built in, so another vanilla command such as give reports an unknown
        // command unless a plug-in registers that label, unlike a Paper server.
        if (List.of("op", "deop", "gamemode", "stop").contains(builtin)) {
            if (!sender.hasPermission("minecraft.command." + builtin)) {
                sender.sendMessage(ChatColor.RED + "You may not use /" + builtin + ".");
                return;
            }
            builtin(sender, builtin, args);
            return;
        }
        PluginCommand command = server.getPluginCommand(label);
        if (command == null) sender.sendMessage("Unknown command: " + label);
        else command.execute(sender, label, args);
    }

    private void builtin(CommandSender sender, String label, String[] args) {
        if (label.equals("stop")) {
            sender.sendMessage("Stopping the server");
            server.requestStop();
            return;
        }
        if (label.equals("gamemode")) {
            if (args.length < 1) throw new IllegalArgumentException("gamemode <mode> [player]");
            GameMode mode = args[0].matches("[0-3]") ? GameMode.values()[Integer.parseInt(args[0])]
                    : GameMode.valueOf(args[0].toUpperCase(Locale.ROOT));
            Player target = args.length > 1 ? server.getPlayerExact(args[1]) : sender instanceof Player self ? self : null;
            if (target == null) {
                sender.sendMessage("No such player online");
                return;
            }
            target.setGameMode(mode);
            if (target.getGameMode() == mode) sender.sendMessage("Set " + target.getName() + "'s game mode to " + mode);
            return;
        }
        if (args.length < 1) throw new IllegalArgumentException(label + " <player>");
        OfflinePlayer target = server.getOfflinePlayer(args[0]);
        target.setOp(label.equals("op"));
        sender.sendMessage("Made " + args[0] + (label.equals("op") ? " a server operator" : " no longer a server operator"));
    }

    private void tab(String who, String text) {
        CommandSender sender = who.equalsIgnoreCase("console") ? server.getConsoleSender() : online(List.of(who), 0);
        String line = text.startsWith("/") ? text.substring(1) : text;
        int space = line.indexOf(' ');
        List<String> result;
        if (space < 0) {
            result = server.labels().stream().filter(l -> l.startsWith(line.toLowerCase(Locale.ROOT))).toList();
        } else {
            String label = line.substring(0, space);
            String[] args = line.substring(space + 1).split(" ", -1);
            PluginCommand command = server.getPluginCommand(label);
            result = command == null ? null : command.tabComplete(sender, label, args);
            if (result == null) {
                String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                result = server.getOnlinePlayers().stream().map(Player::getName)
                        .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
            }
        }
        server.print(("[tab " + who + "] " + String.join(" ", result)).strip());
    }

    // Players and worlds

    private void join(List<String> t) {
        String name = arg(t, 1);
        Map<String, String> options = options(t, 2);
        UUID id = options.containsKey("uuid") ? UUID.fromString(options.get("uuid")) : Server.offlineUuid(name);
        String locale = options.getOrDefault("locale", "en_us");
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, id);
        server.getPluginManager().callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            server.print("[refused " + name + "] " + login.getKickMessage());
            return;
        }
        server.onMain(() -> {
            Player player = server.getOfflinePlayer(id) instanceof Player known ? known
                    : new Player(name, id, locale, server.getWorld("world").getSpawnLocation());
            server.addPlayer(player);
            player.setLocale(locale);
            player.setOnline(true);
            load(player.getWorld(), player.getLocation().getBlockX() >> 4, player.getLocation().getBlockZ() >> 4);
            call(new PlayerJoinEvent(player));
            if (player.isOnline()) server.print("[INFO] " + name + " joined the game");
        });
    }

    private void move(Player player, List<String> t) {
        Location from = player.getLocation();
        Location to = new Location(player.getWorld(), decimal(t, 2), decimal(t, 3), decimal(t, 4));
        if (call(new PlayerMoveEvent(player, from, to))) return;
        player.teleport(to);
        load(to.getWorld(), to.getBlockX() >> 4, to.getBlockZ() >> 4);
    }

    private void teleport(Player player, List<String> t, boolean portal) {
        int at = t.size() > 5 ? 3 : 2;
        World world = at == 3 ? world(t, 2) : player.getWorld();
        Location from = player.getLocation();
        Location to = new Location(world, decimal(t, at), decimal(t, at + 1), decimal(t, at + 2));
        if (call(portal ? new PlayerPortalEvent(player) : new PlayerTeleportEvent(player))) return;
        load(world, to.getBlockX() >> 4, to.getBlockZ() >> 4);
        player.teleport(to);
        if (from.getWorld() != world) call(new PlayerChangedWorldEvent(player));
    }

    /**
     * Fires ChunkLoadEvent for the one chunk only, where a Paper server loads the chunks within
     * view distance around a player.
     */
    private void load(World world, int chunkX, int chunkZ) {
        if (!world.isChunkLoaded(chunkX, chunkZ)) call(new ChunkLoadEvent(world.getChunkAt(chunkX, chunkZ)));
    }

    // Blocks

    private void place(World world, int x, int y, int z, Material material) {
        load(world, x >> 4, z >> 4);
        InventoryType type = containerType(material);
        if (material.isAir()) {
            world.removeBlockState(x, y, z);
        } else if (type == null) {
            world.setBlockState(new BlockState(world, x, y, z, material));
        } else if (!pairChest(world, x, y, z, material)) {
            world.setBlockState(new Container(world, x, y, z, material, type));
        }
    }

    private boolean pairChest(World world, int x, int y, int z, Material material) {
        if (material != Material.CHEST && material != Material.TRAPPED_CHEST) return false;
        for (int[] side : new int[][]{{x - 1, z}, {x + 1, z}, {x, z - 1}, {x, z + 1}}) {
            if (world.getBlockState(side[0], y, side[1]) instanceof Container single && single.getType() == material
                    && !(single.getInventory().getHolder() instanceof DoubleChest)) {
                DoubleChest pair = new DoubleChest(world);
                Container left = new Container(world, side[0], y, side[1], material, pair.getInventory());
                Container right = new Container(world, x, y, z, material, pair.getInventory());
                pair.setSides(left, right);
                ItemStack[] contents = single.getInventory().getContents();
                for (int i = 0; i < contents.length; i++) pair.getInventory().setItem(i, contents[i]);
                world.setBlockState(left);
                world.setBlockState(right);
                return true;
            }
        }
        return false;
    }

    private void mine(Player player, int x, int y, int z, ItemStack drop) {
        World world = player.getWorld();
        BlockState state = world.getBlockState(x, y, z);
        if (state == null) throw new IllegalArgumentException("No block at " + x + " " + y + " " + z);
        Location at = new Location(world, x + 0.5, y + 0.5, z + 0.5);
        world.removeBlockState(x, y, z);
        if (state instanceof Container container) {
            Inventory inventory = container.getInventory();
            for (Player viewer : server.getOnlinePlayers()) if (viewer.getOpenInventory().getTopInventory() == inventory) viewer.closeInventory();
            ItemStack[] contents = inventory.getContents();
            int first = 0;
            if (inventory.getHolder() instanceof DoubleChest pair) {
                boolean left = pair.getLeftSide() == container;
                Container other = left ? pair.getRightSide() : pair.getLeftSide();
                Container single = new Container(world, other.getX(), other.getY(), other.getZ(), other.getType(), InventoryType.CHEST);
                for (int i = 0; i < 27; i++) single.getInventory().setItem(i, contents[(left ? 27 : 0) + i]);
                world.setBlockState(single);
                first = left ? 0 : 27;
                contents = Arrays.copyOfRange(contents, first, first + 27);
            }
            for (ItemStack item : contents) if (item != null) world.dropItemNaturally(at, item);
        }
        ItemStack dropped = drop != null ? drop : state.getType().isItem() ? new ItemStack(state.getType()) : null;
        List<Item> items = new ArrayList<>();
        if (dropped != null && !dropped.getType().isAir()) items.add(world.dropItemNaturally(at, dropped));
        // No BlockBreakEvent is fired before the block is removed, unlike a Paper server, so
        // plug-ins cannot cancel the break itself.
        if (call(new BlockDropItemEvent(player, state, items))) items.forEach(world::removeEntity);
    }

    private static InventoryType containerType(Material material) {
        return switch (material) {
            case CHEST, TRAPPED_CHEST -> InventoryType.CHEST;
            case BARREL -> InventoryType.BARREL;
            case HOPPER -> InventoryType.HOPPER;
            case DISPENSER -> InventoryType.DISPENSER;
            case DROPPER -> InventoryType.DROPPER;
            case CRAFTER -> InventoryType.CRAFTER;
            case FURNACE -> InventoryType.FURNACE;
            case BLAST_FURNACE -> InventoryType.BLAST_FURNACE;
            case SMOKER -> InventoryType.SMOKER;
            case BREWING_STAND -> InventoryType.BREWING;
            default -> material.name().endsWith("SHULKER_BOX") ? InventoryType.SHULKER_BOX : null;
        };
    }

    // Inventories

    private void open(Player player, List<String> t) {
        String what = arg(t, 2).toLowerCase(Locale.ROOT);
        Inventory top;
        if (what.matches("-?\\d+")) {
            BlockState state = player.getWorld().getBlockState(number(t, 2), number(t, 3), number(t, 4));
            if (state == null) throw new IllegalArgumentException("No block at " + String.join(" ", t.subList(2, 5)));
            top = state instanceof Container container ? container.getInventory()
                    : state.getType() == Material.ENDER_CHEST ? player.getEnderChest() : station(player, switch (state.getType()) {
                        case CRAFTING_TABLE -> "workbench";
                        case SMITHING_TABLE -> "smithing";
                        case CARTOGRAPHY_TABLE -> "cartography";
                        default -> state.getType().name().toLowerCase(Locale.ROOT);
                    });
        } else {
            top = what.equals("ender") ? player.getEnderChest() : station(player, what);
        }
        player.openInventory(top);
    }

    private static Inventory station(Player player, String name) {
        return switch (name) {
            case "workbench" -> new CraftingInventory(player, InventoryType.WORKBENCH, "Crafting");
            case "merchant" -> new MerchantInventory(null);
            case "anvil", "grindstone", "smithing", "stonecutter", "cartography", "loom" -> {
                InventoryType type = InventoryType.valueOf(name.toUpperCase(Locale.ROOT));
                yield new Inventory(null, type, type.getDefaultSize(), type.getDefaultTitle());
            }
            default -> throw new IllegalArgumentException("Cannot open " + name);
        };
    }

    private void click(Player player, List<String> t) {
        InventoryView view = player.getOpenInventory();
        int raw = number(t, 2);
        Inventory clicked = view.getInventory(raw);
        if (clicked == null && raw != InventoryView.OUTSIDE) throw new IllegalArgumentException("The view has no raw slot " + raw);
        int slot = clicked == null ? -1 : view.convertSlot(raw);
        List<String> words = t.subList(3, t.size()).stream().filter(w -> !w.contains("=")).toList();
        String type = words.isEmpty() ? "left" : words.getFirst().toLowerCase(Locale.ROOT);
        int key = Integer.parseInt(options(t, 3).getOrDefault("key", "-1"));
        ItemStack current = clicked == null ? null : clicked.getItem(slot);
        ItemStack cursor = cursor(player);
        InventoryAction action = words.size() > 1 ? InventoryAction.valueOf(words.get(1).toUpperCase(Locale.ROOT))
                : action(type, view, raw, current, cursor, key);
        if (call(new InventoryClickEvent(view, raw, action, player.getItemOnCursor())) || player.getOpenInventory() != view) return;
        current = clicked == null ? null : clicked.getItem(slot);
        cursor = cursor(player);
        switch (action) {
            case PICKUP_ALL, PICKUP_SOME -> {
                player.setItemOnCursor(current);
                clicked.setItem(slot, null);
            }
            case PICKUP_HALF, PICKUP_ONE -> {
                int take = action == InventoryAction.PICKUP_ONE ? 1 : (current.getAmount() + 1) / 2;
                player.setItemOnCursor(copy(current, take));
                current.setAmount(current.getAmount() - take);
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int room = current == null ? cursor.getMaxStackSize() : current.getMaxStackSize() - current.getAmount();
                int moved = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), room);
                if (current == null) clicked.setItem(slot, copy(cursor, moved));
                else current.setAmount(current.getAmount() + moved);
                player.setItemOnCursor(copy(cursor, cursor.getAmount() - moved));
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack taken = current.clone();
                clicked.setItem(slot, cursor);
                player.setItemOnCursor(taken);
            }
            case MOVE_TO_OTHER_INVENTORY -> shiftMove(view, clicked, slot, current);
            case HOTBAR_SWAP -> {
                ItemStack hotbar = player.getInventory().getItem(key);
                ItemStack taken = current == null ? null : current.clone();
                clicked.setItem(slot, hotbar == null ? null : hotbar.clone());
                player.getInventory().setItem(key, taken);
            }
            case DROP_ONE_SLOT, DROP_ALL_SLOT -> {
                int amount = action == InventoryAction.DROP_ONE_SLOT ? 1 : current.getAmount();
                drop(player, copy(current, amount));
                current.setAmount(current.getAmount() - amount);
            }
            case DROP_ONE_CURSOR, DROP_ALL_CURSOR -> {
                int amount = action == InventoryAction.DROP_ONE_CURSOR ? 1 : cursor.getAmount();
                drop(player, copy(cursor, amount));
                player.setItemOnCursor(copy(cursor, cursor.getAmount() - amount));
            }
            default -> {
                // Other actions (bundles and the like) leave the inventories as they are.
            }
        }
    }

    private static InventoryAction action(String type, InventoryView view, int raw, ItemStack current, ItemStack cursor, int key) {
        boolean result = view.getSlotType(raw) == InventoryType.SlotType.RESULT;
        int room = current == null || cursor == null || !current.isSimilar(cursor) ? 0 : current.getMaxStackSize() - current.getAmount();
        InventoryAction action = switch (type) {
            case "left" -> raw == InventoryView.OUTSIDE ? (cursor == null ? InventoryAction.NOTHING : InventoryAction.DROP_ALL_CURSOR)
                    : current == null ? (cursor == null ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL)
                    : cursor == null ? InventoryAction.PICKUP_ALL
                    : !current.isSimilar(cursor) ? InventoryAction.SWAP_WITH_CURSOR
                    : room >= cursor.getAmount() ? InventoryAction.PLACE_ALL : room > 0 ? InventoryAction.PLACE_SOME : InventoryAction.NOTHING;
            case "right" -> raw == InventoryView.OUTSIDE ? (cursor == null ? InventoryAction.NOTHING : InventoryAction.DROP_ONE_CURSOR)
                    : current == null ? (cursor == null ? InventoryAction.NOTHING : InventoryAction.PLACE_ONE)
                    : cursor == null ? InventoryAction.PICKUP_HALF
                    : !current.isSimilar(cursor) ? InventoryAction.SWAP_WITH_CURSOR
                    : room > 0 ? InventoryAction.PLACE_ONE : InventoryAction.NOTHING;
            case "shift_left", "shift_right" -> current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case "number_key" -> {
                if (key < 0 || key > 8) throw new IllegalArgumentException("number_key needs key=<0-8>");
                yield current == null && view.getBottomInventory().getItem(key) == null ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
            }
            case "drop" -> current == null ? InventoryAction.NOTHING : InventoryAction.DROP_ONE_SLOT;
            case "control_drop" -> current == null ? InventoryAction.NOTHING : InventoryAction.DROP_ALL_SLOT;
            default -> throw new IllegalArgumentException("Unknown click type " + type);
        };
        boolean places = action.name().startsWith("PLACE") || action == InventoryAction.SWAP_WITH_CURSOR;
        return result && places ? InventoryAction.NOTHING : action;
    }

    /** Top to the player's inventory (hotbar from the right, then main from the bottom); player's inventory to the top. */
    private static void shiftMove(InventoryView view, Inventory clicked, int slot, ItemStack current) {
        Inventory top = view.getTopInventory();
        Inventory target;
        int[] order;
        if (clicked == top) {
            target = view.getBottomInventory();
            order = IntStream.concat(IntStream.iterate(8, i -> i >= 0, i -> i - 1), IntStream.iterate(35, i -> i >= 9, i -> i - 1)).toArray();
        } else if (top.getType() == InventoryType.CRAFTING) {
            target = clicked;
            order = slot < 9 ? IntStream.range(9, 36).toArray() : IntStream.range(0, 9).toArray();
        } else {
            target = top;
            order = IntStream.range(0, top.getSize()).filter(i -> view.getSlotType(i) != InventoryType.SlotType.RESULT).toArray();
        }
        int left = fill(target, order, current.clone());
        current.setAmount(left);
    }

    /** Merges into similar stacks, then fills empty slots, in the given order; returns the amount that did not fit. */
    private static int fill(Inventory inventory, int[] order, ItemStack stack) {
        int left = stack.getAmount();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int slot : order) {
                ItemStack here = inventory.getItem(slot);
                int room = pass == 0 ? (here != null && here.isSimilar(stack) ? stack.getMaxStackSize() - here.getAmount() : 0)
                        : (here == null ? stack.getMaxStackSize() : 0);
                int moved = Math.min(left, Math.max(0, room));
                if (moved == 0) continue;
                if (here == null) inventory.setItem(slot, copy(stack, moved));
                else here.setAmount(here.getAmount() + moved);
                left -= moved;
                if (left == 0) break;
            }
        }
        return left;
    }

    private void drag(Player player, List<String> t) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = cursor(player);
        if (cursor == null) throw new IllegalArgumentException("Nothing on the cursor to drag");
        List<Integer> raws = Arrays.stream(arg(t, 2).split(",")).map(Integer::parseInt).toList();
        boolean right = t.size() > 3 && t.get(3).equalsIgnoreCase("right");
        int each = right ? 1 : cursor.getAmount() / raws.size();
        if (each == 0) throw new IllegalArgumentException("Too few items on the cursor for " + raws.size() + " slots");
        Map<Integer, ItemStack> placed = new LinkedHashMap<>();
        int used = 0;
        for (int raw : raws) {
            Inventory inventory = view.getInventory(raw);
            if (inventory == null) throw new IllegalArgumentException("The view has no raw slot " + raw);
            ItemStack here = inventory.getItem(view.convertSlot(raw));
            if (here != null && !here.isSimilar(cursor)) continue;
            int base = here == null ? 0 : here.getAmount();
            int added = Math.min(each, cursor.getMaxStackSize() - base);
            if (added <= 0) continue;
            placed.put(raw, copy(cursor, base + added));
            used += added;
        }
        ItemStack newCursor = copy(cursor, cursor.getAmount() - used);
        if (call(new InventoryDragEvent(view, cursor.clone())) || player.getOpenInventory() != view) return;
        placed.forEach((raw, stack) -> view.getInventory(raw).setItem(view.convertSlot(raw), stack));
        player.setItemOnCursor(newCursor);
    }

    private void craft(Player player, List<String> t) {
        InventoryView view = player.getOpenInventory();
        if (!(view.getTopInventory() instanceof CraftingInventory grid)) throw new IllegalArgumentException(player.getName() + " has no crafting grid open");
        ItemStack result = new ItemStack(material(arg(t, 2)), t.size() > 3 && t.get(3).matches("\\d+") ? number(t, 3) : 1);
        boolean shift = t.stream().anyMatch(w -> w.equalsIgnoreCase("shift"));
        ItemStack[] matrix = grid.getMatrix();
        int operations = shift ? Arrays.stream(matrix).filter(i -> i != null).mapToInt(ItemStack::getAmount).min().orElse(0) : 1;
        if (Arrays.stream(matrix).allMatch(i -> i == null)) throw new IllegalArgumentException("The crafting grid is empty");
        ItemStack cursor = cursor(player);
        if (!shift && cursor != null && (!cursor.isSimilar(result) || cursor.getAmount() + result.getAmount() > result.getMaxStackSize())) {
            throw new IllegalArgumentException("The cursor cannot take the result");
        }
        grid.setItem(0, result);
        InventoryAction action = shift ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL;
        boolean cancelled = call(new CraftItemEvent(result::clone, view, action, player.getItemOnCursor()));
        grid.setItem(0, null);
        if (cancelled) return;
        for (int i = 0; i < matrix.length; i++) {
            if (matrix[i] == null) continue;
            matrix[i].setAmount(matrix[i].getAmount() - operations);
            Material remainder = matrix[i].getType().getCraftingRemainingItem();
            if (remainder == null) continue;
            if (grid.getItem(i + 1) == null) grid.setItem(i + 1, new ItemStack(remainder, operations));
            else for (ItemStack left : player.getInventory().addItem(new ItemStack(remainder, operations)).values()) drop(player, left);
        }
        ItemStack made = copy(result, result.getAmount() * operations);
        if (!shift) player.setItemOnCursor(copy(made, made.getAmount() + (cursor == null ? 0 : cursor.getAmount())));
        else for (ItemStack left : player.getInventory().addItem(made).values()) drop(player, left);
    }

    private void hopper(List<String> t) {
        World world = world(t, 1);
        Inventory source = container(world, t, 2).getInventory();
        Inventory destination = container(world, t, 5).getInventory();
        int wanted = t.size() > 8 ? number(t, 8) : 1;
        ItemStack stack = Arrays.stream(source.getContents()).filter(i -> i != null).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("The source is empty"));
        ItemStack moving = copy(stack, Math.min(wanted, stack.getAmount()));
        if (call(new InventoryMoveItemEvent(source, destination))) return;
        int left = fill(destination, IntStream.range(0, destination.getSize()).toArray(), moving);
        stack.setAmount(stack.getAmount() - (moving.getAmount() - left));
    }

    private void swap(Player player) {
        if (call(new PlayerSwapHandItemsEvent(player))) return;
        PlayerInventory inventory = player.getInventory();
        ItemStack main = inventory.getItem(inventory.getHeldItemSlot());
        ItemStack off = inventory.getItem(40);
        inventory.setItem(inventory.getHeldItemSlot(), off == null ? null : off.clone());
        inventory.setItem(40, main == null ? null : main.clone());
    }

    private void pickup(Player player, ItemStack stack) {
        Item ground = player.getWorld().dropItemNaturally(player.getLocation(), stack);
        int room = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack here = player.getInventory().getItem(slot);
            room += here == null ? stack.getMaxStackSize() : here.isSimilar(stack) ? Math.max(0, stack.getMaxStackSize() - here.getAmount()) : 0;
        }
        int taken = Math.min(room, stack.getAmount());
        if (taken == 0 || call(new EntityPickupItemEvent(player, ground, stack.getAmount() - taken))) return;
        player.getInventory().addItem(copy(ground.getItemStack(), taken));
        if (taken == stack.getAmount()) player.getWorld().removeEntity(ground);
        else ground.getItemStack().setAmount(stack.getAmount() - taken);
    }

    private void put(List<String> t) {
        Target target = target(t, 1);
        int at = target.end;
        int slot = -1;
        if (target.kind != Kind.CURSOR) slot = number(t, at++);
        ItemStack stack;
        if (arg(t, at).equalsIgnoreCase("like")) {
            Target from = target(t, at + 1);
            stack = from.kind == Kind.CURSOR ? cursor(from.player) : from.item(number(t, from.end));
            if (stack != null) stack = stack.clone();
        } else {
            stack = item(t, at);
        }
        target.set(slot, stack);
    }

    private void show(List<String> t) {
        Target target = target(t, 1);
        String label = "[" + String.join(" ", t.subList(1, target.end)) + "] ";
        List<String> lines = new ArrayList<>();
        switch (target.kind) {
            case CURSOR -> {
                ItemStack cursor = cursor(target.player);
                lines.add(cursor == null ? "empty" : describe(cursor));
            }
            case GROUND -> {
                for (Entity entity : target.world.getEntities()) {
                    if (entity instanceof Item item) {
                        Location at = item.getLocation();
                        lines.add(at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " " + describe(item.getItemStack()));
                    }
                }
            }
            case VIEW -> {
                InventoryView view = target.player.getOpenInventory();
                server.print(label + view.getTopInventory().getType() + " \"" + view.getTitle() + "\"");
                for (int raw = 0; raw < view.countSlots(); raw++) {
                    ItemStack item = target.item(raw);
                    if (item != null) lines.add(raw + " " + describe(item));
                }
            }
            default -> {
                for (int slot = 0; slot < target.inventory.getSize(); slot++) {
                    ItemStack item = target.inventory.getItem(slot);
                    if (item != null) lines.add(slot + " " + describe(item));
                }
            }
        }
        if (lines.isEmpty() && target.kind != Kind.VIEW) lines.add("empty");
        for (String line : lines) server.print(label + line);
    }

    private enum Kind { INV, ENDER, CURSOR, VIEW, BLOCK, GROUND }

    /** A place named by words from index first on; end is the index after them. */
    private record Target(Kind kind, Player player, Inventory inventory, World world, int end) {
        ItemStack item(int slot) {
            if (kind == Kind.VIEW) {
                InventoryView view = player.getOpenInventory();
                Inventory holder = view.getInventory(slot);
                if (holder == null) throw new IllegalArgumentException("The view has no raw slot " + slot);
                return holder.getItem(view.convertSlot(slot));
            }
            return inventory.getItem(slot);
        }

        void set(int slot, ItemStack stack) {
            switch (kind) {
                case CURSOR -> player.setItemOnCursor(stack);
                case VIEW -> {
                    InventoryView view = player.getOpenInventory();
                    if (view.getInventory(slot) == null) throw new IllegalArgumentException("The view has no raw slot " + slot);
                    view.getInventory(slot).setItem(view.convertSlot(slot), stack);
                }
                case GROUND -> throw new IllegalArgumentException("Use pickup or mine for ground items");
                default -> {
                    if (slot < 0 || slot >= inventory.getSize()) throw new IllegalArgumentException("No slot " + slot);
                    inventory.setItem(slot, stack);
                }
            }
        }
    }

    private Target target(List<String> t, int first) {
        String kind = arg(t, first).toLowerCase(Locale.ROOT);
        return switch (kind) {
            case "inv", "ender" -> {
                Player player = server.knownPlayer(arg(t, first + 1));
                if (player == null) throw new IllegalArgumentException(t.get(first + 1) + " has never joined");
                yield new Target(kind.equals("inv") ? Kind.INV : Kind.ENDER, player,
                        kind.equals("inv") ? player.getInventory() : player.getEnderChest(), null, first + 2);
            }
            case "cursor", "view" -> new Target(kind.equals("cursor") ? Kind.CURSOR : Kind.VIEW, online(t, first + 1), null, null, first + 2);
            case "block" -> new Target(Kind.BLOCK, null, container(world(t, first + 1), t, first + 2).getInventory(), null, first + 5);
            case "ground" -> new Target(Kind.GROUND, null, null, world(t, first + 1), first + 2);
            default -> throw new IllegalArgumentException("Unknown place " + kind + " (inv, ender, cursor, view, block, ground)");
        };
    }

    // Items

    private static ItemStack item(List<String> t, int first) {
        Material material = material(arg(t, first));
        int at = first + 1;
        int amount = at < t.size() && t.get(at).matches("\\d+") ? Integer.parseInt(t.get(at++)) : 1;
        ItemStack stack = new ItemStack(material, amount);
        if (material.isAir()) return null;
        ItemMeta meta = stack.getItemMeta();
        for (String option : t.subList(at, t.size())) {
            int eq = option.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("Expected name=, lore=, tag=, int= or bundle=: " + option);
            String value = option.substring(eq + 1);
            switch (option.substring(0, eq)) {
                case "name" -> meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', value));
                case "lore" -> meta.setLore(Arrays.stream(value.split("\\|", -1)).map(l -> ChatColor.translateAlternateColorCodes('&', l)).toList());
                case "tag", "int" -> {
                    int split = value.indexOf('=');
                    if (split < 0) throw new IllegalArgumentException("Expected <ns:key>=<value>: " + option);
                    String name = value.substring(0, split);
                    NamespacedKey key = name.contains(":") ? new NamespacedKey(name.substring(0, name.indexOf(':')), name.substring(name.indexOf(':') + 1))
                            : new NamespacedKey("minecraft", name);
                    if (option.startsWith("int")) meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, Integer.parseInt(value.substring(split + 1)));
                    else meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value.substring(split + 1));
                }
                case "bundle" -> {
                    if (!(meta instanceof BundleMeta bundle)) throw new IllegalArgumentException("Only a bundle holds items");
                    bundle.setItems(Arrays.stream(value.split(",")).map(e -> e.split(":"))
                            .map(e -> new ItemStack(material(e[0]), e.length > 1 ? Integer.parseInt(e[1]) : 1)).toList());
                }
                default -> throw new IllegalArgumentException("Unknown item option " + option);
            }
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /** The inverse of item(): "diamond 5 name="Gem" lore="a|b" tag=ns:key=text int=ns:key=1". */
    private static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getType().getKey().getKey()).append(' ').append(stack.getAmount());
        if (!stack.hasItemMeta()) return text.toString();
        ItemMeta meta = stack.getItemMeta();
        if (meta.hasDisplayName()) text.append(" name=\"").append(meta.getDisplayName()).append('"');
        if (meta.hasLore()) text.append(" lore=\"").append(String.join("|", meta.getLore())).append('"');
        meta.getPersistentDataContainer().entries().forEach((key, value) -> {
            String entry = key + "=" + value;
            text.append(value instanceof Integer ? " int=" : " tag=").append(entry.contains(" ") ? "\"" + entry + "\"" : entry);
        });
        if (meta instanceof BundleMeta bundle && bundle.hasItems()) {
            text.append(" bundle=").append(String.join(",", bundle.getItems().stream()
                    .map(i -> i.getType().getKey().getKey() + ":" + i.getAmount()).toList()));
        }
        return text.toString();
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Unknown material " + name);
        return material;
    }

    private static ItemStack copy(ItemStack stack, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    private static ItemStack cursor(Player player) {
        ItemStack cursor = player.getItemOnCursor();
        return cursor.getType().isAir() ? null : cursor;
    }

    private static void drop(Player player, ItemStack stack) {
        if (stack != null) player.getWorld().dropItemNaturally(player.getLocation(), stack);
    }

    // Words

    /** Fires the event; true when a handler cancelled it. */
    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return event instanceof Cancellable cancellable && cancellable.isCancelled();
    }

    private Player online(List<String> t, int index) {
        Player player = server.getPlayerExact(arg(t, index));
        if (player == null) throw new IllegalArgumentException(t.get(index) + " is not online");
        return player;
    }

    private World world(List<String> t, int index) {
        World world = server.getWorld(arg(t, index));
        if (world == null) throw new IllegalArgumentException("No world " + t.get(index));
        return world;
    }

    private static Container container(World world, List<String> t, int first) {
        if (world.getBlockState(number(t, first), number(t, first + 1), number(t, first + 2)) instanceof Container container) return container;
        throw new IllegalArgumentException("No container at " + String.join(" ", t.subList(first, first + 3)));
    }

    private static String arg(List<String> t, int index) {
        if (index >= t.size()) throw new IllegalArgumentException("Missing word " + (index + 1) + " in: " + String.join(" ", t));
        return t.get(index);
    }

    private static int number(List<String> t, int index) {
        try {
            return Integer.parseInt(arg(t, index));
        } catch (NumberFormatException bad) {
            throw new IllegalArgumentException("Expected a whole number, not " + t.get(index));
        }
    }

    private static double decimal(List<String> t, int index) {
        try {
            return Double.parseDouble(arg(t, index));
        } catch (NumberFormatException bad) {
            throw new IllegalArgumentException("Expected a number, not " + t.get(index));
        }
    }

    private static Map<String, String> options(List<String> t, int first) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String word : t.subList(Math.min(first, t.size()), t.size())) {
            int eq = word.indexOf('=');
            if (eq > 0) options.put(word.substring(0, eq).toLowerCase(Locale.ROOT), word.substring(eq + 1));
        }
        return options;
    }

    /** The text after the first n words, as typed. */
    private static String rest(String line, int n) {
        int i = 0;
        for (int word = 0; word < n; word++) {
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
            while (i < line.length() && !Character.isWhitespace(line.charAt(i))) i++;
        }
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
        return line.substring(i);
    }

    private static List<String> tokens(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }
}
