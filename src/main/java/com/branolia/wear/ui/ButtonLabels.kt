/*
 * Supplies retry, no and yes button labels as composable RowScope lambdas, each showing one fixed
 * Russian word through Wear Material3 Text.
 */
package com.branolia.wear.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.material3.Text

internal object ButtonLabels {
    internal val retryButtonLabel: @Composable (RowScope.() -> Unit) = { Text("ещё раз") }

    internal val noButtonLabel: @Composable (RowScope.() -> Unit) = { Text("нет") }

    internal val yesButtonLabel: @Composable (RowScope.() -> Unit) = { Text("да") }
}
