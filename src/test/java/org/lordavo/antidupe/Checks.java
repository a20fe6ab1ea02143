package org.lordavo.antidupe;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Waits, duplicates and database reads shared by the log, alert, language, database and network tests. */
final class Checks {
    private Checks() {
    }

    /** A unique item, signed by the join audit after 20 ticks, swapped to the off hand; an exact copy appears in slot 1. */
    static String[] dupe(String player) {
        return new String[] {"join " + player, "put inv " + player + " 0 diamond_sword", "wait 25", "swap " + player,
                "put inv " + player + " 1 like inv " + player + " 40"};
    }

    /** Lets 5 ticks at a time pass until the output so far passes the check, at most maxTicks. */
    static List<String> until(PluginServer server, int maxTicks, Predicate<List<String>> done) {
        List<String> out = new ArrayList<>();
        for (int ticks = 0; ticks < maxTicks && !done.test(out); ticks += 5) out.addAll(server.run("wait 5"));
        return out;
    }

    static List<String> until(PluginServer server, String text) {
        return until(server, 200, out -> PluginServer.has(out, text));
    }

    /** Each row's columns joined with '|'. */
    static List<String> rows(String url, String user, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, user, ""); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    static void update(String url, String user, String... sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, user, ""); Statement s = c.createStatement()) {
            for (String statement : sql) s.execute(statement);
        }
    }

    static String sqlite(PluginServer server) {
        return "jdbc:sqlite:" + server.data.resolve("anti-dupe.db").toAbsolutePath();
    }

    /** A fresh database on the machine's MariaDB (mysql, mariadb) or PostgreSQL server; returns its JDBC URL. */
    static String freshDatabase(String type, String name) throws SQLException {
        boolean postgres = type.equals("postgresql");
        String server = postgres ? "jdbc:postgresql://127.0.0.1:5432/" : "jdbc:mariadb://127.0.0.1:3306/";
        update(server + (postgres ? "postgres" : ""), user(type), "DROP DATABASE IF EXISTS " + name, "CREATE DATABASE " + name);
        return server + name;
    }

    static String user(String type) {
        return type.equals("postgresql") ? "postgres" : "root";
    }

    /** Settings that point the plug-in at such a database. */
    static Object[] remote(String type, String name, Object... more) {
        List<Object> settings = new ArrayList<>(List.of("database.type", type, "database.remote.host", "127.0.0.1",
                "database.remote.database", name, "database.remote.username", user(type), "database.remote.password", ""));
        settings.addAll(List.of(more));
        return settings.toArray();
    }
}
