/*
 * Stand-in for the in-game HUD notice. The game's renderer is not part of this
 * project: a notice is printed as one line, "[EC3] " and its text without the
 * § colour codes.
 */
package net.fc.ec3;

public final class Notice {
    private Notice() {}

    /** Show a notice for {@code seconds} (the console has no HUD, so it is printed once). */
    public static void show(String text, int seconds) {
        // "§." removes each § together with the one character after it, so "§6Betting §8·" prints
        // as "Betting ·".
        System.out.println("[EC3] " + text.replaceAll("§.", ""));
    }
}
