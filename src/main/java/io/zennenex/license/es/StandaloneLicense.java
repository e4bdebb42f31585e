/*
 * Limits a standalone instance in two ways: a lock on a startup file in the given directory, and a
 * one-day window from the first recorded startup. The constructor reads or creates the file, then
 * tries to lock it. isLicenseExpired fails when no lock was won, for example because another
 * process holds it, or when a day has passed. Node joins are always refused, features are always
 * allowed, and closeLicense releases the lock.
 */
package io.zennenex.license.es;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

/**
 * whenever there are multi instances running on a same server,
 * we hope only one of them pass the check
 */
public class StandaloneLicense implements ZennenexLicense<ESFeature> {
    private final static Logger log = Loggers.getLogger(StandaloneLicense.class);

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    static final int LIMIT = 24 * 3600 * 1000;

    /**
     * Time source for the expiry check; the package-private constructor can take a replacement
     * instance.
     */
    static class Clock {
        private static final Clock INSTANCE = new Clock();
        public long now() {
            return System.currentTimeMillis();
        }
    }
    private static class StartupFlagFile implements Closeable {
        /**
         * The first startup time in epoch milliseconds, kept in the file as an 8-byte long.
         */
        long lastStartup = 0L;
        private FileChannel fileChannel;
        private FileLock fileLock;

        StartupFlagFile(Path tmpPath) throws IOException {
            init(tmpPath);
        }

        private void init(Path tmpPath) throws IOException {
            Path path = tmpPath.resolve(".search.standalone.startup");
            // An existing file keeps its stored time, so restarts do not extend the window. A file
            // shorter than 8 bytes makes readLong fail, and the constructor then throws.
            if (Files.exists(path)) {
                try (DataInputStream dataInputStream = new DataInputStream(Files.newInputStream(path, StandardOpenOption.READ))) {
                    lastStartup = dataInputStream.readLong();
                } catch (IOException e) {
                    log.error("read startup file exception", e);
                    throw e;
                }
            } else {
                // Written with the system clock, not the injected Clock, which only affects
                // checkExpire.
                lastStartup = System.currentTimeMillis();
                try (DataOutputStream outputStream = new DataOutputStream(
                    Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE))) {
                    outputStream.writeLong(lastStartup);
                } catch (IOException e) {
                    log.error("write startup file exception", e);
                    throw e;
                }
            }

            fileChannel = FileChannel.open(path, StandardOpenOption.WRITE);
            try {
                // tryLock returns null if another process holds the lock, and throws if this JVM
                // already holds an overlapping one; both cases end with no lock.
                fileLock = fileChannel.tryLock();
            } catch (Exception ignore) {
                fileLock = null;
            }
        }

        public boolean checkExpire(long value) {
            // With lastStartup at 1,000, any value of 86,401,000 or more counts as expired.
            return value - lastStartup >= LIMIT;
        }

        public boolean hasLock() {
            return fileLock != null;
        }

        @Override
        public void close() throws IOException {
            if (hasLock()) {
                fileLock.release();
            }
            if (fileChannel != null) {
                fileChannel.close();
            }
        }
    }
    private final StartupFlagFile startupFlagFile;
    private final Clock clock;

    public StandaloneLicense(Path tmpPath) throws IOException {
        this(Clock.INSTANCE, tmpPath);
    }

    StandaloneLicense(Clock clock, Path tmpPath) throws IOException {
        this.clock = clock;
        this.startupFlagFile = new StartupFlagFile(tmpPath);
    }

    @Override
    public void isLicenseExpired() throws LicenseException {
        if (!startupFlagFile.hasLock()) {
            throw new LicenseException("multi instances detected; check license failed");
        }
        if (startupFlagFile.checkExpire(clock.now())) {
            throw new LicenseException("license expired");
        }
    }

    @Override
    public void checkNodeNumber(int startedNodeNumber) throws LicenseException {
        // Always throws, so no node can join.
        throw new LicenseException("refuse any node joining requests");
    }

    @Override
    public void checkFeature(ESFeature feature) throws LicenseException {
        // every feature is allowed
    }

    /**
     * Close failures are only logged, and the result is always true.
     */
    @Override
    public boolean closeLicense() {
        try {
            startupFlagFile.close();
        } catch (IOException e) {
            log.warn("close license exception", e);
        }
        return true;
    }
}
