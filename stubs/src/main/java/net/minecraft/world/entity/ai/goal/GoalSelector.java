// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.GoalSelector, only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Goals by priority. Each evaluation stops running goals that can no longer continue, then starts
 * every goal that can be used and whose flags are free or held by a goal it may replace (a goal
 * with a lower priority number wins; its flags are locked while it runs), then ticks running goals.
 */
public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean m_8036_() {
            return false;
        }
    }) {
        @Override
        public boolean m_7620_() {
            return false;
        }
    };

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public GoalSelector() {
    }

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        this.availableGoals.add(new WrappedGoal(priority, goal));
    }

    /** tick: full evaluation, then tick every running goal. */
    public void m_25373_() {
        for (WrappedGoal wrapped : List.copyOf(this.availableGoals)) {
            if (wrapped.m_7620_() && !wrapped.m_8045_()) {
                wrapped.m_8041_();
            }
        }
        this.lockedFlags.entrySet().removeIf(entry -> !entry.getValue().m_7620_());
        for (WrappedGoal wrapped : List.copyOf(this.availableGoals)) {
            if (!wrapped.m_7620_() && this.goalCanBeReplacedForAllFlags(wrapped) && wrapped.m_8036_()) {
                for (Goal.Flag flag : wrapped.m_7684_()) {
                    WrappedGoal old = this.lockedFlags.getOrDefault(flag, NO_GOAL);
                    old.m_8041_();
                    this.lockedFlags.put(flag, wrapped);
                }
                wrapped.m_8056_();
            }
        }
        this.m_186081_(true);
    }

    /** tickRunningGoals: every running goal when forced, else only those that want every tick. */
    public void m_186081_(boolean force) {
        for (WrappedGoal wrapped : List.copyOf(this.availableGoals)) {
            if (wrapped.m_7620_() && (force || wrapped.m_183429_())) {
                wrapped.m_8037_();
            }
        }
    }

    private boolean goalCanBeReplacedForAllFlags(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) {
            if (!this.lockedFlags.getOrDefault(flag, NO_GOAL).m_25625_(goal)) {
                return false;
            }
        }
        return true;
    }

}
