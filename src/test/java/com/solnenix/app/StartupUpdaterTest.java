/*
 * Tests StartupUpdater against UpdateOrigins, which serves the temporary folder laid out by put()
 * as host/path. Each test publishes a native-releases.json manifest and APK bodies under ORIGIN or
 * MIRROR and launches MainActivity, whose onCreate starts the check. It then waits on the main
 * looper for the panel's message, Reintentar or the opened flag. Named pipes hold a response open,
 * so a test can look at the panel while a check or download is still running. What Android would
 * parse from a downloaded APK, and the signers of the installed app, are set through the package
 * manager shadow. launch() and error() are also used by BackgroundWorkServiceTest to get past the
 * startup check.
 */
package com.solnenix.app;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.UpdateOrigins;

@RunWith(RobolectricTestRunner.class)
public class StartupUpdaterTest {
    /**
     * The two hosts the updater reads from; which one wins depends on the published versions, and
     * on a tie ORIGIN wins.
     */
    static final String ORIGIN = "updates.example";
    static final String MIRROR = "updates-mirror.example";
    /**
     * Added to every error shown on the panel, but not to the messages thrown by connect(),
     * readLimited() or verifyPackage().
     */
    static final String KEPT = " Se conserva la versión instalada.";
    /**
     * Main-screen status expected when a check finds nothing newer to install.
     */
    static final String UP_TO_DATE = "Versión 1 · Android actualizado según la publicación disponible.";

