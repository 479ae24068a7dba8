/*
 * Routes the client's events to Betting: init fills the shared static CONFIG and then the ledger,
 * and chat lines, ticks, hotkeys and shutdown pass straight through. onCommand parses /bet. Each
 * subcommand checks its arguments first and shows a usage notice on bad input. Only a valid change
 * touches a setting, which is then saved to disk at once, or calls into Betting. All feedback goes
 * out through Notice rather than return values.
 */
package net.fc.ec3;

import static net.fc.ec3.betting.Betting.fmt;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fc.ec3.betting.Betting;
import net.minecraft.client.Minecraft;

/** EC3's client entry: loads the settings and the ledger, takes the game's events and the /bet command. */
public final class EC3Client {
    private EC3Client() {}

    /**
     * Stays null until init runs, so init must come before any handler here that reads or writes
     * it.
     */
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
        // Keys are matched exactly and are case-sensitive, so "key WIN" or an unknown key does
        // nothing.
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

    // ---- /bet ----

    private static final String USAGE = "/bet [status|on|off|min|max|mode|autopay|autorefund|delay"
            + "|game|auction|paid|session|name|resetall|report]";

    /** A command typed in chat (the text after '/'); true when it was the mod's /bet. */
    public static boolean onCommand(String command) {
        // The limit of 3 keeps everything after the subcommand intact in a[2]: "bet name Big
        // Saturday" gives ["bet", "name", "Big Saturday"].
        String[] a = command.strip().split("\\s+", 3);
        // The whole first word must be "bet", so "/betting" falls through to the server. a[0]
        // always exists, because splitting an empty string still yields one element.
        if (!a[0].equalsIgnoreCase("bet")) return false;
        // A plain "/bet" shows the status.
        String sub = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "status";
        String rest = a.length > 2 ? a[2].strip() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        // Holds the single argument in lower case, or "" when there are zero or several arguments,
        // so "/bet mode gamble extra" ends in usage.
        String one = args.length == 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        switch (sub) {
            case "status" -> status();
            // on and off take no argument; any extra words are ignored.
            case "on", "off" -> { CONFIG.bettingEnabled = sub.equals("on"); saved("betting §f" + sub); }
            case "min", "max" -> {
                // -1 marks a wrong argument count, so it shares the usage path with an unreadable
                // amount.
                long v = args.length == 1 ? amount(args[0]) : -1;
                if (v < 0) usage("/bet " + sub + " <amount>  (0 clears it)");
                else {
                    if (sub.equals("min")) CONFIG.bettingMinBet = v; else CONFIG.bettingMaxBet = v;
                    saved(sub + " bet §f" + (v > 0 ? fmt(v) : "none"));
                }
            }
            case "mode" -> {
                if (!one.equals("gamble") && !one.equals("auction")) usage("/bet mode gamble|auction");
                else { CONFIG.bettingMode = one.toUpperCase(Locale.ROOT); saved("mode §f" + CONFIG.bettingMode); }
            }
            case "autopay", "autorefund" -> {
                if (!one.equals("on") && !one.equals("off")) usage("/bet " + sub + " on|off");
                else {
                    if (sub.equals("autopay")) CONFIG.bettingWinAutoPay = one.equals("on");
                    else CONFIG.bettingAutoRefund = one.equals("on");
                    saved(sub + " §f" + one);
                }
            }
            case "delay" -> {
                int s = args.length == 1 ? seconds(args[0]) : -1;
                if (s < 0) usage("/bet delay <seconds>");
                else { CONFIG.bettingStreamDelaySeconds = s; saved("stream delay §f" + s + "s"); }
            }
            case "game" -> game(args);
            case "auction" -> auction(args);
            case "paid" -> paid(args);
            // The whole remaining text, spaces kept, becomes the new session's name; without it
            // Betting gets null.
            case "session" -> Betting.resetSession(rest.isEmpty() ? null : rest);
            case "name" -> {
                if (rest.isEmpty()) usage("/bet name <title>");
                else {
                    Betting.nameCurrentSession(rest);
                    Notice.show("§6Session §f#" + Betting.session() + " §8· §f" + Betting.sessionName(Betting.session()), 3);
                }
            }
            case "resetall" -> Betting.resetAll();
            case "report" -> report();
            default -> usage(USAGE);
        }
        // true even after a usage notice, so a mistyped /bet is never forwarded to the server.
        return true;
    }

