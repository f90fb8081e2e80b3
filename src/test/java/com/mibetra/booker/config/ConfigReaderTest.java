/*
 * Checks that ConfigReader returns one shared instance, that it reads the test classpath settings
 * (a TEST queue type and soccer in-play delays of 3000,8000 ms, as the calculate tests expect),
 * and that it returns null for an absent key.
 */
package com.mibetra.booker.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ConfigReaderTest {

    @Test
    public void readsTheClasspathSettings() {
        ConfigReader configReader = ConfigReader.getConfigReader();
        assertSame(configReader, ConfigReader.getConfigReader());
        assertEquals("TEST", configReader.get("mq.type"));
        assertEquals("3000,8000", configReader.get("soccer.inplay.delay"));
        assertNull(configReader.get("no.such.key"));
    }
}
