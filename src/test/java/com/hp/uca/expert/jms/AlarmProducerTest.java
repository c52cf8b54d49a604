/*
 * Runs uca-ebc-injector against the server's broker. Before each test a fresh root is made and the
 * example value pack is started; after it the server is stopped unless already stopped. Delivery
 * is checked through the dispatcher's received count and the working memory that uca-ebc-admin
 * dumps.
 */
package com.hp.uca.expert.jms;

import static com.hp.uca.expert.TestHelper.admin;
import static com.hp.uca.expert.TestHelper.capture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.TestHelper;
import com.hp.uca.expert.jmxbean.ServerJMX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * uca-ebc-injector against the broker of the stand-in server, with the example value pack started.
 */
public class AlarmProducerTest {

  private ServerJMX server;

  @Before
  public void setUp() throws Exception {
    TestHelper.newRoot();
    server = TestHelper.startServer();
  }

  @After
  public void tearDown() throws Exception {
    TestHelper.stopServer(server);
  }

  private static String inject(String... args) {
    return capture(() -> AlarmProducer.main(args));
  }

  /** Waits until the stand-in has received that many alarms. */
  private void awaitReceived(long expected) throws InterruptedException {
    // Polls at most 100 times, 100 ms apart (about 10 seconds), since alarms may arrive after
    // inject returns. The final check is exact, so extra alarms fail too; with 0 expected the
    // check runs at once.
    for (int i = 0; i < 100 && server.getDispatcher().getQueue_TotalObjects() < expected; i++) {
      Thread.sleep(100);
    }
    assertEquals(expected, server.getDispatcher().getQueue_TotalObjects());
  }

  @Test
  public void fileModeSendsEveryReadableFile() throws Exception {
    // missing.xml is skipped with a message. The file sent twice gives 6 alarms, 3 per copy, which
    // appear in order in scenarioA.
    final String out = inject("-f", "samples/alarms.xml", "missing.xml", "samples/alarms.xml");
    assertTrue(out, out.contains("Could not read missing.xml ignoring it"));
    awaitReceived(6);
    assertTrue(admin("-p").contains("Number of received events: 6"));
    final String memory = admin("-w");
    assertTrue(memory, memory.contains("scenarioA: [alarm-1, alarm-2, alarm-3, alarm-1, alarm-2, alarm-3]"));
  }

  @Test
  public void randomModeSendsSequentialIdentifiers() throws Exception {
    // 2 and 3 give 2 × 3 = 6 alarms, which scenarioB holds with identifiers 1 to 6.
    inject("-f", "samples/alarms.xml", "--random", "--number", "2", "--buffer-size", "3", "--delay", "100");
    awaitReceived(6);
    final String memory = admin("-w");
    assertTrue(memory, memory.contains("scenarioB: [1, 2, 3, 4, 5, 6]"));
  }

  @Test
  public void randomModeRefusesAnUnreadableOrInvalidFile() throws Exception {
    assertTrue(inject("-f", "missing.xml", "--random").contains("Could not read alarm file missing.xml"));
    assertTrue(inject("-f", "pom.xml", "--random").contains("uca-ebc-injector error: Error parsing alarm file pom.xml"));
    awaitReceived(0);
  }

  @Test
  public void withoutBrokerItSaysItCannotConnect() {
    // Stops the server first so the injector finds no broker; tearDown then skips stopping it.
    server.stop();
    final String out = inject("-f", "samples/alarms.xml");
    assertTrue(out, out.contains("uca-ebc-injector error: Cannot create JMS connection"));
  }
}
