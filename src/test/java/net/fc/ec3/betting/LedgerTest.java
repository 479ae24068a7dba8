/*
 * Checks that the ledger, the session numbers and names, and the profit totals are the same after
 * EC3Client.init runs again on the same folder. It also checks the amount helpers: parsing,
 * formatting, rounding, splitting a payment under a cap, and the argument written into /pay.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.fc.ec3.EC3Client;

class LedgerTest extends ModTest {
    @Test
    void ledgerSurvivesRestart() {
        Betting.onChatLine("Ann paid you $5m");
        Betting.onChatLine("Bob paid you $2m");
        Betting.nameCurrentSession("Friday");
        Betting.markLose();
        Betting.markWin(mc);
        Betting.onChatLine("You paid Bob $4m");
        Betting.resetSession("Saturday");
        Betting.onChatLine("Cy paid you $1m");
        // Snapshot of every entry's encoded form, compared after the reload.
        List<String> entries = Betting.all().stream().map(Betting.Entry::encode).toList();
        long session = Betting.profit(true), allTime = Betting.profit(false);

        // Runs init again on the same folder, as a restart would.
        EC3Client.init(dir);

        assertEquals(entries, Betting.all().stream().map(Betting.Entry::encode).toList());
        assertEquals(2, Betting.session());
        assertEquals("Friday", Betting.sessionName(1));
        assertEquals("Saturday", Betting.sessionName(2));
        // Session 2 holds only Cy's pending 1m, so its profit is 0.
        assertEquals(0, session);
        // Ann's lost 5m and Bob's 2m come in, and Bob's WIN payout of 4m goes out: 3m overall.
        assertEquals(5_000_000 + 2_000_000 - 4_000_000, allTime);
        assertEquals(allTime, Betting.profit(false));
        assertEquals(1, Betting.queue().size());
    }

    @Test
    void amounts() {
        assertEquals(1_500_000, Betting.parseAmount("1.5m"));
        assertEquals(2_000, Betting.parseAmount("$2,000"));
        assertEquals(3_000, Betting.parseAmount("3k"));
        assertEquals(0, Betting.parseAmount("lots"));
        assertEquals("2.5M", Betting.fmt(2_500_000));
        assertEquals("-1.5K", Betting.fmt(-1_500));
        assertEquals(2_960_000, Betting.roundEven(2_961_331));
        // Values under 1000 come back unchanged.
        assertEquals(999, Betting.roundEven(999));
        // 11.21M over a 1M cap: 12 even parts, the last taking the remainder
        long[] parts = Betting.splitEven(11_210_000, 1_000_000);
        assertEquals(12, parts.length);
        // 11.21M / 12 is about 934,166, so each part is 934,000. Eleven parts make 10,274,000, and
        // the last part takes the remaining 936,000.
        assertEquals(934_000, parts[0]);
        assertEquals(11_210_000, java.util.Arrays.stream(parts).sum());
        // The short "m" form is used only when it is exact; otherwise plain digits.
        assertEquals("3m", Betting.exactPayArg(3_000_000));
        assertEquals("1234567", Betting.exactPayArg(1_234_567));
    }
}
