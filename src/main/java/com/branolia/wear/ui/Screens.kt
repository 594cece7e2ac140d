/*
 * Renders the watch UI states as Compose screens: a centered spinner, a device-code sign-in view,
 * and a home view listing gate requests. Each screen receives its state object and callbacks from
 * the caller, so retrying sign-in or answering a request leaves through onRetry or onAnswer rather
 * than being handled here. The home screen passes its single busy flag to every card, so all
 * answer buttons are enabled or disabled together.
 */
package com.branolia.wear.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.CircularProgressIndicator
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import com.branolia.kit.LogFace
import com.branolia.wear.GateRequest
import com.branolia.wear.UiState

/**
 * Экраны часов: загрузка, вход по коду и главный экран с запросами на гейт.
 */
@Composable
fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Вход по коду устройства: код показывается на экране и вводится на другом устройстве.
 */
@Composable
fun SignInScreen(state: UiState.SignIn, onRetry: () -> Unit) {
    // The scroll state is remembered across recompositions, and vertical scrolling keeps the code,
    // error text and retry button reachable when they don't fit on a small screen.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 26.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Uses the POINT face with a fixed seed of 2, unlike HomeScreen, which passes state.face
        // and no seed.
        LogCube(face = LogFace.POINT, size = 64.dp, seed = 2)
        // A non-null userCode selects the code view. When it is null, the error branch shows
        // state.error, or a fallback message if that is also null, together with a retry button.
        if (state.userCode != null) {
            Text(
                text = state.userCode,
                style = MaterialTheme.typography.displaySmall,
                textAlign = TextAlign.Center,
            )
            // The embedded newline forces the instruction onto two centered lines.
            Text(
                text = "введи код\nна app.devicelogin.example",
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
            )
        } else {
            Text(
                text = state.error ?: "не вышло начать вход",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // Retry is the only action on this screen, and what it does is decided by the caller.
            Button(onClick = onRetry) { Text("повторить") }
        }
    }
}

/**
 * Главный экран: куб сверху, заметка, затем карточки запросов на гейт
 * или строка «всё тихо», если запросов нет.
 */
@Composable
fun HomeScreen(state: UiState.Home, onAnswer: (GateRequest, Boolean) -> Unit) {
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LogCube(face = state.face, size = 84.dp)
        // The note line is added only when state.note is non-null.
        state.note?.let { note ->
            Text(
                text = note,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        // With no approvals, the idle line appears with nodeName appended after a middle dot when
        // it is known. For example, nodeName "alpha" gives "всё тихо · alpha". Otherwise, one card
        // is drawn per request in list order.
        if (state.approvals.isEmpty()) {
            Text(
                text = state.nodeName?.let { "всё тихо · $it" } ?: "всё тихо",
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        } else {
            state.approvals.forEach { request ->
                ApprovalCard(request, state.busy, onAnswer)
            }
        }
    }
}

@Composable
private fun ApprovalCard(
    request: GateRequest,
    busy: Boolean,
    onAnswer: (GateRequest, Boolean) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title falls back to lane when block is empty or whitespace. It is cut to one line
        // with an ellipsis so a long name cannot push the buttons down.
        Text(
            text = request.block.ifBlank { request.lane },
            style = MaterialTheme.typography.titleSmall,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The subject falls back to a placeholder when blank and is capped at three lines.
        Text(
            text = request.subject.ifBlank { "ждёт апрува" },
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // Orphaned requests get an extra label, but their answer buttons are still shown and work
        // the same way.
        if (request.orphaned) {
            Text(
                text = "прогон не пережил рестарт",
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The left button reports false and the right one true, both for the same request.
            // Both are disabled while busy and have a fixed 56 by 40 dp size.
            Button(
                onClick = { onAnswer(request, false) },
                enabled = !busy,
                modifier = Modifier.size(56.dp, 40.dp),
            ) { Text("нет") }
            Button(
                onClick = { onAnswer(request, true) },
                enabled = !busy,
                modifier = Modifier.size(56.dp, 40.dp),
            ) { Text("да") }
        }
    }
}
