/*
 * Drives BackgroundWorkService through MainActivity under Robolectric: the activity's buttons and
 * backgroundTask() queue service intents, and run() replays them, oldest first, into one service
 * instance per test. The shadow speech recognizer's callbacks and the main looper's clock stand in
 * for speech, silence, errors and elapsed time. Assertions read the service's foreground
 * notification and type, the wake lock, and the dictation text and button label on the main
 * screen. open() first gets past the startup update check, so the main screen exists and the queue
 * of started services is empty.
 */
package com.solnenix.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkServiceTest {
    Application application = RuntimeEnvironment.getApplication();
    /**
     * Null until the first run(), then reused for every later command in the same test, so
     * notification, wake lock and task state build up in one instance as they would in a running
     * service.
     */
    ServiceController<BackgroundWorkService> service;
    MainActivity activity;

    /** Launches the app with no origin reachable, and opens its main screen with Continuar. */
    @Before public void open() throws Exception {
        // No UpdateOrigins server is opened here, so the startup check that onCreate starts can
        // only end in an error.
        activity = StartupUpdaterTest.launch();
        // Waits for Reintentar to show, the sign that the check has ended.
        StartupUpdaterTest.error(activity.updater, false);
        // Continuar puts the main screen in place, with the dictation button and text that these
        // tests read.
        activity.updater.proceed.performClick();
        // Drops the intents the startup check sent, such as update-start, which run() would
        // otherwise replay first.
        shadowOf(application).clearStartedServices();
    }

    /** Runs, as Android would, the intent that the app last sent to the service. */
    BackgroundWorkService run() {
        // Takes the oldest queued intent off the queue, so each run() handles exactly one command.
        Intent intent = shadowOf(application).getNextStartedService();
        // The first command also builds and creates the service; later ones reuse it instead of
        // creating a second instance.
        if (service == null) service = Robolectric.buildService(BackgroundWorkService.class, intent).create();
        // Every command is delivered with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
        return service.get();
    }

    /** The host's part: a speech recognition service is installed. */
    void recognitionAvailable() {
        // Registers a component that answers RecognitionService.SERVICE_INTERFACE. Without it,
        // dictationErrorsAndDeadline expects the service-not-allowed error.
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(application.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /**
     * The newest recognizer: after dictation restarts, this is the new one and not the one from
     * the first start.
     */
    static ShadowSpeechRecognizer recognizer() { return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

    static String text(Notification notification) { return notification.extras.getString(Notification.EXTRA_TEXT); }

    String dictated() { return activity.dictation.getText().toString(); }

    /**
     * Needs RECORD_AUDIO granted first; otherwise the press asks for permissions and queues
     * nothing, and run() has no intent to replay.
     */
    void startDictation() {
        activity.speech.performClick();
        run();
        // Ready for speech is what turns the button into Detener dictado; the idle lets the posted
        // event reach the activity.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The notification text follows the tasks that are running, and the foreground type gains
     * MICROPHONE only while dictating. The service stops itself only once its last task has ended.
     */
    @Test public void tasksHoldTheServiceInTheForeground() {
        recognitionAvailable();
        activity.backgroundTask("pdf", true);
        BackgroundWorkService running = run();
        assertEquals("Leyendo PDF", text(shadowOf(running).getLastForegroundNotification()));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, running.getForegroundServiceType());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The update task joins the same instance; the text now names the download.
        activity.backgroundTask("update", true);
        run();
        assertEquals("Descargando actualización", text(shadowOf(running).getLastForegroundNotification()));
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        startDictation();
        assertEquals("Micrófono activo · tarea en curso", text(shadowOf(running).getLastForegroundNotification()));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            running.getForegroundServiceType());
        // Stopping both data tasks leaves dictation running, so the service must stay in the
        // foreground with the microphone text alone.
        activity.backgroundTask("pdf", false);
        run();
        activity.backgroundTask("update", false);
        run();
        assertEquals("Micrófono activo", text(shadowOf(running).getLastForegroundNotification()));
        assertFalse(shadowOf(running).isStoppedBySelf());
        // listening is true by now, so this second press sends speech-stop instead of starting
        // again.
        activity.speech.performClick();
        run();
        assertFalse(BackgroundWorkService.working);
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Once the service works no more, a stop is not sent.
        activity.backgroundTask("pdf", false);
        // Nothing was sent, because backgroundTask() sends a stop only while working is true.
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test public void dictationReachesTheMainScreen() {
        recognitionAvailable();
        activity.speech.performClick();
        // POST_NOTIFICATIONS is asked for only on Android 13 or later, so this expectation needs
        // the test to run at that level or above.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Nothing starts until the microphone is granted.
        assertNull(shadowOf(application).getNextStartedService());
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The handler ignores its arguments, checks the permission again and calls dictate(),
        // which now queues speech-start.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        // peek leaves the intent queued for run() below.
        assertEquals("speech-start", shadowOf(application).peekNextStartedService().getAction());
        run();
        recognizer().triggerOnReadyForSpeech(new Bundle());
        shadowOf(getMainLooper()).idle();
        assertEquals("es-ES", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Detener dictado", activity.speech.getText().toString());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hola Planora", "ola")));
        recognizer().triggerOnResults(results);
        // Continuous: it listens again; so it does after silence, which is no failure.
        Intent listened = recognizer().getLastRecognizerIntent();
        // After a result the recognizer must start listening again within 500 ms. A new recognizer
        // intent object shows that it did.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotSame(listened, recognizer().getLastRecognizerIntent());
        // Five speech timeouts in a row each restart listening within 700 ms and add nothing to
        // the text. Network errors, by contrast, are given up after three retries in the next
        // test.
        for (int silence = 0; silence < 5; silence++) {
            listened = recognizer().getLastRecognizerIntent();
            recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700));
            assertNotSame(listened, recognizer().getLastRecognizerIntent());
        }
        assertEquals("hola Planora\n", dictated());
        activity.speech.performClick();
        assertEquals("speech-stop", shadowOf(application).peekNextStartedService().getAction());
        run();
        // speech-stop destroys the recognizer, and the stop event sets the label back to Dictar.
        assertTrue(recognizer().isDestroyed());
        assertEquals("Dictar", activity.speech.getText().toString());
    }

    @Test public void dictationErrorsAndDeadline() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.speech.performClick();
        // No recognition service is registered yet, so starting dictation is expected to fail with
        // service-not-allowed.
        run();
        assertEquals("Error de dictado: service-not-allowed\n", dictated());
        recognitionAvailable();
        startDictation();
        // Each of the first three network errors restarts listening within 1200 ms.
        for (int retry = 0; retry < 3; retry++) {
            Intent listened = recognizer().getLastRecognizerIntent();
            recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
            assertNotSame(listened, recognizer().getLastRecognizerIntent());
        }
        // The fourth network error in a row ends dictation; it is reported as audio-capture and
        // the button goes back to Dictar.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertTrue(dictated().endsWith("Error de dictado: audio-capture\n"));
        assertEquals("Dictar", activity.speech.getText().toString());
        startDictation();
        // A permissions error is reported as not-allowed.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertTrue(dictated().endsWith("Error de dictado: not-allowed\n"));
        // The default deadline is 30 minutes.
        startDictation();
        // idleFor moves the looper's clock forward. At 29 minutes dictation still runs, and one
        // more minute reaches the 30-minute default.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertEquals("Detener dictado", activity.speech.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Dictar", activity.speech.getText().toString());
        assertFalse(BackgroundWorkService.working);
    }

    /**
     * Both ways of ending everything, the notification's Detener action and the system's
     * foreground time limit, must stop every task and cancel the updater through
     * MainActivity.backgroundStopped().
     */
    @Test public void detenerAndTimeoutEndEveryTask() throws Exception {
        recognitionAvailable();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.backgroundTask("pdf", true);
        BackgroundWorkService running = run();
        startDictation();
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals("Detener", notification.actions[0].title.toString());
        // Sending the action's PendingIntent queues a service intent, which run() then delivers to
        // the same instance.
        notification.actions[0].actionIntent.send();
        run();
        assertFalse(BackgroundWorkService.working);
        assertTrue(activity.updater.cancelled);
        assertEquals("Dictar", activity.speech.getText().toString());
        // Reset so that the timeout case below proves on its own that it cancels the updater.
        activity.updater.cancelled = false;
        activity.backgroundTask("update", true);
        run();
        // The system timeout callback is called directly on the running instance, with start id 1
        // and the data-sync type of the update task.
        running.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertFalse(BackgroundWorkService.working);
        assertTrue(activity.updater.cancelled);
        assertTrue(shadowOf(running).isStoppedBySelf());
    }
}
