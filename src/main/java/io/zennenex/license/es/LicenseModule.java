/*
 * Binds both ProductionLicense and the ZennenexLicense interface to the getInstance singleton,
 * created eagerly so license setup runs when the injector is built.
 */
package io.zennenex.license.es;

import org.elasticsearch.common.inject.AbstractModule;

public class LicenseModule extends AbstractModule{

    @Override
    protected void configure() {
        bind(ProductionLicense.class).toProvider(ProductionLicense::getInstance).asEagerSingleton();
        bind(ZennenexLicense.class).to(ProductionLicense.class).asEagerSingleton();
    }
}
