package com.hp.uca.expert;

import com.hp.uca.common.properties.RootDirectory;
import com.hp.uca.expert.admin.Admin;
import com.hp.uca.expert.jmxbean.ServerJMX;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test helpers: a root directory of its own, and what the programs print.
 */
public final class TestHelper {

  private TestHelper() {
  }

  /**
   * Makes a new root directory holding the test configuration and the example value pack of
   * valuepacks/, and points RootDirectory at it.
   * @return the root directory
   * @throws IOException when it cannot be written
   */
  public static File newRoot() throws IOException {
    final Path root = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "root");
    final Path conf = Files.createDirectories(root.resolve("conf"));
    for (String name : new String[] {"uca-ebc.properties", "log4j.properties"}) {
      Files.copy(TestHelper.class.getResourceAsStream("/" + name), conf.resolve(name));
    }
    final Path source = Paths.get("valuepacks");
    try (Stream<Path> paths = Files.walk(source)) {
      final List<Path> all = paths.collect(Collectors.toList());
      for (Path p : all) {
        Files.copy(p, root.resolve("valuepacks").resolve(source.relativize(p).toString()));
      }
    }
    System.setProperty(RootDirectory.ROOT_DIRECTORY_PROPERTY, root.toString());
    return root.toFile();
  }

  /**
   * Deploys the example value pack and starts the stand-in server in the current root directory.
   * @return the server
   * @throws Exception when it cannot start
   */
  public static ServerJMX startServer() throws Exception {
    admin("-dep", "-vpn", "example", "-vpv", "1.0");
    return ServerJMX.start();
  }

  /**
   * Stops the stand-in server unless it has stopped already.
   * @param server the server
   * @throws InterruptedException when interrupted
   */
  public static void stopServer(ServerJMX server) throws InterruptedException {
    if (!server.awaitStop(0)) {
      server.stop();
    }
  }

  /**
   * Runs an action and returns what it printed on System.out, which it also prints.
   * @param action the action
   * @return what it printed
   */
  public static String capture(Runnable action) {
    final PrintStream out = System.out;
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      action.run();
    } finally {
      System.setOut(out);
    }
    out.print(buffer);
    return buffer.toString();
  }

  /**
   * Runs uca-ebc-admin.
   * @param args its arguments
   * @return what it printed
   */
  public static String admin(String... args) {
    return capture(() -> Admin.main(args));
  }
}
