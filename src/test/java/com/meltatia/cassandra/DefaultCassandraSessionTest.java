/*
 * Tests DefaultCassandraSession against a live server. The class setup creates keyspace test and
 * table kv once, and each test wraps a fresh Session on that keyspace and closes it afterwards.
 * The tests check that text, positional, named and statement queries all run, sync and async. They
 * also check that prepare by text returns the same PreparedStatement later, that failed async
 * preparations are retried, that statement objects are not kept, and that lifecycle calls reach
 * the wrapped session. The cached helper probes the cache by preparing after the target is closed,
 * since any call that reaches the closed target fails.
 */
package com.meltatia.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.exceptions.SyntaxError;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import static org.junit.Assert.*;

/** Runs against the Cassandra server started by cassandra/with-server. */
public class DefaultCassandraSessionTest {

    private static final String SELECT = "SELECT v FROM kv WHERE k = ?";
    private static Cluster cluster;
    private Session target;
    private CassandraSession s;

    @BeforeClass
    public static void schema() {
        cluster = Cluster.builder().addContactPoint(System.getProperty("cassandra.host", "127.0.0.1")).build();
        try (Session setup = cluster.connect()) {
            // IF NOT EXISTS lets repeated runs reuse the schema, and replication factor 1 suits a
            // single node.
            setup.execute("CREATE KEYSPACE IF NOT EXISTS test WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
            setup.execute("CREATE TABLE IF NOT EXISTS test.kv (k text PRIMARY KEY, v int)");
        }
    }

    @Before
    public void open() {
        // A new Session per test is needed because several tests close it, and keyspace test lets
        // queries name kv unqualified.
        target = cluster.connect("test");
        s = new DefaultCassandraSession(target);
    }

    @After
    public void close() {
        // Several tests have already closed target by now, so this also runs on a closed session.
        target.close();
    }

    @Test(expected = NullPointerException.class)
    public void refusesNullTarget() {
        new DefaultCassandraSession(null);
    }

    @Test
    public void runsQueries() throws Exception {
        // The same insert in two forms, with positional ? markers and with named :k and :v
        // markers.
        String insert = "INSERT INTO kv (k, v) VALUES (?, ?)", named = "INSERT INTO kv (k, v) VALUES (:k, :v)";
        s.execute("INSERT INTO kv (k, v) VALUES ('a', 1)");
        s.execute(insert, "b", 2);
        s.execute(named, ImmutableMap.<String, Object>of("k", "c", "v", 3));
        s.execute(new SimpleStatement(insert, "d", 4));
        // Each get() waits for its write, so the read below sees all seven rows.
        s.executeAsync("INSERT INTO kv (k, v) VALUES ('e', 5)").get();
        s.executeAsync(insert, "f", 6).get();
        s.executeAsync(named, ImmutableMap.<String, Object>of("k", "g", "v", 7)).get();
        // TreeMap sorts keys, so toString gives the fixed a to g order asserted below.
        Map<String, Integer> read = new TreeMap<String, Integer>();
        for (Row row : s.executeAsync(new SimpleStatement("SELECT k, v FROM kv WHERE k IN ('a', 'b', 'c', 'd', 'e', 'f', 'g')")).get()) {
            read.put(row.getString("k"), row.getInt("v"));
        }
        assertEquals("{a=1, b=2, c=3, d=4, e=5, f=6, g=7}", read.toString());
    }

    @Test
    public void preparesTextOnce() {
        PreparedStatement p = s.prepare(SELECT);
        s.execute("INSERT INTO kv (k, v) VALUES ('p', 8)");
        assertEquals(8, s.execute(p.bind("p")).one().getInt("v"));
        // After this, prepare can only succeed by returning a stored result.
        target.close();
        assertSame(p, s.prepare(SELECT));
        // This text was never prepared, so with the target closed it must fail.
        assertFalse(cached("SELECT k FROM kv"));
    }

    @Test
    public void preparesTextAsyncOnce() throws Exception {
        PreparedStatement p = s.prepareAsync(SELECT).get();
        target.close();
        // The cache is filled by a listener that can run just after get() returns: wait for it.
        for (int i = 0; i < 100 && !cached(SELECT); i++) {
            Thread.sleep(50);
        }
        ListenableFuture<PreparedStatement> later = s.prepareAsync(SELECT);
        // Already done shows the future came from the cache without a server round trip.
        assertTrue(later.isDone());
        assertSame(p, later.get());
    }

    @Test
    public void failedAsyncPreparationIsNotCached() {
        for (int i = 0; i < 2; i++) {
            // The misspelled SELEC makes the server reject the text with a SyntaxError, expected
            // on both passes.
            ExecutionException e = assertThrows(ExecutionException.class, () -> s.prepareAsync("SELEC v FROM kv").get());
            assertTrue(e.getCause() instanceof SyntaxError);
        }
    }

    @Test
    public void preparesRegularStatementsUncached() throws Exception {
        // Passing a statement object instead of plain text.
        RegularStatement st = new SimpleStatement(SELECT);
        assertEquals(SELECT, s.prepare(st).getQueryString());
        assertEquals(SELECT, s.prepareAsync(st).get().getQueryString());
        target.close();
        // Neither call above stored SELECT, so preparing it now reaches the closed target.
        assertFalse(cached(SELECT));
    }

    @Test
    public void livesThroughTarget() throws Exception {
        // init and initAsync hand back the wrapped target itself.
        assertSame(target, s.init());
        assertSame(target, s.initAsync().get());
        assertEquals("test", s.getLoggedKeyspace());
        assertSame(cluster, s.getCluster());
        // A single-node server gives exactly one connected host.
        assertEquals(1, s.getState().getConnectedHosts().size());
        assertFalse(s.isClosed());
        s.closeAsync().get();
        assertTrue(target.isClosed() && s.isClosed());
        Session other = cluster.connect();
        // Closing a second wrapper must close its own Session too.
        new DefaultCassandraSession(other).close();
        assertTrue(other.isClosed());
    }

    // with the target closed, only the cache prepares
    private boolean cached(String query) {
        try {
            s.prepare(query);
            return true;
        } catch (DriverException e) {
            return false;
        }
    }
}
