/*
 * Holds key-value settings in a lazily created singleton that reads a fixed file path, falling
 * back to a classpath resource when that file is absent. A daemon thread reloads the settings on a
 * schedule. The Properties object is never cleared, so keys dropped from the file keep their last
 * loaded value.
 */
package com.mibetra.booker.config.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mibetra.booker.config.ConfigReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileConfigReader extends ConfigReader {

    private static Logger LOG = LoggerFactory.getLogger(ConfigReader.class);
    private final Properties properties = new Properties();
    /**
     * Volatile so that the double-checked locking in getConfigReader never publishes a half-built
     * instance to other threads.
     */
    private static volatile FileConfigReader fileConfigReader;
    /**
     * A daemon thread, so the reload task does not keep the JVM running.
     */
    private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());

    public static ConfigReader getConfigReader() {
        if (fileConfigReader == null) {
            synchronized (FileConfigReader.class) {
                if (fileConfigReader == null) {
                    fileConfigReader = new FileConfigReader();
                }
            }
        }
        return fileConfigReader;
    }

    private FileConfigReader() {
        loadProperties();
        // The first reload happens after 120 seconds and later ones every "reload.config.period"
        // seconds; that key must be present in the initial load, or construction fails with
        // NumberFormatException.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                loadProperties();
                LOG.info("Reload Properties. {}", properties);
            }
        }, 120, Integer.valueOf(properties.getProperty("reload.config.period")), TimeUnit.SECONDS);
    }

    private void loadProperties() {
        // The absolute path wins; the classpath resource is read only when that file does not
        // exist.
        try (InputStream is = new FileInputStream("/opt/jstorm/booker.properties")) {
            properties.load(is);
        } catch (FileNotFoundException e) {
            try (InputStream is = FileConfigReader.class.getClassLoader().getResourceAsStream("booker.properties")) {
                properties.load(is);
            } catch (IOException e1) {
                LOG.error("", e1);
            }
        } catch (IOException e) {
            LOG.error("", e);
        }
    }

    @Override
    public String get(String name) {
        // A reload writes keys one by one, so a concurrent read may see a mix of old and new
        // values across keys.
        return properties.getProperty(name);
    }
}
