// Stand-in for the Paper API: what a plug-in's descriptor tells.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
