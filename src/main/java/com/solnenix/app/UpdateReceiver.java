package com.solnenix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.lang.ref.WeakReference;

/**
 * Recibe el resultado de la sesión de instalación que confirma StartupUpdater.
 */
public final class UpdateReceiver extends BroadcastReceiver {
    /**
     * Set by the updater itself; held weakly, like BackgroundWorkService.owner.
     */
    static WeakReference<StartupUpdater> owner = new WeakReference<>(null);

    @Override public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android's own confirmation screen; it reports its outcome here again.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        StartupUpdater updater = owner.get();
        // A failure frees the updater, so that Reintentar and Continuar work again.
        if (status != PackageInstaller.STATUS_SUCCESS && updater != null) {
            updater.installing = false;
            updater.error("No se ha podido instalar la actualización: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
