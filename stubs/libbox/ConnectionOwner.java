// Stand-in for sing-box's libbox (gomobile binding): the owner of a connection, as found by the
// platform.
package libbox;

public class ConnectionOwner {
    private int userId;
    private String userName;
    private String processPath;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProcessPath() {
        return processPath;
    }

    public void setProcessPath(String processPath) {
        this.processPath = processPath;
    }
}
