// Stand-in for the platform's Auditable: an audited call, ended by close.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {
    @Override
    void close();
}
