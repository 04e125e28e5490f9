// Stand-in for Mojang Brigadier: com.mojang.brigadier.CommandDispatcher, only what the mod calls.
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
