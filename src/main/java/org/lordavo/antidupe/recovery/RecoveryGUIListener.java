/*
 * Builds the chest-style screens an admin uses to review recorded anti-dupe incidents and drives
 * the navigation between them. The screens are a paged player list, one player's incident list, an
 * incident's confiscated items with restore actions, a chunk-audit findings view and a
 * command-history view. Each screen gets its own private InventoryHolder subclass that records the
 * page, the list or incident id it shows, and the selected profile. onClick uses the holder type
 * to pick the matching handler. Handlers never edit an open inventory: paging, refresh, back and
 * restore all build and open a new screen, and most screens re-query RecoveryService when they
 * open. Every click and drag while one of these screens is on top is cancelled, so items cannot be
 * moved in or out.
 */
package org.lordavo.antidupe.recovery;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.locale.LocaleManager;

public final class RecoveryGUIListener implements Listener {
    /**
     * Every 54-slot screen uses the top five rows (slots 0–44) for content and the sixth row
     * (45–53) for controls, so a page holds 45 entries.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * Player-list controls: 45 is the bottom-left slot, 49 the bottom-centre and 53 the
     * bottom-right.
     */
    private static final int PREVIOUS_SLOT = 45;
    private static final int REFRESH_SLOT = 49;
    private static final int NEXT_SLOT = 53;

    /**
     * Incident-list controls reuse slot numbers from other screens. This works because a raw slot
     * is only ever compared against the constants of the screen whose holder is on top.
     */
    private static final int INCIDENT_PREVIOUS_SLOT = 45;
    private static final int INCIDENT_BACK_SLOT = 48;
    private static final int INCIDENT_REFRESH_SLOT = 49;
    private static final int INCIDENT_CLOSE_SLOT = 50;
    private static final int INCIDENT_NEXT_SLOT = 53;

    /**
     * The item screen fills every bottom-row slot except 49. Item and audit paging share 45 and 53
     * with the other screens.
     */
    private static final int ITEM_PREVIOUS_SLOT = 45;
    private static final int ITEM_BACK_SLOT = 46;
    private static final int CONTEXT_SLOT = 47;
    private static final int RESTORE_SLOT = 48;
    private static final int CLOSE_SLOT = 50;
    private static final int CHUNK_AUDIT_SLOT = 51;
    private static final int COMMAND_HISTORY_SLOT = 52;
    private static final int ITEM_NEXT_SLOT = 53;

    /**
     * In the audit screen the summary button at 49 also acts as refresh.
     */
    private static final int AUDIT_PREVIOUS_SLOT = 45;
    private static final int AUDIT_BACK_SLOT = 48;
    private static final int AUDIT_SUMMARY_SLOT = 49;
    private static final int AUDIT_CLOSE_SLOT = 50;
    private static final int AUDIT_NEXT_SLOT = 53;

    /**
     * The command-history screen has only 27 slots (three rows). Its three controls sit in the
     * middle of the last row (slots 18–26), under up to ten command entries in slots 0–9.
     */
    private static final int HISTORY_BACK_SLOT = 21;
    private static final int HISTORY_SUMMARY_SLOT = 22;
    private static final int HISTORY_CLOSE_SLOT = 23;

    /**
     * Instants carry no zone, so withZone is needed before this pattern can print date and time
     * fields. It renders them in the server JVM's default zone. Locale.ROOT keeps the text
     * independent of the host locale.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.ROOT)
            .withZone(ZoneId.systemDefault());

    private final AntiDupePlugin plugin;
    /**
     * Source of all player, incident, entry and audit data, and the service that performs
     * restores.
     */
    private final RecoveryService recovery;
    private final LocaleManager locales;

    public RecoveryGUIListener(
            AntiDupePlugin plugin,
            RecoveryService recovery,
            LocaleManager locales
    ) {
        this.plugin = plugin;
        this.recovery = recovery;
        this.locales = locales;
    }

    /**
     * With a null or blank filter this shows every player. Otherwise it keeps only players whose
     * name or UUID equals the trimmed filter, ignoring case; it is an exact match, not a substring
     * search. The screen always starts on page 0 and still opens when nothing matches, showing the
     * empty marker instead.
     */
    public void openPlayerList(
            Player admin,
            String filter
    ) {
        List<RecoveryService.RecoveryPlayer> players = recovery.players();

        if (filter != null && !filter.isBlank()) {
            String needle = filter.trim();

            // Because && binds tighter than ||, this reads as (name present and equal) or (UUID
            // present and equal). The null checks keep a missing name or UUID from throwing.
            players = players.stream()
                    .filter(player -> player.name() != null
                            && player.name().equalsIgnoreCase(needle)
                            || player.uuid() != null
                            && player.uuid().equalsIgnoreCase(needle))
                    .toList();
        }

        openPlayerList(admin, players, 0);
    }

    /**
     * The raw input goes to recovery.profile unchanged. When that returns null the admin only gets
     * a chat message and no screen opens. Otherwise the profile's incident list opens at page 0.
     */
    public void openProfile(
            Player admin,
            String playerInput
    ) {
        RecoveryService.RecoveryPlayer profile =
                recovery.profile(playerInput);

        if (profile == null) {
            admin.sendMessage(ChatColor.RED
                    + "No investigation profile was found for "
                    + safe(playerInput)
                    + ".");

            return;
        }

        openIncidentList(admin, profile, 0);
    }

    /**
     * The requested page is clamped into range, which lets callers ask for page - 1 or page + 1
     * without checking bounds. For example, 100 players give maxPage = 99 / 45 = 2. A request for
     * page 5 becomes 2 and a request for -1 becomes 0. An empty list gives (0 - 1) / 45 = 0,
     * because Java integer division truncates toward zero.
     */
    private void openPlayerList(
            Player admin,
            List<RecoveryService.RecoveryPlayer> players,
            int page
    ) {
        int maxPage = Math.max(0, (players.size() - 1) / PAGE_SIZE);
        page = Math.max(0, Math.min(page, maxPage));

        // The holder must exist before createInventory so the inventory is tied to it. onClick and
        // onDrag recognise the screen only through that holder's type.
        PlayerListHolder holder =
                new PlayerListHolder(page, players);

        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                Component.text("Anti-Dupe Recovery")
        );

        // Back-fills the holder so getInventory returns this inventory. Until this assignment it
        // returns null.
        holder.inventory = inventory;

