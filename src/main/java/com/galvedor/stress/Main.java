/*
 * Parses and checks the command-line settings of a stress client. main reads the arguments as
 * name/value pairs and maps each name to an Option constant through fromName. It turns each value
 * into a number, URL or string with that constant's parser, which checks its range, and stores the
 * result in one of the static fields, which start at their defaults. Once every pair is read, main
 * checks the required options and the limits that must be ordered against each other, and gathers
 * all problems into one error string. If the string is not empty, printError writes the banner,
 * the errors and the syntax help to standard error, and the process exits with status 9.
 */
package com.galvedor.stress;

import com.galvedor.SystemConfig;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;

@SuppressWarnings("WeakerAccess")
public class Main {

    /**
     * Stays null until a valid -server value is parsed, which is how the required-option check
     * finds it missing.
     */
    static URL serverUrl;
    /**
     * Stays null until -appID is given. Any string is accepted, the empty string included.
     */
    static String appId;

    // number of user
    static int userCountMin = 100;
    /**
     * The defaults of 100, 1000 and 700 satisfy min <= average <= max, so the cross-field checks
     * pass when none of the three options is given.
     */
    static int userCountMax = 1000;
    static int userCountAverage = 700;
    /**
     * Declared long because it is parsed with parseLong, which holds it to 20 to 10_000.
     */
    static long newSessionInterval = 160; /* ms */
    static long changeUserCountInterval = 789; /* ms */

    // user activity
    static int userMinWait = 5;
    static int userMaxWait = 60;

    // connection/disconnection
    static int minConnectionTimeSeconds = 20;
    static int maxConnectionTimeSeconds = 300;
    static int minSessionHoldSeconds = 0;
    static int maxSessionHoldSeconds = 60;

    // minimum/maximum session time
    static int minSessionTimeMinutes = 20;
    /**
     * Its Option range starts at zero, unlike minSessionTimeMinutes, so that zero can be given
     * here.
     */
    static int maxSessionTimeMinutes = 60;

