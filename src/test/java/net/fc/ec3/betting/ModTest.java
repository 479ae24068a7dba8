/*
 * Base for the mod's tests: each test gets a temporary config folder, a fresh connected player and
 * an empty ledger, with System.out captured so notices and sent commands can be checked. type
 * feeds lines through the console host's Main.handle and then runs one tick, last finds a player's
 * newest entry, and printed returns and clears the capture.
 */
package net.fc.ec3.betting;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;

/** The mod loaded on a fresh config folder, with what it prints captured. */
abstract class ModTest {
    @TempDir Path dir;
    final Minecraft mc = Minecraft.getInstance();
    Config cfg;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @BeforeEach
    void start() {
        stdout = System.out;
        // Everything printed, notices and "-> /" commands alike, goes into the buffer until stop
        // restores the real output.
        System.setOut(new PrintStream(out, true, UTF_8));
        // A new player each time, since some tests set it to null.
        mc.player = new LocalPlayer();
        EC3Client.init(dir);
        cfg = EC3Client.CONFIG;
        Betting.resetAll(); // Betting's state is static: drop an earlier test's auction
        // Drops whatever init printed.
        out.reset();
    }

    @AfterEach
    void stop() { System.setOut(stdout); }

    /** Input lines as the console client takes them before a tick, then the tick. */
    void type(String... lines) {
        for (String line : lines) Main.handle(line, mc);
        // Exactly one tick after all the lines, so tick-driven work such as refunds or auction
        // expiry runs once per call; type() alone is just a tick.
        EC3Client.onTick(mc);
    }

    /** The player's newest ledger entry. */
    Betting.Entry last(String user) {
        Betting.Entry found = null;
        // Keeps overwriting, so the last match in ledger order wins.
        for (Betting.Entry e : Betting.all()) if (e.user.equals(user)) found = e;
        return found;
    }

    /** What was printed since the last call. */
    String printed() {
        String s = out.toString(UTF_8);
        out.reset();
        return s;
    }
}
