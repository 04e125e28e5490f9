/*
 * Decides whether a repeated warning may fire again: it is due on first use (the `Long.MIN_VALUE`
 * sentinel), when time has gone backwards, or once at least max(1, intervalTicks) ticks have
 * passed.
 */
package com.nortavex.diagnostic;

final class DiagnosticTiming {
    static boolean warningDue(long now, long lastWarningTick, long intervalTicks) {
        if (lastWarningTick == Long.MIN_VALUE || now < lastWarningTick) return true;
        long elapsed = now - lastWarningTick;
        return elapsed < 0L || elapsed >= Math.max(1L, intervalTicks);
    }

    private DiagnosticTiming() {}
}
