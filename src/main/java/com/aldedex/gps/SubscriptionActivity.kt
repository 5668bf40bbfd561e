/*
 * Decides at launch whether to show a subscription offer or go straight to MainActivity, and runs
 * the purchase flows when the offer is shown. onCreate first checks the device country against a
 * comma-separated list from remote config; a match records SUB_PAID and redirects, otherwise the
 * billing helper is set up and the owned inventory is queried. The layout is inflated and the
 * clicks are wired only when neither the key_free nor the key_paid product is owned; owning either
 * one records SUB_TRIAL or SUB_PAID in preferences and redirects. All these paths share the STATUS
 * preference and the count field, and purchase results return through onActivityResult into the
 * helper.
 */
package com.aldedex.gps

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Toast

import com.aldedex.gps.subscription.helper.IabHelper
import com.aldedex.gps.subscription.helper.IabResult
import com.aldedex.gps.subscription.helper.Inventory
import com.aldedex.gps.subscription.helper.Purchase
import com.aldedex.gps.utils.MyPreferenceHelper
import com.aldedex.gps.utils.RemoteConfigs
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.android.synthetic.main.activity_subscription.*

class SubscriptionActivity : AppCompatActivity() {
    // Stays 0 until the three-day panel has been shown once, then becomes 1. It decides whether
    // the close button or a failed purchase shows that panel or leaves the screen.
    var count = 0
    // Holds this launch's number after onCreate increments the stored counter.
    internal var count11: Int = 0
    private var firebaseAnalytics: FirebaseAnalytics? = null

    // Null until initSubscriptions runs, which happens only when no country matched. The launch
    // methods and onActivityResult check for null because of this.
    private var mBillingHelper: IabHelper? = null

    internal var countryRate: String = ""
    // Refilled in onCreate from remote config before any comparison uses it.
    internal var countryCheck: Array<String>