    /**
     * The file is written only after a valid change, so a rejected argument leaves ec3.json
     * byte-for-byte unchanged.
     */
    private static void saved(String what) {
        CONFIG.save();
        Notice.show("§6Betting §8· §7" + what, 2);
    }

    /**
     * Usage notices stay 4 seconds, against 2 for a confirmation.
     */
    private static void usage(String line) { Notice.show("§cUsage §8· §7" + line, 4); }

    /** A typed amount, or -1 when it is none (parseAmount reads junk as 0 too). */
    private static long amount(String s) {
        long v = Betting.parseAmount(s);
        // A real zero must be spelled as zeros: "0", "$0" and "000" give 0, "lots" gives -1, and
        // "1m" gives 1000000.
        return v > 0 || s.matches("\\$?0+") ? v : -1;
    }

    /** Typed whole seconds, or -1 when they are none. */
    private static int seconds(String s) { return s.matches("\\d{1,6}") ? Integer.parseInt(s) : -1; }

    /** /bet game <name> <fee>, or /bet game <name> off. The name may hold spaces. */
    private static void game(String[] args) {
        if (args.length < 2) { usage("/bet game <name> <fee>|off"); return; }
        // Every word but the last is the name: "Dice Roll 50k" gives the name "Dice Roll" and the
        // fee "50k". Runs of spaces collapse to one, because args was split on whitespace.
        String name = String.join(" ", Arrays.copyOf(args, args.length - 1));
        String last = args[args.length - 1];
        // "off" is checked before the amount, so it always means removal and is never read as a
        // fee.
        if (last.equalsIgnoreCase("off")) {
            Notice.show(Betting.removeGameFee(name) ? "§6Game §f" + name + " §7removed" : "§8No game named " + name, 3);
            return;
        }
        long fee = amount(last);
        if (fee < 0) usage("/bet game <name> <fee>|off");
        else if (Betting.setGameFee(name, fee) == null) // a refusal already shows Betting's reason
            Notice.show("§b◆ Game §f" + name + " §8· §7fee §f" + fmt(fee), 3);
    }

    /** /bet auction [<seconds> <min bid> <increment> | stop]; plain: the last auction's settings. */
    private static void auction(String[] args) {
        // stop counts only as the sole argument.
        if (args.length == 1 && args[0].equalsIgnoreCase("stop")) {
            if (Betting.auctionRunning()) Betting.stopAuction(false);
            else Notice.show("§8No auction running", 2);
        } else if (args.length == 0) {
            // Reuses the stored seconds, minimum bid and increment from the last auction that was
            // started.
            Betting.startAuction(CONFIG.bettingAuctionSeconds, CONFIG.bettingAuctionMinBid, CONFIG.bettingAuctionIncrement);
        } else {
            // Needs exactly three values: "/bet auction 60 1m" ends in usage without starting
            // anything.
            int secs = args.length == 3 ? seconds(args[0]) : -1;
            long min = args.length == 3 ? amount(args[1]) : -1, inc = args.length == 3 ? amount(args[2]) : -1;
            if (secs < 0 || min < 0 || inc < 0) usage("/bet auction [<seconds> <min bid> <increment> | stop]");
            else Betting.startAuction(secs, min, inc);
        }
    }

    /** /bet paid <player> <amount> logs a payout; plain /bet paid lists this session's. */
    private static void paid(String[] args) {
        if (args.length == 0) {
            // true limits the list and the total to the current session.
            List<Betting.Entry> out = Betting.payouts(true);
            Notice.show("§6Payouts §8· §7this session §f" + out.size() + " §8· §f" + fmt(Betting.paidOut(true)), 6);
            for (Betting.Entry e : out)
                Notice.show("§8  " + Betting.fmtStamp(e.ts) + " §f" + fmt(e.amount) + " §7" + e.user, 6);
            return;
        }
        long v = args.length == 2 ? amount(args[1]) : -1;
        // Zero is refused here, unlike min and max, where 0 clears the limit.
        if (v <= 0) usage("/bet paid [<player> <amount>]");
        else Betting.logPayout(args[0], v);
    }

