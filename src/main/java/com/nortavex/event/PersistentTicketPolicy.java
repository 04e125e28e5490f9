/*
 * Pure set logic with no side effects that decides which tickets to drop or request, plus a table
 * that maps an owner's presence to an action.
 */
package com.nortavex.event;

import java.util.HashSet;
import java.util.Set;

/** Set reconciliation between currently held and desired tickets. */
final class PersistentTicketPolicy {
    private PersistentTicketPolicy() {
    }

    record Reconciliation<T>(
            Set<T> removeTicking,
            Set<T> addTicking,
            Set<T> removeNonTicking
    ) {
    }

    /**
     * Removes tickets that are held but not desired and adds desired ones not yet held, while
     * every non-ticking ticket is scheduled for removal. Ticking {A, B}, non-ticking {C} and
     * desired {B, D} give remove {A}, add {D} and removeNonTicking {C}. The inputs are copied
     * rather than altered, and the results are unmodifiable.
     */
    static <T> Reconciliation<T> reconcile(
            Set<T> ticking,
            Set<T> nonTicking,
            Set<T> desired
    ) {
        Set<T> remove = new HashSet<>(ticking);
        remove.removeAll(desired);
        Set<T> add = new HashSet<>(desired);
        add.removeAll(ticking);

        return new Reconciliation<>(
                Set.copyOf(remove),
                Set.copyOf(add),
                Set.copyOf(nonTicking)
        );
    }

    /** A confirmed-invalid owner releases its tickets; an unresolved one does not. */
    enum OwnerPresence {
        LIVE_RECRUIT,
        CONFIRMED_INVALID,
        UNRESOLVED
    }

    enum OwnerDecision {
        RECONCILE,
        RELEASE_CONFIRMED_INVALID,
        WAIT,
        PRESERVE_UNRESOLVED
    }

    /**
     * An unresolved owner yields WAIT while the entity scope is not ready and PRESERVE_UNRESOLVED
     * once it is. The switch covers all three presences, so it needs no default branch.
     */
    static OwnerDecision ownerDecision(
            OwnerPresence presence,
            boolean entityScopeReady
    ) {
        return switch (presence) {
            case LIVE_RECRUIT -> OwnerDecision.RECONCILE;
            case CONFIRMED_INVALID -> OwnerDecision.RELEASE_CONFIRMED_INVALID;
            case UNRESOLVED -> entityScopeReady
                    ? OwnerDecision.PRESERVE_UNRESOLVED
                    : OwnerDecision.WAIT;
        };
    }
}
