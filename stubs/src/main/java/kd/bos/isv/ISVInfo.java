// Stand-in for the platform's ISVInfo: the developer (isv) this environment runs as.
package kd.bos.isv;

public class ISVInfo {
    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public String getIsvId() { return id; }
}
