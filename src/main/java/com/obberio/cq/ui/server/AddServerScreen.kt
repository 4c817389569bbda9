/*
 * Collects a name, host, port, username and optional password and asks the view model to save them
 * as a server. The field values and a save-started flag live in saveable state, so they survive
 * configuration changes. Until this screen's own Save is pressed, the view model's state is
 * ignored and treated as Idle. After that, Loading disables Save and shows progress, Error shows
 * its message, and Success calls onBack through an effect.
 */
package com.obberio.cq.ui.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** Adds a server with its credentials to the saved servers; goes back once it is saved. */
@Composable
fun AddServerScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AddServerViewModel = viewModel()
) {
    val savedState by viewModel.uiState.collectAsStateWithLifecycle()
    // The view model can outlive this screen (it may belong to the activity), so states from an
    // earlier visit's save are not shown here.
    var saveStarted by rememberSaveable { mutableStateOf(false) }
    val state = if (saveStarted) savedState else AddServerUiState.Idle
    var name by rememberSaveable { mutableStateOf("") }
    var host by rememberSaveable { mutableStateOf("") }
    // Defaults to 64738; whatever the user types is validated below before Save is enabled.
    var port by rememberSaveable { mutableStateOf("64738") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // Keyed on state, so onBack fires when the state turns Success rather than on every
    // recomposition.
    LaunchedEffect(state) {
        if (state is AddServerUiState.Success) onBack()
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Add server", modifier = Modifier.semantics { heading() }) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("‹") }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // A local helper so the five fields share one layout and single-line input; only the
            // Password keyboard type also masks the text.
            @Composable
            fun field(label: String, value: String, onChange: (String) -> Unit, keyboardType: KeyboardType = KeyboardType.Text) =
                OutlinedTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(label) },
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
                    visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation()
                        else VisualTransformation.None,
                    singleLine = true
                )
            field("Name", name, { name = it })
            field("Host", host, { host = it }, KeyboardType.Uri)
            field("Port", port, { port = it }, KeyboardType.Number)
            field("Username", username, { username = it })
            field("Password (optional)", password, { password = it }, KeyboardType.Password)

            // The port is trimmed, parsed and range-checked: " 80 " gives 80, while "0", "70000"
            // or "abc" give null, which keeps Save disabled.
            val portNumber = port.trim().toIntOrNull()?.takeIf { it in 1..65535 }
            // Save also stays off while the view model reports Loading, so a second tap can't
            // start another save before the first one finishes.
            val canSave = name.isNotBlank() && host.isNotBlank() && username.isNotBlank() &&
                portNumber != null && state !is AddServerUiState.Loading
            // Setting saveStarted before calling the view model lets the states from this save
            // show on this screen. The return on a null port only satisfies the type, since the
            // button is disabled then. The text fields are trimmed, but the password is sent as
            // typed.
            Button(
                onClick = {
                    saveStarted = true
                    viewModel.saveServer(name.trim(), host.trim(), portNumber ?: return@Button, username.trim(), password)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave
            ) { Text("Save") }
            // Idle and Success show nothing here; Success leaves the screen through the effect
            // above.
            when (val s = state) {
                AddServerUiState.Loading -> Text("Saving...", color = MaterialTheme.colorScheme.onSurfaceVariant)
                is AddServerUiState.Error -> Text(s.message, color = MaterialTheme.colorScheme.error)
                else -> Unit
            }
        }
    }
}
