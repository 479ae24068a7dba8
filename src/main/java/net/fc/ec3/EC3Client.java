package net.fc.ec3;

import java.nio.file.Path;

import net.fc.ec3.betting.Betting;
import net.minecraft.client.Minecraft;

/** EC3's client entry: loads the settings and the ledger, and takes the game's events. */
public final class EC3Client {
    private EC3Client() {}

    public static Config CONFIG;

    /** Settings from {@code <configDir>/ec3.json}, then the ledger in {@code <configDir>/betting/}. */
    public static void init(Path configDir) {
        CONFIG = Config.load(configDir.resolve("ec3.json"));
        Betting.init(configDir);
    }

    /** A chat line from the server. */
    public static void onChat(String line) { Betting.onChatLine(line); }

    /** Every client tick: auction expiry, queued refunds, autosave. */
    public static void onTick(Minecraft mc) { Betting.tick(mc); }

    /** The hotkeys: judge the oldest bet, or move the multiplier. */
    public static void onKey(String key, Minecraft mc) {
        switch (key) {
            case "win" -> Betting.markWin(mc);
            case "lose" -> Betting.markLose();
            case "up" -> Betting.multiplierUp();
            case "down" -> Betting.multiplierDown();
            default -> { }
        }
    }

    /** The game is closing: keep what changed since the last autosave. */
    public static void onStop() { Betting.save(); }
}
