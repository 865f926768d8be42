/*
 * Checks the binary XML reader and the APK report builders against a manifest that aapt compiles
 * once per test class. buildApk() produces an APK holding one component of each kind, a platform
 * and a custom permission, and application name and process attributes, and keeps its raw binary
 * manifest bytes. The tests walk those bytes event by event with BinaryXmlParser, compare
 * JsonReportFactory and ApkManifestParser output with fixed JSON, and feed truncated or unzipped
 * manifests to show that damage raises an IOException other than EOFException, gives no report,
 * and leaves fromPackageInfo to build one.
 */
package com.lantavia.scanner.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.lantavia.scanner.ScanSdkRule;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import binaryxml.reader.BinaryXmlParser;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BinaryXmlParser and ApkManifestParser (through JsonReportFactory) on manifests aapt compiles. */
@RunWith(RobolectricTestRunner.class)
public class ManifestParsingTest {

    /**
     * Built once in buildApk and shared by the tests of this class.
     */
    private static File apk;
    /**
     * Raw compiled manifest bytes taken from the APK's zip entry.
     */
    private static byte[] manifest;

    @BeforeClass
    public static void buildApk() throws Exception {
        // Component names come in four forms: dot-relative, fully qualified inside the package,
        // bare, and in another package; the report test expects .Main, .Sync, .Boot and
        // org.other.Data for them.
        apk = ScanSdkRule.apk(Files.createTempDirectory("parse").toFile(), "org.example.full",
                "<uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"28\"/>"
                + "<uses-permission android:name=\"android.permission.CAMERA\"/>"
                + "<uses-permission android:name=\"org.example.CUSTOM\"/>"
                + "<application android:label=\"Full\" android:name=\".App\" android:process=\":bg\">"
                + "<activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/></intent-filter></activity>"
                + "<activity-alias android:name=\".Alias\" android:targetActivity=\".Main\"/>"
                + "<service android:name=\"org.example.full.Sync\"/>"
                + "<receiver android:name=\"Boot\"/>"
                + "<provider android:name=\"org.other.Data\" android:authorities=\"org.example.full.data\"/>"
                + "</application>");
        // Zip and stream are both closed once the manifest entry's bytes are read.
        try (ZipFile zip = new ZipFile(apk); InputStream in = zip.getInputStream(zip.getEntry("AndroidManifest.xml"))) {
            manifest = in.readAllBytes();
        }
    }

