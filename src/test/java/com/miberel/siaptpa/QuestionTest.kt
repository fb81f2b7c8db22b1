/*
 * Robolectric tests of QuestionActivity on the three Sinonim questions of TEST_DATA. openQuestion
 * opens the category, taps its first row and starts the intent that tap produced, so the question
 * screen reads the list the category screen cached. The tests answer through pick and read the
 * History and Position rows back off the main thread. They check the choices, timer, explanation,
 * navigation, saved progress and the case with no cached questions.
 */
package com.miberel.siaptpa

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import com.miberel.siaptpa.database.History
import com.miberel.siaptpa.database.HistoryDatabase
import com.miberel.siaptpa.model.Category
import com.miberel.siaptpa.view.question.QuestionActivity
import kotlinx.android.synthetic.main.activity_question.*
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuestionTest : AppTest() {

    /** The first question of Sinonim, opened from its row as the category screen does. */
    private fun openQuestion(): ActivityController<QuestionActivity> {
        val category = openCategory().get()
        category.row(0).performClick()
        // Robolectric records the started intent without launching it, so the activity is built
        // here from that intent.
        return Robolectric.buildActivity(QuestionActivity::class.java, shadowOf(category).nextStartedActivity).setup()
    }

    /**
     * Five buttons, the fifth for the optional choice_e.
     */
    private val QuestionActivity.choices get() = listOf(rbAnswer1, rbAnswer2, rbAnswer3, rbAnswer4, rbAnswer5)

    /**
     * Matches by text, since the tests compare the choices only as a set.
     */
    private fun QuestionActivity.pick(text: String) = choices.first { it.text == text }.performClick()

    /**
     * The resource id the background drawable was made from.
     */
    private fun RadioButton.background() = shadowOf(background).createdFromResId

    private fun history(id: Int) = offMainThread { HistoryDatabase.getInstance(RuntimeEnvironment.getApplication()).historyDao().findById(id) }

    private fun position() = offMainThread { HistoryDatabase.getInstance(RuntimeEnvironment.getApplication()).positionDao().getLastPosition(1) }

    @Test
    fun questionScreenShowsTheQuestionItsImageChoicesAndTimer() {
        val activity = openQuestion().get()
        assertEquals("Sinonim", activity.title)
        // "Soal", then the 1-based index over the list size.
        assertEquals("Soal 1/3", activity.questionStatus.text)
        assertEquals("CERDAS = ...", activity.tvQuestion.text)
        assertEquals(setOf("Pandai", "Bodoh", "Malas", "Lambat", "Lemah"), activity.choices.map { it.text.toString() }.toSet())
        assertEquals(View.VISIBLE, activity.rbAnswer5.visibility)
        waitFor { activity.ivQuestionLoader.visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.ivQuestion.visibility)
        assertEquals(View.GONE, activity.ivQuestionProblem.visibility)
        // The timer shows one second right after setup, then counts up.
        assertEquals("00 : 01", activity.questionTimer.text)
        waitFor { activity.questionTimer.text == "00 : 02" }
    }

    @Test
    fun aQuestionImageThatFailsShowsTheProblemIcon() {
        // missing.png does not exist, so loading the image fails.
        data.writeText(TEST_DATA.replace("\"question_image\": \"pic.png\"", "\"question_image\": \"missing.png\""))
        val activity = openQuestion().get()
        waitFor { activity.ivQuestionProblem.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.ivQuestionLoader.visibility)
    }

    @Test
    fun answeringMarksTheChoicesStopsTheTimerShowsTheExplanationAndSavesHistory() {
        val activity = openQuestion().get()
        activity.pick("Bodoh")
        // A wrong pick marks itself false and the answer true, then every choice locks.
        assertEquals(R.drawable.radio_bg_false, activity.choices.first { it.text == "Bodoh" }.background())
        assertEquals(R.drawable.radio_bg_true, activity.choices.first { it.text == "Pandai" }.background())
        assertTrue(activity.choices.none { it.isEnabled })
        assertEquals(View.VISIBLE, activity.secExplanation.visibility)
        assertEquals("Cerdas berarti pandai.", activity.tvExplanation.text)
        assertEquals(View.GONE, activity.ivExplanation.visibility)
        // The rows are written on another thread, so the test waits for them.
        waitFor { history(11) != null && position() != null }
        // duration is the activity's own count at answering time, and correct is false because
        // Bodoh is wrong.
        assertEquals(History(11, activity.duration, false), history(11))
        // Position stores the 0-based index of the answered question.
        assertEquals(0, position()!!.lastPosition)
        val time = activity.questionTimer.text
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idle()
        // After 1.2 s and a drained main looper the text is unchanged, so answering stopped the
        // timer.
        assertEquals(time, activity.questionTimer.text)

        // the next question hides it; that one's explanation is an image alone
        activity.btnNext.performClick()
        assertEquals(View.GONE, activity.secExplanation.visibility)
        // Question 12 has an empty question_image and no choice_e, so both views hide.
        assertEquals(View.GONE, activity.ivQuestion.visibility)
        assertEquals(View.GONE, activity.rbAnswer5.visibility)
        activity.pick("Suka")
        assertEquals(View.VISIBLE, activity.ivExplanation.visibility)
        // It has explanation_image but no explanation text.
        assertEquals(View.GONE, activity.tvExplanation.visibility)
    }

    @Test
    fun aLaterAnswerUpdatesTheHistoryAndThePositionNeverMovesBack() {
        val activity = openQuestion().get()
        activity.pick("Bodoh")
        activity.btnNext.performClick()
        activity.pick("Suka")
        // Answering the second question sets the position to 1.
        waitFor { position()?.lastPosition == 1 && history(12) != null }
        activity.btnPrev.performClick()
        assertEquals("Soal 1/3", activity.questionStatus.text)
        activity.pick("Pandai")
        waitFor { history(11)?.correct == true }
        // Answering question 1 again rewrites its History row to correct, while the position stays
        // at 1 rather than dropping to 0.
        assertEquals(1, position()!!.lastPosition)
    }

    @Test
    fun nextNeedsAnAnswerPrevStopsAtTheFirstAndTheEndFinishesTheGame() {
        val controller = openQuestion()
        val activity = controller.get()
        activity.btnNext.performClick()
        // Next without an answer only shows this toast.
        assertEquals("Anda belum menjawab", ShadowToast.getTextOfLatestToast())
        assertEquals("Soal 1/3", activity.questionStatus.text)
        activity.btnPrev.performClick()
        // Prev on the first question stays there.
        assertEquals("Soal 1/3", activity.questionStatus.text)
        for (answer in listOf("Pandai", "Suka", "Gembira")) {
            activity.pick(answer)
            activity.btnNext.performClick()
        }
        // Next on the last question switches the label to "Question" and locks the choices.
        assertEquals("Question 3/3", activity.questionStatus.text)
        assertTrue(activity.choices.none { it.isEnabled })
        waitFor { history(13) != null }
        // the stand-in ads never load: the banner stays hidden and leaving shows no interstitial
        assertEquals(View.GONE, activity.adView.visibility)
        activity.btnStop.performClick()
        assertTrue(activity.isFinishing)
        // Runs the rest of the lifecycle, so teardown of the finished screen runs too.
        controller.pause().stop().destroy()
    }

    @Test
    fun noCachedListOrAnEmptyOneClosesTheScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), QuestionActivity::class.java).putExtra("position", 0)
        for (cached in listOf(false, true)) {
            // Category 9 has no questions in TEST_DATA, so its screen caches an empty list, while
            // the first pass runs with no cache at all.
            if (cached) openCategory(Category("9", "Kosong", "", "0"))
            ShadowToast.reset()
            val activity = Robolectric.buildActivity(QuestionActivity::class.java, intent).setup().get()
            assertEquals("tidak ada pertanyaan", ShadowToast.getTextOfLatestToast())
            assertTrue(activity.isFinishing)
            // Both cases finish during setup, before destruction.
            assertFalse(activity.isDestroyed)
        }
    }
}
