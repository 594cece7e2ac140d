/*
 * Immutable value holding a request's identifiers and text; orphaned defaults to false.
 */
package com.branolia.wear

data class GateRequest(
    val id: String,
    val lane: String,
    val who: String,
    val block: String,
    val subject: String,
    val orphaned: Boolean = false,
)
