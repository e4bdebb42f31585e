/*
 * Stand-in for the vendor licence library's component licence info (dnw.srvlic), which cannot be had.
 * It holds only the enums that the project names.
 */
package dnw.srvlic.info.v2;

public class CompLicInfoV2 {

    public enum CompTypeV2 {
        ELASTICSEARCH
    }

    public enum LicEditionV2 {
        BASIC, STANDARD, PROFESSIONAL
    }
}
