// Stand-in for the platform's FormAp: the root control of a form's design, with its JS plugins and plugins.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

public class FormAp extends ContainerAp<Object> {
    private List<Plugin> jsPlugins = new ArrayList<>();
    private List<Plugin> plugins = new ArrayList<>();
    private String language;

    public List<Plugin> getJsPlugins() { return jsPlugins; }
    public void setJsPlugins(List<Plugin> jsPlugins) { this.jsPlugins = jsPlugins; }
    public List<Plugin> getPlugins() { return plugins; }
    public void setPlugins(List<Plugin> plugins) { this.plugins = plugins; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
}
