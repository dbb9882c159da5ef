/*
 * Checks the updater's version comparison (numbers compared part by part, suffixes and a leading
 * "v" ignored, missing parts as 0) and how config.yml source names are read.
 */
package io.github.zalmevia.darikchatmanager.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DarikUpdaterTest
{
    @Test
    void comparesVersionsByNumbers()
    {
        assertTrue(DarikUpdater.compare("1.10.0", "1.9.3") > 0);   // numeric, not text order
        assertTrue(DarikUpdater.compare("2.0", "2.0.1") < 0);
        assertEquals(0, DarikUpdater.compare("v2.1", "2.1.0-SNAPSHOT"));
        assertEquals(0, DarikUpdater.compare("1.0.0+build.7", "1.0.0"));
        assertTrue(DarikUpdater.compare("1.0.0", "unknown") > 0);
    }

    @Test
    void parsesSources()
    {
        assertEquals(DarikUpdater.Source.MODRINTH, DarikUpdater.Source.parse("modrinth"));
        assertEquals(DarikUpdater.Source.HANGAR, DarikUpdater.Source.parse(" Hangar "));
        assertEquals(DarikUpdater.Source.SPIGOT, DarikUpdater.Source.parse("SPIGOT"));
        assertNull(DarikUpdater.Source.parse("curseforge"));
        assertNull(DarikUpdater.Source.parse(null));
    }
}
