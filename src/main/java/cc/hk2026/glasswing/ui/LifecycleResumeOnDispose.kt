/*
 * Compose effect result: when the effect leaves composition, dispose detaches the observer from
 * the owner's lifecycle so it stops receiving events.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleResumeOnDispose(
    internal val owner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
