/*
 * Unchecked exception with a fixed message and no extra fields.
 */
package ru.lansalia.app

class FrazoBackgroundAcceptedException : RuntimeException("FRAZO_BACKGROUND_ACCEPTED")
