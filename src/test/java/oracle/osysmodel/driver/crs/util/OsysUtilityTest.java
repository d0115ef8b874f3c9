/*
 * Tests for OsysUtility: running commands, finding programs, reading the hostname, and deciding
 * whether a path is shared across nodes through three routes (cluvfy as a plain user, su as root,
 * and the cluster API). Folders from the two TemporaryFolder rules give paths that count as shared
 * or as local. Some tests overwrite the user.name property, and it is put back after every test.
 * Expected failures are matched by the Type of the ProductDriverException.
 */
package oracle.osysmodel.driver.crs.util;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.osysmodel.driver.crs.productdriver.ProductDriverException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OsysUtilityTest {
  private static final String[] NODES = { "n1", "n2" };
  /**
   * Read when the test instance is created, before any test changes the property, so restore can
   * put back the real name.
   */
  private final String user = System.getProperty("user.name");
  // tmpfs is listed in SHARED_FS_TYPES by the pom, target/ is not
  @Rule public TemporaryFolder shared = new TemporaryFolder(new File("/dev/shm"));
  @Rule public TemporaryFolder local = new TemporaryFolder(new File("target"));

  @After
  public void restore() {
    // Without this, a test that set user.name to oracle would change which route the later tests
    // in the same JVM take.
    System.setProperty("user.name", user);
  }

  private static String execute(String... command) {
    // Passes a resizable ArrayList copy rather than the fixed-size view that Arrays.asList
    // returns.
    return OsysUtility.execute(new ArrayList<String>(Arrays.asList(command)));
  }

  private String dir(boolean onShared) throws Exception {
    // Each call makes a new, uniquely named folder, which the rule deletes after the test.
    return (onShared ? shared : local).newFolder().getAbsolutePath();
  }

  /* A home whose bin/cluvfy is the stand-in */
  private String home() throws Exception {
    String home = dir(false);
    new File(home, "bin").mkdir();
    // The link target is resolved against the working directory, so these tests need to run from
    // the project root.
    Files.createSymbolicLink(Paths.get(home, "bin", "cluvfy"), Paths.get("stubs/cluvfy").toAbsolutePath());
    return home;
  }

  /**
   * A null type expects an exception made with the one-argument constructor; an exception of any
   * other class escapes and fails the test.
   */
  private static void assertFails(ProductDriverException.Type type, Runnable call) {
    try {
      call.run();
      // fail throws an AssertionError, which the catch below does not intercept.
      fail("no ProductDriverException");
    } catch (ProductDriverException e) {
      assertEquals(type, e.getType());
    }
  }

  @Test
  public void mainPrintsHostnamePathSuPathAndHostName() {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, so a failure in main does not
    // leave output captured.
    System.setOut(new PrintStream(buffer, true));
    try {
      OsysUtility.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // split drops trailing empty strings, so a final newline does not count as a fourth line.
    String[] lines = buffer.toString().split("\n");
    assertEquals(3, lines.length);
    assertTrue(lines[0].endsWith("/hostname") && new File(lines[0]).exists());
    assertTrue(lines[1].endsWith("/su") && new File(lines[1]).exists());
    assertEquals(OsysUtility.getHostname(), lines[2]);
  }

  @Test
  public void executeReturnsTrimmedOutputWithStderr() {
    // The last bare echo leaves a trailing newline that must be trimmed, and stderr is expected
    // after stdout.
    assertEquals("out\nerr", execute("sh", "-c", "echo out; echo err >&2; echo"));
  }

  @Test
  public void executeFailsOnNonzeroExitOrMissingProgram() {
    assertFails(null, () -> execute("sh", "-c", "exit 3"));
    assertFails(null, () -> execute("no-such-program-here"));
  }

  @Test
  public void whichFindsCommandOrGivesEmpty() {
    assertTrue(new File(OsysUtility.which("sh")).canExecute());
    assertEquals("", OsysUtility.which("no-such-program-here"));
  }

  @Test
  public void suCommandIsFound() {
    assertEquals(OsysUtility.which("su"), OsysUtility.getSuCommand());
  }

  @Test
  public void hostnameIsRead() throws Exception {
    String kernel = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), "UTF-8");
    assertEquals(kernel.trim(), OsysUtility.getHostname());
  }

  /**
   * The timeout turns a hang into a failure, for example a hang while a large amount of process
   * output goes unread.
   */
  @Test(timeout = 20000)
  public void sharedPathThroughCluvfyAsPlainUser() throws Exception {
    // The user is named something other than root, so, as the test name says, the cluvfy route is
    // expected.
    System.setProperty("user.name", "oracle");
    String home = home();
    assertTrue(OsysUtility.isSharedPath(home, dir(true), NODES, false));
    assertFalse(OsysUtility.isSharedPath(home, dir(false), NODES, false));
    // one status line a node: more output than the pipe buffer holds
    String[] many = new String[6000];
    for (int i = 0; i < many.length; i++) {
      many[i] = "node" + i;
    }
    assertTrue(OsysUtility.isSharedPath(home, dir(true), many, false));
    // one node: nothing is run, so a home without cluvfy does not matter
    assertFalse(OsysUtility.isSharedPath(dir(false), dir(true), new String[] { "n1" }, false));
  }

  @Test
  public void sharedPathThroughCluvfyFailures() throws Exception {
    System.setProperty("user.name", "oracle");
    String noCluvfy = dir(false);
    // A home with no bin/cluvfy counts as a configuration error, not a collection failure.
    assertFails(ProductDriverException.Type.InvalidConfiguration,
                () -> OsysUtility.isSharedPath(noCluvfy, noCluvfy, NODES, false));
    String home = home();
    assertFails(ProductDriverException.Type.UnableToCollectKnownInformation,
                () -> OsysUtility.isSharedPath(home, home + "/missing", NODES, false));
    String silent = dir(false);
    new File(silent, "bin").mkdir();
    File cluvfy = new File(silent, "bin/cluvfy");
    // This script reports only n1 while two nodes are asked, so the answer is expected to be
    // incomplete and to fail.
    Files.write(cluvfy.toPath(), "#!/bin/sh\necho n1 VPASS\n".getBytes("UTF-8"));
    cluvfy.setExecutable(true);
    assertFails(ProductDriverException.Type.UnableToCollectKnownInformation,
                () -> OsysUtility.isSharedPath(silent, silent, NODES, false));
  }

  @Test
  public void sharedPathThroughSuAsRoot() throws Exception {
    // The test is skipped unless the real user, captured before any change, is root.
    assumeTrue("root".equals(user));
    String home = home();
    String grid = dir(true);
    assertFails(ProductDriverException.Type.UnableToCollectKnownInformation,
                () -> OsysUtility.isSharedPath(home, grid, NODES, false));
    // The same grid path that failed above is expected to pass once oraInst.loc exists in it.
    Files.createFile(Paths.get(grid, "oraInst.loc"));
    assertTrue(OsysUtility.isSharedPath(home, grid, NODES, false));
  }

  @Test
  public void sharedPathThroughClusterApi() throws Exception {
    System.setProperty("user.name", "oracle");
    String home = home();
    // The final true selects the cluster API route, where the result depends on the file system
    // type of the folder.
    assertTrue(OsysUtility.isSharedPath(home, dir(true), NODES, true));
    assertFalse(OsysUtility.isSharedPath(home, dir(false), NODES, true));
    String grid = dir(true);
    // the grid home itself is checked through its crs/install folder
    assertFails(ProductDriverException.Type.UnableToCollectKnownInformation,
                () -> OsysUtility.isSharedPath(grid, grid, NODES, true));
    // Creating the folder is the only change from the failing call above.
    new File(grid, "crs/install").mkdirs();
    assertTrue(OsysUtility.isSharedPath(grid, grid, NODES, true));
  }
}
