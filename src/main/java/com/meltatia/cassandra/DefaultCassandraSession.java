/*
 * Wraps a driver Session and forwards every call unchanged, except the string-based prepare and
 * prepareAsync, which read and fill a shared concurrent map from query text to prepared statement.
 * A given query string is prepared against the cluster once, and later calls reuse the stored
 * statement. The overloads that take statement objects bypass the map.
 */
package com.meltatia.cassandra;

import com.datastax.driver.core.CloseFuture;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

public class DefaultCassandraSession implements CassandraSession {

    // prepared statements cached by their query text
    private final Map<String, PreparedStatement> stmts = new ConcurrentHashMap<String, PreparedStatement>();
    private final Session target;

    public DefaultCassandraSession(Session target) {
        // A null delegate fails here with a NullPointerException rather than on the first
        // forwarded call.
        this.target = Objects.requireNonNull(target);
    }
    @Override
    public String getLoggedKeyspace() {
        return target.getLoggedKeyspace();
    }
    @Override
    public Session init() {
        return target.init();
    }
    @Override
    public ListenableFuture<Session> initAsync() {
        return target.initAsync();
    }
    @Override
    public ResultSet execute(String query) {
        return target.execute(query);
    }
    @Override
    public ResultSet execute(String query, Object... values) {
        return target.execute(query, values);
    }
    @Override
    public ResultSet execute(String query, Map<String, Object> values) {
        return target.execute(query, values);
    }
    @Override
    public ResultSet execute(Statement statement) {
        return target.execute(statement);
    }
    @Override
    public ResultSetFuture executeAsync(String query) {
        return target.executeAsync(query);
    }
    @Override
    public ResultSetFuture executeAsync(String query, Object... values) {
        return target.executeAsync(query, values);
    }
    @Override
    public ResultSetFuture executeAsync(String query, Map<String, Object> values) {
        return target.executeAsync(query, values);
    }
    @Override
    public ResultSetFuture executeAsync(Statement statement) {
        return target.executeAsync(statement);
    }
    @Override
    public PreparedStatement prepare(String query) {
        // On a hit, the cached statement is returned without contacting the cluster.
        PreparedStatement stmt = stmts.get(query);
        if (stmt == null) {
            stmt = target.prepare(query);
            // If two threads miss at once, both prepare the query; putIfAbsent keeps the first
            // stored statement and the other thread switches to it, so every caller gets the same
            // instance.
            PreparedStatement prev = stmts.putIfAbsent(query, stmt);
            if (prev != null) {
                stmt = prev;
            }
        }
        return stmt;
    }
    @Override
    public PreparedStatement prepare(RegularStatement statement) {
        // Not cached: each call prepares again through the delegate.
        return target.prepare(statement);
    }
    @Override
    public ListenableFuture<PreparedStatement> prepareAsync(String query) {
        PreparedStatement stmt = stmts.get(query);
        if (stmt == null) {
            // Concurrent misses for one query each start their own preparation, and only the first
            // result to complete is stored.
            final ListenableFuture<PreparedStatement> f = target.prepareAsync(query);
            // The direct executor runs the listener on the thread that completes the future.
            // Callers receive the delegate's future itself and do not wait for the cache write.
            f.addListener(new Runnable() {
                @Override
                public void run() {
                    // f.get() does not block because the listener fires only after completion. A
                    // failed preparation is rethrown unchecked, and nothing is cached.
                    try { stmts.putIfAbsent(query, f.get()); }
                    catch (InterruptedException | ExecutionException err) { throw new RuntimeException(err); }
                }
            }, MoreExecutors.directExecutor());
            return f;
        }
        // A hit is wrapped in an already completed future.
        return Futures.immediateFuture(stmt);
    }
    @Override
    public ListenableFuture<PreparedStatement> prepareAsync(RegularStatement statement) {
        return target.prepareAsync(statement);
    }
    @Override
    public CloseFuture closeAsync() {
        return target.closeAsync();
    }
    @Override
    public void close() {
        target.close();
    }
    @Override
    public boolean isClosed() {
        return target.isClosed();
    }
    @Override
    public Cluster getCluster() {
        return target.getCluster();
    }
    @Override
    public State getState() {
        return target.getState();
    }
}
