/*
 * Two login steps, Email and Code.
 */
package ru.lansalia.app

enum class LoginStep {
    Email,
    Code,
}
