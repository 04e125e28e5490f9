// Stand-in for Minecraft 1.20.1: net.minecraft.util.FormattedCharSequence, only what the mod calls.
package net.minecraft.util;

/** A line of display text (produced by Font.split); the host reads its plain text. */
public interface FormattedCharSequence {
}
