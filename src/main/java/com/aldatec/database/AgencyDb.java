/*
 * Runs parameterised SQL against the agency database, opening a new JDBC connection for every
 * statement from environment settings with local fallbacks. query turns each result row into an
 * ordered map from column label to value, and update runs statements whose row count is discarded.
 * The public methods map the terminal lookup, the requery search and the inserts into
 * transactions, agency, cowry, failed and settlements onto these two helpers. Every SQLException
 * is rethrown as an IllegalStateException whose message starts with "database: ".
 */
package com.aldatec.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

/**
 * The agency tables in MariaDB (src/main/resources/schema.sql). The connection comes from the
 * DB_URL, DB_USER and DB_PASSWORD environment variables.
 */
public class AgencyDb {

    /**
     * The variable's value is returned whenever it is set at all, even to an empty string; only an
     * unset variable falls back.
     */
    static String setting(String name, String otherwise) {
        return Optional.ofNullable(System.getenv(name)).orElse(otherwise);
    }

    /**
     * Each call opens its own connection; callers close it through try-with-resources, so no
     * connection is shared between statements.
     */
    static Connection connect() throws SQLException {
        return DriverManager.getConnection(setting("DB_URL", "jdbc:mariadb://localhost:3306/agency"),
                setting("DB_USER", "root"), setting("DB_PASSWORD", ""));
    }

    /**
     * values bind to the placeholders in order, the first value to index 1, so their count must
     * match the SQL. No matching rows gives an empty list.
     */
    static List<Map<String, Object>> query(String sql, Object... values) {
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        // The column label is used, so a column alias in the SELECT becomes the
                        // key; the LinkedHashMap keeps the select order.
                        row.put(meta.getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("database: " + e.getMessage(), e);
        }
    }

    static void update(String sql, Object... values) {
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("database: " + e.getMessage(), e);
        }
    }

    /** The terminal's rows, each a map from column name to value. */
    public static List<Map<String, Object>> getTidDetails(String tid) {
        return query("SELECT * FROM terminals WHERE tid = ?", tid);
    }

    /** The recorded exchanges that match, dated from dateFrom to dateTo (yyyy-MM-dd). */
    public static List<Map<String, Object>> getRequery(String txnName, String tid, String amount, String rrn,
            String dateFrom, String dateTo) {
        return query("SELECT * FROM transactions WHERE txnname = ? AND tid = ? AND amount = ? AND rrn = ?"
                + " AND txndate BETWEEN ? AND ?", txnName, tid, amount, rrn, dateFrom, dateTo);
    }

    /** Records an exchange with the ISO host, dated today, for requery. */
    public static void saveTransaction(String txnName, String tid, String amount, String rrn, String status) {
        // The date is today in the JVM's time zone; getRequery's BETWEEN includes both end dates,
        // so a range ending today finds this row.
        update("INSERT INTO transactions (txnname, tid, amount, rrn, txndate, status) VALUES (?, ?, ?, ?, ?, ?)",
                txnName, tid, amount, rrn, java.sql.Date.valueOf(java.time.LocalDate.now()), status);
    }

    /** True when the amount is missing or below zero. */
    public static boolean checkNullNegative(String amount) {
        // "0" gives false and "-1" true; text that is not a number throws NumberFormatException
        // instead of returning.
        return amount == null || Double.parseDouble(amount) < 0;
    }

    public static void saveAgency(String transactionType, List<Map<String, Object>> lterminal, JSONObject split,
            String rrn, String agentamount, String superagentfee, String karrabofee, String msc,
            String aggregatorfee, String vat, String vatswitch, String stampduty) {
        // The agency row gets null phone, fee and reference.
        saveAgencyCowry(null, null, null, transactionType, lterminal, split, rrn, agentamount, superagentfee,
                karrabofee, msc, aggregatorfee, vat, vatswitch, stampduty);
    }

    public static void saveAgencyCowry(String phone, String fee, String reference, String transactionType,
            List<Map<String, Object>> lterminal, JSONObject split, String rrn, String agentamount,
            String superagentfee, String karrabofee, String msc, String aggregatorfee, String vat,
            String vatswitch, String stampduty) {
        // The tid comes from the first terminal row, so an empty list throws
        // IndexOutOfBoundsException; the amount is split's "amount" with commas removed, "20,000"
        // becoming "20000".
        update("INSERT INTO agency (transactiontype, tid, amount, rrn, agentamount, superagentfee, karrabofee,"
                + " msc, aggregatorfee, vat, vatswitch, stampduty, phone, fee, reference)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                transactionType, lterminal.get(0).get("tid"), split.getString("amount").replace(",", ""), rrn,
                agentamount, superagentfee, karrabofee, msc, aggregatorfee, vat, vatswitch, stampduty, phone,
                fee, reference);
    }

    public static void saveCowry(String tid, String username, String amount, String superagent, String fee,
            String mode) {
        update("INSERT INTO cowry (tid, username, amount, superagent, fee, mode) VALUES (?, ?, ?, ?, ?, ?)",
                tid, username, amount, superagent, fee, mode);
    }

    public static void saveFailed(String response, String tid, String amount, String totalamount, String rrn,
            String stan, String pan, String accountname, String accountnumber, String accountbank,
            String transactionType) {
        update("INSERT INTO failed (response, tid, amount, totalamount, rrn, stan, pan, accountname,"
                + " accountnumber, accountbank, transactiontype) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                response, tid, amount, totalamount, rrn, stan, pan, accountname, accountnumber, accountbank,
                transactionType);
    }

    /** Saves the settlement rows, each its values in the column order below. */
    public static void agencyInstantBulk(Object[]... rows) {
        // One multi-row INSERT with fifteen placeholders per row, matching the fifteen columns:
        // two rows give two groups and thirty flattened values. Each row must hold exactly fifteen
        // values in this column order. With no rows the statement has no value list and the call
        // throws IllegalStateException.
        update("INSERT INTO settlements (tid, agentname, amount, pan, rrn, stan, authcode, narration,"
                + " transactiontype, accountname, accountcode, accountnumber, accountbank, status, beneficiary)"
                + " VALUES " + String.join(", ", Collections.nCopies(rows.length, "(" + "?, ".repeat(14) + "?)")),
                Arrays.stream(rows).flatMap(Arrays::stream).toArray());
    }
}
