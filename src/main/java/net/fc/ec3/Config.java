/*
 * Holds the mod's settings as public fields that Gson maps one-to-one to JSON keys. load reads the
 * file once and remembers its path, and save writes the whole object back to that same path. A
 * failed read or write is only printed to stderr, so callers always get a usable Config.
 */
package net.fc.ec3;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** EC3's settings, kept as JSON in {@code <config>/ec3.json}. */
public final class Config {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean bettingEnabled = true;
    public int bettingSession = 1;
    public String bettingMode = "GAMBLE";        // GAMBLE or AUCTION
    public long bettingMinBet = 0;               // 0 = none
    public long bettingMaxBet = 0;               // 0 = none
    public double bettingMultiplier = 2.0;
    public boolean bettingWinAutoPay = false;    // auto-send is opt-in
    public boolean bettingAutoRefund = false;
    public int bettingStreamDelaySeconds = 0;
    public String bettingGameFees = "";          // NAME:amount,NAME:amount
    // the last auction's settings (startAuction stores them)
    public int bettingAuctionSeconds = 60;
    public long bettingAuctionMinBid = 0;
    public long bettingAuctionIncrement = 0;

    /**
     * transient keeps Gson from writing the path into the JSON. Only load sets it, so save needs a
     * Config that came from load.
     */
    private transient Path file;

    /** Read the settings (no file yet: the defaults); {@link #save} writes them back there. */
    public static Config load(Path file) {
        Config c = null;
        if (Files.exists(file)) try {
            // Keys missing from the file keep their field defaults, because Gson builds the object
            // through the no-argument constructor; an empty file gives null, which the line below
            // replaces.
            c = GSON.fromJson(Files.readString(file), Config.class);
        } catch (Exception ex) {
            System.err.println("[EC3] config load failed: " + ex);
        }
        if (c == null) c = new Config();
        c.file = file;
        return c;
    }

    public void save() {
        try {
            // toAbsolutePath comes first because a bare file name such as "ec3.json" has no
            // parent, and the folder could not be created.
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, GSON.toJson(this));
        } catch (Exception ex) {
            System.err.println("[EC3] config save failed: " + ex);
        }
    }
}
