/*
 * Parses a comma-separated list of key=rank pairs into an unmodifiable map and keeps the result.
 * Calling again with an equal string returns the same map without parsing again.
 */
package com.nortavex.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class CombatAdvancementCache {
    private String encoded;
    private Map<Integer, Integer> ranks;

    Map<Integer, Integer> decode(String current) {
        if (ranks != null && Objects.equals(encoded, current)) {
            return ranks;
        }
        Map<Integer, Integer> decoded = new HashMap<>();
        if (current == null || current.isBlank()) {
            encoded = current;
            ranks = Map.copyOf(decoded);
            return ranks;
        }
        for (String token : current.split(",")) {
            int separator = token.indexOf('=');
            // Tokens with no '=', with nothing before it, or with nothing after it are skipped.
            // For example, "3=7,5=0,x=2,9=" decodes to {3=4}: 7 is capped at 4, rank 0 is dropped,
            // x fails parsing, and 9= is skipped.
            if (separator <= 0 || separator >= token.length() - 1) {
                continue;
            }
            try {
                int key = Integer.parseInt(token.substring(0, separator));
                int rank = Math.max(0, Math.min(4, Integer.parseInt(token.substring(separator + 1))));
                if (rank > 0) {
                    decoded.put(key, rank);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        encoded = current;
        ranks = Map.copyOf(decoded);
        return ranks;
    }
}
