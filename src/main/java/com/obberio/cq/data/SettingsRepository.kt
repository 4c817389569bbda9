package com.obberio.cq.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single DataStore for "cq_settings" per process. DataStore rejects two
 * active instances on the same file.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "cq_settings")
