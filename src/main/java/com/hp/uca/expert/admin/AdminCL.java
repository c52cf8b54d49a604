package com.hp.uca.expert.admin;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.admin.exception.AdminException;
import com.hp.uca.expert.admin.exception.AdminJmxException;
import com.hp.uca.expert.jmx.ValuePackScenario;
import com.hp.uca.expert.jmx.ValuePackScenarioMXBean;
import com.hp.uca.expert.vp.exception.ValuePackException;
import com.hp.uca.expert.vp.file.ValuePackFileAccess;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle UCA EBC.<br>
 * Usage : <source>uca-ebc-admin -h</source> <pre>
 * -c,--clean                       clean the working memory (retract all
 *                                  facts).
 *                                  default: applies to all value packs.
 *                                  -vpn & -vpv: applies to the specified value
 *                                  pack and its scenarios.
 *                                  -vpn & -vpv & -scenario: applies to the
 *                                  specified scenario.
 * -conf <configuration file        one of keyword : filter | mapper | specific |
 * identifier>                      template
 *                                  or identifier of scenario's specific or
 *                                  template configuration file
 *                                  Must be used with option -vpv & -vpn &
 *                                  -scenario.
 *                                  Applicable for option: -rc
 * -dep,--deploy                    deploy a value pack in deploy directory.
 *                                  Then to load the value
 *                                  pack: start UCA EBC or if it is already
 *                                  running, call the start
 *                                  option
 *                                  -vpn & -vpv: applies to the specified value
 *                                  pack and its scenarios.
 * -stop, --stop                    stop a value pack when UCA EBC is running.
 *                                  The value pack remains in the deploy
 *                                  directory.
 *                                  -vpn & -vpv: applies to the specified value
 *                                  pack and its scenarios.
 * -d,--disable                     disable a feature.
 *                                  must be used in conjonction with the feature
 *                                  option: -rl
 * -e,--enable                      enable a feature.
 *                                  must be used in conjonction with the feature
 *                                  option: -rl
 * -h,--help                        display command usage
 * -i <instance>                    the UCA-EBC instance this command must apply
 *                                  to (This option must be the first option of
 *                                  the command line)
 * -l,--list                        list loaded value packs and scenarios.
 * -lg,--log4j                      reload the log4j configuration
 * -rc,--reloadConf                 reload the configuration:
 *                                  default: applies to all value packs.
 *                                  -vpn & -vpv: applies to the specified value
 *                                  pack and its scenarios.
 *                                  -vpn & -vpv & -scenario: applies to the
 *                                  specified scenario.
 *                                  -vpn & -vpv & -scenario & -conf: applies to
 *                                  the specified configuration file.
 * -rl,--ruleLogging                rule engine logging feature.
 *                                  default: applies to all value packs.
 *                                  -e, enable the functionality.
 *                                  -d, disable the functionality.
 *                                  -vpn & -vpv: applies to the specified value
 *                                  pack and its scenarios.
 *                                  -vpn & -vpv & -scenario: applies to the
 *                                  specified scenario.
 * -R,--restartServer               Restart the UCA-EBC Server
 * -r,--reload                      reload the engine rule:
 *                                  default: applies to all value packs.
 *                                  -vpn & -vpv: applies to the specified value
 *                                  pack and its scenarios.
 *                                  -vpn & -vpv & -scenario: applies to the
 *                                  specified scenario.
 *                                  -vpn & -vpv & -scenario & -rule: applies to
 *                                  the specified rules file.
 * -rule <rules file                identifier of scenario's rules file
 * identifier>                      Must be used with option -vpv & -vpn &
 *                                  -scenario.
 *                                  Applicable for option: -r
 * -S,--showServer                  Show status of UCA-EBC Server
 * -scenario <scenario name>        name of scenario to work on.
 *                                  Must be used with options -vpv & -vpn.
 *                                  Applicable for options: -c, -w, -rl, -r
 * -start, --start                  start a value pack when UCA EBC is running.
 *                                  deploy option must have been called first.
 *                                  -vpn & -vpv: applies to the specified value
 *                                  pack and its scenarios.
 * -T,--stopServer                  Stop the UCA-EBC Server
 * -undep, --undeploy               create an archive for this value pack in
 *                                  archive directory and remove the value pack
 *                                  from deploy directory. Required options:
 *                                  -vpn & -vpv: applies to the specified value
 *                                  pack.
 * -vpn <value pack name>           name of value pack
 *                                  Applicable for options: -c, -w, -rl, -r,
 *                                  -dep, -undep, -start, -stop
 * -vpv <value pack version>        version of value pack
 *                                  Applicable for options: -c, -w, -rl, -r,
 *                                  -dep, -undep, -start, -stop
 * -w,--workingMemory               dump the working memory.
 *                                  default: applies to all value packs.
 *                                  -vpn & -vpv: applies to the specified value
 *                                  pack and its scenarios.
 *                                  -vpn & -vpv & -scenario: applies to the
 *                                  specified scenario.
 * -p,--perf                        Performance measures
 * -a,--audit                       dumps a full audit
 *                                  default: applies to all value packs.
 * </pre>
 * 
 * @testCut
 */
