// Stand-in for Mojang logging: com.mojang.logging.LogUtils, only what the mod calls.
package com.mojang.logging;

public class LogUtils {
}