    init {
        // countryRate is still empty at this point, so the split yields one empty piece.
        // dropLastWhile removes it, leaving an empty array until onCreate fills it.
        val regex = Regex(",")
        countryCheck = regex.split(countryRate, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // STATUS is reset on every launch, so the check at the end of onCreate starts billing
        // unless a country match below overwrites it.
        MyPreferenceHelper.putStringValue("STATUS", "NOT_SUB", this)
        RemoteConfigs.getInstance().config = FirebaseRemoteConfig.getInstance()
        countryRate = RemoteConfigs.getInstance().config.getString("countryRate")

        val regex = Regex(",")
        // Entries are compared exactly with the lowercase two-letter result of
        // getDeviceCountryCode, so they must be lowercase and have no spaces. For example,
        // "vn,th," splits into vn, th and a trailing empty piece, and dropLastWhile removes that
        // piece.
        countryCheck = regex.split(countryRate, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        // The stored launch counter is read and incremented before it is saved, so the first
        // launch stores 1 and count11 keeps the new value.
        count11 = MyPreferenceHelper.getIntValue("count", this, 0)
        MyPreferenceHelper.putIntValue("count", ++count11, this)
        for (i in countryCheck.indices) {
            if (getDeviceCountryCode(this) == countryCheck[i]) {

                // This reads the number just saved. Launches 1 to 3 open MainActivity with
                // showRate set; from the fourth launch on it opens without it.
                if (MyPreferenceHelper.getIntValue("count", this, 0) <= 3) {
                    finish()
                    startActivity(Intent(this, MainActivity::class.java).putExtra("showRate", true))
                } else {
                    finish()
                    startActivity(Intent(this, MainActivity::class.java))

                }
                // SUB_PAID makes the NOT_SUB check below fail, so a matching country never reaches
                // billing setup.
                MyPreferenceHelper.putStringValue("STATUS", "SUB_PAID", this)
            }
        }

        // Reached with NOT_SUB only when no country matched. initSubscriptions then decides
        // asynchronously whether the offer screen is inflated.
        if (MyPreferenceHelper.getStringValue("STATUS", this) == "NOT_SUB") {
            initSubscriptions()
        }
    }

    // region init subscriptions
    private fun initSubscriptions() {
        // This is the only place the helper is created. For matching countries it is never built
        // and stays null.
        mBillingHelper = IabHelper(
            this,
            "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        )

        try {
            // The inventory query must wait until setup has finished, which is why it is issued
            // inside the setup callback.
            mBillingHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    if (!result.isFailure) {
                        mBillingHelper!!.queryInventoryAsync(object :
                            IabHelper.QueryInventoryFinishedListener {
                            override fun onQueryInventoryFinished(
                                result: IabResult?,
                                inventory: Inventory
                            ) {
                                // Both product ids are read from remote config on each call.
                                // Owning either one counts as an active subscription.
                                if ((!inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("key_free")))
                                    && (!inventory.hasPurchase(
                                        RemoteConfigs.getInstance().config.getString("key_paid")
                                    ))
                                ) {
                                    MyPreferenceHelper.putStringValue(
                                        "STATUS",
                                        "NOT_SUB",
                                        this@SubscriptionActivity
                                    )
                                    // The layout is inflated only here, so the synthetic view
                                    // references used by showScreenMainSub and initViewAndClick
                                    // exist only after this call. The main offer panel is shown
                                    // first.
                                    setContentView(R.layout.activity_subscription)

                                    showScreenMainSub()
                                    initViewAndClick()
                                } else {
                                    // key_free is checked first, so if both products are owned the
                                    // status becomes SUB_TRIAL.
                                    if (inventory.hasPurchase(
                                            RemoteConfigs.getInstance().config.getString("key_free")
                                        )
                                    ) {
                                        MyPreferenceHelper.putStringValue(
                                            "STATUS",
                                            "SUB_TRIAL",
                                            this@SubscriptionActivity
                                        )
                                    } else if (inventory.hasPurchase(
                                            RemoteConfigs.getInstance().config.getString("key_paid")
                                        )
                                    ) {
                                        MyPreferenceHelper.putStringValue(
                                            "STATUS",
                                            "SUB_PAID",
                                            this@SubscriptionActivity
                                        )
                                    }
                                    finish()
                                    startActivity(
                                        Intent(
                                            this@SubscriptionActivity,
                                            MainActivity::class.java
                                        )
                                    )
                                }
                            }
                        })

                    } else {
                        // A failed setup sends the user on without an offer and leaves STATUS as
                        // NOT_SUB.
                        finish()
                        startActivity(Intent(this@SubscriptionActivity, MainActivity::class.java))
                        MyPreferenceHelper.putStringValue("STATUS", "NOT_SUB", this@SubscriptionActivity)
                    }


                }
            })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            // Starting setup while another async operation is running throws here; the exception
            // is only printed.
            e.printStackTrace()
        }

    }
    // endregion

    // region init views and click
    internal fun initViewAndClick() {

        // Underlines the cancel label by adding the flag to the paint flags already set.
        tvCancel.paintFlags = tvCancel.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Both trial buttons call launchSubTrial. That method switches to the paid product once a
        // trial has been bought.
        textViewTrialSub3Days.setOnClickListener {
            try {
                launchSubTrial()
            } catch (e: IabHelper.IabAsyncInProgressException) {
                e.printStackTrace()
            }
        }
        // Cancel returns from the three-day panel to the main offer panel and does not reset
        // count.
        tvCancel.setOnClickListener {
            showScreenMainSub()

        }

        // Handler() uses the Looper of the thread that calls this method. The close button stays
        // hidden until 7000 ms have passed.
        val concurrentHandler = Handler()
        concurrentHandler.postDelayed({
            imgCloseSubMain.visibility = View.VISIBLE

            imgCloseSubMain.setOnClickListener {
                // count is shared with the purchase failure handlers. The first close, or the
                // first failed purchase, swaps to the three-day panel and sets count to 1; after
                // that, close leaves for MainActivity.
                if (count == 0) {
                    count = 1
                    showScreenMain3Days()
                } else {
                    finish()
                    val intentApp = Intent(this@SubscriptionActivity, MainActivity::class.java)
                    startActivity(intentApp)
                }
                val bundle1 = Bundle()
                bundle1.putString("clickCloseMain", "clickCloseMain")
                firebaseAnalytics!!.logEvent("clickCloseMain", bundle1)
            }

            // Runs once when the delay ends and writes NOT_SUB to STATUS at that moment.
            MyPreferenceHelper.putStringValue("STATUS", "NOT_SUB", this@SubscriptionActivity)
        }, 7000)

        textViewFreeTrialSubMain.setOnClickListener {
            try {
                launchSubTrial()
            } catch (e: IabHelper.IabAsyncInProgressException) {
                e.printStackTrace()
            }
        }

        // The premium button always goes straight to the paid product.
        textViewPremiumSubMain.setOnClickListener {
            try {
                launchSubPaid()
            } catch (e: IabHelper.IabAsyncInProgressException) {
                e.printStackTrace()
            }
        }
    }


