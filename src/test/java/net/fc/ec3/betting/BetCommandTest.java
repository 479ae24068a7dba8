/*
 * Drives /bet through the same path a typed line takes, via ModTest.type, then checks Betting's
 * state, the saved ec3.json and the printed notices. Each test starts from a fresh config folder
 * and an emptied ledger, and printed() is called to drop earlier output before the part being
 * checked.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.fc.ec3.Config;
import net.fc.ec3.betting.Betting.Status;

/** The /bet command, typed in the console client's chat. */
class BetCommandTest extends ModTest {
    @Test
    void minAndMaxRuleTheNextPayment() {
        // Ann's 500k is below the 1m minimum, so it is a donation. Bob's 5m is over the 3m maximum
        // and is split into two queued parts, so the queue holds 2.
        type("/bet min 1m", "/bet max 3m", "Ann paid you 500k", "Bob paid you $5m");
        assertEquals(Status.DONATION, last("Ann").status);
        assertEquals(2, Betting.queue().size());
        // Reloading from disk checks that the command saved the value, not just set it.
        assertEquals(1_000_000, Config.load(dir.resolve("ec3.json")).bettingMinBet);
        // min 0 clears the limit, so the same 500k now queues as a bet.
        type("/bet min 0", "Cy paid you 500k");
        assertEquals(Status.PENDING, last("Cy").status);
    }

    @Test
    void gameFeesAddedRefusedAndRemoved() {
        type("/bet min 1m", "/bet game Dice Roll 50k");
        // The lookup ignores case.
        assertEquals(50_000, Betting.gameNamed("dice roll").amount());
        // Refused because a 2m fee is not under the 1m minimum bet.
        type("/bet game Coin 2m");
        assertTrue(printed().contains("NOT under the min bet"));
        // Refused because 50k is already Dice Roll's fee.
        type("/bet game Coin 50k");
        assertTrue(printed().contains("already the fee for Dice Roll"));
        assertNull(Betting.gameNamed("Coin"));
        type("/bet game Dice Roll off");
        assertTrue(Betting.gameFees().isEmpty());
    }

    @Test
    void auctionStartedAndStoppedByCommand() {
        // Ann's 1m opens at the minimum, and Bob's 1.1m is exactly 1m plus the 100k increment.
        // stop then settles at once, because the stream delay is the default 0.
        type("/bet auction 60 1m 100k", "Ann paid you 1m", "Bob paid you 1.1m", "/bet auction stop");
        assertTrue(printed().contains("AUCTION WON · Bob · 1.1M"));
        assertEquals(Status.AUCTION_WIN, last("Bob").status);
        // No arguments reuse the 60, 1m and 100k stored by the command above.
        type("/bet auction"); // again, with the settings the last one stored
        assertTrue(Betting.auctionRunning());
        assertEquals(1_000_000, Betting.auctionMinBid());
        type("/bet session", "Cy paid you 1m"); // the auction closes in the old session: nothing in the new one is late
        assertEquals(Status.DONATION, last("Cy").status);
    }

    @Test
    void newSessionZeroesSessionFiguresAndReportListsBoth() {
        // Ann's 2m is lost, so session 1 and all-time profit both reach +2M before the new session
        // starts.
        type("Ann paid you 2m", "key lose", "/bet session Saturday");
        assertEquals(0, Betting.profit(true));
        assertEquals(2_000_000, Betting.profit(false));
        // Drops earlier output so the report is read alone.
        printed();
        type("/bet report");
        String report = printed();
        assertTrue(report.indexOf("#2 Saturday") < report.indexOf("#1 "));
        assertTrue(report.contains("1 entries · profit +2M"));
    }

    @Test
    void loggedPayoutLowersNetNotGross() {
        // The payout is logged apart from bets: net is 2m - 500k = 1.5m, while gross in stays 2m.
        type("Ann paid you 2m", "key lose", "/bet paid Bob 500k");
        assertEquals(2_000_000, Betting.grossIn(true));
        assertEquals(1_500_000, Betting.netProfit(true));
        printed();
        type("/bet paid");
        assertTrue(printed().contains("500K Bob"));
    }

    @Test
    void resetAllEmptiesTheLedger() {
        // resetall clears entries and also takes the session number back to 1.
        type("Ann paid you 2m", "/bet session", "/bet resetall");
        assertTrue(Betting.all().isEmpty());
        assertEquals(1, Betting.session());
    }

    @Test
    void statusShowsTheFigures() {
        // Ann's 2m is lost (+2M profit). Bob's 1m stays the oldest pending, and its WIN would pay
        // 1m x 2.0 = 2M. The 500K payout brings net to +1.5M.
        type("Ann paid you 2m", "Bob paid you 1m", "key lose", "/bet paid Ann 500k");
        printed();
        type("/bet");
        String status = printed();
        assertTrue(status.contains("Queue 1 · oldest Bob 1M · WIN pays 2M"));
        assertTrue(status.contains("Session · in 3M · out 0 · profit +2M · paid out 500K · net +1.5M"));
        assertTrue(status.contains("LOSE 2M Ann"));
    }

    @Test
    void badArgumentChangesNothing() throws java.io.IOException {
        String settings = java.nio.file.Files.readString(dir.resolve("ec3.json"));
        type("/bet min lots", "/bet mode poker", "/bet delay soon", "/bet frobnicate");
        String out = printed();
        // Splitting on "Usage" gives one more piece than there are matches, so this counts exactly
        // four usage notices.
        assertEquals(4, out.split("Usage").length - 1);
        assertFalse(out.contains("-> /bet"));
        assertEquals(0, cfg.bettingMinBet);
        assertEquals("GAMBLE", cfg.bettingMode);
        assertEquals(settings, java.nio.file.Files.readString(dir.resolve("ec3.json")));
        // A command that is not /bet is forwarded, and the connection stub prints it.
        type("/spawn");
        assertTrue(printed().contains("-> /spawn"));
    }
}