public class AdminCL {
  /**
   * Static, so setting it affects every AdminCL built afterwards in the same JVM.
   */
  private static boolean testOnly = false;
  private static final String ADMIN_CL = "AdminCL";
  private static final String EMPTY_STRING = ""; //$NON-NLS-1$
  private static final Logger LOG = LoggerFactory.getLogger(AdminCL.class);
  private static final String UCA_EBC_ADMIN = "uca-ebc-admin";
  private static final String INVALID_COMMAND_USAGE = "Invalid command usage: ";
  private static final String INVALID_VP = "if -vpn or -vpv is used, -vpv or -vpn need to be provided also";
  private static final String INVALID_VPN_VPV_REQUIRED = "both -vpn and -vpv options must be provided";
  private static final String INVALID_COMMAND_SHOW = "Invalid command usage: action option is missing (-show )";
  private static final String INVALID_COMMAND_ENABLE_DISABLE_VP_COMPLETE = "Invalid command usage: action option is missing (-enable | -disable), if -vpn or -vpv is used, -vpv or -vpn need to be provided also";
  private static final String INVALID_COMMAND_VP = "Invalid command usage: if -vpn or -vpv is used, -vpv or -vpn need to be provided also";
  private static final String APPLICABLE_FOR_OPTIONS_R = "Applicable for option: -r\n"; //$NON-NLS-1$
  private static final String APPLICABLE_FOR_OPTIONS_RC = "Applicable for option: -rc\n"; //$NON-NLS-1$
  private static final String MUST_BE_USED_WITH_OPTION_VPV_VPN_SCENARIO = "Must be used with option -vpv & -vpn & -scenario.\n"; //$NON-NLS-1$
  private static final String MUST_BE_USED_WITH_OPTIONS_VPV_VPN = "Must be used with options -vpv & -vpn.\n"; //$NON-NLS-1$
  private static final String APPLICABLE_FOR_OPTIONS_WITH_SCENARIO = "Applicable for options: -c, -w, -rl, -r\n"; //$NON-NLS-1$
  private static final String APPLICABLE_FOR_OPTIONS_WITH_VP = "Applicable for options: -c, -w, -rl, -r, -dep, -undep, -start, -stop\n"; //$NON-NLS-1$
  private static final String MUST_BE_USED_IN_CONJONCTION_WITH_THE_FEATURE_OPTION_RL = "must be used in conjonction with the feature option: -rl\n"; //$NON-NLS-1$
  private static final String D_DISABLE_THE_FUNCTIONALITY = "-d, disable the functionality.\n"; //$NON-NLS-1$
  private static final String E_ENABLE_THE_FUNCTIONALITY = "-e, enable the functionality.\n"; //$NON-NLS-1$

  private static final String VPN_VPV_SCENARIO_RULE = "-vpn & -vpv & -scenario & -rule: applies to the specified rules file.\n"; //$NON-NLS-1$
  private static final String VPN_VPV_SCENARIO_CONF = "-vpn & -vpv & -scenario & -conf: applies to the specified configuration file.\n"; //$NON-NLS-1$
  private static final String VPN_VPV_SCENARIO = "-vpn & -vpv & -scenario: applies to the specified scenario.\n"; //$NON-NLS-1$
  private static final String VPN_VPV = "-vpn & -vpv: applies to the specified value pack and its scenarios.\n"; //$NON-NLS-1$
  private static final String VPN_VPV_ONLY = "-vpn & -vpv: applies to the specified value pack.\n"; //$NON-NLS-1$

  private static final String DEFAULT_APPLIES_TO_ALL_VALUE_PACKS = "default: applies to all value packs.\n"; //$NON-NLS-1$

  private static final String O_INSTANCE = "i";
  private static final String D_INSTANCE = "the UCA-EBC instance this command must apply to (This option must be the first option of the command line)";
  private static final String A_INSTANCE = "instance";

  private static final String O_HELP = "h";
  private static final String L_HELP = "help";
  private static final String D_HELP = "display command usage\n";

  private static final String O_STOP_SERVER = "T";
  private static final String L_STOP_SERVER = "stopServer";
  private static final String D_STOP_SERVER = "Stop the UCA-EBC Server\n";
  private static final String O_SHOW_SERVER = "S";
  private static final String L_SHOW_SERVER = "showServer";
  private static final String D_SHOW_SERVER = "Show status of UCA-EBC Server\n";
  private static final String O_RESTART_SERVER = "R";
  private static final String L_RESTART_SERVER = "restartServer";
  private static final String D_RESTART_SERVER = "Restart the UCA-EBC Server\n";

