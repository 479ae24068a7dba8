/* Stand-in for the game's local player: only its server connection. */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer {
    public ClientPacketListener connection = new ClientPacketListener();
}
