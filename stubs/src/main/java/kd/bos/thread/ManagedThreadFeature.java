// Stand-in for the platform's ManagedThreadFeature: threads are not managed here, so start and end mark nothing.
package kd.bos.thread;

public class ManagedThreadFeature {
    public void start() {
    }

    public void end() {
    }
}
