package com.solnenix.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Pantalla principal: comprueba la actualización al iniciar y, una vez abierta, muestra el estado
 * de la versión y el dictado en segundo plano.
 */
public final class MainActivity extends Activity {

    /**
     * Written from the update thread and shown on the main screen by showUpdateStatus().
     */
    volatile String updateStatus = "";
    StartupUpdater updater;
    TextView status;
    TextView dictation;
    Button speech;
    boolean listening = false;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        BackgroundWorkService.owner = new WeakReference<>(this);
        // Built at once, so that service events that come before the app opens are kept.
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(40, 40, 40, 40);
        status = new TextView(this);
        status.setTextSize(17);
        main.addView(status);
        speech = new Button(this);
        speech.setText("Dictar");
        speech.setOnClickListener(v -> dictate());
        main.addView(speech);
        dictation = new TextView(this);
        main.addView(dictation);
        Button check = new Button(this);
        check.setText("Buscar actualizaciones");
        check.setOnClickListener(v -> updater.check());
        main.addView(check);
        updater = new StartupUpdater(this, root, () -> {
            // Index 0 keeps the main screen under the update panel whenever a check adds it again.
            root.addView(main, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            showUpdateStatus();
        });
        updater.check();
    }

    void showUpdateStatus() { status.setText(updateStatus); }

    /**
     * Starts or stops a task of BackgroundWorkService. A stop is sent only while the service works,
     * so that it is not started just to stop at once.
     */
    void backgroundTask(String task, boolean on) {
        Intent intent = new Intent(this, BackgroundWorkService.class).setAction(task + (on ? "-start" : "-stop"));
        if (on) startForegroundService(intent);
        else if (BackgroundWorkService.working) startService(intent);
    }

    /**
     * The second press stops dictation. Listening begins only once the microphone is granted; the
     * notifications permission is asked for in the same request.
     */
    void dictate() {
        if (listening) {
            startService(new Intent(this, BackgroundWorkService.class).setAction("speech-stop"));
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // No duration extra: the service listens for its default 30 minutes.
            startForegroundService(new Intent(this, BackgroundWorkService.class).setAction("speech-start")
                .putExtra("language", "es-ES").putExtra("continuous", true));
        } else {
            requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS }
                : new String[] { Manifest.permission.RECORD_AUDIO }, 1);
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) dictate();
    }

    /**
     * Dictation events from BackgroundWorkService: start, result (the recognised text), stop and
     * error (audio-capture, not-allowed, service-not-allowed).
     */
    void backgroundSpeech(String type, String detail) {
        if ("start".equals(type) || "stop".equals(type)) {
            listening = "start".equals(type);
            speech.setText(listening ? "Detener dictado" : "Dictar");
        } else if ("result".equals(type)) {
            dictation.append(detail + "\n");
        } else if ("error".equals(type)) {
            dictation.append("Error de dictado: " + detail + "\n");
        }
    }

    /**
     * The notification's "Detener", or the system's time limit, ended every task.
     */
    void backgroundStopped() { updater.cancel(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == 73) updater.permissionReturned();
    }
}
