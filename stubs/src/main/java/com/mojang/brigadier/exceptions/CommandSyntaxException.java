// Stand-in for Mojang Brigadier: com.mojang.brigadier.exceptions.CommandSyntaxException, only what the mod calls.
package com.mojang.brigadier.exceptions;

/** A command that could not be parsed or run; the message is shown to the sender. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
