// Stand-in for Minecraft 1.20.1: net.minecraft.util.RandomSource, only what the mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    double m_188500_();

    float m_188501_();

    int m_188503_(int bound);

    /** create: a new source backed by java.util.Random. */
    static RandomSource m_216327_() {
        Random random = new Random(standin.Seeds.next());
        return new RandomSource() {
            @Override
            public double m_188500_() {
                return random.nextDouble();
            }

            @Override
            public float m_188501_() {
                return random.nextFloat();
            }

            @Override
            public int m_188503_(int bound) {
                return random.nextInt(bound);
            }
        };
    }
}
