package ru.lansalia.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

// Detaches the lifecycle observer when the effect leaves the composition
class ObserverRemoval(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Without this the activity keeps notifying an observer from a disposed composition.
     */
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