    public static void main(String[] args) {

        // parse command line
        String errors = "";
        // The index moves forward inside the body, not in the loop header, so a name and its value
        // are consumed together.
        for (int i = 0; i < args.length; ) {
            String commandLineOptionName = args[i++];
            // Both "-" and "/" mark a name. A word with neither prefix consumes only itself, so
            // "server x" reports "server" and then "x" as unknown options.
            if(!commandLineOptionName.startsWith("-") && !commandLineOptionName.startsWith("/")) {
                errors += "\n  * Unknown option \"" + commandLineOptionName + "\"";
            }
            else {
                // The name was the last argument, so there is no value to read. The loop stops
                // here and the checks after it still run.
                if(i == args.length) {
                    errors += "\n  * Option \"" + commandLineOptionName + "\" has no value specified";
                    break;
                }

                String commandLineOptionValue = args[i++];
                // Only one prefix character is removed, so "--server" looks up "-server" and is
                // reported as unknown. The match ignores case.
                Option option = Option.fromName(commandLineOptionName.substring(1));
                if(option == null) {
                    errors += "\n  * Unknown option \"" + commandLineOptionName + "\"";
                }
                else {
                    // A failed parse leaves the field at its earlier value and adds an error. If
                    // an option is given twice, the last valid value wins.
                    try {
                        switch (option) {
                            case server:
                                serverUrl = option.parseUrl(commandLineOptionValue);
                                break;
                            case appID:
                                appId = option.parseString(commandLineOptionValue);
                                break;
                            case userCountMin:
                                userCountMin = option.parseInt(commandLineOptionValue);
                                break;
                            case userCountMax:
                                userCountMax = option.parseInt(commandLineOptionValue);
                                break;
                            case userCountAverage:
                                userCountAverage = option.parseInt(commandLineOptionValue);
                                break;
                            case newSessionInterval:
                                newSessionInterval = option.parseLong(commandLineOptionValue);
                                break;
                            case changeUserCountInterval:
                                changeUserCountInterval = option.parseLong(commandLineOptionValue);
                                break;
                            case userMinWait:
                                userMinWait = option.parseInt(commandLineOptionValue);
                                break;
                            case userMaxWait:
                                userMaxWait = option.parseInt(commandLineOptionValue);
                                break;
                            case minConnectionTimeSeconds:
                                minConnectionTimeSeconds = option.parseInt(commandLineOptionValue);
                                break;
                            case maxConnectionTimeSeconds:
                                maxConnectionTimeSeconds = option.parseInt(commandLineOptionValue);
                                break;
                            case minSessionHoldSeconds:
                                minSessionHoldSeconds = option.parseInt(commandLineOptionValue);
                                break;
                            case maxSessionHoldSeconds:
                                maxSessionHoldSeconds = option.parseInt(commandLineOptionValue);
                                break;
                            case minSessionTimeMinutes:
                                minSessionTimeMinutes = option.parseInt(commandLineOptionValue);
                                break;
                            case maxSessionTimeMinutes:
                                maxSessionTimeMinutes = option.parseInt(commandLineOptionValue);
                                break;
                        }
                    } catch (Exception e) {
                        // Prints the enum constant's name, not the name as typed, together with
                        // the exception message and the raw value. For example, "-userMinWait abc"
                        // reports the NumberFormatException text.
                        errors += "\n  * Option \"" + option + "\" error: " + e.getMessage() + ": \"" + commandLineOptionValue + "\"";
                    }
                }
            }
        }

        // check for required options
        if(serverUrl == null)
            errors += "\n  * Missing \"-server\" option";
        if(appId == null)
            errors += "\n  * Missing \"-appID\" option";

        // The cross-field checks run only after all arguments are read, so option order does not
        // matter. Options not given keep their defaults here, so "-userCountMax 50" alone fails
        // against the default min of 100 and average of 700.
        // mutual exclusions
        if(userCountMin > userCountMax)
            errors += "\n  * Option \"-userCountMin\" is larger than \"-userCountMax\": min = " + userCountMin + ", max = " + userCountMax;
        // Both bounds are inclusive, so an average equal to min or max passes.
        if(userCountAverage < userCountMin || userCountAverage > userCountMax)
            errors += "\n  * Option \"-userCountAverage\" must be between " + userCountMin + " and " + userCountMax + ": " + userCountAverage;
        if(userMinWait > userMaxWait)
            errors += "\n  * Option \"-userMinWait\" is larger than \"-userMaxWait\": min = " + userMinWait + ", max = " + userMaxWait;
        if(minConnectionTimeSeconds > maxConnectionTimeSeconds)
            errors += "\n  * Option \"-minConnectionTimeSeconds\" is larger than \"-maxConnectionTimeSeconds\": min = " + minConnectionTimeSeconds + ", max = " + maxConnectionTimeSeconds;
        if(minSessionHoldSeconds > maxSessionHoldSeconds)
            errors += "\n  * Option \"-minSessionHoldSeconds\" is larger than \"-maxSessionHoldSeconds\": min = " + minSessionHoldSeconds + ", max = " + maxSessionHoldSeconds;
        // A maximum session time of zero means no maximum, so no minimum can exceed it.
        if(maxSessionTimeMinutes != 0 && minSessionTimeMinutes > maxSessionTimeMinutes)
            errors += "\n  * Option \"-minSessionTimeMinutes\" is larger than \"-maxSessionTimeMinutes\": min = " + minSessionTimeMinutes + ", max = " + maxSessionTimeMinutes;

        // Every error is reported together before exit, so one run lists all bad options.
        if(!errors.isEmpty()) {
            printError(
                "\nERRORS:\n" +
                "-------\n" + errors + "\n\n"
            );
            // With no errors, main returns after validation and leaves the static fields set for
            // use.
            System.exit(9);
        }
    }

    /**
     * Builds a title line underlined with dashes as long as the title itself.
     */
    private static String banner() {
        StringBuilder sb = new StringBuilder();
        String version = "iizi Stress Client tool, Version " + SystemConfig.VERSION_BUILD;

        sb.append("\n").append(version).append('\n');
        // The buffer holds the title plus two newlines, so i starts at title length + 1. The
        // pre-decrement then runs the body once for each value from title length down to 1. A
        // 10-character title gives sb length 12, i from 11, and exactly 10 dashes.
        for (int i = sb.length() - 1; --i > 0; ) {
            sb.append('-');
        }

        sb.append("\n\n")
          .append("(C) Copyright Example Vendor, 2024.\nAll rights reserved.").append('\n');

        return sb.toString();
    }

