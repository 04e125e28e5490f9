// Stand-in for Mojang DataFixerUpper: com.mojang.datafixers.util.Pair, only what the mod calls.
package com.mojang.datafixers.util;

public class Pair<F, S> {
}
