/*
 * Stand-in for the vendor licence library's client (io.zennenex.msl), which cannot be had.
 * It stands for the licence server, and that server always refuses: setupLicense() throws and
 * getLicense() has no licence to give. Nothing in it can make a licence valid.
 */
package io.zennenex.msl;

public class Licensor {

    private final Class<? extends Feature> featureType;

    private Licensor(Class<? extends Feature> featureType) {
        this.featureType = featureType;
    }

    public static Licensor get(Class<? extends Feature> featureType) {
        return new Licensor(featureType);
    }

    public void setupLicense() throws Exception {
        throw new Exception("the licence server refused a licence for " + featureType.getName());
    }

    public License getLicense() {
        throw new IllegalStateException("no licence was set up for " + featureType.getName());
    }
}