  private static final String O_RELOAD_LOG4J = "lg";
  private static final String L_RELOAD_LOG4J = "log4j";
  private static final String D_RELOAD_LOG4J = "reload the log4j configuration\n";

  private static final String O_RELOAD_RULES = "r";
  private static final String L_RELOAD_RULES = "reload";
  private static final String D_RELOAD_RULES = "reload the engine rule:\n" + DEFAULT_APPLIES_TO_ALL_VALUE_PACKS + VPN_VPV + VPN_VPV_SCENARIO + VPN_VPV_SCENARIO_RULE;

  private static final String O_RELOAD_CONF = "rc";
  private static final String L_RELOAD_CONF = "reloadConf";
  private static final String D_RELOAD_CONF = "reload the configuration:\n" + DEFAULT_APPLIES_TO_ALL_VALUE_PACKS + VPN_VPV + VPN_VPV_SCENARIO + VPN_VPV_SCENARIO_CONF;

  private static final String O_PERF = "p";
  private static final String L_PERF = "perf";
  private static final String D_PERF = "Performance measures\n";
  private static final String O_AUDIT = "a";
  private static final String L_AUDIT = "audit";
  private static final String D_AUDIT = "dumps a full audit\n" + DEFAULT_APPLIES_TO_ALL_VALUE_PACKS;

  private static final String O_ENGINE_LOG = "rl";
  private static final String L_ENGINE_LOG = "ruleLogging";
  private static final String D_ENGINE_LOG = "rule engine logging feature.\n" +
      DEFAULT_APPLIES_TO_ALL_VALUE_PACKS +
      E_ENABLE_THE_FUNCTIONALITY + D_DISABLE_THE_FUNCTIONALITY + VPN_VPV + VPN_VPV_SCENARIO;
  private static final String O_DISABLE = "d";
  private static final String L_DISABLE = "disable";
  private static final String D_DISABLE = "disable a feature.\n" + MUST_BE_USED_IN_CONJONCTION_WITH_THE_FEATURE_OPTION_RL;
  private static final String O_ENABLE = "e";
  private static final String L_ENABLE = "enable";
  private static final String D_ENABLE = "enable a feature.\n" + MUST_BE_USED_IN_CONJONCTION_WITH_THE_FEATURE_OPTION_RL;
  private static final String O_START = "start";
  private static final String L_START = "start";
  private static final String D_START = "start a value pack when UCA EBC is running. deploy option must have been called first.\n" + VPN_VPV;

  private static final String O_DEPLOY = "dep";
  private static final String L_DEPLOY = "deploy";
  private static final String D_DEPLOY = "deploy a value pack in deploy directory. Then to load the value pack: start UCA EBC or if it is already running, call the start option\n" + VPN_VPV;

  private static final String O_STOP = "stop";
  private static final String L_STOP = "stop";
  private static final String D_STOP = "stop a value pack when UCA EBC is running. The value pack remains in the deploy directory.\n" + VPN_VPV;

  private static final String O_UNDEPLOY = "undep";
  private static final String L_UNDEPLOY = "undeploy";
  private static final String D_UNDEPLOY = "create an archive for this value pack in archive directory and remove the value pack from deploy directory. Required options: \n" + VPN_VPV_ONLY;

  private static final String O_LIST = "l";
  private static final String L_LIST = "list";
  private static final String D_LIST = "list loaded value packs and scenarios.\n";

  private static final String O_DUMP = "w";
  private static final String L_DUMP = "workingMemory";
  private static final String D_DUMP = "dump the working memory.\n" + DEFAULT_APPLIES_TO_ALL_VALUE_PACKS + VPN_VPV + VPN_VPV_SCENARIO;
  private static final String O_CLEAN = "c";
  private static final String L_CLEAN = "clean";
  private static final String D_CLEAN = "clean the working memory (retract all facts).\n" + DEFAULT_APPLIES_TO_ALL_VALUE_PACKS + VPN_VPV + VPN_VPV_SCENARIO;

  private static final String O_ARG_SCENARIO = "scenario name";
  private static final String O_NAME_SCENARIO = "scenario";
  private static final String O_D_SCENARIO = "name of scenario to work on.\n" + MUST_BE_USED_WITH_OPTIONS_VPV_VPN + APPLICABLE_FOR_OPTIONS_WITH_SCENARIO;

