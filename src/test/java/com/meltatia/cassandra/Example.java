/*
 * Creates keyspace example and table fruit, inserts three rows through a prepared insert, then
 * prints every row. The try-with-resources closes the session wrapper, and finally closes the
 * cluster even when a statement throws.
 */
package com.meltatia.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;

/** Writes a few rows through a CassandraSession and prints them back. */
public class Example {

    public static void main(String[] args) {
        Cluster cluster = Cluster.builder().addContactPoint(System.getProperty("cassandra.host", "127.0.0.1")).build();
        try (CassandraSession session = new DefaultCassandraSession(cluster.connect())) {
            session.execute("CREATE KEYSPACE IF NOT EXISTS example WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
            session.execute("CREATE TABLE IF NOT EXISTS example.fruit (name text PRIMARY KEY, count int)");
            String[] names = {"apple", "pear", "plum"};
            // i + 1 gives apple 1, pear 2 and plum 3.
            for (int i = 0; i < names.length; i++) {
                // the same text each time: prepared once, then from the cache
                session.execute(session.prepare("INSERT INTO example.fruit (name, count) VALUES (?, ?)").bind(names[i], i + 1));
            }
            // Rows come back in the table's partition order, not necessarily in insertion order.
            for (Row row : session.execute("SELECT name, count FROM example.fruit")) {
                System.out.println(row.getString("name") + " " + row.getInt("count"));
            }
        } finally {
            cluster.close();
        }
    }
}
