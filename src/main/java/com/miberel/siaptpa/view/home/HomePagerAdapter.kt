package com.miberel.siaptpa.view.home

import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.miberel.siaptpa.model.BaseCategory

import java.util.ArrayList

class HomePagerAdapter(activity: AppCompatActivity) :
    FragmentStateAdapter(activity) {
    private var baseCategories: ArrayList<BaseCategory> = ArrayList()

    /**
     * Copies into the adapter's own list, so later changes to the caller's list are not seen.
     * Every page whose base category changed is rebuilt afterwards, as the item ids follow the data.
     */
    fun updateData(listItem: List<BaseCategory>) {
        baseCategories.clear()
        baseCategories.addAll(listItem)
        notifyDataSetChanged()
        Log.d("adapter", "notify adapter changed")
    }

    override fun getItemCount(): Int {
        return baseCategories.size
    }

    override fun getItemId(position: Int): Long = baseCategories[position].hashCode().toLong()

    override fun containsItem(itemId: Long): Boolean = baseCategories.any { it.hashCode().toLong() == itemId }

    override fun createFragment(position: Int): Fragment {
        Log.d("adapter", "new fragment")
        // Each page shows the child categories of the base category at its position.
        return FragmentHome().newInstance(baseCategories[position].childs)
    }

}
