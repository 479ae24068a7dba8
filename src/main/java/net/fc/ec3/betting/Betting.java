/*
 * Keeps a ledger of money received and sent, read from chat lines, and totals it into profit
 * figures for the current session or for all time. onChatLine checks outgoing-payment patterns
 * first, which either swallow our own /pay echo or settle an unpaid WIN, and only then inbound
 * patterns. takePayment sorts each inbound payment into an auction bid, donation, late payment,
 * refund, game fee, split bet or single pending bet, and markWin/markLose judge the oldest pending
 * bet. All state is static and shared: the ledger, two refund queues, the expected-echo list and
 * the auction fields. tick settles auctions, drains the refund queues and autosaves when dirty.
 * init must run first, because file stays null until then and save and load do nothing.
 */
package net.fc.ec3.betting;

import java.util.List;

import net.fc.ec3.Config;
import net.fc.ec3.Notice;

/**
 * EC3 Betting — records the stream's bets and aggregates profit.
 *
 * Two revenue modes:
 *   GAMBLE   -> a payment is a pending bet; WIN pays back entry x multiplier
 *               (plus any game fee), LOSE keeps the entry.
 *   AUCTION  -> a payment at or above the required bid becomes the high bid,
 *               anything smaller is kept as a donation.
 *
 * Capture is passive (server chat): "X paid you $A" -> a pending bet that the
 * streamer resolves with WIN / LOSE hotkeys. Every entry is persisted to a ledger
 * file so all-time and per-session totals survive restarts.
 */
public final class Betting {
    /**
     * Static-only holder: it is never instantiated, and every caller goes through the static
     * methods.
     */
    private Betting() {}

    /**
     * mode() only ever yields GAMBLE or AUCTION; PAYOUT is stamped only on outbound rows created
     * by logPayout.
     */
    public enum Mode { GAMBLE, AUCTION, PAYOUT }

    /**
     * realised() maps every status to the cash kept for it, so a new constant must be added to
     * that switch too.
     */
    public enum Status {
        PENDING,     // gamble bet, awaiting streamer WIN/LOSE
        WIN, LOSE,   // gamble outcome
        DONATION,    // paid us, not a placement (below min bet / required bid, or no auction live)
        BID,         // auction high bidder (may be outbid later)
        OUTBID,      // superseded auction bid
        AUCTION_WIN, // auction closed while this was the high bid
        LATE,        // payment after the auction closed (kept; no refund)
        REFUNDED,    // late auction payment queued for auto-refund
        PAYOUT       // we SENT money OUT (logged via logPayout)
    }

    /** One recorded transaction (a bet, a donation, a bid, or an outbound payout). */
    public static final class Entry {
        public long id;        // stable ledger id
        public long ts;        // epoch ms
        /**
         * Matched case-insensitively everywhere it is looked up; encode turns any '|' in it into
         * '/'.
         */
        public String user;
        public long amount;    // money in; for PAYOUT rows the amount paid out
        public Mode mode;
        public Status status;
        public long payout;    // WIN: amount owed / paid back to the winner
        public boolean paid;   // WIN: paid-out confirmed seen
        public long resolvedTs; // when this was judged / bid closed / refund sent (0 = not yet)
        public int session;    // reset-session this belongs to
        public int auction;    // auction round id this entry belongs to (0 = none)
        public long fee;       // matched game-fee amount (0 = none)
        public String game;    // name of the game the fee matched
        public boolean feeReturned; // LOSE: the game fee has been re-sent to the player

        /** A fee was paid on this bet and names the game it paid for. */
        public boolean hasGame() { return fee > 0 && game != null && !game.isEmpty(); }

        /**
         * Writes fourteen '|'-separated columns in the exact order decode reads them back. esc
         * turns a null game into an empty column and a '|' in user or game into '/', so a value
         * cannot shift the columns. Booleans are written as 1 or 0.
         */
        String encode() {
            return id + "|" + ts + "|" + esc(user) + "|" + amount + "|" + mode + "|"
                    + status + "|" + payout + "|" + (paid ? 1 : 0) + "|" + resolvedTs
                    + "|" + session + "|" + auction + "|" + fee + "|" + esc(game) + "|"
                    + (feeReturned ? 1 : 0);
        }

        /**
         * Reverses encode. The -1 limit keeps trailing empty columns, so an empty game column
         * still counts toward the fourteen. A line with fewer than eleven columns yields null.
         * Lines with eleven to thirteen columns load with fee 0 and game null. Any bad number or
         * unknown enum name also yields null, and load then drops the line.
         */
        static Entry decode(String line) {
            String[] p = line.split("\\|", -1);
            if (p.length < 11) return null;
            try {
                Entry e = new Entry();
                e.id = Long.parseLong(p[0]);
                e.ts = Long.parseLong(p[1]);
                e.user = unesc(p[2]);
                e.amount = Long.parseLong(p[3]);
                e.mode = Mode.valueOf(p[4]);
                e.status = Status.valueOf(p[5]);
                e.payout = Long.parseLong(p[6]);
                // Any value other than "1", including an empty column, reads as false.
                e.paid = "1".equals(p[7]);
                e.resolvedTs = Long.parseLong(p[8]);
                e.session = Integer.parseInt(p[9]);
                e.auction = Integer.parseInt(p[10]);
                // tolerate ledgers written before the game fee existed
                if (p.length >= 14) {
                    e.fee = Long.parseLong(p[11]);
                    // An empty column maps back to null, which matches what esc writes for a null
                    // game.
                    e.game = p[12].isEmpty() ? null : p[12];
                    e.feeReturned = "1".equals(p[13]);
                }
                return e;
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * Null becomes "", so a null user is reloaded as an empty string rather than null.
         */
        private static String esc(String s) { return s == null ? "" : s.replace("|", "/"); }
        private static String unesc(String s) { return s; }
    }

    // ---- state ----
    private static final java.util.List<Entry> LEDGER = new java.util.ArrayList<>();
    /**
     * Next id handed out by addEntry and handleAuctionPayment. load raises it to one past the
     * largest id seen, so ids stay unique across restarts.
     */
    private static long nextId = 1;
    /**
     * The initial value is replaced by load with the stored start of the current session, and by
     * resetSession and resetAll with their own timestamps.
     */
    private static long sessionStartTs = System.currentTimeMillis();
    /** session number -> its start timestamp (disambiguates resets that land in the same minute). */
    private static final java.util.LinkedHashMap<Integer, Long> sessionStarts = new java.util.LinkedHashMap<>();
    /** session number -> its one-line title (optional). */
    private static final java.util.HashMap<Integer, String> sessionNames = new java.util.HashMap<>();
    /**
     * Has no year field; it is used only by fmtStamp for display.
     */
    private static final java.time.format.DateTimeFormatter STAMP_FMT =
            java.time.format.DateTimeFormatter.ofPattern("MMM d HH:mm");
    /**
     * Stays null until init. Until then save returns without writing and load leaves the ledger
     * empty.
     */
    private static java.nio.file.Path file;
    /**
     * Set by every mutation. tick saves once it is set and more than five seconds have passed
     * since the last save. Only a successful write clears it, so a failed write is retried.
     */
    private static boolean dirty = false;
    /**
     * Updated only when a write succeeds; tick's five-second autosave gap is measured from it.
     */
    private static long lastSaveMs = 0;

    // -- auction state (transient) --
    private static boolean auctionRunning = false;
    private static int auctionRound = 0;       // number of auctions run (monotonic, from ledger)
    private static long auctionEndsAt = 0;     // display end (bid-closed banner)
    private static long auctionLockAt = 0;     // settlement; payments before this still count (stream delay)
    private static long auctionMinBid = 0;
    private static long auctionIncrement = 0;
    private static long auctionHigh = 0;
    private static String auctionHighBidder = null;
    private static Entry auctionHighEntry = null; // the BID entry to promote to AUCTION_WIN on close
    /** last auction round that closed; payments after it in the same session are LATE. */
    private static int lastClosedRound = 0;
    /** session the closed auction belonged to (a payment in a NEW session is never "late", it's a real donation). */
    private static int lastClosedSession = 0;

    // -- auto-refund queue (throttled outbound /pay replies) --
    private static final java.util.ArrayDeque<Entry> REFUNDS = new java.util.ArrayDeque<>();
    /**
     * Moved forward only when a refund /pay actually goes out, so a failed attempt does not start
     * the cooldown.
     */
    private static long lastRefundMs = 0;
    /**
     * At most one refund /pay is drained every 2.5 seconds.
     */
    private static final long REFUND_COOLDOWN_MS = 2500;
    /** LOSEs whose game fee still has to be re-sent to the player (the first /pay attempt didn't go out). */
    private static final java.util.ArrayDeque<Entry> FEE_REFUNDS = new java.util.ArrayDeque<>();

    // -- our own /pay echo -----------------------------------------------------
    // The server echoes our OUTBOUND /pay as a chat line, which would otherwise be
    // read as a payout confirmation. Registered when we initiate the pay; a
    // matching line is swallowed.
    private record Echo(String user, long amount, long expiresAt) {}
    /**
     * Each echo carries its own expiry; consumeEcho prunes expired ones before matching.
     */
    private static final java.util.List<Echo> ECHOES = new java.util.ArrayList<>();
    /**
     * A confirmation line arriving more than thirty seconds after our own /pay is no longer
     * swallowed.
     */
    private static final long ECHO_TTL_MS = 30000;

    /**
     * May return null before the config loads. Most callers test for that and fall back to a
     * default or return early.
     */
    private static Config cfg() { return net.fc.ec3.EC3Client.CONFIG; }

    /**
     * Ledger path is configDir/betting/ledger.dat. load then replaces all in-memory ledger,
     * session and queue state.
     */
    public static void init(java.nio.file.Path configDir) {
        file = configDir.resolve("betting").resolve("ledger.dat");
        load();
    }

    /**
     * The session counter lives in the config, not the ledger; without a config everything is
     * treated as session 1.
     */
    public static int session() { return cfg() == null ? 1 : cfg().bettingSession; }

    /** When the CURRENT reset-session began (epoch ms). */
    public static long sessionStart() { return sessionStartTs; }

    /** When a given session began, 0 if unknown. */
    public static long sessionStart(int s) { Long v = sessionStarts.get(s); return v == null ? 0 : v; }

    /** The session's display title — the stored name, or "" until one is set. */
    public static String sessionName(int s) { return sessionNames.getOrDefault(s, ""); }

    /** Realised profit for one session (reporting a past session post-stream). */
    public static long profitOfSession(int s) {
        // Sums realised() over the session's rows. Logged payouts count 0 here, so this is not the
        // net figure that netProfit gives.
        long p = 0;
        for (Entry e : LEDGER) if (e.session == s) p += realised(e);
        return p;
    }

    /** Ledger entry count for one session. */
    public static int betCountOfSession(int s) {
        // Counts every row in the session, including donations, refunds and outbound PAYOUT rows.
        int n = 0;
        for (Entry e : LEDGER) if (e.session == s) n++;
        return n;
    }

    /** Every session with any data (newest first) — for the picker / report. */
    public static java.util.List<Integer> knownSessions() {
        // Reverse-ordered set: the highest session number comes first and duplicates collapse. The
        // numbers come from stored session starts, from entries and from the current session.
        java.util.TreeSet<Integer> set = new java.util.TreeSet<>(java.util.Collections.reverseOrder());
        set.addAll(sessionStarts.keySet());
        for (Entry e : LEDGER) set.add(e.session);
        set.add(session()); // always listed, even before its first bet
        return new java.util.ArrayList<>(set);
    }

    /** Human timestamp for UI/report (local time). */
    public static String fmtStamp(long ms) {
        // A non-positive value, such as sessionStart(s) returning 0 for an unknown session, prints
        // a dash. Otherwise it prints month abbreviation, day and 24-hour time in the system zone.
        if (ms <= 0) return "—";
        return java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).format(STAMP_FMT);
    }

