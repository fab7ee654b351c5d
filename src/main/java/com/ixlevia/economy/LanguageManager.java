package com.ixlevia.economy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages language files and message translations for the economy plugin
 */
public class LanguageManager {
    /**
     * This stays null until initialize() runs, and getInstance() returns it unchanged.
     */
    private static LanguageManager instance;
    private final YLEconomy plugin;
    private YamlConfiguration langConfig;
    private File langFile;
    private String currentLanguage;
    private final Map<String, String> messageCache;
    
    // Supported languages
    private static final String[] SUPPORTED_LANGUAGES = {
        "en", "pl", "tr", "de", "fr", "es", "ru", "az", "it", "vi", "ar", "sp"
    };
    
    /**
     * Initialize the LanguageManager singleton instance
     * Should be called during plugin startup
     * 
     * @param plugin The YLEconomy plugin instance
     * @return The LanguageManager instance
     */
    public static LanguageManager initialize(YLEconomy plugin) {
        // Only the first call builds the instance, and later calls ignore their plugin argument.
        if (instance == null) {
            instance = new LanguageManager(plugin);
        }
        return instance;
    }
    
    /**
     * Get the LanguageManager singleton instance
     * 
     * @return The LanguageManager instance
     */
    public static LanguageManager getInstance() {
        return instance;
    }
    
    /**
     * Creates a new LanguageManager
     * 
     * @param plugin The plugin instance
     */
    private LanguageManager(YLEconomy plugin) {
        this.plugin = plugin;
        this.messageCache = new HashMap<>();
        loadLanguage();
    }

    /**
     * Loads the language file based on the config setting
     */
    public void loadLanguage() {
        // Get language files from languages folder
        File langFolder = new File(plugin.getDataFolder(), "languages");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }
        
        // Get selected language from config
        currentLanguage = plugin.getConfig().getString("language", "en");
        
        langFile = new File(langFolder, currentLanguage + ".yml");
        
        // Remember whether the selected language file was missing before copying
        boolean needsToCopyDefaultLang = !langFile.exists();
        
