/*
 * Tests Main's command-line handling in two ways. A good command line is passed to Main.main in
 * this JVM, and the parsed values are then read back from Main's static fields. Refused command
 * lines are run in a child JVM through run(), and the tests check the exit status of 9 and the
 * exact lines written to stderr. assertRefusedWith checks only that the expected lines appear in
 * stderr, not their order.
 */
package com.galvedor.stress;

import com.galvedor.SystemConfig;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /**
     * An absolute URL for "-server", so tests that target other options get no server error.
     */
    private static final String SERVER = "https://stress.example:443";

    /**
     * Holds the child process's exit status and its stderr, split into lines.
     */
    private record Run(int status, List<String> stderr) {
    }

    /**
     * Main calls System.exit(9) on a bad command line, so it runs in a child JVM on the built
     * classes.
     */
    private static Run run(String... args) throws Exception {
        // Starts the same Java runtime as this JVM, with a classpath of only the location that
        // Main was loaded from.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                Main.class.getName()));
        command.addAll(List.of(args));
        // Stdout is discarded, so only stderr is captured. Stderr is read to its end before
        // waitFor, so the child cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), stderr.lines().toList());
    }

    /**
     * containsAll ignores order and extra lines. The failure message shows the whole of stderr.
     */
    private static void assertRefusedWith(Run run, String... errors) {
        assertEquals(9, run.status());
        assertTrue(run.stderr().containsAll(List.of(errors)), run.stderr().toString());
    }

    /**
     * This test runs in-process because this command line makes main return, with no call to exit.
     * Options may start with "/" or "-" and may use any letter case. A value with a space, such as
     * "my app", is kept whole.
     */
    @Test
    void goodCommandLineKeepsEveryValue() {
        Main.main(new String[] {
                "/SERVER", "http://localhost:8080/app", "/APPID", "my app",
                "-USERCOUNTMIN", "50", "/userCountMax", "80", "-usercountaverage", "50",
                "/NewSessionInterval", "20", "-changeUserCountInterval", "60000",
                "-userMinWait", "2", "/userMaxWait", "300",
                "-minConnectionTimeSeconds", "0", "-maxConnectionTimeSeconds", "600",
                "/minSessionHoldSeconds", "5", "/maxSessionHoldSeconds", "3600",
                "-minSessionTimeMinutes", "1", "-maxSessionTimeMinutes", "1440"});

        assertEquals("http://localhost:8080/app", Main.serverUrl.toString());
        assertEquals("my app", Main.appId);
        assertEquals(50, Main.userCountMin);
        assertEquals(80, Main.userCountMax);
        assertEquals(50, Main.userCountAverage);
        assertEquals(20L, Main.newSessionInterval);
        assertEquals(60_000L, Main.changeUserCountInterval);
        assertEquals(2, Main.userMinWait);
        assertEquals(300, Main.userMaxWait);
        assertEquals(0, Main.minConnectionTimeSeconds);
        assertEquals(600, Main.maxConnectionTimeSeconds);
        assertEquals(5, Main.minSessionHoldSeconds);
        assertEquals(3600, Main.maxSessionHoldSeconds);
        assertEquals(1, Main.minSessionTimeMinutes);
        assertEquals(1440, Main.maxSessionTimeMinutes);
    }

    @Test
    void badCommandLinePrintsBannerErrorsAndSyntax() throws Exception {
        // With no arguments, both required options are missing, and the full help text is printed.
        Run run = run();

        assertEquals(9, run.status());
        List<String> lines = run.stderr();
        // Finds the banner by its version suffix. If no line matches, lines.get throws and the
        // test fails.
        int banner = 0;
        while (!lines.get(banner).endsWith(", Version " + SystemConfig.VERSION_BUILD)) {
            banner++;
        }
        // The banner is underlined by a line of dashes of exactly the same length.
        assertEquals("-".repeat(lines.get(banner).length()), lines.get(banner + 1));
        int errors = lines.indexOf("ERRORS:");
        assertTrue(banner < errors);
        // The first error line comes three lines after the "ERRORS:" heading. Both missing-option
        // errors are listed in this order.
        assertEquals(List.of("  * Missing \"-server\" option", "  * Missing \"-appID\" option"),
                lines.subList(errors + 3, errors + 5));
        assertTrue(lines.indexOf("SYNTAX:") > errors + 5);
        assertTrue(lines.contains("  -maxSessionTimeMinutes     maximum duration of a session from start to finish (1 to 1440 minutes or 24 hours),"));
    }

    @Test
    void unknownOptionsAndMissingValue() throws Exception {
        // "extra" has no prefix, so it is reported as an unknown option. "-userCountMin" is the
        // last argument, so it has no value.
        Run run = run("-server", SERVER, "-appID", "demo", "-bogus", "1", "extra", "-userCountMin");

        assertRefusedWith(run,
                "  * Unknown option \"-bogus\"",
                "  * Unknown option \"extra\"",
                "  * Option \"-userCountMin\" has no value specified");
    }

    @Test
    void badValuesAreAllReportedAndRequiredOptionsMissing() throws Exception {
        // Each bad value is reported on its own line. The ranges checked here are 1 to 120 for
        // userMinWait, 10 to 300 for userMaxWait, 20 to 10000 for newSessionInterval and 100 to
        // 60000 for changeUserCountInterval. "-server" is still reported as missing after its
        // value fails to parse.
        Run run = run("-server", "/relative/path", "-userCountMin", "many",
                "-userMinWait", "0", "-userMaxWait", "301",
                "-newSessionInterval", "19", "-changeUserCountInterval", "60001");

        assertRefusedWith(run,
                "  * Option \"server\" error: URI is not absolute: \"/relative/path\"",
                "  * Option \"userCountMin\" error: For input string: \"many\": \"many\"",
                "  * Option \"userMinWait\" error: Value is too small (1 to 120): \"0\"",
                "  * Option \"userMaxWait\" error: Value is too large (10 to 300): \"301\"",
                "  * Option \"newSessionInterval\" error: Value is too small (20 to 10000): \"19\"",
                "  * Option \"changeUserCountInterval\" error: Value is too large (100 to 60000): \"60001\"",
                "  * Missing \"-server\" option",
                "  * Missing \"-appID\" option");
    }

    @Test
    void crossFieldChecks() throws Exception {
        Run minAboveMax = run("-server", SERVER, "-appID", "demo",
                "-userCountMin", "500", "-userCountMax", "400",
                "-userMinWait", "20", "-userMaxWait", "10",
                "-minConnectionTimeSeconds", "30", "-maxConnectionTimeSeconds", "10",
                "-minSessionHoldSeconds", "30", "-maxSessionHoldSeconds", "10",
                "-minSessionTimeMinutes", "30", "-maxSessionTimeMinutes", "10");

        // Every min/max pair is checked. "-userCountAverage" is not given here, yet the message
        // reports 700 for it, which is outside 500..400.
        assertRefusedWith(minAboveMax,
                "  * Option \"-userCountMin\" is larger than \"-userCountMax\": min = 500, max = 400",
                "  * Option \"-userCountAverage\" must be between 500 and 400: 700",
                "  * Option \"-userMinWait\" is larger than \"-userMaxWait\": min = 20, max = 10",
                "  * Option \"-minConnectionTimeSeconds\" is larger than \"-maxConnectionTimeSeconds\": min = 30, max = 10",
                "  * Option \"-minSessionHoldSeconds\" is larger than \"-maxSessionHoldSeconds\": min = 30, max = 10",
                "  * Option \"-minSessionTimeMinutes\" is larger than \"-maxSessionTimeMinutes\": min = 30, max = 10");

        // An average below a valid min..max is refused, and a maximum session time of zero means
        // no maximum.
        Run averageBelowMin = run("-server", SERVER, "-appID", "demo",
                "-userCountMin", "10", "-userCountMax", "20", "-userCountAverage", "9",
                "-minSessionTimeMinutes", "1440", "-maxSessionTimeMinutes", "0");

        assertEquals(9, averageBelowMin.status());
        // Keeps only the "  * " error lines. Exactly one error appears, so a min of 1440 with a
        // max of 0 is accepted.
        List<String> errors = averageBelowMin.stderr().stream().filter(line -> line.startsWith("  * ")).toList();
        assertEquals(List.of("  * Option \"-userCountAverage\" must be between 10 and 20: 9"), errors);
    }
}