    /** Optional one-line title so a report reads at a glance. */
    public static void nameCurrentSession(String name) {
        // Blank names are ignored; the stored name is stripped and written to disk immediately.
        if (name == null || name.isBlank()) return;
        sessionNames.put(session(), name.strip());
        dirty = true; save();
    }

    /**
     * Starts a new session with no title.
     */
    public static void resetSession() { resetSession(null); }

    /**
     * Start fresh: bump the reset-session counter so the SESSION view drops to
     * zero while the ALL view keeps every bet ever recorded.
     */
    public static void resetSession(String name) {
        // Without a config there is no session counter to bump, so nothing happens.
        if (cfg() == null) return;
        if (auctionRunning) stopAuction(true); // closes in the old session, so the new one has no late gate
        // The bumped counter is saved in the config; the ledger save below then records the new
        // session's start and name as a sess line.
        int n = cfg().bettingSession + 1;
        cfg().bettingSession = n; cfg().save();
        long now = System.currentTimeMillis();
        sessionStartTs = now;
        // Keeps this session's exact start, so the session picker can tell apart resets made
        // within the same minute.
        sessionStarts.put(n, now);
        if (name != null && !name.isBlank()) sessionNames.put(n, name.strip());
        dirty = true; save();
        Notice.show("§6Betting §8· §7new session §f#" + n
                + (name != null && !name.isBlank() ? " §8· §f" + name.strip() : "")
                + " §8· §7" + fmtStamp(now) + " §8· §7all-time keeps everything", 4);
    }

    /** Wipe the ENTIRE ledger (all-time + all sessions). */
    public static void resetAll() {
        // A running auction is closed first, which promotes its high bid before the ledger is
        // cleared. The late gate that close sets is zeroed again on the next line.
        if (auctionRunning) stopAuction(true);
        LEDGER.clear();
        // After this, auction rounds restart from 1, and an AUCTION-mode payment with nothing live
        // is a plain donation rather than LATE.
        nextId = 1; auctionRound = 0; lastClosedRound = 0; lastClosedSession = 0;
        auctionHigh = 0; auctionHighBidder = null; auctionHighEntry = null;
        sessionStartTs = System.currentTimeMillis();
        sessionStarts.clear(); sessionNames.clear();
        // The map is seeded with session 1, and the config counter below is set to 1 to match, so
        // session() and sessionStarts agree.
        sessionStarts.put(1, sessionStartTs);
        if (cfg() != null) { cfg().bettingSession = 1; cfg().save(); }
        dirty = true; save();
        Notice.show("§6Betting §8· §7everything cleared §8· §7fresh empty ledger", 4);
    }

    // ---- aggregates ----

    /** Realised profit: the cash kept across every entry in scope. */
    public static long profit(boolean sessionOnly) {
        // With sessionOnly set, only rows stamped with the current session() count.
        long p = 0; int s = session();
        for (Entry e : LEDGER) {
            if (sessionOnly && e.session != s) continue;
            p += realised(e);
        }
        return p;
    }

    /** Cash that actually STAYED with us for an entry (PAYOUT rows handled by {@link #paidOut}). */
    public static long realised(Entry e) {
        // Cash kept per row. Example: a WIN of 1M with a 50K fee, paid out 2.05M, gives
        // 1M+50K-2.05M = -1M. An unpaid WIN gives 0 until confirmPayout marks it paid. A LOSE with
        // a 50K fee gives 1.05M until the fee is re-sent, then 1M.
        return switch (e.status) {
            case WIN -> e.paid ? e.amount + e.fee - e.payout : 0; // kept only once paid out; a fee goes back WITH the payment
            case LOSE -> e.amount + (e.fee > 0 && !e.feeReturned ? e.fee : 0); // fee stays until it is re-sent
            case DONATION -> e.amount; // came in freely, we keep it on any account
            case BID, OUTBID, AUCTION_WIN, LATE -> e.amount;
            case REFUNDED, PAYOUT -> 0;
            case PENDING -> 0;
        };
    }

    /** Money taken in (entry plus fee) for the scope; PAYOUT rows excluded. */
    public static long grossIn(boolean sessionOnly) {
        // && binds tighter than ||, so PAYOUT rows are always skipped and other rows are skipped
        // only when out of scope. PENDING and REFUNDED rows still add their amount and fee.
        long g = 0; int s = session();
        for (Entry e : LEDGER) {
            if (e.status == Status.PAYOUT || sessionOnly && e.session != s) continue;
            g += e.amount + e.fee;
        }
        return g;
    }

    /** Record that WE paid out $amount. It LOWERS net profit (via {@link #paidOut},
     *  leaving the gross untouched) and shows in the payouts view. */
    public static Entry logPayout(String user, long amount) {
        // Only records the row and saves it; no /pay is sent from here.
        Entry e = addEntry(user, amount, Mode.PAYOUT, Status.PAYOUT, 0);
        save();
        Notice.show("§c➜ PAID §f" + fmt(amount) + " §8· §7" + user + " §8· §7logged as tribute", 3);
        return e;
    }

