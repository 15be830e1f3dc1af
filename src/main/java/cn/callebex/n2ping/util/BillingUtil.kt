/*
 * Connects to Google Play Billing, starts purchase flows and sends finished purchases to a server.
 * It also prices the products a web page asks for and returns those prices to the page through
 * JavaScript. initBillingClient must run first: it creates the shared billingClient, and its setup
 * callback sets isConnected and sweeps existing purchases through queryPendingPurchases. Each
 * purchase that reaches PURCHASED goes through handlePurchase, consumeAsync and orderFinish, which
 * uploads it and keeps a local copy when the upload is refused or fails. onUrlProducts prices
 * subscription and one-time ids separately and uses queryNum to report once both are done.
 */
package cn.callebex.n2ping.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.WebView
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.bean.GooglePayPriceBean
import cn.callebex.n2ping.bean.GooglePayProductBean
import cn.callebex.n2ping.util.googlepay.GooglePurchase
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.reflect.TypeToken
import java.util.Objects
import util.core.JsonDecoder
import org.json.JSONException
import org.json.JSONObject
import org.xutils.ex.DbException

@SuppressLint("StaticFieldLeak")
class BillingUtil {
    /**
     * All state and methods live in the companion object, so every caller shares one billing
     * connection, one price map and one product-type flag.
     */
    companion object{
        /**
         * Set only by initBillingClient; any other method that reads it before then throws
         * UninitializedPropertyAccessException, except closeConnection, which catches it.
         */
        lateinit var billingClient: BillingClient
        /**
         * Product type of the latest startBilling call; the already-owned branch of the update
         * listener and the upload in orderFinish both read it, so it applies to whichever purchase
         * completes next.
         */
        var subScript = false
        const val TAG = "BillingUtilLog"
        /**
         * Maps product id to a price object; a later query for the same id replaces the earlier
         * entry, and entries from earlier calls stay in the map.
         */
        var productPriceJson: JSONObject = JSONObject()
        /**
         * Counts how many of the two price lists (subscription and one-time) have finished; the
         * page is told only when it reaches exactly 2.
         */
        var queryNum = 0
        /**
         * True only between a successful setup callback and a disconnect or a new
         * initBillingClient call; startBilling and queryPendingPurchases do nothing while it is
         * false.
         */
        var isConnected = false

        // 连接BillingClient

        @SuppressLint("UseKtx")
        fun initBillingClient(context: Context) {
            // The listener gets the results of flows started by launchBillingFlow. An OK code with
            // purchases hands each one to handlePurchase. ITEM_ALREADY_OWNED re-queries owned
            // purchases of the type chosen by subScript and handles them, so an owned item is
            // consumed and uploaded. USER_CANCELED is only logged, and all other codes go to
            // handleBillingError. Pending purchases are enabled for one-time products and prepaid
            // plans.
            billingClient = BillingClient.newBuilder(context).setListener(PurchasesUpdatedListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // 处理购买信息（发放商品、验证订单等）
                    purchases.forEach { purchase ->
                        handlePurchase(purchase)
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // 用户取消购买
                    Log.d(TAG, "User canceled the purchase flow")
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // 用户已经拥有该商品，尝试查询已购买的商品
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(if (subScript) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
                        .build()) { result, purchases ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            // 处理已拥有的商品
                            purchases.forEach { purchase ->
                                handlePurchase(purchase)
                            }
                        }
                    }
                } else {
                    // 其他错误处理
                    handleBillingError(billingResult)
                }
            }).enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts() // 启用一次性购买（INAPP类型）
                .enablePrepaidPlans() // 启用预付订阅
                .build()).build()

            // Cleared before connecting, so calls made while setup is still running see a
            // disconnected client.
            isConnected = false
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Only an OK code counts as connected; the sweep of existing purchases runs at
                    // once, so purchases completed while no listener was active still get consumed
                    // and uploaded.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        isConnected = true
                        Log.d(TAG, "Billing setup finished successfully")
                        // 连接成功，可以查询商品或进行其他操作
                        // 在连接成功后检查并处理可能存在的延迟支付
                        queryPendingPurchases()
                    } else {
                        isConnected = false
                        // 连接失败，处理错误
                        Log.e(TAG, "Billing setup failed: ${billingResult.debugMessage}")
                        // 提供更具体的错误处理
                        handleBillingError(billingResult)
                    }
                }

                // No reconnect happens here; the flag stays false until a later initBillingClient
                // call succeeds, and purchases are refused with a toast until then.
                override fun onBillingServiceDisconnected() {
                    Log.d(TAG, "startBilling: ${"onBillingServiceDisconnected"}")
                    ToastUtils.showShort("onBillingServiceDisconnected")
                    // 设置连接状态为未连接
                    isConnected = false
                }
            })
        }


        // 处理回调的结果
        fun handlePurchase(purchase: Purchase) {
            // 检查购买状态是否为已购买
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                // PENDING and other states stop here; a pending purchase that later becomes
                // PURCHASED is handled when queryPendingPurchases runs on a later connection.
                Log.d(TAG, "Purchase is not in PURCHASED state: ${purchase.purchaseState}")
                return
            }

            // Consuming comes before the server upload; orderFinish runs only after a successful
            // consume, so a failed consume leaves the purchase to be found again by a later sweep.
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient.consumeAsync(params) { billingResult, _ ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    orderFinish(purchase)
                } else {
                    // 处理确认失败的情况
                    Log.e(TAG, "Failed to consume purchase: ${billingResult.debugMessage}")
                }
            }
        }

        private fun orderFinish(purchase: Purchase) {
            // The three purchase fields are bundled into one JSON object; if a put throws, the
            // partly filled object is still encoded and sent.
            val orderJson = JSONObject()
            try {
                orderJson.put("signatureData", purchase.signature)
                orderJson.put("purchaseData", purchase.originalJson)
                orderJson.put("purchaseToken", purchase.purchaseToken)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The signature, original JSON and token are sent encoded by TextCodec, never as
            // plain JSON.
            val aes = TextCodec.encode(orderJson.toString())
            // Sends the user id, the encoded order and the subScript flag; the server's answer
            // decides whether a local copy is kept.
            WebAPI.finishGooglePurchase(BaseInfo.uid, aes, subScript, object : CallebexWebAPI.CallebexCallback() {
                override fun onSuccess(result: String) {
                    super.onSuccess(result)
                    val message = JsonDecoder.decodeJson(result)
                    Log.d(TAG, message.toString())
                    try {
                        // Code 0 means the server accepted the order. Any other code saves the
                        // signature and original JSON to the local database, and the purchase
                        // token is not part of that saved record.
                        if (message.getInt("code") == 0) {
                            ToastUtils.showShort("购买成功")
                            Log.i(TAG, "上传订单成功$orderJson")
                        } else {
                            Log.d(TAG, "上传订单失败$orderJson")
                            try {
                                // 本地保存订单
                                N2pingApplication.dbManager.save(GooglePurchase(purchase.signature, purchase.originalJson))
                            } catch (e: DbException) {
                                e.printStackTrace()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                // A network or callback error is handled like a refused upload: the order is saved
                // locally instead.
                override fun onError(ex: Throwable, isOnCallback: Boolean) {
                    super.onError(ex, isOnCallback)
                    Objects.toString(purchase)
                    Log.d(TAG, ex.toString())
                    try {
                        // 本地保存订单
                        N2pingApplication.dbManager.save(GooglePurchase(purchase.signature, purchase.originalJson))
                    } catch (e: DbException) {
                        e.printStackTrace()
                    }
                }
            })
        }

        // 处理Google Play Billing错误
        private fun handleBillingError(billingResult: BillingResult) {
            // Only logs the code; nothing is returned, so callers learn nothing beyond the log
            // line.
            val errorCode = billingResult.responseCode
            // 记录错误信息到日志
            Log.e(TAG, "Billing error: $errorCode, ${billingResult.debugMessage}")
        }

        /**
         * The JSON list follows the marker "?products="; every occurrence of that marker is
         * removed before Gson parses the rest as product beans.
         */
        fun onUrlProducts(url: String, webView: WebView) {
            val myListType = object : TypeToken<List<GooglePayProductBean>>() {}.type
            val productBeans: List<GooglePayProductBean> =
                GsonUtils.fromJson(url.replace("?products=", ""), myListType) as List<GooglePayProductBean>
            val productSTypes = listOf(
                BillingClient.ProductType.SUBS,
                BillingClient.ProductType.INAPP
            )
            val queryProductSList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
            val queryProductIList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
            // Each bean goes to the subscription list when its subscription flag is true and to
            // the one-time list otherwise, so each details query built below holds a single
            // product type.
            for (bean in productBeans) {
                var productNames = productSTypes[0]
                if (!bean.subscription) {
                    productNames = productSTypes[1]
                }
                if(productNames == BillingClient.ProductType.SUBS){
                    val product: QueryProductDetailsParams.Product =
                        QueryProductDetailsParams.Product.newBuilder().setProductType(productNames)
                            .setProductId(bean.id)
                            .build()
                    queryProductSList.add(product)
                }else{
                    val product: QueryProductDetailsParams.Product =
                        QueryProductDetailsParams.Product.newBuilder().setProductType(productNames)
                            .setProductId(bean.id)
                            .build()
                    queryProductIList.add(product)
                }
            }
            // Reset before the queries start; an empty list counts as already finished. Example:
            // one subscription bean and no one-time beans gives queryNum 1 at once, and the single
            // SUBS callback raises it to 2 and reports. With both lists filled, each callback adds
            // 1 and whichever finishes second reports.
            queryNum = 0
            if(queryProductSList.size == 0){
                queryNum += 1
            }else{
                queryProductPrice(queryProductSList, webView)
            }

            if(queryProductIList.size == 0){
                queryNum += 1
            }else{
                queryProductPrice(queryProductIList, webView)
            }
        }

        fun queryProductPrice(queryProductList: List<QueryProductDetailsParams.Product>, webView: WebView){
            // 获取productDetailsList列表
            val productDetailsListParams: QueryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProductList.toList())
                .build()
            // Runs once per list; each result adds its prices to productPriceJson before counting
            // toward queryNum, so the report carries every price gathered so far.
            billingClient.queryProductDetailsAsync(productDetailsListParams) { billingResult: BillingResult, productDetailsList: List<ProductDetails> ->
                Log.d(TAG, billingResult.toString())
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (productDetails in productDetailsList) {
                        // A one-time offer fills only the first price slot of the bean;
                        // subscriptions read the pricing phases of their first subscription offer.
                        if (productDetails.oneTimePurchaseOfferDetails != null) {
                            // 单独购买
                            val oneTimePurchaseOfferDetails = productDetails.oneTimePurchaseOfferDetails
                            val formattedPrice = oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                            Log.d(TAG, "formattedPrice:$formattedPrice")
                            val json = GsonUtils.toJson(GooglePayPriceBean(formattedPrice,"", ""))
                            Log.d(TAG, "priceBeanJson:$json")
                            productPriceJson.put(productDetails.productId, JSONObject(json))
                        } else {
                            // 订阅商品处理
                            //订阅制分两种一种是直接支付费用一种是先试用才显示价格
                            // 需要检查pricingPhaseList的大小来确定是哪种情况
                            val pricingPhaseList = productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList
                            Log.d(TAG, "pricingPhaseList.size:${pricingPhaseList.size}")
                            // One phase is a plain subscription, and its price goes in the third
                            // slot. With two or more phases, phase 0 (the trial or introductory
                            // price) fills the second slot and phase 1 the third, so phases
                            // [trial, regular] give ("", trial, regular). With zero phases nothing
                            // is stored for that id.
                            if (pricingPhaseList.size == 1) {
                                // 订阅商品
                                val formattedPrice = productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].formattedPrice
                                Log.d(TAG, "formattedPrice:$formattedPrice")
                                val json = GsonUtils.toJson(GooglePayPriceBean("", "", formattedPrice))
                                Log.d(TAG, "priceBeanJson:$json")
                                productPriceJson.put(productDetails.productId, JSONObject(json))
                            } else if (pricingPhaseList.size > 1) {
                                // 订阅商品（包含试用期）
                                val trialPrice = productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].formattedPrice
                                val originalPrice = productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[1].formattedPrice
                                Log.d(TAG, "formattedPrice:$trialPrice")
                                Log.d(TAG, "formattedPrice:$originalPrice")
                                val json = GsonUtils.toJson(GooglePayPriceBean("", trialPrice, originalPrice))
                                Log.d(TAG, "priceBeanJson:$json")
                                productPriceJson.put(productDetails.productId, JSONObject(json))
                            }
                        }
                    }
                }else {
                    // A failed query still counts as finished, so the page is still told once both
                    // lists resolve, just without this list's prices.
                    Log.e(TAG, "Failed to query product details for pricing: ${billingResult.debugMessage}")
                    // 请求失败，根据需要进行错误处理
                    queryNum += 1
                    if(queryNum == 2){
                        retportToH5(webView)
                    }
                    return@queryProductDetailsAsync
                }

                queryNum += 1
                if(queryNum == 2){
                    retportToH5(webView)
                }
            }
        }

        /**
         * The map is joined into a single-quoted JavaScript string, so the page's emitter gets the
         * JSON as text under the event getGoogleProducts; the call is posted to the UI thread
         * because WebView must be used there and this runs from a billing callback.
         */
        fun retportToH5(webView: WebView){
            Log.d(TAG, "retportToH5: $productPriceJson")
            ThreadUtils.runOnUiThread {
                webView.evaluateJavascript(
                    "window.androidGoogleProductionEventEmitter.emit('getGoogleProducts', '" + productPriceJson + "')"
                ) { }
            }
        }

        // 查询挂起的购买并尝试完成它们
        fun queryPendingPurchases() {
            // Relies on the setup callback having set the flag; when called from that callback,
            // this check passes.
            if (!isConnected) {
                Log.d(TAG, "BillingClient not connected, cannot query pending purchases")
                return
            }
            
            // 查询所有挂起的购买
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchases.forEach { purchase ->
                        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                            Log.d(TAG, "Found pending purchase: ${purchase.orderId}")
                        } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase)
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to query INAPP purchases: ${billingResult.debugMessage}")
                }
            }
            
            // 同样查询订阅
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchases.forEach { purchase ->
                        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                            Log.d(TAG, "Found pending subscription: ${purchase.orderId}")
                        } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase)
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to query SUBS purchases: ${billingResult.debugMessage}")
                }
            }
        }

        /**
         * 向Google发送支付请求
         *
         */
        @SuppressLint("UseKtx")
        fun startBilling(activity: Activity, productID: String, orderId: String, isSubScript: Boolean) {
            // Refuses with a toast when not connected instead of queuing the purchase.
            if(!isConnected){
                ToastUtils.showShort("当前支付方式暂不支持")
                return
            }
            // 构建包含产品信息的 QueryProductDetailsParams 对象
            val productTypeList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productID)
                    .setProductType(
                        if (isSubScript) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
                    )
                    .build()
            )
            // Set before the async query, so the listener and orderFinish treat the resulting
            // purchase as this type.
            subScript = isSubScript
            val queryProductDetailsParams: QueryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productTypeList).build()

            billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                object : ProductDetailsResponseListener {
                    // 查询产品详细信息的回调
                    override fun onProductDetailsResponse(
                        billingResult: BillingResult,
                        productDetailsList: List<ProductDetails>
                    ) {
                        // 检查响应是否成功
                        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Failed to query product details: ${billingResult.debugMessage}")
                            handleBillingError(billingResult)
                            return
                        }

                        // An empty list with an OK code is taken to mean Google Play payment is
                        // unavailable here, and the user is told to choose another method.
                        if (productDetailsList.isEmpty()) {
                            ToastUtils.showShort("Google支付不可用\n未安装Google服务框架\n或当前地区不可用\n请选择其他方式完成支付")
                        } else {
                            // 选择用于启动购买流程的 ProductDetails 对象
                            val selectedProductDetails = productDetailsList[0]
                            // Subscriptions need an offer token, and the first offer's token is
                            // used; one-time products have no subscription offers, so their params
                            // are built without a token.
                            var offerToken = ""
                            if(selectedProductDetails.subscriptionOfferDetails != null){
                                offerToken = selectedProductDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
                            }

                            val productDetailsParamsList = if(isSubScript){
                                listOf(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // getProductDetails() 的检索对象
                                        .setProductDetails(selectedProductDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                                )
                            }else{
                                listOf(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // getProductDetails() 的检索对象
                                        .setProductDetails(selectedProductDetails)
                                        .build()
                                )
                            }

                            val builder = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(orderId)
                            // 提交参数，以启动结账界面
                            val billingFlowParams = builder.build()

                            // 启动结账界面
                            val flowResult = billingClient.launchBillingFlow(activity, billingFlowParams)
                            // Only a failure to start the flow is handled here; the purchase
                            // result itself arrives later in the update listener set up by
                            // initBillingClient.
                            if (flowResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                // 启动购买流程失败
                                Log.e(TAG, "Failed to launch billing flow: ${flowResult.debugMessage}")
                                handleBillingError(flowResult)
                            }
                        }
                    }
                },
            )
        }

        // 关闭连接
        fun closeConnection() {
            // Any exception, including an uninitialized billingClient, is caught and only logged.
            try {
                billingClient.endConnection()
            } catch (ignored: Exception) {
                Log.d(TAG, "startBilling: ${"endConnection"}")
            }
        }
    }
}
