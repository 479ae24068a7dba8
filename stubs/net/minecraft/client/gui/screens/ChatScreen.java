/* Stand-in for the game's chat bar: keeps the text it opens with. */
package net.minecraft.client.gui.screens;

public class ChatScreen extends Screen {
    public final String text;

    public ChatScreen(String text, boolean fromCommandKey) { this.text = text; }

    public ChatScreen(String text, boolean fromCommandKey, boolean restoring) { this(text, fromCommandKey); }

    @Override
    public String toString() { return "[chat] " + text; }
}
