package s6;

import java.util.List;

/**
 * Stand-in for the root-shell library's stat command: adds its directory to the list when stat
 * finds the file, that is when stat prints anything (its errors are not output).
 */
public final class b_2 extends Command {

    private final List<String> directories;
    private final String directory;

    public b_2(String[] commands, List<String> directories, String directory) {
        super(commands);
        this.directories = directories;
        this.directory = directory;
    }

    @Override
    public void output(String line) {
        if (!directories.contains(directory)) directories.add(directory);
    }
}
