/*
 * Shared setup for the Robolectric tests. Each test starts a local Backend on a temporary copy of
 * TEST_DATA and points MainRepository and DialogRepository at it. Tests run on the main thread, so
 * waitFor advances the main looper while polling, and offMainThread runs database calls on a
 * worker thread. After each test the backend stops and the database singleton is cleared.
 */
package com.miberel.siaptpa

import android.os.Looper
import backend.Backend
import com.miberel.siaptpa.data.MainRepository
import com.miberel.siaptpa.data.dialog.DialogRepository
import com.miberel.siaptpa.database.HistoryDatabase
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/** Starts the backend stand-in on [dataFile] and points the app's base URLs at it. */
fun startBackend(dataFile: File, port: Int = 0): Backend {
    val backend = Backend(dataFile, port)
    MainRepository.baseUrl = backend.url
    DialogRepository.baseUrl = backend.url
    return backend
}

/** Lets the main looper run until [done]: OkHttp, Glide, Room and the timers work on other threads. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    // Fails with "timed out" once seconds pass, and each round advances the looper clock 50 ms and
    // sleeps 20 ms of real time so other threads progress.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/**
 * The messages of every log call under tag, in order.
 */
fun logged(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** Each test gets the backend on its own copy of [TEST_DATA], which it may rewrite, and a new database. */
abstract class AppTest {
    @get:Rule
    val folder = TemporaryFolder()
    lateinit var data: File
    lateinit var backend: Backend

    @Before
    fun startBackend() {
        data = File(folder.root, "data.json").apply { writeText(TEST_DATA) }
        // pic.png is the image name TEST_DATA uses, and missing.png is never created, which the
        // failing-image tests rely on.
        File("stubs/backend/sample/placeholder.png").copyTo(File(folder.root, "pic.png"))
        backend = startBackend(data)
    }

    @After
    fun stopBackend() {
        backend.stop()
        // Clears the private singleton so the next test's getInstance builds a new database.
        HistoryDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Room refuses the main thread, which the tests run on. */
    fun <T> offMainThread(block: () -> T): T {
        var result: T? = null
        // join blocks until the thread ends, so result is set before it is read.
        Thread { result = block() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}

/**
 * Question 11 has an image, five choices and a text explanation, 12 only an explanation image, and
 * 13 four choices and no explanation, while update is version 107 and immediate.
 */
const val TEST_DATA = """{
  "categories": [
    {"parent": "Verbal", "childs": [{"id": "1", "title": "Sinonim", "subtitle": "Persamaan kata"}]},
    {"parent": "Numerik", "childs": [{"id": "2", "title": "Deret", "subtitle": "Pola angka"}]}
  ],
  "questions": {"1": [
    {"id": "11", "question": "CERDAS = ...", "question_image": "pic.png", "choice_a": "Pandai", "choice_b": "Bodoh",
     "choice_c": "Malas", "choice_d": "Lambat", "choice_e": "Lemah", "answer": "Pandai", "explanation": "Cerdas berarti pandai."},
    {"id": "12", "question": "GEMAR = ...", "question_image": "", "choice_a": "Benci", "choice_b": "Suka",
     "choice_c": "Takut", "choice_d": "Bosan", "answer": "Suka", "explanation_image": "pic.png"},
    {"id": "13", "question": "RIANG = ...", "question_image": "", "choice_a": "Gembira", "choice_b": "Sedih",
     "choice_c": "Marah", "choice_d": "Letih", "answer": "Gembira"}
  ]},
  "update": {"com.miberel.siaptpa": {"notes": "Versi baru", "version": "107", "url": "https://example.org/update", "isImmediate": "1"}},
  "promote": {"com.miberel.siaptpa": {"advertiser": "Iklan", "campaign": "Uji", "image": "pic.png", "url": "https://example.org/promo"}}
}"""
