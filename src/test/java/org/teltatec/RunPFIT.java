/*
 * Integration tests that start RunPF in a child JVM against a fresh temporary server home and
 * check its exit status, its merged console output and the log/init.log under that home. runPF
 * writes the given run.properties, builds a java command from the test's own class path plus home,
 * default-dir and Jetty properties, appends the extra arguments, then reads all output before
 * waiting for exit. The last test starts pingfederate/bin/run.sh on a free port and polls it over
 * HTTP instead.
 */
package org.teltatec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs RunPF.main in a child JVM, from the packaged jar, as pingfederate/bin/run.sh does, with a server home of
 * its own. Jetty's start-up lists each system property that an argument -Dname+= names (it appends nothing).
 */
public class RunPFIT
{

  /**
   * These are the base port properties for every run; a test either appends more properties or
   * replaces one value, as when 9030 becomes 90x0 to make pf.http.port non-numeric.
   */
  private static final String PORTS = "pf.admin.https.port=9999\npf.http.port=9030\npf.https.port=9031\n"
      + "pf.secondary.https.port=-1\n";

  /**
   * JUnit injects a new directory for each test method, so files created by one test never reach
   * another.
   */
  @TempDir
  Path pfHome;

  /**
   * Holds the child's exit code, its stdout and stderr merged into one string, and the text of
   * log/init.log.
   */
  private record Result(int exitStatus, String output, String bootLog)
  {
  }

  private Result runPF(String runProperties, String... args)
      throws Exception
  {
    // createDirectories does not fail on existing directories, which matters because
    // movesOlderSdkJarsIntoLibDuplicate creates server/default/lib before calling runPF.
    Path serverDefaultDir = Files.createDirectories(pfHome.resolve("server/default"));
    Path runPropertiesFile = Files.createDirectories(pfHome.resolve("bin")).resolve("run.properties");
    Files.writeString(runPropertiesFile, runProperties);

    List<String> command = new ArrayList<>(Arrays.asList(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"),
        "-Drun.properties=" + runPropertiesFile, "-Dpf.home=" + pfHome,
        "-Dpf.server.default.dir=" + serverDefaultDir,
        "-Djetty.home=target/jetty-home", "-Djetty.base=" + serverDefaultDir,
        RunPF.class.getName()));
    command.addAll(Arrays.asList(args));

    // Merging stderr lets one read collect everything, and reading to the end before waitFor keeps
    // the child from blocking on a full pipe.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), UTF_8);

    // init.log is read only after the child has exited; Files.readString throws if the file was
    // never written, which fails the test.
    return new Result(process.waitFor(), output, Files.readString(pfHome.resolve("log/init.log")));
  }

  @Test
  public void copiesRunPropertiesIntoSystemPropertiesAndHandsArgumentsToJetty()
      throws Exception
  {
    // "pf/  " carries trailing spaces, and the check at 164 expects "/pf". Each -Dname+= argument
    // makes --list-config print that property.
    Result result = runPF(PORTS + "pf.operational.mode=CLUSTERED_ENGINE\npf.runtime.context.path=pf/  \n"
        + "pf.hsm.mode=AWSCLOUDHSM\npf.admin.api.authentication=OAuth2,native\n",
        "--list-config", "-Dpf.runtime.context.path+=", "-Dpf.admin.https.port+=",
        "-Dxmlsecurity.use.decrypt.instead.of.unwrap+=", "-Dpingfederate.version+=", "-Djboss.server.home.dir+=");

    assertEquals(0, result.exitStatus(), result.output());
    assertTrue(result.bootLog().contains("pf.operational.mode: CLUSTERED_ENGINE"), result.bootLog());
    assertTrue(result.bootLog().contains("Startup PingFederate Engine only..."), result.bootLog());
    assertTrue(result.output().contains(" pf.runtime.context.path = /pf ("), result.output());
    // PORTS sets the admin port to 9999, but CLUSTERED_ENGINE mode reports -1; in console mode it
    // is the HTTP port that becomes -1 instead (189).
    assertTrue(result.output().contains(" pf.admin.https.port = -1 ("), result.output());
    assertTrue(result.output().contains(" xmlsecurity.use.decrypt.instead.of.unwrap = true ("), result.output());
    // The expected value relies on project.version being set in the test JVM; if it is not set,
    // the string contains "null".
    assertTrue(result.output().contains(" pingfederate.version = " + System.getProperty("project.version") + " ("),
        result.output());
    assertTrue(result.output().contains(" jboss.server.home.dir = " + pfHome.resolve("server/default") + " ("),
        result.output());
  }