    /** Sum of the logged PAYOUT rows for the scope — the outflow that reduces net profit. */
    public static long paidOut(boolean sessionOnly) {
        // Adds the amount of each PAYOUT row; all other statuses are ignored.
        long g = 0; int s = session();
        for (Entry e : LEDGER) {
            if (e.status != Status.PAYOUT) continue;
            if (!sessionOnly || e.session == s) g += e.amount;
        }
        return g;
    }

    /** Net profit: realised profit minus the logged payouts. */
    public static long netProfit(boolean sessionOnly) {
        // Example: realised profit 5M with 1.2M of logged payouts gives 3.8M.
        return profit(sessionOnly) - paidOut(sessionOnly);
    }

    /** OUTBOUND ledger rows for the scope, newest first (for the PAYOUTS view). */
    public static java.util.List<Entry> payouts(boolean sessionOnly) {
        // Builds a fresh list of this scope's PAYOUT rows, sorted so the newest timestamp comes
        // first.
        java.util.List<Entry> out = new java.util.ArrayList<>();
        int s = session();
        for (Entry e : LEDGER) {
            if (e.status != Status.PAYOUT) continue;
            if (sessionOnly && e.session != s) continue;
            out.add(e);
        }
        out.sort((a, b) -> Long.compare(b.ts, a.ts));
        return out;
    }

    /** Cash handed back: paid-out WIN payouts plus game fees returned on a LOSE. */
    public static long grossOut(boolean sessionOnly) {
        // A paid WIN's payout already includes the returned fee, so that fee is not counted again
        // here.
        long g = 0; int s = session();
        for (Entry e : LEDGER) {
            if (sessionOnly && e.session != s) continue;
            if (e.status == Status.WIN && e.paid) g += e.payout;
            // a game fee re-sent to a loser is money going OUT, not profit
            if (e.status == Status.LOSE && e.feeReturned) g += e.fee;
        }
        return g;
    }

    // ---- betting-window tracks ----

    /** Pending gamble bets, oldest-first = the queue the streamer judges. */
    public static java.util.List<Entry> queue() {
        // Only pending gamble rows of the current session. Ties on ts fall back to id, so the
        // parts of one split payment, which share a timestamp, are judged in creation order.
        java.util.List<Entry> q = new java.util.ArrayList<>();
        int s = session();
        for (Entry e : LEDGER)
            if (e.session == s && e.mode == Mode.GAMBLE && e.status == Status.PENDING) q.add(e);
        q.sort((a, b) -> { int c = Long.compare(a.ts, b.ts); return c != 0 ? c : Long.compare(a.id, b.id); });
        return q;
    }

    /** The track's one glaring fact: the oldest pending bet. */
    public static Entry oldestPending() {
        // markWin and markLose both act on this row, so bets are judged strictly oldest first.
        java.util.List<Entry> q = queue();
        return q.isEmpty() ? null : q.get(0);
    }

    /** Recent non-pending, non-payout entries of this session for the recents rail, newest first. */
    public static java.util.List<Entry> recentOutcomes(int limit) {
        // Rows are ordered by the later of resolution time and arrival time, so a just-judged
        // older bet comes to the top. A trimmed result is a subList view of the freshly built
        // list.
        java.util.List<Entry> out = new java.util.ArrayList<>();
        int s = session();
        for (Entry e : LEDGER) {
            if (e.session != s) continue;
            if (e.status == Status.PENDING || e.status == Status.PAYOUT) continue;
            out.add(e);
        }
        // Descending order: b is compared against a, so the larger of each row's two stamps comes
        // first.
        out.sort((a, b) -> Long.compare(Math.max(b.resolvedTs, b.ts), Math.max(a.resolvedTs, a.ts)));
        return out.size() <= limit ? out : out.subList(0, limit);
    }

    /** The winnings a gamble bet owes: entry x multiplier, rounded to a clean figure. */
    public static long previewWin(Entry e) {
        // Example: 1,234,567 at multiplier 2.0 gives 2,469,134, which roundEven turns into
        // 2,470,000.
        if (e == null) return 0;
        return roundEven(Math.round(e.amount * multiplier()));
    }

    /** The TOTAL amount the WIN hotkey /pays back: the rounded winnings PLUS whatever
     *  fee the player paid to play (the fee goes back with them, win OR lose). */
    public static long previewPayout(Entry e) {
        // Continuing that example, a 50,000 fee makes the payout 2,520,000. A negative fee adds
        // nothing.
        if (e == null) return 0;
        return previewWin(e) + Math.max(0, e.fee);
    }

    // ---- game fees ----
    //
    // One configured amount per game, stored as "NAME:amount,NAME:amount" in the
    // config. A payment matching an amount attaches that game to the player's
    // newest pending bet. The chat never names the game, so each amount may
    // belong to only ONE game.

    /** One configured game fee. */
    public record GameFee(String name, long amount) {}

    /** Parsed copy of cfg().bettingGameFees, cached against the raw string. */
    private static String feesRaw = null;
    /**
     * Immutable; rebuilt only when the raw config string differs from feesRaw.
     */
    private static java.util.List<GameFee> feesCache = java.util.List.of();

    /** The configured game fees, in config order. */
    public static java.util.List<GameFee> gameFees() {
        // feesRaw starts null, so the first call always parses. Each comma part is split at its
        // last ':'. A part with no ':' or a ':' at the start is skipped, as is one whose amount is
        // not a plain positive integer. So "Dice:500000,Coin:250000" gives two fees, but
        // "Dice:500k" is dropped.
        String raw = cfg() == null ? "" : cfg().bettingGameFees;
        if (raw == null) raw = "";
        if (!raw.equals(feesRaw)) {
            java.util.List<GameFee> out = new java.util.ArrayList<>();
            for (String part : raw.split(",")) {
                int c = part.lastIndexOf(':');
                if (c <= 0) continue;
                String name = part.substring(0, c).strip();
                try {
                    long amt = Long.parseLong(part.substring(c + 1).strip());
                    if (!name.isEmpty() && amt > 0) out.add(new GameFee(name, amt));
                } catch (Exception ignored) {}
            }
            feesCache = java.util.List.copyOf(out);
            feesRaw = raw;
        }
        return feesCache;
    }

    /** Whether this configured fee is recognised, given the CURRENT min bet: a game fee
     *  must sit under the minimum bet or it would also be read as one. A stored fee at
     *  or over the min is inert. No min bet = no fee is recognised. */
    public static boolean feeActive(GameFee f) {
        // Example with a 1M minimum bet: a 500,000 fee is active and a 1,000,000 fee is not. With
        // no minimum bet set (0), every fee is inert.
        long min = cfg() == null ? 0 : cfg().bettingMinBet;
        return f != null && min > 0 && f.amount() < min;
    }

    /** The configured, ACTIVE game fee matching an exact amount, or null. Inactive fees
     *  (at/over the min bet) are skipped so such a payment stays a real bet. */
    public static GameFee feeFor(long amount) {
        // Returns the first match in config order; setGameFee keeps amounts unique, so at most one
        // can match.
        for (GameFee f : gameFees()) if (f.amount() == amount && feeActive(f)) return f;
        return null;
    }

    /** A configured game by (case-insensitive) name, or null. */
    public static GameFee gameNamed(String name) {
        // The query is stripped and matched case-insensitively against the stored names.
        if (name == null) return null;
        for (GameFee f : gameFees()) if (f.name().equalsIgnoreCase(name.strip())) return f;
        return null;
    }

    /** UI accent palette, cycled through the configured games in order. */
    private static final int[] GAME_COLORS = {
            0xFF7AB8FF, 0xFFC792EA, 0xFF5FD4C4, 0xFFFF9E64, 0xFFB5E86B, 0xFFFF8FA3
    };

    /** Stable accent colour for a game name, by its position in the config. */
    public static int gameColor(String game) {
        // The colour follows the game's index modulo the palette length, so a seventh game reuses
        // the first colour. An unknown or null name gets a fixed fallback colour.
        java.util.List<GameFee> fs = gameFees();
        for (int i = 0; i < fs.size(); i++)
            if (fs.get(i).name().equalsIgnoreCase(game)) return GAME_COLORS[i % GAME_COLORS.length];
        return 0xFFAAB0BC; // MUTED
    }

