// Stand-in for Forge 47: net.minecraftforge.fml.DistExecutor, only what the mod calls.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import standin.ModLoader;

public class DistExecutor {
    private DistExecutor() {
    }

    /** Runs the code only when the running dist matches (the host runs as the client). */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == ModLoader.DIST) {
            toRun.get().run();
        }
    }
}
