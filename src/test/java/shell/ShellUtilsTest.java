/*
 * Checks that execute returns stdout and stderr trimmed and joined by a newline, and that run
 * gives null when the shell cannot start.
 */
package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShellUtilsTest {

    @Test
    public void returnsTheTrimmedOutputWithErrorsOrNullWhenNoShellStarts() {
        assertEquals("out\nerr", ShellUtils.execute("echo ' out'; echo 'err ' >&2"));
        assertNull(ShellUtils.run("/no/such/shell", "true"));
    }
}
