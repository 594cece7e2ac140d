package com.branolia.wear

import com.branolia.kit.LogFace
import com.branolia.kit.Mood

/**
 * The states the main screen can show.
 */
sealed interface UiState {
    /** Nothing to show yet. */
    data object Loading : UiState

    /** Signing in with a user code, with an optional error. */
    data class SignIn(
        val userCode: String?,
        val error: String? = null,
    ) : UiState

    /** Signed in: the current mood, pending approvals and the node name. */
    data class Home(
        val mood: Mood,
        val approvals: List<GateRequest>,
        val nodeName: String?,
        val busy: Boolean = false,
        val note: String? = null,
    ) : UiState {
        /** The face for the current mood. */
        val face: LogFace get() = mood.face
    }
}
