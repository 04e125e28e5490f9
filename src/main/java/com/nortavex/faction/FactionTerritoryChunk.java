/*
 * Chunk coordinate within a named dimension; null dimensions become empty strings.
 */
package com.nortavex.faction;

public record FactionTerritoryChunk(String dimension, int x, int z) {
    public FactionTerritoryChunk {
        dimension = dimension == null ? "" : dimension;
    }
}
