// Stand-in for Minecraft's ClientPacketListener: commands go straight to the integrated server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.server.IntegratedServer;

public class ClientPacketListener {
    private final IntegratedServer server;

    public ClientPacketListener(IntegratedServer server) {
        this.server = server;
    }

    public void sendCommand(String command) {
        server.runCommand(command);
    }
}
