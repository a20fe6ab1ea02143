// Stand-in for the Paper API.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    String header;
    boolean copyDefaults;

    /** Comment lines written at the top of the file. */
    public YamlConfigurationOptions header(String text) {
        header = text;
        return this;
    }

    /** Whether save also writes the defaults of unset paths. */
    public YamlConfigurationOptions copyDefaults(boolean copy) {
        copyDefaults = copy;
        return this;
    }
}