  private static final String O_ARG_RULE = "rules file identifier";
  private static final String O_NAME_RULE = "rule";
  private static final String O_D_RULE = "identifier of scenario's rules file\n" + MUST_BE_USED_WITH_OPTION_VPV_VPN_SCENARIO + APPLICABLE_FOR_OPTIONS_R;
  private static final String O_ARG_CONF = "configuration file identifier";
  private static final String O_NAME_CONF = "conf";
  private static final String O_D_CONF = "one of keyword : filter | mapper | specific | template\n"
      + "or identifier of scenario's specific or template configuration file\n" + MUST_BE_USED_WITH_OPTION_VPV_VPN_SCENARIO
      + APPLICABLE_FOR_OPTIONS_RC;

  private static final String O_ARG_VP_NAME = "value pack name";
  private static final String O_NAME_VP_NAME = "vpn";
  private static final String O_D_VP_NAME = "name of value pack\n" + APPLICABLE_FOR_OPTIONS_WITH_VP;
  private static final String O_ARG_VP_VERSION = "value pack version";
  private static final String O_NAME_VP_VERSION = "vpv";
  private static final String O_D_VP_VERSION = "version of value pack\n" + APPLICABLE_FOR_OPTIONS_WITH_VP;

  private CommandLine line;
  private JMXClient jmxClient;
  private ValuePackScenario vps;

  private static Options options = null;

  /**
   * Init the jmx client
   * @throws AdminJmxException
   */
  private void initJmxClient() throws AdminJmxException {
    final String method = "initJmxClient";
    LogHelper.enter(LOG, method);
    // vps must already be set by checkOptions, since the client receives it before connecting.
    // runUndeployValuePack calls this only when no client was made by the constructor.
    jmxClient = new JMXClient();
    jmxClient.setVps(getVps());
    jmxClient.connect();
    LogHelper.exit(LOG, method);
  }

  /**
   * Constructor
   * @param args
   * @throws AdminJmxException
   * @throws AdminException
   */
  public AdminCL(final String[] args) throws AdminJmxException, AdminException {
    final String method = ADMIN_CL;
    LogHelper.enter(LOG, method);
    // init CLI definition
    initCLIOption();
    // get CLI values
    checkOptions(args);
    // The order matters: options must be built before checkOptions parses with them, and line must
    // be set before isJMXRequired reads it. With testOnly set, no connection is attempted and
    // jmxClient stays null unless setJmxClient supplies one.
    if (!testOnly && isJMXRequired()) {
      try {
        initJmxClient();
      } catch (AdminJmxException adminException) {
        // A failed connection with -S becomes an AdminException saying the server is not running,
        // so a status query on a stopped server ends with that message. For every other command
        // the original AdminJmxException propagates.
        if (hasOption(L_SHOW_SERVER)) {
          LOG.info("UCA-EBC Server is not running");
          throw new AdminException("Server not running");
        } else {
          throw adminException;
        }
      }
    }
    LogHelper.exit(LOG, method);

  }

  /**
   * Init the command line
   * @throws AdminException
   */
  @SuppressWarnings("static-access")
  private void initCLIOption() throws AdminException {
    final String method = "initCLIOption";
    LogHelper.enter(LOG, method);
    // options is static and rebuilt on every construction. printHelp reads it, so help reflects
    // the last instance built.
    options = new Options();
    // OptionBuilder keeps its settings in static state until create() consumes and resets them.
    // Each withArgName/hasArg/withDescription group must therefore end with its own create()
    // before the next group starts. -i takes any number of values through hasArgs.
    OptionBuilder.withArgName(A_INSTANCE);
    OptionBuilder.hasArgs();
    OptionBuilder.withDescription(D_INSTANCE);
    options.addOption(OptionBuilder.create(O_INSTANCE));

    options.addOption(O_HELP, L_HELP, false, D_HELP);
    options.addOption(O_STOP_SERVER, L_STOP_SERVER, false, D_STOP_SERVER);
    options.addOption(O_SHOW_SERVER, L_SHOW_SERVER, false, D_SHOW_SERVER);
    options.addOption(O_RESTART_SERVER, L_RESTART_SERVER, false, D_RESTART_SERVER);

    options.addOption(O_RELOAD_LOG4J, L_RELOAD_LOG4J, false, D_RELOAD_LOG4J);

    options.addOption(O_RELOAD_RULES, L_RELOAD_RULES, false, D_RELOAD_RULES);
    options.addOption(O_RELOAD_CONF, L_RELOAD_CONF, false, D_RELOAD_CONF);

    OptionBuilder.withArgName(O_ARG_SCENARIO);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(O_D_SCENARIO);
    options.addOption(OptionBuilder.create(O_NAME_SCENARIO));

    OptionBuilder.withArgName(O_ARG_RULE);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(O_D_RULE);
    options.addOption(OptionBuilder.create(O_NAME_RULE));

    OptionBuilder.withArgName(O_ARG_CONF);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(O_D_CONF);
    options.addOption(OptionBuilder.create(O_NAME_CONF));

    options.addOption(O_PERF, L_PERF, false, D_PERF);
    options.addOption(O_AUDIT, L_AUDIT, false, D_AUDIT);

    options.addOption(O_ENGINE_LOG, L_ENGINE_LOG, false, D_ENGINE_LOG);
    options.addOption(O_DISABLE, L_DISABLE, false, D_DISABLE);
    options.addOption(O_ENABLE, L_ENABLE, false, D_ENABLE);
    options.addOption(O_LIST, L_LIST, false, D_LIST);
    options.addOption(O_DUMP, L_DUMP, false, D_DUMP);
    options.addOption(O_CLEAN, L_CLEAN, false, D_CLEAN);
    // Short and long names are the same word for -start and -stop. Multi-letter short names such
    // as -rl, -lg and -dep are recognised whole by PosixParser because they are registered
    // options.
    options.addOption(O_START, L_START, false, D_START);
    options.addOption(O_DEPLOY, L_DEPLOY, false, D_DEPLOY);
    options.addOption(O_STOP, L_STOP, false, D_STOP);
    options.addOption(O_UNDEPLOY, L_UNDEPLOY, false, D_UNDEPLOY);

    OptionBuilder.withArgName(O_ARG_VP_NAME);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(O_D_VP_NAME);
    options.addOption(OptionBuilder.create(O_NAME_VP_NAME));

    OptionBuilder.withArgName(O_ARG_VP_VERSION);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(O_D_VP_VERSION);
    options.addOption(OptionBuilder.create(O_NAME_VP_VERSION));

    LogHelper.exit(LOG, method);
  }

