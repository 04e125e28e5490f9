// Stand-in for Forge 47: net.minecraftforge.client.ForgeHooksClient, only what the mod calls.
package net.minecraftforge.client;

public class ForgeHooksClient {
}
