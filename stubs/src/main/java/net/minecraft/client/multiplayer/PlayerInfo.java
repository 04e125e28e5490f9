// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.PlayerInfo, only what the mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** One entry of the online player list. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_105312_() {
        return profile;
    }
}
