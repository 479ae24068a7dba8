package net.fc.ec3;

import java.nio.file.Path;

import net.fc.ec3.betting.Betting;

/** EC3's client entry: loads the settings and the betting ledger. */
public final class EC3Client {
    private EC3Client() {}

    public static Config CONFIG;

    /** Settings from {@code <configDir>/ec3.json}, then the ledger in {@code <configDir>/betting/}. */
    public static void init(Path configDir) {
        CONFIG = Config.load(configDir.resolve("ec3.json"));
        Betting.init(configDir);
    }
}