    private static void printError(String message) {
        // The ranges and defaults shown in this text are written by hand. They must be kept in
        // step with the Option bounds and the field defaults.
        System.err.println(banner() + message + "\n" +
                "SYNTAX:\n" +
                "-------\n" +
                "\n" +
                "General:\n" +
                "\n" +
                "  -server                    server URL, e.g. \"https://stress.example:443\"\n" +
                "  -appID                     application ID to use (quote the value if it contains spaces)\n" +
                "\n" +
                "User count:\n" +
                "\n" +
                "  -userCountMin              number of minimum initial users  (1 to 10_000, default 100)\n" +
                "  -userCountMax              number of maximum users          (1 to 10_000, default 1000)\n" +
                "  -userCountAverage          number of average users          (1 to 10_000, default 700)\n" +
                "  -newSessionInterval        interval before starting a new session (20 to 10_000 ms, default 160 ms)\n" +
                "  -changeUserCountInterval   interval before changing user count (100 to 60000 ms, default 789 ms)\n" +
                "\n" +
                "User activity:\n" +
                "\n" +
                "  -userMinWait               minimum time to wait to issue action (1 to 120, default 5 seconds)\n" +
                "  -userMaxWait               maximum time to wait to issue action (10 to 300, default 60 seconds)\n" +
                "\n" +
                "Session duration:\n" +
                "\n" +
                "  -minConnectionTimeSeconds  minimum time before a session is disconnected to later be\n" +
                "                             reconnected, zero for no disconnection (0 to 600 seconds\n" +
                "                             or 10 minutes), default 20 seconds\n" +
                "  -maxConnectionTimeSeconds  maximum time before a session is disconnected to later be\n" +
                "                             reconnected, zero for no disconnection (0 to 600 seconds\n" +
                "                             or 10 minutes), default is 300 seconds\n" +
                "  -minSessionHoldSeconds     minimum hold time before reconnect (0 to 600 seconds or 10 minutes),\n" +
                "                             default is zero for immediate reconnection\n" +
                "  -maxSessionHoldSeconds     maximum hold time before reconnect (1 to 3600 seconds or 1 hour),\n" +
                "                             default 60 seconds\n" +
                "  -minSessionTimeMinutes     minimum duration of a session from start to finish (1 to 1440 minutes or 24 hours),\n" +
                "                             default 20 minutes\n" +
                "  -maxSessionTimeMinutes     maximum duration of a session from start to finish (1 to 1440 minutes or 24 hours),\n" +
                "                             default 60 minutes or 1 hour, set to zero for no maximum\n");
    }

    /**
     * Names each accepted option and carries the allowed range used by its parser. The constant
     * names double as the command-line names that fromName matches.
     */
    private enum Option {
        server,
        appID,
        userCountMin(1, 10_000),
        userCountMax(1, 10_000),
        userCountAverage(1, 10_000),
        newSessionInterval(20L, 10_000L),
        changeUserCountInterval(100L, 60_000L),
        userMinWait(1, 120),
        userMaxWait(10, 300),
        minConnectionTimeSeconds(0, 600),
        maxConnectionTimeSeconds(0, 600),
        minSessionHoldSeconds(0, 600),
        maxSessionHoldSeconds(1, 3600),
        minSessionTimeMinutes(1, 1440),
        maxSessionTimeMinutes(0, 1440);

        /**
         * All four limits are long. The int pair is read by parseInt and the long pair by
         * parseLong, and the pair a constant does not use stays at 0.
         */
        private long minInt;
        private long maxInt;
        private long minLong;
        private long maxLong;

        /**
         * Used by server and appID, whose parsers never read the limits.
         */
        Option() {
        }

        /**
         * Chosen by constants given int literals. The values are widened into the long fields.
         */
        Option(int minInt, int maxInt) {
            this.minInt = minInt;
            this.maxInt = maxInt;
        }

        /**
         * Chosen by the two constants whose literals have an L suffix. Those constants fill only
         * the long pair.
         */
        Option(long minLong, long maxLong) {
            this.minLong = minLong;
            this.maxLong = maxLong;
        }

        /**
         * A string that is not a valid URI throws URISyntaxException. A relative URI makes toURL
         * throw IllegalArgumentException, which main's catch also reports.
         */
        URL parseUrl(String strServerUrl) throws MalformedURLException, URISyntaxException {
            return new URI(strServerUrl).toURL();
        }

        String parseString(String strAppID) {
            return strAppID;
        }

        int parseInt(String strValue) throws ParseException {
            // Non-numeric text, or a number outside the int range, throws NumberFormatException
            // here, before the bounds are checked.
            int value = Integer.parseInt(strValue);

            // The int is widened to compare against the long limit. For example, -userMinWait 0
            // fails with "Value is too small (1 to 120)".
            if(value < minInt) {
                // The error offset is always 0, and main shows only the message.
                throw new ParseException("Value is too small (" + minInt + " to " + maxInt + ")", 0);
            }
            else if(value > maxInt) {
                throw new ParseException("Value is too large (" + minInt + " to " + maxInt + ")", 0);
            }
            return value;
        }

        long parseLong(String strInterval) throws ParseException {
            long interval = Long.parseLong(strInterval);

            // For example, -newSessionInterval 15 fails as too small, with the range shown as 20
            // to 10000.
            if(interval < minLong) {
                throw new ParseException("Value is too small (" + minLong + " to " + maxLong + ")", 0);
            }
            else if(interval > maxLong) {
                throw new ParseException("Value is too large (" + minLong + " to " + maxLong + ")", 0);
            }
            return interval;
        }

        /**
         * Returns null when nothing matches, and main reports that as an unknown option.
         */
        static Option fromName(String name) {
            // Scans the constants in declaration order, and the first name equal ignoring case is
            // returned, so "APPID" finds appID.
            for (Option option : values()) {
                if (option.name().equalsIgnoreCase(name)) {
                    return option;
                }
            }
            return null;
        }
    }
}