        // Maps the page to a slice of the list. Page 2 of 100 players gives start 90 and end 100,
        // so players 90–99 land in slots 0–9 and the rest of the grid stays empty.
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, players.size());

        for (int i = start; i < end; i++) {
            inventory.setItem(
                    i - start,
                    playerHead(players.get(i))
            );
        }

        // Arrows only appear where a neighbouring page exists. The click handler still checks,
        // because a click on an empty control slot still reaches it.
        if (page > 0) {
            inventory.setItem(
                    PREVIOUS_SLOT,
                    button(
                            Material.ARROW,
                            ChatColor.YELLOW + "Previous Page"
                    )
            );
        }

        // Shows the size of the whole (possibly filtered) list, not just the players on this page.
        inventory.setItem(
                REFRESH_SLOT,
                button(
                        Material.COMPASS,
                        ChatColor.AQUA + "Refresh",
                        ChatColor.GRAY
                                + "Players with incidents: "
                                + players.size()
                )
        );

        if (page < maxPage) {
            inventory.setItem(
                    NEXT_SLOT,
                    button(
                            Material.ARROW,
                            ChatColor.YELLOW + "Next Page"
                    )
            );
        }

        // Slot 22 is the centre of the 45-slot content area: third row, fifth column.
        if (players.isEmpty()) {
            inventory.setItem(
                    22,
                    button(
                            Material.BARRIER,
                            ChatColor.RED + "No Duping Incidents",
                            ChatColor.GRAY
                                    + "No isolated anti-dupe incidents have been recorded."
                    )
            );
        }

        // Opening a new inventory replaces whatever screen the admin had open, which is how every
        // navigation step in this listener works.
        admin.openInventory(inventory);
    }

    /**
     * Builds the head icon for one player, with counts of incidents where the player was the
     * subject and where they only appeared nearby. The head takes the player's skin only when
     * someone with exactly that name is online; otherwise it keeps the default head texture.
     */
    private ItemStack playerHead(
            RecoveryService.RecoveryPlayer player
    ) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);

        // This cast holds because Bukkit gives PLAYER_HEAD stacks a SkullMeta.
        SkullMeta meta = (SkullMeta) head.getItemMeta();

        meta.setDisplayName(
                ChatColor.WHITE
                        + safe(player.name())
        );

        List<String> lore = new ArrayList<>();

        lore.add(ChatColor.GRAY
                + "UUID: "
                + safe(player.uuid()));

        lore.add(ChatColor.GRAY
                + "Incidents as subject: "
                + player.incidentCount());

        lore.add(ChatColor.GRAY
                + "Nearby appearances: "
                + player.nearbyIncidentCount());

        lore.add(ChatColor.DARK_GRAY
                + "Nearby presence is context only.");

        lore.add("");

        lore.add(ChatColor.YELLOW
                + "Click to view incidents");

        meta.setLore(lore);

        Player online =
                Bukkit.getPlayerExact(player.name());

        if (online != null) {
            meta.setOwningPlayer(online);
        }

        head.setItemMeta(meta);

        return head;
    }

    /**
     * Re-queries the incidents linked to this UUID on every open, so refresh and back navigation
     * show current data. The fetched list is copied into the holder, and handleIncidentListClick
     * maps clicked slots to entries of that copy.
     */
    private void openIncidentList(
            Player admin,
            RecoveryService.RecoveryPlayer player,
            int page
    ) {
        List<RecoveryService.Incident> incidents =
                recovery.relatedIncidents(player.uuid());

        int maxPage =
                Math.max(0, (incidents.size() - 1) / PAGE_SIZE);

        page = Math.max(0, Math.min(page, maxPage));

        IncidentListHolder holder =
                new IncidentListHolder(player, page, incidents);

        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                Component.text(
                        "Profile - "
                                + safe(player.name())
                )
        );

        holder.inventory = inventory;

        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, incidents.size());

        // The profile UUID is passed along so each chest can show whether this player was the
        // subject or only nearby.
        for (int i = start; i < end; i++) {
            inventory.setItem(
                    i - start,
                    incidentChest(
                            incidents.get(i),
                            player.uuid()
                    )
            );
        }

        if (page > 0) {
            inventory.setItem(
                    INCIDENT_PREVIOUS_SLOT,
                    button(
                            Material.ARROW,
                            ChatColor.YELLOW + "Previous Page"
                    )
            );
        }

        inventory.setItem(
                INCIDENT_BACK_SLOT,
                button(
                        Material.PLAYER_HEAD,
                        ChatColor.WHITE + "Back to Players",
                        ChatColor.GRAY + safe(player.name()),
                        ChatColor.DARK_GRAY + safe(player.uuid())
                )
        );

        // The related-incident count comes from the list just fetched. The subject and nearby
        // counts come from the RecoveryPlayer object passed in, which refresh reuses from the
        // holder instead of fetching again.
        inventory.setItem(
                INCIDENT_REFRESH_SLOT,
                button(
                        Material.COMPASS,
                        ChatColor.AQUA + "Refresh",
                        ChatColor.GRAY
                                + "Related incidents: "
                                + incidents.size(),
                        ChatColor.GRAY
                                + "Subject: "
                                + player.incidentCount(),
                        ChatColor.GRAY
                                + "Nearby: "
                                + player.nearbyIncidentCount()
                )
        );

        inventory.setItem(
                INCIDENT_CLOSE_SLOT,
                button(
                        Material.BARRIER,
                        ChatColor.RED + "Close"
                )
        );

        if (page < maxPage) {
            inventory.setItem(
                    INCIDENT_NEXT_SLOT,
                    button(
                            Material.ARROW,
                            ChatColor.YELLOW + "Next Page"
                    )
            );
        }

        // Same centre-slot placeholder as the player list.
        if (incidents.isEmpty()) {
            inventory.setItem(
                    22,
                    button(
                            Material.BARRIER,
                            ChatColor.RED + "No Incidents",
                            ChatColor.GRAY
                                    + "No isolated incidents remain for this player."
                    )
            );
        }

        admin.openInventory(inventory);
    }

    /**
     * Summarises one incident in its chest icon's lore. The nearby list is capped at three names.
     * With five nearby players the lore shows three names with one-decimal distances, then "- +2
     * more".
     */
    private ItemStack incidentChest(
            RecoveryService.Incident incident,
            String profileUuid
    ) {
        ItemStack chest =
                new ItemStack(Material.CHEST);

        ItemMeta meta = chest.getItemMeta();

        meta.setDisplayName(
                ChatColor.GOLD
                        + "Incident #"
                        + incident.id()
        );

        List<String> lore = new ArrayList<>();

        lore.add(ChatColor.WHITE
                + "Player: "
                + ChatColor.GRAY
                + safe(incident.playerName()));

        lore.add(ChatColor.GRAY
                + "UUID: "
                + safe(incident.playerUuid()));

        // Marked Subject or Nearby relative to the profile being viewed, not the incident's own
        // player.
        lore.add(ChatColor.GRAY
                + "Profile role: "
                + profileRole(incident, profileUuid));

        lore.add(ChatColor.GRAY
                + "Date: "
                + formatDate(incident.createdAt()));

        lore.add(ChatColor.GRAY
                + "Location: "
                + formatLocation(incident.location()));

        lore.add(ChatColor.GRAY
                + "Nearby players: "
                + incident.nearbyPlayers().size());

        // stream().limit(3) avoids indexing past the end when fewer than three players were
        // recorded.
        for (
                RecoveryService.NearbyPlayer nearby
                : incident.nearbyPlayers().stream().limit(3).toList()
        ) {
            lore.add(ChatColor.DARK_GRAY
                    + "- "
                    + safe(nearby.name())
                    + " ("
                    + oneDecimal(nearby.distance())
                    + "m)");
        }

        if (incident.nearbyPlayers().size() > 3) {
            lore.add(ChatColor.DARK_GRAY
                    + "- +"
                    + (incident.nearbyPlayers().size() - 3)
                    + " more");
        }

        lore.add(ChatColor.GRAY
                + "Reason: "
                + safe(incident.reason()));

        lore.add(ChatColor.GRAY
                + "Confiscated entries: "
                + incident.entryCount());

        lore.add(ChatColor.GRAY
                + "Total items: "
                + incident.totalItems());

        // Shows restored entries out of total entries, e.g. 2/5.
        lore.add(ChatColor.GRAY
                + "Restored: "
                + incident.restoredEntries()
                + "/"
                + incident.entryCount());

        // The audit line is left out entirely when no chunk audit was recorded for the incident.
        if (incident.chunkAudit() != null) {
            lore.add(ChatColor.GRAY
                    + "Chunk audit: "
                    + auditStatus(incident.chunkAudit()));
        }

        lore.add(ChatColor.GRAY
                + "Commands recorded: "
                + incident.commandHistory().size());

        lore.add("");

        lore.add(ChatColor.YELLOW
                + "Click to open incident chest");

        meta.setLore(lore);

        chest.setItemMeta(meta);

        return chest;
    }

    /**
     * Lists the incident's confiscated entries fetched fresh by id, decorating each with recovery
     * lore. The holder keeps only the incident id, page and profile, so the click handler must
     * re-fetch entries to map a slot back to an entry.
     */
    private void openIncidentItems(
            Player admin,
            RecoveryService.Incident incident,
            int page,
            RecoveryService.RecoveryPlayer profile
    ) {
        List<RecoveryService.RecoveryEntry> entries =
                recovery.entriesForIncident(incident.id());

        int maxPage = Math.max(
                0,
                (entries.size() - 1) / PAGE_SIZE
        );

        page = Math.max(0, Math.min(page, maxPage));

        IncidentItemsHolder holder =
                new IncidentItemsHolder(
                        incident.id(),
                        page,
                        profile
                );

        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                Component.text(
                        "Incident #"
                                + incident.id()
                                + " - "
                                + safe(incident.playerName())
                )
        );

        holder.inventory = inventory;

        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, entries.size());

        for (int i = start; i < end; i++) {
            RecoveryService.RecoveryEntry entry =
                    entries.get(i);

            // The stored stack is cloned so the lore added below never changes the recorded item.
            // Entries without an item are shown as a barrier so slot positions still line up with
            // entry indexes.
            ItemStack item = entry.item() == null
                    ? new ItemStack(Material.BARRIER)
                    : entry.item().clone();

            // Bukkit returns null meta for types that cannot carry it, such as AIR. Those stacks
            // are placed without the recovery lore.
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                // Copies any lore the item already had and appends the recovery details below a
                // blank line, so the admin still sees the original lore.
                List<String> lore = meta.hasLore()
                        && meta.getLore() != null
                        ? new ArrayList<>(meta.getLore())
                        : new ArrayList<>();

                lore.add("");

                lore.add(ChatColor.DARK_GRAY
                        + "Recovery ID: "
                        + entry.id());

                lore.add(ChatColor.DARK_GRAY
                        + "Reason: "
                        + safe(entry.reason()));

                // Restored entries show who restored them and when, and have no click prompt. The
                // click handler ignores them.
                if (entry.restored()) {
                    lore.add(ChatColor.GREEN
                            + "Restored");

                    lore.add(ChatColor.DARK_GRAY
                            + "Restored at: "
                            + formatDate(entry.restoredAt()));

                    lore.add(ChatColor.DARK_GRAY
                            + "Restored by: "
                            + safe(entry.restoredBy()));
                } else {
                    lore.add(ChatColor.YELLOW
                            + "Click to restore this item");
                }

                meta.setLore(lore);
                item.setItemMeta(meta);
            }

            inventory.setItem(i - start, item);
        }

        if (page > 0) {
            inventory.setItem(
                    ITEM_PREVIOUS_SLOT,
                    button(
                            Material.ARROW,
                            ChatColor.YELLOW + "Previous Page"
                    )
            );
        }

        if (page < maxPage) {
            inventory.setItem(
                    ITEM_NEXT_SLOT,
                    button(
                            Material.ARROW,
                            ChatColor.YELLOW + "Next Page"
                    )
            );
        }

        inventory.setItem(
                CONTEXT_SLOT,
                investigationContext(incident, profile)
        );

        inventory.setItem(
                CHUNK_AUDIT_SLOT,
                chunkAuditButton(incident.chunkAudit())
        );

        inventory.setItem(
                COMMAND_HISTORY_SLOT,
                commandHistoryButton(incident)
        );

        // The unrecovered count is queried separately and only decides how the restore button
        // looks. A click on that slot always calls restoreAllForIncident, and the service's
        // "nothing-to-restore" answer covers the empty case.
        int unrecovered =
                recovery.unrecoveredForIncident(
                        incident.id()
                ).size();

        if (unrecovered > 0) {
            inventory.setItem(
                    RESTORE_SLOT,
                    button(
                            Material.EMERALD_BLOCK,
                            ChatColor.GREEN + "Restore All",
                            ChatColor.GRAY
                                    + "Restore all "
                                    + unrecovered
                                    + " unrecovered entries."
                    )
            );
        } else {
            inventory.setItem(
                    RESTORE_SLOT,
                    button(
                            Material.GRAY_DYE,
                            ChatColor.GRAY + "Already Restored",
                            ChatColor.DARK_GRAY
                                    + "Nothing remains to restore."
                    )
            );
        }

        // Goes back to the profile's incident list, naming the profile that was being browsed,
        // which may differ from the incident's subject.
        inventory.setItem(
                ITEM_BACK_SLOT,
                button(
                        Material.ARROW,
                        ChatColor.YELLOW + "Back",
                        ChatColor.GRAY
                                + "Back to "
                                + safe(profile.name())
                                + "'s profile"
                )
        );

        inventory.setItem(
                CLOSE_SLOT,
                button(
                        Material.BARRIER,
                        ChatColor.RED + "Close"
                )
        );

        admin.openInventory(inventory);
    }

    /**
     * Builds the audit preview button. A null audit still yields a clickable button that says
     * nothing was recorded, so the audit screen can always be opened.
     */
    private ItemStack chunkAuditButton(
            RecoveryService.ChunkAudit audit
    ) {
        ItemStack item =
                new ItemStack(Material.HOPPER);

        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(
                ChatColor.GOLD
                        + "Chunk Audit"
        );

        List<String> lore = new ArrayList<>();

        // The audit covers the incident's chunk and its eight neighbours, nine chunks in total.
        // The chunk count line compares scanned against requested.
        lore.add(ChatColor.GRAY
                + "3x3 area: incident chunk + 8 neighbors");

        if (audit == null) {
            lore.add(ChatColor.DARK_GRAY
                    + "Not recorded for this incident.");
        } else {
            lore.add(ChatColor.GRAY
                    + "Status: "
                    + auditStatus(audit));

            lore.add(ChatColor.GRAY
                    + "Chunks: "
                    + audit.scannedChunks()
                    + "/"
                    + audit.requestedChunks());

            lore.add(ChatColor.RED
                    + "Redstone/mechanisms: "
                    + audit.redstoneBlocks());

            lore.add(ChatColor.GOLD
                    + "Storage blocks: "
                    + audit.storageBlocks());

            lore.add(ChatColor.GRAY
                    + "Detailed findings: "
                    + audit.findings().size());

            if (
                    audit.skippedUnloadedChunks() > 0
            ) {
                lore.add(ChatColor.YELLOW
                        + "Unloaded chunks skipped: "
                        + audit.skippedUnloadedChunks());
            }
        }

        lore.add("");

        lore.add(ChatColor.YELLOW
                + "Click to inspect the chunk audit");

        meta.setLore(lore);

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Shows one page of detailed audit findings plus a summary button. The findings come from the
     * incident object passed in, so a refresh only shows new data if the caller re-fetched the
     * incident, as handleChunkAuditClick does through findIncident. A missing audit is treated as
     * an empty findings list.
     */
    private void openChunkAudit(
            Player admin,
            RecoveryService.Incident incident,
            int page,
            RecoveryService.RecoveryPlayer profile
    ) {
        RecoveryService.ChunkAudit audit =
                incident.chunkAudit();

        List<RecoveryService.ChunkAuditFinding> findings =
                audit == null
                        ? List.of()
                        : audit.findings();

        int maxPage =
                Math.max(
                        0,
                        (findings.size() - 1) / PAGE_SIZE
                );

        page = Math.max(
                0,
                Math.min(page, maxPage)
        );

        ChunkAuditHolder holder =
                new ChunkAuditHolder(
                        incident.id(),
                        page,
                        profile
                );

        Inventory inventory =
                Bukkit.createInventory(
                        holder,
                        54,
                        Component.text(
                                "Chunk Audit - Incident #"
                                        + incident.id()
                        )
                );

        holder.inventory = inventory;

        int start = page * PAGE_SIZE;
        int end = Math.min(
                start + PAGE_SIZE,
                findings.size()
        );

        for (int i = start; i < end; i++) {
            inventory.setItem(
                    i - start,
                    chunkAuditFinding(
                            findings.get(i)
                    )
            );
        }

        // With no findings, the placeholder covers three cases. With no audit: a barrier saying
        // capture was missing or disabled. While the status is COLLECTING: a clock titled "Audit
        // In Progress". For any other status: a barrier pointing to the summary totals.
        if (findings.isEmpty()) {
            Material material =
                    audit != null
                            && "COLLECTING".equals(
                            audit.status()
                    )
                            ? Material.CLOCK
                            : Material.BARRIER;

            String title =
                    audit != null
                            && "COLLECTING".equals(
                            audit.status()
                    )
                            ? ChatColor.YELLOW
                            + "Audit In Progress"
                            : ChatColor.GRAY
                            + "No Detailed Findings";

            inventory.setItem(
                    22,
                    button(
                            material,
                            title,
                            audit == null
                                    ? ChatColor.DARK_GRAY
                                    + "This predates chunk-audit capture or it was disabled."
                                    : ChatColor.DARK_GRAY
                                    + "Use the summary below for the recorded totals."
                    )
            );
        }

        if (page > 0) {
            inventory.setItem(
                    AUDIT_PREVIOUS_SLOT,
                    button(
                            Material.ARROW,
                            ChatColor.YELLOW
                                    + "Previous Page"
                    )
            );
        }

        if (page < maxPage) {
            inventory.setItem(
                    AUDIT_NEXT_SLOT,
                    button(
                            Material.ARROW,
                            ChatColor.YELLOW
                                    + "Next Page"
                    )
            );
        }

        inventory.setItem(
                AUDIT_BACK_SLOT,
                button(
                        Material.ARROW,
                        ChatColor.YELLOW
                                + "Back",
                        ChatColor.GRAY
                                + "Back to incident #"
                                + incident.id()
                )
        );

        // The summary item also acts as refresh. handleChunkAuditClick reopens this screen at the
        // same page when it is clicked.
        inventory.setItem(
                AUDIT_SUMMARY_SLOT,
                chunkAuditSummary(audit)
        );

        inventory.setItem(
                AUDIT_CLOSE_SLOT,
                button(
                        Material.BARRIER,
                        ChatColor.RED
                                + "Close"
                )
        );

        admin.openInventory(inventory);
    }

    /**
     * Uses the finding's recorded material as its icon when Bukkit recognises the name and the
     * material has an item form. Otherwise it falls back to a chest for categories containing
     * "STORAGE" and redstone for everything else.
     */
    private ItemStack chunkAuditFinding(
            RecoveryService.ChunkAuditFinding finding
    ) {
        Material material =
                Material.matchMaterial(
                        safe(finding.material())
                );

        // isItem() is checked because some block materials have no item form and cannot be placed
        // in an inventory slot.
        if (
                material == null
                        || !material.isItem()
        ) {
            material =
                    finding.category() != null
                            && finding.category()
                            .contains("STORAGE")
                            ? Material.CHEST
                            : Material.REDSTONE;
        }

        ItemStack item =
                new ItemStack(material);

        ItemMeta meta = item.getItemMeta();

        // The title is built from the raw recorded name rather than the chosen icon, so a fallback
        // icon still shows the real block name.
        meta.setDisplayName(
                ChatColor.WHITE
                        + prettyMaterial(
                        finding.material()
                )
        );

        meta.setLore(List.of(
                ChatColor.GRAY
                        + "Category: "
                        + safe(finding.category()),

                ChatColor.GRAY
                        + "Block: "
                        + finding.x()
                        + ", "
                        + finding.y()
                        + ", "
                        + finding.z(),

                ChatColor.DARK_GRAY
                        + "Chunk: "
                        + finding.chunkX()
                        + ", "
                        + finding.chunkZ()
        ));

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Builds the audit totals lore: world, centre chunk, scan progress, skipped and failed chunk
     * counts (each only when above zero), the redstone and storage totals, the eight most frequent
     * materials, a note when the detailed list was capped, and the completion time.
     */
    private ItemStack chunkAuditSummary(
            RecoveryService.ChunkAudit audit
    ) {
        ItemStack item =
                new ItemStack(Material.COMPASS);

        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(
                ChatColor.AQUA
                        + "Audit Summary / Refresh"
        );

        List<String> lore = new ArrayList<>();

        if (audit == null) {
            lore.add(ChatColor.GRAY
                    + "No chunk audit was recorded.");
        } else {
            lore.add(ChatColor.GRAY
                    + "Status: "
                    + auditStatus(audit));

            lore.add(ChatColor.GRAY
                    + "World: "
                    + safe(audit.worldName()));

            lore.add(ChatColor.GRAY
                    + "Center chunk: "
                    + audit.centerChunkX()
                    + ", "
                    + audit.centerChunkZ());

            lore.add(ChatColor.GRAY
                    + "Scanned: "
                    + audit.scannedChunks()
                    + "/"
                    + audit.requestedChunks());

            if (
                    audit.skippedUnloadedChunks()
                            > 0
            ) {
                lore.add(ChatColor.YELLOW
                        + "Skipped unloaded: "
                        + audit.skippedUnloadedChunks());
            }

            if (
                    audit.failedChunks() > 0
            ) {
                lore.add(ChatColor.RED
                        + "Failed chunks: "
                        + audit.failedChunks());
            }

            lore.add(ChatColor.RED
                    + "Redstone/mechanisms: "
                    + audit.redstoneBlocks());

            lore.add(ChatColor.GOLD
                    + "Storage blocks: "
                    + audit.storageBlocks());

            lore.add(ChatColor.GRAY
                    + "Detailed findings: "
                    + audit.findings().size());

            // Sorts material counts from highest to lowest and keeps the top eight. The sort is
            // stable, so ties keep the map's iteration order.
            audit.materialCounts()
                    .entrySet()
                    .stream()
                    .sorted(
                            Map.Entry.comparingByValue(
                                    Comparator
                                            .reverseOrder()
                            )
                    )
                    .limit(8)
                    .forEach(entry ->
                            lore.add(
                                    ChatColor.DARK_GRAY
                                            + "- "
                                            + prettyMaterial(
                                            entry.getKey()
                                    )
                                            + ": "
                                            + entry.getValue()
                            )
                    );

            // When truncated, the findings pages hold fewer entries than the totals count. The
            // totals above remain complete.
            if (audit.truncated()) {
                lore.add(ChatColor.YELLOW
                        + "Detailed list capped; totals are complete.");
            }

            if (
                    audit.completedAt()
                            != null
            ) {
                lore.add(ChatColor.DARK_GRAY
                        + "Completed: "
                        + formatDate(
                        audit.completedAt()
                ));
            }
        }

        lore.add("");

        lore.add(ChatColor.YELLOW
                + "Click to refresh this audit");

        meta.setLore(lore);

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Turns a status code into coloured text. The five known codes get fixed labels; any other
     * non-null code is shown as-is in grey, and a missing audit or status reads "Not recorded".
     */
    private String auditStatus(
            RecoveryService.ChunkAudit audit
    ) {
        if (
                audit == null
                        || audit.status() == null
        ) {
            return ChatColor.GRAY
                    + "Not recorded";
        }

        return switch (audit.status()) {
            case "COMPLETE" ->
                    ChatColor.GREEN
                            + "Complete";

            case "COLLECTING" ->
                    ChatColor.YELLOW
                            + "Collecting";

            case "PARTIAL" ->
                    ChatColor.GOLD
                            + "Partial";

            case "INTERRUPTED" ->
                    ChatColor.RED
                            + "Interrupted";

            case "WORLD_UNAVAILABLE" ->
                    ChatColor.RED
                            + "World unavailable";

            default ->
                    ChatColor.GRAY
                            + audit.status();
        };
    }

    /**
     * Turns an enum-style name into title case. "OAK_WALL_SIGN" becomes "Oak Wall Sign". Empty
     * pieces from doubled or edge underscores are skipped, so "A__B" becomes "A B". Null or blank
     * input gives "Unknown".
     */
    private String prettyMaterial(
            String material
    ) {
        if (
                material == null
                        || material.isBlank()
        ) {
            return "Unknown";
        }

        // Locale.ROOT keeps case conversion independent of the host locale.
        String[] words =
                material.toLowerCase(
                        Locale.ROOT
                ).split("_");

        StringBuilder result =
                new StringBuilder();

        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }

            if (!result.isEmpty()) {
                result.append(' ');
            }

            result.append(
                    Character.toUpperCase(
                            word.charAt(0)
                    )
            );

            result.append(
                    word.substring(1)
            );
        }

        return result.toString();
    }

    /**
     * Builds the history preview button. A null history is treated as empty. The first element of
     * the list is labelled as the newest command.
     */
    private ItemStack commandHistoryButton(
            RecoveryService.Incident incident
    ) {
        List<CommandHistoryEntry> commands =
                incident.commandHistory() == null
                        ? List.of()
                        : incident.commandHistory();

        ItemStack item =
                new ItemStack(
                        Material.COMMAND_BLOCK
                );

        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(
                ChatColor.LIGHT_PURPLE
                        + "Command History"
        );

        List<String> lore = new ArrayList<>();

        lore.add(ChatColor.GRAY
                + "Last commands before this incident");

        lore.add(ChatColor.GRAY
                + "Commands recorded: "
                + commands.size());

        if (commands.isEmpty()) {
            lore.add(ChatColor.DARK_GRAY
                    + "No command history was available.");
        } else {
            // Cut to 45 characters so one long command does not stretch the tooltip.
            lore.add(ChatColor.DARK_GRAY
                    + "Newest: "
                    + abbreviate(
                    commands.getFirst()
                            .command(),
                    45
            ));
        }

        lore.add("");

        lore.add(ChatColor.YELLOW
                + "Click to review command history");

        meta.setLore(lore);

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Opens the 27-slot history screen. At most the first ten commands are shown, in slots 0–9.
     * This screen has no paging, so any later entries are not displayed here.
     */
    private void openCommandHistory(
            Player admin,
            RecoveryService.Incident incident,
            RecoveryService.RecoveryPlayer profile
    ) {
        List<CommandHistoryEntry> commands =
                incident.commandHistory() == null
                        ? List.of()
                        : incident.commandHistory();

        CommandHistoryHolder holder =
                new CommandHistoryHolder(
                        incident.id(),
                        profile
                );

        Inventory inventory =
                Bukkit.createInventory(
                        holder,
                        27,
                        Component.text(
                                "Command History - Incident #"
                                        + incident.id()
                        )
                );

        holder.inventory = inventory;

        for (
                int i = 0;
                i < Math.min(
                10,
                commands.size()
        );
                i++
        ) {
            inventory.setItem(
                    i,
                    commandHistoryEntry(
                            commands.get(i),
                            i
                    )
            );
        }

        // Slot 13 is the centre of the three-row screen.
        if (commands.isEmpty()) {
            inventory.setItem(
                    13,
                    button(
                            Material.GRAY_DYE,
                            ChatColor.GRAY
                                    + "No Commands Recorded",
                            ChatColor.DARK_GRAY
                                    + "Older incidents and commands issued before",
                            ChatColor.DARK_GRAY
                                    + "this server session may have no history."
                    )
            );
        }

        inventory.setItem(
                HISTORY_BACK_SLOT,
                button(
                        Material.ARROW,
                        ChatColor.YELLOW
                                + "Back",
                        ChatColor.GRAY
                                + "Back to incident #"
                                + incident.id()
                )
        );

        // The summary sits between the Back and Close buttons in the bottom row.
        inventory.setItem(
                HISTORY_SUMMARY_SLOT,
                commandHistorySummary(
                        incident,
                        commands
                )
        );

        inventory.setItem(
                HISTORY_CLOSE_SLOT,
                button(
                        Material.BARRIER,
                        ChatColor.RED
                                + "Close"
                )
        );

        admin.openInventory(inventory);
    }

    /**
     * Builds one command entry. The display number is index + 1, and only index 0 gets the "(Most
     * Recent)" tag. The command text is wrapped at 42 characters per lore line.
     */
    private ItemStack commandHistoryEntry(
            CommandHistoryEntry entry,
            int index
    ) {
        ItemStack item =
                new ItemStack(
                        Material.WRITABLE_BOOK
                );

        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(
                ChatColor.WHITE
                        + "Command #"
                        + (index + 1)
                        + (
                        index == 0
                                ? ChatColor.GOLD
                                + " (Most Recent)"
                                : ""
                )
        );

        List<String> lore = new ArrayList<>();

        lore.add(ChatColor.GRAY
                + "Time: "
                + formatDate(
                entry.executedAt()
        ));

        // Shows whether the recorded command event was cancelled or allowed.
        lore.add(ChatColor.GRAY
                + "Event result: "
                + (
                entry.cancelled()
                        ? ChatColor.RED
                        + "Cancelled"
                        : ChatColor.GREEN
                        + "Allowed"
        ));

        lore.add("");

        lore.add(ChatColor.GRAY
                + "Command:");

        for (
                String line
                : wrapText(
                entry.command(),
                42
        )
        ) {
            lore.add(
                    ChatColor.WHITE
                            + line
            );
        }

        // The redaction note depends only on the entry's own flag; the text itself is shown as
        // stored.
        if (entry.redacted()) {
            lore.add("");

            lore.add(ChatColor.YELLOW
                    + "Sensitive arguments were redacted.");
        }

        meta.setLore(lore);

        item.setItemMeta(meta);

        return item;
    }

    private ItemStack commandHistorySummary(
            RecoveryService.Incident incident,
            List<CommandHistoryEntry> commands
    ) {
        ItemStack item =
                new ItemStack(
                        Material.CLOCK
                );

        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(
                ChatColor.AQUA
                        + "Command History Summary"
        );

        meta.setLore(List.of(
                ChatColor.GRAY
                        + "Incident: #"
                        + incident.id(),

                ChatColor.GRAY
                        + "Incident time: "
                        + formatDate(
                        incident.createdAt()
                ),

                ChatColor.GRAY
                        + "Captured commands: "
                        + commands.size(),

                ChatColor.DARK_GRAY
                        + "Displayed newest first.",

                ChatColor.DARK_GRAY
                        + "Captured on this backend before detection.",

                ChatColor.YELLOW
                        + "Authentication arguments are redacted."
        ));

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Wraps text into lines of at most maximumLineLength characters, breaking at the last space at
     * or before that limit. With a limit of 10, "abc defghijklm" splits at index 3 into "abc" and
     * "defghijklm". With no usable space, the text is cut hard: "abcdefghijklmno" becomes
     * "abcdefghij" and "klmno".
     */
    private List<String> wrapText(
            String value,
            int maximumLineLength
    ) {
        String remaining = safe(value);

        List<String> lines = new ArrayList<>();

        while (
                remaining.length()
                        > maximumLineLength
        ) {
            int split =
                    remaining.lastIndexOf(
                            ' ',
                            maximumLineLength
                    );

            // A split of -1 means no space was found. A split of 0 means the only space is at the
            // start, which would make an empty line and never shrink the text. Either way the text
            // is cut at the limit.
            if (split <= 0) {
                split = maximumLineLength;
            }

            lines.add(
                    remaining.substring(
                            0,
                            split
                    )
            );

            // stripLeading drops the space left at the split, so the next line does not start with
            // a blank.
            remaining =
                    remaining.substring(split)
                            .stripLeading();
        }

        if (!remaining.isEmpty()) {
            lines.add(remaining);
        }

        return lines.isEmpty()
                ? List.of("unknown")
                : List.copyOf(lines);
    }

    /**
     * Keeps maximumLength - 1 characters and adds a one-character ellipsis, so the result is
     * exactly maximumLength long. A 60-character command with a limit of 45 becomes its first 44
     * characters plus "…". The Math.max guard keeps a limit of 0 from producing a negative end
     * index.
     */
    private String abbreviate(
            String value,
            int maximumLength
    ) {
        String safeValue = safe(value);

        if (
                safeValue.length()
                        <= maximumLength
        ) {
            return safeValue;
        }

        return safeValue.substring(
                0,
                Math.max(
                        0,
                        maximumLength - 1
                )
        ) + "…";
    }

    /**
     * Builds the context item for the selected incident. Unlike the incident chest, it lists every
     * recorded nearby player with distance and, when known, game mode, so its lore grows with the
     * number of players.
     */
    private ItemStack investigationContext(
            RecoveryService.Incident incident,
            RecoveryService.RecoveryPlayer profile
    ) {
        ItemStack context =
                new ItemStack(Material.SPYGLASS);

        ItemMeta meta = context.getItemMeta();

        meta.setDisplayName(
                ChatColor.AQUA
                        + "Investigation Context"
        );

        List<String> lore = new ArrayList<>();

        lore.add(ChatColor.WHITE
                + "Subject: "
                + ChatColor.GRAY
                + safe(incident.playerName()));

        lore.add(ChatColor.GRAY
                + "Selected profile: "
                + safe(profile.name()));

        lore.add(ChatColor.GRAY
                + "Role: "
                + profileRole(
                incident,
                profile.uuid()
        ));

        lore.add(ChatColor.GRAY
                + "Server/location: "
                + formatLocation(
                incident.location()
        ));

        lore.add(ChatColor.GRAY
                + "Nearby players: "
                + incident.nearbyPlayers().size());

        if (
                incident.nearbyPlayers().isEmpty()
        ) {
            lore.add(ChatColor.DARK_GRAY
                    + "None recorded within the configured radius.");
        } else {
            for (
                    RecoveryService.NearbyPlayer nearby
                    : incident.nearbyPlayers()
            ) {
                // A missing game mode adds nothing, rather than printing a separator with no
                // value.
                String gameMode =
                        nearby.gameMode() == null
                                ? ""
                                : " · "
                                + nearby.gameMode();

                lore.add(
                        ChatColor.DARK_GRAY
                                + "- "
                                + safe(nearby.name())
                                + " · "
                                + oneDecimal(nearby.distance())
                                + "m"
                                + gameMode
                );
            }
        }

        lore.add("");

        lore.add(ChatColor.YELLOW
                + "Presence is investigation context, not proof.");

        meta.setLore(lore);

        context.setItemMeta(meta);

        return context;
    }

    /**
     * Creates a named icon. Lore is set only when lines are passed. List.of rejects null elements,
     * so every lore argument must be non-null.
     */
    private ItemStack button(
            Material material,
            String name,
            String... loreLines
    ) {
        ItemStack item =
                new ItemStack(material);

        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(name);

        if (loreLines.length > 0) {
            meta.setLore(
                    List.of(loreLines)
            );
        }

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Reformats a timestamp stored as an ISO-8601 instant string, the form Instant.parse accepts,
     * into DATE_FORMAT. Null, blank and "unknown" values give "unknown". Text that fails to parse
     * is returned unchanged, not dropped.
     */
    private String formatDate(
            String timestamp
    ) {
        if (
                timestamp == null
                        || timestamp.isBlank()
                        || timestamp.equalsIgnoreCase("unknown")
        ) {
            return "unknown";
        }

        try {
            return DATE_FORMAT.format(
                    Instant.parse(timestamp)
            );
        } catch (Exception ignored) {
            return timestamp;
        }
    }

    /**
     * Formats a location as server/world followed by rounded coordinates. Math.round rounds halves
     * up, so 10.5 becomes 11 and -10.5 becomes -10.
     */
    private String formatLocation(
            RecoveryService.IncidentLocation location
    ) {
        if (location == null) {
            return "not recorded";
        }

        return safe(location.serverId())
                + "/"
                + safe(location.worldName())
                + " "
                + Math.round(location.x())
                + ", "
                + Math.round(location.y())
                + ", "
                + Math.round(location.z());
    }

    /**
     * There are only two outcomes: any profile that isSubject does not match is labelled Nearby.
     */
    private String profileRole(
            RecoveryService.Incident incident,
            String profileUuid
    ) {
        return RecoveryService.isSubject(
                incident,
                profileUuid
        )
                ? ChatColor.RED + "Subject"
                : ChatColor.GOLD + "Nearby";
    }

    /**
     * Locale.ROOT forces a dot as the decimal mark. 3.14159 becomes "3.1".
     */
    private String oneDecimal(
            double value
    ) {
        return String.format(
                Locale.ROOT,
                "%.1f",
                value
        );
    }

    /**
     * Null and blank strings show as "unknown". Every displayed name, UUID and reason passes
     * through this.
     */
    private String safe(
            String value
    ) {
        return value == null || value.isBlank()
                ? "unknown"
                : value;
    }

    /**
     * Routes clicks on the five recovery screens to their handlers and ignores every other
     * inventory.
     */
    @EventHandler
    public void onClick(
            InventoryClickEvent event
    ) {
        Inventory top = event.getView().getTopInventory();

        if (
                !(top.getHolder() instanceof PlayerListHolder)
                        && !(top.getHolder() instanceof IncidentListHolder)
                        && !(top.getHolder() instanceof IncidentItemsHolder)
                        && !(top.getHolder() instanceof ChunkAuditHolder)
                        && !(top.getHolder() instanceof CommandHistoryHolder)
        ) {
            return;
        }

        // The cancel happens before any other check, so clicks in the admin's own lower inventory
        // are also cancelled while a recovery screen is open. That includes shift-clicks, which
        // would otherwise move items into the top inventory.
        event.setCancelled(true);

        if (
                !(event.getWhoClicked()
                        instanceof Player admin)
        ) {
            return;
        }

        // Only clicks inside the top screen are acted on. For those, the raw slot equals the top
        // inventory's slot index, which the handlers compare against the slot constants.
        if (
                event.getClickedInventory() != top
        ) {
            return;
        }

        if (
                top.getHolder()
                        instanceof PlayerListHolder holder
        ) {
            handlePlayerListClick(
                    admin,
                    holder,
                    event.getRawSlot()
            );
        } else if (
                top.getHolder()
                        instanceof IncidentListHolder holder
        ) {
            handleIncidentListClick(
                    admin,
                    holder,
                    event.getRawSlot()
            );
        } else if (
                top.getHolder()
                        instanceof IncidentItemsHolder holder
        ) {
            handleIncidentItemsClick(
                    admin,
                    holder,
                    event.getRawSlot()
            );
        } else if (
                top.getHolder()
                        instanceof ChunkAuditHolder holder
        ) {
            handleChunkAuditClick(
                    admin,
                    holder,
                    event.getRawSlot()
            );
        } else if (
                top.getHolder()
                        instanceof CommandHistoryHolder holder
        ) {
            handleCommandHistoryClick(
                    admin,
                    holder,
                    event.getRawSlot()
            );
        }
    }

    /**
     * A drag can place items into several slots without any click event, so drags touching these
     * screens are cancelled as well.
     */
    @EventHandler
    public void onDrag(
            InventoryDragEvent event
    ) {
        Inventory top =
                event.getView().getTopInventory();

        if (
                top.getHolder()
                        instanceof PlayerListHolder
                        || top.getHolder()
                        instanceof IncidentListHolder
                        || top.getHolder()
                        instanceof IncidentItemsHolder
                        || top.getHolder()
                        instanceof ChunkAuditHolder
                        || top.getHolder()
                        instanceof CommandHistoryHolder
        ) {
            event.setCancelled(true);
        }
    }

    /**
     * Handles the player list. Next is not bounds-checked here: on the last page, openPlayerList
     * clamps the page and simply reopens the same one. Refresh and all other paging keep using the
     * list stored in the holder, except Refresh, which reloads the full unfiltered list from page
     * 0.
     */
    private void handlePlayerListClick(
            Player admin,
            PlayerListHolder holder,
            int slot
    ) {
        if (
                slot == PREVIOUS_SLOT
                        && holder.page > 0
        ) {
            openPlayerList(
                    admin,
                    holder.players,
                    holder.page - 1
            );

            return;
        }

        if (slot == NEXT_SLOT) {
            openPlayerList(
                    admin,
                    holder.players,
                    holder.page + 1
            );

            return;
        }

        if (slot == REFRESH_SLOT) {
            openPlayerList(
                    admin,
                    null
            );

            return;
        }

        // Control-row slots that matched nothing above, and the negative raw slots some click
        // types report, end here.
        if (
                slot < 0
                        || slot >= PAGE_SIZE
        ) {
            return;
        }

        // Maps a slot back to a list index. Page 1, slot 3 gives 1 * 45 + 3 = 48.
        int index =
                holder.page * PAGE_SIZE + slot;

        // An empty slot on the last page maps past the end of the list and is ignored.
        if (
                index < 0
                        || index >= holder.players.size()
        ) {
            return;
        }

        openIncidentList(
                admin,
                holder.players.get(index),
                0
        );
    }

    /**
     * Handles the incident list. Paging and refresh reuse the profile stored in the holder, and
     * openIncidentList re-fetches that profile's incidents. The index check uses the holder's
     * copy, which matches what was drawn.
     */
    private void handleIncidentListClick(
            Player admin,
            IncidentListHolder holder,
            int slot
    ) {
        if (
                slot == INCIDENT_PREVIOUS_SLOT
                        && holder.page > 0
        ) {
            openIncidentList(
                    admin,
                    holder.player,
                    holder.page - 1
            );

            return;
        }

        if (
                slot == INCIDENT_NEXT_SLOT
        ) {
            openIncidentList(
                    admin,
                    holder.player,
                    holder.page + 1
            );

            return;
        }

        // Back always returns to the full unfiltered player list at page 0, not to any earlier
        // filtered view or page.
        if (
                slot == INCIDENT_BACK_SLOT
        ) {
            openPlayerList(
                    admin,
                    null
            );

            return;
        }

        if (
                slot == INCIDENT_REFRESH_SLOT
        ) {
            openIncidentList(
                    admin,
                    holder.player,
                    holder.page
            );

            return;
        }

        if (
                slot == INCIDENT_CLOSE_SLOT
        ) {
            admin.closeInventory();

            return;
        }

        if (
                slot < 0
                        || slot >= PAGE_SIZE
        ) {
            return;
        }

        int index =
                holder.page * PAGE_SIZE + slot;

        if (
                index < 0
                        || index >= holder.incidents.size()
        ) {
            return;
        }

        // The chosen incident's item screen always opens at page 0, carrying the profile along so
        // Back can return to it.
        openIncidentItems(
                admin,
                holder.incidents.get(index),
                0,
                holder.player
        );
    }

    /**
     * Handles the item screen. The incident is looked up again by id first, so every action works
     * on current data, and the screen closes with a message once the incident is gone.
     */
    private void handleIncidentItemsClick(
            Player admin,
            IncidentItemsHolder holder,
            int slot
    ) {
        RecoveryService.Incident incident =
                findIncident(holder.incidentId);

        if (incident == null) {
            admin.sendMessage(
                    ChatColor.RED
                            + "That incident no longer exists."
            );

            admin.closeInventory();

            return;
        }

        if (
                slot == ITEM_PREVIOUS_SLOT
                        && holder.page > 0
        ) {
            openIncidentItems(
                    admin,
                    incident,
                    holder.page - 1,
                    holder.player
            );

            return;
        }

        if (
                slot == ITEM_NEXT_SLOT
        ) {
            // Unlike the other screens, Next checks the page bound here and does nothing on the
            // last page. It counts the entries fresh, because the holder stores no list.
            int count =
                    recovery.entriesForIncident(
                            holder.incidentId
                    ).size();

            int maxPage = Math.max(
                    0,
                    (count - 1) / PAGE_SIZE
            );

            if (holder.page < maxPage) {
                openIncidentItems(
                        admin,
                        incident,
                        holder.page + 1,
                        holder.player
                );
            }

            return;
        }

        if (slot == ITEM_BACK_SLOT) {
            openIncidentList(admin, holder.player, 0);
            return;
        }

        if (
                slot == RESTORE_SLOT
        ) {
            // Asks the service to restore every unrecovered entry of the incident, recording the
            // admin's name as the restorer. On success, result.message() is inserted after "to" as
            // the receiver description.
            RecoveryService.RestoreAllResult result =
                    recovery.restoreAllForIncident(
                            holder.incidentId,
                            admin.getName()
                    );

            if (result.success()) {
                admin.sendMessage(
                        ChatColor.GREEN
                                + "Restored "
                                + result.restoredEntries()
                                + " confiscated entr"
                                + (
                                result.restoredEntries() == 1
                                        ? "y"
                                        : "ies"
                        )
                                + " from incident #"
                                + holder.incidentId
                                + " to "
                                + result.message()
                                + "."
                );
            } else {
                // Known failure codes map to friendly text. Any other code is shown raw after
                // "Recovery failed:".
                String message = switch (result.message()) {
                    case "player-offline" ->
                            ChatColor.RED
                                    + "That player is offline. They must be online to receive the restored items.";

                    case "nothing-to-restore" ->
                            ChatColor.YELLOW
                                    + "There are no unrecovered items in this incident.";

                    default ->
                            ChatColor.RED
                                    + "Recovery failed: "
                                    + result.message();
                };

                admin.sendMessage(message);
            }

            // The screen is reopened on the same page after success or failure, so the lore and
            // the restore button reflect the new state.
            openIncidentItems(
                    admin,
                    findIncident(
                            holder.incidentId
                    ),
                    holder.page,
                    holder.player
            );

            return;
        }

        if (
                slot == CHUNK_AUDIT_SLOT
        ) {
            openChunkAudit(
                    admin,
                    incident,
                    0,
                    holder.player
            );

            return;
        }

        if (
                slot == COMMAND_HISTORY_SLOT
        ) {
            openCommandHistory(
                    admin,
                    incident,
                    holder.player
            );

            return;
        }

        if (slot == CLOSE_SLOT) {
            admin.closeInventory();

            return;
        }

        // Everything left is a content-slot click that should restore a single entry.
        if (
                slot < 0
                        || slot >= PAGE_SIZE
        ) {
            return;
        }

        // Entries are fetched again at click time. If the list changed since the screen was drawn,
        // the slot maps into the current list, not the one shown.
        List<RecoveryService.RecoveryEntry> entries =
                recovery.entriesForIncident(
                        holder.incidentId
                );

        int index =
                holder.page * PAGE_SIZE + slot;

        if (
                index < 0
                        || index >= entries.size()
        ) {
            return;
        }

        RecoveryService.RecoveryEntry entry =
                entries.get(index);

        // Clicks on entries that are already restored do nothing and show no message.
        if (entry.restored()) {
            return;
        }

        RecoveryService.RestoreResult result =
                recovery.restore(
                        entry.id(),
                        null,
                        admin.getName()
                );

        // On success the screen is rebuilt so the entry shows its restored lore. On failure only a
        // chat message is sent and the screen stays as it was.
        if (result.success()) {
            admin.sendMessage(
                    ChatColor.GREEN
                            + "Restored "
                            + itemDescription(
                            entry.item()
                    )
                            + " to "
                            + result.message()
                            + "."
            );

            openIncidentItems(
                    admin,
                    findIncident(
                            holder.incidentId
                    ),
                    holder.page,
                    holder.player
            );
        } else {
            String message = switch (result.message()) {
                case "player-offline" ->
                        ChatColor.RED
                                + "That player is offline. They must be online to receive the restored item.";

                case "already-restored" ->
                        ChatColor.YELLOW
                                + "That item has already been restored.";

                case "not-found" ->
                        ChatColor.RED
                                + "That recovery entry no longer exists.";

                default ->
                        ChatColor.RED
                                + "Recovery failed: "
                                + result.message();
            };

            admin.sendMessage(message);
        }
    }

    /**
     * Handles the audit screen. The incident is fetched again by id, so paging and the summary
     * refresh both read its current audit.
     */
    private void handleChunkAuditClick(
            Player admin,
            ChunkAuditHolder holder,
            int slot
    ) {
        RecoveryService.Incident incident =
                findIncident(
                        holder.incidentId
                );

        if (incident == null) {
            admin.sendMessage(
                    ChatColor.RED
                            + "That incident no longer exists."
            );

            admin.closeInventory();
            return;
        }

        if (
                slot == AUDIT_PREVIOUS_SLOT
                        && holder.page > 0
        ) {
            openChunkAudit(
                    admin,
                    incident,
                    holder.page - 1,
                    holder.player
            );

            return;
        }

        if (
                slot == AUDIT_NEXT_SLOT
        ) {
            // With no audit the count is 0, which gives maxPage 0, so Next does nothing.
            int count =
                    incident.chunkAudit() == null
                            ? 0
                            : incident.chunkAudit()
                            .findings()
                            .size();

            int maxPage = Math.max(
                    0,
                    (count - 1) / PAGE_SIZE
            );

            if (holder.page < maxPage) {
                openChunkAudit(
                        admin,
                        incident,
                        holder.page + 1,
                        holder.player
                );
            }

            return;
        }

        // Back returns to the incident's item screen at page 0, not the item page the admin came
        // from.
        if (
                slot == AUDIT_BACK_SLOT
        ) {
            openIncidentItems(
                    admin,
                    incident,
                    0,
                    holder.player
            );

            return;
        }

        if (
                slot == AUDIT_SUMMARY_SLOT
        ) {
            openChunkAudit(
                    admin,
                    incident,
                    holder.page,
                    holder.player
            );

            return;
        }

        if (
                slot == AUDIT_CLOSE_SLOT
        ) {
            admin.closeInventory();
        }
    }

    /**
     * Handles the history screen. It has no paging, so only Back and Close do anything.
     */
    private void handleCommandHistoryClick(
            Player admin,
            CommandHistoryHolder holder,
            int slot
    ) {
        RecoveryService.Incident incident =
                findIncident(
                        holder.incidentId
                );

        if (incident == null) {
            admin.sendMessage(
                    ChatColor.RED
                            + "That incident no longer exists."
            );

            admin.closeInventory();
            return;
        }

        if (
                slot == HISTORY_BACK_SLOT
        ) {
            openIncidentItems(
                    admin,
                    incident,
                    0,
                    holder.player
            );

            return;
        }

        if (
                slot == HISTORY_CLOSE_SLOT
        ) {
            admin.closeInventory();
        }
    }

    /**
     * Finds an incident by a linear scan over every incident the service returns, taking the first
     * with a matching id. Returns null when none matches, which callers check before using the
     * result.
     */
    private RecoveryService.Incident findIncident(
            long id
    ) {
        return recovery.incidents()
                .stream()
                .filter(
                        incident ->
                                incident.id() == id
                )
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds the text for the single-restore success message: the amount, then the display name if
     * the item has one, else the material enum name, for example "16x DIAMOND". A null item reads
     * "item".
     */
    private String itemDescription(
            ItemStack item
    ) {
        if (item == null) {
            return "item";
        }

        String name =
                item.getType().name();

        if (
                item.hasItemMeta()
                        && item.getItemMeta() != null
                        && item.getItemMeta()
                        .hasDisplayName()
        ) {
            name =
                    item.getItemMeta()
                            .getDisplayName();
        }

        return item.getAmount()
                + "x "
                + name;
    }

    /**
     * The player-list screen state: the page and the exact list that was drawn. Paging reuses this
     * list so page numbers stay consistent with it.
     */
    private static final class PlayerListHolder
            implements
            InventoryHolder {
        private final int page;
        private final List<RecoveryService.RecoveryPlayer> players;
        /**
         * Set right after createInventory, because the inventory can only be created once this
         * holder exists.
         */
        private Inventory inventory;

        private PlayerListHolder(
                int page,
                List<RecoveryService.RecoveryPlayer> players
        ) {
            this.page = page;
            // List.copyOf makes an immutable snapshot and rejects null elements, so later changes
            // to the caller's list cannot shift the slot-to-index mapping.
            this.players = List.copyOf(players);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Incident-list state: the profile, the page and the incidents that were drawn, so a slot can
     * be mapped to an incident without another query.
     */
    private static final class IncidentListHolder
            implements
            InventoryHolder {
        private final RecoveryService.RecoveryPlayer player;
        private final int page;
        private final List<RecoveryService.Incident> incidents;
        private Inventory inventory;

        private IncidentListHolder(
                RecoveryService.RecoveryPlayer player,
                int page,
                List<RecoveryService.Incident> incidents
        ) {
            this.player = player;
            this.page = page;
            this.incidents = List.copyOf(incidents);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Item-screen state keeps only the incident id, not the entries. The click handler re-fetches
     * both the incident and its entries on every click.
     */
    private static final class IncidentItemsHolder
            implements
            InventoryHolder {
        private final long incidentId;
        private final int page;
        private final RecoveryService.RecoveryPlayer player;
        private Inventory inventory;

        private IncidentItemsHolder(
                long incidentId,
                int page,
                RecoveryService.RecoveryPlayer player
        ) {
            this.incidentId = incidentId;
            this.page = page;
            this.player = player;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Audit-screen state, with the same shape as the item-screen holder. It is a separate class so
     * onClick can send clicks to the audit handler by type.
     */
    private static final class ChunkAuditHolder
            implements
            InventoryHolder {
        private final long incidentId;
        private final int page;
        private final RecoveryService.RecoveryPlayer player;
        private Inventory inventory;

        private ChunkAuditHolder(
                long incidentId,
                int page,
                RecoveryService.RecoveryPlayer player
        ) {
            this.incidentId = incidentId;
            this.page = page;
            this.player = player;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * History-screen state has no page, because that screen shows at most ten commands and never
     * pages.
     */
    private static final class CommandHistoryHolder
            implements
            InventoryHolder {
        private final long incidentId;
        private final RecoveryService.RecoveryPlayer player;
        private Inventory inventory;

        private CommandHistoryHolder(
                long incidentId,
                RecoveryService.RecoveryPlayer player
        ) {
            this.incidentId = incidentId;
            this.player = player;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