// endregion

    // region show screen
    internal fun showScreenMain3Days() {
        // The two panels are kept exclusive: one is VISIBLE while the other is GONE.
        ctSub3Days.visibility = View.VISIBLE
        ctSubMain.visibility = View.GONE
    }

    internal fun showScreenMainSub() {
        ctSub3Days.visibility = View.GONE
        ctSubMain.visibility = View.VISIBLE
    }
    // endregion

    // region launch sub trial
    @Throws(IabHelper.IabAsyncInProgressException::class)
    private fun launchSubTrial() {
        if (mBillingHelper != null) {
            // IS_SUB_FREE is set only after a successful trial purchase below, so the trial flow
            // runs until then. After that, the trial buttons buy the paid product.
            if (MyPreferenceHelper.getBooleanValue("IS_SUB_FREE", this)) {
                launchSubPaid()
            } else {
                try {
                    // Request code 1001 is also used by the paid flow. The result comes back
                    // through onActivityResult, which hands it to the helper.
                    mBillingHelper!!.launchSubscriptionPurchaseFlow(
                        this,
                        RemoteConfigs.getInstance().config.getString("key_free"),
                        1001,
                        object : IabHelper.OnIabPurchaseFinishedListener {
                            override fun onIabPurchaseFinished(
                                result: IabResult,
                                purchase: Purchase?
                            ) {
                                if (!result.isFailure) {
                                    // A success whose sku differs from key_free does nothing: the
                                    // status does not change and no navigation happens.
                                    if (purchase!!.sku == RemoteConfigs.getInstance().config.getString(
                                            "key_free"
                                        )
                                    ) {
                                        MyPreferenceHelper.putStringValue(
                                            "STATUS",
                                            "SUB_TRIAL",
                                            this@SubscriptionActivity
                                        )

                                        MyPreferenceHelper.putBooleanValue(
                                            "IS_SUB_FREE",
                                            true,
                                            this@SubscriptionActivity
                                        )
                                        // MainActivity is started before finish. The analytics
                                        // event after finish still logs, because finish only
                                        // schedules the close.
                                        startActivity(
                                            Intent(
                                                this@SubscriptionActivity,
                                                MainActivity::class.java
                                            )
                                        )
                                        finish()
                                        val bundle1 = Bundle()
                                        bundle1.putString("buyFreeSuccessMain", "buyFreeSuccessMain")
                                        firebaseAnalytics!!.logEvent("buyFreeSuccessMain", bundle1)
                                    }
                                } else {
                                    // Only the first failure swaps to the three-day panel. Later
                                    // failures leave the current panel and only log the event and
                                    // reset STATUS.
                                    if (count == 0) {
                                        count = 1
                                        showScreenMain3Days()
                                    }

                                    val bundle1 = Bundle()
                                    bundle1.putString("buyFreeFailMain", "buyFreeFailMain")
                                    firebaseAnalytics!!.logEvent("buyFreeFailMain", bundle1)

                                    MyPreferenceHelper.putStringValue(
                                        "STATUS",
                                        "NOT_SUB",
                                        this@SubscriptionActivity
                                    )
                                }
                            }
                        })
                } catch (e: IllegalStateException) {
                    // An IllegalStateException from the helper shows a retry message, then
                    // flagEndAsync is called on the helper before the user taps again.
                    Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT)
                        .show()
                    mBillingHelper!!.flagEndAsync()

                }

            }
        }
    }
    // endregion

    // region launch sub paid
    @Throws(IabHelper.IabAsyncInProgressException::class)
    private fun launchSubPaid() {
        if (mBillingHelper != null) {

            try {
                mBillingHelper!!.launchSubscriptionPurchaseFlow(
                    this,
                    RemoteConfigs.getInstance().config.getString("key_paid"),
                    1001,
                    object : IabHelper.OnIabPurchaseFinishedListener {
                        override fun onIabPurchaseFinished(
                            result: IabResult,
                            purchase: Purchase?
                        ) {
                            // Mirrors the trial callback but checks key_paid. A mismatched sku on
                            // success likewise does nothing.
                            if (!result.isFailure) {

                                if (purchase!!.sku == RemoteConfigs.getInstance().config.getString(
                                        "key_paid"
                                    )
                                ) {
                                    MyPreferenceHelper.putStringValue(
                                        "STATUS",
                                        "SUB_PAID",
                                        this@SubscriptionActivity
                                    )
                                    startActivity(
                                        Intent(
                                            this@SubscriptionActivity,
                                            MainActivity::class.java
                                        )
                                    )
                                    // finish comes after startActivity, and the event below is
                                    // still logged.
                                    finish()
                                    val bundle1 = Bundle()
                                    bundle1.putString("paidSuccessMain", "paidSuccessMain")
                                    firebaseAnalytics!!.logEvent("paidSuccessMain", bundle1)
                                }
                            } else {
                                // Shares count with the close button and the trial flow, so the
                                // three-day panel appears at most once per activity instance.
                                if (count == 0) {
                                    count = 1
                                    showScreenMain3Days()
                                }
                                val bundle1 = Bundle()
                                bundle1.putString("paidFailMain", "paidFailMain")
                                firebaseAnalytics!!.logEvent("paidFailMain", bundle1)

                                MyPreferenceHelper.putStringValue(
                                    "STATUS",
                                    "NOT_SUB",
                                    this@SubscriptionActivity
                                )
                            }
                        }
                    })
            } catch (e: IllegalStateException) {
                Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
                // Same recovery as the trial flow: a retry message, then flagEndAsync on the
                // helper.
                mBillingHelper!!.flagEndAsync()
            }
        }

    }
    // endregion

    // region handle receive result activity
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper is null when billing was never set up on the country-match path. In that case
        // the result is dropped and super is not called.
        if (mBillingHelper == null) {
            return
        }

        // When handleActivityResult returns false the helper did not take this result, so it goes
        // to the default handling.
        if (!mBillingHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    // endregion

    // region get device country code
    private fun getDeviceCountryCode(context: Context): String? {
        // Returns a lowercase two-letter code from the first source that yields exactly two
        // characters. The order is SIM, then network (non-CDMA phones only), then the first
        // configured locale, and otherwise "us". For example, a SIM reporting "VN" gives "vn".
        var countryCode: String? = null
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        if (tm != null) {
            countryCode = tm.simCountryIso
            // A code of any other length, such as an empty string, moves on to the next source.
            if (countryCode != null && countryCode.length == 2)
                return countryCode.toLowerCase()

            // CDMA phones keep the SIM value; others fall back to the network country
            if (tm.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            } else
                countryCode = tm.networkCountryIso
            if (countryCode != null && countryCode.length == 2)
                return countryCode.toLowerCase()
        }
        // From Android N the locale list is used and its first entry is taken. Older versions read
        // the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            countryCode = context.resources.getConfiguration().locales.get(0).country
        } else {

            countryCode = context.resources.getConfiguration().locale.country
        }
        // An empty or longer locale country falls through to "us", so this method never returns
        // null.
        if (countryCode != null && countryCode.length == 2)
            return countryCode.toLowerCase()
        else
            return "us"
    }
    // endregion

    // region override on backpress
    override fun onBackPressed() {

    }
    // endregion
}
