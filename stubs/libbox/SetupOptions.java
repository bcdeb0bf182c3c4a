// Stand-in for sing-box's libbox (gomobile binding): options passed to Libbox.setup.
package libbox;

public class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    String appVersion;
    String appMarketingVersion;
    boolean debug;
    long logMaxLines;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Only workingPath is ever read, by Libbox.resolvePath; the other options are stored without
     * effect, while libbox uses them to set up the core.
     */
    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppMarketingVersion(String appMarketingVersion) {
        this.appMarketingVersion = appMarketingVersion;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setLogMaxLines(long logMaxLines) {
        this.logMaxLines = logMaxLines;
    }
}
