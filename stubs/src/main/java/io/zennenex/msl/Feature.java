/*
 * Stand-in for the vendor licence library's feature type (io.zennenex.msl), which cannot be had.
 */
package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;

import java.util.List;

public interface Feature {

    LicEditionV2 getLeastEdition();

    List<LicEditionV2> getExcludeEditions();

    CompTypeV2 getCompType();
}