  /**
   * Check the command line
   * @param args
   * @throws AdminException
   */
  private void checkOptions(final String[] args) throws AdminException {
    final String method = "checkOptions";
    LogHelper.enter(LOG, method);
    try {
      CommandLineParser parser = new PosixParser();
      line = parser.parse(options, args);
      // Built from the raw option values, so the name, version or scenario is null when its option
      // is absent. The checks below compare its Contain state.
      setVps(new ValuePackScenario(getVpName(), getVpVersion(), getScenarioName()));
      // Each check below throws through logWarningPrintHelpThrowException. The first failing rule
      // therefore stops validation, and the remaining rules are not evaluated.
      if (hasOption(L_PERF) && getVps().getContain() == ValuePackScenarioMXBean.Contain.VP_BAD) {
        logWarningPrintHelpThrowException(INVALID_COMMAND_SHOW);
      }
      // -rl also needs -e or -d. Without either of them, or with a VP_BAD combination, the command
      // is rejected.
      if (hasOption(L_ENGINE_LOG) && ((!hasOption(L_ENABLE) && !hasOption(L_DISABLE)) || getVps().getContain() == ValuePackScenarioMXBean.Contain.VP_BAD)) {
        logWarningPrintHelpThrowException(INVALID_COMMAND_ENABLE_DISABLE_VP_COMPLETE);
      }
      if (hasOption(L_RELOAD_RULES) && getVps().getContain() == ValuePackScenarioMXBean.Contain.VP_BAD) {
        logWarningPrintHelpThrowException(INVALID_COMMAND_VP);
      }
      if (hasOption(L_DUMP) && getVps().getContain() == ValuePackScenarioMXBean.Contain.VP_BAD) {
        logWarningPrintHelpThrowException(INVALID_COMMAND_VP);
      }
      if (hasOption(L_CLEAN) && getVps().getContain() == ValuePackScenarioMXBean.Contain.VP_BAD) {
        logWarningPrintHelpThrowException(INVALID_COMMAND_VP);
      }
      if (hasOption(L_START) && getVps().getContain() == ValuePackScenarioMXBean.Contain.VP_BAD) {
        logWarningPrintHelpThrowException(INVALID_COMMAND_VP);
      }
      if (hasOption(L_DEPLOY) && getVps().getContain() == ValuePackScenarioMXBean.Contain.VP_BAD) {
        logWarningPrintHelpThrowException(INVALID_COMMAND_VP);
      }
      if (hasOption(L_STOP) && getVps().getContain() == ValuePackScenarioMXBean.Contain.VP_BAD) {
        logWarningPrintHelpThrowException(INVALID_COMMAND_VP);
      }
      // Undeploy is stricter than the other value-pack actions. The combination must be VP_ONLY or
      // VP_SC_FULL, so any other state fails here, not only the VP_BAD state the other actions
      // reject.
      if (hasOption(L_UNDEPLOY) && getVps().getContain() != ValuePackScenarioMXBean.Contain.VP_ONLY
          && getVps().getContain() != ValuePackScenarioMXBean.Contain.VP_SC_FULL) {
        logWarningPrintHelpThrowException(INVALID_VPN_VPV_REQUIRED);
      }
    } catch (ParseException exception) {
      // Unknown options or a missing option argument arrive as ParseException and go through the
      // same help-and-throw path.
      logWarningPrintHelpThrowException(INVALID_COMMAND_USAGE + exception.getMessage());
    }
    LogHelper.exit(LOG, method);
  }

