package pl.valnevo.gemmaserver.billing

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pl.valnevo.gemmaserver.settings.SettingsStore

/**
 * The Pro purchase (Play Billing) and the 7-day trial. Pro is the purchase, the trial while it
 * lasts, or the developer override on a debuggable build. Without the Play Store it stays
 * unpaid and [proPrice] null.
 */
class BillingManager(context: Context) : PurchasesUpdatedListener {
    private val app = context.applicationContext
    private val store = SettingsStore(app)
    private val trialStore = TrialStore(app)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val debuggable = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private val _isPro = MutableStateFlow(false)
    val isPro: StateFlow<Boolean> = _isPro
    private val _proPrice = MutableStateFlow<String?>(null)
    val proPrice: StateFlow<String?> = _proPrice
    private val _trialState = MutableStateFlow(TrialState())
    val trialState: StateFlow<TrialState> = _trialState

    private var product: ProductDetails? = null
    private val client = BillingClient.newBuilder(app)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    init {
        scope.launch {
            // The trial starts on the first run, unless Pro was already bought.
            trialStore.ensureStarted(System.currentTimeMillis(), store.isPro.first())
            combine(store.isPro, store.devPro) { _, _ -> }.collect { publish() }
        }
        connect()
    }

    /** Trial, purchase and developer override as they count right now. */
    internal suspend fun evaluate(): Entitlement = TrialPolicy.evaluate(
        System.currentTimeMillis(), trialStore.read(), store.isPro.first(), debuggable && store.devPro.first(),
    )

    private suspend fun publish() {
        val e = evaluate()
        _isPro.value = e.pro
        _trialState.value = e.trial
    }

    /** Records that the app ran now (a clock set back ends the trial) and re-evaluates. */
    fun refreshTrial() {
        scope.launch {
            trialStore.bumpLastSeen(System.currentTimeMillis())
            publish()
        }
    }

    /** The developer override; it is stored and counts on debuggable builds only. */
    fun setDevPro(enable: Boolean) {
        if (debuggable) scope.launch { store.setDevPro(enable) }
    }

    fun restore() {
        if (!client.isReady) return connect()
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        ) { result, purchases -> if (result.responseCode == BillingClient.BillingResponseCode.OK) onOwned(purchases) }
    }

    fun launchPurchase(activity: Activity) {
        val details = product ?: return connect()
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()),
        ).build()
        client.launchBillingFlow(activity, params)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) onOwned(purchases)
    }

    private fun connect() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return
                queryProduct()
                restore()
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun queryProduct() {
        val query = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.INAPP).build()
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(query)).build()) { _, list ->
            product = list.firstOrNull()
            _proPrice.value = product?.oneTimePurchaseOfferDetails?.formattedPrice
        }
    }

    /** Stores whether [purchases] hold a bought Pro, acknowledging a new purchase. */
    private fun onOwned(purchases: List<Purchase>) {
        val pro = purchases.filter { PRODUCT_ID in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED }
        pro.filter { !it.isAcknowledged }.forEach {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
        }
        scope.launch { store.setPro(pro.isNotEmpty()) }
    }

    companion object {
        const val PRODUCT_ID = "gemserv_pro"
    }
}
