/*
 * Stand-in for the game client (Minecraft is served by no registry here): only
 * the members EC3 calls. One client, whose player is connected.
 */
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /**
     * Non-null from the start here; the real client keeps it null outside a world.
     */
    public LocalPlayer player = new LocalPlayer();
    /** The screen last shown (null = in game). */
    public Screen screen;

    public static Minecraft getInstance() { return INSTANCE; }

    /** Run a task on the client thread; the console client has only that one. */
    public void execute(Runnable task) { task.run(); }

    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        System.out.println(screen);
    }
}
