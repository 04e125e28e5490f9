/*
 * Picks the candidate with the highest adjusted score: the raw score, plus 6 if it is the sticky
 * candidate, minus 0.03 per block of distance when distances are given. It also reports the sticky
 * candidate's raw score when the sticky one was in the list.
 */
package com.nortavex.entity.ai;

import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.ToDoubleFunction;

final class CombatTargetSelector {
    private CombatTargetSelector() {}

    record Selection<T>(T candidate, double rawScore, double adjustedScore,
                        boolean stickyScored, double stickyRawScore) {
        /**
         * stickyScored is false when the sticky candidate was not in the list, and then the
         * fallback supplier is asked instead.
         */
        double stickyRawScoreOrGet(DoubleSupplier fallback) { return this.stickyScored ? this.stickyRawScore : fallback.getAsDouble(); }
    }

    static <T> Selection<T> select(List<T> candidates, T sticky, ToDoubleFunction<T> score,
                                   ToDoubleFunction<T> distanceSqr) {
        if (candidates == null || candidates.isEmpty()) return null;
        T best = null;
        double bestRaw = 0.0D;
        double bestAdjusted = 0.0D;
        boolean found = false;
        boolean stickyScored = false;
        double stickyRaw = 0.0D;
        for (T candidate : candidates) {
            double raw = score.applyAsDouble(candidate);
            double adjusted = raw;
            // Sticky is matched by reference, not by equals.
            if (candidate == sticky) {
                adjusted += 6.0D;
                stickyScored = true;
                stickyRaw = raw;
            }
            // With raw 10 at distance 100, adjusted is 10 - 3 = 7; the sticky candidate would
            // reach 13.
            if (distanceSqr != null) adjusted -= Math.sqrt(Math.max(0.0D, distanceSqr.applyAsDouble(candidate))) * 0.03D;
            // The strict comparison means a tie keeps the earlier candidate.
            if (!found || Double.compare(adjusted, bestAdjusted) > 0) {
                found = true; best = candidate; bestRaw = raw; bestAdjusted = adjusted;
            }
        }
        return new Selection<>(best, bestRaw, bestAdjusted, stickyScored, stickyRaw);
    }
}
