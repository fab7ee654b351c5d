package com.ixlevia.economy.models;

/**
 * Modelo para almacenar y gestionar información sobre actualizaciones
 */
public class UpdateInfo {
    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final String pluginName;
    private final String oldVersion;
    private final String newVersion;
    private final String changes;
    private final String downloadUrl;
    
    /**
     * Constructor para crear información de actualización
     * 
     * @param pluginName Nombre del plugin
     * @param oldVersion Versión actual instalada
     * @param newVersion Versión disponible para actualizar
     * @param changes Descripción de los cambios
     * @param downloadUrl URL para descargar la actualización
     */
    public UpdateInfo(String pluginName, String oldVersion, String newVersion, String changes, String downloadUrl) {
        this.pluginName = pluginName;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.changes = changes;
        this.downloadUrl = downloadUrl;
    }
    
    /**
     * @return Nombre del plugin
     */
    public String getPluginName() {
        return pluginName;
    }
    
    /**
     * @return Versión actual instalada
     */
    public String getOldVersion() {
        return oldVersion;
    }
    
    /**
     * @return Versión disponible para actualizar
     */
    public String getNewVersion() {
        return newVersion;
    }
    
    /**
     * @return Descripción de los cambios en la nueva versión
     */
    public String getChanges() {
        return changes;
    }
    
    /**
     * @return URL para descargar la actualización
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }
    
    /**
     * Verifica si la nueva versión es diferente a la actual
     * 
     * @return true si hay una nueva versión disponible
     */
    public boolean isNewVersion() {
        // This is plain string inequality, not version ordering. "1.10" against "1.2" counts as
        // new, and so does an older version string. A null newVersion always means no update, and
        // a null oldVersion with any newVersion means one.
        return newVersion != null && !newVersion.equals(oldVersion);
    }
}
