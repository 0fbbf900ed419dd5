/*
 * Bootstraps a server by loading a properties file, normalizing and checking its values, and
 * publishing them as JVM system properties before handing control to Jetty's start Main. The
 * operational mode decides which listener ports are disabled. The HSM mode decides defaults for
 * two XML security flags, and the context path is given one leading slash and no trailing slash.
 * After publishing, the code derives directory, IPv4, certificate-authentication and version
 * properties, moves duplicate SDK jars aside and lowers Jersey log levels. Every helper shares the
 * static loggingUtil, which main must assign first. Invalid ports or an invalid admin API
 * authentication value stop the JVM with Runtime.halt(1).
 */
package org.teltatec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.start.Main;
import org.teltatec.utils.LoggingUtil;
import org.teltatec.utils.VersionComparisonUtil;
import org.teltatec.validate.AdminApiAuthPropertyValidator;

public class RunPF
{

  /**
   * Name of the system property whose value is the path of the properties file that main loads.
   */
  private static final String RUN_PROPS = "run.properties";
  private static final String HSM_DATA_DIR_PATH = "pf.hsm.data.dir.path";

  private static final String KEY_PREF_IPV4_STACK = "java.net.preferIPv4Stack";
  private static final String KEY_USE_OAEP_PARAM_SPEC = "xmlsecurity.use.oaep.parameterspec";
  private static final String KEY_USE_DECRYPT_INSTEAD_OF_UNWRAP = "xmlsecurity.use.decrypt.instead.of.unwrap";
  private static String VERSION_KEY = "pingfederate.version";

  private static final String PF_AUTHENTICATION_PROPERTY = "pf.console.authentication";
  private static final String PF_AUTHENTICATION_ADMIN_API_PROPERTY = "pf.admin.api.authentication";
  private static final String PF_AUTHENTICATION_PROPERTY_CERT = "cert";
  private static final String PF_AUTHENTICATION_CERT = "pf.admin.authentication.cert";

  private static final String PF_ENGINE_PREFER_IPV4_PROPERTY = "pf.engine.prefer_ipv4";
  private static final String PF_RUNTIME_CONTEXT_PATH_PROPERTY = "pf.runtime.context.path";

  protected static final String PF_HOME = "pf.home";
  private static final String PF_LOG_DIR = "pf.log.dir";

  protected static final String PF_OPERATIONAL_MODE = "pf.operational.mode";
  protected static final String PF_OPERATIONAL_MODE_STANDALONE = "STANDALONE";
  private static final String PF_OPERATIONAL_MODE_CLUSTERED_CONSOLE = "CLUSTERED_CONSOLE";
  private static final String PF_OPERATIONAL_MODE_CLUSTERED_DUAL = "CLUSTERED_DUAL";
  protected static final String PF_OPERATIONAL_MODE_CLUSTERED_ENGINE = "CLUSTERED_ENGINE";
  protected static final String PF_HSM_MODE = "pf.hsm.mode";
  protected static final String PF_HSM_MODE_NCIPHER = "NCIPHER";
  protected static final String PF_HSM_MODE_AWSCLOUDHSM = "AWSCLOUDHSM";
  private static final String PF_SERVER_DEFAULT_DIR = "pf.server.default.dir";
  private static final String PF_SERVER_DATA_DIR = "pf.server.data.dir";

  /**
   * The Jersey loggers are held in static fields because java.util.logging may garbage collect a
   * logger that has no strong reference, which would lose the SEVERE level set in main.
   */
  private static Logger jerseyPackagesResourceConfigLogger;
  private static Logger jerseyScanningResourceConfigLogger;
  private static Logger jerseyWebApplicationImplLogger;

  private static final String PF_JBOSS_HOME = "pf.jboss.home";
  private static final String JBOSS_HOME_DIR = "jboss.home.dir";
  private static final String JBOSS_SERVER_LOG_DIR = "jboss.server.log.dir";
  private static final String JBOSS_SERVER_HOME_DIR = "jboss.server.home.dir";
  private static final String JBOSS_SERVER_DATA_DIR = "jboss.server.data.dir";

  /**
   * Shared by every helper; main assigns it before anything else, so no helper may run earlier.
   */
  private static LoggingUtil loggingUtil;

