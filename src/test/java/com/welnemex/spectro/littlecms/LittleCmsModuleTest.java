/*
 * Checks the LittleCms module's ICC profile handling through ReactHost. It covers copying the
 * bundled profiles into files/icc_profiles, listing them, reading the rendering intents a profile
 * supports, and converting Lab to CMYK. It also covers the codes those calls reject with. lab2cmyk
 * builds a conversion call from a profile file name, an intent name and a Lab JSON object. code
 * pulls the code out of a rejection.
 */
package com.welnemex.spectro.littlecms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class LittleCmsModuleTest {
    private ReactHost host;
    private String dir;

    @Before
    public void setUp() {
        host = new ReactHost(new PrintStream(OutputStream.nullOutputStream()));
        // The absolute path serves both to find the copied files and to match the paths
        // iccProfiles lists.
        dir = new File(host.context.getFilesDir(), "icc_profiles").getAbsolutePath();
    }

    @Test
    public void transferProfilesFromAssetsCopiesTheProfiles() {
        assertTrue(host.call("LittleCms.transferProfilesFromAssets").has("resolve"));
        assertTrue(new File(dir, "default_cmyk.icc").length() > 0);
        assertTrue(new File(dir, "ps_cmyk.icc").length() > 0);
    }

    @Test
    public void iccProfilesListsThePaths() {
        // transferProfilesFromAssets is not called first in this test, yet both profiles are
        // listed.
        JsonArray paths = host.call("LittleCms.iccProfiles").getAsJsonArray("resolve");
        assertEquals(2, paths.size());
        assertTrue(paths.toString().contains(dir + "/default_cmyk.icc"));
    }

    @Test
    public void availableIntentsForReadsTheProfile() {
        // The default profile reports all four intents in this order, the other only perceptual.
        assertEquals("[\"PERCEPTUAL\",\"RELATIVE\",\"SATURATION\",\"ABSOLUTE\"]",
                host.call("LittleCms.availableIntentsFor [\"${filesDir}/icc_profiles/default_cmyk.icc\"]").get("resolve").toString());
        assertEquals("[\"PERCEPTUAL\"]",
                host.call("LittleCms.availableIntentsFor [\"${filesDir}/icc_profiles/ps_cmyk.icc\"]").get("resolve").toString());
    }

    @Test
    public void lab2cmykForConvertsAD50Lab() {
        JsonObject cmyk = lab2cmyk("default_cmyk.icc", "PERCEPTUAL", "{\"L\": 50, \"a\": 0, \"b\": 0}").getAsJsonObject("resolve");
        // The results are CMYK percentages, checked to 0.01.
        assertEquals(55.74, cmyk.get("c").getAsDouble(), 0.01);
        assertEquals(48.34, cmyk.get("m").getAsDouble(), 0.01);
        assertEquals(47.90, cmyk.get("y").getAsDouble(), 0.01);
        assertEquals(14.19, cmyk.get("k").getAsDouble(), 0.01);
        // The d50 keys win over L, a, b.
        assertEquals(cmyk, lab2cmyk("default_cmyk.icc", "PERCEPTUAL",
                "{\"d50L\": 50, \"d50a\": 0, \"d50b\": 0, \"L\": 90, \"a\": 20, \"b\": 20, \"illuminant\": \"D50\", \"observer\": \"TWO_DEGREE\"}").get("resolve"));
    }

    @Test
    public void lab2cmykForRejectsWhatItCannotConvert() {
        // The inputs here map to codes as follows. An intent the profile does not list gives
        // 10009. Plain L and a mixed with d50b and no b gives 10010. A plain Lab marked D65 gives
        // 10011. An unknown intent name gives EUNSPECIFIED.
        assertEquals("10009", code(lab2cmyk("ps_cmyk.icc", "RELATIVE", "{\"L\": 50, \"a\": 0, \"b\": 0}")));
        assertEquals("10010", code(lab2cmyk("default_cmyk.icc", "PERCEPTUAL", "{\"L\": 50, \"a\": 0, \"d50b\": 0}")));
        assertEquals("10011", code(lab2cmyk("default_cmyk.icc", "PERCEPTUAL", "{\"L\": 50, \"a\": 0, \"b\": 0, \"illuminant\": \"D65\"}")));
        assertEquals("EUNSPECIFIED", code(lab2cmyk("default_cmyk.icc", "VIVID", "{\"L\": 50, \"a\": 0, \"b\": 0}")));
        // A path with no profile behind it.
        assertEquals("EUNSPECIFIED", code(lab2cmyk("none.icc", "PERCEPTUAL", "{\"L\": 50, \"a\": 0, \"b\": 0}")));
        assertEquals("EUNSPECIFIED", code(host.call("LittleCms.availableIntentsFor [\"${filesDir}/icc_profiles/none.icc\"]")));
    }

    private JsonObject lab2cmyk(String profile, String intent, String lab) {
        // The profile is addressed by a ${filesDir} path, and the Lab object is spliced into the
        // argument array as raw JSON.
        return host.call("LittleCms.lab2cmykFor [\"${filesDir}/icc_profiles/" + profile + "\", \"" + intent + "\", " + lab + "]");
    }

    private static String code(JsonObject outcome) {
        return outcome.getAsJsonObject("reject").get("code").getAsString();
    }
}
