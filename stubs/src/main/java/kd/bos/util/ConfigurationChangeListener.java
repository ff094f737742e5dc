// Stand-in for the platform's ConfigurationChangeListener.
package kd.bos.util;

public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