  public static void main(String args[])
      throws Exception
  {
    loggingUtil = new LoggingUtil();
    PrintStream bootLog = loggingUtil.getBootLog();

    // Defaults to an empty string so trim() never sees null; a blank value means no file is loaded
    // and only a warning is printed.
    String runPropsFile = System.getProperty(RUN_PROPS, "").trim();
    Properties properties = new Properties();

    if (runPropsFile.length() > 0)
    {
      FileInputStream inStream = null;

      try
      {
        inStream = new FileInputStream(runPropsFile);
        properties.load(inStream);
      }
      catch (IOException e)
      {
        // A failed load is only a warning: startup continues with whatever entries were read,
        // possibly none, and the mode then defaults to STANDALONE.
        attentionGetter("Warning: Unable to load " + runPropsFile + ": " + e.getMessage());
      }
      finally
      {
        closeInputStream(inStream);
      }
    }
    else
    {
      attentionGetter("Warning: No system property set for " + RUN_PROPS);
    }

    // A missing mode means STANDALONE. The checks ignore case, so "clustered_engine" is accepted
    // and kept as typed.
    String pfOperationalMode = properties.getProperty(PF_OPERATIONAL_MODE,
        PF_OPERATIONAL_MODE_STANDALONE);

    if (!PF_OPERATIONAL_MODE_STANDALONE.equalsIgnoreCase(pfOperationalMode)
        && !PF_OPERATIONAL_MODE_CLUSTERED_CONSOLE.equalsIgnoreCase(pfOperationalMode)
        && !PF_OPERATIONAL_MODE_CLUSTERED_ENGINE.equalsIgnoreCase(pfOperationalMode)
        && !PF_OPERATIONAL_MODE_CLUSTERED_DUAL.equalsIgnoreCase(pfOperationalMode))
    {
      loggingUtil.logMessage(pfOperationalMode + " is not a valid operational mode. Defaulting to "
          + PF_OPERATIONAL_MODE_STANDALONE);

      pfOperationalMode = PF_OPERATIONAL_MODE_STANDALONE;
      // The corrected mode is written back so the rejected value is never published as a system
      // property.
      properties.setProperty(PF_OPERATIONAL_MODE, pfOperationalMode);
    }

    loggingUtil.logMessage(PF_OPERATIONAL_MODE + ": " + pfOperationalMode);
    // Disabled ports are set to "-1", which still parses as an integer and so passes
    // validatePortProperty later. An engine-only node loses the admin port, and a console-only
    // node loses the three runtime ports.
    if (PF_OPERATIONAL_MODE_CLUSTERED_ENGINE.equalsIgnoreCase(pfOperationalMode))
    {
      loggingUtil.logMessage("Startup PingFederate Engine only...");
      properties.put("pf.admin.https.port", "-1");

    }
    else if (PF_OPERATIONAL_MODE_CLUSTERED_CONSOLE.equalsIgnoreCase(pfOperationalMode))
    {
      loggingUtil.logMessage("Startup PingFederate Admin Console only...");
      properties.put("pf.http.port", "-1");
      properties.put("pf.https.port", "-1");
      properties.put("pf.secondary.https.port", "-1");
    }

    // Trims every value in place. Each put replaces the value of a key that already exists and
    // adds or removes none. The String cast holds because load and the puts above store only
    // strings.
    Iterator<Map.Entry<Object, Object>> iterator = properties.entrySet().iterator();

    while (iterator.hasNext())
    {
      Map.Entry<Object, Object> entry = iterator.next();

      String propertyValue = (String) entry.getValue();

      if (propertyValue != null)
      {
        properties.put(entry.getKey(), propertyValue.trim());
      }
    }

    // Normalizes the context path, for example "app/" becomes "app" and then "/app", and ""
    // becomes "/"; a lone "/" is left as it is.
    String contextPath = properties.getProperty(PF_RUNTIME_CONTEXT_PATH_PROPERTY);

    if (contextPath != null)
    {
      if (!contextPath.equals("/"))
      {
        if (contextPath.endsWith("/"))
        {
          contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
      }

      if (!contextPath.startsWith("/"))
      {
        contextPath = "/" + contextPath;
      }

      properties.setProperty(PF_RUNTIME_CONTEXT_PATH_PROPERTY, contextPath);
    }

    String pfHSMMode = properties.getProperty(PF_HSM_MODE);

    // Any HSM mode except NCIPHER, including an unset one (null never equals), defaults the OAEP
    // flag to "true". A value given in the file is kept.
    if (!PF_HSM_MODE_NCIPHER.equalsIgnoreCase(pfHSMMode))
    {
      properties.setProperty(KEY_USE_OAEP_PARAM_SPEC,
          properties.getProperty(KEY_USE_OAEP_PARAM_SPEC, "true"));
    }

    // Only AWSCLOUDHSM gets the decrypt-instead-of-unwrap default; as above, an explicit value
    // from the file wins.
    if (PF_HSM_MODE_AWSCLOUDHSM.equalsIgnoreCase(pfHSMMode))
    {
      properties.setProperty(KEY_USE_DECRYPT_INSTEAD_OF_UNWRAP, properties
          .getProperty(KEY_USE_DECRYPT_INSTEAD_OF_UNWRAP, "true"));
    }

    // Forces the Log4j 2 no-lookups switch on, even if the file set it otherwise.
    properties.setProperty("log4j2.formatMsgNoLookups","true");

    // putAll overwrites same-named system properties, so values from the file take precedence over
    // -D options given at launch.
    System.getProperties().putAll(properties);

    // The count includes entries added above, such as the Log4j switch and port overrides, so it
    // can exceed the number of lines in the file.
    loggingUtil.logMessage("Set " + properties.size() + " system properties from " + runPropsFile);

    // Must follow putAll because the checks read System properties, not the local Properties
    // object.
    validatePortProperties();

    String logDir = System.getProperty(PF_LOG_DIR);

    if ((logDir == null) || ("".equals(logDir)))
    {
      System.setProperty(PF_LOG_DIR, System.getProperty(PF_HOME) + File.separator + "log");
    }

    // An explicit -Djava.net.preferIPv4Stack is left alone. Otherwise it follows
    // pf.engine.prefer_ipv4, defaulting to "true".
    if (System.getProperty(KEY_PREF_IPV4_STACK) == null)
    {
      System.setProperty(KEY_PREF_IPV4_STACK,
          System.getProperty(PF_ENGINE_PREFER_IPV4_PROPERTY, "true"));
    }

    // Uses pf.home, or the working directory, and falls back to the first argument as a home
    // directory only when that path is missing. The absolute path is published whether or not it
    // exists.
    File hsmDataDir = new File(System.getProperty(PF_HOME, ".") + "/server/default/data");

    if (!hsmDataDir.exists())
    {
      if (args.length > 0)
      {
        hsmDataDir = new File(args[0] + "/server/default/data");
      }
    }

    System.setProperty(HSM_DATA_DIR_PATH, hsmDataDir.getAbsolutePath());

    validateAuthAdminApiProperty(System.getProperty(PF_AUTHENTICATION_ADMIN_API_PROPERTY));
    // True when either the console or the admin API authentication value is "cert", ignoring case;
    // an unset value compares as false.
    boolean certAuthn = PF_AUTHENTICATION_PROPERTY_CERT.equalsIgnoreCase(System.getProperty(PF_AUTHENTICATION_PROPERTY))
        || PF_AUTHENTICATION_PROPERTY_CERT.equalsIgnoreCase(System.getProperty(PF_AUTHENTICATION_ADMIN_API_PROPERTY));

    System.setProperty(PF_AUTHENTICATION_CERT, Boolean.toString(certAuthn));

    File tempDir = new File(System.getProperty(PF_HOME, ".") + "/server/default/tmp");

    // mkdir creates only the final tmp directory, so server/default must already exist for it to
    // appear.
    if (!tempDir.exists())
    {
      loggingUtil.logMessage("Creating temp directory: " + tempDir.getCanonicalPath());

      tempDir.mkdir();
    }

    version();

    checkForDuplicateJars();

    // Closed once all boot messages from this class are written; the duplicate-jar check above
    // still logs through it.
    bootLog.close();

    // parseBoolean treats anything but "true" (any case) as false, so the loggers are quieted
    // unless the property is set to something else.
    if (Boolean.parseBoolean(System.getProperty("disable.jersey.loggers", "true")))
    {
      jerseyPackagesResourceConfigLogger = Logger
          .getLogger("com.sun.jersey.api.core.PackagesResourceConfig");
      jerseyPackagesResourceConfigLogger.setLevel(Level.SEVERE);

      jerseyScanningResourceConfigLogger = Logger
          .getLogger("com.sun.jersey.api.core.ScanningResourceConfig");
      jerseyScanningResourceConfigLogger.setLevel(Level.SEVERE);

      jerseyWebApplicationImplLogger = Logger
          .getLogger("com.sun.jersey.server.impl.application.WebApplicationImpl");
      jerseyWebApplicationImplLogger.setLevel(Level.SEVERE);
    }

    // The order matters: initLegacySystemProperties copies pf.server.data.dir, which this call
    // sets.
    initPingFederateSystemProperties();

    initLegacySystemProperties();

    // Control passes to Jetty's launcher with the original arguments, and it now sees every
    // property set above.
    Main.main(args);
  }

  /**
   * Initialize commonly use PingFederate system properties
   */
  private static void initPingFederateSystemProperties()
  {
    System.setProperty(PF_SERVER_DATA_DIR, System.getProperty(PF_HOME) + File.separator
        + "server" + File.separator + "default" + File.separator + "data");
  }

  /**
   * Publishes JBoss-style aliases. pf.home and pf.server.default.dir must be set by now, because
   * System.setProperty rejects a null value with a NullPointerException.
   */
  private static void initLegacySystemProperties()
  {
    System.setProperty(JBOSS_HOME_DIR, System.getProperty(PF_HOME));
    System.setProperty(JBOSS_SERVER_LOG_DIR, System.getProperty(PF_HOME) + File.separator
        + "server" + File.separator + "default" + File.separator + "log");
    System.setProperty(PF_JBOSS_HOME, System.getProperty(PF_HOME));
    System.setProperty(JBOSS_SERVER_HOME_DIR, System.getProperty(PF_SERVER_DEFAULT_DIR));
    System.setProperty(JBOSS_SERVER_DATA_DIR, System.getProperty(PF_SERVER_DATA_DIR));
  }

  /**
   * Reads the build version from the Maven pom.properties on the classpath. A missing resource
   * makes load fail on a null stream, and a missing version key makes setProperty fail. Both are
   * caught and logged, and pingfederate.version is then left unset.
   */
  private static void version()
  {
    InputStream is = null;

    try
    {
      is = RunPF.class
          .getResourceAsStream("/META-INF/maven/pingfederate/pf-startup/pom.properties");
      Properties pomProps = new Properties();

      pomProps.load(is);

      System.setProperty(VERSION_KEY, pomProps.getProperty("version"));
    }
    catch (Exception e)
    {
      loggingUtil.logError("Problem reading version " + e);
    }
    finally
    {
      closeInputStream(is);
    }
  }

  /**
   * Accepts null so callers can close in finally without checking whether the stream was ever
   * opened. A failure to close is logged, not thrown.
   */
  private static void closeInputStream(InputStream is)
  {
    try
    {
      if (null != is)
      {
        is.close();
      }
    }
    catch (IOException e)
    {
      loggingUtil.logError("Problem  closing  stream " + e);
    }
  }

  /**
   * Package-private; each message appears between two banner lines at error level so it stands out
   * in the boot log.
   */
  static void attentionGetter(String msg)
  {
    loggingUtil.logError(
        "!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!");
    loggingUtil.logError("     " + msg);
    loggingUtil.logError(
        "!-----------------------------------------------------------------------!");
  }

  private static void validatePortProperties()
  {
    validatePortProperty("pf.admin.https.port");
    validatePortProperty("pf.http.port");
    validatePortProperty("pf.https.port");
    validatePortProperty("pf.secondary.https.port");
  }

  /**
   * Checks only that the value parses as an int, so "-1" or "99999" pass. An unset property makes
   * parseInt throw NumberFormatException too, so a missing port also halts startup.
   */
  private static void validatePortProperty(String propertyKey)
  {
    String port = System.getProperty(propertyKey);

    try
    {
      Integer.parseInt(port);
    }
    catch (NumberFormatException nfe)
    {
      loggingUtil.logError(propertyKey + " is not numeric: " + port);

      haltStartup();
    }
  }

  private static void checkForDuplicateJars()
  {
    checkForDuplicateJars("pf-authn-api-sdk");
  }

  /**
   * Scans the deploy and lib folders under pf.server.default.dir, defaulting to "jboss". A folder
   * that is missing or unreadable makes listFiles return null and is skipped.
   */
  public static void checkForDuplicateJars(String jarName)
  {
    String homedir = System.getProperty(PF_SERVER_DEFAULT_DIR, "jboss");

    File deployDir = new File(homedir + File.separator + "deploy");
    File libDir = new File(homedir + File.separator + "lib");
    List<File> allFiles = new ArrayList<File>();

    File[] deployFiles = deployDir.listFiles();

    if (deployFiles != null)
    {
      allFiles.addAll(Arrays.asList(deployFiles));
    }

    File[] libFiles = libDir.listFiles();

    if (libFiles != null)
    {
      allFiles.addAll(Arrays.asList(libFiles));
    }

    List<File> matchingJarFiles = new ArrayList<File>();
    // Used as a regular expression that must match the whole name. The dots are wildcards, so
    // "pf-authn-api-sdk-1.2.jar" matches, and any name starting with jarName and ending in any
    // character plus "jar" also matches.
    String pattern = jarName + ".*.jar";

    for (File f : allFiles)
    {
      if (f.getName().matches(pattern))
      {
        matchingJarFiles.add(f);
      }
    }

    if (matchingJarFiles.size() > 1)
    {
      StringBuilder message = new StringBuilder(
          "Multiple copies of the " + jarName + " file were found. Files found: ");
      // Keeps a running maximum that starts at the first match. A later file replaces it only when
      // compareVersions returns exactly -1 for (current highest, candidate).
      File highestVersion = matchingJarFiles.get(0);
      message.append(makeRelative(matchingJarFiles.get(0).getPath()));

      for (int i = 1; i < matchingJarFiles.size(); i++)
      {
        message.append(", " + makeRelative(matchingJarFiles.get(i).getPath()));
        int result = VersionComparisonUtil.compareVersions(jarName, highestVersion.getName(),
            matchingJarFiles.get(i).getName());

        if (result == -1)
        {
          highestVersion = matchingJarFiles.get(i);
        }
      }

      loggingUtil.logMessage(message.toString());
      loggingUtil
          .logMessage("The latest version of " + jarName + " found is " + highestVersion.getName());

      // Every match except the chosen highest version is then moved.
      matchingJarFiles.remove(highestVersion);
      // The duplicate folder is always under lib, even for copies found in deploy.
      File duplicateDir = new File(libDir.getPath() + File.separator + "duplicate");

      if (!duplicateDir.exists())
      {
        if (!duplicateDir.mkdir())
        {
          loggingUtil.logErrorAndHaltStartup("Could not move duplicate " + jarName
              + " jars to the " + makeRelative(duplicateDir.getPath())
              + " directory. Please remove duplicates, keeping only the latest version.");
        }
      }

      for (File f : matchingJarFiles)
      {
        loggingUtil.logMessage("Moving " + makeRelative(f.getPath()) + " to the "
            + makeRelative(duplicateDir.getPath()) + " directory.");

        String destinationPath = duplicateDir.getPath() + File.separator + f.getName();

        // renameTo reports failure by returning false rather than throwing, for example when the
        // target is on another file system.
        if (!f.renameTo(new File(destinationPath)))
        {
          loggingUtil.logErrorAndHaltStartup("Could not move " + makeRelative(f.getPath())
              + " to the /lib/duplicate directory. Please remove this file and any other duplicates.");
        }
      }
    }
  }

  /**
   * Returns the file path relative to the default server folder. For example, jboss/lib/file.jar will
   * be returned as lib/file.jar. If the fullPath does not relative to the base path, fullPath will be returned unchanged.
   *
   * @param fullPathStr the full path to convert to relative
   * @return the relative path to the fullPathStr if possible. Otherwise, returns the fullPathStr unchanged.
   */
  private static String makeRelative(String fullPathStr)
  {
    // Uses the same "jboss" default as checkForDuplicateJars, so logged paths are relative to the
    // scanned root.
    String homedir = System.getProperty(PF_SERVER_DEFAULT_DIR, "jboss");
    return makeRelative(homedir, fullPathStr);
  }

  /**
   * Returns the file path in fullPathStr relative to the basePath. If the fullPath does not relative to the base path, fullPath will be returned unchanged.
   *
   * @param basePathStr the base path to calculate relative start file location
   * @param fullPathStr the full path to be converted to relative
   * @return the relative path to the fullPathStr if possible. Otherwise, returns the fullPathStr unchanged.
   */
  private static String makeRelative(String basePathStr, String fullPathStr)
  {
    try
    {
      // Canonicalizing both paths resolves ".." and symbolic links before comparing. For example,
      // base /opt/s/server/default with /opt/s/server/default/lib/a.jar gives "lib/a.jar".
      // relativize throws IllegalArgumentException when the roots differ, such as separate Windows
      // drives.
      Path basePath = new File(basePathStr).getCanonicalFile().toPath();
      Path fullPath = new File(fullPathStr).getCanonicalFile().toPath();

      return basePath.relativize(fullPath).toString();
    }
    catch (IllegalArgumentException | IOException e)
    {
      // There is a mismatch in relativity between basePath and fullPath.
      return fullPathStr;
    }
  }

  /**
   * The validator receives loggingUtil and decides validity; startup halts whenever it returns
   * false.
   */
  private static void validateAuthAdminApiProperty(String property)
  {
    if (!AdminApiAuthPropertyValidator.isAdminApiAuthPropertyValid(property, loggingUtil))
    {
      haltStartup();
    }
  }

  /**
   * Halts the startup of PingFederate without running shutdown hooks.
   */
  private static void haltStartup()
  {
    // Exit status 1 lets the launching script see that startup was aborted.
    Runtime.getRuntime().halt(1);
  }

}
