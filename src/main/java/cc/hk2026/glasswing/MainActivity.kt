package cc.hk2026.glasswing

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import cc.hk2026.glasswing.ui.AppState

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels() so AppState survives configuration changes such as rotation
     * instead of being rebuilt.
     */
    private val state: AppState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { Root(state) }
    }
}
