/*
 * Shows a list of numbered question rows where each row reflects that question's attempt history:
 * a correct or wrong icon plus duration if answered, no icon if open, and a lock icon with clicks
 * disabled otherwise. The owner pushes questions through updateData and history plus the last
 * reached position through updateHistory, and each call redraws every row. Binding passes the
 * shared history list and lastPosition into the holder, which decides each row's state on its own.
 * Clicks report the row's position to the constructor callback.
 */
package com.miberel.siaptpa.view.category

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.miberel.siaptpa.R
import com.miberel.siaptpa.database.History
import com.miberel.siaptpa.model.Question
import com.miberel.siaptpa.utils.Constant

import kotlinx.android.synthetic.main.item_question.view.*

class CategoryRecycleAdapter(private val clicklistener: (Int) -> Unit) :
    RecyclerView.Adapter<CategoryRecycleAdapter.ViewHolder>() {

    // Alone decides the row count; histories only change how existing rows look.
    private var questions: List<Question> = ArrayList()
    private var histories: List<History> = ArrayList()
    // Rows at 0 and at lastPosition + 1 stay open; with lastPosition 2, row 3 is open and row 4 is
    // locked.
    private var lastPosition = 0

    fun updateData(questionList: List<Question>) {
        this.questions = questionList
        notifyDataSetChanged()
    }

    // Replaces history and the last position together so rows never mix an old position with new
    // history.
    fun updateHistory(historyList: List<History>, lastPosition: Int) {
        this.histories = historyList
        this.lastPosition = lastPosition
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflateLayout =
            LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false)
        return ViewHolder(inflateLayout)
    }

    override fun getItemCount(): Int {
        return this.questions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(questions[position], histories, position, lastPosition, clicklistener)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Every branch sets ivStatus and tvDuration visibility, so a recycled row never keeps the
         * previous row's state.
         */
        fun bindItem(
            question: Question,
            histories: List<History>,
            position: Int,
            lastPosition: Int,
            clicklistener: (Int) -> Unit
        ) {
            // Labels are 1-based, so position 0 shows "Soal 1".
            itemView.tvQuestion.text = "Soal ${position + 1}"

            // Registering a listener makes the view clickable again, so a row locked earlier
            // becomes clickable when rebound; the lock branches below must set isClickable after
            // this.
            itemView.setOnClickListener {
                clicklistener(position)
            }

            if (histories.isNotEmpty()) {
                // History is matched by questionId against the question id as an Int; with
                // duplicate ids indexOf picks the first entry.
                val list = histories.map { it.questionId }
                if (list.contains(question.id.toInt())) {
                    val history = histories[list.indexOf(question.id.toInt())]
                    itemView.ivStatus.visibility = View.VISIBLE
                    itemView.tvDuration.visibility = View.VISIBLE
                    itemView.tvDuration.text = Constant.secondsToString(history.duration)
                    if (history.correct) {
                        itemView.ivStatus.setImageResource(R.drawable.ic_true)
                    } else {
                        itemView.ivStatus.setImageResource(R.drawable.ic_false)
                    }
                } else {
                    itemView.tvDuration.visibility = View.GONE
                    if (position == 0) {
                        itemView.ivStatus.visibility = View.GONE
                    } else if (position == lastPosition + 1) {
                        itemView.ivStatus.visibility = View.GONE
                    } else {
                        itemView.ivStatus.visibility = View.VISIBLE
                        itemView.ivStatus.setImageResource(R.drawable.ic_lock)
                        // Runs after the listener is set, so it overrides the clickable flag that
                        // setOnClickListener turned on.
                        itemView.isClickable = false
                    }
                }
            } else {
                itemView.tvDuration.visibility = View.GONE
                if (position == 0) {
                    itemView.ivStatus.visibility = View.GONE
                } else if (position == lastPosition + 1) {
                    itemView.ivStatus.visibility = View.GONE
                } else {
                    itemView.ivStatus.visibility = View.VISIBLE
                    itemView.ivStatus.setImageResource(R.drawable.ic_lock)
                    itemView.isClickable = false
                }
            }
        }
    }
}
