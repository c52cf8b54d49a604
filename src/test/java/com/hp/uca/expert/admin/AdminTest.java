/*
 * Runs uca-ebc-admin with no server running: the help output, deploy and undeploy on the file
 * system, and the option checks made when AdminCL is constructed. Each test gets a fresh root
 * directory from TestHelper.newRoot, holding the example value pack under valuepacks/.
 */
package com.hp.uca.expert.admin;

import static com.hp.uca.expert.TestHelper.admin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.uca.expert.TestHelper;
import com.hp.uca.expert.admin.exception.AdminException;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * uca-ebc-admin without a server: help, deploy, undeploy and the option rules.
 */
public class AdminTest {

  private File root;

  @Before
  public void setUp() throws Exception {
    root = TestHelper.newRoot();
  }

  @After
  public void tearDown() {
    // setTestOnly is static, so the flag that checkOptionsRefusesIncompleteSelections turns on is
    // reset here to keep it from carrying into later tests.
    AdminCL.setTestOnly(false);
  }

  @Test
  public void helpPrintsTheUsage() {
    final String out = admin("-h");
    assertTrue(out, out.startsWith("usage: uca-ebc-admin"));
    assertTrue(out, out.contains("-undep,--undeploy"));
  }

  @Test
  public void deployCopiesTheValuePack() {
    admin("-dep", "-vpn", "example", "-vpv", "1.0");
    assertTrue(new File(root, "deploy/example/1.0/scenarioA/rules.drl").isFile());
    assertTrue(new File(root, "deploy/example/1.0/scenarioB/filter.xml").isFile());
  }

  @Test
  public void undeployWithoutServerArchivesAndRemoves() throws Exception {
    admin("-dep", "-vpn", "example", "-vpv", "1.0");
    admin("-undep", "-vpn", "example", "-vpv", "1.0");
    assertFalse(new File(root, "deploy/example/1.0").exists());
    try (ZipFile zip = new ZipFile(new File(root, "archive/example-1.0.zip"))) {
      // Entry names are sorted so the check does not depend on the order the archive was written
      // in. The expected names are relative to the version folder, use '/', and include no folder
      // entries.
      final List<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).sorted()
          .collect(Collectors.toList());
      assertEquals("[scenarioA/filter.xml, scenarioA/rules.drl, scenarioB/filter.xml, scenarioB/rules.drl]",
          names.toString());
    }
  }

  @Test
  public void deployAndUndeployRefuseWhatIsNotThere() {
    assertTrue(admin("-dep", "-vpn", "none", "-vpv", "1").contains("no such value pack"));
    admin("-dep", "-vpn", "example", "-vpv", "1.0");
    assertTrue(admin("-dep", "-vpn", "example", "-vpv", "1.0").contains("already deployed"));
    assertTrue(admin("-undep", "-vpn", "none", "-vpv", "1").contains("not deployed"));
    // Refusing a pack that is not deployed must not leave an archive behind.
    assertFalse(new File(root, "archive/none-1.zip").exists());
  }

  @Test
  public void listWithoutServerCannotConnect() {
    assertTrue(admin("-l").contains("Cannot connect to UCA EBC JMX service"));
  }

  @Test
  public void checkOptionsRefusesIncompleteSelections() throws Exception {
    AdminCL.setTestOnly(true);
    // Each refused set must make the constructor throw AdminException: a name without a version or
    // the reverse, a scenario without both, -rl without -e or -d, -undep without a full name and
    // version, and the unknown option -x.
    final String[][] refused = {
        {"-dep", "-vpn", "example"}, {"-r", "-vpv", "1.0"}, {"-w", "-scenario", "scenarioA"},
        {"-c", "-vpv", "1.0", "-scenario", "scenarioA"}, {"-p", "-vpn", "example"},
        {"-rl", "-vpn", "example", "-vpv", "1.0"}, {"-undep"}, {"-undep", "-vpn", "example"}, {"-x"}};
    for (String[] args : refused) {
      try {
        new AdminCL(args);
        fail("accepted " + String.join(" ", args));
      } catch (AdminException e) {
        // refused
      }
    }
    // Accepted: -rl with -d and no selection, -undep even with a scenario added, and -c with a
    // full selection.
    new AdminCL(new String[] {"-rl", "-d"});
    new AdminCL(new String[] {"-undep", "-vpn", "example", "-vpv", "1.0", "-scenario", "scenarioA"});
    new AdminCL(new String[] {"-c", "-vpn", "example", "-vpv", "1.0", "-scenario", "scenarioA"});
  }
}
