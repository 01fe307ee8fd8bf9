/*
 * Runs a foreground service that stays alive while any of three tasks is flagged: PDF reading, an
 * update download or speech recognition. onStartCommand turns intent actions into those flags, and
 * its paths end in update(), which recomputes the shared static working flag and then either
 * releases the wake lock and stops the service, or reposts the notification, picks the foreground
 * types and renews a partial wake lock. Speech runs as a loop: recognize() starts one listening
 * session, and the listener restarts it through startRecognizer() after results or recoverable
 * errors until the deadline passes or stopSpeech() runs. Speech events reach the activity held in
 * the static weak reference.
 */
package com.solnenix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Servicio local en primer plano que mantiene vivas las tareas de larga
 * duración: lectura de PDF, descarga de actualización y escucha de voz.
 */
public final class BackgroundWorkService extends Service {
  /**
   * Notification id passed to every startForeground call, so each update replaces the same
   * notification.
   */
  private static final int NOTICE = 95;
  /**
   * Set by update() to whether any task is active and cleared in onDestroy; volatile makes each
   * write visible to other threads.
   */
  static volatile boolean working = false;
  /**
   * A weak reference keeps the service from holding the activity alive; callers skip callbacks
   * when it is empty.
   */
  static WeakReference<MainActivity> owner = new WeakReference<>(null);

  private final Handler handler = new Handler(Looper.getMainLooper());
  private SpeechRecognizer recognizer;
  private PowerManager.WakeLock wake;
  private boolean pdf = false;
  private boolean updating = false;
  private boolean listening = false;
  private boolean continuous = true;
  private int failures = 0;
  /**
   * elapsedRealtime moment when listening ends; read by the timer, recognize, onError and the
   * wake-lock timeout.
   */
  private long deadline;
  private String language = "es-ES";

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Events are dropped when no activity is registered.
   */
  private void emit(String type, String detail) {
    MainActivity activity = owner.get();
    if (activity != null) activity.backgroundSpeech(type, detail);
  }

  @Override public int onStartCommand(Intent intent, int flags, int start) {
    // With no intent there is no action to apply, so the service stops at once.
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    String action = intent.getAction();
    try {
      if ("speech-start".equals(action)) {
        language = intent.getStringExtra("language");
        continuous = intent.getBooleanExtra("continuous", true);
        // Duration defaults to 30 min and is clamped to at least 1 s here and at most 2 h below:
        // 500 gives 1,000 ms, 3 h gives 7,200,000 ms.
        long requested = Math.max(1000, intent.getLongExtra("duration", 30 * 60 * 1000));
        deadline = SystemClock.elapsedRealtime() + Math.min(2 * 60 * 60 * 1000, requested);
        listening = true;
        failures = 0;
        // update() runs first so the service is in the foreground with the microphone type before
        // capture begins.
        update();
        startRecognizer();
        // The timer rechecks both values because listening may have ended or a later speech-start
        // may have moved the deadline; a stale runnable then does nothing.
        handler.postDelayed(() -> {
          if (listening && SystemClock.elapsedRealtime() >= deadline) {
            stopSpeech();
            update();
          }
        }, Math.max(1, deadline - SystemClock.elapsedRealtime()));
      } else if ("speech-stop".equals(action)) {
        stopSpeech();
        update();
      } else if ("pdf-start".equals(action)) {
        pdf = true;
        update();
      } else if ("pdf-stop".equals(action)) {
        pdf = false;
        update();
      } else if ("update-start".equals(action)) {
        updating = true;
        update();
      } else if ("update-stop".equals(action)) {
        updating = false;
        update();
      } else if ("stop".equals(action)) {
        pdf = false;
        updating = false;
        stopSpeech();
        MainActivity activity = owner.get();
        if (activity != null) activity.backgroundStopped();
        update();
      }
    } catch (Exception scheduling) {
      stopSpeech();
      pdf = false;
      updating = false;
      emit("error", "audio-capture");
      update();
    }
    return START_NOT_STICKY;
  }

