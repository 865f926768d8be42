/*
 * Sets up a Robolectric device for the scan SDK before each test and clears its process-wide state
 * after. before() resets the SDK's static singletons by reflection, registers the two services'
 * binders so bindService connects to them in process, mounts external storage with read and write
 * granted, and stamps the last scanner query time. apk() builds real APKs by running aapt on a
 * generated manifest, and standardDevice() and install() place them in the shadow package manager
 * and on storage. await() pumps the main looper until a condition holds or 20 seconds pass, and
 * the static helpers check results by package name or path.
 */
package com.lantavia.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.bd.android.shared.SdkFeatures;
import com.bd.android.shared.SharedCore;
import com.lantavia.scanner.server.BDFalxService;
import com.lantavia.scanner.server.BDScanService;
import com.lantavia.scanner.upload.UploadDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A device for the scan SDK under Robolectric: its singletons reset, both scan services bound in
 * process, storage mounted and granted, APKs built by aapt from a text manifest.
 */
public class ScanSdkRule extends ExternalResource {

    /**
     * Passed to aapt with -I so the android: attributes in the generated manifests compile against
     * the framework resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * Set in before() to the test's Robolectric application; used for shadows, preferences and
     * service binding.
     */
    public Application app;
    /**
     * External storage directory, read only after the state is set to mounted and created by
     * before() so tests can write under it.
     */
    public File storage;

    @Override
    protected void before() {
        // Resetting before as well as after means a test starts clean even if state was set by
        // code that ran without this rule.
        reset();
        app = RuntimeEnvironment.getApplication();
        // Each service goes through Robolectric's create lifecycle, then its onBind binder is
        // registered so a bindService intent for that class connects to it directly.
        bind(BDFalxService.class, Robolectric.buildService(BDFalxService.class).create().get());
        bind(BDScanService.class, Robolectric.buildService(BDScanService.class).create().get());
        // The state is set before the directory is read, so the SDK sees storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // Granted on the shadow application so permission checks for external storage succeed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // no scanner-choice query to the cloud during tests
        app.getSharedPreferences("SCAN_SDK_SETTINGS", 0).edit()
                .putLong("LAST_QUERY_SCANNER_TO_USE", System.currentTimeMillis()).commit();
    }

    @Override
    protected void after() {
        // Clears the singletons again so the next test's application does not inherit objects
        // bound to this test's context.
        reset();
    }

