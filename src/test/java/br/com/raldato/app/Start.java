/*
 * Runs the app under Robolectric as a JUnit test started from main, so the runner, not main,
 * creates the test, and the arguments travel through a system property. run() prepares the
 * optional server and staged update file and builds a Host. It then turns each input line into a
 * plugin call, a resume or an install grant. After each step it prints the host log lines added
 * since the last print, tracked by a running index, and ends by reporting the licence renewal work
 * and whether the staged update survived.
 */
package br.com.raldato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.work.WorkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/**
 * The start command (./start): the app under Robolectric with the stand-in server, reading the web
 * layer's calls one a line from a file or standard input:
 * {@code <pluginId>.<method> <json options>}, {@code resume} or {@code grant-install}.
 * Options: --offline (no server), --update FILE --version-code N (the update the server serves),
 * --staged FILE (an update file left from earlier, placed before the app starts).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Joined with newlines because run() cannot take parameters and splits them back; with no
        // arguments this stores an empty string.
        System.setProperty("start.args", String.join("\n", args));
        for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
            System.err.println(failure.getTrace());
            // Only the first failure's trace is printed before the process exits with status 1.
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        // The empty default splits into one empty element, which the loop below ignores, so no
        // options means standard input is read.
        List<String> args = Arrays.asList(System.getProperty("start.args", "").split("\n"));
        String update = option(args, "--update");
        String staged = option(args, "--staged");
        String versionCode = option(args, "--version-code");
        String input = null;
        // Each valued option's next argument is skipped by i++, and the last other argument that
        // is not --offline becomes the input file: "--update a.apk --version-code 5 calls.txt"
        // gives update a.apk, version 5 and input calls.txt.
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).matches("--update|--version-code|--staged")) {
                i++;
            } else if (!args.get(i).isEmpty() && !args.get(i).equals("--offline")) {
                input = args.get(i);
            }
        }
        // A missing --version-code gives 0, and a non-numeric one makes parseInt throw, failing
        // the run.
        ApiServer server = args.contains("--offline") ? null
                : new ApiServer(update == null ? null : new File(update), versionCode == null ? 0 : Integer.parseInt(versionCode));
        Application app = RuntimeEnvironment.getApplication();
        // Copied before the Host is built so the app finds the file when it starts;
        // REPLACE_EXISTING overwrites one left by an earlier run.
        File stagedFile = new File(app.getCacheDir(), "updates/app-update.apk");
        if (staged != null) {
            stagedFile.getParentFile().mkdirs();
            Files.copy(new File(staged).toPath(), stagedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Host host = new Host();
        // printed is the index in host.log of the first line not yet shown.
        int printed = print(host, 0);
        BufferedReader in = new BufferedReader(input == null ? new InputStreamReader(System.in) : Files.newBufferedReader(new File(input).toPath()));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("resume")) {
                host.resume();
            } else if (line.equals("grant-install")) {
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            } else {
                // "ValoreUpdate.download {\"sha256\":\"ab\"}" splits at the first space and the
                // first dot into plugin ValoreUpdate, method download and those options; a line
                // with no space gets {}, and a call with no dot makes substring throw.
                int space = line.indexOf(' ');
                String call = space < 0 ? line : line.substring(0, space);
                int dot = call.indexOf('.');
                host.call(call.substring(0, dot), call.substring(dot + 1), new JSONObject(space < 0 ? "{}" : line.substring(space + 1)));
            }
            printed = print(host, printed);
        }
        // The print after this call shows any lines logged while the work is looked up.
        WorkInfo info = host.renewalWork();
        print(host, printed);
        if (info != null) {
            // Integer division by 3,600,000 ms per hour: an interval of 86,400,000 ms prints 24 h,
            // while the next run is rounded to the nearest hour.
            System.out.println("work license_renew: " + info.getState() + ", runs every "
                    + info.getPeriodicityInfo().getRepeatIntervalMillis() / 3_600_000 + " h, next run in "
                    + Math.round((info.getNextScheduleTimeMillis() - System.currentTimeMillis()) / 3_600_000.0) + " h");
        }
        System.out.println("staged update: " + (stagedFile.exists() ? "kept" : "none"));
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Gives the argument after the first occurrence of name, or null when the name is absent or is
     * the last argument.
     */
    private static String option(List<String> args, String name) {
        int at = args.indexOf(name);
        return at < 0 || at + 1 >= args.size() ? null : args.get(at + 1);
    }

    /**
     * Returns the new log size, which the caller passes back as from so that each line prints
     * once.
     */
    private static int print(Host host, int from) {
        host.pump();
        for (String line : host.log.subList(from, host.log.size())) {
            System.out.println(line);
        }
        return host.log.size();
    }
}
