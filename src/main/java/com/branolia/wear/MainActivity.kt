/*
 * Shows the watch UI in Compose by reading the view model's state and choosing one screen per
 * state, with retry and answer callbacks passed in.
 */
package com.branolia.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.wear.compose.material3.AppScaffold
import androidx.wear.compose.material3.MaterialTheme
import com.branolia.wear.ui.HomeScreen
import com.branolia.wear.ui.LoadingScreen
import com.branolia.wear.ui.SignInScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                AppScaffold {
                    // viewModel() hands back the same instance across recompositions and
                    // configuration changes, so state is not rebuilt.
                    val viewModel: WatchViewModel = viewModel()
                    val state by viewModel.state.collectAsStateWithLifecycle()
                    // Binding to value gives a local that can be smart-cast, which the delegated
                    // state property cannot be.
                    when (val value = state) {
                        is UiState.Loading -> LoadingScreen()
                        is UiState.SignIn -> SignInScreen(value, viewModel::retrySignIn)
                        is UiState.Home -> HomeScreen(value, viewModel::answer)
                    }
                }
            }
        }
    }
}
