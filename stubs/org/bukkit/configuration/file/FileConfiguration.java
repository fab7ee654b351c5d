// Stand-in for the Bukkit API: a configuration kept in a file, with optional defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private FileConfiguration defaults;

    protected FileConfiguration() {
        super(null, "");
    }

    public FileConfiguration getDefaults() {
        return defaults;
    }

    /**
     * Null is stored and clears the defaults; Bukkit rejects a null argument.
     */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    public abstract void save(File file) throws IOException;
}
