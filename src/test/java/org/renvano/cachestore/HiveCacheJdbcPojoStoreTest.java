/*
 * Tests HiveCacheJdbcPojoStore against an in-memory H2 database. One test starts the example
 * Ignite configuration, loads two caches and uses H2 query statistics to count how many SELECTs on
 * PERSON each load ran. The other loads the store class in an isolated class loader and expects
 * its static initializer to fail.
 */
package org.renvano.cachestore;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.stream.Stream;

import javax.cache.integration.CacheLoader;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.store.jdbc.CacheJdbcPojoStore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HiveCacheJdbcPojoStoreTest {
    /** The example's database. */
    private static final String DB_URL =
        "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:example/data.sql'";

    /**
     * The example's two server nodes: the streamed cache is read on one node, the plain one on both.
     */
    @Test(timeout = 120_000)
    public void loadCacheReadsOnOneNodeWithStreamerAndOnEveryNodeWithout() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive even when no connection is open;
        // this connection stays open for the whole test.
        try (Connection conn = DriverManager.getConnection(DB_URL)) {
            long rows = count(conn, "SELECT COUNT(*) FROM PERSON");

            // This enables INFORMATION_SCHEMA.QUERY_STATISTICS, which counts executions for each
            // statement.
            conn.createStatement().execute("SET QUERY_STATISTICS TRUE");

            Ignite ignite = Ignition.start("example/ignite.xml");

            try {
                long streamedReads = load(ignite.cache("streamed"), rows, conn);
                long plainReads = load(ignite.cache("plain"), rows, conn);

                assertTrue(streamedReads > 0);
                // The plain cache is read on both nodes, so it should make exactly twice the reads
                // of the streamed cache.
                assertEquals(2 * streamedReads, plainReads);
            }
            finally {
                // Nodes are stopped in finally, so they go down even when an assertion fails.
                Ignition.stopAll(true);
            }
        }
    }

    /**
     * @return How many reads of the table the load made.
     */
    private static long load(IgniteCache<?, ?> cache, long rows, Connection conn) throws SQLException {
        // SUM over no matching rows gives NULL, and COALESCE turns that into 0.
        String reads = "SELECT COALESCE(SUM(EXECUTION_COUNT), 0) FROM INFORMATION_SCHEMA.QUERY_STATISTICS " +
            "WHERE SQL_STATEMENT LIKE ?";
        long before = count(conn, reads, "SELECT%PERSON%");

        cache.loadCache(null);

        // A size equal to the row count means every row was loaded.
        assertEquals(rows, cache.size());

        // The result is the difference between the two counts; for example, 3 before and 5 after
        // gives 2 reads.
        return count(conn, reads, "SELECT%PERSON%") - before;
    }

    private static long count(Connection conn, String sql, Object... args) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1.
            for (int i = 0; i < args.length; i++)
                stmt.setObject(i + 1, args[i]);

            try (ResultSet rs = stmt.executeQuery()) {
                // The result of next() is not checked, so callers must pass a query that returns
                // exactly one row.
                rs.next();

                return rs.getLong(1);
            }
        }
    }

    @Test public void refusesToStartWithoutRenvanoCore() throws Exception {
        // These are the code-source locations of the store, the Ignite JDBC store and the JCache
        // API.
        URL[] urls = Stream.of(HiveCacheJdbcPojoStore.class, CacheJdbcPojoStore.class, CacheLoader.class)
            .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);

        // The platform loader as parent hides the application class path, so only these three
        // locations are visible.
        try (URLClassLoader ldr = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            // Passing true runs the class's static initializers.
            Class.forName(HiveCacheJdbcPojoStore.class.getName(), true, ldr);
            fail("No error");
        }
        catch (ExceptionInInitializerError e) {
            assertEquals("RenvaNoConfiguration class is not found, maybe renvano-core jar is missing",
                e.getCause().getMessage());
        }
    }
}
