/*
 * Drives the watch screen state. On start it either begins a sign-in handoff or starts a repeating
 * refresh loop. The handoff shows a user code and polls until the sign-in is confirmed, expires or
 * fails. Each refresh picks a node, fetches its pending approvals, derives a mood, saves it in
 * MoodStore and publishes a Home state. Answers from the UI go to the cloud and then trigger
 * another refresh.
 */
package com.branolia.wear

import android.app.Application
import android.content.Context
import android.os.VibrationEffect
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.branolia.kit.Mood
import com.branolia.kit.mood
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Milliseconds between handoff polls, also waited once before the first poll.
 */
private const val HANDOFF_POLL_MS = 3_000L

/**
 * Milliseconds between refreshes after the immediate first one.
 */
private const val POLL_MS = 20_000L

class WatchViewModel(app: Application) : AndroidViewModel(app) {
    private val cloud = Cloud(app)
    private val store = MoodStore(app)
    /**
     * Kept so startHome and signOut can cancel the running refresh loop before replacing or
     * stopping it.
     */
    private var loop: Job? = null

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            if (cloud.signedIn()) startHome() else beginSignIn()
        }
    }

    private suspend fun beginSignIn() {
        when (val step = cloud.startHandoff()) {
            is HandoffStep.Waiting -> {
                _state.value = UiState.SignIn(step.userCode)
                // If the handoff expires, this calls beginSignIn again, which fetches a fresh code
                // and starts a new wait.
                awaitConfirmation()
            }
            is HandoffStep.Failed -> _state.value = UiState.SignIn(null, step.reason)
            else -> _state.value = UiState.SignIn(null, "дверь ответила неожиданно")
        }
    }

    private suspend fun awaitConfirmation() {
        delay(HANDOFF_POLL_MS)
        // Any other poll result keeps waiting; the loop ends only on SignedIn, Expired or Failed.
        while (true) {
            when (cloud.pollHandoff()) {
                is HandoffStep.SignedIn -> { startHome(); return }
                is HandoffStep.Expired -> { beginSignIn(); return }
                is HandoffStep.Failed -> { _state.value = UiState.SignIn(null, "вход не прошёл"); return }
                else -> {}
            }
            delay(HANDOFF_POLL_MS)
        }
    }

    fun retrySignIn() { viewModelScope.launch { beginSignIn() } }

    private fun startHome() {
        loop?.cancel()
        loop = viewModelScope.launch {
            refresh()
            while (true) { delay(POLL_MS); refresh() }
        }
    }

    /**
     * An existing Home state is kept with busy set, so the list stays visible during the fetch;
     * anything else shows Loading.
     */
    suspend fun refresh() {
        (_state.value as? UiState.Home)?.let { _state.value = it.copy(busy = true) }
            ?: run { _state.value = UiState.Loading }

        val nodes = cloud.nodes()
        if (nodes.isEmpty()) {
            // An empty list with a live session means there are no machines; without a session it
            // restarts sign-in.
            if (cloud.signedIn()) {
                store.update(Mood.CALM, 0)
                _state.value = UiState.Home(Mood.CALM, emptyList(), null, note = "ни одной машины")
            } else beginSignIn()
            return
        }

        // Picks the stored node, else the only node, else the first online node, else the first
        // node.
        val node = nodes.firstOrNull { it.id == store.nodeId }
            ?: nodes.singleOrNull()
            ?: nodes.firstOrNull { it.online }
            ?: nodes.first()
        store.nodeId = node.id
        store.nodeName = node.name

        // An offline node skips the approvals call, so it counts as zero pending.
        val pending = if (node.online) cloud.approvals(node.id) else emptyList()
        val mood = mood(pending.size, !node.online)

        val prior = store.pending
        store.update(mood, pending.size)
        // Buzzes only when the count grows since the last saved value: 2 to 3 buzzes, but 3 to 3
        // or 3 to 1 does not.
        if (pending.size > prior) buzz()

        _state.value = UiState.Home(
            mood, pending, node.name,
            note = if (!node.online) (if (node.asleep) "машина спит" else "машина не отвечает") else null
        )
    }

    fun answer(request: GateRequest, approved: Boolean) {
        val nodeId = store.nodeId ?: return
        viewModelScope.launch {
            val current = _state.value as? UiState.Home ?: return@launch
            _state.value = current.copy(busy = true)
            val ok = cloud.answer(nodeId, request.lane, request.id, approved)
            // On failure it clears busy and sets a note; nothing is retried and no refresh runs.
            if (!ok) {
                (_state.value as? UiState.Home)?.let {
                    _state.value = it.copy(busy = false, note = "ответ не доехал")
                }
                return@launch
            }
            refresh()
        }
    }

    fun signOut() {
        loop?.cancel(); cloud.signOut(); store.forget()
        viewModelScope.launch { beginSignIn() }
    }

    private fun buzz() {
        val vib = (getApplication<Application>()
            .getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        // Any exception from vibrate is swallowed, and a missing manager gives no vibration.
        runCatching { vib?.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE)) }
    }
}