    /** The SDK's process-wide state, bound to one test's application, starts over. */
    private static void reset() {
        // Fields are set by name, so renaming any of them in the SDK makes this reflection throw
        // during setup.
        ReflectionHelpers.setStaticField(Scanner.class, "instance", null);
        ReflectionHelpers.setStaticField(ScanSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(ScanReceiver.class, "registered", false);
        ReflectionHelpers.setStaticField(ScannerHelper.class, "mFalxVersion", null);
        ReflectionHelpers.setStaticField(UploadDatabase.class, "instance", null);
        // SharedCore keeps its instance, but its stored context is cleared so it binds to the next
        // application.
        ReflectionHelpers.setField(SharedCore.getInstance(), "context", null);
        SdkFeatures.getInstance().setSettings(null);
        // These two classes are loaded by name through this class's loader, and their singletons
        // cleared the same way.
        for (String shared : new String[]{"com.bd.android.shared.IdStore", "com.bd.android.shared.cloudcom.BdCloudCommSettings"}) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(ScanSdkRule.class.getClassLoader(), shared), "instance", null);
        }
    }

    /**
     * The shadow application returns the given binder for bindService calls whose intent names
     * this component; onBind receives a null intent here.
     */
    private void bind(Class<?> service, android.app.Service instance) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), instance.onBind(null));
    }

    /** An APK whose binary manifest aapt compiles from the given elements. */
    public static File apk(File dir, String pkg, String elements) throws Exception {
        // Each call writes its manifest into a fresh temporary directory, so repeated builds never
        // share a manifest file.
        File work = Files.createTempDirectory("apk").toFile();
        File manifest = new File(work, "AndroidManifest.xml");
        // Every manifest gets versionCode 3 and versionName 1.2; elements goes verbatim between
        // the manifest tags, so it must be well-formed XML for aapt to accept it.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"3\" android:versionName=\"1.2\">"
                + elements + "</manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, pkg + ".apk");
        // -f overwrites an existing APK of the same package name in dir; stderr is merged into
        // stdout so a single read drains all of aapt's output.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK,
                "-F", apk.getPath()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so aapt cannot stall on a pipe nobody reads.
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The captured aapt output is the assertion message, so a failed build shows aapt's
        // complaint.
        assertEquals(output, 0, aapt.waitFor());
        return apk;
    }

    /** Two user apps, com.fakebank.sample (listed by the engine) and com.example.notes; returns the APK on storage. */
    public File standardDevice() throws Exception {
        // The installed apps' APKs live in a temporary directory outside storage; scans reach them
        // through each package's sourceDir.
        File apps = Files.createTempDirectory("apps").toFile();
        // Only com.fakebank.sample gets an activity and the INTERNET permission in its manifest;
        // install() receives no permissions here, so requestedPermissions on its PackageInfo is an
        // empty array.
        install("com.fakebank.sample", apk(apps, "com.fakebank.sample",
                "<uses-permission android:name=\"android.permission.INTERNET\"/><application><activity android:name=\".Main\"/></application>"));
        install("com.example.notes", apk(apps, "com.example.notes", "<application/>"));
        File download = new File(storage, "Download");
        download.mkdirs();
        // This APK is built under Download and never installed; tests look up its result by this
        // path or its canonical path.
        return apk(download, "org.example.reader", "<application/>");
    }

    /** Installs a user app whose code is the given APK, holding the given permissions. */
    public void install(String pkg, File apk, String... permissions) {
        // Only package name, requested permissions and sourceDir are filled in; code reading the
        // APK finds it through sourceDir.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the listener has its results. */
    ArrayList<ScanResultItem> await(Listener listener) throws InterruptedException {
        // results stays null until ResponseScanFinished, so this waits for the finish callback and
        // not for progress.
        await(() -> listener.results != null);
        return listener.results;
    }

    /** Runs the main looper (and the scans' threads) until done holds. */
    public void await(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper and then sleeps 5 ms, giving background scan threads
        // time to post to the main looper before the next idle.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so one that became true on the last
        // round passes and a timeout fails with this message.
        assertTrue("not done in time", done.getAsBoolean());
    }

    /**
     * Matches packageName, which holds a package for app items and a path for file items; when
     * absent, the AssertionError lists every result.
     */
    static ScanResultItem find(ArrayList<ScanResultItem> results, String name) {
        for (ScanResultItem item : results) {
            if (name.equals(item.packageName)) return item;
        }
        throw new AssertionError(name + " not in " + results);
    }

    /** The standard device's verdicts: the engine's listed app is the one threat, the other app and the storage file clean. */
    static void assertOnlyTheListedThreat(ArrayList<ScanResultItem> results, File onStorage) throws Exception {
        ScanResultItem bad = find(results, "com.fakebank.sample");
        // The listed app must report result 1 together with the engine's threat name.
        assertEquals(1, bad.result);
        assertEquals("Android.Trojan.FakeBank.A", bad.threatName);
        assertEquals(0, find(results, "com.example.notes").result);
        // Storage items are keyed by canonical path, so the file is looked up the same way.
        assertEquals(0, find(results, onStorage.getCanonicalPath()).result);
        // Counting positive results catches any extra threat beyond the three items checked above.
        int threats = 0;
        for (ScanResultItem item : results) {
            if (item.result > 0) threats++;
        }
        assertEquals(1, threats);
    }

    /**
     * Records the finished result list and the number of in-progress callbacks; onProgress is
     * ignored.
     */
    static class Listener implements ScanResponseListener {
        ArrayList<ScanResultItem> results;
        int progressCalls;

        @Override
        public void ResponseScanInProgress(int status, String namePackage, int percent) {
            // Counted so a test can check that progress was reported at least once.
            progressCalls++;
        }

        @Override
        public void onProgress(int done, int total) {
        }

        @Override
        public void ResponseScanFinished(ArrayList<ScanResultItem> items) {
            // Setting this non-null is what ends await(listener).
            results = items;
        }
    }
}
