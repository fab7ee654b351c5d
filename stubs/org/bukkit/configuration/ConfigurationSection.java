// Stand-in for the Bukkit API: a section of a YAML configuration, addressed by dotted paths.
// Values missing here are looked up in the root configuration's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String fullPath;

    protected ConfigurationSection(FileConfiguration root, String fullPath) {
        this.root = root == null && this instanceof FileConfiguration ? (FileConfiguration) this : root;
        this.fullPath = fullPath;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection) {
                for (String child : ((ConfigurationSection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    /**
     * With an empty path this finds no value, unlike Bukkit, where get("") gives the section
     * itself.
     */
    public Object get(String path) {
        return get(path, null);
    }

    /**
     * Looks in the root's defaults before falling back to def, unlike Bukkit, where get(path, def)
     * returns def without consulting the defaults.
     */
    public Object get(String path, Object def) {
        Object value = find(path);
        if (value == null && root.getDefaults() != null) {
            value = root.getDefaults().get(fullPath.isEmpty() ? path : fullPath + "." + path);
        }
        return value != null ? value : def;
    }

    private Object find(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).find(path.substring(dot + 1)) : null;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = createSection(head);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else {
            map.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        String name = dot < 0 ? path : path.substring(dot + 1);
        ConfigurationSection parent = dot < 0 ? this : createPath(path.substring(0, dot));
        ConfigurationSection section = new ConfigurationSection(root, parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name);
        parent.map.put(name, section);
        return section;
    }

    private ConfigurationSection createPath(String path) {
        Object existing = find(path);
        return existing instanceof ConfigurationSection ? (ConfigurationSection) existing : createSection(path);
    }

    /**
     * A section found only in the defaults is returned as it is, so a set on it lands in the
     * defaults; Bukkit instead creates a matching section in this configuration.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }
}