    @Test
    public void binaryXmlGivesTagsDepthsNamespacesAndTypedValues() throws Exception {
        BinaryXmlParser parser = new BinaryXmlParser();
        parser.open(new java.io.ByteArrayInputStream(manifest));
        List<String> starts = new ArrayList<>();
        int event;
        // An event of 1 ends the loop and 3 is skipped; every other event must be 2, whose depth
        // and name are recorded, e.g. 1manifest at the root and 5action inside the intent-filter.
        while ((event = parser.next()) != 1) {
            if (event == 3) continue;
            assertEquals(2, event);
            starts.add(parser.getDepth() + parser.getName());
            if (parser.getName().equals("manifest")) {
                // Counts by depth: 0 at depth 0 and 1 at depth 1, the android namespace declared
                // on the manifest element.
                assertEquals(0, parser.getNamespaceCount(0));
                assertEquals(1, parser.getNamespaceCount(1));
                assertEquals("android", parser.getNamespacePrefix(0));
                assertEquals("http://schemas.android.com/apk/res/android", parser.getNamespaceUri(0));
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String name = parser.getAttributeName(i);
                    // versionCode carries the android prefix and value type 16 with data 3, the
                    // code apk() writes; package has no prefix and a type-3 string value.
                    if (name.equals("versionCode")) {
                        assertEquals("android", parser.getAttributePrefix(i));
                        assertEquals(16, parser.getAttributeValueType(i));
                        assertEquals(3, parser.getAttributeValueData(i));
                    } else if (name.equals("package")) {
                        assertNull(parser.getAttributePrefix(i));
                        assertEquals(3, parser.getAttributeValueType(i));
                        assertEquals("org.example.full", parser.getAttributeValue(i));
                    }
                }
            }
        }
        // Start tags only, in document order, with the depth in front of each name.
        assertEquals(Arrays.asList("1manifest", "2uses-sdk", "2uses-permission", "2uses-permission", "2application",
                "3activity", "4intent-filter", "5action", "3activity-alias", "3service", "3receiver", "3provider"), starts);
        // After the end event another next() must throw EOFException instead of returning the end
        // again.
        try {
            parser.next();
            fail("read past the end");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void apkReportListsComponentsAndPlatformPermissions() throws Exception {
        // With false as the third argument the l field is 1, with true it is 0, as the next
        // assertion checks; 0123 reappears as h.m.
        JSONObject report = JsonReportFactory.fromApkFile(apk.getPath(), "0123", false);
        // uses-sdk, the intent filter, the alias and the application attributes are absent from
        // this report, and only CAMERA, without its android.permission. prefix, is listed, not
        // org.example.CUSTOM.
        assertEquals(new JSONObject("{\"m\":{\"c\":3,\"n\":\"1.2\",\"p\":\"org.example.full\","
                + "\"a\":{\"a\":[\".Main\"],\"p\":[\"org.other.Data\"],\"r\":[\".Boot\"],\"s\":[\".Sync\"]},"
                + "\"u\":[\"CAMERA\"]},\"h\":{\"m\":\"0123\"},\"l\":1}").toString(), report.toString());
        assertEquals(0, JsonReportFactory.fromApkFile(apk.getPath(), "0123", true).getInt("l"));
    }

    /** The extended model keeps the application's name and process, whichever attribute comes last. */
    @Test
    public void extendedModelKeepsTheApplicationNameAndProcess() throws Exception {
        // process comes back as an array holding the raw :bg value, not prefixed with the package
        // name.
        JSONObject app = ApkManifestParser.parseManifest(apk.getPath(), new java.io.ByteArrayInputStream(manifest), "0123", true, false)
                .getJSONObject("m").getJSONObject("a");
        assertEquals(".App", app.getString("name"));
        assertEquals("[\":bg\"]", app.getJSONArray("process").toString());
    }

    /** A damaged manifest is an error, not an end, so the caller falls back to the PackageInfo. */
    @Test
    public void damagedManifestGivesNoReportAndThePackageInfoStandsIn() throws Exception {
        // A real zip whose manifest entry holds only the first half of the bytes.
        File broken = File.createTempFile("broken", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(Arrays.copyOf(manifest, manifest.length / 2));
        }
        BinaryXmlParser parser = new BinaryXmlParser();
        // The same half is parsed directly: reaching the end event or an EOFException fails the
        // test, so only some other IOException passes; EOFException is caught first because it is
        // a subclass.
        parser.open(new java.io.ByteArrayInputStream(Arrays.copyOf(manifest, manifest.length / 2)));
        try {
            while (parser.next() != 1) {
            }
            fail("a truncated file ended normally");
        } catch (EOFException e) {
            fail("a truncated file ended normally");
        } catch (IOException expected) {
        }
        // Both a truncated manifest inside a zip and a file that is not a zip give null.
        assertNull(JsonReportFactory.fromApkFile(broken.getPath(), "0123", true));
        assertNull(JsonReportFactory.fromApkFile(manifestOnlyPath(), "0123", true));

        // The fallback report: one activity named in full becomes .Main, absent component kinds
        // appear as empty arrays, and l is 0.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.full";
        info.versionCode = 3;
        info.versionName = "1.2";
        ActivityInfo main = new ActivityInfo();
        main.name = "org.example.full.Main";
        info.activities = new ActivityInfo[]{main};
        info.requestedPermissions = new String[]{"android.permission.CAMERA"};
        assertEquals(new JSONObject("{\"m\":{\"c\":3,\"n\":\"1.2\",\"p\":\"org.example.full\","
                + "\"a\":{\"a\":[\".Main\"],\"p\":[],\"r\":[],\"s\":[]},\"u\":[\"CAMERA\"]},\"h\":{\"m\":\"0123\"},\"l\":0}").toString(),
                JsonReportFactory.fromPackageInfo(info, "0123").toString());
    }

    /**
     * Writes the raw manifest bytes straight to a .apk file, with no zip around them.
     */
    private static String manifestOnlyPath() throws IOException {
        File notZip = File.createTempFile("plain", ".apk");
        Files.write(notZip.toPath(), manifest);
        return notZip.getPath();
    }
}
