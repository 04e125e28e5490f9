// Stand-in for Mojang logging: com.mojang.logging.LogUtils, only what the mod calls.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    private LogUtils() {
    }

    /** The slf4j logger named after the calling class. */
    public static Logger getLogger() {
        String caller = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()
                .map(StackWalker.StackFrame::getClassName).orElse("LogUtils"));
        return LoggerFactory.getLogger(caller);
    }
}
