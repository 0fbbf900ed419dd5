/*
 * Checks the value of pf.admin.api.authentication against the accepted combinations of
 * authentication methods, and logs an error through the given LoggingUtil when it rejects the
 * value. isAdminApiAuthPropertyValid splits the value on commas and asks isOneOf about each part.
 */
package org.teltatec.validate;

import org.teltatec.utils.LoggingUtil;

public class AdminApiAuthPropertyValidator {

    private static final String PF_AUTHENTICATION_ADMIN_API_PROPERTY = "pf.admin.api.authentication";

    private static final String OAUTH2 = "OAuth2";

    private static final String[] BASIC_METHODS = {"native", "LDAP", "RADIUS"};

    /**
     * The administrative API authenticates with one method: native, LDAP, RADIUS, cert or OAuth2; or with
     * OAuth2 and one basic method (native, LDAP or RADIUS) separated by a comma. Not set is valid.
     */
    public static boolean isAdminApiAuthPropertyValid(String property, LoggingUtil loggingUtil) {
        // A value that is null or blank is accepted and nothing is logged.
        if (property == null || property.trim().isEmpty()) {
            return true;
        }
        // The limit -1 keeps trailing empty strings, so "OAuth2," gives two parts with the second
        // one empty; that part matches nothing, so the value is rejected instead of being read as
        // plain OAuth2.
        String[] methods = property.split(",", -1);
        // && binds tighter than ||, so there must be exactly one known method, or exactly two
        // parts where one is OAuth2 and the other is basic, in either order; "OAuth2,OAuth2" and
        // "cert,OAuth2" therefore fail.
        boolean valid = methods.length == 1
                && (isOneOf(methods[0], BASIC_METHODS) || isOneOf(methods[0], "cert", OAUTH2))
                || methods.length == 2
                && (isOneOf(methods[0], OAUTH2) && isOneOf(methods[1], BASIC_METHODS)
                        || isOneOf(methods[1], OAUTH2) && isOneOf(methods[0], BASIC_METHODS));
        if (!valid) {
            loggingUtil.logError(PF_AUTHENTICATION_ADMIN_API_PROPERTY + " is not valid: " + property
                    + ". Accepted are one of native, LDAP, RADIUS, cert or OAuth2, or OAuth2 with one of"
                    + " native, LDAP or RADIUS, separated by a comma (for example OAuth2,LDAP).");
        }
        return valid;
    }

    private static boolean isOneOf(String method, String... acceptedMethods) {
        for (String acceptedMethod : acceptedMethods) {
            // Only the candidate is trimmed, and case is ignored, so " ldap" matches LDAP.
            if (acceptedMethod.equalsIgnoreCase(method.trim())) {
                return true;
            }
        }
        return false;
    }
}
