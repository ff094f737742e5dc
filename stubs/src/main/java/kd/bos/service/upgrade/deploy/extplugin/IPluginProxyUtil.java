// Stand-in for the platform's IPluginProxyUtil: makes the plugin proxy of an extension interface.
package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.extplugin.PluginProxy;

public interface IPluginProxyUtil {
    <T> PluginProxy<T> create(T defaultPlugin, Class<T> type);
}
