/*
 * Abstract key-to-string configuration lookup whose factory always hands back the file-based
 * singleton.
 */
package com.mibetra.booker.config;

import com.mibetra.booker.config.impl.FileConfigReader;

public abstract class ConfigReader {
    public static ConfigReader getConfigReader() {
        return FileConfigReader.getConfigReader();
    }

    public abstract String get(String key);
}
