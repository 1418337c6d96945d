package ru.lansalia.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

// Callbacks used by the subscription screen's layout and its click handlers.

internal fun subscriptionScreenEmptyAction1(): Unit {
}

internal fun subscriptionScreenEmptyAction2(): Unit {
}

internal fun subscriptionScreenEmptyAction3(): Unit {
}

internal fun subscriptionScreenTextChanged(it: String): Unit {
}

// Stores the bottom edge of the placed element in root coordinates.
internal fun subscriptionScreenOnPlaced(state: MutableState<Float>, coordinates: LayoutCoordinates): Unit {
    // With the top at y 100 and a height of 40, this records 140; both values are in pixels.
    state.value = coordinates.positionInRoot().y + coordinates.size.height
}

internal fun subscriptionScreenSelectFrazo(onSelect: (String) -> Unit): Unit {
    // Same callback as the minutes option, but with a fixed key.
    onSelect("frazo")
}

internal fun subscriptionScreenSliderValue1(value: Float): Unit {
}

internal fun subscriptionScreenSelectPro(onSelect: (String) -> Unit): Unit {
    onSelect("pro")
}

internal fun subscriptionScreenSliderValue2(value: Float): Unit {
}

internal fun subscriptionScreenIncrement(state: MutableState<Int>): Unit {
    state.value = state.value + 1
}

internal fun subscriptionScreenSelectMinutes(onSelect: (String) -> Unit, minutes: Int): Unit {
    // The count follows a colon in the key, so 30 minutes reaches the callback as "minutes:30".
    onSelect("minutes:$minutes")
}

internal fun subscriptionScreenEmptyAction4(): Unit {
}