    /**
     * A fresh folder for each test, so files published by one test never reach another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    UpdateOrigins origins;

    @Before public void serve() throws Exception { origins = new UpdateOrigins(folder.getRoot()); }

    @After public void stop() { origins.close(); }

    /** Idles the main looper, where the update thread posts its steps, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 rounds with a 10 ms sleep, roughly 20 seconds before it fails. Idling before
        // each test of the condition runs the steps already posted, so a condition met by a post
        // is seen without sleeping.
        for (int wait = 0; wait < 2000; wait++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Creates missing directories and replaces any file already there, so a test can change what
     * is served between two checks.
     */
    File put(String host, String path, byte[] body) throws Exception {
        File file = new File(folder.getRoot(), host + "/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return file;
    }

    /** A named pipe: the stub server sends what the test writes into it, when it writes it. */
    File pipe(String host, String path) throws Exception {
        // put() creates the parent directories; the empty file is then deleted so that mkfifo can
        // make the pipe at that path. This needs the mkfifo command on the host, and a nonzero
        // exit fails the test.
        File file = put(host, path, new byte[0]);
        file.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    static byte[] manifest(long version, byte[] apk, String url) throws Exception {
        // BigInteger drops leading zeros, so %064x pads back to 64 hex digits: a digest starting
        // with byte 0x0a would otherwise print as 63 digits starting with a.
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        // Gives {"android":{"version":"n","size":len,"sha256":hex,"url":url}}; the version is a
        // string and the size is the APK's byte count.
        return new JSONObject().put("android", new JSONObject().put("version", String.valueOf(version))
            .put("size", apk.length).put("sha256", sha256).put("url", url)).toString().getBytes(UTF_8);
    }

    void publish(String host, long version, byte[] apk, String url) throws Exception {
        put(host, "native-releases.json", manifest(version, apk, url));
    }

    static MainActivity launch() {
        // setup() runs the activity through create, start, resume and visible; the startup check
        // is already running when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String message(StartupUpdater updater) { return updater.message.getText().toString(); }

    /** Taps Reintentar if asked, then waits for the check to end on the panel's error. */
    static String error(StartupUpdater updater, boolean retry) throws InterruptedException {
        // Reintentar shows only once a check has failed, so waiting for it waits for the check to
        // end, whatever the message.
        if (retry) updater.retry.performClick();
        await(() -> updater.retry.getVisibility() == View.VISIBLE);
        return message(updater);
    }

    static SigningInfo signers(String... certificates) {
        SigningInfo info = new SigningInfo();
        Signature[] signatures = new Signature[certificates.length];
        // Each string's UTF-8 bytes become one certificate, in the order given and with duplicates
        // kept; verifyPackageMatchesPackageVersionAndSigners relies on both.
        for (int i = 0; i < certificates.length; i++) signatures[i] = new Signature(certificates[i].getBytes(UTF_8));
        shadowOf(info).setSignatures(signatures);
        return info;
    }

    /** What Android's archive parser would read from the APK at path. */
    static void archive(String path, String packageName, int version, SigningInfo signingInfo) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = version;
        info.signingInfo = signingInfo;
        // Bound to that exact path, so the updater's download has to land there for the parsed
        // details to apply.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(path, info);
    }

    @Test public void startShowsPanelThenOpensUpToDate() throws Exception {
        // Mirror and origin both publish version 1, so nothing is newer and the app should open
        // without installing.
        publish(MIRROR, 1, new byte[] { 1 }, "/downloads/Planora-1.apk");
        File first = pipe(ORIGIN, "native-releases.json");
        MainActivity activity = launch();
        StartupUpdater updater = activity.updater;
        // The check starts the update-start service task before anything else is sent.
        assertEquals("update-start", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Comprobando actualizaciones antes del inicio de sesión…", message(updater));
        assertEquals(View.GONE, updater.retry.getVisibility());
        Files.write(first.toPath(), manifest(1, new byte[] { 2 }, "/downloads/Planora-1.apk"));
        await(() -> updater.opened);
        // Opening removes the panel from the root.
        assertNull(updater.panel.getParent());
        assertEquals(UP_TO_DATE, activity.status.getText().toString());
    }

    @Test public void failedCheckKeepsVersionAndCheckRunsAgainFromOpenApp() throws Exception {
        // The manifest has no size, so the check fails with org.json's message for the missing
        // key, followed by KEPT.
        put(MIRROR, "native-releases.json", "{\"android\": {\"version\": \"2\"}}".getBytes(UTF_8));
        MainActivity activity = launch();
        StartupUpdater updater = activity.updater;
        assertEquals("No value for size" + KEPT, error(updater, false));
        assertEquals(View.VISIBLE, updater.proceed.getVisibility());
        // Reintentar checks again: the mirror now redirects to itself without end.
        new File(folder.getRoot(), MIRROR + "/native-releases.json").delete();
        // The test's own comment above says this .location file makes the mirror's manifest
        // redirect to itself, so the redirect limit ends the retry.
        put(MIRROR, "native-releases.json.location", "/native-releases.json".getBytes(UTF_8));
        assertEquals("Demasiadas redirecciones al actualizar." + KEPT, error(updater, true));
        updater.proceed.performClick();
        assertNull(updater.panel.getParent());
        // Continuar carries the last error over to the main screen's status.
        assertEquals("Demasiadas redirecciones al actualizar." + KEPT, activity.status.getText().toString());
        // The open app's own check brings the panel back and shows its outcome on return.
        publish(ORIGIN, 1, new byte[] { 1 }, "/downloads/Planora-1.apk");
        ((ViewGroup) activity.status.getParent()).getChildAt(3).performClick();
        // A check from the open app adds the panel back at once, before any answer arrives.
        assertSame(updater.root, updater.panel.getParent());
        await(() -> updater.panel.getParent() == null);
        assertEquals(UP_TO_DATE, activity.status.getText().toString());
    }

    @Test public void connectionRules() throws Exception {
        // Plain http, a non-default port and a host that only begins with the allowed name are all
        // rejected.
        assertFalse(StartupUpdater.allowed(new URL("http://updates.example/a")));
        assertFalse(StartupUpdater.allowed(new URL("https://updates.example:8443/a")));
        assertFalse(StartupUpdater.allowed(new URL("https://updates.example.org/a")));
        // Five redirects, one across to the mirror, reach the file; a sixth is one too many.
        put(MIRROR, "hop6", "ok".getBytes(UTF_8));
        put(ORIGIN, "hop5.location", "https://updates-mirror.example/hop6".getBytes(UTF_8));
        // hop0 to hop4 redirect by relative path to the next hop, and hop5 redirects by absolute
        // URL to the mirror's hop6. From hop1 that is five redirects and succeeds; from hop0 it is
        // six and fails.
        for (int hop = 0; hop < 5; hop++) put(ORIGIN, "hop" + hop + ".location", ("hop" + (hop + 1)).getBytes(UTF_8));
        assertEquals(new URL("https://updates-mirror.example/hop6"), StartupUpdater.connect(new URL("https://updates.example/hop1"), 1000).getURL());
        assertEquals("Demasiadas redirecciones al actualizar.",
            assertThrows(Exception.class, () -> StartupUpdater.connect(new URL("https://updates.example/hop0"), 1000)).getMessage());
        // The redirect target is not one of the allowed hosts, so the connection is refused before
        // it is followed.
        put(ORIGIN, "away.location", "https://localhost/hop6".getBytes(UTF_8));
        assertEquals("Servidor de actualización no permitido.",
            assertThrows(Exception.class, () -> StartupUpdater.connect(new URL("https://updates.example/away"), 1000)).getMessage());
        assertEquals("Servidor de actualización: HTTP 404.",
            assertThrows(Exception.class, () -> StartupUpdater.connect(new URL("https://updates.example/none"), 1000)).getMessage());
        // Exactly the limit, 65536 bytes, is accepted; one byte more is rejected.
        assertEquals(65536, StartupUpdater.readLimited(new ByteArrayInputStream(new byte[65536]), 65536).length);
        assertEquals("Respuesta demasiado grande.",
            assertThrows(Exception.class, () -> StartupUpdater.readLimited(new ByteArrayInputStream(new byte[65537]), 65536)).getMessage());
    }

    @Test public void newerVersionIsDownloadedVerifiedAndInstalled() throws Exception {
        byte[] apk = "the APK of version 3".getBytes(UTF_8);
        // The mirror publishes the higher version, 3, so its manifest and its APK are the ones
        // used.
        publish(ORIGIN, 2, new byte[] { 2 }, "/downloads/Planora-2.apk");
        publish(MIRROR, 3, apk, "/downloads/Planora-3.apk");
        File body = pipe(MIRROR, "downloads/Planora-3.apk");
        File downloaded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/Planora-3.apk");
        archive(downloaded.getAbsolutePath(), "com.solnenix.app", 3, signers("Planora"));
        // The installed app gets the same single signer as the archive, so signer verification
        // passes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.solnenix.app").signingInfo = signers("Planora");
        MainActivity activity = launch();
        StartupUpdater updater = activity.updater;
        ShadowActivity screen = shadowOf(activity);
        // The download's progress shows step by step; then, without permission to install,
        // Android's settings screen opens, and the user comes back having refused.
        Files.write(body.toPath(), apk);
        // Waits for the updater's thread to end, so that all of its posted steps are queued before
        // the loop below.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("Planora-update")) thread.join();
        Set<String> shown = new HashSet<>();
        // Runs the queued steps one at a time and records each message, so a progress text that is
        // soon replaced is still caught. It stops once the settings screen is started for a
        // result.
        while (screen.peekNextStartedActivityForResult() == null) {
            shadowOf(getMainLooper()).runOneTask();
            shown.add(message(updater));
        }
        assertTrue(shown.contains("Descargando actualización: 100 %"));
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        // 73 is the request code that MainActivity.onActivityResult passes on to
        // updater.permissionReturned().
        assertEquals(73, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.solnenix.app", settings.intent.getDataString());
        // Installs are still not allowed when the user returns, so the updater is expected to give
        // up and keep the installed version.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Android no ha autorizado la instalación." + KEPT, message(updater));
        // Reintentar, and this time the user allows it: the session is written and committed.
        updater.retry.performClick();
        // The retry downloads again, and the pipe needs the body written a second time.
        Files.write(body.toPath(), apk);
        await(() -> screen.peekNextStartedActivityForResult() != null);
        // Granted before the result is delivered, so permissionReturned() finds installs allowed
        // and goes on to write the session.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Holds the id of the created session and the id of the session that finished with
        // success; -1 means not yet.
        int[] session = { -1, -1 };
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { session[0] = id; }
            @Override public void onFinished(int id, boolean success) { if (success) session[1] = id; }
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
        });
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Under Robolectric a committed session finishes at once.
        await(() -> session[1] >= 0);
        assertEquals(session[0], session[1]);
        assertEquals("Actualización verificada. Confirma la instalación en Android.", message(updater));
        Intent callback = new Intent(activity, UpdateReceiver.class).setAction("com.solnenix.UPDATE_RESULT");
        // FLAG_NO_CREATE only looks up the broadcast the updater registered for this session id;
        // it does not make a new one.
        PendingIntent result = PendingIntent.getBroadcast(activity, session[0], callback, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Android asks the user to confirm, then reports a failure.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // For pending user action, UpdateReceiver starts Android's confirmation intent. It adds
        // FLAG_ACTIVITY_NEW_TASK because it starts the intent from a receiver context.
        result.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A failure clears installing and shows the status message, so Reintentar works again
        // below.
        result.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_CONFLICTING_PROVIDER"));
        shadowOf(getMainLooper()).idle();
        assertEquals("No se ha podido instalar la actualización: INSTALL_FAILED_CONFLICTING_PROVIDER" + KEPT, message(updater));
        // Reintentar works again.
        publish(MIRROR, 1, new byte[] { 1 }, "/downloads/Planora-1.apk");
        publish(ORIGIN, 1, new byte[] { 1 }, "/downloads/Planora-1.apk");
        updater.retry.performClick();
        await(() -> updater.opened);
        assertEquals(UP_TO_DATE, activity.status.getText().toString());
    }

    @Test public void badDownloadsAreRejected() throws Exception {
        byte[] apk = "the APK of version 2".getBytes(UTF_8);
        String unverified = "La descarga no se ha verificado. Reintenta." + KEPT;
        publish(ORIGIN, 2, apk, "/downloads/Planora-2.apk");
        // Same length as the published APK but different bytes, so only the hash can reject it;
        // the download must not be left in the updates folder.
        put(ORIGIN, "downloads/Planora-2.apk", "the APK of version 9".getBytes(UTF_8));
        MainActivity activity = launch();
        StartupUpdater updater = activity.updater;
        File updates = new File(activity.getCacheDir(), "updates");
        assertEquals(unverified, error(updater, false));
        assertEquals(0, updates.list().length);
        // One byte short is also reported as unverified.
        put(ORIGIN, "downloads/Planora-2.apk", "the APK of versio".getBytes(UTF_8));
        assertEquals(unverified, error(updater, true));
        assertEquals(0, updates.list().length);
        // One byte too long is rejected as larger than the published size.
        put(ORIGIN, "downloads/Planora-2.apk", "the APK of version 22".getBytes(UTF_8));
        assertEquals("La descarga supera el tamaño esperado." + KEPT, error(updater, true));
        publish(ORIGIN, 2, apk, "https://updates-mirror.example/downloads/Planora-2.apk");
        assertEquals("Descarga no válida." + KEPT, error(updater, true));
        publish(ORIGIN, 2, apk, "/Planora-2.apk");
        assertEquals("Descarga no válida." + KEPT, error(updater, true));
        // On a tie the first origin wins; its APK then has to be this app at that version.
        put(ORIGIN, "downloads/Planora-2.apk", apk);
        publish(ORIGIN, 2, apk, "/downloads/Planora-2.apk");
        publish(MIRROR, 2, new byte[] { 2 }, "/downloads/Planora-2.apk");
        assertEquals("La actualización no corresponde a esta aplicación." + KEPT, error(updater, true));
    }

    @Test public void verifyPackageMatchesPackageVersionAndSigners() throws Exception {
        StartupUpdater updater = launch().updater;
        // Waits for the startup check to fail first, so that no update thread runs while
        // verifyPackage is called here.
        error(updater, false);
        File apk = folder.newFile("Planora-2.apk");
        String path = apk.getAbsolutePath();
        shadowOf(updater.activity.getPackageManager()).getInternalMutablePackageInfo("com.solnenix.app").signingInfo = signers("a", "b");
        // The same two signers in the other order pass, so order does not matter.
        archive(path, "com.solnenix.app", 2, signers("b", "a"));
        updater.verifyPackage(apk, 2);
        // In order: another package, a different version, one signer swapped, and a duplicate
        // signer, each with the message expected.
        String[][] rejected = { { "com.other.app", "2", "a,b", "La actualización no corresponde a esta aplicación." },
            { "com.solnenix.app", "3", "a,b", "La actualización no corresponde a esta aplicación." },
            { "com.solnenix.app", "2", "a,c", "La firma no coincide con Planora instalado." },
            { "com.solnenix.app", "2", "a,a,b", "Firma de actualización no válida." } };
        for (String[] archive : rejected) {
            archive(path, archive[0], Integer.parseInt(archive[1]), signers(archive[2].split(",")));
            assertEquals(archive[3], assertThrows(Exception.class, () -> updater.verifyPackage(apk, 2)).getMessage());
        }
    }

    @Test public void detenerStopsRunningDownload() throws Exception {
        // A 200,000-byte APK with only half written at first, so the download is still running
        // when the stop arrives.
        publish(ORIGIN, 2, new byte[200_000], "/downloads/Planora-2.apk");
        File download = pipe(ORIGIN, "downloads/Planora-2.apk");
        MainActivity activity = launch();
        StartupUpdater updater = activity.updater;
        try (OutputStream body = new FileOutputStream(download)) {
            body.write(new byte[100_000]);
            body.flush();
            await(() -> message(updater).startsWith("Descargando actualización: "));
            // A separate service instance receives stop; the test expects it to reach the updater
            // through MainActivity's backgroundStopped().
            Robolectric.buildService(BackgroundWorkService.class, new Intent(activity, BackgroundWorkService.class).setAction("stop"))
                .create().startCommand(0, 1);
            // More bytes arrive after the stop, and the download must still end as stopped by the
            // user instead of going on.
            body.write(new byte[1000]);
        }
        assertEquals("Actualización detenida por el usuario." + KEPT, error(updater, false));
    }
}
