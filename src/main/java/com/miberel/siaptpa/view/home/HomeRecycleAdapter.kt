/*
 * Renders categories as rows showing title, subtitle and question count, and passes the tapped
 * row's Category to the callback given at construction. The list is used as given, so rows and
 * count follow its current contents.
 */
package com.miberel.siaptpa.view.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.miberel.siaptpa.R
import com.miberel.siaptpa.model.Category
import kotlinx.android.synthetic.main.item_category.view.*

import java.util.ArrayList

class HomeRecycleAdapter(private val categories: ArrayList<Category>
, val clickListener: (Category) -> Unit) : RecyclerView.Adapter<HomeRecycleAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = categories.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = categories[position]
        holder.bindItem(item, clickListener)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bindItem(category: Category, clickListener: (Category) -> Unit){
            itemView.apply {
                tvCategory.text = category.title
                tvCategorySubtitle.text = category.subtitle
                tvQuestionCount.text = category.qcount
                // Replaced on every bind, so a recycled row reports the category it now shows, not
                // one it held before.
                setOnClickListener { clickListener(category) }
            }
        }
    }
}
