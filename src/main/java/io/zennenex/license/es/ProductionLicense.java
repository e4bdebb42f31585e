/*
 * Lazily creates one instance that sets up the license through Licensor for ESFeature. Each check
 * then queries the current license and throws LicenseException when it fails. getInstance uses
 * double-checked locking on the volatile field.
 */
package io.zennenex.license.es;

import io.zennenex.msl.License;
import io.zennenex.msl.Licensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class of the license mechanism provided by io.zennenex.msl
 *
 **/
public class ProductionLicense implements ZennenexLicense<ESFeature> {

    public static final Logger LOG = LoggerFactory.getLogger(ProductionLicense.class);

    private static volatile ProductionLicense INSTANCE = null;

    /**
     * Any setup failure is logged and turned into a LicenseException, so getInstance throws and
     * leaves INSTANCE null, and a later call tries again.
     */
    private ProductionLicense() {
        try {
            Licensor.get(ESFeature.class).setupLicense();
        } catch (Exception e){
            LOG.error("Can not set up license because " + e);
            throw new LicenseException("License cannot be initialized!");
        }
    }

    public static ProductionLicense getInstance() {
        // The unsynchronized first check skips locking once the instance is set. The second check,
        // under the class lock, stops two threads from both constructing it.
        if (null == INSTANCE) {
            synchronized (ProductionLicense.class) {
                if (null == INSTANCE) {
                    INSTANCE = new ProductionLicense();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void isLicenseExpired() throws LicenseException {
        if (Licensor.get(ESFeature.class).getLicense().isCompExpiredCurrent()) {
            throw new LicenseException("Can not start es because license is expired, expired data is "
                + Licensor.get(ESFeature.class).getLicense().getCompExpiredDate() + "!");
        }
    }

    @Override
    public void checkNodeNumber(int startedNodeNumber) throws LicenseException{
        int compSize = Licensor.get(ESFeature.class).getLicense().getCompSize();
        // A size of zero or less means the node count is not limited.
        if (compSize <= 0) {
            LOG.info("TOS env! No need to check node number here.");
            return;
        }

        // Throws once the count of started nodes reaches the limit. With a size of 3, 2 started
        // nodes pass, while 3 fail and the message reports 4.
        if (compSize <= startedNodeNumber) {
            throw new LicenseException("Can not start data node because to start data node count (" + (startedNodeNumber + 1)
                + ") is more than it's limit (" + compSize + ") in license.");
        }
    }

    @Override
    public void checkFeature(ESFeature feature) throws LicenseException {
        if (!Licensor.get(ESFeature.class).getLicense().isAvailableOf(feature)) {
            throw new LicenseException("Can not use feature " + feature + " because license is not available.");
        }
    }

    @Override
    public boolean closeLicense() {
        // Any Exception while fetching or closing the license gives false instead of being thrown.
        try {
            License license = Licensor.get(ESFeature.class).getLicense();
            assert null != license ;
            license.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