    /**
     * Add, or update, a game fee. The name is cleaned of separator characters and
     * capped at 24 chars; the amount must be > 0, under the min bet, and not
     * already used by another game.
     *
     * @return null on success, else a plain-English reason.
     */
    public static String setGameFee(String rawName, long amount) {
        // On any refusal, feeError records the reason, shows a notice and returns the message, so
        // a refusal always reaches the UI.
        if (cfg() == null) return feeError("config not loaded");
        // ',' and ':' separate entries in the stored fee string and '|' separates ledger columns,
        // so all three become spaces. Runs of whitespace then collapse to one space.
        String name = rawName == null ? "" : rawName.replaceAll("[,:|]", " ").strip().replaceAll("\\s+", " ");
        if (name.isEmpty()) return feeError("give the game a name");
        // Cut to 24 characters and stripped again, so a space at the cut point is dropped.
        if (name.length() > 24) name = name.substring(0, 24).strip();
        if (amount <= 0) return feeError("the fee has to be more than 0");
        long min = cfg().bettingMinBet;
        if (min <= 0) return feeError("set a min bet first (/bet min 10m) — fees must sit under it");
        if (amount >= min) return feeError(fmt(amount) + " is NOT under the min bet (" + fmt(min)
                + ") — it would be read as a bet, so it can't be a game fee");
        java.util.List<GameFee> next = new java.util.ArrayList<>();
        boolean replaced = false;
        for (GameFee f : gameFees()) {
            // Replaces the entry in place, keeping its position (and so its colour) and taking the
            // new spelling. Example: an existing "Dice:500000" set again as ("dice", 400000)
            // becomes "dice:400000".
            if (f.name().equalsIgnoreCase(name)) {
                next.add(new GameFee(name, amount));
                replaced = true;
                continue;
            }
            // The amount clash is checked only against other games, so a game can be re-saved with
            // its own amount.
            if (f.amount() == amount) return feeError(fmt(amount) + " is already the fee for " + f.name()
                    + " — each game needs its own amount");
            next.add(f);
        }
        if (!replaced) next.add(new GameFee(name, amount));
        writeFees(next);
        return null;
    }

    /** Remove a game fee by (case-insensitive) name; true if one was removed. */
    public static boolean removeGameFee(String name) {
        // Only the first matching name is removed. The config is rewritten only when something was
        // removed; with no config gameFees() is empty, so writeFees is never reached.
        java.util.List<GameFee> next = new java.util.ArrayList<>();
        boolean hit = false;
        for (GameFee f : gameFees()) {
            if (!hit && name != null && f.name().equalsIgnoreCase(name.strip())) { hit = true; continue; }
            next.add(f);
        }
        if (hit) writeFees(next);
        return hit;
    }

    /** The reason string of the last REJECTED fee, or "". */
    private static String lastFeeError = "";
    /**
     * Paired with lastFeeError; lastGameFeeError compares it against the fifteen-second window.
     */
    private static long lastFeeErrorAt = 0;
    private static final long FEE_ERROR_TTL_MS = 15_000; // surfaces only while fresh
    /**
     * Named group a: an optional $, then digits with any dots or commas, then an optional
     * one-letter suffix. parseAmount turns that text into a number.
     */
    private static final String AMT = "\\$?\\s*(?<a>[0-9][0-9.,]*\\s*[kmbtKMBT]?)";

    /** Why the last game-fee add was refused (UI shows it on the setup card), or "". */
    public static String lastGameFeeError() {
        // Fifteen seconds after the last refusal this returns "" again.
        return System.currentTimeMillis() - lastFeeErrorAt < FEE_ERROR_TTL_MS ? lastFeeError : "";
    }

    /**
     * Returns its message, so setGameFee can hand it straight back as the refusal reason.
     */
    private static String feeError(String msg) {
        lastFeeError = msg;
        lastFeeErrorAt = System.currentTimeMillis();
        // Surfaced as a notice too, so a refused edit is never silent.
        Notice.show("§c✖ Game not added §8· §7" + msg, 5);
        return msg;
    }

    /**
     * Builds "name:amount" pairs joined by commas and saves the config. The next gameFees() call
     * sees the changed string and reparses. This needs a non-null config.
     */
    private static void writeFees(java.util.List<GameFee> fees) {
        StringBuilder sb = new StringBuilder();
        for (GameFee f : fees) {
            if (sb.length() > 0) sb.append(',');
            sb.append(f.name()).append(':').append(f.amount());
        }
        cfg().bettingGameFees = sb.toString(); cfg().save();
    }

    /** The player's newest still-pending gamble bet, or null. A game fee is added ON TOP
     *  of whichever game they bet on, so it attaches to their most recent open bet. */
    private static Entry latestPendingBet(String user) {
        // Newest by ts, then by id. For a split payment, whose parts share a timestamp, that is
        // the last part created.
        Entry best = null; int s = session();
        for (Entry e : LEDGER) {
            if (e.session != s || e.mode != Mode.GAMBLE || e.status != Status.PENDING) continue;
            if (!e.user.equalsIgnoreCase(user)) continue;
            if (best == null || e.ts > best.ts || (e.ts == best.ts && e.id > best.id)) best = e;
        }
        return best;
    }


    // ---- our OWN outbound /pay echo ----

    /** We initiated $amount -> user: swallow the server's "You paid X …" echo. */
    private static boolean sendOwnPay(String user, long amount) {
        // Returns false with no player or connection, so callers can queue a retry. The echo is
        // registered before the command is sent, so the server's confirmation is already expected
        // when it arrives. If sending throws, the echo is withdrawn.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.player.connection == null) return false;
        expectEcho(user, amount);
        try { mc.player.connection.sendCommand("pay " + user + " " + amount); return true; }
        catch (Throwable t) { dropEcho(user, amount); return false; }
    }

    private static void expectEcho(String user, long amount) {
        // Lower-cased with the root locale so the match in consumeEcho ignores case.
        ECHOES.add(new Echo(user.toLowerCase(java.util.Locale.ROOT), amount,
                System.currentTimeMillis() + ECHO_TTL_MS));
    }

    /** Retract an expected echo whose command never went out. */
    private static void dropEcho(String user, long amount) {
        // Searches from the newest echo and removes only one matching entry.
        String u = user.toLowerCase(java.util.Locale.ROOT);
        for (int i = ECHOES.size() - 1; i >= 0; i--) {
            Echo ec = ECHOES.get(i);
            if (ec.user().equals(u) && ec.amount() == amount) { ECHOES.remove(i); return; }
        }
    }

    /** A "paid" line matching a pending echo is OUR payout -> swallow it.
     *  The amount must match too (within 1%), so an unrelated payment to the
     *  same player isn't eaten. */
    private static boolean consumeEcho(String user, long amount) {
        // Expired echoes are pruned first, then the first one with the same user and an amount
        // within 1% (at least 1) is consumed. Example: an expected 1,000,000 allows 10,000 of
        // slack, so a line showing 995,000 is still swallowed.
        long now = System.currentTimeMillis();
        ECHOES.removeIf(ec -> ec.expiresAt() < now);
        String u = user.toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < ECHOES.size(); i++) {
            Echo ec = ECHOES.get(i);
            if (ec.user().equals(u) && Math.abs(ec.amount() - amount) <= Math.max(1, ec.amount() / 100)) { // 1% slack for server rounding
                ECHOES.remove(i); return true;
            }
        }
        return false;
    }

    /** Amount argument for an outgoing /pay: the short form (e.g. "3m") when it
     *  parses back to exactly {@code v}, else the plain integer. */
    public static String exactPayArg(long v) {
        // Example: 3,000,000 becomes "3m", which parses back exactly. 1,234,567 formats as
        // "1.23m", which parses to 1,230,000, so the plain "1234567" is used instead.
        String s = payArg(v);
        return parseAmount(s) == v ? s : plain(v);
    }

    // ---- multiplier ----

    public static double multiplier() { return cfg() == null ? 2.0 : cfg().bettingMultiplier; }

    /**
     * Steps by 0.5, rounded to one decimal and capped at 1000; for example 2.0 becomes 2.5.
     */
    public static void multiplierUp() {
        if (cfg() == null) return;
        cfg().bettingMultiplier = Math.min(1000.0, round1(cfg().bettingMultiplier + 0.5));
        cfg().save();
        Notice.show("§6Multiplier §fx" + trimNum(cfg().bettingMultiplier), 2);
    }

