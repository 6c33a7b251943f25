/*
 * Creates and removes test rows through AgencyDb's package-private query and update, scoping
 * everything by terminal id so test classes don't disturb each other's rows.
 */
package com.aldatec.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Test rows in the agency database, kept apart by terminal id. */
public class TestDb {

    /** A terminal with accounts for each beneficiary, and the given columns and values in turn. */
    public static void insertTerminal(String tid, String... columns) {
        // Clearing first means a rerun inserts one terminal row rather than failing or adding a
        // duplicate.
        clear(tid);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("tid", tid);
        // Prefixes "", sa, ka and aggre give four sets of account columns, such as accountname and
        // saaccountname.
        for (String owner : new String[] {"", "sa", "ka", "aggre"}) {
            row.put(owner + "accountname", owner + "account " + tid);
            row.put(owner + "accountcode", "058");
            row.put(owner + "accountnumber", "0123456789");
            row.put(owner + "accountbank", "GTBANK");
        }
        // columns alternates name and value; a pair naming an existing column replaces its value,
        // and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns.length; i += 2) {
            row.put(columns[i], columns[i + 1]);
        }
        // Column names go into the SQL text, so they must be real column names; values use one
        // placeholder each.
        AgencyDb.update("INSERT INTO terminals (" + String.join(", ", row.keySet()) + ") VALUES ("
                + "?, ".repeat(row.size() - 1) + "?)", row.values().toArray());
    }

    public static void clear(String tid) {
        for (String table : new String[] {"terminals", "transactions", "agency", "settlements", "cowry", "failed"}) {
            AgencyDb.update("DELETE FROM " + table + " WHERE tid = ?", tid);
        }
    }

    public static List<Map<String, Object>> rows(String table, String tid) {
        // Ordering by id returns rows in insertion order, which assertSplit relies on.
        return AgencyDb.query("SELECT * FROM " + table + " WHERE tid = ? ORDER BY id", tid);
    }
}
