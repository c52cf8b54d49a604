/*
 * Runs uca-ebc-admin against a live server. Before each test, a fresh root directory is made, the
 * example value pack is deployed into it and the server is started; after each test the server is
 * stopped unless the test already stopped it. Each command runs through TestHelper.admin, which
 * returns what Admin printed, and the tests check only that this text holds the expected phrases.
 * Later commands in a test see the effects of earlier ones, so counters such as reload counts add
 * up across calls.
 */
package com.hp.uca.expert.admin;

import static com.hp.uca.expert.TestHelper.admin;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.TestHelper;
import com.hp.uca.expert.jmxbean.ServerJMX;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * uca-ebc-admin against the stand-in server of stubs/, with the example value pack deployed.
 */
public class AdminServerTest {

  /**
   * Options that select value pack example version 1.0, the pack that TestHelper.startServer
   * deploys.
   */
  private static final String[] EXAMPLE = {"-vpn", "example", "-vpv", "1.0"};

  private File root;
  private ServerJMX server;

  @Before
  public void setUp() throws Exception {
    root = TestHelper.newRoot();
    server = TestHelper.startServer();
  }

  @After
  public void tearDown() throws Exception {
    TestHelper.stopServer(server);
  }

  /** Asserts that the output of uca-ebc-admin with these arguments holds the expected text. */
  private static String assertPrints(String expected, String... args) {
    final String out = admin(args);
    // The whole output is the failure message, so a mismatch shows what was printed.
    assertTrue(out, out.contains(expected));
    return out;
  }

  /** The arguments followed by those selecting the example value pack, then the extra ones. */
  private static String[] example(String option, String... extra) {
    // Builds the option, then the four EXAMPLE values, then the extras. For example("-r",
    // "-scenario", "scenarioB") the array has 1 + 4 + 2 = 7 entries: -r -vpn example -vpv 1.0
    // -scenario scenarioB.
    final String[] args = new String[1 + EXAMPLE.length + extra.length];
    args[0] = option;
    System.arraycopy(EXAMPLE, 0, args, 1, EXAMPLE.length);
    System.arraycopy(extra, 0, args, 1 + EXAMPLE.length, extra.length);
    return args;
  }

  @Test
  public void showServer() {
    assertPrints("running since", "-S");
    assertPrints("1 value packs started", "-S");
  }

  @Test
  public void listValuePacks() {
    assertPrints("Value pack example 1.0 started, scenarios: scenarioA, scenarioB", "-l");
  }

  @Test
  public void stopAndStartValuePack() {
    // Stopping the pack reports its 2 scenarios, and the listing shows it stopped until -start
    // brings it back.
    assertPrints("Status: stopped, 2 scenarios", example("-stop"));
    assertPrints("Value pack example 1.0 stopped", "-l");
    assertPrints("started, 2 scenarios", example("-start"));
    assertPrints("Value pack example 1.0 started", "-l");
  }

  @Test
  public void undeployThroughServer() {
    assertPrints("archived and removed from deploy", example("-undep"));
    assertTrue(new File(root, "archive/example-1.0.zip").isFile());
    assertFalse(new File(root, "deploy/example/1.0").exists());
    assertPrints("No value pack loaded", "-l");
  }

  @Test
  public void undeployWithAServerAction() {
    // Undeploy combined with a listing: one output holds both the listing, with the pack still
    // shown started, and the archive message.
    final String out = assertPrints("Value pack example 1.0 started", example("-undep", "-l"));
    assertTrue(out, out.contains("archived and removed from deploy"));
  }

  @Test
  public void ruleLogging() {
    // With no selection, -e reaches both scenarios; disabling only scenarioA then leaves scenarioB
    // on, as the audit shows.
    assertPrints("engine logging enabled for 2 scenarios", "-rl", "-e");
    assertPrints("engine logging disabled for 1 scenarios", example("-rl", "-d", "-scenario", "scenarioA"));
    final String audit = admin("-a");
    assertTrue(audit, audit.contains("scenarioA: started, engine logging off"));
    assertTrue(audit, audit.contains("scenarioB: started, engine logging on"));
  }