    /**
     * Steps down by 0.5, never below 0.5.
     */
    public static void multiplierDown() {
        if (cfg() == null) return;
        cfg().bettingMultiplier = Math.max(0.5, round1(cfg().bettingMultiplier - 0.5));
        cfg().save();
        Notice.show("§6Multiplier §fx" + trimNum(cfg().bettingMultiplier), 2);
    }

    /**
     * WIN hotkey: judge the oldest pending bet as a win. Only SENDS the pay when
     * auto-pay for wins is ON; otherwise it records the win and opens chat with
     * the /pay ready for the streamer to send.
     */
    public static void markWin(net.minecraft.client.Minecraft mc) {
        // The stored payout is the full sum: winnings plus fee. paid stays false until an
        // outgoing-payment line reaches confirmPayout. The WIN is saved before any send, so it is
        // kept even if the send fails.
        Entry e = oldestPending();
        if (e == null) { Notice.show("§8No bet to judge", 2); return; }
        e.status = Status.WIN;
        e.payout = previewPayout(e); // winnings PLUS the fee paid to play, which goes back with them
        e.paid = false;
        e.resolvedTs = System.currentTimeMillis();
        dirty = true; save();
        String arg = exactPayArg(e.payout); // exact winnings+fee
        String feeNote = e.fee > 0 ? " §8(§f" + fmt(previewWin(e)) + " §8+ §f" + fmt(e.fee) + " §8" + e.game + " back)" : "";
        if (cfg() != null && cfg().bettingWinAutoPay) { // opt-in full auto-send
            boolean sent = false;
            try {
                if (mc != null && mc.player != null && mc.player.connection != null) {
                    // Unlike sendOwnPay, this registers no echo. The server's confirmation line
                    // therefore reaches confirmPayout and marks this WIN paid.
                    mc.player.connection.sendCommand("pay " + e.user + " " + arg);
                    sent = true;
                }
            } catch (Throwable ignored) { /* fall through to manual */ }
            if (sent) {
                Notice.show("§a✓ WIN §8· §7" + e.user + " §8· §7sent §f" + fmt(e.payout) + feeNote, 4);
                return;
            }
        }
        // DEFAULT: open the chat bar pre-seeded with the /pay so the streamer just
        // hits ENTER.
        String cmd = "/pay " + e.user + " " + arg;
        // Opening a screen is handed to mc.execute so it runs on the client thread. If the
        // two-argument ChatScreen constructor throws, the three-argument form is tried; if both
        // fail, only the notice below appears.
        try {
            if (mc != null) {
                mc.execute(() -> {
                    try {
                        mc.setScreenAndShow(new net.minecraft.client.gui.screens.ChatScreen(cmd, false));
                    } catch (Throwable t) {
                        try { mc.setScreenAndShow(new net.minecraft.client.gui.screens.ChatScreen(cmd, false, false)); }
                        catch (Throwable ignored) {}
                    }
                });
            }
        } catch (Throwable ignored) {}
        Notice.show("§a✓ WIN §8· §7" + e.user + " §8· §7pay §f" + fmt(e.payout) + feeNote
                + " §8· §7ready in chat — press enter", 4);
    }

    /** LOSE hotkey: judge the oldest pending bet as a loss; we keep it. A game fee
     *  on the bet is sent back to the player (or queued if the /pay can't go out). */
    public static void markLose() {
        // The fee is re-sent through sendOwnPay, which registers an echo. Its confirmation is
        // therefore swallowed rather than settling an unpaid WIN of the same player.
        Entry e = oldestPending();
        if (e == null) { Notice.show("§8No bet to judge", 2); return; }
        e.status = Status.LOSE;
        e.resolvedTs = System.currentTimeMillis();
        if (e.fee > 0 && !e.feeReturned) {
            if (sendOwnPay(e.user, e.fee)) {
                e.feeReturned = true;
                Notice.show("§c✗ LOSE §8· §7" + e.user + " §8· §7kept §f" + fmt(e.amount)
                        + " §8· §b⟲ §f" + fmt(e.fee) + " §7" + e.game + " fee refunded", 3);
            } else {
                // Stays queued until tick gets the /pay out; load also re-queues any LOSE whose
                // fee is still unreturned.
                FEE_REFUNDS.add(e); // tick() retries the re-send
                Notice.show("§c✗ LOSE §8· §7" + e.user + " §8· §7kept §f" + fmt(e.amount)
                        + " §8· §e" + e.game + " fee refund queued", 3);
            }
        } else {
            Notice.show("§c✗ LOSE §8· §7" + e.user + " §8· §7kept §f" + fmt(e.amount), 3);
        }
        dirty = true; save();
    }

    // ---- auction ----

    public static boolean auctionRunning() { return auctionRunning; }
    /**
     * Counts down to the display close, not to settlement; 0 once the auction is no longer
     * running.
     */
    public static long auctionMsLeft() {
        return auctionRunning ? Math.max(0, auctionEndsAt - System.currentTimeMillis()) : 0;
    }

    /** In the stream-delay window: display says CLOSED, settlement still pending. */
    public static boolean auctionSettling() {
        // True between the display close and auctionLockAt, while tick has not yet settled the
        // auction.
        return auctionRunning && System.currentTimeMillis() >= auctionEndsAt;
    }

    /** What's left to full settlement (settle-countdown under the CLOSED stamp). */
    public static long auctionSettleMsLeft() {
        // Counts down to auctionLockAt, when tick calls stopAuction.
        return auctionRunning ? Math.max(0, auctionLockAt - System.currentTimeMillis()) : 0;
    }

    /** Total donations received for the CURRENT auction round (sum of DONATION rows). */
    public static long auctionTips() {
        // Round 0 means no auction has run. Only donations made while an auction was live carry
        // the round id; donations after it closed are stamped with auction 0 and are not counted
        // here.
        long t = 0;
        if (auctionRound == 0) return 0;
        for (Entry e : LEDGER) if (e.auction == auctionRound && e.status == Status.DONATION) t += e.amount;
        return t;
    }

    /** Number of REFUNDED entries stamped to the current auction round. */
    public static int auctionRefundCount() {
        // Counts late payments queued or sent back for this round, whether or not their refund has
        // gone out yet.
        int n = 0;
        if (auctionRound == 0) return 0;
        for (Entry e : LEDGER) if (e.auction == auctionRound && e.status == Status.REFUNDED) n++;
        return n;
    }

    /** Current high bid (0 = none); kept after the auction closes until the next one starts. */
    public static long auctionHigh() { return auctionHigh; }

    /** Who holds the high bid (null = none). */
    public static String auctionHighBidder() { return auctionHighBidder; }
    public static long auctionMinBid() { return auctionMinBid; }
    public static long auctionIncrement() { return auctionIncrement; }

    /** Bid threshold: the min bid with no bids yet, else the high bid plus the increment. */
    public static long auctionRequired() { return auctionHigh <= 0 ? auctionMinBid : auctionHigh + auctionIncrement; }

    /** Overlay track: recent auction bids/donations for the ACTIVE round (newest first). */
    public static java.util.List<Entry> auctionFeed(int limit) {
        // Includes every row stamped with the round: bids, outbid rows, the winner, donations, and
        // late or refunded payments.
        java.util.List<Entry> out = new java.util.ArrayList<>();
        if (auctionRound == 0) return out;
        for (Entry e : LEDGER) if (e.auction == auctionRound) out.add(e);
        out.sort((a, b) -> Long.compare(b.ts, a.ts));
        return out.size() <= limit ? out : out.subList(0, limit);
    }

    /**
     * The settings are saved to the config and the mode switches to AUCTION. Seconds are floored
     * at 5, the minimum bid at 0 and the increment at 1, so each new bid must rise. Example: 60 s
     * with a 10 s stream delay closes the display at +60 s, and tick settles at +70 s.
     */
    public static void startAuction(int seconds, long minBid, long increment) {
        if (cfg() == null) return;
        cfg().bettingMode = "AUCTION";
        cfg().bettingAuctionSeconds = Math.max(5, seconds);
        cfg().bettingAuctionMinBid = Math.max(0, minBid);
        cfg().bettingAuctionIncrement = Math.max(1, increment);
        cfg().save();
        auctionRunning = true;
        // A new round id; load restores the counter from the largest round in the ledger so ids
        // keep rising.
        auctionRound++;
        long now = System.currentTimeMillis();
        auctionEndsAt = now + Math.max(5, seconds) * 1000L; // display close
        // Settlement waits out the stream delay: payments landing in that window
        // still count toward the auction.
        int delay = cfg().bettingStreamDelaySeconds;
        auctionLockAt = auctionEndsAt + Math.max(0, delay) * 1000L;
        auctionMinBid = Math.max(0, minBid);
        auctionIncrement = Math.max(1, increment);
        auctionHigh = 0;
        auctionHighBidder = null;
        auctionHighEntry = null;
        Notice.show("§6▶ AUCTION LIVE §8· §7min §f" + fmt(auctionMinBid)
                + " §8· §7+§f" + fmt(auctionIncrement)
                + " §8· §f" + fmtClock(seconds * 1000L)
                + (delay > 0 ? " §8· §7+§f" + delay + "s §7settle" : ""), 5);
    }

