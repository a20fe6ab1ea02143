/*
 * Stores incidents, ledger transactions, quarantined Bukkit items, unique-item sightings,
 * inventory snapshots, a global per-fingerprint quantity ledger, cross-server player leases and
 * transfers, exploit matches and virtual storage totals over JDBC, on SQLite, MySQL, MariaDB or
 * PostgreSQL. initialize must run before anything else: it opens the primary connection, brings
 * the schema up to date on it, and only then opens a second maintenance connection. Every
 * synchronized public method works on the primary connection under the object's monitor. The batch
 * canonical-location, quantity reconciliation and bootstrap methods work on the maintenance
 * connection under a separate lock, so long batches do not hold the monitor. Single writes go
 * through execute, which logs and swallows failures, while multi-statement transactional work uses
 * executeStrict so an exception can drive rollback or duplicate detection.
 */
package org.lordavo.antidupe.data;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Datastore for quarantines, incidents, seen UUIDs, rollback snapshots,
 * network leases and exploit matches. Runs on SQLite, MySQL, MariaDB or
 * PostgreSQL.
 */
public final class Database implements AutoCloseable {
    /**
     * Read only when the backend is SQLite, to create the database file's parent directory; the
     * server backends take everything from the JDBC URL.
     */
    private final Path sqlitePath;
    private final Logger logger;

    /**
     * Builds a SQLite store from the absolute file path with empty credentials, so openConnection
     * takes the URL-only DriverManager overload.
     */
    public Database(Path path, Logger logger) {
        this(path, logger, Backend.SQLITE, "jdbc:sqlite:" + path.toAbsolutePath(), "", "");
    }

    /**
     * Null credentials are turned into empty strings so the isBlank check in openConnection never
     * sees null; no connection is opened until initialize.
     */
    public Database(Path sqlitePath, Logger logger, Backend backend, String jdbcUrl, String username, String password) {
        this.sqlitePath = sqlitePath;
        this.logger = logger;
        this.backend = backend;
        this.jdbcUrl = jdbcUrl;
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }

    /**
     * Chooses the DDL dialect (identity and text column types) and the conflict syntax used by the
     * upsert and insert-ignore statements.
     */
    private final Backend backend;

    private final String jdbcUrl;

    private final String username;

    private final String password;

    /**
     * MYSQL and MARIADB are handled identically by every switch in this class.
     */
    public enum Backend { SQLITE, MYSQL, MARIADB, POSTGRESQL }

    /**
     * Guards maintenanceConnection and the batch work done on it, separately from the object
     * monitor that guards the primary connection, so a long reconciliation batch does not block
     * the synchronized methods.
     */
    private final Object maintenanceLock = new Object();

    /**
     * Primary connection, used only while holding the object monitor; null before initialize and
     * after close.
     */
    private Connection connection;
    /**
     * Second connection for batch work; if it was never opened, maintenance() falls back to the
     * primary connection.
     */
    private Connection maintenanceConnection;

    /**
     * Order matters: the SQLite directory must exist before the driver opens the file, and migrate
     * runs on the primary connection before the maintenance connection exists, so every table is
     * present before any batch method can use it.
     */
    public synchronized void initialize() throws Exception {
        if (backend == Backend.SQLITE) {
            // SQLite creates the database file but not missing directories, so the parent
            // directory is created first.
            Files.createDirectories(sqlitePath.getParent());
        }
        connection = openConnection();
        configureConnection(connection);
        // Runs with auto-commit on, so each CREATE TABLE and version update is committed as it
        // happens.
        migrate();
        maintenanceConnection = openConnection();
        configureConnection(maintenanceConnection);
    }

    private Connection openConnection() throws SQLException {
        // A blank username selects the URL-only overload, for drivers such as SQLite that need no
        // credentials or read them from the URL.
        return username.isBlank()
                ? DriverManager.getConnection(jdbcUrl)
                : DriverManager.getConnection(jdbcUrl, username, password);
    }

    /**
     * Every connection starts in auto-commit mode; the transactional methods switch it off for
     * their batch and restore it afterwards, relying on this baseline.
     */
    private void configureConnection(Connection target) throws SQLException {
        target.setAutoCommit(true);
        if (backend != Backend.SQLITE) {
            return;
        }
        try (Statement statement = target.createStatement()) {
            // WAL journaling lets a reader on one connection proceed while the other connection
            // writes, which matters because two connections are open on the same file.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");
            // Waits up to 5000 ms for a lock held by the other connection instead of failing at
            // once with a busy error.
            statement.execute("PRAGMA busy_timeout=5000");
        }
    }

