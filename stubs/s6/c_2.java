package s6;

import java.util.Set;

/**
 * Stand-in for the root-shell library's command that keeps its output lines in a set.
 */
public final class c_2 extends a_2 {

    public c_2(String[] commands, Set<String> lines) {
        super(commands, lines);
    }
}