  @Test
  public void reloadRules() {
    assertPrints("reloaded all rules files of 2 scenarios", "-r");
    assertPrints("reloaded all rules files of 2 scenarios", example("-r"));
    assertPrints("reloaded all rules files of 1 scenarios", example("-r", "-scenario", "scenarioB"));
    assertPrints("reloaded rules file rules.drl of 1 scenarios", example("-r", "-scenario", "scenarioB", "-rule", "rules.drl"));
    // scenarioB counts 4 reloads because each of the four reloads above covers it: all packs, the
    // whole example pack, and scenarioB alone twice.
    assertPrints("scenarioB: started, engine logging off, working memory 0 facts, reloaded 4 times", "-a");
  }

  @Test
  public void reloadConfiguration() {
    assertPrints("reloaded all configuration files of 2 scenarios", "-rc");
    assertPrints("reloaded configuration file filter of 1 scenarios", example("-rc", "-scenario", "scenarioA", "-conf", "filter"));
    // scenarioA was reloaded twice: once by the -rc on everything and once for its filter file.
    assertPrints("scenarioA: started, engine logging off, working memory 0 facts, reloaded 2 times", "-a");
  }

  @Test
  public void dumpAndCleanWorkingMemory() {
    // Feeds one alarm straight to the value pack manager. The dump shows it in scenarioA, and
    // retracting 1 fact from scenarioB shows it reached scenarioB too, while scenarioA keeps it.
    server.getValuePackManager().receive("alarm-1");
    assertPrints("example 1.0 scenarioA: [alarm-1]", "-w");
    assertPrints("retracted 1 facts from 1 scenarios", example("-c", "-scenario", "scenarioB"));
    final String out = admin(example("-w"));
    assertTrue(out, out.contains("scenarioA: [alarm-1]") && out.contains("scenarioB: []"));
  }

  @Test
  public void performances() {
    assertPrints("Number of received events: 0", "-p");
  }

  @Test
  public void audit() {
    assertPrints("Displaying audit", "-a");
    assertPrints("example 1.0 scenarioB: started, engine logging off, working memory 0 facts, reloaded 0 times", "-a");
  }

  @Test
  public void reloadLog4j() {
    assertPrints("Log4j configuration reloaded from " + new File(root, "conf/log4j.properties"), "-lg");
  }

  @Test
  public void restartReloadsDeployedValuePacks() {
    // The pack is stopped before the restart, yet it lists as started afterwards.
    admin(example("-stop"));
    assertPrints("Requesting Server Restart", "-R");
    assertPrints("Value pack example 1.0 started", "-l");
  }

  @Test
  public void stopServer() throws Exception {
    assertPrints("Requesting Server Stop", "-T");
    // Waits up to 10 seconds for the server to stop; tearDown then finds it stopped and does not
    // stop it again.
    assertTrue(server.awaitStop(10000));
    assertPrints("UCA-EBC Server is not running", "-S");
  }

  @Test
  public void unknownValuePackOrScenarioIsAnErrorStatus() {
    // An unknown value pack or scenario comes back as an ERROR status line in the output.
    assertPrints("ERROR: value pack nope 1 is not deployed", "-start", "-vpn", "nope", "-vpv", "1");
    assertPrints("ERROR: unknown value pack nope 1", "-w", "-vpn", "nope", "-vpv", "1");
    assertPrints("ERROR: unknown scenario nope", example("-c", "-scenario", "nope"));
  }

  @Test
  public void missingRulesOrConfigurationFileIsAnErrorStatus() {
    assertPrints("ERROR: no rules file missing.drl in scenario example 1.0 scenarioA",
        example("-r", "-scenario", "scenarioA", "-rule", "missing.drl"));
    assertPrints("ERROR: no configuration file mapper in scenario example 1.0 scenarioA",
        example("-rc", "-scenario", "scenarioA", "-conf", "mapper"));
    // The failed reloads above leave the reload count of scenarioA at 0.
    assertPrints("scenarioA: started, engine logging off, working memory 0 facts, reloaded 0 times", "-a");
  }

  @Test
  public void ruleLoggingNeedsEnableOrDisable() {
    // -rl with neither -e nor -d is refused as invalid usage, and logging stays off.
    assertPrints("Invalid command usage: action option is missing (-enable | -disable)", "-rl");
    assertPrints("scenarioA: started, engine logging off", "-a");
  }
}
