package com.google.android.gms.internal.ads;

import android.util.Log;

import s6.Command;
import u6.b_2;

/**
 * Stand-in for the root-shell library's helpers (the library is not served), under the name that
 * MainActivity calls: a log, a shell, and the wait for a command.
 */
public final class m2_2 {

    public static void f(String message) {
        Log.d("RootShell", message);
    }

    /** The root shell (su) or the normal one (sh). */
    public static b_2 d(boolean root) {
        return new b_2(root ? "su" : "sh");
    }

    /** Waits until the command is done; throws when the shell failed. */
    public static void c(b_2 shell, Command command) throws Exception {
        command.waitFor();
    }
}