  private void update() {
    working = pdf || updating || listening;
    if (!working) {
      if (wake != null && wake.isHeld()) wake.release();
      stopForeground(true);
      stopSelf();
      return;
    }
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Creating a channel whose id already exists reuses it, so calling this on every update is
    // harmless.
    manager.createNotificationChannel(new NotificationChannel("calendarmenu-work",
      "Tareas y micrófono", NotificationManager.IMPORTANCE_LOW));
    Intent open = new Intent(this, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent content = PendingIntent.getActivity(this, 0, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent stop = new Intent(this, BackgroundWorkService.class).setAction("stop");
    PendingIntent stopIntent = PendingIntent.getService(this, 1, stop,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(this, "calendarmenu-work")
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("Calendarmenu activo")
      .setContentText(listening ? (pdf || updating ? "Micrófono activo · tarea en curso" : "Micrófono activo")
        : (updating ? "Descargando actualización" : "Leyendo PDF"))
      .setOngoing(true)
      .setContentIntent(content)
      .addAction(new Notification.Action.Builder(null, "Detener", stopIntent).build())
      .build();
    // On R and later the microphone and data-sync bits are combined as needed; on Q data sync is
    // declared only while a PDF or download runs; older versions use the untyped call.
    int type = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (listening) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      if (pdf || updating) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
      startForeground(NOTICE, notification, type);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (pdf || updating)) {
      startForeground(NOTICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(NOTICE, notification);
    }
    if (wake == null) {
      wake = ((PowerManager) getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Calendarmenu:work");
      wake.setReferenceCounted(false);
    }
    // Speech alone holds the lock until 30 s past the deadline, at least 1 s: 10 min left gives
    // 630,000 ms. A PDF or download holds it up to 6 h. Each change acquires it again, which replaces
    // the timeout of a held lock.
    wake.acquire(pdf || updating ? 6 * 60 * 60 * 1000 : Math.max(1000, deadline - SystemClock.elapsedRealtime() + 30000));
  }

  /**
   * Catches exceptions from recognize() so a failed start ends listening with an audio-capture
   * error instead of escaping a handler callback.
   */
  private void startRecognizer() {
    try { recognize(); }
    catch (Exception ignored) {
      emit("error", "audio-capture");
      stopSpeech();
      update();
    }
  }

  private void recognize() {
    if (!listening) return;
    // A restart posted after results or errors may fire past the deadline; the session ends here
    // in that case.
    if (SystemClock.elapsedRealtime() >= deadline) { stopSpeech(); update(); return; }
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      emit("error", "service-not-allowed");
      stopSpeech();
      update();
      return;
    }
    // The recognizer is reused across restarts; stopSpeech destroys and nulls it, so the next
    // start builds a fresh one.
    if (recognizer == null) {
      recognizer = SpeechRecognizer.createSpeechRecognizer(this);
      recognizer.setRecognitionListener(new RecognitionListener() {
        public void onReadyForSpeech(Bundle params) { emit("start", null); }
        public void onBeginningOfSpeech() {}
        public void onRmsChanged(float rmsdB) {}
        public void onBufferReceived(byte[] buffer) {}
        public void onEndOfSpeech() {}
        public void onEvent(int eventType, Bundle params) {}
        public void onPartialResults(Bundle partialResults) {}
        public void onResults(Bundle results) {
          if (!listening) return;
          ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          if (list != null && !list.isEmpty()) { failures = 0; emit("result", list.get(0)); }
          // In continuous mode a new session starts 500 ms after each result; otherwise one result
          // ends listening.
          if (continuous) handler.postDelayed(() -> startRecognizer(), 500);
          else { stopSpeech(); update(); }
        }
        public void onError(int error) {
          if (!listening) return;
          // No match or speech timeout before the deadline retry after 700 ms without counting as
          // failures.
          if ((error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
              && SystemClock.elapsedRealtime() < deadline) {
            handler.postDelayed(() -> startRecognizer(), 700);
            return;
          }
          // Other errors, except missing permission, retry after 1200 ms up to three times and the
          // fourth ends listening; a non-empty result resets the count to 0.
          if (error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS && ++failures <= 3) {
            handler.postDelayed(() -> startRecognizer(), 1200);
            return;
          }
          emit("error", error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "not-allowed" : "audio-capture");
          stopSpeech();
          update();
        }
      });
    }
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
    recognizer.startListening(intent);
  }

  private void stopSpeech() {
    // The stop event goes out only if listening was on, so repeated calls such as stop followed by
    // onDestroy emit it once.
    boolean was = listening;
    listening = false;
    if (recognizer != null) { recognizer.cancel(); recognizer.destroy(); recognizer = null; }
    if (was) emit("stop", null);
  }

  /**
   * Called by the system when a foreground service type runs past its allowed time; it ends every
   * task like the stop action.
   */
  @Override public void onTimeout(int startId, int fgsType) {
    pdf = false;
    updating = false;
    stopSpeech();
    MainActivity activity = owner.get();
    if (activity != null) activity.backgroundStopped();
    update();
  }

  @Override public void onDestroy() {
    pdf = false;
    updating = false;
    stopSpeech();
    working = false;
    // Drops the pending deadline timer and any posted recognizer restarts so none runs after
    // destruction.
    handler.removeCallbacksAndMessages(null);
    if (wake != null && wake.isHeld()) wake.release();
    super.onDestroy();
  }
}