    /** Close the current auction (the winner is whoever holds the high bid).
     *  No-op if nothing is running. */
    public static void stopAuction(boolean silent) {
        // Records the closed round and session, which takePayment uses to mark later payments in
        // the same session as LATE. The current high BID becomes AUCTION_WIN.
        if (!auctionRunning) return;
        auctionRunning = false;
        lastClosedRound = auctionRound; // payments after this round = LATE
        lastClosedSession = session();
        if (auctionHighEntry != null) {
            auctionHighEntry.status = Status.AUCTION_WIN;
            auctionHighEntry.resolvedTs = System.currentTimeMillis();
        }
        dirty = true; save();
        if (!silent) {
            if (auctionHighBidder != null) {
                Notice.show("§6🏆 AUCTION WON §8· §f" + auctionHighBidder + " §8· §f" + fmt(auctionHigh), 6);
            } else {
                Notice.show("§7Auction ended §8· §7no valid bids", 4);
            }
        }
    }

    // ---- capture ----

    /** A payment during a live auction: a bid (>= required bid) or a donation. */
    private static void handleAuctionPayment(String user, long amount) {
        // Example with a 1M minimum and a 100K increment: a first payment of 1M becomes the high
        // bid. The next one needs 1.1M, so 1.05M is kept as a donation, while 1.2M takes over and
        // marks the 1M row OUTBID. This does not save; takePayment saves after it returns.
        long required = auctionRequired();
        Entry e = new Entry();
        e.id = nextId++; e.ts = System.currentTimeMillis(); e.user = user; e.amount = amount;
        e.mode = Mode.AUCTION; e.session = session(); e.auction = auctionRound;
        if (amount >= required) {
            // Valid BID: outbid the current holder (keep their entry, just supersede it).
            if (auctionHighEntry != null && auctionHighEntry.status == Status.BID) {
                auctionHighEntry.status = Status.OUTBID; auctionHighEntry.resolvedTs = System.currentTimeMillis();
            }
            e.status = Status.BID;
            auctionHigh = amount; auctionHighBidder = user; auctionHighEntry = e;
            LEDGER.add(e);
            Notice.show("§a▲ BID §f" + fmt(amount) + " §8· §7" + user + " §8· §7next §f" + fmt(auctionRequired()), 3);
        } else {
            // Below required bid -> kept as a donation.
            e.status = Status.DONATION;
            LEDGER.add(e);
            Notice.show("§d♥ DONATION §f" + fmt(amount) + " §8· §7" + user + " §8(under §f" + fmt(required) + "§8)", 3);
        }
        dirty = true;
    }

    // Patterns for inbound payments to us.
    private static final java.util.regex.Pattern[] RECV = {
            // "X paid you $Y"
            java.util.regex.Pattern.compile("(?<u>\\.?\\w{2,16})\\s+pa(?:id|yed)\\s+you\\s+" + AMT, java.util.regex.Pattern.CASE_INSENSITIVE),
            // observed wording: "X paid upon $Y"
            java.util.regex.Pattern.compile("(?<u>\\.?\\w{2,16})\\s+pa(?:id|yed)\\s+upon\\s+" + AMT, java.util.regex.Pattern.CASE_INSENSITIVE),
            // "X sent you $Y"
            java.util.regex.Pattern.compile("(?<u>\\.?\\w{2,16})\\s+sent\\s+you\\s+" + AMT, java.util.regex.Pattern.CASE_INSENSITIVE),
            // "X paid $Y to you"
            java.util.regex.Pattern.compile("(?<u>\\.?\\w{2,16})\\s+pa(?:id|yed)\\s+" + AMT + "\\s+to\\s+you", java.util.regex.Pattern.CASE_INSENSITIVE),
            // "X sent $Y to you"
            java.util.regex.Pattern.compile("(?<u>\\.?\\w{2,16})\\s+sent\\s+" + AMT + "\\s+to\\s+you", java.util.regex.Pattern.CASE_INSENSITIVE),
            // "You received $Y from X"
            java.util.regex.Pattern.compile("(?:you\\s+)?received\\s+" + AMT + "\\s+from\\s+(?<u>\\.?\\w{2,16})", java.util.regex.Pattern.CASE_INSENSITIVE),
    };
    // Outgoing payment confirmations ("You paid X $Y"). Checked before RECV so our
    // own payments are never taken as inbound; they settle an unpaid WIN instead.
    private static final java.util.regex.Pattern[] SENT = {
            java.util.regex.Pattern.compile("you\\s+pa(?:id|yed)\\s+(?<u>\\.?\\w{2,16})\\s+" + AMT, java.util.regex.Pattern.CASE_INSENSITIVE),
            java.util.regex.Pattern.compile("pa(?:id|yed)\\s+" + AMT + "\\s+to\\s+(?<u>\\.?\\w{2,16})", java.util.regex.Pattern.CASE_INSENSITIVE),
            java.util.regex.Pattern.compile("you\\s+sent\\s+" + AMT + "\\s+to\\s+(?<u>\\.?\\w{2,16})", java.util.regex.Pattern.CASE_INSENSITIVE),
            java.util.regex.Pattern.compile("sent\\s+" + AMT + "\\s+to\\s+(?<u>\\.?\\w{2,16})", java.util.regex.Pattern.CASE_INSENSITIVE),
    };

    /**
     * Outgoing patterns are tried first, so our own payments never register as income. Returns at
     * once when betting is disabled or the line is null or blank.
     */
    public static void onChatLine(String raw) {
        if (cfg() == null || !cfg().bettingEnabled) return;
        if (raw == null) return;
        String s = raw.strip();
        if (s.isEmpty()) return;

        // CONFIRMED outgoing payout: we just PAID that player — flip their unpaid
        // WIN to settled. An outgoing line never creates an entry.
        for (java.util.regex.Pattern p : SENT) {
            java.util.regex.Matcher m = p.matcher(s);
            if (m.find()) {
                String user = m.group("u");
                long amt = parseAmount(m.group("a"));
                if (user == null || amt <= 0) continue;
                // "X paid $Y to you" also matches an outgoing pattern, with "you" as the user.
                // Skipping such a capture lets the line fall through to the inbound patterns.
                if (user.equalsIgnoreCase("you") || user.equalsIgnoreCase("me")) continue;
                // our own fee/refund payment echoes as the same capture — swallow it
                if (consumeEcho(user, amt)) return;
                // Any outgoing line ends processing here, even when no unpaid WIN matches, so it
                // never creates an entry.
                confirmPayout(user, amt);
                return; // always eaten
            }
        }

        for (java.util.regex.Pattern p : RECV) {
            java.util.regex.Matcher m = p.matcher(s);
            if (m.find()) {
                String user = m.group("u");
                long amt = parseAmount(m.group("a"));
                // The first inbound pattern that yields a user and a positive amount decides the
                // payment; the rest are not tried.
                if (user != null && amt > 0) { takePayment(user, amt); return; }
            }
        }
    }