  /**
   * Main method of the command line
   * @throws AdminJmxException
   */
  public void run() throws AdminJmxException {
    final String method = "run";
    LogHelper.enter(LOG, method);
    // Every action option present is executed, in the fixed order below and not in the order
    // typed. For example, "-c -w" dumps before cleaning, and -T runs before -S.
    boolean run = false;

    if (hasOption(L_STOP_SERVER)) {
      runStopServer();
      run = true;
    }

    if (hasOption(L_SHOW_SERVER)) {
      runShowServerStatus();
      run = true;
    }

    if (hasOption(L_RESTART_SERVER)) {
      runRestartServer();
      run = true;
    }

    if (hasOption(L_RELOAD_LOG4J)) {
      runReloadLog4J();
      run = true;
    }
    if (hasOption(L_RELOAD_RULES)) {
      runReloadRules();
      run = true;
    }

    if (hasOption(L_RELOAD_CONF)) {
      runReloadConfiguration();
      run = true;
    }

    if (hasOption(L_DUMP)) {
      runDump();
      run = true;
    }

    if (hasOption(L_CLEAN)) {
      runClean();
      run = true;
    }

    // Help is printed alongside any other actions on the same command line, not instead of them.
    if (hasOption(L_HELP)) {
      run = true;
      printHelp();
    }

    if (hasOption(L_PERF)) {
      run = true;
      runPerformances();
    }

    if (hasOption(L_AUDIT)) {
      run = true;
      runAudit();
    }

    if (hasOption(L_ENGINE_LOG)) {
      run = true;
      runEngineLogging();
    }

    if (hasOption(L_LIST)) {
      run = true;
      runListValuePacks();
    }

    if (hasOption(L_START)) {
      run = true;
      runStartValuePack();
    }

    if (hasOption(L_DEPLOY)) {
      run = true;
      runDeployValuePack();
    }

    if (hasOption(L_STOP)) {
      run = true;
      runStopValuePack();
    }

    if (hasOption(L_UNDEPLOY)) {
      run = true;
      runUndeployValuePack();
    }

    // Reached when no action option was given, e.g. only -vpn and -vpv. This only logs and prints
    // help; it does not throw.
    if (!run) {
      LOG.error(INVALID_COMMAND_USAGE);
      printHelp();
    }
    LogHelper.exit(LOG, method);
  }

  /**
   * Reload configuration in JMX server
   * @throws AdminJmxException
   */
  private void runReloadConfiguration() throws AdminJmxException {
    final String method = "runReloadConfiguration";
    LogHelper.enter(LOG, method);
    getJmxClient().reloadConfiguration(getConfFileName());
    LogHelper.exit(LOG, method);
  }

  /**
   * List values packs on JMX server
   * @throws AdminJmxException
   */
  private void runListValuePacks() throws AdminJmxException {
    final String method = "runListValuePacks";
    LogHelper.enter(LOG, method);
    getJmxClient().displayValuePacks();
    LogHelper.exit(LOG, method);
  }

  /**
   * Enable or disable engine logging in JMX server
   * @throws AdminJmxException
   */
  private void runEngineLogging() throws AdminJmxException {
    final String method = "runEngineLogging";
    LogHelper.enter(LOG, method);
    // -e takes precedence if both -e and -d are given. checkOptions has already ensured that at
    // least one of them is present.
    if (hasOption(L_ENABLE)) {
      getJmxClient().setEngineLogging(true);
    } else {
      if (hasOption(L_DISABLE)) {
        getJmxClient().setEngineLogging(false);
      }
    }
    LogHelper.exit(LOG, method);
  }

  /**
   * Stop the server.
   * @throws AdminJmxException
   */
  private void runStopServer() throws AdminJmxException {
    final String method = "runStopServer";
    LogHelper.enter(LOG, method);
    getJmxClient().serverStop();
    LogHelper.exit(LOG, method);
  }

  /**
   * Restart the server
   * @throws AdminJmxException
   */
  private void runRestartServer() throws AdminJmxException {
    final String method = "runRestartServer";
    LogHelper.enter(LOG, method);
    getJmxClient().serverRestart();
    LogHelper.exit(LOG, method);
  }

