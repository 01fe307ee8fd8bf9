/*
 * Runs an update gate before the app opens. A full-screen panel covers the root layout, and
 * check() fetches release metadata from every allowed origin on a worker thread and keeps the
 * highest valid version. If that version is newer, check() downloads the package while hashing it.
 * Once size, SHA-256, package name, version code and signer digests all match, install() streams
 * the file into a PackageInstaller session whose result goes to UpdateReceiver. The checking,
 * installing and cancelled flags are shared between the UI thread and the worker threads.
 * finishOpen() runs the open callback only on its first call.
 */
package com.solnenix.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * The constructor replaces UpdateReceiver.owner, so the most recently built instance is the one
 * install results reach.
 */
final class StartupUpdater {

    /**
     * Each entry must keep its scheme prefix and have no port or path, because allowed() compares
     * what remains with the URL host; check() tries the entries in this order.
     */
    static final String[] ORIGINS = { "https://updates.example", "https://updates-mirror.example" };
    final MainActivity activity;
    final FrameLayout root;
    final Runnable open;
    final LinearLayout panel;
    final TextView message;
    final ProgressBar progress;
    final Button retry;
    final Button proceed;
    /**
     * Set by the download thread before writing and read later by install() on the UI thread; null
     * until the first download starts.
     */
    File apk;
    /**
     * Guards open so it runs once; later finishOpen() calls only ask the activity to show its
     * update status.
     */
    boolean opened = false;
    /**
     * Set when install() starts a session and cleared on failure here or by UpdateReceiver; while
     * it is set, check() and install() return at once.
     */
    boolean installing = false;
    /**
     * Written by worker threads and read on the UI thread, hence volatile.
     */
    volatile boolean checking = false;
    /**
     * Set by cancel() and polled on every download chunk and again before install.
     */
    volatile boolean cancelled = false;

