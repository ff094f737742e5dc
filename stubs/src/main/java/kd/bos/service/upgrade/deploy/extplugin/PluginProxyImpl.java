// Stand-in for the platform's PluginProxyImpl: the proxy over the default plugin and those registered for the interface.
package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.extplugin.PluginProxy;

public class PluginProxyImpl implements IPluginProxyUtil {
    @Override
    public <T> PluginProxy<T> create(T defaultPlugin, Class<T> type) {
        return PluginProxy.create(defaultPlugin, type);
    }
}
