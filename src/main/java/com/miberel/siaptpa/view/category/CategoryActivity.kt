/*
 * Shows the questions of one category passed in through the launching intent, and opens a question
 * screen when a row is tapped. Questions come from a view-model LiveData, fill the adapter and are
 * also saved as JSON in shared preferences. While they load, a timer swaps the loader for a
 * problem message if nothing arrives in time. History rows and the last saved position are read
 * from the local database on a background thread, both in onCreate and on every onResume, and then
 * handed to the adapter on the UI thread. The options menu reloads the data, opens store pages or
 * goes back.
 */
package com.miberel.siaptpa.view.category

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.miberel.siaptpa.R
import com.miberel.siaptpa.data.MainViewModel
import com.miberel.siaptpa.database.History
import com.miberel.siaptpa.database.HistoryDatabase
import com.miberel.siaptpa.model.Category
import com.miberel.siaptpa.model.Question
import com.miberel.siaptpa.utils.Constant
import com.miberel.siaptpa.view.question.QuestionActivity
import kotlinx.android.synthetic.main.activity_category.*
import java.util.Timer
import java.util.TimerTask

class CategoryActivity : AppCompatActivity() {
    /**
     * Read from the intent extra and forwarded unchanged to the question screen.
     */
    private var category: Category? = null
    private var questions: List<Question> = emptyList()
    /**
     * Written on the background thread in loadHistory and handed to the adapter from the UI
     * thread.
     */
    var histories: List<History> = emptyList()
    /**
     * Null when the intent has no category or its id is null; then no questions are requested and
     * no last position is read.
     */
    private var categoryId: Int? = 0
    private lateinit var timer: Timer
    private lateinit var adapter: CategoryRecycleAdapter
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        category = intent.getParcelableExtra("category")

        title = category?.title

        // The category id arrives as a string and is parsed to the Int that the question query and
        // the position lookup both use.
        categoryId =
            category?.id?.let { Integer.parseInt(it) }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The adapter reports the tapped row index, which categoryListener uses both as the
        // position extra and as the index into questions.
        adapter = CategoryRecycleAdapter { categoryListener(it) }
        rvQuestions.layoutManager = LinearLayoutManager(this)
        rvQuestions.adapter = adapter

        loadData()
        loadHistory()
        loadBannerAd()
    }

    private fun loadData() {
        startLoading()
        val mainViewModel = MainViewModel()
        categoryId?.let {
            // Every emission replaces the list, refreshes the adapter and ends the loading state,
            // which also cancels the pending timeout.
            mainViewModel.getQuestionsByCategory(it).observe(this, Observer {
                Log.d("category", "questions $it")
                questions = it
                adapter.updateData(questions)
                // The whole list is stored as JSON under the "questions" key, overwriting any
                // earlier copy.
                getSharedPreferences(Constant.prefName, Context.MODE_PRIVATE)
                    .edit()
                    .putString("questions", Gson().toJson(questions)).apply()
                stopLoading()
            })
        }

    }

    private fun categoryListener(index: Int) {
        val intent = Intent(this, QuestionActivity::class.java)
        intent.putExtra("title", category?.title)
        // This index points into the same list the adapter shows, so the question screen can start
        // at the tapped question.
        intent.putExtra("position", index)
        intent.putExtra("category", category)
        addAnalyticsItem(category?.title, questions[index])
        startActivity(intent)
    }

    private fun startLoading() {
        // A cancelled Timer cannot schedule again, so each load needs a fresh one. A refresh during
        // a load ends the old timeout first.
        if (::timer.isInitialized) timer.cancel()
        timer = Timer()
        tv_problem.visibility = View.GONE
        loading.visibility = View.VISIBLE
        var count = 0
        // After 10 ticks without data, show the problem message instead of the loader
        timer.schedule(object : TimerTask() {
            override fun run() {
                count++
                Log.d("main", "count $count")
                // With zero delay and a 1000 ms period, runs happen at 0, 1, ... 9 seconds, so
                // count reaches 10 about nine seconds after scheduling.
                if (count >= 10) {
                    runOnUiThread {
                        Log.d("main", "timer end")
                        tv_problem.visibility = View.VISIBLE
                        loading.visibility = View.GONE
                        timer.cancel()
                    }
                }
            }
        }, 0, 1000)
    }

    private fun stopLoading() {
        // Cancelling stops further ticks, so a late timeout cannot replace loaded data with the
        // problem message.
        timer.cancel()
        loading.visibility = View.GONE
    }

    private fun loadHistory() {
        val db = HistoryDatabase.getInstance(this)
        Thread {
            histories = db.historyDao().getAll()
            // Null when categoryId is null or the lookup yields null; the adapter then receives
            // -1.
            val position = categoryId?.let { db.positionDao().getLastPosition(it) }?.lastPosition
            Log.d("db", "historinya : $histories")
            // Adapter changes must happen on the main thread, so the results are posted back to
            // it.
            runOnUiThread {
                adapter.updateHistory(histories, position ?: -1)
            }
        }.start()
    }

    private fun loadBannerAd() {
        val adView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        // The ad view is made visible only once an ad has loaded.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adView.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val appPackageName: String = this.packageName

        return when (item.itemId) {
            // Restarts the loader and its timeout, and observes the questions again.
            R.id.navRefresh -> {
                loadData()
                true
            }
            R.id.navRate -> {
                // Tries the store app first; if no activity handles that URI, it falls back to the
                // web page.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
                true
            }
            // Same fallback as rating, but with a publisher search instead of this app's page.
            R.id.navOther -> {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "market://search?q=pub:Example Studio"
                            )
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "http://play.google.com/store/search?q=pub:Example Studio"
                            )
                        )
                    )
                }
                true
            }
            // The up arrow enabled in onCreate behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // History is read again so changes made while this screen was in the background show when
        // it returns.
        loadHistory()
        Log.d("tag", "onresume")
    }

    /**
     * Logs a select-item event carrying the tapped question's id and text along with the category
     * title.
     */
    private fun addAnalyticsItem(category: String?, question: Question) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, question.id)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, question.question)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
    }


}
