/*
 * Contract for license checks: the check methods report failure by throwing LicenseException,
 * while closeLicense reports success as a boolean.
 */
package io.zennenex.license.es;

/**
 * Interface of Zennenex's license module
 *
 **/
public interface ZennenexLicense<T> {
    void isLicenseExpired() throws LicenseException;

    void checkNodeNumber(int startedNodeNumber) throws LicenseException;

    void checkFeature(T feature) throws LicenseException;

    boolean closeLicense();
}
