/*
 * Two login steps, Email and Code, visible only inside this file.
 */
package ru.lansalia.app

private enum class LoginStep {
    Email,
    Code,
}
