/*
 * Checks compareVersions on pf-authn-api-sdk file names: parts compare as numbers, so 1.10 beats
 * 1.9; a missing trailing part counts as 0, so 1.2 equals 1.2.0; and a name with no version is
 * older than any versioned one.
 */
package org.teltatec.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class VersionComparisonUtilTest {

    private static final String JAR_NAME = "pf-authn-api-sdk";

    @Test
    public void comparesVersionNumbersLeftToRight() {
        assertEquals(1, VersionComparisonUtil.compareVersions(JAR_NAME, "pf-authn-api-sdk-1.10.jar", "pf-authn-api-sdk-1.9.jar"));
        assertEquals(-1, VersionComparisonUtil.compareVersions(JAR_NAME, "pf-authn-api-sdk-1.9.jar", "pf-authn-api-sdk-1.10.jar"));
        assertEquals(0, VersionComparisonUtil.compareVersions(JAR_NAME, "pf-authn-api-sdk-1.2.jar", "pf-authn-api-sdk-1.2.0.jar"));
        assertEquals(-1, VersionComparisonUtil.compareVersions(JAR_NAME, "pf-authn-api-sdk.jar", "pf-authn-api-sdk-0.1.jar"));
        // "-0" gives the list [0], which is not empty, so it beats the bare name.
        assertEquals(1, VersionComparisonUtil.compareVersions(JAR_NAME, "pf-authn-api-sdk-0.jar", "pf-authn-api-sdk.jar"));
    }
}