    private static void report() {
        // One line per session, in the order knownSessions gives; the report test expects the
        // newest session first.
        for (int n : Betting.knownSessions()) {
            String name = Betting.sessionName(n);
            // An unnamed session shows just its number.
            Notice.show("§6#" + n + (name.isEmpty() ? "" : " §f" + name) + " §8· §7" + Betting.fmtStamp(Betting.sessionStart(n))
                    + " §8· §f" + Betting.betCountOfSession(n) + " §7entries §8· §7profit §f"
                    + Betting.fmtSigned(Betting.profitOfSession(n)), 6);
        }
    }

    private static void status() {
        // Builds up to six kinds of lines: header, queue, session and all-time figures, the last
        // five outcomes, game fees, and the auction round.
        int s = Betting.session();
        String name = Betting.sessionName(s);
        Notice.show("§6Betting §8· §f" + (CONFIG.bettingEnabled ? "on" : "off") + " §8· §f" + Betting.mode()
                + " §8· §7x§f" + Betting.multiplier() + " §8· §7session §f#" + s + (name.isEmpty() ? "" : " " + name), 6);
        Betting.Entry oldest = Betting.oldestPending();
        Notice.show("§7Queue §f" + Betting.queue().size() + (oldest == null ? "" : " §8· §7oldest §f" + oldest.user + " "
                + fmt(oldest.amount) + " §8· §7WIN pays §f" + fmt(Betting.previewPayout(oldest))), 6);
        // true then false gives the Session line first and the All-time line second.
        for (boolean session : new boolean[] {true, false})
            Notice.show("§7" + (session ? "Session" : "All-time") + " §8· §7in §f" + fmt(Betting.grossIn(session))
                    + " §8· §7out §f" + fmt(Betting.grossOut(session))
                    + " §8· §7profit §f" + Betting.fmtSigned(Betting.profit(session))
                    + " §8· §7paid out §f" + fmt(Betting.paidOut(session))
                    + " §8· §7net §f" + Betting.fmtSigned(Betting.netProfit(session)), 6);
        for (Betting.Entry e : Betting.recentOutcomes(5)) showEntry(e);
        StringBuilder games = new StringBuilder();
        for (Betting.GameFee f : Betting.gameFees())
            games.append(" §8· §f").append(f.name()).append(" ").append(fmt(f.amount()))
                 .append(Betting.feeActive(f) ? "" : " §c(inactive: not under the min bet)");
        if (games.length() > 0) Notice.show("§7Games" + games, 6);
        if (Betting.auctionRunning() || !Betting.auctionFeed(1).isEmpty()) { // a round exists
            // There are three states: a round that exists but no longer runs is "closed"; a
            // running round past its end is waiting out the stream delay; otherwise the countdown
            // shows.
            String when = !Betting.auctionRunning() ? "closed"
                    : Betting.auctionSettling() ? "closed, settles in " + Betting.fmtClock(Betting.auctionSettleMsLeft())
                    : Betting.fmtClock(Betting.auctionMsLeft()) + " left";
            // "none" until someone has bid.
            String high = Betting.auctionHighBidder() == null ? "none"
                    : fmt(Betting.auctionHigh()) + " " + Betting.auctionHighBidder();
            Notice.show("§6Auction §8· §7high §f" + high + " §8· §7next §f" + fmt(Betting.auctionRequired())
                    + " §8· §7" + when + " §8· §7tips §f" + fmt(Betting.auctionTips())
                    + " §8· §7refunds §f" + Betting.auctionRefundCount(), 6);
            for (Betting.Entry e : Betting.auctionFeed(5)) showEntry(e);
        }
    }

    private static void showEntry(Betting.Entry e) {
        Notice.show("§8  " + e.status + " §f" + fmt(e.amount) + " §7" + e.user + (e.hasGame() ? " §8· §7" + e.game : ""), 6);
    }
}
