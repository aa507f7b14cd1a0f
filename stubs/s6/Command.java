package s6;

/**
 * Stand-in for the root-shell library's command (the library is not served): the lines that it
 * runs, each line of their output handed to output(), and the wait for its end.
 */
public abstract class Command {

    public final String[] commands;
    private boolean done;
    private Exception failure;

    protected Command(String[] commands) {
        this.commands = commands;
    }

    /** One line of the output. */
    public abstract void output(String line);

    /** Marks it done; failure is what kept the shell from running it, or null. */
    public synchronized void finish(Exception failure) {
        this.failure = failure;
        done = true;
        notifyAll();
    }

    /** Waits until it is done; throws when the shell failed. */
    public synchronized void waitFor() throws Exception {
        while (!done) wait();
        if (failure != null) throw failure;
    }
}
