package com.obberio.cq

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.obberio.cq.data.AppDatabase
import com.obberio.cq.data.DefaultDataRepository
import com.obberio.cq.data.SavedServer
import com.obberio.cq.data.settingsDataStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun firstStartAfterAnUpdateKeepsOnlyTheFirstSavedServer() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<App>()
        val lastSeen = intPreferencesKey("last_seen_version_code")
        // Let the check App.onCreate started at launch record this version first.
        withTimeout(10_000) { app.settingsDataStore.data.first { it[lastSeen] != null } }
        delay(300)
        AppDatabase.getDatabase(app).savedServerDao().deleteAll()
        val repository = DefaultDataRepository()
        listOf("Charlie", "Alpha", "Bravo").forEach {
            repository.addServer(SavedServer(name = it, host = "$it.example", port = 64738, username = "u"))
            delay(2) // ids are creation times
        }
        app.settingsDataStore.edit { it[lastSeen] = 0 }

        app.onCreate()
        withTimeout(10_000) { while (repository.getServers().size > 1) delay(50) }
        assertEquals(listOf("Alpha"), repository.getServers().map { it.name })
    }
}
