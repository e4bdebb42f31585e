/*
 * Lists licensable features, each with a display name, returned by toString, and the lowest
 * license edition that grants it. Every feature reports ELASTICSEARCH as its component type.
 */
package io.zennenex.license.es;

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;

import io.zennenex.msl.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ESFeature implements Feature {
    ES_ZENNENEX_STORAGE("Es Zennenex Storage", LicEditionV2.BASIC),
    ES_GUARDIAN("Es Security", LicEditionV2.STANDARD),
    ES_OFFHEAP("Es Offheap", LicEditionV2.STANDARD),
    ES_HYBIRD_STORAGE("Es Hybird Storage", LicEditionV2.PROFESSIONAL),
    ES_PART_AGGREGATION("Es Part Agg", LicEditionV2.PROFESSIONAL);


    private String name;
    private LicEditionV2 leastEdition;
    /**
     * No constant passes exclusions, so the constructor replaces this list with an empty
     * fixed-size list for every feature.
     */
    private List<LicEditionV2> excludeEditions = new ArrayList<>();

    ESFeature(String name, LicEditionV2 leastEdition, LicEditionV2... excludeEditions) {
        this.name = name;
        this.leastEdition = leastEdition;
        this.excludeEditions = Arrays.asList(excludeEditions);
    }

    @Override
    public LicEditionV2 getLeastEdition() {
        return this.leastEdition;
    }

    @Override
    public List<LicEditionV2> getExcludeEditions() {
        return excludeEditions;
    }

    @Override
    public CompTypeV2 getCompType() {
        return CompTypeV2.ELASTICSEARCH;
    }

    /**
     * Messages built from a feature, such as the one in ProductionLicense.checkFeature, show this
     * display name rather than the constant name.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