    /** Route an inbound payment: auction bid/donation, game fee, donation, split or single bet. */
    private static void takePayment(String user, long amount) {
        // onChatLine has already checked the config, so cfg() is assumed non-null from here on. A
        // live auction takes every payment, ahead of fee and minimum/maximum handling.
        Mode mode = mode();
        if (mode == Mode.AUCTION && auctionRunning) { handleAuctionPayment(user, amount); save(); return; } // live: bid or donation
        long min = cfg().bettingMinBet, max = cfg().bettingMaxBet;
        // Below min -> donation; ABOVE max -> split into several bets.
        // No max set (0) -> single bet.
        if (mode == Mode.AUCTION) {
            // A payment after an auction closed in this session is LATE: refunded
            // when auto-refund is on, otherwise kept.
            boolean late = lastClosedRound > 0 && lastClosedSession == session();
            if (late && cfg().bettingAutoRefund) {
                Entry e = addEntry(user, amount, Mode.AUCTION, Status.REFUNDED, 0);
                // Late rows are stamped with the closed round, so auctionFeed and
                // auctionRefundCount still count them.
                e.auction = lastClosedRound;
                REFUNDS.add(e); // tick() sends the throttled /pay refund
                Notice.show("§b⟲ LATE §f" + fmt(amount) + " §8· §7" + user + " §8· §7after the bell → refunding", 3);
            } else if (late) {
                Entry e = addEntry(user, amount, Mode.AUCTION, Status.LATE, 0); // stamped to its round; you keep it, no bid
                e.auction = lastClosedRound;
                Notice.show("§e⧗ LATE §f" + fmt(amount) + " §8· §7" + user + " §8· §7after the bell (kept)", 3);
            } else {
                addEntry(user, amount, Mode.AUCTION, Status.DONATION, 0); // no auction closed in this session -> plain donation
                Notice.show("§d♥ DONATION §f" + fmt(amount) + " §8· §7" + user + " §8(no auction live)", 3);
            }
            save(); return;
        }
        // ---- game fee ----
        // A payment matching an active game-fee amount is not a new entry: it
        // attaches to the player's newest open bet and names its game.
        GameFee gf = feeFor(amount);
        if (gf != null) {
            Entry bet = latestPendingBet(user);
            // Only the first fee attaches to a bet. A second fee payment finds fee already set,
            // falls through and, being under the minimum, is recorded as a DONATION.
            if (bet != null && bet.fee <= 0) {
                bet.fee = amount; bet.game = gf.name();
                dirty = true;
                Notice.show("§b◆ " + gf.name().toUpperCase(java.util.Locale.ROOT)
                        + " §8· §7" + user + " §8· §f" + fmt(bet.amount) + " §7bet §8+ §f" + fmt(amount)
                        + " §7fee (back either way)", 3);
                save(); return;
            }
            // no bet to hang it on -> falls through to the normal min/max handling
        }
        // A minimum of 0 means no lower bound. In that case feeActive rejects every fee, so fee
        // amounts are never recognised.
        if (min > 0 && amount < min) { addEntry(user, amount, Mode.GAMBLE, Status.DONATION, 0); Notice.show("§d♥ DONATION §f" + fmt(amount) + " §8· §7" + user + " §8(under min §f" + fmt(min) + "§8)", 3); save(); return; }
        // Example: 11.21M with a 1M maximum becomes twelve parts: eleven of 934,000 and a last one
        // of 936,000, summing exactly to 11.21M.
        if (max > 0 && amount > max) {
            // one PAYMENT, several bets — every part carries ONE timestamp
            long splitTs = System.currentTimeMillis();
            for (long chunk : splitEven(amount, max))
                addEntry(user, chunk, Mode.GAMBLE, Status.PENDING, 0).ts = splitTs; // even chunks -> clean even payouts
            Notice.show("§6⇢ SPLIT §f" + fmt(amount) + " §8· §7" + user + " §8→ §f"
                    + (int) Math.ceil((double) amount / max) + " bets", 3);
            save(); return;
        }
        addEntry(user, amount, Mode.GAMBLE, Status.PENDING, 0);
        Notice.show("§e＋ BET §f" + fmt(amount) + " §8· §7" + user + " §8· §7in the lineup", 3);
        save();
    }

    /** Flip the newest un-paid WIN for this user to PAID (reconciles /pay output). */
    private static void confirmPayout(String user, long amount) {
        // Matches the newest unpaid WIN for the user whatever the amount. The stored payout is
        // overwritten with the confirmed amount, so realised() reflects what was actually sent.
        // With no unpaid WIN the line is ignored.
        Entry match = null;
        for (int i = LEDGER.size() - 1; i >= 0; i--) { // newest first
            Entry e = LEDGER.get(i);
            if (e.status == Status.WIN && !e.paid && e.user.equalsIgnoreCase(user)) { match = e; break; }
        }
        if (match == null) return;
        match.paid = true; match.payout = amount;
        match.resolvedTs = System.currentTimeMillis();
        dirty = true; save();
        Notice.show("§a✓ PAID §f" + fmt(amount) + " §8· §7" + user + " §8· §7settled", 3);
    }

    /**
     * Sets the dirty flag but does not save; every caller saves once it is done.
     */
    private static Entry addEntry(String user, long amount, Mode mode, Status status, long payout) {
        Entry e = new Entry();
        e.id = nextId++; e.ts = System.currentTimeMillis();
        e.user = user; e.amount = amount; e.mode = mode; e.status = status; e.payout = payout;
        e.session = session();
        LEDGER.add(e); dirty = true; return e;
    }

    /**
     * Any config value other than "AUCTION" (case ignored), or no config at all, means GAMBLE.
     */
    public static Mode mode() { return cfg() != null && "AUCTION".equalsIgnoreCase(cfg().bettingMode) ? Mode.AUCTION : Mode.GAMBLE; }

    // ---- tick (autosave + auction expiry + refunds) ----

    public static void tick(net.minecraft.client.Minecraft mc) {
        // Does nothing while betting is disabled, so auction settlement and refunds wait until it
        // is re-enabled.
        if (cfg() == null || !cfg().bettingEnabled) return;
        long now = System.currentTimeMillis();
        // Settle at the END of the stream delay, not at the display close.
        if (auctionRunning && now >= auctionLockAt) stopAuction(false);
        // Drain one queued auto-refund at a time, paced by REFUND_COOLDOWN_MS.
        if (!REFUNDS.isEmpty() && now - lastRefundMs >= REFUND_COOLDOWN_MS
                && mc != null && mc.player != null && mc.player.connection != null) {
            Entry e = REFUNDS.poll();
            if (e != null) {
                if (sendOwnPay(e.user, e.amount)) {
                    lastRefundMs = now;
                    // Only a REFUNDED row with resolvedTs 0 is re-queued by load, so setting this
                    // marks the refund as done.
                    e.resolvedTs = now; dirty = true; // sent: a restart must not queue it again
                    Notice.show("§b⟲ REFUNDED §f" + fmt(e.amount) + " §8→ §7" + e.user, 2);
                } else REFUNDS.addFirst(e); // no connection yet -> retry next tick
            }
        }
        // Re-send a game fee on a LOSE as soon as a /pay goes through (head-of-line).
        if (!FEE_REFUNDS.isEmpty()) {
            // Only the head is handled, one per tick and with no cooldown. A blocked head holds
            // back the rows behind it.
            Entry e = FEE_REFUNDS.peek();
            if (e.feeReturned || e.status != Status.LOSE) {
                FEE_REFUNDS.poll(); // settled some other way in the meantime
            } else if (sendOwnPay(e.user, e.fee)) {
                FEE_REFUNDS.poll();
                e.feeReturned = true; dirty = true;
                Notice.show("§b⟲ " + e.game + " fee §f" + fmt(e.fee) + " §8→ §7" + e.user, 2);
            } // else: no connection yet — retried next tick (never dropped)
        }
        // Autosave catches mutations that did not save at once, such as a refund send or a fee
        // re-send.
        if (dirty && now - lastSaveMs > 5000) save();
    }

    // ---- persistence ----

    public static List<Entry> all() { return LEDGER; }

