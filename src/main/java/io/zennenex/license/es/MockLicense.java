/*
 * Passes every license check without throwing and reports closing as successful, giving a
 * ZennenexLicense with no licensing effect.
 */
package io.zennenex.license.es;

public class MockLicense implements ZennenexLicense<ESFeature> {
    @Override
    public void isLicenseExpired() throws LicenseException {
        //pass
    }

    @Override
    public void checkNodeNumber(int startedNodeNumber) throws LicenseException {
        //pass
    }

    @Override
    public void checkFeature(ESFeature feature) throws LicenseException {
        // pass
    }

    @Override
    public boolean closeLicense() {
        return true;
    }
}
