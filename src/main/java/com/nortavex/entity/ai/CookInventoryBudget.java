/*
 * Each retention limit is used up by successive calls, so earlier calls are kept first. With a
 * fuel limit of 10, surplusFuel(6) keeps 6 and returns 0, and then surplusFuel(8) keeps 4 and
 * returns 4. Negative counts and limits count as zero.
 */
package com.nortavex.entity.ai;

/** Splits carried counts into kept and surplus amounts against fixed retention limits. */
final class CookInventoryBudget {
    private int fuelRemaining;
    private int shareableRemaining;
    private int rationRemaining;

    CookInventoryBudget(int fuelToRetain, int shareableToRetain, int rationsToRetain) {
        this.fuelRemaining = Math.max(0, fuelToRetain);
        this.shareableRemaining = Math.max(0, shareableToRetain);
        this.rationRemaining = Math.max(0, rationsToRetain);
    }

    int surplusFuel(int carried) {
        int keep = Math.min(Math.max(0, carried), this.fuelRemaining);
        this.fuelRemaining -= keep;
        return Math.max(0, carried - keep);
    }

    int surplusShareable(int carried) {
        int keep = Math.min(Math.max(0, carried), this.shareableRemaining);
        this.shareableRemaining -= keep;
        return Math.max(0, carried - keep);
    }

    int surplusRations(int carried) {
        int keep = Math.min(Math.max(0, carried), this.rationRemaining);
        this.rationRemaining -= keep;
        return Math.max(0, carried - keep);
    }

    /**
     * Leaves the budget untouched; with limit 16, carrying 20 gives 0 and carrying 5 gives 11.
     */
    static int remainingFuelCapacity(int carried, int limit) {
        return Math.max(0, limit - Math.max(0, carried));
    }
}
