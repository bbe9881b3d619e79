/*
 * Tests the factory that builds HiveCacheJdbcPojoStore. One test sets every option on the factory
 * and checks that create() hands each one to the new store. The other checks which data source
 * wins: a direct data source first, then a named Spring bean, then the data source factory. That
 * test reuses a single factory and clears one source at each step, so its steps must run in the
 * order written.
 */
package org.renvano.cachestore;

import java.lang.reflect.Field;

import javax.sql.DataSource;

import org.apache.ignite.IgniteException;
import org.apache.ignite.cache.store.jdbc.JdbcType;
import org.apache.ignite.cache.store.jdbc.JdbcTypeDefaultHasher;
import org.apache.ignite.cache.store.jdbc.JdbcTypesDefaultTransformer;
import org.apache.ignite.cache.store.jdbc.dialect.H2Dialect;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HiveCacheJdbcPojoStoreFactoryTest {
    @Test public void createCarriesEveryFactorySetting() {
        HiveCacheJdbcPojoStoreFactory<Object, Object> factory = new HiveCacheJdbcPojoStoreFactory<>();
        JdbcType[] types = {new JdbcType()};

        factory.setStreamerEnabled(false);
        factory.setBatchSize(7).setDialect(new H2Dialect()).setMaximumPoolSize(3).setMaximumWriteAttempts(5)
            .setParallelLoadCacheMinimumThreshold(11).setTypes(types).setHasher(new JdbcTypeDefaultHasher())
            .setTransformer(new JdbcTypesDefaultTransformer()).setSqlEscapeAll(true);

        // The assertions below read each setting back through the concrete store type.
        HiveCacheJdbcPojoStore<Object, Object> store = (HiveCacheJdbcPojoStore<Object, Object>)factory.create();

        assertFalse(store.isStreamerEnabled());
        assertEquals(7, store.getBatchSize());
        // assertSame checks that the store holds the very instance the factory was given, not an
        // equal copy.
        assertSame(factory.getDialect(), store.getDialect());
        assertEquals(3, store.getMaximumPoolSize());
        assertEquals(5, store.getMaximumWriteAttempts());
        assertEquals(11, store.getParallelLoadCacheMinimumThreshold());
        // assertArrayEquals compares the arrays element by element, so a copied array passes as
        // well.
        assertArrayEquals(types, store.getTypes());
        assertSame(factory.getHasher(), store.getHasher());
        assertSame(factory.getTransformer(), store.getTransformer());
        assertTrue(store.isSqlEscapeAll());
    }

    @Test public void directDataSourceWinsOverBeanWhichWinsOverFactory() throws Exception {
        HiveCacheJdbcPojoStoreFactory<Object, Object> factory = new HiveCacheJdbcPojoStoreFactory<>();
        DataSource direct = new JdbcDataSource();
        DataSource fromFactory = new JdbcDataSource();

        factory.setDataSourceFactory(() -> fromFactory);
        factory.setDataSourceBean("dataSource");
        factory.setDataSource(direct);
        assertSame(direct, factory.create().getDataSource());

        // With no direct data source, the bean name decides, and create() fails because no
        // application context has been injected yet.
        factory.setDataSource(null);
        assertCreateFails(factory, "Spring application context resource is not injected.");

        // An empty context, injected as Ignite injects it: the named bean cannot be loaded.
        GenericApplicationContext ctx = new GenericApplicationContext();
        // A GenericApplicationContext must be refreshed before beans can be looked up in it.
        ctx.refresh();
        // The test writes the private appCtx field by reflection, in place of resource injection.
        Field appCtx = HiveCacheJdbcPojoStoreFactory.class.getDeclaredField("appCtx");
        appCtx.setAccessible(true);
        appCtx.set(factory, ctx);
        // The context holds no bean named dataSource, so the lookup fails.
        assertCreateFails(factory, "Failed to load bean in application context [beanName=dataSource");

        // With the bean name cleared, create() falls back to the lambda's data source.
        factory.setDataSourceBean(null);
        assertSame(fromFactory, factory.create().getDataSource());
    }

    private static void assertCreateFails(HiveCacheJdbcPojoStoreFactory<Object, Object> factory, String msg) {
        try {
            factory.create();
            fail("No exception");
        }
        catch (IgniteException e) {
            // Only the message prefix is checked, so trailing details are ignored; on failure, the
            // actual message is shown.
            assertTrue(e.getMessage(), e.getMessage().startsWith(msg));
        }
    }
}
