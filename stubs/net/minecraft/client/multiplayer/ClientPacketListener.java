/* Stand-in for the game's connection to the server: a command is printed as it would be sent. */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    public void sendCommand(String command) {
        System.out.println("-> /" + command);
    }
}
