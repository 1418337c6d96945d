/*
 * Covers buying a plan and add-on minutes on the subscription screen against StubBackend. The app
 * creates a payment, opens its page at the backend's /pay/<id> address and saves the id as
 * pending. On each resume it checks the payment: unpaid, it stays pending with nothing shown;
 * paid, it is applied, announced by a toast and new minute totals, and the pending id is cleared.
 * resume takes the activity down to CREATED and back, as a return from the browser would.
 */
package ru.lansalia.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.lansalia.stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    @get:Rule
    val app = AppRule(mainThreadEffects = true)

    private fun scrollTap(text: String) {
        app.scrollTo(text)
        app.tap(text)
    }

    /** Waits for the payment page the app opens and returns the stand-in's payment behind it. */
    private fun openedPayment(sku: String): StubBackend.Payment {
        val shadowApp = shadowOf(app.context as Application)
        // Waits until an activity start is recorded; the backend must then hold exactly one
        // payment.
        app.compose.waitUntil(10_000) { shadowApp.peekNextStartedActivity() != null }
        val page = shadowApp.nextStartedActivity
        val payment = app.backend.payments.values.single()
        assertEquals(sku, payment.sku)
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("${app.backend.baseUrl}/pay/${payment.id}", page.dataString)
        assertEquals(payment.id, PaymentApi.getPendingPaymentId(app.context))
        return payment
    }

    /**
     * Dropping to CREATED and rising again runs the resume callbacks once more.
     */
    private fun resume() = app.compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        .moveToState(Lifecycle.State.RESUMED)

    @Test
    fun signedOutPurchaseGoesThroughLoginAndIsAppliedOncePaid() {
        app.tap("Подписка")
        app.waitText("30 из 30")
        app.scrollTo("История 30 дней")
        app.compose.onAllNodesWithText("Подробнее")[0].performClick()
        // Signed out, choosing a plan opens login first; once the code is accepted the purchase
        // goes on to the payment page.
        scrollTap("Выбрать FRAZO")
        app.waitText("Введите вашу почту")
        app.type("ann@mail.ru")
        app.tap("Получить код")
        app.waitText("Проверьте почту")
        app.type(app.backend.outbox.last().code)
        app.tap("Продолжить")
        val payment = openedPayment("frazo")
        app.waitText("Осталось минут")

        // Back from the payment page unpaid: checked once, still pending, nothing shown.
        resume()
        // An unpaid payment shows nothing on screen, so the check is seen through its log line.
        app.compose.waitUntil(10_000) { ShadowLog.getLogsForTag("FRAZO_PAYMENT").any { "STATUS pending" in it.msg } }
        app.compose.waitForIdle()
        assertEquals(payment.id, PaymentApi.getPendingPaymentId(app.context))
        assertNull(ShadowToast.getTextOfLatestToast())

        // Marked paid on the backend; the next resume applies it, and the balance goes from 30 to
        // 60.
        payment.paid = true
        app.expectToast("Тариф FRAZO подключён") { resume() }
        app.waitText("60 из 60")
        assertNull(PaymentApi.getPendingPaymentId(app.context))
    }

    @Test
    fun addOnMinutesCardAndItsPayment() {
        app.signIn("ann@mail.ru")
        app.tap("Подписка")
        app.waitText("30 из 30")
        app.scrollTo("Купить 60 минут · 249 ₽")
        // The card starts at 60 minutes for 249 ₽ and steps by 60 minutes and 249 ₽, so one "+"
        // gives 120 for 498, and "−" is disabled at 60.
        app.compose.onNodeWithText("−").assertIsNotEnabled()
        scrollTap("+")
        app.waitText("Купить 120 минут · 498 ₽")
        app.compose.onNodeWithText("−").assertIsEnabled().performClick()
        app.waitText("Купить 60 минут · 249 ₽")
        app.compose.onNodeWithText("−").assertIsNotEnabled()

        // Reaching 180 minutes suggests Pro, and its button opens the Pro card.
        scrollTap("+")
        app.compose.onNodeWithText("Возможно, Pro выгоднее").assertDoesNotExist()
        scrollTap("+")
        app.tap("Посмотреть FRAZO Pro")
        app.compose.onNodeWithText("Возможно, Pro выгоднее").assertDoesNotExist()
        app.compose.onNodeWithText("Выбрать FRAZO Pro").assertExists()

        // At 180 minutes the price is 3 × 249 = 747 ₽, and the payment's sku is "minutes:180".
        scrollTap("Купить 180 минут · 747 ₽")
        val payment = openedPayment("minutes:180")
        payment.paid = true
        app.expectToast("Добавлено 180 минут") { resume() }
        // The 180 add-on minutes join the 30 included, giving 210 against the plan's 30.
        app.waitText("210 из 30")
    }
}
