/*
 * Starts sh or su with -c and the given command, collects the lines it prints and returns them
 * joined and trimmed.
 */
package shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs one command in a shell and returns what it printed.
 */
public final class ShellUtils {

    private ShellUtils() {
    }

    /** Runs the command with sh -c. */
    public static String execute(String command) {
        return run("sh", command);
    }

    /** Runs the command with su -c, as root. */
    public static String executeAsRoot(String command) {
        return run("su", command);
    }

    /**
     * Returns the command's output, error output included, trimmed, or null when the shell cannot
     * start.
     */
    static String run(String shell, String command) {
        try {
            // Error output is merged into standard output, so one reader gets both streams and
            // neither pipe is left unread.
            Process process = new ProcessBuilder(shell, "-c", command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            // The output is read to the end before waitFor, because a process can block on a full
            // pipe and never exit.
            for (String line; (line = reader.readLine()) != null; ) {
                output.append(line).append('\n');
            }
            process.waitFor();
            // Trimming removes the last newline. A command that prints nothing gives an empty
            // string, not null.
            return output.toString().trim();
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
