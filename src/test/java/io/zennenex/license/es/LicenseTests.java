/*
 * Checks the two license kinds. ProductionLicense.getInstance throws a LicenseException with a
 * fixed message. StandaloneLicense is bound to a directory: once one instance has checked, a
 * second instance on the same directory fails its check. A license expires LIMIT milliseconds
 * after its first start, measured by an injectable clock, and a new instance on the same directory
 * keeps that first start. It refuses every node-count check but passes the feature check for
 * ES_GUARDIAN.
 */
package io.zennenex.license.es;

import java.nio.file.Path;

import org.elasticsearch.test.ESTestCase;

public class LicenseTests extends ESTestCase {

    public void testProductionLicenseIsRefusedByTheLicenceServer() {
        LicenseException e = expectThrows(LicenseException.class, ProductionLicense::getInstance);
        assertEquals("License cannot be initialized!", e.getMessage());
    }

    public void testStandaloneLicenseRefusesASecondInstanceOnTheSameDirectory() throws Exception {
        Path dir = createTempDir();
        StandaloneLicense first = new StandaloneLicense(dir);
        StandaloneLicense second = new StandaloneLicense(dir);
        try {
            // The first instance checks first, and only after that is the second instance's check
            // expected to fail.
            first.isLicenseExpired();
            LicenseException e = expectThrows(LicenseException.class, second::isLicenseExpired);
            assertEquals("multi instances detected; check license failed", e.getMessage());
        } finally {
            // Both instances are closed even if an assertion fails, the second one first.
            second.closeLicense();
            first.closeLicense();
        }
    }

    public void testStandaloneLicenseExpiresAfter24Hours() throws Exception {
        Path dir = createTempDir();
        long start = System.currentTimeMillis();
        // A one-element array lets the anonymous Clock read a time that the test changes between
        // checks.
        long[] now = {start};
        StandaloneLicense license = new StandaloneLicense(new StandaloneLicense.Clock() {
            @Override
            public long now() {
                return now[0];
            }
        }, dir);
        try {
            license.isLicenseExpired();
            // One minute before LIMIT the license still passes; one minute after LIMIT the check
            // throws "license expired".
            now[0] = start + StandaloneLicense.LIMIT - 60_000;
            license.isLicenseExpired();
            now[0] = start + StandaloneLicense.LIMIT + 60_000;
            LicenseException e = expectThrows(LicenseException.class, license::isLicenseExpired);
            assertEquals("license expired", e.getMessage());
        } finally {
            license.closeLicense();
        }
        // a restart keeps the first start time
        StandaloneLicense restarted = new StandaloneLicense(new StandaloneLicense.Clock() {
            @Override
            public long now() {
                return start + StandaloneLicense.LIMIT + 60_000;
            }
        }, dir);
        try {
            expectThrows(LicenseException.class, restarted::isLicenseExpired);
        } finally {
            restarted.closeLicense();
        }
    }

    public void testStandaloneLicenseRefusesEveryJoin() throws Exception {
        StandaloneLicense license = new StandaloneLicense(createTempDir());
        try {
            // Even a node number of 0 is refused, while checkFeature for ES_GUARDIAN returns
            // without throwing.
            expectThrows(LicenseException.class, () -> license.checkNodeNumber(0));
            license.checkFeature(ESFeature.ES_GUARDIAN);
        } finally {
            license.closeLicense();
        }
    }
}
