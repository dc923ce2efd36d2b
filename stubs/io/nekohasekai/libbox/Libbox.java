// Stand-in for io.nekohasekai.libbox.Libbox, a native runtime that is not present here: it
// records the options given to setup and the file stderr is pointed at, and runs nothing.
package io.nekohasekai.libbox;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class Libbox {

    private static final String TAG = "Libbox";

    private static SetupOptions options;
    private static String stderrPath;

    private Libbox() {
    }

    public static synchronized void setup(SetupOptions setupOptions) {
        if (setupOptions == null) {
            throw new IllegalArgumentException("setup options are required");
        }
        options = setupOptions;
        Log.d(TAG, "setup: " + setupOptions);
    }

    public static String version() {
        return "stand-in (no native runtime)";
    }

    /**
     * Creates the file (and its directory) and records it as the runtime's stderr; nothing native
     * writes to it here, so it holds only a note saying so.
     */
    public static synchronized void redirectStderr(String path) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (FileWriter out = new FileWriter(file, true)) {
            out.write("stderr of the " + version() + " runtime, set up with " + options + "\n");
        }
        stderrPath = path;
        Log.d(TAG, "stderr -> " + stderrPath);
    }
}