  @Test
  public void appliesTheOperationalMode()
      throws Exception
  {
    // An unknown mode is not fatal: the boot log reports STANDALONE and the exit status is still
    // 0.
    Result unknownMode = runPF(PORTS + "pf.operational.mode=CLUSTERED\n", "--version");

    assertEquals(0, unknownMode.exitStatus(), unknownMode.output());
    assertTrue(unknownMode.bootLog().contains("CLUSTERED is not a valid operational mode. Defaulting to STANDALONE"),
        unknownMode.bootLog());
    assertTrue(unknownMode.bootLog().contains("pf.operational.mode: STANDALONE"), unknownMode.bootLog());

    // Lower case is accepted, because the assertions expect the console-only start-up.
    Result consoleMode = runPF(PORTS + "pf.operational.mode=clustered_console\n", "--list-config",
        "-Dpf.http.port+=", "-Dpf.admin.https.port+=");

    assertTrue(consoleMode.bootLog().contains("Startup PingFederate Admin Console only..."), consoleMode.bootLog());
    assertTrue(consoleMode.output().contains(" pf.http.port = -1 ("), consoleMode.output());
    assertTrue(consoleMode.output().contains(" pf.admin.https.port = 9999 ("), consoleMode.output());
  }

  @Test
  public void refusesToStartOnAnInvalidPortOrAdminApiAuthentication()
      throws Exception
  {
    Result invalidPort = runPF(PORTS.replace("9030", "90x0"), "--version");

    assertEquals(1, invalidPort.exitStatus(), invalidPort.output());
    assertTrue(invalidPort.bootLog().contains("pf.http.port is not numeric: 90x0"), invalidPort.bootLog());

    Result invalidAuthentication = runPF(PORTS + "pf.admin.api.authentication=password\n", "--version");

    assertEquals(1, invalidAuthentication.exitStatus(), invalidAuthentication.output());
    assertTrue(invalidAuthentication.bootLog().contains("ERROR: pf.admin.api.authentication is not valid: password"),
        invalidAuthentication.bootLog());
  }

  @Test
  public void movesOlderSdkJarsIntoLibDuplicate()
      throws Exception
  {
    Path libDir = Files.createDirectories(pfHome.resolve("server/default/lib"));
    Path deployDir = Files.createDirectories(pfHome.resolve("server/default/deploy"));
    // 1.10.0 is the newest because its parts are compared as numbers (10 > 9), even though "1.9.2"
    // sorts later as text; both older jars in lib end up in lib/duplicate.
    Files.createFile(libDir.resolve("pf-authn-api-sdk-1.9.2.jar"));
    Files.createFile(deployDir.resolve("pf-authn-api-sdk-1.10.0.jar"));
    Files.createFile(libDir.resolve("pf-authn-api-sdk-1.2.jar"));

    Result result = runPF(PORTS, "--version");

    assertEquals(0, result.exitStatus(), result.output());
    assertTrue(result.bootLog().contains("The latest version of pf-authn-api-sdk found is pf-authn-api-sdk-1.10.0.jar"),
        result.bootLog());
    assertTrue(Files.exists(deployDir.resolve("pf-authn-api-sdk-1.10.0.jar")));
    assertFalse(Files.exists(libDir.resolve("pf-authn-api-sdk-1.9.2.jar")));
    assertFalse(Files.exists(libDir.resolve("pf-authn-api-sdk-1.2.jar")));
    assertTrue(Files.exists(libDir.resolve("duplicate/pf-authn-api-sdk-1.9.2.jar")));
    assertTrue(Files.exists(libDir.resolve("duplicate/pf-authn-api-sdk-1.2.jar")));
  }

  @Test
  public void startScriptStartsJetty()
      throws Exception
  {
    int port;

    // Binding port 0 gets a free port from the system, and the socket is closed so that run.sh can
    // bind that port.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }

    Process server = new ProcessBuilder("pingfederate/bin/run.sh", "jetty.http.port=" + port)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

    try
    {
      int status = 0;

      // This polls up to 60 times, 500 ms apart, which is about 30 seconds; any HTTP reply ends
      // the loop. If the server never answers, status stays 0 and the assertion fails.
      for (int attempt = 0; attempt < 60 && status == 0; attempt++)
      {
        try
        {
          status = ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection()).getResponseCode();
        }
        catch (IOException notListeningYet)
        {
          Thread.sleep(500);
        }
      }

      // No web application is deployed: Jetty itself answers
      assertEquals(404, status);
    }
    finally
    {
      // waitFor after destroy makes sure the server process has ended before the test returns.
      server.destroy();
      server.waitFor();
    }
  }
}
