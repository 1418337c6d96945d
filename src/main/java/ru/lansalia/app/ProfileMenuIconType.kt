package ru.lansalia.app

/**
 * Private to this file, so only code here can use it.
 */
private enum class ProfileMenuIconType {
    Subscription,
    Email,
    Help,
    Privacy,
    About
}
