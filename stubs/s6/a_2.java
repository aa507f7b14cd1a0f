package s6;

import java.util.Collection;

/**
 * Stand-in for the root-shell library's command that keeps its output lines in a list (or, as c_2, a set).
 */
public class a_2 extends Command {

    private final Collection<String> lines;

    public a_2(String[] commands, Collection<String> lines) {
        super(commands);
        this.lines = lines;
    }

    @Override
    public void output(String line) {
        lines.add(line);
    }
}
