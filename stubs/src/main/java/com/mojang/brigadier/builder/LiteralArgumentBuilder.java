// Stand-in for Mojang Brigadier: com.mojang.brigadier.builder.LiteralArgumentBuilder, only what the mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
}
