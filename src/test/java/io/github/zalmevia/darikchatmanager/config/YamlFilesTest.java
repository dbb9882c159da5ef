/*
 * YamlFiles.findLine, the bad_yaml problem of read, and YamlEditor.set keeping the file's layout,
 * all on files in a temporary data folder.
 */
package io.github.zalmevia.darikchatmanager.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlFilesTest
{
    @TempDir
    Path folder;

    @BeforeEach
    void setUp()
    {
        // An anonymous subclass is enough because JavaPlugin is abstract. init is given only a
        // description named Test and the temporary folder as its data folder, so the files that
        // write puts in folder are the ones YamlFiles reads.
        JavaPlugin plugin = new JavaPlugin() {};
        plugin.init(null, new PluginDescriptionFile(new ByteArrayInputStream("name: Test\n".getBytes())),
                folder.toFile(), null);
        YamlFiles.init(plugin);
    }

    private void write(String name, String... lines) throws Exception
    {
        Files.write(folder.resolve(name), List.of(lines));
    }

    @Test
    void findLineFindsKeysValuesAndItems() throws Exception
    {
        write("t.yml",
                "# top",
                "mode: normal",
                "providers:",
                "  a:",
                "    type: openai",
                "  b:",
                "    type: Custom # mine",
                "order:",
                "  - a",
                "  - b",
                "list: [x, 'y']",
                "categories:",
                "  spam:",
                "    action: block");
        assertEquals(2, YamlFiles.findLine("t.yml", "mode", null));
        assertEquals(14, YamlFiles.findLine("t.yml", "categories.spam.action", "BLOCK"));
        // A bare key with a value picks the line holding that value, else the first key.
        assertEquals(7, YamlFiles.findLine("t.yml", "type", "custom"));
        assertEquals(5, YamlFiles.findLine("t.yml", "type", "other"));
        // Given a value, a list key points at the item line "- b" (10) instead of the key line
        // order: (8).
        assertEquals(10, YamlFiles.findLine("t.yml", "order", "b"));
        assertEquals(11, YamlFiles.findLine("t.yml", "list", "y"));
        assertEquals(9, YamlFiles.findLine("t.yml", "-", "a"));
        // A missing key and a missing file both give a line of zero or less, so callers must treat
        // any value up to 0 as not found.
        assertTrue(YamlFiles.findLine("t.yml", "missing", null) <= 0);
        assertTrue(YamlFiles.findLine("absent.yml", "mode", null) <= 0);
    }

    @Test
    void badYamlIsReportedWithItsLineAndDefaultsAreUsed() throws Exception
    {
        write("t.yml", "a: 1", "b: [2", "c: 3");
        List<ConfigProblem> problems = new ArrayList<>();
        // read still gives a configuration when the YAML is broken, and it records the problem in
        // the list it is handed.
        assertNotNull(YamlFiles.read("t.yml", problems));
        assertEquals(1, problems.size());
        ConfigProblem problem = problems.get(0);
        assertTrue(problem.error);
        assertEquals("bad_yaml", problem.key);
        assertEquals(3, problem.line);
    }

    @Test
    void editorKeepsCommentsAndAddsMissingKeys() throws Exception
    {
        write("t.yml",
                "# Settings",
                "mode: normal   # normal or watch",
                "",
                "spam:",
                "  # on or off",
                "  enabled: true",
                "  cooldown: 1.5",
                "",
                "# the end");
        File file = YamlFiles.file("t.yml");
        // Each set that changes the file returns true.
        assertTrue(YamlEditor.set(file, "mode", "watch"));
        assertTrue(YamlEditor.set(file, "spam.enabled", false));
        assertTrue(YamlEditor.set(file, "spam.strike", "yes"));
        assertTrue(YamlEditor.set(file, "check.chat", true));
        // spam holds a section, so setting it to a plain value is refused and the file keeps its
        // lines.
        assertFalse(YamlEditor.set(file, "spam", "x"));
        // The comment after mode stays, but the spaces before # shrink to one. yes is quoted
        // because YAML 1.1 reads a bare yes as a boolean. strike goes at the end of the spam
        // block, before the blank line, and check.chat becomes a new section at the end of the
        // file.
        assertEquals(List.of(
                "# Settings",
                "mode: watch # normal or watch",
                "",
                "spam:",
                "  # on or off",
                "  enabled: false",
                "  cooldown: 1.5",
                "  strike: 'yes'",
                "",
                "# the end",
                "check:",
                "  chat: true"), Files.readAllLines(file.toPath()));
    }
}
