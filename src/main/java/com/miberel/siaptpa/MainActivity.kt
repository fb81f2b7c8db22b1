/*
 * Shows the home screen: a tabbed pager filled from the category list that a MainViewModel emits,
 * plus a loading spinner that gives way to a problem message if no data arrives within about ten
 * seconds. Each resume asks a remote dialog service for update info. On the first resume, and
 * after that on every fourth, it also asks for a promotional dialog, and pausing cancels both
 * pending requests. startLoading and stopLoading share one Timer field, and onResume must set the
 * two call fields before onPause cancels them.
 */
package com.miberel.siaptpa

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.google.android.gms.ads.MobileAds
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.miberel.siaptpa.data.MainViewModel
import com.miberel.siaptpa.data.dialog.DialogPromoteModel
import com.miberel.siaptpa.data.dialog.DialogRepository
import com.miberel.siaptpa.data.dialog.DialogServices
import com.miberel.siaptpa.data.dialog.DialogUpdateModel
import com.miberel.siaptpa.view.dialog.PromoteDialog
import com.miberel.siaptpa.view.dialog.PromoteDialogListener
import com.miberel.siaptpa.view.dialog.UpdateDialog
import com.miberel.siaptpa.view.home.HomePagerAdapter

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    lateinit var pagerAdapter: HomePagerAdapter
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Tab labels, one per category in the same order as the adapter's pages; the tab strategy
     * indexes into this list by position.
     */
    var categoryList: List<String> = listOf()
    /**
     * Replaced on every load so that only the newest timeout can fire.
     */
    lateinit var timer: Timer
    private lateinit var dialogServices: DialogServices
    private lateinit var callUpdate: Call<DialogUpdateModel>
    private lateinit var callPromote: Call<DialogPromoteModel>
    /**
     * Counts resumes since the last promotional request and goes back to 0 once it passes 3.
     */
    var resumeCount = 0
    /**
     * Stays true until the first onResume has requested the promotional dialog.
     */
    var firstOpen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        MobileAds.initialize(this)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        supportActionBar?.elevation = 0f
        loadData()
    }

    /**
     * Every emission builds a new adapter and a new tab mediator, so later data replaces the
     * earlier pages instead of adding to them.
     */
    private fun loadData() {
        startLoading()
        val model = MainViewModel()
        model.getCategories().observe(this, Observer {
            pagerAdapter = HomePagerAdapter(this)
            viewPager.adapter = pagerAdapter
            // The label lambda reads categoryList when tabs are built, not at this point, so
            // categoryList is filled below before updateData gives the adapter its pages.
            TabLayoutMediator(
                tabs,
                viewPager,
                TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                    tab.text = categoryList[position]
                }
            ).attach()
            Log.d("main", "category : $it")
            // Each category gives its parent value as its tab label, e.g. items with parents A and
            // B give tabs A and B.
            categoryList = it.map { base ->
                base.parent
            }
            Log.d("main", "categoryList : $categoryList")
            pagerAdapter.updateData(it)
            stopLoading()
        })
    }

    private fun startLoading() {
        // A refresh during a load ends the old timeout, which would otherwise show the problem
        // text over the new data.
        if (::timer.isInitialized) timer.cancel()
        timer = Timer()
        tv_problem.visibility = View.GONE
        loading.visibility = View.VISIBLE
        // count lives in this closure, so each Timer starts from zero. With delay 0 the first tick
        // runs at once, so count reaches 10 on the tenth tick, about 9 seconds after loading
        // starts.
        var count = 0
        val delay = 0L // delay for 0 sec.
        val period = 1000L // repeat every 1 sec.
        timer.schedule(object : TimerTask() {
            // This runs on the Timer's background thread, so the view changes are posted to the UI
            // thread.
            override fun run() {
                count += 1
                Log.d("main", "count ${count}")
                if (count >= 10) {
                    runOnUiThread {
                        Log.d("main", "timer end")
                        tv_problem.visibility = View.VISIBLE
                        loading.visibility = View.GONE
                        timer.cancel()
                    }
                }
            }
        }, delay, period)
    }

    /**
     * Needs timer to be set, which holds because loadData calls startLoading before it observes
     * any data.
     */
    private fun stopLoading() {
        timer.cancel()
        tv_problem.visibility = View.GONE
        loading.visibility = View.GONE
    }

    /**
     * Fetches update info for this package asynchronously and shows the dialog only for a
     * successful response with a non-null body.
     */
    private fun showDialogUpdate() {
        dialogServices = DialogRepository.create()
        callUpdate = dialogServices.getUpdate(packageName)
        callUpdate.enqueue(object : Callback<DialogUpdateModel> {
            override fun onResponse(
                call: Call<DialogUpdateModel>,
                response: Response<DialogUpdateModel>
            ) {
                Log.d("dialog", "update : ${response.body()}")
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        // The version string is parsed as an Int, and toInt throws
                        // NumberFormatException on non-numeric text. For example, 107 shows the
                        // dialog and 106 does not.
                        val version = body.version.toInt()
                        if (version > 106) {
                            UpdateDialog.newInstance(body).show(supportFragmentManager, "signature")
                        }
                    }
                }
            }

            override fun onFailure(call: Call<DialogUpdateModel>, t: Throwable) {
                Log.d("dialog", "error : $t")
            }
        })
    }

    /**
     * Uses the same request pattern as showDialogUpdate, but the dialog is shown from the
     * onImageLoaded callback, so it waits until preloadImage reports its picture loaded.
     */
    private fun showDialogIklan() {
        dialogServices = DialogRepository.create()
        callPromote = dialogServices.getPromote(packageName)
        callPromote.enqueue(object : Callback<DialogPromoteModel> {
            override fun onResponse(
                call: Call<DialogPromoteModel>,
                response: Response<DialogPromoteModel>
            ) {
                Log.d("dialog", "promote : ${response.body()}")
                if (response.isSuccessful) {
                    response.body()?.let {
                        val promoteDialog = PromoteDialog.newInstance(it)
                        promoteDialog.preloadImage(applicationContext, object : PromoteDialogListener {
                            override fun onImageLoaded() {
                                promoteDialog.show(supportFragmentManager, "iklan")
                            }
                        })
                    }
                }
            }

            override fun onFailure(call: Call<DialogPromoteModel>, t: Throwable) {
                Log.d("dialog", "error : $t")
            }
        })
    }

    /**
     * Trace: the first resume requests the promotion and sets the count to 1. Resumes two and
     * three raise it to 2 and 3. Resume four makes it 4, which passes 3, so it requests again and
     * resets to 0.
     */
    override fun onResume() {
        super.onResume()
        showDialogUpdate()
        if (firstOpen) {
            showDialogIklan()
            firstOpen = false
        }
        resumeCount ++
        Log.d("main", "resume count $resumeCount")
        if (resumeCount > 3) {
            showDialogIklan()
            resumeCount = 0
        }
    }

    /**
     * Both lateinit calls are set by then, because the first onResume assigns each of them.
     * Cancelling keeps onResponse from showing a dialog after the activity has left the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        callUpdate.cancel()
        callPromote.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Reloading goes through startLoading, which cancels any running timeout before
            // starting a fresh one.
            R.id.navRefresh -> {
                loadData()
                true
            }
            // Tries the market: scheme first. If no installed app handles it, startActivity throws
            // ActivityNotFoundException and the web store search opens instead.
            R.id.navOther -> {
                val devId = "Sample Developer"
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "market://search?q=pub:$devId"
                            )
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "http://play.google.com/store/search?q=pub:$devId"
                            )
                        )
                    )
                }
                true
            }
            // Opens this app's own store page, using the same market-then-web fallback as
            // navOther.
            R.id.navRate -> {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