    /**
     * Builds the panel with a title, a message, a progress bar and two buttons, and adds it over
     * root at full size so it hides the content until finishOpen() removes it. Both buttons start
     * visible; check() hides them and error() shows them again.
     */
    StartupUpdater(MainActivity activity, FrameLayout root, Runnable open) {
        this.activity = activity;
        this.root = root;
        this.open = open;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(40, 40, 40, 40);
        panel.setBackgroundColor(0xFF132F4C);
        TextView title = new TextView(activity);
        title.setText("Planora");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(28);
        panel.addView(title);
        message = new TextView(activity);
        message.setTextColor(0xFFFFFFFF);
        message.setTextSize(17);
        message.setPadding(0, 24, 0, 24);
        panel.addView(message);
        // The horizontal style lets status() show percentages; a negative value from status()
        // switches the bar to indeterminate instead.
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        panel.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 24));
        retry = new Button(activity);
        retry.setText("Reintentar actualización");
        retry.setOnClickListener(v -> check());
        panel.addView(retry);
        proceed = new Button(activity);
        proceed.setText("Continuar con la versión actual");
        proceed.setOnClickListener(v -> finishOpen());
        panel.addView(proceed);
        this.root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Only a weak reference is stored, so the static field does not keep this object and its
        // activity reachable.
        UpdateReceiver.owner = new WeakReference<>(this);
    }

    /**
     * Ends the update phase: clears the background-task mark, removes the panel and drops the
     * keep-screen-on flag that check() added. It is reached from the proceed button and from the
     * up-to-date branch of check().
     */
    void finishOpen() {
        activity.backgroundTask("update", false);
        root.removeView(panel);
        // The first call opens the app; a later call, after check() ran again, only refreshes the
        // shown status.
        if (!opened) {
            opened = true;
            open.run();
        } else {
            activity.showUpdateStatus();
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Callable from any thread because it posts to the UI thread. A negative value makes the bar
     * indeterminate and keeps its last progress; 0 to 100 sets a percentage.
     */
    void status(String text, int value) {
        activity.runOnUiThread(() -> {
            message.setText(text);
            progress.setIndeterminate(value < 0);
            if (value >= 0) progress.setProgress(value);
        });
    }

    /**
     * Clears checking on the calling thread so the retry button can start a new check. The UI work
     * then releases keep-screen-on and shows both buttons with the bar at 0.
     */
    void error(String text) {
        activity.updateStatus = text + " Se conserva la versión instalada.";
        activity.backgroundTask("update", false);
        checking = false;
        activity.runOnUiThread(() -> {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            status(text + " Se conserva la versión instalada.", 0);
            retry.setVisibility(View.VISIBLE);
            proceed.setVisibility(View.VISIBLE);
        });
    }

    static boolean allowed(URL url) {
        // substring(8) strips the "https://" prefix to get the bare host
        for (String origin : ORIGINS)
            if ("https".equals(url.getProtocol()) && url.getPort() == -1 && url.getHost().equals(origin.substring(8))) return true;
        return false;
    }

    /**
     * Follows redirects by hand and re-runs allowed() on every hop, so each target must be an
     * allowed host. It returns only a connection that answered 200, and the caller must disconnect
     * it.
     */
    static HttpURLConnection connect(URL url, int readTimeout) throws Exception {
        int redirects = 0;
        // The post-increment lets the loop run six times: the first request plus five redirects.
        // One more redirect ends the loop with the too-many-redirects error.
        while (redirects++ <= 5) {
            if (!allowed(url)) throw new IOException("Servidor de actualización no permitido.");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Automatic following is off so that every Location passes allowed() before it is
            // fetched.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            int code = connection.getResponseCode();
            if (code == 200) return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // The new URL is resolved against the current one, so relative Location values work.
            // Any other code, or a redirect without Location, fails with the status code in the
            // message.
            if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && location != null) {
                url = new URL(url, location);
                continue;
            }
            throw new IOException("Servidor de actualización: HTTP " + code + ".");
        }
        throw new IOException("Demasiadas redirecciones al actualizar.");
    }

    /**
     * Buffers the whole stream and throws once the total would pass limit. With limit 65536, a
     * 65536-byte body is accepted and a 65537-byte body fails. It does not close input.
     */
    static byte[] readLimited(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (out.size() + read > limit) throw new IOException("Respuesta demasiado grande.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Touches views before starting the worker, so it runs on the UI thread. Unless a check or
     * install is running, it resets cancelled, shows the panel on top, keeps the screen on and
     * hides the buttons until error() or finishOpen() ends the attempt.
     */
    void check() {
        if (checking || installing) return;
        checking = true;
        cancelled = false;
        activity.backgroundTask("update", true);
        // finishOpen() may have removed the panel, so it is attached again for a later check.
        if (panel.getParent() == null) root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        panel.bringToFront();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        retry.setVisibility(View.GONE);
        proceed.setVisibility(View.GONE);
        status("Comprobando actualizaciones antes del inicio de sesión…", -1);
        // All network and file work runs here. Every failure reaches the outer catch and error(),
        // and view updates go through status() or runOnUiThread.
        new Thread(() -> {
            try {
                long bestVersion = -1;
                String bestBase = null;
                JSONObject bestAndroid = null;
                Exception last = null;
                // Every origin is tried even after a success, and failures are only remembered. If
                // the first origin returns version 12 and the second fails, 12 wins; if both fail,
                // the last exception is rethrown.
                for (String origin : ORIGINS) {
                    HttpURLConnection connection = null;
                    try {
                        // The millisecond timestamp makes each query string unique, together with
                        // the no-cache settings in connect().
                        connection = connect(new URL(origin + "/native-releases.json?startup=" + System.currentTimeMillis()), 8000);
                        try (InputStream input = connection.getInputStream()) {
                            String text = new String(readLimited(input, 65536), "UTF-8");
                            JSONObject android = new JSONObject(text).getJSONObject("android");
                            long version = Long.parseLong(android.getString("version"));
                            // A version below 1, a size outside 1 to 25,000,000 bytes or a digest
                            // that is not exactly 64 hex characters counts as a failure of that
                            // origin.
                            if (version < 1 || android.getLong("size") < 1 || android.getLong("size") > 25_000_000L
                                || !android.getString("sha256").matches("[a-fA-F0-9]{64}"))
                                throw new IOException("Información de versión no válida.");
                            // The strict comparison keeps the earlier origin on a tie.
                            if (version > bestVersion) {
                                bestVersion = version;
                                bestBase = origin;
                                bestAndroid = android;
                            }
                        }
                    } catch (Exception exception) {
                        last = exception;
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
                if (bestAndroid == null) throw last == null ? new IOException("Sin conexión.") : last;
                int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                long latest = Long.parseLong(bestAndroid.getString("version"));
                // An equal or older published version opens the app without a download. checking
                // is cleared before the post, so a later check is not blocked.
                if (latest <= current) {
                    checking = false;
                    activity.runOnUiThread(() -> {
                        activity.updateStatus = "Versión " + current + " · Android actualizado según la publicación disponible.";
                        finishOpen();
                    });
                    return;
                }
                long size = bestAndroid.getLong("size");
                String expected = bestAndroid.getString("sha256");
                if (size < 1 || size > 25_000_000L || !expected.matches("[a-fA-F0-9]{64}"))
                    throw new IOException("Información de versión no válida.");
                URL base = new URL(bestBase);
                URL downloadUrl = new URL(base, bestAndroid.getString("url"));
                if (!downloadUrl.getHost().equals(base.getHost()) || !downloadUrl.getPath().startsWith("/downloads/"))
                    throw new IOException("Descarga no válida.");
                File directory = new File(activity.getCacheDir(), "updates");
                directory.mkdirs();
                // The version in the name gives each release its own cache file, and
                // FileOutputStream overwrites any earlier file of the same version.
                apk = new File(directory, "Planora-" + latest + ".apk");
                HttpURLConnection connection = connect(downloadUrl, 30000);
                long written = 0;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    // Each chunk is written and hashed in one pass. The running total is checked
                    // before writing, so an oversized response stops as soon as it exceeds the
                    // published size.
                    while ((read = input.read(buffer)) != -1) {
                        if (cancelled) throw new IOException("Actualización detenida por el usuario.");
                        written += read;
                        if (written > size) throw new IOException("La descarga supera el tamaño esperado.");
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // With a size of 20,000,000 and 5,000,000 bytes written, the text and the
                        // bar both show 25. The multiplication is done in long arithmetic before
                        // the int cast.
                        status("Descargando actualización: " + (written * 100 / size) + " %", (int) (written * 100 / size));
                    }
                } finally {
                    connection.disconnect();
                }
                // A download that ends early leaves the loop normally and fails here. A truncated
                // or altered file is deleted before the error is raised.
                if (written != size || !hex(digest.digest()).equalsIgnoreCase(expected)) {
                    apk.delete();
                    throw new IOException("La descarga no se ha verificado. Reintenta.");
                }
                // The archive is parsed only after its size and hash match the published values.
                verifyPackage(apk, latest);
                if (cancelled) throw new IOException("Actualización detenida por el usuario.");
                // cancelled is checked again on the UI thread because cancel() may run between the
                // worker's check and this post.
                activity.runOnUiThread(() -> { if (!cancelled) install(); else error("Actualización detenida por el usuario."); });
            } catch (Exception exception) {
                error(exception.getMessage() == null ? "No se ha podido comprobar la actualización." : exception.getMessage());
            }
        }, "Planora-update").start();
    }

    /**
     * Gives two lower-case hex digits per byte. The & 255 maps negative bytes into 0 to 255, so -1
     * becomes "ff"; callers compare digests case-insensitively.
     */
    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255));
        return text.toString();
    }

    /**
     * Accepts the archive only if its package name is this app's, its versionCode equals the
     * published version and its set of signer SHA-256 digests equals the installed app's. From
     * Android P it uses the apk contents signers from signingInfo; before that it uses the
     * signatures array.
     */
    void verifyPackage(File file, long expectedVersion) throws Exception {
        PackageManager pm = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName) || downloaded.versionCode != expectedVersion)
            throw new IOException("La actualización no corresponde a esta aplicación.");
        Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] downloadedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? downloaded.signingInfo.getApkContentsSigners() : downloaded.signatures;
        // The counts are compared first; the set comparison then ignores order, so the same
        // signers in a different order still match.
        if (installedSigners == null || downloadedSigners == null || installedSigners.length != downloadedSigners.length)
            throw new IOException("Firma de actualización no válida.");
        Set<String> installedDigests = new HashSet<>();
        Set<String> downloadedDigests = new HashSet<>();
        // One MessageDigest is reused because each digest() call resets it.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : installedSigners) installedDigests.add(hex(digest.digest(signature.toByteArray())));
        for (Signature signature : downloadedSigners) downloadedDigests.add(hex(digest.digest(signature.toByteArray())));
        if (!installedDigests.equals(downloadedDigests)) throw new IOException("La firma no coincide con Planora instalado.");
    }

    /**
     * Runs on the UI thread. Without install permission it opens the system setting and returns,
     * and permissionReturned() resumes from there. Otherwise a worker copies the file into a
     * full-install session and commits it with a broadcast to UpdateReceiver.
     */
    void install() {
        // From here the update no longer counts as a background task, including while waiting for
        // permission or user confirmation.
        activity.backgroundTask("update", false);
        if (apk == null || !apk.exists()) { error("No se encuentra la actualización."); return; }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            status("Android necesita autorizar a Planora para instalar su actualización.", 100);
            // The result comes back to the activity's onActivityResult with request code 73.
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), 73);
            return;
        }
        // Checked after the permission branch, so a repeated call while a session is in progress
        // does nothing.
        if (installing) return;
        installing = true;
        status("Actualización verificada. Confirma la instalación en Android.", 100);
        new Thread(() -> {
            int session = -1;
            try {
                PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                params.setSize(apk.length());
                // From Android S the user is asked to confirm even where the system could skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                session = installer.createSession(params);
                try (PackageInstaller.Session write = installer.openSession(session); InputStream input = new FileInputStream(apk);
                     OutputStream output = write.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    // Flushes the written bytes to storage before the stream is closed and the
                    // session is committed.
                    write.fsync(output);
                    // the session refuses to commit while a write stream is still open
                    output.close();
                    Intent callback = new Intent(activity, UpdateReceiver.class); callback.setAction("com.solnenix.UPDATE_RESULT");
                    // The session id serves as the PendingIntent request code, so each session
                    // gets its own intent. FLAG_MUTABLE is needed from Android S so the installer
                    // can add its result extras.
                    write.commit(PendingIntent.getBroadcast(activity, session, callback, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
                }
            } catch (Exception exception) {
                // A created session is abandoned on failure. installing is cleared here and by
                // UpdateReceiver on a failed result; until then a committed install blocks further
                // calls.
                if (session >= 0) try { activity.getPackageManager().getPackageInstaller().abandonSession(session); } catch (Exception ignored) {}
                installing = false;
                error("No se ha podido iniciar la instalación: " + exception.getMessage());
            }
        }, "Planora-install").start();
    }

    /**
     * Only sets the flag and clears the background mark. The download loop and the later checks in
     * check() turn it into an error(); an install already handed to the system is not stopped.
     */
    void cancel() { cancelled = true; activity.backgroundTask("update", false); }

    /**
     * Runs after the system setting screen closes. It retries install() if permission is now
     * granted; otherwise error() lets the user retry or continue.
     */
    void permissionReturned() {
        if (activity.getPackageManager().canRequestPackageInstalls()) install();
        else error("Android no ha autorizado la instalación.");
    }
}
