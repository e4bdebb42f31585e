/*
 * Stand-in for the vendor licence library's licence (io.zennenex.msl), which cannot be had.
 * It stands for a licence server that always refuses: no licence is ever granted, so every
 * question about one fails.
 */
package io.zennenex.msl;

public class License {

    License() {
    }

    public boolean isCompExpiredCurrent() {
        return true;
    }

    public String getCompExpiredDate() {
        throw new IllegalStateException("no licence was granted");
    }

    public int getCompSize() {
        throw new IllegalStateException("no licence was granted");
    }

    public boolean isAvailableOf(Feature feature) {
        return false;
    }

    public void close() {
    }
}
