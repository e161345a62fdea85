/*
 * Session type that the caching wrapper in this package implements.
 */
package com.meltatia.cassandra;

import com.datastax.driver.core.Session;

public interface CassandraSession extends Session {
}
