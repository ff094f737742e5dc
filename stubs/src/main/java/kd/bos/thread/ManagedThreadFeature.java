// Stand-in for the platform's ManagedThreadFeature: marks the span of a managed thread's work.
package kd.bos.thread;

public class ManagedThreadFeature {
    private boolean running;

    public void start() { running = true; }
    public void end() { running = false; }
    public boolean isRunning() { return running; }
}