    /**
     * Rewrites the whole file each time: a header, a meta line with nextId and the current session
     * start, one sess line per known session with its name ('|' changed to '/'), then one encoded
     * row per entry. On failure dirty stays set, so tick tries again.
     */
    public static void save() {
        if (file == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append("# EC3 betting ledger\n");
        sb.append("meta|").append(nextId).append('|').append(sessionStartTs).append('\n');
        for (java.util.Map.Entry<Integer, Long> en : sessionStarts.entrySet())
            sb.append("sess|").append(en.getKey()).append('|').append(en.getValue()).append('|')
              .append(sessionNames.getOrDefault(en.getKey(), "").replace("|", "/")).append('\n');
        for (Entry e : LEDGER) sb.append(e.encode()).append('\n');
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, sb.toString());
            dirty = false; lastSaveMs = System.currentTimeMillis();
        } catch (Exception ex) {
            System.err.println("[EC3] betting save failed: " + ex);
        }
    }

    /**
     * The ledger, both refund queues and the session maps are cleared first. A missing file leaves
     * them empty, with the in-memory nextId and session start unchanged.
     */
    private static void load() {
        LEDGER.clear();
        REFUNDS.clear(); FEE_REFUNDS.clear();
        sessionStarts.clear();
        sessionNames.clear();
        if (file == null || !java.nio.file.Files.exists(file)) return;
        try {
            for (String line : java.nio.file.Files.readAllLines(file)) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("meta|")) {
                    String[] p = line.split("\\|", -1);
                    if (p.length >= 3) {
                        // Each meta field is parsed separately, so one bad value leaves the other
                        // intact. Entry ids read later still push nextId above the largest id.
                        try { nextId = Long.parseLong(p[1]); } catch (Exception ignored) {}
                        try { sessionStartTs = Long.parseLong(p[2]); } catch (Exception ignored) {}
                    }
                    continue;
                }
                if (line.startsWith("sess|")) {
                    String[] p = line.split("\\|", -1);
                    // A sess line needs a number and a start. An empty fourth column means the
                    // session has no name.
                    if (p.length >= 3) try {
                        int num = Integer.parseInt(p[1]);
                        sessionStarts.put(num, Long.parseLong(p[2]));
                        if (p.length >= 4 && !p[3].isEmpty()) sessionNames.put(num, p[3]);
                    } catch (Exception ignored) {}
                    continue;
                }
                Entry e = Entry.decode(line);
                if (e != null) {
                    LEDGER.add(e);
                    // Keeps nextId ahead of every stored id, even if the meta line is missing or
                    // stale.
                    if (e.id >= nextId) nextId = e.id + 1;
                }
            }
            // Each session starts no later than its oldest entry; the current
            // session falls back to the meta stamp.
            for (Entry e : LEDGER)
                sessionStarts.merge(e.session, e.ts, Math::min); // legacy ledgers: derive missing starts from entries
            // Sessions with no sess line get their start from their oldest entry. If the current
            // session has neither, it falls back to the meta timestamp.
            int cur = session();
            sessionStarts.putIfAbsent(cur, sessionStartTs);
            sessionStartTs = sessionStarts.getOrDefault(cur, sessionStartTs);
            for (Entry e : LEDGER) {
                // refunds still owed when the game closed go back in their queues
                if (e.status == Status.REFUNDED && e.resolvedTs == 0) REFUNDS.add(e);
                if (e.status == Status.LOSE && e.fee > 0 && !e.feeReturned) FEE_REFUNDS.add(e);
                if (e.auction > auctionRound) auctionRound = e.auction;      // keep round ids monotonic
                if (e.session == cur && e.auction > lastClosedRound) lastClosedRound = e.auction; // restore late gate across restarts
            }
            // Every restored closed round comes from the current session, so payments in AUCTION
            // mode after a restart are treated as late again.
            if (lastClosedRound > 0) lastClosedSession = cur; // restored rounds are from the CURRENT session
        } catch (Exception ex) {
            System.err.println("[EC3] betting load failed: " + ex);
        }
    }

    // ---- formatting ----

    /**
     * Parse a human amount ("1.5m", "$2,000", "3k") into a long, rounded to the
     * nearest whole unit; 0 when it can't be read.
     */
    public static long parseAmount(String tok) {
        // Examples: "$2,000" gives 2000, "1.5m" gives 1,500,000, "3K" gives 3000 and "abc" gives
        // 0. Spaces are removed, so "1.5 m" also parses; the suffix letter is case-insensitive.
        if (tok == null) return 0;
        String t = tok.trim().replace("$", "").replace(",", "").replace(" ", "");
        if (t.isEmpty()) return 0;
        double mult = 1.0;
        char last = Character.toLowerCase(t.charAt(t.length() - 1));
        if (last == 'k') { mult = 1e3; t = t.substring(0, t.length() - 1); }
        else if (last == 'm') { mult = 1e6; t = t.substring(0, t.length() - 1); }
        else if (last == 'b') { mult = 1e9; t = t.substring(0, t.length() - 1); }
        else if (last == 't') { mult = 1e12; t = t.substring(0, t.length() - 1); }
        try {
            return Math.round(Double.parseDouble(t) * mult);
        } catch (Exception e) { return 0; }
    }

    /**
     * Example: 2,520,000 gives "2.52M", 999 gives "999", and -1500 gives "-1.5K". The sign is
     * added after formatting the absolute value.
     */
    public static String fmt(long v) {
        boolean neg = v < 0; long a = Math.abs(v); String s;
        if (a >= 1_000_000_000_000L) s = trim(a / 1e12) + "T";
        else if (a >= 1_000_000_000L) s = trim(a / 1e9) + "B";
        else if (a >= 1_000_000L)    s = trim(a / 1e6) + "M";
        else if (a >= 1_000L)        s = trim(a / 1e3) + "K";
        else s = String.valueOf(a);
        return (neg ? "-" : "") + s;
    }

    /**
     * Only positive values get a leading '+'; zero prints as "0".
     */
    public static String fmtSigned(long v) { return (v > 0 ? "+" : "") + fmt(v); }

    /**
     * Whole values print without decimals. Others are rounded to two places, then trailing zeros
     * and a bare point are dropped: 2.5 gives "2.5", and 1.999 gives "2.00", which becomes "2".
     */
    private static String trim(double d) {
        if (d == Math.floor(d)) return String.valueOf((long) d);
        String s = String.format(java.util.Locale.ROOT, "%.2f", d);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Plain full number, no separators — 3000000 -> "3000000". */
    public static String plain(long v) { return String.valueOf(v); }

    /** Short lowercase amount string for /pay, e.g. "3m". */
    public static String payArg(long v) { return fmt(v).toLowerCase(java.util.Locale.ROOT); }

    /**
     * Round a payout to THREE significant digits by zeroing the excess — a clean
     * /pay figure:
     *   $2,718,000 -> 2,720,000     $2,961,331 -> 2,960,000
     *   $3,862,000 -> 3,860,000     $1,950,000 -> 1,950,000   (whole stays whole)
     * Values under 1,000 pass through unchanged.
     */
    public static long roundEven(long v) {
        // Non-positive values are returned unchanged. Example: 2,961,331 has six as its floored
        // log10, so the step is 10,000; 296.1331 rounds to 296, giving 2,960,000. Values from
        // 1,000 to 9,999 round to tens. Rounding can also go up a digit: 999,600 becomes
        // 1,000,000.
        if (v <= 0) return v;
        int digits = (int) Math.floor(Math.log10(v));
        int keep = Math.max(0, digits - 2);                     // 3 significant digits
        long step = (long) Math.pow(10, keep);
        if (step <= 1) return v;
        return Math.round((double) v / step) * step;           // THREE digits, rest zeroed
    }

    /**
     * Split a payment EXCEEDING the max bet into several normal bets. The count is
     * as few as the cap allows ($11.21M / $1M -> 12 bets). Every part but the last
     * is the same rounded base; the last takes the remainder so the sum stays exact.
     */
    static long[] splitEven(long amount, long max) {
        // When the amount is at or under the maximum, this is a single part equal to the amount,
        // and base is not used.
        int n = (int) Math.max(1, Math.ceil((double) amount / max)); // as few parts as the cap allows
        long base = roundEven(amount / n);                           // readable base
        long[] out = new long[n];
        long acc = 0;
        for (int i = 0; i < n - 1; i++) { out[i] = base; acc += base; }
        out[n - 1] = amount - acc;                                   // integer remainder keeps the sum exact
        if (out[n - 1] <= 0) out[n - 1] = base;                      // never a ≤0 part
        return out;
    }

    /** m:ss clock for auction countdowns. */
    public static String fmtClock(long ms) {
        // Example: 125,000 ms gives "2:05"; a negative value shows "0:00".
        long tot = Math.max(0, ms) / 1000, m = tot / 60, s = tot % 60;
        return m + ":" + (s < 10 ? "0" + s : String.valueOf(s));
    }

    /**
     * Keeps multiplier steps at one decimal, so repeated 0.5 steps stay clean values such as 2.5.
     */
    private static double round1(double d) { return Math.round(d * 10.0) / 10.0; }
    /**
     * Example: 2.0 prints "2" and 2.5 prints "2.5".
     */
    private static String trimNum(double d) {
        if (d == Math.floor(d)) return String.valueOf((long) d);
        return String.valueOf(round1(d));
    }
}
