/*
 * Runs a timed quiz screen. onCreate reads a JSON list of questions from shared preferences,
 * starts at the index passed in the intent, and calls showQuestion, which starts a per-second
 * timer and fills the five radio buttons with shuffled choices. Checking a radio button calls
 * checkAnswer, which grades by comparing the button's text with the question's answer. It then
 * reveals the correct choice and the explanation, stops the timer and saves the result and the
 * furthest position on a background thread. Next only advances once isAnswered is set, Prev can
 * always step back, and onDestroy stops the timer and shows the interstitial if it has loaded.
 */
package com.miberel.siaptpa.view.question

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miberel.siaptpa.R
import com.miberel.siaptpa.database.History
import com.miberel.siaptpa.database.HistoryDatabase
import com.miberel.siaptpa.database.Position
import com.miberel.siaptpa.model.Category
import com.miberel.siaptpa.model.Question
import com.miberel.siaptpa.utils.Constant
import kotlinx.android.synthetic.main.activity_question.*
import java.util.Timer
import java.util.TimerTask

class QuestionActivity : AppCompatActivity() {

    /**
     * Log tag used by onDestroy.
     */
    private val TAG = "QuestionActivity"
    /**
     * Created and loaded in loadInterstitialAd during onCreate, and read again in onDestroy.
     */
    private lateinit var mInterstitialAd : InterstitialAd
    /**
     * Replaced by a new Timer on every startTimer call; being lateinit is why stopTimer checks
     * isInitialized.
     */
    lateinit var timer : Timer
    /**
     * Seconds spent on the current question, incremented on the timer's thread and read by
     * checkAnswer when saving history.
     */
    var duration : Int = 0

