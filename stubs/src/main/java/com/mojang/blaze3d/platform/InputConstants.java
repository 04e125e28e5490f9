// Stand-in for Minecraft 1.20.1: com.mojang.blaze3d.platform.InputConstants, only what the mod calls.
package com.mojang.blaze3d.platform;

/** Input key identities: what kind of code a key mapping's default value is. */
public class InputConstants {
    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
