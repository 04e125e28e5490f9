// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.schedule.Activity, only what the mod calls.
package net.minecraft.world.entity.schedule;

public class Activity {
    /** CORE */
    public static final Activity f_37978_ = new Activity("core");
    /** IDLE */
    public static final Activity f_37979_ = new Activity("idle");
    /** REST */
    public static final Activity f_37982_ = new Activity("rest");
    /** PANIC */
    public static final Activity f_37984_ = new Activity("panic");
    /** RAID */
    public static final Activity f_37985_ = new Activity("raid");
    /** PRE_RAID */
    public static final Activity f_37986_ = new Activity("pre_raid");
    /** HIDE */
    public static final Activity f_37987_ = new Activity("hide");

    private final String name;

    /**
     * Constants are only constructed, not registered, unlike Minecraft, which puts each in its
     * activity registry.
     */
    private Activity(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
