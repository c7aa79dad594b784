/*
 * Tests the trial and purchase rules behind Pro. The app's own billing manager starts a seven-day
 * trial on first run. TrialPolicy.evaluate turns a clock value, a stored TrialRecord, a purchase
 * flag and a developer flag into trial state and a pro flag. New BillingManager instances read a
 * record written through TrialStore. Every test clears settings first. A test that overwrites the
 * record waits for the first-run trial to start, so its write is not replaced by the app's own.
 */
package pl.valnevo.gemmaserver.billing

import android.content.pm.ApplicationInfo
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.valnevo.gemmaserver.MainApplication
import pl.valnevo.gemmaserver.TestDevice

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * One day in milliseconds; every trial length below is counted in these.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() = TestDevice.clearSettings(app)

    @Test
    fun trialStartsOnFirstRunAndTheStoreAnswersUnpaid() {
        val billing = app.billing
        // The trial is set up asynchronously, so the test polls until it has started before it
        // checks the full state.
        TestDevice.waitUntil("trial") { billing.trialState.value.started }
        assertEquals(TrialState(started = true, active = true, daysRemaining = 7, expired = false), billing.trialState.value)
        assertTrue(billing.isPro.value)
        billing.restore()
        // Running the main looper lets the restore's callbacks finish; after that no price is
        // known.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(billing.proPrice.value)
    }

    @Test
    fun trialEndsAfterSevenDaysOrWhenTheClockGoesBack() {
        val now = 1_000 * day
        // One millisecond before the seventh day ends the trial is still active, and at exactly
        // seven days it has ended, so the limit is exclusive.
        assertTrue(TrialPolicy.evaluate(now + 7 * day - 1, TrialRecord(now, now, true), false, false).trial.active)
        val over = TrialPolicy.evaluate(now + 7 * day, TrialRecord(now, now, true), false, false)
        assertEquals(TrialState(started = true, active = false, daysRemaining = 0, expired = true), over.trial)
        assertFalse(over.pro)
        // The record's second time is two hours after the evaluation time, so the clock now reads
        // earlier than a recorded moment. The trial is then inactive, even though only one day has
        // passed since the first time.
        val rolledBack = TrialPolicy.evaluate(now, TrialRecord(now - day, now + 2 * 3_600_000L, true), false, false)
        assertFalse(rolledBack.trial.active)
        // Thirty days after the start, a purchase alone still gives Pro.
        assertTrue(TrialPolicy.evaluate(now + 30 * day, TrialRecord(now, now, true), purchased = true, devPro = false).pro)
        // The three fields are joined by '|', with 1 standing for true, and must survive encoding,
        // decoding and parsing unchanged.
        assertEquals(TrialRecord(now, now, true), TrialRecord.parse(TrialVault.decode(TrialVault.encode("$now|$now|1"))!!))
    }

    @Test
    fun developerOverrideCountsOnDebuggableBuildsOnlyAndAPurchaseUnlocks() {
        // The app's own manager starts the trial first; the test then replaces it with an old one.
        TestDevice.waitUntil("first run") { app.billing.trialState.value.started }
        // Nine days back is past the seven-day trial, so every manager built after this write sees
        // an expired trial.
        val longAgo = System.currentTimeMillis() - 9 * day
        TrialStore(app).write(TrialRecord(longAgo, longAgo, consumed = true))
        val release = BillingManager(app)
        release.setDevPro(true)
        TestDevice.waitUntil("trial read") { release.trialState.value.expired }
        // A flag that should stay false cannot be polled for, so the test waits a fixed time
        // before checking that the override had no effect.
        Thread.sleep(300)
        assertFalse(release.isPro.value)

        // With the app marked debuggable, managers built after this point honour the developer
        // override.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val debug = BillingManager(app)
        debug.setDevPro(true)
        TestDevice.waitUntil("dev pro") { debug.isPro.value }
        debug.setDevPro(false)
        TestDevice.waitUntil("dev pro off") { !debug.isPro.value }

        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // A purchased, acknowledged purchase of the app's product, delivered through the update
        // callback with an OK result, is enough to unlock Pro.
        val json = """{"productId":"${BillingManager.PRODUCT_ID}","purchaseState":1,"purchaseToken":"t","acknowledged":true}"""
        debug.onPurchasesUpdated(ok, mutableListOf(Purchase(json, "sig")))
        TestDevice.waitUntil("purchase") { debug.isPro.value }
    }
}