  /**
   * Show the server status
   * @throws AdminJmxException
   */
  private void runShowServerStatus() throws AdminJmxException {
    final String method = "runShowServerStatus";
    LogHelper.enter(LOG, method);
    getJmxClient().serverShow();
    LogHelper.exit(LOG, method);
  }

  /**
   * Reload the log4j configuration in JMX server
   * @throws AdminJmxException
   */
  private void runReloadLog4J() throws AdminJmxException {
    final String method = "runReloadLog4J";
    LogHelper.enter(LOG, method);
    getJmxClient().reloadLog4J();
    LogHelper.exit(LOG, method);
  }

  /**
   * Reload rules for vpn | vpv | scenario in JMX server
   * @throws AdminJmxException
   */
  private void runReloadRules() throws AdminJmxException {
    final String method = "runReloadRules";
    LogHelper.enter(LOG, method);
    getJmxClient().reloadScenario(getRuleName());
    LogHelper.exit(LOG, method);
  }

  /**
   * Clean session for vpn | vpv | scenario in JMX server
   * @throws AdminJmxException
   */
  private void runClean() throws AdminJmxException {
    final String method = "runClean";
    LogHelper.enter(LOG, method);
    getJmxClient().retractAll();
    LogHelper.exit(LOG, method);
  }

  /**
   * Deploy value pack on file system
   */
  private void runDeployValuePack() {
    final String method = "runDeployValuePack";
    LogHelper.enter(LOG, method);
    try {
      // Runs on the file system without JMX. A failed deploy is logged as an error.
      ValuePackFileAccess.deployValuePack(getVps().getVpName(), getVps().getVpVersion());
    } catch (ValuePackException e) {
      LOG.error(e.getMessage());
    }
    LogHelper.exit(LOG, method);
  }

  /**
   * Undeploy value pack, through JMX server if reachable, else from file system
   */
  private void runUndeployValuePack() {
    final String method = "runUndeployValuePack()";
    LogHelper.enter(LOG, method);
    boolean jmxInitialized = false;
    // Undeploy goes through the server when a connection can be made, and otherwise straight to
    // the file system. A connection failure is swallowed here only to choose the path.
    try {
      if (getJmxClient() == null) {
        initJmxClient();
      }
      jmxInitialized = true;
    } catch (AdminJmxException e) {
      // Lack of server
    }
    if (jmxInitialized) {
      // Once connected, an undeploy error is logged and not rethrown, and the file-system path is
      // not tried in that case.
      try {
        getJmxClient().runUndeployValuePack();
      } catch (AdminJmxException e) {
        LOG.error(e.getMessage());
      }
    } else {
      // Reached only when no connection could be made. A failed undeploy is logged as an error.
      try {
        ValuePackFileAccess.undeployValuePack(getVps().getVpName(), getVps().getVpVersion());
      } catch (ValuePackException e) {
        LOG.error(e.getMessage());
      }
    }
    LogHelper.exit(LOG, method);
  }

  /**
   * Start value pack in JMX server
   * @throws AdminJmxException
   */
  private void runStartValuePack() throws AdminJmxException {
    final String method = "runStartValuePack()";
    LogHelper.enter(LOG, method);
    getJmxClient().runStartValuePack();
    LogHelper.exit(LOG, method);
  }

  /**
   * Stop value pack in JMX server
   * @throws AdminJmxException
   */
  private void runStopValuePack() throws AdminJmxException {
    final String method = "runStopValuePack()";
    LogHelper.enter(LOG, method);
    getJmxClient().runStopValuePack();
    LogHelper.exit(LOG, method);
  }

  /**
   * Dump session
   * @throws AdminJmxException
   */
  private void runDump() throws AdminJmxException {
    final String method = "runDump()";
    LogHelper.enter(LOG, method);
    getJmxClient().dumpSession();
    LogHelper.exit(LOG, method);
  }

  /**
   * Display performances from JMX server
   * @throws AdminJmxException
   */
  private void runPerformances() throws AdminJmxException {
    final String method = "runPerformances()";
    LogHelper.enter(LOG, method);
    getJmxClient().displayPerformances();
    LogHelper.exit(LOG, method);
  }

  /**
   * Display audit from JMX server
   * @throws AdminJmxException
   */
  private void runAudit() throws AdminJmxException {
    final String method = "runAudit()";
    LogHelper.enter(LOG, method);
    getJmxClient().displayAudit();
    LogHelper.exit(LOG, method);
  }

  /**
   * Has option from CL
   * @param optionName
   * @return true -> has option
   */
  private boolean hasOption(final String optionName) {
    // CommandLine.hasOption matches either the short or the long name, so callers pass the L_ long
    // names. Value lookups use short names, because -scenario, -rule, -conf, -vpn and -vpv have no
    // long name.
    return getLine().hasOption(optionName);
  }

