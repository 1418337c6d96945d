package ru.lansalia.app

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import ru.lansalia.stubs.StubBackend

/**
 * Runs the real MainActivity against the stand-in backend: starts the backend and points the
 * app's base address at it, initialises WorkManager as the device's startup provider would, lets
 * [prepare] set up the device and the backend account, then launches the activity.
 */
class AppRule(
    private val onboarded: Boolean = true,
    mainThreadEffects: Boolean = false,
    private val prepare: AppRule.() -> Unit = {},
) : TestRule {
    val backend = StubBackend().apply { processingPolls = 1; speakerPolls = 2 }
    /**
     * By default Compose's test dispatcher resumes the app's coroutines on the IO thread their
     * request ran on, where a Toast cannot be made. With [mainThreadEffects] they resume on the
     * main thread, as on a device; performScrollTo does not return then, so those tests swipe.
     */
    @OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
    val compose = createAndroidComposeRule(
        MainActivity::class.java,
        if (mainThreadEffects) StandardTestDispatcher() else EmptyCoroutineContext
    )
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The stand-in's account for this device's current token. */
    fun account(): StubBackend.Account = backend.account(FrazoAuth.getAccessToken())

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(object : ExternalResource() {
            override fun before() {
                backend.start()
                System.setProperty("lansalia.api.base", backend.baseUrl)
                WorkManagerTestInitHelper.initializeTestWorkManager(
                    context,
                    Configuration.Builder().setExecutor(SynchronousExecutor()).build()
                )
                context.getSharedPreferences("frazo_preferences", Context.MODE_PRIVATE).edit()
                    .putBoolean("onboarding_completed", onboarded).commit()
                FrazoAuth.init(context)
                prepare()
            }

            override fun after() = backend.stop()
        }).around(compose).apply(base, description)
}
