package org.renvano.cachestore.example;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;

/**
 * Plays the user's application: starts every node of a Spring configuration, loads each cache through
 * its store, prints the caches and stops the nodes.
 */
public class LoadCachesExample {
    /**
     * @param args Path or URL of a Spring configuration; the shipped example when none is given.
     */
    public static void main(String[] args) {
        Ignite ignite = Ignition.start(args.length > 0 ? args[0] : "example/ignite.xml");

        try {
            for (String name : ignite.cacheNames()) {
                IgniteCache<Object, Object> cache = ignite.cache(name).withKeepBinary();

                cache.loadCache(null);

                System.out.println(name + ": " + cache.size() + " entries");

                for (Cache.Entry<Object, Object> e : cache)
                    System.out.println("  " + e.getKey() + " = " + e.getValue());
            }
        }
        finally {
            Ignition.stopAll(false);
        }
    }
}
