package org.teltatec.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionComparisonUtil {

    private static final String JAR_SUFFIX = ".jar";

    private static final Pattern VERSION_NUMBER = Pattern.compile("\\d+");

    /**
     * Compares the versions in two file names of the jar jarName, such as pf-authn-api-sdk-1.10.0.jar.
     * The numbers are compared left to right, a number that one version lacks counts as 0, and a name
     * with no version is the oldest.
     *
     * @return -1 when fileName1 is the older, 0 when both are the same version, 1 when fileName1 is the newer
     */
    public static int compareVersions(String jarName, String fileName1, String fileName2) {
        List<Long> version1 = getVersionNumbers(jarName, fileName1);
        List<Long> version2 = getVersionNumbers(jarName, fileName2);
        if (version1.isEmpty() || version2.isEmpty()) {
            // A name without a version sorts first. Boolean.compare(false, true) is -1, and two
            // unversioned names compare as 0.
            return Boolean.compare(!version1.isEmpty(), !version2.isEmpty());
        }
        for (int i = 0; i < Math.max(version1.size(), version2.size()); i++) {
            // Missing places count as 0, so 1.2 equals 1.2.0.
            long number1 = i < version1.size() ? version1.get(i) : 0;
            long number2 = i < version2.size() ? version2.get(i) : 0;
            if (number1 != number2) {
                return Long.compare(number1, number2);
            }
        }
        return 0;
    }

    private static List<Long> getVersionNumbers(String jarName, String fileName) {
        // Assumes fileName starts with jarName and ends with ".jar"; a shorter name throws
        // StringIndexOutOfBoundsException. For "pf-authn-api-sdk-1.10.0.jar" this leaves
        // "-1.10.0", which yields [1, 10, 0].
        String version = fileName.substring(jarName.length(), fileName.length() - JAR_SUFFIX.length());
        List<Long> numbers = new ArrayList<>();
        Matcher matcher = VERSION_NUMBER.matcher(version);
        while (matcher.find()) {
            // A digit run too large for a long throws NumberFormatException.
            numbers.add(Long.parseLong(matcher.group()));
        }
        return numbers;
    }
}
