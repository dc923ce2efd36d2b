// Stand-in for io.nekohasekai.libbox.SetupOptions: the options handed to Libbox.setup.
package io.nekohasekai.libbox;

public class SetupOptions {

    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    long logMaxLines;
    boolean debug;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public void setLogMaxLines(long logMaxLines) {
        this.logMaxLines = logMaxLines;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public String toString() {
        return "basePath=" + basePath + ", workingPath=" + workingPath + ", tempPath=" + tempPath
                + ", fixAndroidStack=" + fixAndroidStack + ", logMaxLines=" + logMaxLines
                + ", debug=" + debug;
    }
}
