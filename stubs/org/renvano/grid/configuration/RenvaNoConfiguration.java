package org.renvano.grid.configuration;

/**
 * Stand-in for the renvano-core jar, which is not served: the store only looks this class up by name.
 */
public class RenvaNoConfiguration {
}
