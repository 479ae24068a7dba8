/*
 * Stand-in for the game client's start: a console host that loads EC3, runs the
 * client thread at 20 ticks a second and hands the mod what standard input says.
 *   /<command>        a command typed in chat: the mod's /bet, else sent to the server
 *   key win|lose|up|down   a hotkey
 *   any other line    a chat line from the server
 * The end of input closes the game.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fc.ec3.EC3Client;
import net.minecraft.client.Minecraft;

public final class Main {
    private Main() {}

    private static final ConcurrentLinkedQueue<String> INPUT = new ConcurrentLinkedQueue<>();
    private static volatile boolean inputEnded = false;

    public static void main(String[] args) throws Exception {
        EC3Client.init(Path.of(args.length > 0 ? args[0] : "config"));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) INPUT.add(line);
            } catch (Exception ex) {
                System.err.println("input failed: " + ex);
            }
            inputEnded = true;
        }, "input");
        reader.setDaemon(true);
        reader.start();
        Minecraft mc = Minecraft.getInstance();
        while (true) {
            boolean last = inputEnded; // read first: every line is queued before the flag is set
            for (String line; (line = INPUT.poll()) != null; ) handle(line, mc);
            EC3Client.onTick(mc);
            if (last) break;
            Thread.sleep(50);
        }
        EC3Client.onStop();
        System.exit(0);
    }

    /** One input line, as the game would pass it on. */
    public static void handle(String line, Minecraft mc) {
        line = line.strip();
        if (line.startsWith("/")) {
            if (!EC3Client.onCommand(line.substring(1))) mc.player.connection.sendCommand(line.substring(1));
        }
        else if (line.startsWith("key ")) EC3Client.onKey(line.substring(4).strip(), mc);
        else if (!line.isEmpty()) EC3Client.onChat(line);
    }
}
