package s6;

import java.util.List;

/**
 * Stand-in for the root-shell library's command that keeps its output lines in a list.
 */
public final class a_2 extends Command {

    private final List<String> lines;

    public a_2(String[] commands, List<String> lines) {
        super(commands);
        this.lines = lines;
    }

    @Override
    public void output(String line) {
        lines.add(line);
    }
}
