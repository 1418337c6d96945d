package ru.lansalia.app

/**
 * Icons of the profile menu rows.
 */
enum class ProfileMenuIconType {
    Subscription,
    Email,
    Help,
    Privacy,
    About
}
