/*
 * Robolectric tests of CategoryActivity against the test backend serving TEST_DATA. openCategory
 * starts the activity with a Category extra and waits for loading to end, and row then waits until
 * a given position is bound. The tests check the list and its cache in shared preferences. They
 * check which rows the stored History and Position rows lock, the timeout when the backend has no
 * data, and the QuestionActivity intent a tap starts.
 */
package com.miberel.siaptpa

import android.content.Context
import android.content.Intent
import android.view.View
import com.miberel.siaptpa.data.MainRepository
import com.miberel.siaptpa.database.History
import com.miberel.siaptpa.database.HistoryDatabase
import com.miberel.siaptpa.database.Position
import com.miberel.siaptpa.model.Category
import com.miberel.siaptpa.utils.Constant
import com.miberel.siaptpa.view.category.CategoryActivity
import com.miberel.siaptpa.view.question.QuestionActivity
import kotlinx.android.synthetic.main.activity_category.*
import kotlinx.android.synthetic.main.item_question.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Id "1" is the category TEST_DATA gives three questions, 11 to 13.
 */
val SINONIM = Category("1", "Sinonim", "Persamaan kata", "3")

/** Opens a category as FragmentHome does, and waits for its rows or the timeout. */
fun openCategory(category: Category = SINONIM): ActivityController<CategoryActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("category", category)
    val controller = Robolectric.buildActivity(CategoryActivity::class.java, intent).setup()
    // Waits longer than the default, because with no data the loading view stays until the
    // activity gives up.
    waitFor(15) { controller.get().loading.visibility == View.GONE }
    return controller
}

/**
 * findViewHolderForAdapterPosition is null until the RecyclerView has laid out that position, so
 * this polls until it is bound.
 */
fun CategoryActivity.row(position: Int): View {
    lateinit var row: View
    waitFor { rvQuestions.findViewHolderForAdapterPosition(position)?.itemView?.also { row = it } != null }
    return row
}

@RunWith(RobolectricTestRunner::class)
class CategoryTest : AppTest() {

    /**
     * A locked row shows its status icon and ignores taps.
     */
    private fun View.isLocked() = ivStatus.visibility == View.VISIBLE && !isClickable

    @Test
    fun categoryScreenListsItsQuestionsAndCachesThem() {
        val activity = openCategory().get()
        assertEquals("Sinonim", activity.title)
        assertEquals(listOf("Soal 1", "Soal 2", "Soal 3"), (0..2).map { activity.row(it).tvQuestion.text })
        // The fetched questions are stored as text under "questions", and two question words from
        // TEST_DATA show the list went in.
        val cached = activity.getSharedPreferences(Constant.prefName, Context.MODE_PRIVATE).getString("questions", "")!!
        assertTrue("CERDAS" in cached && "RIANG" in cached)
        // no history yet: only the first row is open
        assertEquals(View.GONE, activity.row(0).ivStatus.visibility)
        assertTrue(activity.row(0).isClickable)
        assertTrue(activity.row(1).isLocked() && activity.row(2).isLocked())
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun comingBackMarksAnsweredRowsAndOpensTheOneAfterTheLastPosition() {
        val controller = openCategory()
        val db = HistoryDatabase.getInstance(controller.get())
        // Question 11 right in 5 s, question 12 wrong in 65 s, and position 1 in category 1, all
        // written after the first load.
        offMainThread {
            db.historyDao().insert(History(11, 5, true))
            db.historyDao().insert(History(12, 65, false))
            db.positionDao().insert(Position(1, 1))
        }
        // Pausing and resuming makes the screen read the database again.
        controller.pause().resume()
        val activity = controller.get()
        waitFor { activity.row(0).tvDuration.visibility == View.VISIBLE }
        assertEquals("00 : 05", activity.row(0).tvDuration.text)
        assertEquals(R.drawable.ic_true, shadowOf(activity.row(0).ivStatus.drawable).createdFromResId)
        // 65 seconds formats as one minute and five seconds.
        assertEquals("01 : 05", activity.row(1).tvDuration.text)
        assertEquals(R.drawable.ic_false, shadowOf(activity.row(1).ivStatus.drawable).createdFromResId)
        assertEquals(View.GONE, activity.row(2).ivStatus.visibility)
        // Last position 1 opens the row after it, index 2, which has no result yet.
        assertTrue(activity.row(2).isClickable)
    }

    @Test
    fun withNoAnswerTheProblemTextShows() {
        // Points at a path where the backend has no data, so the list stays empty.
        MainRepository.baseUrl = backend.url + "nothing/"
        val activity = openCategory().get()
        assertEquals(View.VISIBLE, activity.tv_problem.visibility)
        assertEquals(0, activity.rvQuestions.adapter!!.itemCount)
    }

    @Test
    fun refreshDuringALoadEndsItsTimeout() {
        MainRepository.baseUrl = backend.url + "nothing/"
        val intent = Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("category", SINONIM)
        val activity = Robolectric.buildActivity(CategoryActivity::class.java, intent).setup().get()
        // The "main" log counts timeout ticks, and reaching count 2 shows the timeout is running
        // before the refresh.
        waitFor { "count 2" in logged("main") }
        MainRepository.baseUrl = backend.url
        shadowOf(activity).clickMenuItem(R.id.navRefresh)
        waitFor { activity.loading.visibility == View.GONE }
        // Once loaded, the number of "main" log lines must not grow over the next 1.5 s, which
        // shows the ticking stopped.
        val ticks = logged("main").size
        Thread.sleep(1500)
        assertEquals(ticks, logged("main").size)
    }

    @Test
    fun tappingAnOpenRowOpensTheQuestion() {
        val activity = openCategory().get()
        activity.row(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(QuestionActivity::class.java.name, intent.component!!.className)
        assertEquals("Sinonim", intent.getStringExtra("title"))
        assertEquals(0, intent.getIntExtra("position", -1))
        assertEquals(SINONIM, intent.getParcelableExtra<Category>("category"))
        // The tap logs a select_item analytics event naming the question text.
        assertTrue(logged("analytics").any { it.startsWith("select_item") && "CERDAS" in it })
        assertFalse(activity.row(1).isClickable)
    }
}
