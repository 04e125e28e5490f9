// Stand-in for Mojang Brigadier: com.mojang.brigadier.Command, only what the mod calls.
package com.mojang.brigadier;

public interface Command<S> {
}
