/*
 * Plays whole scenarios through ModTest.type, as the console client would deliver chat lines,
 * hotkeys and ticks: bets and donations, game fees, WIN and LOSE, the multiplier keys and an
 * auction. Several tests set mc.player to null and run EC3Client.onStop then init, to check that a
 * refund waiting for a connection survives a restart and is sent exactly once.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.fc.ec3.EC3Client;
import net.fc.ec3.betting.Betting.Status;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;

/** The jobs as the console game client hands the mod its chat, ticks and hotkeys. */
class GameClientTest extends ModTest {
    @Test
    void gambleCaptureBetsDonatesAndSplits() {
        cfg.bettingMinBet = 1_000_000;
        cfg.bettingMaxBet = 4_000_000;
        // Ann's 2m is queued and Bob's 500k is under the 1m minimum, so it is a donation. Cy's
        // 10m, in the "You received" form, is over the 4m maximum and splits into three parts with
        // one timestamp and a 10m total.
        type("Ann paid you $2m", "Bob paid you 500k", "You received $10m from Cy");
        List<Betting.Entry> queue = Betting.queue();
        assertEquals("Ann", queue.get(0).user);
        assertEquals(Status.DONATION, last("Bob").status);
        List<Betting.Entry> split = queue.subList(1, queue.size());
        assertEquals(3, split.size());
        assertEquals(10_000_000, split.stream().mapToLong(e -> e.amount).sum());
        assertTrue(split.stream().allMatch(e -> e.user.equals("Cy") && e.ts == split.get(0).ts));
    }

    @Test
    void gameFeeAttachesToNewestPendingBet() {
        cfg.bettingMinBet = 1_000_000;
        cfg.bettingGameFees = "Dice:50000";
        // The 50k matches Dice's fee, so it attaches to the newest pending bet, the 3m one,
        // instead of making a third entry.
        type("Ann paid you $2m", "Ann paid you $3m", "Ann paid you 50k");
        assertEquals(2, Betting.all().size());
        assertEquals(0, Betting.queue().get(0).fee);
        assertEquals(50_000, last("Ann").fee);
        assertEquals("Dice", last("Ann").game);
    }

    @Test
    void winPaysEntryTimesMultiplierPlusFee() {
        cfg.bettingMinBet = 1_000_000;
        cfg.bettingGameFees = "Dice:50000";
        // The WIN pays 5m x 2.0 + 50k fee = 10.05m. Without autopay the /pay is only put into the
        // chat bar, not sent.
        type("Ann paid you $5m", "Ann paid you 50k", "key win");
        assertEquals("/pay Ann 10.05m", ((ChatScreen) mc.screen).text);
        // The server's echo of the payment marks the entry paid.
        type("You paid Ann $10,050,000");
        assertTrue(last("Ann").paid);
        // In 5.05m, out 10.05m: the session is 5m down.
        assertEquals(5_000_000 + 50_000 - 10_050_000, Betting.profit(true));

        cfg.bettingWinAutoPay = true;
        printed();
        // With autopay the 1.5m x 2.0 = 3m payment is sent directly.
        type("Bob paid you $1.5m", "key win");
        assertTrue(printed().contains("-> /pay Bob 3m"));
    }

    @Test
    void loseKeepsBetAndReturnsFee() {
        cfg.bettingMinBet = 1_000_000;
        cfg.bettingGameFees = "Dice:50000";
        // The 50k attaches to the newer 2m bet, while key win judges the oldest, the 5m one.
        type("Ann paid you $5m", "Ann paid you $2m", "Ann paid you 50k", "key win");
        printed();
        // LOSE on the 2m bet keeps the bet and sends the 50k fee back.
        type("key lose");
        assertTrue(printed().contains("-> /pay Ann 50000"));
        type("You paid Ann $50,000"); // our fee refund's echo, not the WIN's payout
        assertFalse(Betting.all().get(0).paid);
        // 2m is the lost bet alone: the WIN, whose payout was never echoed, adds nothing, and the
        // fee went in and out again.
        assertEquals(2_000_000, Betting.profit(true));

        mc.player = null; // no connection: the refund waits
        type("Bob paid you $3m", "Bob paid you 50k", "key lose");
        assertFalse(printed().contains("-> /pay"));
        EC3Client.onStop(); // the game closes and starts again before the refund went out
        EC3Client.init(dir);
        mc.player = new LocalPlayer();
        // No lines, only a tick: with a player back, the queued refund goes out.
        type();
        assertTrue(printed().contains("-> /pay Bob 50000"));
        EC3Client.onStop(); // the refund's tick set it; closing the game keeps it
        EC3Client.init(dir);
        assertTrue(last("Bob").feeReturned);
    }

    @Test
    void multiplierKeysStepWithinBounds() {
        // 2.0 steps up to 2.5. Four downs reach 0.5, and the fifth stays there at the lower bound.
        type("key up");
        assertEquals(2.5, Betting.multiplier());
        type("key down", "key down", "key down", "key down", "key down");
        assertEquals(0.5, Betting.multiplier());
        cfg.bettingMultiplier = 999.8;
        // 999.8 would step past 1000.0, so the value is held at 1000.0.
        type("key up");
        assertEquals(1000.0, Betting.multiplier());
    }

    @Test
    void auctionBidsSettleAfterStreamDelayThenLatePayments() throws InterruptedException {
        cfg.bettingStreamDelaySeconds = 1;
        // A 5-second round with a 1m minimum bid and a 500k increment.
        Betting.startAuction(5, 1_000_000, 500_000);
        // Ann's 1m opens the round. Bob's 1.2m is under the 1.5m needed, so it is a donation. Cy's
        // 2m clears that and outbids Ann.
        type("Ann paid you $1m", "Bob paid you $1.2m", "Cy paid you $2m");
        assertEquals(Status.OUTBID, last("Ann").status);
        assertEquals(Status.DONATION, last("Bob").status);
        assertEquals("Cy", Betting.auctionHighBidder());

        // Waits past the end shown on screen; the tick below then sees the round closing.
        Thread.sleep(Betting.auctionMsLeft() + 100);
        type();
        assertTrue(Betting.auctionSettling()); // display closed, stream delay still counts
        Thread.sleep(Betting.auctionSettleMsLeft() + 100);
        type();
        assertTrue(printed().contains("AUCTION WON · Cy · 2M"));
        assertEquals(Status.AUCTION_WIN, last("Cy").status);

        // A payment after the round has settled is LATE, not a bid.
        type("Dan paid you $1m");
        assertEquals(Status.LATE, last("Dan").status);
        cfg.bettingAutoRefund = true;
        mc.player = null; // no connection: the refund waits, and the game closes and starts again
        type("Eve paid you $1m");
        assertEquals(Status.REFUNDED, last("Eve").status);
        EC3Client.onStop();
        EC3Client.init(dir);
        mc.player = new LocalPlayer();
        type();
        assertTrue(printed().contains("-> /pay Eve 1000000"));
        EC3Client.onStop();
        EC3Client.init(dir);
        // The refund's send time was saved, so after another restart it is not sent twice.
        assertTrue(last("Eve").resolvedTs > 0); // the ledger keeps that it went out
        type();
        assertFalse(printed().contains("-> /pay")); // so it is not sent again
    }
}
