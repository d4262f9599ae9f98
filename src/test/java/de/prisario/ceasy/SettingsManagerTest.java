/*
 * Checks SettingsManager's lookups against a hand-built settings object, and its loading of a
 * broken file and a minimal one.
 */
package de.prisario.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsManagerTest extends AppTestCase {

    @Test
    public void lookupsFallBackWhenAValueIsMissing() throws Exception {
        SettingsManager settings = settings();
        // Replaces the loaded settings directly, so no file is read for these lookups.
        settings.settings = new JSONObject("{\"texts\":{\"a\":\"A\"},\"list\":[{\"n\":5}],"
            + "\"views\":{\"v\":{\"menu\":{\"x\":{\"order\":2},\"y\":\"skipped\",\"z\":{\"url\":\"u\"}}}}}");

        assertEquals("A", settings.getText("a"));
        // A missing text comes back as its own key.
        assertEquals("missing", settings.getText("missing"));
        assertEquals(5, settings.getInt("list", 0, "n"));
        // Index 1 lies past the list's single element, so the default 0 comes back.
        assertEquals(0, settings.getInt("list", 1, "n"));
        assertEquals("", settings.getString("texts", "b"));
        assertNull(settings.getPath("texts", "a", "deeper"));

        // "y" is a string and is skipped, and "z" is expected first. Entries get "" for a missing
        // title, and "order" comes back as the string "2".
        List<Map<String, String>> menu = settings.getMenuItems("v");
        assertEquals(2, menu.size());
        assertEquals("u", menu.get(0).get("url"));
        assertEquals("", menu.get(0).get("title"));
        assertEquals("2", menu.get(1).get("order"));
        assertEquals(0, settings.getMenuItems("none").size());
    }

    @Test
    public void aBrokenSettingsFileGivesWayToTheBackupAndOneWithoutMetaStillLoads() throws Exception {
        SettingsManager settings = settings();
        Files.write(settings.getBackupFile().toPath(), "{\"startURL\":\"https://backup.example/\"}".getBytes(StandardCharsets.UTF_8));
        writeSettings("{\"startURL\":");
        settings.readConfig();
        // Unparseable settings give way to the backup file's content.
        assertEquals("https://backup.example/", settings.getTopLevel("startURL"));

        writeSettings("{}");
        // A file without meta is expected to load without throwing.
        settings.load();
    }
}