        // Check for language files that might be in the root directory and move them to the languages folder
        for (String language : SUPPORTED_LANGUAGES) {
            File targetLangFile = new File(langFolder, language + ".yml");
            File oldLangFile = new File(plugin.getDataFolder(), language + ".yml");
            
            // If a file exists in the old location, copy it unless the new location already has content
            if (oldLangFile.exists()) {
                try {
                    // A zero-length file counts as missing and is overwritten. The root file is
                    // deleted either way, so a non-empty copy already in the languages folder
                    // takes precedence and the root version is discarded.
                    if (!targetLangFile.exists() || targetLangFile.length() == 0) {
                        Files.copy(oldLangFile.toPath(), targetLangFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        plugin.getLogger().info("Moved language file from root to languages folder: " + language + ".yml");
                    }
                    
                    // Delete the old file
                    oldLangFile.delete();
                } catch (IOException e) {
                    plugin.getLogger().warning("Failed to move language file: " + e.getMessage());
                }
            }
            // Also check for language resources inside jar
            else if (!targetLangFile.exists() || targetLangFile.length() == 0) {
                InputStream langResource = plugin.getResource("languages/" + language + ".yml");
                if (langResource == null) {
                    // Try the old location as well
                    langResource = plugin.getResource(language + ".yml");
                }
                
                if (langResource != null) {
                    try {
                        Files.copy(langResource, targetLangFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        langResource.close();
                        plugin.getLogger().info("Copied language file to languages folder: " + language + ".yml");
                    } catch (IOException e) {
                        plugin.getLogger().warning("Failed to copy language file: " + e.getMessage());
                    }
                }
            }
        }
        
        // If the selected language file still doesn't exist, fall back to English or create a minimal file
        if (needsToCopyDefaultLang && !langFile.exists()) {
            // The fallback loads en.yml but leaves the config setting unchanged.
            File defaultLangFile = new File(langFolder, "en.yml");
            if (defaultLangFile.exists()) {
                plugin.getLogger().warning("Selected language '" + currentLanguage + "' not found. Using English instead.");
                langFile = defaultLangFile;
                currentLanguage = "en";
            } else {
                // Create a minimal default language file
                try {
                    // The created file sits at the selected language's path and holds only these
                    // two keys. Every other lookup then falls back to its default or to the
                    // missing-message text.
                    langFile.createNewFile();
                    YamlConfiguration defaultLang = new YamlConfiguration();
                    defaultLang.set("prefix", "&6[YLEconomy] &r");
                    defaultLang.set("no-permission", "&cYou don't have permission to use this command!");
                    defaultLang.save(langFile);
                    plugin.getLogger().info("Created a basic language file as no existing file was found.");
                } catch (IOException e) {
                    plugin.getLogger().severe("Failed to create default language file: " + e.getMessage());
                }
            }
        }

        // Cached strings from the previous language are cleared after this, so they are not served
        // once the new file is loaded.
        langConfig = YamlConfiguration.loadConfiguration(langFile);
        plugin.getLogger().info("Loaded language: " + currentLanguage + " from " + langFile.getPath());
        
        // Clear the message cache when loading a new language file
        messageCache.clear();
    }
    
    /**
     * Gets a message from the language file with color codes translated
     * 
     * @param path The path to the message in the language file
     * @return The translated message with color codes
     */
    public String getMessage(String path) {
        // An empty default means "none", so a missing key logs a warning and returns a red
        // "Missing message" line. An empty string cannot serve as a real default.
        return getMessage(path, "");
    }
    
    /**
     * Gets a message or default value if not found, with color codes translated
     * 
     * @param path The path to the message in the language file
     * @param defaultMessage The default message if path is not found
     * @return The translated message with color codes
     */
    public String getMessage(String path, String defaultMessage) {
        // Check cache first
        if (messageCache.containsKey(path)) {
            return messageCache.get(path);
        }
        
        String message = langConfig.getString(path);
        if (message == null) {
            if (!defaultMessage.isEmpty()) {
                message = defaultMessage;
            } else {
                plugin.getLogger().warning("Language key not found: " + path);
                message = "&cMissing message: " + path;
            }
        }
        
        // Color codes are translated before caching, so cached values are already colored. Only
        // keys found in the file are cached, so a later call's own default still applies.
        String coloredMessage = ChatColor.translateAlternateColorCodes('&', message);
        if (langConfig.getString(path) != null) {
            messageCache.put(path, coloredMessage);
        }
        return coloredMessage;
    }
    
    /**
     * Gets a message with a prefix
     * 
     * @param message The message to prefix
     * @return The prefixed message
     */
    public String getMessageWithPrefix(String message) {
        // The prefix is cached like any other message.
        String prefix = getMessage("prefix", "&6[YLEconomy] &r");
        return prefix + message;
    }
    
    /**
     * Gets a prefixed message from the language file
     * 
     * @param path The path to the message in the language file
     * @return The translated message with prefix and color codes
     */
    public String getPrefixedMessage(String path) {
        return getMessageWithPrefix(getMessage(path));
    }
    
    /**
     * Gets the current language code
     * 
     * @return The current language code
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }
    
    /**
     * Gets the list of supported languages
     * 
     * @return The supported languages
     */
    public String[] getSupportedLanguages() {
        // This returns the shared array itself, so callers must not modify it.
        return SUPPORTED_LANGUAGES;
    }
    
    /**
     * Formats a message with the given key-value pairs
     * 
     * @param message The message with placeholders
     * @param replacements The replacement key-value pairs
     * @return The formatted message
     */
    public String formatMessage(String message, String... replacements) {
        // An odd count returns the message unchanged. Zero replacements also returns it unchanged.
        if (replacements.length % 2 != 0) {
            plugin.getLogger().warning("Invalid replacements provided to formatMessage. Must be key-value pairs.");
            return message;
        }
        
        String result = message;
        // Pairs are applied in order, so a later key can match text inserted by an earlier value.
        // For example, ("Hi %p", "%p", "Bob") gives "Hi Bob".
        for (int i = 0; i < replacements.length; i += 2) {
            result = result.replace(replacements[i], replacements[i + 1]);
        }
        
        return result;
    }
    
    /**
     * Gets a formatted message from the language file
     * 
     * @param path The path to the message in the language file
     * @param replacements The replacement key-value pairs
     * @return The translated and formatted message with color codes
     */
    public String getFormattedMessage(String path, String... replacements) {
        String message = getMessage(path);
        return formatMessage(message, replacements);
    }
    
    /**
     * Gets a prefixed and formatted message from the language file
     * 
     * @param path The path to the message in the language file
     * @param replacements The replacement key-value pairs
     * @return The translated, formatted and prefixed message with color codes
     */
    public String getPrefixedFormattedMessage(String path, String... replacements) {
        // Placeholders are filled before the prefix is added, so the prefix itself is never
        // substituted.
        String message = getFormattedMessage(path, replacements);
        return getMessageWithPrefix(message);
    }
}
