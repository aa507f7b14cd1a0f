package u6;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import s6.Command;

/**
 * Stand-in for the root-shell library's shell (the library is not served): each command given to
 * b() runs in a new sh or su process, which reads its lines, and each line that it prints is
 * handed to the command.
 */
public final class b_2 {

    private final String program;

    public b_2(String program) {
        this.program = program;
    }

    /** A root shell. The stand-in lets each command run to its end, whatever the timeout. */
    public static b_2 g(int timeout) {
        return new b_2("su");
    }

    public void b(Command command) {
        try {
            Process process = new ProcessBuilder(program).start();
            Writer input = new OutputStreamWriter(process.getOutputStream());
            for (String line : command.commands) input.write(line + "\n");
            input.close();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = output.readLine()) != null; ) command.output(line);
            process.waitFor();
            command.finish(null);
        } catch (Exception e) {
            command.finish(e);
        }
    }
}
