// Stand-in for Mojang Brigadier: com.mojang.brigadier.builder.ArgumentBuilder, only what the mod calls.
package com.mojang.brigadier.builder;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
}
