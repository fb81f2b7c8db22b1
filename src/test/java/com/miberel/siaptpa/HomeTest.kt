/*
 * Robolectric tests of MainActivity against the test backend serving TEST_DATA. launch waits until
 * the tabs exist, and firstCategoryRow waits until the first row of the FragmentHome page is
 * bound. The tests cover one tab per base category, the load timeout and its Timer, refresh
 * replacing the pager adapter, and store links with a web fallback. They also cover the update and
 * promote dialogs, found by the fragment tags "signature" and "iklan". Log lines under "main",
 * "dialog", "analytics" and "Glide" show what happened off screen.
 */
package com.miberel.siaptpa

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import com.miberel.siaptpa.data.MainRepository
import com.miberel.siaptpa.model.BaseCategory
import com.miberel.siaptpa.model.Category
import com.miberel.siaptpa.view.category.CategoryActivity
import com.miberel.siaptpa.view.dialog.UpdateDialog
import com.miberel.siaptpa.view.home.FragmentHome
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.dialog_update.view.*
import kotlinx.android.synthetic.main.dialog_promote.view.*
import kotlinx.android.synthetic.main.fragment_home.view.*
import kotlinx.android.synthetic.main.item_category.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Timer
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {

    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { controller.get().tabs.tabCount > 0 }
        return controller
    }

    private fun MainActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag)

    private fun firstCategoryRow(activity: MainActivity): View {
        lateinit var row: View
        waitFor {
            // The page fragment may not exist yet, so it is looked up again on each poll.
            val page = activity.supportFragmentManager.fragments.firstOrNull { it is FragmentHome }
            page?.view?.rvCategory?.findViewHolderForAdapterPosition(0)?.itemView?.also { row = it } != null
        }
        return row
    }

    /** A cancelled Timer refuses new tasks. */
    private fun assertCancelled(timer: Timer) {
        // On a live Timer this no-op task would simply be scheduled and the assertion would fail.
        assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 0) }
    }

    /**
     * The "update :" and "promote :" counts each mark one check, which the resume tests use to
     * tell when a resume's checks have run.
     */
    private fun dialogLogs(prefix: String) = logged("dialog").count { it.startsWith(prefix) }

    @Test
    fun homeShowsOneTabPerBaseCategoryListingItsCategories() {
        val activity = launch().get()
        // One tab per parent in TEST_DATA, in its order.
        assertEquals(listOf("Verbal", "Numerik"), (0..1).map { activity.tabs.getTabAt(it)!!.text })
        val row = firstCategoryRow(activity)
        assertEquals("Sinonim", row.tvCategory.text)
        assertEquals("Persamaan kata", row.tvCategorySubtitle.text)
        // "3" matches the three questions TEST_DATA lists under category 1.
        assertEquals("3", row.tvQuestionCount.text)
        assertEquals(View.GONE, activity.loading.visibility)
        assertEquals(View.GONE, activity.tv_problem.visibility)
        // the data came first, so the timeout is cancelled
        assertCancelled(activity.timer)
    }

    @Test
    fun withNoAnswerTheProblemTextShowsAfterTenTicks() {
        MainRepository.baseUrl = backend.url + "nothing/"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Loading shows as soon as setup ends, before any answer.
        assertEquals(View.VISIBLE, activity.loading.visibility)
        waitFor(15) { activity.tv_problem.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.loading.visibility)
        // The activity logs each tick as "count n" and gives up at the tenth, hence the 15 second
        // wait.
        assertTrue(logged("main").contains("count 10"))
    }

    @Test
    fun refreshReplacesTheTabs() {
        val activity = launch().get()
        val first = activity.pagerAdapter
        shadowOf(activity).clickMenuItem(R.id.navRefresh)
        // Refresh shows loading again at once.
        assertEquals(View.VISIBLE, activity.loading.visibility)
        // The identity check proves the refresh builds a new adapter rather than reusing the old
        // one.
        waitFor { activity.pagerAdapter !== first && activity.loading.visibility == View.GONE }
        assertEquals(2, activity.tabs.tabCount)
    }

    @Test
    fun refreshDuringALoadEndsItsTimeoutAndNewDataRebuildsThePages() {
        MainRepository.baseUrl = backend.url + "nothing/"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val firstTimeout = activity.timer
        MainRepository.baseUrl = backend.url
        shadowOf(activity).clickMenuItem(R.id.navRefresh)
        // Refresh cancels the timer of the load it interrupts.
        assertCancelled(firstTimeout)
        assertEquals("Sinonim", firstCategoryRow(activity).tvCategory.text)
        // updateData on the live adapter must redraw the page with the one new category.
        activity.pagerAdapter.updateData(listOf(BaseCategory("Verbal", listOf(Category("5", "Antonim", "Lawan kata", "0")))))
        waitFor { firstCategoryRow(activity).tvCategory.text == "Antonim" }
    }

    @Test
    fun rateAndOtherAppsOpenTheStoreElseTheWeb() {
        val activity = launch().get()
        val shadow = shadowOf(activity)
        shadow.clickMenuItem(R.id.navRate)
        assertEquals("market://details?id=com.miberel.siaptpa", shadow.nextStartedActivity.dataString)
        shadow.clickMenuItem(R.id.navOther)
        // The store app is tried first, and Robolectric starts any intent by default.
        assertEquals("market://search?q=pub:Sample Developer", shadow.nextStartedActivity.dataString)

        // no store app: the web addresses, the only ones that resolve
        shadowOf(activity.application).checkActivities(true)
        val web = listOf("https://play.google.com/store/apps/details?id=com.miberel.siaptpa",
            "http://play.google.com/store/search?q=pub:Sample Developer")
        for (url in web) {
            shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), ResolveInfo())
        }
        shadow.clickMenuItem(R.id.navRate)
        assertEquals(web[0], shadow.nextStartedActivity.dataString)
        shadow.clickMenuItem(R.id.navOther)
        assertEquals(web[1], shadow.nextStartedActivity.dataString)
    }

    @Test
    fun updateDialogShowsTheNotesAndOpensTheUrl() {
        val activity = launch().get()
        waitFor { activity.dialog("signature") != null }
        val dialog = activity.dialog("signature") as UpdateDialog
        assertEquals("Versi baru", dialog.requireView().tvDialogMessage.text)
        // isImmediate "1" in TEST_DATA makes the dialog not cancelable.
        assertFalse(dialog.isCancelable)
        dialog.requireView().btnUpdate.performClick()
        assertEquals("https://example.org/update", shadowOf(activity).nextStartedActivity.dataString)
        // The update button logs a POSITIVE select_content event and dismisses the dialog without
        // logging NEGATIVE.
        assertTrue(logged("analytics").any { it.startsWith("select_content") && "POSITIVE" in it })
        waitFor { activity.dialog("signature") == null }
        assertFalse(logged("analytics").any { "NEGATIVE" in it })
    }

    @Test
    fun updateDialogNeedsAVersionAbove106AndIsCancelableUnlessImmediate() {
        // A version of 106 gets no dialog, though the check still logs "update :" once.
        data.writeText(TEST_DATA.replace("\"107\"", "\"106\""))
        val controller = launch()
        waitFor { dialogLogs("update :") == 1 }
        assertNull(controller.get().dialog("signature"))

        data.writeText(TEST_DATA.replace("\"isImmediate\": \"1\"", "\"isImmediate\": \"0\""))
        // With isImmediate "0", a resume repeats the check and the dialog is now cancelable.
        controller.pause().resume()
        waitFor { controller.get().dialog("signature") != null }
        val dialog = controller.get().dialog("signature") as UpdateDialog
        assertTrue(dialog.isCancelable)
        // Cancelling it logs a NEGATIVE analytics event.
        dialog.requireDialog().cancel()
        waitFor { logged("analytics").any { "NEGATIVE" in it } }
    }

    @Test
    fun promoteDialogShowsOnceItsImageLoadedAndOpensTheUrl() {
        val activity = launch().get()
        // The promote dialog gets its view only after its image has loaded.
        waitFor { activity.dialog("iklan")?.view != null }
        assertTrue(logged("analytics").any { it.startsWith("view_promotion") })
        activity.dialog("iklan")!!.requireView().ivDialogIklan.performClick()
        assertEquals("https://example.org/promo", shadowOf(activity).nextStartedActivity.dataString)
        // Tapping the image opens its url, logs select_promotion and closes the dialog.
        assertTrue(logged("analytics").any { it.startsWith("select_promotion") })
        waitFor { activity.dialog("iklan") == null }
    }

    @Test
    fun promoteComesOnTheFirstAndEveryFourthResume() {
        val controller = launch()
        val activity = controller.get()
        // After the first resume both checks have run, and ivClose then removes the promote
        // dialog.
        waitFor { activity.dialog("iklan")?.view != null && dialogLogs("update :") == 1 }
        activity.dialog("iklan")!!.requireView().ivClose.performClick()
        waitFor { activity.dialog("iklan") == null }
        for (resume in 2..3) {
            controller.pause().resume()
            // Resumes 2 and 3 run the update check again but log no new promote.
            waitFor { dialogLogs("update :") == resume }
            assertEquals(1, dialogLogs("promote :"))
        }
        controller.pause().resume()
        waitFor { activity.dialog("iklan") != null }
        // The fourth resume shows the promote dialog again.
        assertEquals(2, dialogLogs("promote :"))
    }

    @Test
    fun noPromoteDialogWhenItsImageFails() {
        // missing.png is never written to the data folder, so Glide fails to load it.
        data.writeText(TEST_DATA.replace("\"image\": \"pic.png\"", "\"image\": \"missing.png\""))
        val activity = launch().get()
        waitFor { logged("Glide").any { it.startsWith("Load failed") } }
        // The update dialog appearing shows the checks ran, and the promote dialog is still
        // absent.
        waitFor { activity.dialog("signature") != null }
        assertNull(activity.dialog("iklan"))
    }

    @Test
    fun tappingACategoryOpensIt() {
        val activity = launch().get()
        val row = firstCategoryRow(activity)
        row.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, intent.component!!.className)
        // The extra carries the whole Category, qcount "3" included, and the tap logs select_item
        // with its title.
        assertEquals(Category("1", "Sinonim", "Persamaan kata", "3"), intent.getParcelableExtra<Category>("category"))
        assertTrue(logged("analytics").any { it.startsWith("select_item") && "Sinonim" in it })
    }
}
