/*
 * Builds HiveCacheJdbcPojoStore instances by copying this factory's inherited settings and its own
 * streamer flag onto a new store, then attaching a data source. The data source is chosen by
 * precedence: one set through setDataSource, then a named Spring bean from the injected
 * application context, then the data source factory. If none of these is set, the store gets no
 * data source here. The directly set data source is held in a transient field, so it is not
 * serialized with the factory.
 */
package org.renvano.cachestore;

import javax.sql.DataSource;

import org.apache.ignite.IgniteException;
import org.apache.ignite.cache.store.jdbc.CacheJdbcPojoStore;
import org.apache.ignite.cache.store.jdbc.CacheJdbcPojoStoreFactory;
import org.apache.ignite.internal.IgniteComponentType;
import org.apache.ignite.internal.util.spring.IgniteSpringHelper;
import org.apache.ignite.resources.SpringApplicationContextResource;

/**
 * Factory that creates {@link HiveCacheJdbcPojoStore} instances.
 */
public class HiveCacheJdbcPojoStoreFactory<K, V> extends CacheJdbcPojoStoreFactory<K, V> {
    /** Data source. */
    private transient DataSource dataSrc;

    /** Spring application context. */
    @SpringApplicationContextResource
    private transient Object appCtx;

    /** Enabled data streamer for loadCache operation. */
    private boolean streamerEnabled = true;

    /**
     * Set data streamer enabled for load cache operation.
     *
     * @param enabled True for data streamer enabled operation.
     */
    public void setStreamerEnabled(boolean enabled) {
        this.streamerEnabled = enabled;
    }

    /**
     * @return True for data streamer enabled operation.
     */
    public boolean isStreamerEnabled() {
        return streamerEnabled;
    }

    /** {@inheritDoc} */
    @Override public CacheJdbcPojoStore<K, V> create() {
        HiveCacheJdbcPojoStore<K, V> store = new HiveCacheJdbcPojoStore<>();

        store.setBatchSize(getBatchSize());
        store.setDialect(getDialect());
        store.setMaximumPoolSize(getMaximumPoolSize());
        store.setMaximumWriteAttempts(getMaximumWriteAttempts());
        store.setParallelLoadCacheMinimumThreshold(getParallelLoadCacheMinimumThreshold());
        store.setTypes(getTypes());
        store.setHasher(getHasher());
        store.setTransformer(getTransformer());
        store.setSqlEscapeAll(isSqlEscapeAll());
        // The flag defaults to true, so stores from this factory load through a data streamer
        // unless it is turned off.
        store.setStreamerEnabled(isStreamerEnabled());

        // The order of these checks sets precedence: the direct data source wins over the bean
        // name, which wins over the data source factory.
        if (dataSrc != null)
            store.setDataSource(dataSrc);
        else if (getDataSourceBean() != null) {
            // A bean lookup needs the injected context, so this fails at once rather than
            // returning a store without a data source.
            if (appCtx == null)
                throw new IgniteException("Spring application context resource is not injected.");

            try {
                IgniteSpringHelper spring = IgniteComponentType.SPRING.create(false);

                store.setDataSource(spring.loadBeanFromAppContext(appCtx, getDataSourceBean()));
            }
            catch (Exception e) {
                // Any lookup failure, including a missing bean, is rethrown with the bean name and
                // context attached.
                throw new IgniteException("Failed to load bean in application context [beanName=" +
                    getDataSourceBean() + ", igniteConfig=" + appCtx + ']', e);
            }
        }
        else if (getDataSourceFactory() != null)
            store.setDataSource(getDataSourceFactory().create());

        return store;
    }

    /** {@inheritDoc} */
    @Override public CacheJdbcPojoStoreFactory<K, V> setDataSource(DataSource dataSrc) {
        // The data source is stored here so that create can read it, and it is also passed to the
        // parent, whose result is returned.
        this.dataSrc = dataSrc;

        return super.setDataSource(dataSrc);
    }
}
