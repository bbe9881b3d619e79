package org.renvano.cachestore;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.cache.integration.CacheLoaderException;

import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.cache.store.jdbc.CacheJdbcPojoStore;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.lang.IgniteBiInClosure;
import org.jetbrains.annotations.Nullable;

/**
 * A CacheJdbcPojoStore that can load the cache through a data streamer on a single server node.
 */
public class HiveCacheJdbcPojoStore<K, V> extends CacheJdbcPojoStore<K, V> {

    static {
        try {
            // Class initialization fails with ExceptionInInitializerError when this class is
            // missing, so the store cannot be used without it on the classpath.
            Class.forName("org.renvano.grid.configuration.RenvaNoConfiguration");
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("RenvaNoConfiguration class is not found, maybe renvano-core jar is missing", e);
        }
    }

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
    @Override
    public void loadCache(final IgniteBiInClosure<K, V> clo,
        @Nullable Object... args) throws CacheLoaderException {
        // With the streamer on, the caller's closure is ignored, and every node except the target
        // loads nothing.
        if (streamerEnabled) {
            // Load cache only on one node by using data streamer.
            if (isTargetNodeForStreaming(ignite.cluster().localNode())) {
                ignite.log().info("Create a data streamer for load cache: " + session().cacheName());
                // Closing the streamer at the end of the try flushes buffered entries before
                // loadCache returns.
                try (IgniteDataStreamer<K, V> streamer = ignite.dataStreamer(session().cacheName())) {
                    super.loadCache(new StreamerClosure<>(streamer), args);
                }
            }
        }
        else
            super.loadCache(clo, args);
    }

    /**
     * Check if current node is target node where we load all data.
     *
     * @param node Local cluster node.
     * @return True if local node is the target node.
     */
    private boolean isTargetNodeForStreaming(ClusterNode node) {
        // Get sorted server nodes cluster.
        List<ClusterNode> srvNodes = getServerNodes();

        // Get target node to load cache.
        int nodeIdx = (session().cacheName().hashCode() & Integer.MAX_VALUE) % srvNodes.size();
        // Masking the sign bit keeps the index non-negative: hashCode -7 becomes 2147483641, and
        // 2147483641 % 3 = 1. With no server nodes, the modulo throws ArithmeticException.
        ClusterNode targetNode = srvNodes.get(nodeIdx);

        // Nodes are matched by id, so only one node in the sorted list passes.
        return targetNode.id().equals(node.id());
    }

    private List<ClusterNode> getServerNodes() {
        // Sorting by join order gives every node with the same topology view the same list, and so
        // the same target.
        return ignite.cluster().nodes().stream()
            .filter(n -> !n.isClient())
            .sorted(Comparator.comparingLong(ClusterNode::order))
            .collect(Collectors.toList());
    }

    /**
     * Wrapper class for IgniteDataStreamer to make it possible use IgniteDataStreamer in CacheLoader methods.
     */
    private static class StreamerClosure<K, V> implements IgniteBiInClosure<K, V> {
        /** Streamer. */
        private IgniteDataStreamer<K, V> streamer;

        /**
         * @param streamer Streamer.
         */
        private StreamerClosure(IgniteDataStreamer<K, V> streamer) {
            this.streamer = streamer;
        }

        @Override public void apply(K k, V v) {
            // Entries go to the streamer's buffer, not to the cache directly.
            streamer.addData(k, v);
        }
    }
}