  /**
   * Get scenario name from CL
   * @return scenario name
   */
  private String getScenarioName() {
    // Null when -scenario is absent; ValuePackScenario receives the value as is.
    return getLine().getOptionValue(O_NAME_SCENARIO);
  }

  /**
   * Get rule name from CL
   * @return rule name
   */
  private String getRuleName() {
    // An absent -rule yields the empty string, so reloadScenario never receives null.
    if (getLine().getOptionValue(O_NAME_RULE) != null) {
      return getLine().getOptionValue(O_NAME_RULE);
    } else {
      return EMPTY_STRING;
    }
  }

  /**
   * Get configuration name from CL
   * @return configuration name
   */
  private String getConfFileName() {
    // Same rule as getRuleName: an absent -conf becomes the empty string, never null.
    String confFileName = getLine().getOptionValue(O_NAME_CONF);
    return (confFileName == null) ? EMPTY_STRING : confFileName;

  }

  /**
   * Get value pack name from CL
   * @return value pack name
   */
  private String getVpName() {
    // Null when -vpn is absent.
    return getLine().getOptionValue(O_NAME_VP_NAME);
  }

  /**
   * Get value pack version from CL
   * @return value pack version
   */
  private String getVpVersion() {
    // Null when -vpv is absent.
    return getLine().getOptionValue(O_NAME_VP_VERSION);
  }

  /**
   * Log warning exception message and throw it
   * @param message
   * @throws AdminException
   */
  private void logWarningPrintHelpThrowException(String message) throws AdminException {
    // Always throws, and help is printed before the exception leaves, so callers never return
    // normally from this call.
    LOG.warn(message);
    printHelp();
    throw new AdminException(message);
  }

  /**
   * Test if JMX is required
   * @return true -> JMX is required
   */
  @SuppressWarnings("unchecked")
  private boolean isJMXRequired() {
    // Returns false for an empty command line, for -h given alone, and for a command containing
    // -dep or -undep with no server action beside it. Every other command needs a JMX connection,
    // including one with only -vpn, -vpv or -i. Deploy works on the file system, and undeploy
    // opens its own connection in runUndeployValuePack when none was made here.
    Option[] opt = getLine().getOptions();
    final List<String> noServerAction = Arrays.asList(O_INSTANCE, O_HELP, O_DEPLOY, O_UNDEPLOY, O_NAME_VP_NAME,
        O_NAME_VP_VERSION, O_NAME_SCENARIO, O_NAME_RULE, O_NAME_CONF, O_ENABLE, O_DISABLE);
    boolean serverAction = false;
    for (Option o : opt) {
      serverAction = serverAction || !noServerAction.contains(o.getOpt());
    }
    if (opt.length != 0 && !(opt.length == 1 && hasOption(L_HELP))
        && (serverAction || !hasOption(L_DEPLOY) && !hasOption(L_UNDEPLOY))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Clean ie close JMX connector
   * @throws AdminJmxException
   */
  public void clean() throws AdminJmxException {
    // Closes whichever connection was made, by the constructor or by runUndeployValuePack. An
    // IOException from close is wrapped, so callers handle only AdminJmxException.
    if (getJmxClient() != null) {
      try {
        getJmxClient().close();
      } catch (IOException e) {
        throw new AdminJmxException(e);
      }
    }
  }

  /**
   * Print help
   */
  private void printHelp() {
    HelpFormatter formatter = new HelpFormatter();
    // Help lines wrap at 80 columns. The description constants carry their own line breaks.
    formatter.setWidth(80);
    formatter.printHelp(UCA_EBC_ADMIN, options);
  }

  /**
   * @return the line
   */
  public CommandLine getLine() {
    return line;
  }

  /**
   * @param line the line to set
   */
  protected void setLine(final CommandLine line) {
    this.line = line;
  }

  /**
   * @return the jmxClient
   */
  public JMXClient getJmxClient() {
    return jmxClient;
  }

  /**
   * @param jmxClient the jmxClient to set
   */
  public void setJmxClient(final JMXClient jmxClient) {
    // Needed when testOnly is set, since the constructor then leaves jmxClient null and every
    // server action calls through it.
    this.jmxClient = jmxClient;
  }

  /**
   * @return the vps
   */
  private ValuePackScenario getVps() {
    return vps;
  }

  /**
   * @param vps the vps to set
   */
  private void setVps(final ValuePackScenario vps) {
    this.vps = vps;
  }

  /**
   * @param testOnly the testOnly to set
   */
  public static void setTestOnly(boolean testOnly) {
    AdminCL.testOnly = testOnly;
  }

  /**
   * @return the testOnly
   */
  public static boolean isTestOnly() {
    return testOnly;
  }
}
