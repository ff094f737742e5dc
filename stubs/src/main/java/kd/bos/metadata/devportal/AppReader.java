// Stand-in for the platform's AppReader: an app's number by its id, as the developer portal (default group) knows it.
package kd.bos.metadata.devportal;

public class AppReader {
    public static String getAppNumberById(String id) {
        return new AppDesignMetaReader().getAppNumberById(id);
    }
}