    /**
     * Applies each schema step above the stored version in order and records the new version after
     * each one. For example, a stored version of 3 runs the steps for 4, 5, 6 and 7 and ends with
     * 7 stored; a fresh database starts at 0 and runs all seven.
     */
    private void migrate() throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS antidupe_schema (version INTEGER NOT NULL)");
        }
        // A version of 0 means the version table is empty, that is, a new database.
        int version = schemaVersion();
        if (version == 0) {
            createCoreTables();
            setSchemaVersion(1);
            version = 1;
        }
        if (version < 2) {
            createRollbackTables();
            setSchemaVersion(2);
            version = 2;
        }
        if (version < 3) {
            createNetworkTables();
            setSchemaVersion(3);
            version = 3;
        }
        if (version < 4) {
            createFingerprintTables();
            setSchemaVersion(4);
            version = 4;
        }
        if (version < 5) {
            createVirtualStorageTables();
            setSchemaVersion(5);
            version = 5;
        }
        if (version < 6) {
            createGlobalLedgerTables();
            setSchemaVersion(6);
            version = 6;
        }
        if (version < 7) {
            createAtomicNetworkTables();
            setSchemaVersion(7);
        }
        // Always ensure every table exists, regardless of the stored version.
        createCoreTables();
        createRollbackTables();
        createNetworkTables();
        createFingerprintTables();
        createVirtualStorageTables();
        createGlobalLedgerTables();
        createAtomicNetworkTables();
    }

    /**
     * The version table holds at most one row; with no row the result is 0.
     */
    private int schemaVersion() throws SQLException {
        try (Statement s = connection.createStatement();
                ResultSet rs = s.executeQuery("SELECT version FROM antidupe_schema")) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Deleting before inserting keeps the version table at a single row, so schemaVersion always
     * reads the current value.
     */
    private void setSchemaVersion(int version) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.executeUpdate("DELETE FROM antidupe_schema");
        }
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO antidupe_schema(version) VALUES(?)")) {
            ps.setInt(1, version);
            ps.executeUpdate();
        }
    }

    /**
     * Chooses the auto-incrementing primary key syntax of each backend; insertReturningId reads
     * the generated value back through getGeneratedKeys.
     */
    private String identityColumn() {
        return switch (backend) {
            case SQLITE -> "INTEGER PRIMARY KEY AUTOINCREMENT";
            case MYSQL, MARIADB -> "BIGINT PRIMARY KEY AUTO_INCREMENT";
            case POSTGRESQL -> "BIGSERIAL PRIMARY KEY";
        };
    }

    /**
     * MySQL and MariaDB TEXT is capped at 64 KB, so LONGTEXT is used there for Base64 item and
     * inventory data; SQLite and PostgreSQL TEXT are unbounded.
     */
    private String largeText() {
        return switch (backend) {
            case MYSQL, MARIADB -> "LONGTEXT";
            default -> "TEXT";
        };
    }

    /**
     * Timestamps in every table are stored as VARCHAR(40) ISO-8601 strings from Instant.toString,
     * and flags as INTEGER 0 or 1.
     */
    private void createCoreTables() throws SQLException {
        String id = identityColumn();
        String text = largeText();
        try (Statement s = connection.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS incidents (" +
                    "id " + id + ", created_at VARCHAR(40) NOT NULL, player_uuid VARCHAR(36), " +
                    "player_name VARCHAR(64), reason " + text + " NOT NULL, fingerprint " + text + ", " +
                    "expected INTEGER NOT NULL, observed INTEGER NOT NULL, removed INTEGER NOT NULL, details " + text + ")");
            s.execute("CREATE TABLE IF NOT EXISTS quarantine (" +
                    "id " + id + ", created_at VARCHAR(40) NOT NULL, player_uuid VARCHAR(36), " +
                    "player_name VARCHAR(64), reason " + text + " NOT NULL, item_base64 " + text + " NOT NULL, " +
                    "amount INTEGER NOT NULL, restored INTEGER NOT NULL DEFAULT 0)");
            s.execute("CREATE TABLE IF NOT EXISTS ledger_transactions (" +
                    "id " + id + ", created_at VARCHAR(40) NOT NULL, player_uuid VARCHAR(36), " +
                    "player_name VARCHAR(64), reason " + text + " NOT NULL, fingerprint " + text + " NOT NULL, " +
                    "before_quantity INTEGER NOT NULL, observed_quantity INTEGER NOT NULL, " +
                    "accepted_quantity INTEGER NOT NULL, removed_quantity INTEGER NOT NULL, " +
                    "forced INTEGER NOT NULL DEFAULT 0, details " + text + ")");
            // One row per item UUID; its fingerprint is fixed when the row is first inserted and
            // is never overwritten by the update paths below.
            s.execute("CREATE TABLE IF NOT EXISTS unique_seen (" +
                    "item_uuid VARCHAR(64) PRIMARY KEY, fingerprint " + text + " NOT NULL, " +
                    "last_owner VARCHAR(36), last_location " + text + ", " +
                    "first_seen_at VARCHAR(40) NOT NULL, last_seen_at VARCHAR(40) NOT NULL)");
        }
    }

    private void createRollbackTables() throws SQLException {
        String id = identityColumn();
        String text = largeText();
        try (Statement s = connection.createStatement()) {
            // restored, restored_at and restored_by stay at their defaults until
            // markSnapshotRestored sets them.
            s.execute("CREATE TABLE IF NOT EXISTS inventory_snapshots (" +
                    "id " + id + ", created_at VARCHAR(40) NOT NULL, player_uuid VARCHAR(36) NOT NULL, " +
                    "player_name VARCHAR(64), server_id VARCHAR(100), world_name VARCHAR(255), " +
                    "reason " + text + ", inventory_base64 " + text + " NOT NULL, " +
                    "restored INTEGER NOT NULL DEFAULT 0, restored_at VARCHAR(40), restored_by VARCHAR(64))");
        }
    }

    private void createNetworkTables() throws SQLException {
        String text = largeText();
        try (Statement s = connection.createStatement()) {
            // One row per server id, refreshed by heartbeat.
            s.execute("CREATE TABLE IF NOT EXISTS network_servers (" +
                    "server_id VARCHAR(100) PRIMARY KEY, proxy_type VARCHAR(20), " +
                    "last_heartbeat VARCHAR(40) NOT NULL, details " + text + ")");
            // One lock row per player, replaced by createTransferLock and flagged by
            // releaseTransferLock rather than deleted.
            s.execute("CREATE TABLE IF NOT EXISTS network_transfer_locks (" +
                    "player_uuid VARCHAR(36) PRIMARY KEY, source_server VARCHAR(100), " +
                    "target_server VARCHAR(100), created_at VARCHAR(40) NOT NULL, " +
                    "expires_at VARCHAR(40) NOT NULL, released INTEGER NOT NULL DEFAULT 0)");
        }
    }

    private void createFingerprintTables() throws SQLException {
        String id = identityColumn();
        String text = largeText();
        try (Statement s = connection.createStatement()) {
            // Append-only log written by recordExploitMatch.
            s.execute("CREATE TABLE IF NOT EXISTS exploit_matches (" +
                    "id " + id + ", created_at VARCHAR(40) NOT NULL, player_uuid VARCHAR(36), " +
                    "player_name VARCHAR(64), exploit_id VARCHAR(100) NOT NULL, confidence INTEGER NOT NULL, reason " + text + ", details " + text + ")");
        }
    }

    private void createVirtualStorageTables() throws SQLException {
        String id = identityColumn();
        String text = largeText();
        try (Statement s = connection.createStatement()) {
            // A row here marks a storage key as known even if it has no state rows;
            // hasVirtualStorageState checks only this table.
            s.execute("CREATE TABLE IF NOT EXISTS virtual_storage_registry (" +
                    "storage_key VARCHAR(512) PRIMARY KEY, player_uuid VARCHAR(36), plugin_name VARCHAR(128), " +
                    "inventory_title VARCHAR(255), last_seen_at VARCHAR(40) NOT NULL)");
            // The composite key gives at most one quantity per fingerprint within a storage key.
            s.execute("CREATE TABLE IF NOT EXISTS virtual_storage_state (" +
                    "storage_key VARCHAR(512) NOT NULL, fingerprint VARCHAR(128) NOT NULL, quantity INTEGER NOT NULL, " +
                    "player_uuid VARCHAR(36), plugin_name VARCHAR(128), inventory_title VARCHAR(255), " +
                    "last_seen_at VARCHAR(40) NOT NULL, PRIMARY KEY(storage_key,fingerprint))");
            s.execute("CREATE TABLE IF NOT EXISTS virtual_storage_events (" +
                    "id " + id + ", created_at VARCHAR(40) NOT NULL, storage_key VARCHAR(512) NOT NULL, " +
                    "player_uuid VARCHAR(36), player_name VARCHAR(64), plugin_name VARCHAR(128), inventory_title VARCHAR(255), details " + text + ")");
        }
    }

    private void createGlobalLedgerTables() throws SQLException {
        String id = identityColumn();
        String text = largeText();
        try (Statement s = connection.createStatement()) {
            // One row per fingerprint holding the quantity considered legitimate plus the streak
            // of identical excess observations used by observeGlobalQuantities.
            s.execute("CREATE TABLE IF NOT EXISTS global_quantity_ledger (" +
                    "fingerprint VARCHAR(128) PRIMARY KEY, authorized_quantity BIGINT NOT NULL, " +
                    "last_observed_quantity BIGINT NOT NULL DEFAULT 0, confirmation_count INTEGER NOT NULL DEFAULT 0, " +
                    "first_seen_at VARCHAR(40) NOT NULL, last_updated_at VARCHAR(40) NOT NULL, last_reason " + text + ")");
            // transaction_id is the primary key, so replaying the same transaction id fails with a
            // constraint violation; authorizeGlobalQuantity uses that to apply each authorization
            // once.
            s.execute("CREATE TABLE IF NOT EXISTS global_quantity_events (" +
                    "transaction_id VARCHAR(64) PRIMARY KEY, created_at VARCHAR(40) NOT NULL, " +
                    "player_uuid VARCHAR(36), player_name VARCHAR(64), server_id VARCHAR(100), " +
                    "reason " + text + " NOT NULL, fingerprint VARCHAR(128) NOT NULL, quantity_delta BIGINT NOT NULL, " +
                    "event_type VARCHAR(32) NOT NULL)");
            // Append-only history, written only for observations that exceed the authorized
            // quantity.
            s.execute("CREATE TABLE IF NOT EXISTS global_quantity_observations (" +
                    "id " + id + ", created_at VARCHAR(40) NOT NULL, fingerprint VARCHAR(128) NOT NULL, " +
                    "authorized_quantity BIGINT NOT NULL, observed_quantity BIGINT NOT NULL, " +
                    "confirmation_count INTEGER NOT NULL, reason " + text + ")");
            // Key-value rows; the bootstrap methods use the keys bootstrap-complete and
            // bootstrap-created-at.
            s.execute("CREATE TABLE IF NOT EXISTS global_quantity_metadata (" +
                    "meta_key VARCHAR(64) PRIMARY KEY, meta_value " + text + " NOT NULL)");
        }
    }

    private void createAtomicNetworkTables() throws SQLException {
        String text = largeText();
        try (Statement s = connection.createStatement()) {
            // state moves from PREPARED to CLAIMED and then VERIFIED or REJECTED, or to EXPIRED;
            // claimed_server and arrived_hash are filled in when a server claims the row.
            s.execute("CREATE TABLE IF NOT EXISTS network_transfers (" +
                    "transaction_id VARCHAR(64) PRIMARY KEY, player_uuid VARCHAR(36) NOT NULL, " +
                    "source_server VARCHAR(100) NOT NULL, target_server VARCHAR(100), expected_hash VARCHAR(128) NOT NULL, " +
                    "arrived_hash VARCHAR(128), state VARCHAR(20) NOT NULL, claimed_server VARCHAR(100), " +
                    "created_at VARCHAR(40) NOT NULL, expires_at VARCHAR(40) NOT NULL, updated_at VARCHAR(40) NOT NULL, " +
                    "details " + text + ")");
            // At most one lease row per player; claimPlayerLease decides whether a server may take
            // it over.
            s.execute("CREATE TABLE IF NOT EXISTS network_player_leases (" +
                    "player_uuid VARCHAR(36) PRIMARY KEY, server_id VARCHAR(100) NOT NULL, " +
                    "lease_id VARCHAR(64) NOT NULL, inventory_hash VARCHAR(128), acquired_at VARCHAR(40) NOT NULL, expires_at VARCHAR(40) NOT NULL)");
        }
    }

    /**
     * Single auto-committed insert; failures are only logged, so callers get no signal.
     */
    public synchronized void recordIncident(UUID player, String name, String reason, String fingerprint,
            int expected, int observed, int removed, String details) {
        execute("INSERT INTO incidents(created_at,player_uuid,player_name,reason,fingerprint,expected,observed,removed,details) " +
                        "VALUES(?,?,?,?,?,?,?,?,?)", Instant.now().toString(), uuid(player), name, reason,
                fingerprint, expected, observed, removed, details);
    }

    /**
     * The boolean forced is stored as 1 or 0 to match the INTEGER column.
     */
    public synchronized void recordLedgerTransaction(UUID player, String name, String reason, String fingerprint,
            int beforeQuantity, int observedQuantity, int acceptedQuantity, int removedQuantity,
            boolean forced, String details) {
        execute("INSERT INTO ledger_transactions(created_at,player_uuid,player_name,reason,fingerprint," +
                        "before_quantity,observed_quantity,accepted_quantity,removed_quantity,forced,details) " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?)", Instant.now().toString(), uuid(player), name, reason,
                fingerprint, beforeQuantity, observedQuantity, acceptedQuantity, removedQuantity,
                forced ? 1 : 0, details);
    }

    /**
     * Returns the generated quarantine id, or -1 if the insert failed. If the item cannot be
     * serialized the row is still inserted, without a usable encoded item.
     */
    public synchronized long quarantine(UUID player, String name, String reason, ItemStack item) {
        return insertReturningId("INSERT INTO quarantine(created_at,player_uuid,player_name,reason,item_base64,amount) VALUES(?,?,?,?,?,?)",
                Instant.now().toString(), uuid(player), name, reason, serializeQuiet(item), item.getAmount());
    }

    /**
     * Returns newest-first display lines shaped like "#id name xamount reason", with " [restored]"
     * appended when the restored flag is 1; on a database error whatever rows were read so far are
     * returned.
     */
    public synchronized List<String> recentQuarantine(int limit) {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT id,created_at,player_name,reason,amount,restored FROM quarantine ORDER BY id DESC LIMIT ?")) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add("#" + rs.getLong("id") + " " + rs.getString("player_name") + " x" + rs.getInt("amount") + " " + rs.getString("reason") + (rs.getInt("restored")==1 ? " [restored]" : ""));
            }
        } catch (SQLException e) {
            logger.warning("Failed to list quarantine: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Records a sighting without touching last_location, which stays as previously stored (or null
     * for a new row).
     */
    public synchronized boolean markUniqueSeen(String itemUuid, String fingerprint, UUID owner) {
        return registerOrUpdateUnique(itemUuid, fingerprint, owner, null, false);
    }

    /**
     * Returns false only when the item UUID is already registered under a different fingerprint;
     * in that case nothing is written. Otherwise it inserts a new row or refreshes owner and
     * timestamp, plus location when updateLocation is true. For example, item A first seen with
     * fingerprint F is inserted and returns true; seeing A again with F returns true, while seeing
     * A with G returns false.
     */
    public synchronized boolean registerOrUpdateUnique(String itemUuid, String fingerprint, UUID owner,
            String location, boolean updateLocation) {
        String now = Instant.now().toString();
        try {
            String existingFingerprint = null;
            try (PreparedStatement ps = connection.prepareStatement("SELECT fingerprint FROM unique_seen WHERE item_uuid=?")) {
                ps.setString(1, itemUuid);
                try (ResultSet rs = ps.executeQuery()) { if (rs.next()) existingFingerprint = rs.getString(1); }
            }
            // The stored fingerprint binds the UUID to one item identity, so a differing
            // fingerprint is reported rather than overwritten.
            if (existingFingerprint != null && !existingFingerprint.equals(fingerprint)) {
                return false;
            }
            if (existingFingerprint == null) {
                execute("INSERT INTO unique_seen(item_uuid,fingerprint,last_owner,last_location,first_seen_at,last_seen_at) VALUES(?,?,?,?,?,?)",
                        itemUuid, fingerprint, uuid(owner), location, now, now);
            } else if (updateLocation) {
                execute("UPDATE unique_seen SET last_owner=?,last_location=?,last_seen_at=? WHERE item_uuid=?",
                        uuid(owner), location, now, itemUuid);
            } else {
                execute("UPDATE unique_seen SET last_owner=?,last_seen_at=? WHERE item_uuid=?", uuid(owner), now, itemUuid);
            }
            return true;
        } catch (Exception e) {
            // A database failure is logged and still reported as true, so callers cannot tell it
            // apart from a successful registration.
            logger.warning("Failed to update unique registry: " + e.getMessage());
            return true;
        }
    }

    /**
     * Returns null both when the item is unknown and when the read failed.
     */
    public synchronized String getCanonicalLocation(String itemUuid) {
        CanonicalLocationRecord record = getCanonicalRecord(itemUuid);
        return record == null ? null : record.location();
    }

    /**
     * ownerUuid comes back as the stored string, not parsed into a UUID.
     */
    public synchronized CanonicalLocationRecord getCanonicalRecord(String itemUuid) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT fingerprint,last_owner,last_location FROM unique_seen WHERE item_uuid=?")) {
            ps.setString(1, itemUuid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new CanonicalLocationRecord(itemUuid, rs.getString(1), rs.getString(2), rs.getString(3)) : null;
            }
        } catch (SQLException e) {
            logger.warning("Failed to read unique registry: " + e.getMessage());
            return null;
        }
    }

    /**
     * Delegates with updateLocation set; the fingerprint-mismatch result is discarded, so a
     * mismatching call writes nothing and reports nothing.
     */
    public synchronized void setCanonicalLocation(String itemUuid, String fingerprint, UUID owner, String location) {
        registerOrUpdateUnique(itemUuid, fingerprint, owner, location, true);
    }

    /**
     * Drops null entries and entries with a blank item UUID or fingerprint, then deduplicates by
     * item UUID: the last update for a UUID wins but keeps the position of the first. For example,
     * updates for A, B, A yield two writes, A (second value) then B. Not synchronized on the
     * object; it works on the maintenance connection under maintenanceLock.
     */
    public CanonicalBatchResult setCanonicalLocations(Collection<CanonicalLocationUpdate> requestedUpdates) {
        if (requestedUpdates == null || requestedUpdates.isEmpty()) return CanonicalBatchResult.empty();
        Map<String, CanonicalLocationUpdate> updates = new LinkedHashMap<>();
        for (CanonicalLocationUpdate update : requestedUpdates) {
            if (update == null || update.itemUuid() == null || update.itemUuid().isBlank()
                    || update.fingerprint() == null || update.fingerprint().isBlank()) continue;
            updates.put(update.itemUuid(), update);
        }
        if (updates.isEmpty()) return CanonicalBatchResult.empty();
        synchronized (maintenanceLock) { return setCanonicalLocations(maintenance(), updates); }
    }

    /**
     * Classifies each update against one pre-read of the stored rows: no row means inserted, a
     * different fingerprint means mismatched, the same owner and location means unchanged,
     * anything else means moved. Only inserted and moved updates are written, all in one
     * transaction; resolved holds the record each UUID ends up with.
     */
    private CanonicalBatchResult setCanonicalLocations(Connection target, Map<String, CanonicalLocationUpdate> updates) {
        Map<String, CanonicalLocationRecord> resolved = new LinkedHashMap<>();
        List<CanonicalLocationUpdate> writes = new ArrayList<>();
        int inserted = 0;
        int moved = 0;
        int unchanged = 0;
        int mismatched = 0;
        boolean previousAutoCommit = true;
        try {
            Map<String, CanonicalLocationRecord> existing = existingUniqueRecords(target, updates.keySet());
            for (CanonicalLocationUpdate update : updates.values()) {
                CanonicalLocationRecord known = existing.get(update.itemUuid());
                // The owner is converted to its string form so it compares directly with the
                // stored ownerUuid.
                CanonicalLocationRecord requested = new CanonicalLocationRecord(
                        update.itemUuid(), update.fingerprint(), uuid(update.owner()), update.location());
                if (known == null) {
                    inserted++;
                    writes.add(update);
                    resolved.put(update.itemUuid(), requested);
                } else if (!known.fingerprint().equals(update.fingerprint())) {
                    mismatched++;
                    resolved.put(update.itemUuid(), known);
                } else if (Objects.equals(known.ownerUuid(), requested.ownerUuid())
                        && Objects.equals(known.location(), requested.location())) {
                    unchanged++;
                    resolved.put(update.itemUuid(), known);
                } else {
                    moved++;
                    writes.add(update);
                    resolved.put(update.itemUuid(), requested);
                }
            }
            if (writes.isEmpty()) {
                // With nothing to write no transaction is opened; inserted and moved are both zero
                // by construction here.
                return new CanonicalBatchResult(true, 0, 0, unchanged, mismatched, Map.copyOf(resolved));
            }
            previousAutoCommit = target.getAutoCommit();
            // The transaction is only started and ended here when the connection was in
            // auto-commit mode, so a connection already inside a transaction is left for its owner
            // to commit.
            if (previousAutoCommit) target.setAutoCommit(false);
            // One timestamp is used for both first_seen_at and last_seen_at of every row in the
            // batch.
            String now = Instant.now().toString();
            // The upsert re-checks fingerprint and change conditions in SQL, so a row inserted or
            // moved by another writer after the pre-read is still not overwritten under a
            // different fingerprint.
            try (PreparedStatement upsert = target.prepareStatement(canonicalLocationUpsertSql())) {
                for (CanonicalLocationUpdate value : writes) {
                    bind(upsert, value.itemUuid(), value.fingerprint(), uuid(value.owner()), value.location(), now, now);
                    upsert.addBatch();
                }
                upsert.executeBatch();
            }
            if (previousAutoCommit) target.commit();
            return new CanonicalBatchResult(true, inserted, moved, unchanged, mismatched, Map.copyOf(resolved));
        } catch (SQLException exception) {
            if (previousAutoCommit) try { target.rollback(); } catch (SQLException ignored) {}
            logger.warning("Failed to batch canonical item locations: " + exception.getMessage());
            // On failure all counts are reported as zero and resolved is empty, whatever the
            // pre-read found.
            return new CanonicalBatchResult(false, 0, 0, 0, 0, Map.of());
        } finally {
            if (previousAutoCommit) try { target.setAutoCommit(true); } catch (SQLException exception) { logger.warning("Failed to restore database auto-commit: " + exception.getMessage()); }
        }
    }

    /**
     * Looks up the given UUIDs with parameterized IN queries and returns only those that exist,
     * keyed by UUID.
     */
    private Map<String, CanonicalLocationRecord> existingUniqueRecords(Connection target, Set<String> itemUuids) throws SQLException {
        Map<String, CanonicalLocationRecord> result = new HashMap<>();
        List<String> ids = new ArrayList<>(itemUuids);
        // Query in chunks of 400 ids to keep the IN list bounded.
        for (int offset = 0; offset < ids.size(); offset += 400) {
            // For example, 950 UUIDs are read in three queries of 400, 400 and 150 placeholders.
            int count = Math.min(400, ids.size() - offset);
            String placeholders = String.join(",", Collections.nCopies(count, "?"));
            try (PreparedStatement select = target.prepareStatement("SELECT item_uuid,fingerprint,last_owner,last_location FROM unique_seen WHERE item_uuid IN ("
                    + placeholders + ")")) {
                for (int index = 0; index < count; index++) select.setString(index + 1, ids.get(offset + index));
                try (ResultSet rows = select.executeQuery()) {
                    while (rows.next()) result.put(rows.getString(1), new CanonicalLocationRecord(
                            rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4)));
                }
            }
        }
        return result;
    }

    /**
     * New UUIDs are inserted; an existing UUID gets its owner, location and last_seen_at replaced
     * only when the stored fingerprint equals the new one, and on SQLite and PostgreSQL only when
     * owner or location actually differ. IS DISTINCT FROM and MySQL's <=> treat two nulls as
     * equal, so a null location staying null counts as unchanged.
     */
    private String canonicalLocationUpsertSql() {
        String base = "INSERT INTO unique_seen(item_uuid,fingerprint,last_owner,last_location,first_seen_at,last_seen_at) VALUES(?,?,?,?,?,?)";
        return switch (backend) {
            case SQLITE, POSTGRESQL -> base + " ON CONFLICT(item_uuid) DO UPDATE SET last_owner=excluded.last_owner,last_location=excluded.last_location,last_seen_at=excluded.last_seen_at WHERE unique_seen.fingerprint=excluded.fingerprint AND (unique_seen.last_owner IS DISTINCT FROM excluded.last_owner OR unique_seen.last_location IS DISTINCT FROM excluded.last_location)";
            // MySQL and MariaDB apply these assignments left to right, so last_seen_at is set
            // first, while its condition still compares against the stored owner and location;
            // each IF keeps the old value when the fingerprint differs.
            case MYSQL, MARIADB -> base + " ON DUPLICATE KEY UPDATE last_seen_at=IF(fingerprint=VALUES(fingerprint) AND (NOT(last_owner <=> VALUES(last_owner)) OR NOT(last_location <=> VALUES(last_location))),VALUES(last_seen_at),last_seen_at),last_owner=IF(fingerprint=VALUES(fingerprint),VALUES(last_owner),last_owner),last_location=IF(fingerprint=VALUES(fingerprint),VALUES(last_location),last_location)";
        };
    }

    /**
     * Returns the new snapshot id, or -1 when serialization or the insert fails. A null player
     * would throw on toString and also end up as -1.
     */
    public synchronized long saveInventorySnapshot(UUID player, String name, String serverId, String world, String reason, ItemStack[] contents) {
        try {
            return insertReturningId("INSERT INTO inventory_snapshots(created_at,player_uuid,player_name,server_id,world_name,reason,inventory_base64) VALUES(?,?,?,?,?,?,?)",
                    Instant.now().toString(), player.toString(), name, serverId, world, reason, serializeArray(contents));
        } catch (Exception e) {
            logger.warning("Failed to save inventory rollback snapshot: " + e.getMessage());
            return -1L;
        }
    }

    /**
     * Returns null for an unknown id and for any failure, including a stored player UUID that does
     * not parse.
     */
    public synchronized SnapshotRecord loadSnapshot(long id) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM inventory_snapshots WHERE id=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new SnapshotRecord(rs.getLong("id"), rs.getString("created_at"),
                        UUID.fromString(rs.getString("player_uuid")), rs.getString("player_name"),
                        rs.getString("server_id"), rs.getString("world_name"), rs.getString("reason"),
                        rs.getString("inventory_base64"), rs.getInt("restored")==1);
            }
        } catch (Exception e) {
            logger.warning("Failed to load rollback snapshot: " + e.getMessage());
            return null;
        }
    }

    /**
     * A null player lists snapshots of all players; otherwise the player_uuid filter is bound
     * first and the limit second, newest id first.
     */
    public synchronized List<SnapshotRecord> recentSnapshots(UUID player, int limit) {
        List<SnapshotRecord> result = new ArrayList<>();
        String sql = player == null
                ? "SELECT * FROM inventory_snapshots ORDER BY id DESC LIMIT ?"
                : "SELECT * FROM inventory_snapshots WHERE player_uuid=? ORDER BY id DESC LIMIT ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int index = 1;
            if (player != null) ps.setString(index++, player.toString());
            ps.setInt(index, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(new SnapshotRecord(rs.getLong("id"), rs.getString("created_at"),
                        UUID.fromString(rs.getString("player_uuid")), rs.getString("player_name"),
                        rs.getString("server_id"), rs.getString("world_name"), rs.getString("reason"),
                        rs.getString("inventory_base64"), rs.getInt("restored")==1));
            }
        } catch (SQLException e) {
            logger.warning("Failed to list rollback snapshots: " + e.getMessage());
        }
        return result;
    }

    /**
     * Stamps the restore time and admin name; an unknown id updates nothing and reports nothing.
     */
    public synchronized void markSnapshotRestored(long id, String admin) {
        execute("UPDATE inventory_snapshots SET restored=1,restored_at=?,restored_by=? WHERE id=?", Instant.now().toString(), admin, id);
    }

    /**
     * Wraps the batch form for a single fingerprint. The batch skips a null or blank fingerprint,
     * so no entry comes back and the default ERROR observation with authorized 0 is returned.
     */
    public GlobalQuantityObservation observeGlobalQuantity(String fingerprint, long observed, String reason, int requiredMatches) {
        return observeGlobalQuantities(Map.of(fingerprint, observed), reason, requiredMatches)
                .getOrDefault(fingerprint, new GlobalQuantityObservation(GlobalQuantityStatus.ERROR, 0L, observed, 0));
    }

    /**
     * Runs on the maintenance connection under maintenanceLock; a null or empty map returns an
     * empty map without touching the database.
     */
    public Map<String, GlobalQuantityObservation> observeGlobalQuantities(Map<String, Long> observedTotals, String reason, int requiredMatches) {
        if (observedTotals == null || observedTotals.isEmpty()) return Map.of();
        synchronized (maintenanceLock) { return observeGlobalQuantities(maintenance(), observedTotals, reason, requiredMatches); }
    }

    /**
     * Compares each observed total with the ledger row loaded for its fingerprint. An unknown
     * fingerprint is inserted with the observation as its authorized quantity (BASELINED). A total
     * at or below the authorized quantity is WITHIN_SUPPLY and resets the streak. A total above it
     * counts consecutive identical observations and becomes CONFIRMED_EXCESS once the count
     * reaches the required number, PENDING_EXCESS before that. All writes for the batch go into
     * one transaction.
     */
    private Map<String, GlobalQuantityObservation> observeGlobalQuantities(Connection target, Map<String, Long> observedTotals, String reason, int requiredMatches) {
        String now = Instant.now().toString();
        boolean originalAutoCommit = true; boolean transactionStarted = false;
        Map<String, GlobalQuantityObservation> results = new LinkedHashMap<>();
        try {
            Map<String, GlobalQuantityRecord> currentRows = loadGlobalQuantityRows(target);
            // The required match count is clamped to 2..1000, so a caller passing 1 still needs
            // two identical excess observations, and 5000 becomes 1000.
            int required = Math.max(2, Math.min(1000, requiredMatches));
            List<GlobalQuantityInsert> inserts = new ArrayList<>();
            List<GlobalQuantityWrite> writes = new ArrayList<>();
            for (Map.Entry<String, Long> entry : observedTotals.entrySet()) {
                String fingerprint = entry.getKey();
                if (fingerprint == null || fingerprint.isBlank()) continue;
                // Null and negative totals are treated as 0.
                long safeObserved = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
                GlobalQuantityRecord current = currentRows.get(fingerprint);
                // The authorized quantity of a new fingerprint is set to what is observed now, so
                // the first sighting is never reported as excess.
                if (current == null) {
                    inserts.add(new GlobalQuantityInsert(fingerprint, safeObserved));
                    results.put(fingerprint, new GlobalQuantityObservation(GlobalQuantityStatus.BASELINED, safeObserved, safeObserved, 0));
                    continue;
                }
                int confirmations = 0;
                // Example with required 2 and authorized 10: observing 12 after a stored last
                // observation of 12 with count 1 gives count 2 and CONFIRMED_EXCESS; observing 13
                // instead restarts the count at 1. The count stops at required + 1, so repeated
                // identical excess readings do not keep changing the row.
                if (safeObserved > current.authorizedQuantity()) {
                    if (current.lastObservedQuantity() == safeObserved) confirmations = current.confirmationCount() >= required + 1
                            ? required + 1 : current.confirmationCount() + 1;
                    else confirmations = 1;
                }
                GlobalQuantityStatus status = safeObserved <= current.authorizedQuantity()
                        ? GlobalQuantityStatus.WITHIN_SUPPLY
                        : confirmations >= required ? GlobalQuantityStatus.CONFIRMED_EXCESS
                        : GlobalQuantityStatus.PENDING_EXCESS;
                // The row is written only when the observed total or the count changed, so a
                // steady reading after the cap, or a steady in-supply reading, produces no write.
                if (current.lastObservedQuantity() != safeObserved || current.confirmationCount() != confirmations) {
                    writes.add(new GlobalQuantityWrite(fingerprint, safeObserved, confirmations, current.authorizedQuantity(), status));
                }
                results.put(fingerprint, new GlobalQuantityObservation(status, current.authorizedQuantity(), safeObserved, confirmations));
            }
            // When nothing needs writing no transaction is opened.
            if (inserts.isEmpty() && writes.isEmpty()) return Map.copyOf(results);
            // transactionStarted tells the catch and finally blocks whether there is anything to
            // roll back or restore.
            originalAutoCommit = target.getAutoCommit(); target.setAutoCommit(false); transactionStarted = true;
            try (PreparedStatement insert = target.prepareStatement(globalLedgerInsertIgnoreSql());
                    PreparedStatement update = target.prepareStatement("UPDATE global_quantity_ledger SET last_observed_quantity=?,confirmation_count=?,last_updated_at=?,last_reason=? WHERE fingerprint=?");
                    PreparedStatement observation = target.prepareStatement("INSERT INTO global_quantity_observations(created_at,fingerprint,authorized_quantity,observed_quantity,confirmation_count,reason) VALUES(?,?,?,?,?,?)")) {
                for (GlobalQuantityInsert value : inserts) {
                    bind(insert, value.fingerprint(), value.observed(), value.observed(), 0, now, now, reason);
                    insert.addBatch();
                }
                for (GlobalQuantityWrite value : writes) {
                    bind(update, value.observed(), value.confirmations(), now, reason, value.fingerprint());
                    update.addBatch();
                    // Only excess observations are appended to the observation history; in-supply
                    // updates change the ledger row alone.
                    if (value.status() == GlobalQuantityStatus.PENDING_EXCESS || value.status() == GlobalQuantityStatus.CONFIRMED_EXCESS) {
                        bind(observation, now, value.fingerprint(), value.authorized(), value.observed(), value.confirmations(), reason);
                        observation.addBatch();
                    }
                }
                // Inserts run before updates; since inserts and updates concern disjoint
                // fingerprints, their order does not affect the result.
                if (!inserts.isEmpty()) insert.executeBatch();
                if (!writes.isEmpty()) update.executeBatch();
                // The observation batch is executed only if at least one excess row was added to
                // it.
                if (writes.stream().anyMatch(value -> value.status() == GlobalQuantityStatus.PENDING_EXCESS || value.status() == GlobalQuantityStatus.CONFIRMED_EXCESS)) observation.executeBatch();
            }
            target.commit();
            return Map.copyOf(results);
        } catch (SQLException exception) {
            // On failure every submitted fingerprint, including skipped ones, is reported as ERROR
            // with authorized 0 and the raw observed value.
            if (transactionStarted) try { target.rollback(); } catch (SQLException ignored) {}
            logger.warning("Failed global quantity reconciliation: " + exception.getMessage());
            Map<String, GlobalQuantityObservation> errors = new LinkedHashMap<>();
            for (Map.Entry<String, Long> entry : observedTotals.entrySet()) {
                long observed = entry.getValue() == null ? 0L : entry.getValue();
                errors.put(entry.getKey(), new GlobalQuantityObservation(GlobalQuantityStatus.ERROR, 0L, observed, 0));
            }
            return Map.copyOf(errors);
        } finally { if (transactionStarted) try { target.setAutoCommit(originalAutoCommit); } catch (SQLException ignored) {} }
    }

    /**
     * Only a stored value of "true", in any letter case, counts; a missing row or a read failure
     * gives false.
     */
    public synchronized boolean isGlobalLedgerBootstrapped() {
        try (PreparedStatement ps = connection.prepareStatement("SELECT meta_value FROM global_quantity_metadata WHERE meta_key='bootstrap-complete'")) {
            try (ResultSet rs = ps.executeQuery()) { return rs.next() && "true".equalsIgnoreCase(rs.getString(1)); }
        } catch (SQLException exception) { logger.warning("Failed to read global ledger bootstrap state: " + exception.getMessage()); return false; }
    }

    /**
     * Single-fingerprint form of bootstrapGlobalQuantities.
     */
    public void bootstrapGlobalQuantity(String fingerprint, long observed, String reason) {
        bootstrapGlobalQuantities(Map.of(fingerprint, observed), reason);
    }

    /**
     * Runs on the maintenance connection under maintenanceLock; a null or empty map does nothing.
     */
    public void bootstrapGlobalQuantities(Map<String, Long> observedTotals, String reason) {
        if (observedTotals == null || observedTotals.isEmpty()) return;
        synchronized (maintenanceLock) { bootstrapGlobalQuantities(maintenance(), observedTotals, reason); }
    }

    /**
     * Seeds or raises authorized quantities from current totals without producing excess results:
     * new fingerprints are inserted with the observation as authorized, and existing rows get
     * authorized raised to at least the observation, last_observed set and the streak cleared.
     * Failures are logged and the whole batch is rolled back.
     */
    private void bootstrapGlobalQuantities(Connection target, Map<String, Long> observedTotals, String reason) {
        String now = Instant.now().toString();
        boolean originalAutoCommit = true; boolean transactionStarted = false;
        try {
            Map<String, GlobalQuantityRecord> currentRows = loadGlobalQuantityRows(target);
            List<GlobalQuantityInsert> inserts = new ArrayList<>();
            List<GlobalQuantityBootstrapWrite> writes = new ArrayList<>();
            for (Map.Entry<String, Long> entry : observedTotals.entrySet()) {
                String fingerprint = entry.getKey();
                if (fingerprint == null || fingerprint.isBlank()) continue;
                long safeObserved = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
                GlobalQuantityRecord current = currentRows.get(fingerprint);
                if (current == null) { inserts.add(new GlobalQuantityInsert(fingerprint, safeObserved)); continue; }
                // For example, authorized 50 with 70 observed becomes 70, while authorized 80 with
                // 70 observed stays 80 with last_observed set to 70.
                long authorized = Math.max(current.authorizedQuantity(), safeObserved);
                // Rows already matching the result with a zero streak are skipped, so repeating a
                // bootstrap with the same totals writes nothing.
                if (authorized != current.authorizedQuantity() || safeObserved != current.lastObservedQuantity() || current.confirmationCount() != 0) {
                    writes.add(new GlobalQuantityBootstrapWrite(fingerprint, authorized, safeObserved));
                }
            }
            if (inserts.isEmpty() && writes.isEmpty()) return;
            originalAutoCommit = target.getAutoCommit(); target.setAutoCommit(false); transactionStarted = true;
            try (PreparedStatement insert = target.prepareStatement(globalLedgerInsertIgnoreSql());
                    PreparedStatement update = target.prepareStatement("UPDATE global_quantity_ledger SET authorized_quantity=CASE WHEN authorized_quantity<? THEN ? ELSE authorized_quantity END,last_observed_quantity=?,confirmation_count=0,last_updated_at=?,last_reason=? WHERE fingerprint=?")) {
                for (GlobalQuantityInsert value : inserts) { bind(insert, value.fingerprint(), value.observed(), value.observed(), 0, now, now, reason); insert.addBatch(); }
                for (GlobalQuantityBootstrapWrite value : writes) { bind(update, value.authorized(), value.authorized(), value.observed(), now, reason, value.fingerprint()); update.addBatch(); }
                if (!inserts.isEmpty()) insert.executeBatch(); if (!writes.isEmpty()) update.executeBatch();
            }
            target.commit();
        } catch (SQLException exception) {
            if (transactionStarted) try { target.rollback(); } catch (SQLException ignored) {}
            logger.warning("Failed to bootstrap global quantity: " + exception.getMessage());
        } finally { if (transactionStarted) try { target.setAutoCommit(originalAutoCommit); } catch (SQLException ignored) {} }
    }

    /**
     * Reads the whole ledger table into memory in one query; both reconciliation and bootstrap
     * consult this map instead of querying per fingerprint.
     */
    private Map<String, GlobalQuantityRecord> loadGlobalQuantityRows(Connection target) throws SQLException {
        Map<String, GlobalQuantityRecord> rows = new HashMap<>();
        try (PreparedStatement statement = target.prepareStatement("SELECT fingerprint,authorized_quantity,last_observed_quantity,confirmation_count,last_updated_at,last_reason FROM global_quantity_ledger");
                ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                String fingerprint = result.getString(1);
                rows.put(fingerprint, new GlobalQuantityRecord(fingerprint, result.getLong(2), result.getLong(3),
                        result.getInt(4), result.getString(5), result.getString(6)));
            }
        }
        return rows;
    }

    /**
     * Inserts a ledger row or silently does nothing if the fingerprint already exists, so a row
     * created concurrently after loadGlobalQuantityRows does not fail the batch; the MySQL form
     * does this with a no-op self-assignment.
     */
    private String globalLedgerInsertIgnoreSql() {
        String base = "INSERT INTO global_quantity_ledger(fingerprint,authorized_quantity,last_observed_quantity,confirmation_count,first_seen_at,last_updated_at,last_reason) VALUES(?,?,?,?,?,?,?)";
        return switch (backend) {
            case SQLITE, POSTGRESQL -> base + " ON CONFLICT(fingerprint) DO NOTHING";
            case MYSQL, MARIADB -> base + " ON DUPLICATE KEY UPDATE fingerprint=fingerprint";
        };
    }

    /**
     * Each key is written at most once; a duplicate-key error on a later call is ignored, so the
     * first bootstrap time is kept.
     */
    public synchronized void markGlobalLedgerBootstrapped() {
        try { executeStrict("INSERT INTO global_quantity_metadata(meta_key,meta_value) VALUES('bootstrap-complete','true')"); }
        catch (SQLException duplicate) { if (!isConstraintViolation(duplicate)) logger.warning("Failed to store global ledger bootstrap state: " + duplicate.getMessage()); }
        try { executeStrict("INSERT INTO global_quantity_metadata(meta_key,meta_value) VALUES('bootstrap-created-at',?)", Instant.now().toString()); }
        catch (SQLException duplicate) { if (!isConstraintViolation(duplicate)) logger.warning("Failed to store global ledger bootstrap time: " + duplicate.getMessage()); }
    }

    /**
     * Returns null when the time was never stored, cannot be parsed, or the read fails.
     */
    public synchronized Instant globalLedgerBootstrapTime() {
        try (PreparedStatement ps = connection.prepareStatement("SELECT meta_value FROM global_quantity_metadata WHERE meta_key='bootstrap-created-at'"); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? Instant.parse(rs.getString(1)) : null;
        } catch (Exception exception) { return null; }
    }

    /**
     * Raises the authorized quantity of a fingerprint by a positive delta exactly once per
     * transaction id. The event insert fails with a constraint violation when the id was already
     * used, the transaction is rolled back, and false is returned without logging. Invalid ids,
     * fingerprints or non-positive deltas return false without touching the database.
     */
    public synchronized boolean authorizeGlobalQuantity(String transactionId, UUID player, String playerName, String serverId,
            String reason, String fingerprint, long positiveDelta, String eventType) {
        if (transactionId == null || transactionId.isBlank() || fingerprint == null || fingerprint.isBlank() || positiveDelta <= 0L) return false;
        boolean originalAutoCommit = true;
        try {
            // Makes sure the ledger row exists before the transaction starts, so the UPDATE below
            // has a row to add to; this insert is committed on its own.
            ensureGlobalLedgerRow(fingerprint, reason);
            originalAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            executeStrict("INSERT INTO global_quantity_events(transaction_id,created_at,player_uuid,player_name,server_id,reason,fingerprint,quantity_delta,event_type) VALUES(?,?,?,?,?,?,?,?,?)",
                    transactionId, Instant.now().toString(), uuid(player), playerName, serverId, reason, fingerprint, positiveDelta, eventType);
            // A legitimate increase clears any pending excess streak, since earlier excess
            // readings may have been this quantity.
            executeStrict("UPDATE global_quantity_ledger SET authorized_quantity=authorized_quantity+?,last_updated_at=?,last_reason=?,confirmation_count=0 WHERE fingerprint=?",
                    positiveDelta, Instant.now().toString(), reason, fingerprint);
            connection.commit();
            return true;
        } catch (SQLException duplicateOrFailure) {
            // Both a duplicate transaction id and any other failure roll back the event and the
            // increase together.
            try { connection.rollback(); } catch (SQLException ignored) {}
            if (!isConstraintViolation(duplicateOrFailure)) logger.warning("Failed to authorize global quantity: " + duplicateOrFailure.getMessage());
            return false;
        } finally {
            try { connection.setAutoCommit(originalAutoCommit); } catch (SQLException ignored) {}
        }
    }

    /**
     * Returns null both for an unknown fingerprint and for a failed read.
     */
    public synchronized GlobalQuantityRecord globalQuantity(String fingerprint) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT authorized_quantity,last_observed_quantity,confirmation_count,last_updated_at,last_reason FROM global_quantity_ledger WHERE fingerprint=?")) {
            ps.setString(1, fingerprint);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new GlobalQuantityRecord(fingerprint, rs.getLong(1), rs.getLong(2), rs.getInt(3),
                        rs.getString(4), rs.getString(5));
            }
        } catch (SQLException exception) {
            logger.warning("Failed to read global quantity ledger: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Creates a zero-quantity row when none exists; a constraint violation means another writer
     * created it first and is ignored, while any other error propagates.
     */
    private void ensureGlobalLedgerRow(String fingerprint, String reason) throws SQLException {
        if (globalQuantity(fingerprint) != null) return;
        String now = Instant.now().toString();
        try {
            executeStrict("INSERT INTO global_quantity_ledger(fingerprint,authorized_quantity,last_observed_quantity,confirmation_count,first_seen_at,last_updated_at,last_reason) VALUES(?,?,?,?,?,?,?)",
                    fingerprint, 0L, 0L, 0, now, now, reason);
        } catch (SQLException exception) {
            if (!isConstraintViolation(exception)) throw exception;
        }
    }

    /**
     * Update-then-insert: the INSERT runs only when no row for the server id was updated.
     */
    public synchronized void heartbeat(String serverId, String proxyType, String details) {
        try {
            int updated;
            try (PreparedStatement ps = connection.prepareStatement("UPDATE network_servers SET proxy_type=?,last_heartbeat=?,details=? WHERE server_id=?")) {
                ps.setString(1, proxyType); ps.setString(2, Instant.now().toString()); ps.setString(3, details); ps.setString(4, serverId);
                updated = ps.executeUpdate();
            }
            if (updated == 0) execute("INSERT INTO network_servers(server_id,proxy_type,last_heartbeat,details) VALUES(?,?,?,?)", serverId, proxyType, Instant.now().toString(), details);
        } catch (SQLException e) { logger.warning("Failed network heartbeat: " + e.getMessage()); }
    }

    /**
     * Grants the lease when the server can take over an existing row (expired, or already owned by
     * this server) or can insert a new one; otherwise reports the current holder as
     * active-elsewhere. Expiry is judged by comparing the stored text timestamps with the current
     * Instant.toString.
     */
    public synchronized LeaseClaim claimPlayerLease(UUID player, String serverId, String leaseId, Instant expires) {
        String now = Instant.now().toString();
        // Because player_uuid is the primary key, a successful takeover updates exactly one row;
        // zero rows means either no lease exists or another server holds a live one.
        try (PreparedStatement update = connection.prepareStatement("UPDATE network_player_leases SET server_id=?,lease_id=?,acquired_at=?,expires_at=? WHERE player_uuid=? AND (expires_at<=? OR server_id=?)")) {
            update.setString(1, serverId); update.setString(2, leaseId); update.setString(3, now); update.setString(4, expires.toString()); update.setString(5, player.toString()); update.setString(6, now); update.setString(7, serverId);
            if (update.executeUpdate() == 1) return new LeaseClaim(true, serverId, leaseId, "claimed");
        } catch (SQLException exception) { logger.warning("Failed to update network lease: " + exception.getMessage()); return new LeaseClaim(false, null, null, "database-error"); }
        // Reaching the insert means the conditional update changed nothing; the insert succeeds
        // only when no lease row exists for the player.
        try { executeStrict("INSERT INTO network_player_leases(player_uuid,server_id,lease_id,inventory_hash,acquired_at,expires_at) VALUES(?,?,?,?,?,?)", player.toString(), serverId, leaseId, null, now, expires.toString());
            return new LeaseClaim(true, serverId, leaseId, "claimed");
        } catch (SQLException duplicate) {
            // Any insert failure is treated as the lease being held elsewhere, and the current
            // holder is read back when possible.
            try (PreparedStatement ps = connection.prepareStatement("SELECT server_id,lease_id FROM network_player_leases WHERE player_uuid=?")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return new LeaseClaim(false, rs.getString(1), rs.getString(2), "active-elsewhere"); }
            } catch (SQLException ignored) {}
            return new LeaseClaim(false, null, null, "active-elsewhere");
        }
    }

    /**
     * Extends every lease held by the server to the same expiry, regardless of which player it
     * covers.
     */
    public synchronized void renewServerLeases(String serverId, Instant expires) {
        execute("UPDATE network_player_leases SET expires_at=? WHERE server_id=?", expires.toString(), serverId);
    }

    /**
     * Updates the hash only while the given server still holds the lease.
     */
    public synchronized void updatePlayerLeaseHash(UUID player, String serverId, String inventoryHash) {
        execute("UPDATE network_player_leases SET inventory_hash=? WHERE player_uuid=? AND server_id=?", inventoryHash, player.toString(), serverId);
    }

    /**
     * Deletes the lease only if the given server holds it, so a server cannot drop another
     * server's lease.
     */
    public synchronized void releasePlayerLease(UUID player, String serverId) {
        execute("DELETE FROM network_player_leases WHERE player_uuid=? AND server_id=?", player.toString(), serverId);
    }

    /**
     * In one transaction, expires the player's outstanding transfers, records a new PREPARED
     * transfer with the expected inventory hash, and drops the source server's lease. Returns the
     * new random transaction id, or null if any step failed and everything was rolled back.
     */
    public synchronized String prepareNetworkTransfer(UUID player, String source, String target, String inventoryHash, Instant expires) {
        String transactionId = UUID.randomUUID().toString();
        String now = Instant.now().toString(); boolean originalAutoCommit = true;
        try { originalAutoCommit = connection.getAutoCommit(); connection.setAutoCommit(false);
            // Leaves at most one active transfer per player, so claimNetworkTransfer only finds
            // the newest.
            executeStrict("UPDATE network_transfers SET state='EXPIRED',updated_at=? WHERE player_uuid=? AND state IN ('PREPARED','CLAIMED')", now, player.toString());
            executeStrict("INSERT INTO network_transfers(transaction_id,player_uuid,source_server,target_server,expected_hash,state,created_at,expires_at,updated_at,details) VALUES(?,?,?,?,?,'PREPARED',?,?,?,?)",
                    transactionId, player.toString(), source, target, inventoryHash, now, expires.toString(), now, "source inventory committed");
            // Releasing the source lease inside the same transaction means the target can claim a
            // lease exactly when the transfer record exists.
            executeStrict("DELETE FROM network_player_leases WHERE player_uuid=? AND server_id=?", player.toString(), source);
            connection.commit(); return transactionId;
        } catch (SQLException exception) { try { connection.rollback(); } catch (SQLException ignored) {} logger.warning("Failed to prepare atomic network transfer: " + exception.getMessage()); return null; }
        finally { try { connection.setAutoCommit(originalAutoCommit); } catch (SQLException ignored) {} }
    }

    /**
     * Takes the newest PREPARED transfer for the player, expires it if its time has passed,
     * otherwise marks it CLAIMED by this server and then VERIFIED or REJECTED depending on whether
     * the arrived hash equals the expected one. Any exception, including an unparsable expiry,
     * yields ERROR with the exception message.
     */
    public synchronized NetworkTransferClaim claimNetworkTransfer(UUID player, String serverId, String arrivedHash) {
        String now = Instant.now().toString();
        try (PreparedStatement ps = connection.prepareStatement("SELECT transaction_id,source_server,expected_hash,expires_at FROM network_transfers WHERE player_uuid=? AND state='PREPARED' ORDER BY created_at DESC")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return new NetworkTransferClaim(NetworkTransferState.NONE, null, null, null, arrivedHash, "no prepared transfer");
                String id = rs.getString(1); String source = rs.getString(2); String expected = rs.getString(3);
                Instant expires = Instant.parse(rs.getString(4));
                // An expiry equal to now already counts as expired.
                if (!expires.isAfter(Instant.now())) {
                    execute("UPDATE network_transfers SET state='EXPIRED',updated_at=? WHERE transaction_id=? AND state='PREPARED'", now, id);
                    return new NetworkTransferClaim(NetworkTransferState.EXPIRED, id, source, expected, arrivedHash, "transfer expired");
                }
                // The state='PREPARED' condition makes the claim a compare-and-set: when two
                // servers race, only one update changes a row and the other gets ALREADY_CLAIMED.
                try (PreparedStatement claim = connection.prepareStatement("UPDATE network_transfers SET state='CLAIMED',claimed_server=?,arrived_hash=?,updated_at=? WHERE transaction_id=? AND state='PREPARED'")) {
                    claim.setString(1, serverId); claim.setString(2, arrivedHash); claim.setString(3, now); claim.setString(4, id);
                    if (claim.executeUpdate() != 1) return new NetworkTransferClaim(NetworkTransferState.ALREADY_CLAIMED, id, source, expected, arrivedHash, "claimed by another server");
                }
                // MessageDigest.isEqual compares the byte arrays in time that does not depend on
                // where they first differ.
                boolean matches = java.security.MessageDigest.isEqual(
                        expected.getBytes(java.nio.charset.StandardCharsets.UTF_8), arrivedHash.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // The database state is REJECTED on mismatch, which is reported to callers as
                // HASH_MISMATCH.
                String state = matches ? "VERIFIED" : "REJECTED";
                execute("UPDATE network_transfers SET state=?,updated_at=?,details=? WHERE transaction_id=?", state, Instant.now().toString(), matches ? "arrival hash verified" : "arrival hash mismatch", id);
                return new NetworkTransferClaim(matches ? NetworkTransferState.VERIFIED : NetworkTransferState.HASH_MISMATCH, id, source, expected, arrivedHash, matches ? "verified" : "inventory hash mismatch");
            }
        } catch (Exception exception) { logger.warning("Failed to claim atomic network transfer: " + exception.getMessage()); return new NetworkTransferClaim(NetworkTransferState.ERROR, null, null, null, arrivedHash, exception.getMessage()); }
    }

    /**
     * Replaces any previous lock for the player with a fresh unreleased one; the two statements
     * run separately in auto-commit mode.
     */
    public synchronized void createTransferLock(UUID player, String source, String target, Instant expires) {
        execute("DELETE FROM network_transfer_locks WHERE player_uuid=?", player.toString());
        execute("INSERT INTO network_transfer_locks(player_uuid,source_server,target_server,created_at,expires_at,released) VALUES(?,?,?,?,?,0)",
                player.toString(), source, target, Instant.now().toString(), expires.toString());
    }

    /**
     * True only when a lock row exists, is not released and expires strictly after now; missing
     * rows, parse errors and database errors all give false.
     */
    public synchronized boolean hasActiveTransferLock(UUID player) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT expires_at,released FROM network_transfer_locks WHERE player_uuid=?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) { return rs.next() && rs.getInt(2)==0 && Instant.parse(rs.getString(1)).isAfter(Instant.now()); }
        } catch (Exception e) { return false; }
    }

    /**
     * Flags the lock as released instead of deleting it; a later createTransferLock replaces the
     * row.
     */
    public synchronized void releaseTransferLock(UUID player) {
        execute("UPDATE network_transfer_locks SET released=1 WHERE player_uuid=?", player.toString());
    }

    /**
     * Single auto-committed insert; failures are only logged.
     */
    public synchronized void recordExploitMatch(UUID player, String name, String exploitId, int confidence, String reason, String details) {
        execute("INSERT INTO exploit_matches(created_at,player_uuid,player_name,exploit_id,confidence,reason,details) VALUES(?,?,?,?,?,?,?)",
                Instant.now().toString(), uuid(player), name, exploitId, confidence, reason, details);
    }

    /**
     * Checks the registry rather than the state table, so a storage key saved with an empty totals
     * map still counts as known.
     */
    public synchronized boolean hasVirtualStorageState(String storageKey) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM virtual_storage_registry WHERE storage_key=?")) {
            ps.setString(1, storageKey);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException e) { logger.warning("Failed to check virtual storage state: " + e.getMessage()); return false; }
    }

    /**
     * Returns fingerprint-to-quantity pairs for the key; an unknown key or a failed read gives an
     * empty map.
     */
    public synchronized Map<String, Integer> loadVirtualStorageState(String storageKey) {
        Map<String, Integer> result = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT fingerprint,quantity FROM virtual_storage_state WHERE storage_key=?")) {
            ps.setString(1, storageKey);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) result.put(rs.getString("fingerprint"), rs.getInt("quantity")); }
        } catch (SQLException e) { logger.warning("Failed to load virtual storage state: " + e.getMessage()); }
        return result;
    }

    /**
     * Replaces the stored totals for a key: deletes its state rows, updates or inserts its
     * registry row, then inserts one state row per entry. Each statement is committed separately,
     * and each failure is only logged.
     */
    public synchronized void saveVirtualStorageState(String storageKey, UUID player, String pluginName, String inventoryTitle, Map<String, Integer> totals) {
        execute("DELETE FROM virtual_storage_state WHERE storage_key=?", storageKey);
        String now = Instant.now().toString();
        try {
            int updated;
            try (PreparedStatement ps = connection.prepareStatement("UPDATE virtual_storage_registry SET player_uuid=?,plugin_name=?,inventory_title=?,last_seen_at=? WHERE storage_key=?")) {
                ps.setString(1, uuid(player)); ps.setString(2, pluginName); ps.setString(3, inventoryTitle); ps.setString(4, now); ps.setString(5, storageKey);
                updated = ps.executeUpdate();
            }
            if (updated == 0) execute("INSERT INTO virtual_storage_registry(storage_key,player_uuid,plugin_name,inventory_title,last_seen_at) VALUES(?,?,?,?,?)", storageKey, uuid(player), pluginName, inventoryTitle, now);
        } catch (SQLException e) { logger.warning("Failed to update virtual storage registry: " + e.getMessage()); }
        // Totals is read without a null check, so callers must pass a map, possibly empty.
        for (Map.Entry<String, Integer> entry : totals.entrySet()) execute("INSERT INTO virtual_storage_state(storage_key,fingerprint,quantity,player_uuid,plugin_name,inventory_title,last_seen_at) VALUES(?,?,?,?,?,?,?)", storageKey, entry.getKey(), entry.getValue(), uuid(player), pluginName, inventoryTitle, now);
    }

    /**
     * Single auto-committed insert; failures are only logged.
     */
    public synchronized void recordVirtualStorageEvent(String storageKey, UUID player, String playerName, String pluginName, String inventoryTitle, String details) {
        execute("INSERT INTO virtual_storage_events(created_at,storage_key,player_uuid,player_name,plugin_name,inventory_title,details) VALUES(?,?,?,?,?,?,?)",
                Instant.now().toString(), storageKey, uuid(player), playerName, pluginName, inventoryTitle, details);
    }

    /**
     * For best-effort single statements on the primary connection: the exception is logged and
     * swallowed, so callers cannot tell whether the write happened.
     */
    private void execute(String sql, Object... values) {
        try(PreparedStatement ps = connection.prepareStatement(sql)) { bind(ps, values); ps.executeUpdate(); }
        catch(SQLException e) { logger.warning("Database operation failed: " + e.getMessage()); }
    }

    /**
     * Propagates the exception so callers inside a transaction can roll back, or recognize a
     * duplicate key through isConstraintViolation.
     */
    private void executeStrict(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) { bind(ps, values); ps.executeUpdate(); }
    }

    /**
     * SQLSTATE class 23 is the standard integrity-constraint-violation class; the message check on
     * "unique" or "duplicate" catches drivers that report no SQLSTATE or a different one.
     */
    private static boolean isConstraintViolation(SQLException exception) {
        String state = exception.getSQLState();
        if (state != null && (state.startsWith("23") || state.equals("23505"))) return true;
        String message = exception.getMessage(); return message != null && (message.toLowerCase(java.util.Locale.ROOT).contains("unique") || message.toLowerCase(java.util.Locale.ROOT).contains("duplicate"));
    }

    /**
     * Returns the first generated key, or -1 when the driver returns none or the statement fails.
     */
    private long insertReturningId(String sql, Object... values) {
        try(PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) { bind(ps, values); ps.executeUpdate(); try(ResultSet rs=ps.getGeneratedKeys()){ return rs.next()?rs.getLong(1):-1L;} }
        catch(SQLException e) { logger.warning("Database insert failed: " + e.getMessage()); return -1L; }
    }

    /**
     * Binds the values in order to 1-based parameter positions with setObject, so the value count
     * and types must match the placeholders of the SQL.
     */
    private static void bind(PreparedStatement ps, Object... values) throws SQLException {
        for(int i=0;i<values.length;i++) ps.setObject(i+1, values[i]);
    }
    /**
     * Keeps null for an absent UUID so nullable player columns store SQL NULL.
     */
    private static String uuid(UUID value) { return value == null ? null : value.toString(); }
    /**
     * Falls back to the primary connection when the maintenance connection is not open.
     */
    private Connection maintenance() { return maintenanceConnection == null ? connection : maintenanceConnection; }

    /**
     * Serializes a single item as a one-element array, so reading it back yields an array; any
     * failure is swallowed.
     */
    private static String serializeQuiet(ItemStack item) {
        try { return serializeArray(new ItemStack[]{item}); } catch (Exception e) { return ""; }
    }

    /**
     * Writes the array with BukkitObjectOutputStream and Base64-encodes the bytes; the stream is
     * closed, and so flushed, before the bytes are read.
     */
    public static String serializeArray(ItemStack[] items) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(BukkitObjectOutputStream out=new BukkitObjectOutputStream(bytes)) { out.writeObject(items); }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Exposes the configured backend.
     */
    public Backend backend() { return backend; }

    /**
     * One requested placement of a unique item, the input to setCanonicalLocations.
     */
    public record CanonicalLocationUpdate(String itemUuid, String fingerprint, UUID owner, String location) {}

    /**
     * A stored or resolved unique_seen row, with the owner kept as a string.
     */
    public record CanonicalLocationRecord(String itemUuid, String fingerprint, String ownerUuid, String location) {}

    /**
     * successful is false only when the batch failed on a database error; fingerprintMismatches
     * counts updates rejected because the UUID is registered under another fingerprint.
     */
    public record CanonicalBatchResult(boolean successful, int inserted, int moved, int unchanged,
            int fingerprintMismatches, Map<String, CanonicalLocationRecord> resolved) {
        public static CanonicalBatchResult empty() { return new CanonicalBatchResult(true, 0, 0, 0, 0, Map.of()); }
        /**
         * Counts the rows the batch wrote, that is new and moved items; unchanged and mismatched
         * updates write nothing.
         */
        public int writes() { return inserted + moved; }
    }

    /**
     * A fingerprint absent from the ledger, baselined at its observed total.
     */
    private record GlobalQuantityInsert(String fingerprint, long observed) {}

    /**
     * A planned ledger update plus the status deciding whether it also goes to the observation
     * history.
     */
    private record GlobalQuantityWrite(String fingerprint, long observed, int confirmations,
            long authorized, GlobalQuantityStatus status) {}

    /**
     * A planned bootstrap update carrying the new authorized quantity and the observed total.
     */
    private record GlobalQuantityBootstrapWrite(String fingerprint, long authorized, long observed) {}

    /**
     * BASELINED is a first sighting, WITHIN_SUPPLY is at or below the authorized quantity,
     * PENDING_EXCESS and CONFIRMED_EXCESS are above it before and after the required number of
     * identical readings, and ERROR reports a failed reconciliation.
     */
    public enum GlobalQuantityStatus {
        BASELINED, WITHIN_SUPPLY, PENDING_EXCESS, CONFIRMED_EXCESS, ERROR
    }

    /**
     * Outcomes of claimNetworkTransfer; VERIFIED and HASH_MISMATCH are reported only after this
     * server has claimed the transfer.
     */
    public enum NetworkTransferState { NONE, VERIFIED, HASH_MISMATCH, EXPIRED, ALREADY_CLAIMED, ERROR }

    /**
     * Snapshot of one ledger row; lastUpdatedAt is the stored ISO-8601 string.
     */
    public record GlobalQuantityRecord(String fingerprint, long authorizedQuantity, long lastObservedQuantity,
            int confirmationCount, String lastUpdatedAt, String lastReason) {}

    /**
     * Per-fingerprint result of a reconciliation; confirmationCount is 0 whenever the status is
     * not an excess.
     */
    public record GlobalQuantityObservation(GlobalQuantityStatus status, long authorizedQuantity,
            long observedQuantity, int confirmationCount) {}

    /**
     * owningServer and leaseId describe the holder: this server when acquired, the other server
     * (or null if unknown) when not.
     */
    public record LeaseClaim(boolean acquired, String owningServer, String leaseId, String message) {}

    /**
     * transactionId, sourceServer and expectedHash are null when no transfer was found or an error
     * occurred.
     */
    public record NetworkTransferClaim(NetworkTransferState state, String transactionId, String sourceServer,
            String expectedHash, String arrivedHash, String message) {}

    /**
     * inventoryBase64 holds the encoded item array produced by serializeArray.
     */
    public record SnapshotRecord(long id, String createdAt, UUID playerUuid, String playerName,
            String serverId, String worldName, String reason, String inventoryBase64, boolean restored) {}

    /**
     * Closes the maintenance connection under its lock and then the primary connection under the
     * object monitor, nulling each so close can run again; close errors are ignored.
     */
    @Override public void close() { synchronized (maintenanceLock) { if (maintenanceConnection != null) { try { maintenanceConnection.close(); } catch (SQLException ignored) {} maintenanceConnection = null; } } synchronized (this) { if (connection != null) { try { connection.close(); } catch (SQLException ignored) {} connection = null; } } }
}