    /**
     * Filled once in onCreate; a question number is an index into this list.
     */
    private val questionsData = arrayListOf<Question>()
    /**
     * Its id keys the saved position; when it is null, no position is written.
     */
    private var category: Category? = null
    /**
     * Zero-based index that can reach questionsData.size, which is the case that makes
     * showQuestion call finishGame.
     */
    private var currentQuestionNo = 0
    private var correctAnswerCount = 0
    /**
     * Filled by setupRadioButton, which runs after the first showQuestion; showQuestion writes to
     * the rbAnswer views directly, so it does not depend on this list.
     */
    private val answerRadioButtons = mutableListOf<RadioButton>()
    /**
     * Set by checkAnswer and cleared by nextQuestion; the Next button refuses to advance while it
     * is false.
     */
    private var isAnswered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question)

        val pref = this.getSharedPreferences(Constant.prefName, Context.MODE_PRIVATE)
        val gson = Gson()

        // When nothing is stored, Gson returns null and the elvis below falls back to an empty
        // list, which showQuestion treats as the no-questions case.
        val json = pref.getString("questions","")
        // An anonymous TypeToken subclass keeps the ArrayList<Question> element type that Gson
        // needs for deserialization.
        val type = object : TypeToken<ArrayList<Question>>() {}.type
        val questions = gson.fromJson<ArrayList<Question>>(json, type) ?: arrayListOf()

        questionsData.addAll(questions)
        currentQuestionNo = intent.getIntExtra("position",0)
        category = intent.getParcelableExtra<Category>("category")

        showQuestion(currentQuestionNo)
        setupToolbar()
        setupRadioButton()
        setupControlButton()
        loadBannerAd()
        loadInterstitialAd()
    }

    /**
     * Each call resets duration to 0. Because the task is scheduled with zero delay and a 1000 ms
     * period, the first tick runs immediately, so the display shows 1 at once and then 2, 3 and so
     * on each second.
     */
    private fun startTimer(){
        timer = Timer()
        duration = 0

        val timerTask = object : TimerTask() {
            override fun run() {
                duration++
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // TimerTask runs on the timer's own thread, so the label update is posted
                        // to the UI thread.
                        questionTimer.text = Constant.secondsToString(duration)
                    }
                })
            }
        }
        timer.schedule(timerTask, 0,1000)
    }

    private fun stopTimer(){
        // the timer is only created once a question has been shown
        if (::timer.isInitialized) timer.cancel()
    }

    private fun setupToolbar(){
        // The Up arrow enabled below is handled in onOptionsItemSelected as a back press.
        val title = intent.getStringExtra("title")
        setTitle(title)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupRadioButton(){
        answerRadioButtons.add(rbAnswer1)
        answerRadioButtons.add(rbAnswer2)
        answerRadioButtons.add(rbAnswer3)
        answerRadioButtons.add(rbAnswer4)
        answerRadioButtons.add(rbAnswer5)
    }

    /**
     * For example, questionNo 0 with 10 questions shows "Soal 1/10". The status text is written
     * before the range check, so the out-of-range case shows it briefly until finishGame
     * overwrites it.
     */
    private fun showQuestion(questionNo: Int){

        // show question number
        "Soal ${questionNo+1}/${questionsData.size}".also { questionStatus.text = it }

        // handle if current question is more than question data
        if(questionNo < questionsData.size){

            startTimer()

            // show question image
            val imageLink = questionsData[questionNo].question_image
            // A null or empty link hides the image view, so text-only questions take no space.
            if (imageLink != null && imageLink != ""){
                ivQuestion.visibility = View.VISIBLE
                loadQuestionImage(imageLink)
            }else{
                ivQuestion.visibility = View.GONE
            }

            tvQuestion.text = questionsData[questionNo].question

            // Choices are shuffled on every display, which is why grading compares text rather
            // than button position.
            val answers = getAnswer(questionNo)

            // The first four buttons are always filled, because getAnswer always adds choices a to
            // d.
            rbAnswer1.text = answers[0]
            rbAnswer2.text = answers[1]
            rbAnswer3.text = answers[2]
            rbAnswer4.text = answers[3]

            // The fifth button is shown only when choice_e exists.
            if (answers.size>4){
                rbAnswer5.text = answers[4]
                rbAnswer5.visibility = View.VISIBLE
            }else{
                rbAnswer5.visibility = View.GONE
            }

        }else{
            // no more questions: finish the game, or leave if there were none at all
            when{
                // This branch is reached when Next is pressed after the last question, because
                // currentQuestionNo then equals the list size.
                questionsData.isNotEmpty() -> {

                    finishGame(questionNo)

                }
                else ->{
                    Toast.makeText(this,"tidak ada pertanyaan", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }

        // The listener is re-attached on every call so that its captured questionNo matches the
        // question on screen.
        rgAnswers.setOnCheckedChangeListener { _, _ ->
            checkAnswer(questionNo,rgAnswers)
        }
    }

    /**
     * The loader is shown and the problem view hidden until one of Glide's callbacks settles which
     * of them stays visible.
     */
    private fun loadQuestionImage(imageUrl: String?){
        ivQuestionLoader.visibility = View.VISIBLE
        ivQuestionProblem.visibility = View.GONE
        Glide.with(this)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    ivQuestionLoader.visibility = View.GONE
                    ivQuestionProblem.visibility = View.VISIBLE
                    // Returning true tells Glide the failure is handled, so it does not apply its
                    // own error handling to the target.
                    return true
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    ivQuestionLoader.visibility = View.GONE
                    ivQuestionProblem.visibility = View.GONE
                    // Returning false lets Glide go on and set the drawable into ivQuestion.
                    return false
                }
            })
            .into(ivQuestion)
    }

    /**
     * Builds four required choices plus choice_e when it is non-null, then shuffles the list in
     * place. The result therefore has four or five entries in random order.
     */
    private fun getAnswer(questionNo: Int): MutableList<String> {
        val answers = mutableListOf<String>()
        answers.add(questionsData[questionNo].choice_a)
        answers.add(questionsData[questionNo].choice_b)
        answers.add(questionsData[questionNo].choice_c)
        answers.add(questionsData[questionNo].choice_d)
        if(questionsData[questionNo].choice_e!=null) {
            answers.add(questionsData[questionNo].choice_e!!)
        }
        answers.shuffle()
        return answers
    }

    private fun checkAnswer(questionNo: Int, rgAnswers: RadioGroup){
        Log.d("question","click answer $rgAnswers")
        var isCorrect = false

        // Only the checked button is examined. A wrong pick is painted with the false background
        // here, while the right one is painted later by showCorrectAnswer.
        when(rgAnswers.checkedRadioButtonId){
            R.id.rbAnswer1 -> {
                if (rbAnswer1.text.toString() == questionsData[questionNo].answer){
                    isCorrect = true
                }else{
                    rbAnswer1.background = ContextCompat.getDrawable(this, R.drawable.radio_bg_false)
                    rbAnswer1.setTextColor(ContextCompat.getColor(this,R.color.colorWhite))
                }
            }
            R.id.rbAnswer2 -> {
                if (rbAnswer2.text.toString() == questionsData[questionNo].answer){
                    isCorrect = true
                }else{
                    rbAnswer2.background = ContextCompat.getDrawable(this, R.drawable.radio_bg_false)
                    rbAnswer2.setTextColor(ContextCompat.getColor(this,R.color.colorWhite))
                }
            }
            R.id.rbAnswer3 -> {
                if (rbAnswer3.text.toString() == questionsData[questionNo].answer){
                    isCorrect = true
                }else{
                    rbAnswer3.background = ContextCompat.getDrawable(this, R.drawable.radio_bg_false)
                    rbAnswer3.setTextColor(ContextCompat.getColor(this,R.color.colorWhite))
                }
            }
            R.id.rbAnswer4 -> {
                if (rbAnswer4.text.toString() == questionsData[questionNo].answer){
                    isCorrect = true
                }else{
                    rbAnswer4.background = ContextCompat.getDrawable(this, R.drawable.radio_bg_false)
                    rbAnswer4.setTextColor(ContextCompat.getColor(this,R.color.colorWhite))
                }
            }
            R.id.rbAnswer5 -> {
                if (rbAnswer5.text.toString() == questionsData[questionNo].answer){
                    isCorrect = true
                }else{
                    rbAnswer5.background = ContextCompat.getDrawable(this, R.drawable.radio_bg_false)
                    rbAnswer5.setTextColor(ContextCompat.getColor(this,R.color.colorWhite))
                }
            }
        }

        // count if the answer is correct
        if (isCorrect)correctAnswerCount+=1

        // After grading, the correct choice is revealed and the explanation shown, and isAnswered
        // lets Next move on.
        showCorrectAnswer(questionNo)
        showExplanation(questionNo)
        isAnswered = true

        // The timer stops before saving, so the recorded duration is the value at the moment of
        // answering.
        stopTimer()

        saveHistory(questionsData[questionNo].id.toInt(),duration,isCorrect,questionNo)

    }

    /**
     * Every button is unchecked and disabled so that the question cannot be answered again. Any
     * button whose text equals the answer gets the green background, so matching is by text and
     * not by position.
     */
    private fun showCorrectAnswer(questionNo: Int){
        // show correct answer green
        for(i in 0 until answerRadioButtons.size){
            answerRadioButtons[i].isChecked = false
            answerRadioButtons[i].isEnabled = false

            if (answerRadioButtons[i].text.toString() == questionsData[questionNo].answer) {
                answerRadioButtons[i].background = ContextCompat.getDrawable(this, R.drawable.radio_bg_true)
                answerRadioButtons[i].setTextColor(ContextCompat.getColor(this,R.color.colorWhite))
            }
        }
    }

    /**
     * Handles three cases: image and text, image only, or text only. When both are null, the
     * explanation views keep whatever visibility they already had, which after nextQuestion is
     * hidden.
     */
    private fun showExplanation(questionNo: Int){
        val explanationImage = questionsData[questionNo].explanation_image
        val explanationText = questionsData[questionNo].explanation

        // if explanation is image and text
        if (explanationImage != null && explanationText != null){
            secExplanation.visibility = View.VISIBLE
            ivExplanation.visibility = View.VISIBLE
            tvExplanation.visibility = View.VISIBLE

            Glide.with(this)
                .load(explanationImage)
                .into(ivExplanation)

            tvExplanation.text = explanationText
        }

        //  if explanation is image only
        if (explanationImage != null && explanationText == null){
            secExplanation.visibility = View.VISIBLE
            ivExplanation.visibility = View.VISIBLE

            Glide.with(this)
                .load(explanationImage)
                .into(ivExplanation)
        }

        //  if explanation is text only
        if (explanationImage == null && explanationText != null){
            secExplanation.visibility = View.VISIBLE

            tvExplanation.visibility = View.VISIBLE
            tvExplanation.text = explanationText
        }

    }

    private fun hideExplanation(){
        secExplanation.visibility = View.GONE
        ivExplanation.visibility = View.GONE
        tvExplanation.visibility = View.GONE
    }

    /**
     * Shared by Next and Prev. It puts each button back to its default background, colour and
     * enabled state before showing the question at questionNo.
     */
    private fun nextQuestion(questionNo: Int){

        // reset radio button
        for(i in 0 until answerRadioButtons.size){
            answerRadioButtons[i].isEnabled = true
            answerRadioButtons[i].isChecked = false
            answerRadioButtons[i].background = ContextCompat.getDrawable(this, R.drawable.radio_bg)
            answerRadioButtons[i].setTextColor(ContextCompat.getColor(this,R.color.colorTitle))
            // ANDing with the inverse of STRIKE_THRU_TEXT_FLAG clears only that bit and keeps the
            // other paint flags.
            answerRadioButtons[i].paintFlags = answerRadioButtons[i].paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        hideExplanation()
        showQuestion(questionNo)
        // This is cleared after showQuestion, so the finished state also leaves isAnswered false,
        // and pressing Next there only shows the toast.
        isAnswered = false
    }

    /**
     * At this point questionNo equals the list size, so 10 questions give the status "Question
     * 10/10". All buttons are disabled so the last displayed question cannot be answered.
     */
    private fun finishGame(questionNo: Int){

        stopTimer()

        // show question number
        "Question $questionNo/${questionsData.size}".also { questionStatus.text = it }

        for(i in 0 until answerRadioButtons.size){
            answerRadioButtons[i].isEnabled = false
        }

    }

    /**
     * Goes back to the first question and re-enables and unchecks the buttons, but it leaves
     * backgrounds, correctAnswerCount and the explanation as they are.
     */
    private fun restartGame(){
        currentQuestionNo = 0

        for(i in 0 until answerRadioButtons.size){
            answerRadioButtons[i].isEnabled = true
            answerRadioButtons[i].isChecked = false
            answerRadioButtons[i].paintFlags = answerRadioButtons[i].paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        showQuestion(currentQuestionNo)
    }

    private fun setupControlButton(){
        btnNext.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The index can become equal to the list size here, and showQuestion turns that
                // into finishGame.
                if(isAnswered){

                        currentQuestionNo++

                        Log.d("next","current question no : $currentQuestionNo")
                        nextQuestion(currentQuestionNo)

                }else{
                    Toast.makeText(this@QuestionActivity,"Anda belum menjawab",Toast.LENGTH_SHORT).show()
                }
            }
        })

        btnStop.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Closing the screen runs onDestroy, which stops the timer and may show the
                // interstitial.
                finish()
            }
        })

        btnPrev.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // This keeps the index at 0 or above. The timer stops only when moving, as
                // showQuestion then starts a fresh one.
                if(currentQuestionNo > 0){
                    stopTimer()
                    currentQuestionNo--

                    Log.d("prev","current question no : $currentQuestionNo")
                    nextQuestion(currentQuestionNo)
                }
            }
        })
    }

    /**
     * Maps the toolbar Up arrow to the back action; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The banner becomes visible only once an ad has loaded.
     */
    private fun loadBannerAd(){
        adView.loadAd(AdRequest.Builder().build())
        adView.adListener = object: AdListener() {
            override fun onAdLoaded() {
                adView.visibility= View.VISIBLE
            }
        }
    }

    /**
     * The ad unit id comes from a string resource. The ad is loaded now and shown only from
     * onDestroy.
     */
    private fun loadInterstitialAd(){
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = resources.getString(R.string.ad_unit_interstitial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
            }
        }
    }

    /**
     * The History and Position objects are built on the calling thread, and all database access
     * runs on a new thread. When category is null, position is null and the position step writes
     * nothing.
     */
    private fun saveHistory(questionId: Int, duration: Int, correct: Boolean, lastPosition: Int){
        val db = HistoryDatabase.getInstance(this)

        val history = History(questionId,duration,correct)
        val position = category?.id?.let { Position(it.toInt(),lastPosition) }

        val thread  = Thread(object : Runnable{
            override fun run() {
                val existingQuestion = db.historyDao().findById(questionId)
                // The history write is an upsert keyed by question id: it inserts the first time
                // and updates later attempts.
                if (existingQuestion == null){
                    db.historyDao().insert(history)
                }else{
                    db.historyDao().update(questionId,duration,correct)
                }

                val existingPosition = category?.id?.let { db.positionDao().getLastPosition(it.toInt()) }

                if (existingPosition == null){
                    if (position != null) {
                        db.positionDao().insert(position)
                    }
                }else{
                    Log.d("position","$lastPosition vs ${existingPosition.lastPosition}")
                    // The stored position only moves forward. With 5 saved, answering index 3
                    // leaves 5, while answering index 7 writes 7.
                    if (lastPosition > existingPosition.lastPosition) category?.id?.let { db.positionDao().update(it.toInt(), lastPosition) }
                }

            }
        })
        thread.start()
    }

    /**
     * The timer is cancelled so that no further ticks post UI updates after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        stopTimer()
        Log.d(TAG,"on destroy")

        // Activate the interstitial ad
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
    }
}
