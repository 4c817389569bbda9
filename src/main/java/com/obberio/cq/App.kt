/*
 * Sets up the application at startup: it publishes the application context through a static
 * accessor and launches two background jobs on the Default dispatcher. One job reacts to each
 * non-null BLE clicker config emission by asking the manager to connect. The other reads the
 * installed version code and, when the repository reports a fresh update, trims the saved servers.
 */
package com.obberio.cq

import android.app.Application
import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.obberio.cq.data.AppDatabase
import com.obberio.cq.data.SettingsRepository
import com.obberio.cq.input.BleClickerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class App : Application() {
    companion object {
        /**
         * Assigned only in onCreate; reading context before that throws, since it is lateinit.
         */
        private lateinit var instance: App
        val context: Context
            get() = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Connect BLE clicker to persisted config when it changes.
        SettingsRepository.bleClickerConfig
            .filterNotNull()
            .onEach {
                BleClickerManager.connectIfConfigured(this)
            }
            .launchIn(CoroutineScope(SupervisorJob() + Dispatchers.Default))

        // On a fresh update install, reduce saved servers to a single entry.
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        appScope.launch {
            val versionCode = packageManager.getPackageInfo(packageName, 0)
                .let { PackageInfoCompat.getLongVersionCode(it) }
                .toInt()
            // Nothing is trimmed unless the repository reports a fresh update for this version
            // code.
            if (!SettingsRepository.isFreshUpdate(versionCode)) return@launch
            val dao = AppDatabase.getDatabase(this@App).savedServerDao()
            // first() takes one snapshot so the job ends; with three servers, two are deleted, and
            // an empty list deletes none.
            val servers = dao.getAllServers().first()
            // Keep the first saved server; delete the rest.
            servers.drop(1).forEach { dao.delete(it) }
        }
    }
}
