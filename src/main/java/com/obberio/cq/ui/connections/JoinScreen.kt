/*
 * Shows a join form that collects a first name and a callsign or nickname in remembered Compose
 * state, then turns them into one username handed to onJoin. The Join button and the keyboard's
 * Done action both go through tryJoin, which trims the inputs, rejects blank ones and formats the
 * pair as `First-CALLSIGN`. Next on the first field moves focus to the second through a shared
 * FocusRequester. The back icon calls onBack, and the Exit CQ button runs the callback returned by
 * rememberExitCq.
 */
package com.obberio.cq.ui.connections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberio.cq.ui.rememberExitCq

/**
 * Join flow: the operator enters a first name and a callsign or nickname, which
 * are combined as `First-CALLSIGN` so no server address or password is typed.
 */
@Composable
fun JoinScreen(
    serverName: String,
    onJoin: (username: String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Held with remember, not rememberSaveable, so typed text survives recomposition but is lost
    // when the activity is recreated, for example on rotation.
    var firstName by remember { mutableStateOf("") }
    var callSign by remember { mutableStateOf("") }
    // Remembered so that the instance attached to the callsign field with focusRequester is the
    // same one that the first field's onNext action asks for focus.
    val callSignFocus = remember { FocusRequester() }
    val exitCq = rememberExitCq()

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(serverName, modifier = Modifier.semantics { heading() }) },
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
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                "Join with just your first name and your callsign or nickname -- " +
                    "no server address or password to type.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp
            )
            OutlinedTextField(
                value = firstName,
                onValueChange = { firstName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("First name") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { callSignFocus.requestFocus() }),
                singleLine = true
            )
            // Done here calls tryJoin directly and skips the Join button's enabled check, so the
            // blank-input guard inside tryJoin is the only thing stopping an empty join from the
            // keyboard.
            OutlinedTextField(
                value = callSign,
                onValueChange = { callSign = it },
                modifier = Modifier.fillMaxWidth().focusRequester(callSignFocus),
                label = { Text("Callsign or nickname") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = { tryJoin(firstName, callSign, onJoin) }
                ),
                singleLine = true
            )
            // Recomputed on every recomposition from current state, and isNotBlank treats
            // whitespace-only text as empty, matching the trim-then-isEmpty check in tryJoin.
            val canJoin = firstName.isNotBlank() && callSign.isNotBlank()
            Button(
                onClick = { tryJoin(firstName, callSign, onJoin) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canJoin
            ) { Text("Join") }
            Button(
                onClick = exitCq,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Exit CQ") }
        }
    }
}

/**
 * Joins the two inputs with a hyphen. For example, "  mARY " and " ace " trim to "mARY" and "ace",
 * then format to "Mary" and "ACE", giving "Mary-ACE".
 */
private fun tryJoin(firstName: String, callSign: String, onJoin: (String) -> Unit) {
    val trimmedFirst = firstName.trim()
    val trimmedCall = callSign.trim()
    // Returns silently without calling onJoin when either trimmed input is empty, so the user gets
    // no message on this path.
    if (trimmedFirst.isEmpty() || trimmedCall.isEmpty()) return
    onJoin("${formatFirstName(trimmedFirst)}-${formatCallSign(trimmedCall)}")
}

/** First character uppercase, remainder lowercase. */
fun formatFirstName(name: String): String =
    name.lowercase().replaceFirstChar { it.uppercase() }

/** Fully uppercase, no extra characters stripped. */
fun formatCallSign(callSign: String): String = callSign.uppercase()
