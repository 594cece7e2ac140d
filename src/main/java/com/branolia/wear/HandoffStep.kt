/*
 * Sealed set of steps; only Waiting and Failed carry a payload.
 */
package com.branolia.wear

sealed interface HandoffStep {
    data class Waiting(val userCode: String) : HandoffStep
    data object SignedIn : HandoffStep
    data object Expired : HandoffStep
    data class Failed(val reason: String) : HandoffStep
}
