package io.zennenex.license.es;

import zennenex.org.elasticsearch.common.inject.AbstractModule;

public class LicenseModule extends AbstractModule{

    @Override
    protected void configure() {
        bind(ProductionLicense.class).asEagerSingleton();
        // Eager bindings make the license constructor run when the injector is built, not on first
        // use.
        bind(ZennenexLicense.class).to(ProductionLicense.class).asEagerSingleton();
    }
}
