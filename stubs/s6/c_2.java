package s6;

import java.util.Set;

/**
 * Stand-in for the root-shell library's command that keeps its output lines in a set.
 */
public final class c_2 extends Command {

    private final Set<String> lines;

    public c_2(String[] commands, Set<String> lines) {
        super(commands);
        this.lines = lines;
    }

    @Override
    public void output(String line) {
        lines.add(line);
    }
}
