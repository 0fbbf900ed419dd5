/*
 * Checks that the validator accepts a single method or OAuth2 paired with one basic method, in any
 * case and order, and rejects the other combinations.
 */
package org.teltatec.validate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.teltatec.utils.LoggingUtil;

public class AdminApiAuthPropertyValidatorTest {

    @Test
    public void acceptsOneMethodOrOAuth2WithOneBasicMethod(@TempDir Path pfHome) throws IOException {
        System.setProperty("pf.home", pfHome.toString());
        LoggingUtil loggingUtil = new LoggingUtil();

        // Blank and null values pass, and the space after the comma in "RADIUS, OAuth2" is trimmed
        // away.
        for (String valid : new String[] {"native", "ldap", "RADIUS", "Cert", "oauth2", "OAuth2,LDAP", "RADIUS, OAuth2", " ", null}) {
            assertTrue(AdminApiAuthPropertyValidator.isAdminApiAuthPropertyValid(valid, loggingUtil), valid);
        }
        // "OAuth2," fails because its empty trailing part is kept and matches no method.
        for (String invalid : new String[] {"password", "native,LDAP", "cert,OAuth2", "OAuth2,OAuth2", "OAuth2,native,LDAP", "OAuth2,"}) {
            assertFalse(AdminApiAuthPropertyValidator.isAdminApiAuthPropertyValid(invalid, loggingUtil), invalid);
        }
    }
}
