/*
 * Shows one page of categories as a vertical list and opens a category when its row is tapped. The
 * list travels in the arguments built by newInstance, is read back in onCreate and is handed to a
 * HomeRecycleAdapter in onCreateView. Each tap logs a select-item analytics event and then starts
 * CategoryActivity.
 */
package com.miberel.siaptpa.view.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.miberel.siaptpa.R
import com.miberel.siaptpa.model.Category
import com.miberel.siaptpa.view.category.CategoryActivity
import kotlinx.android.synthetic.main.fragment_home.view.*

import java.util.ArrayList

class FragmentHome : Fragment() {

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * The same key is used for writing in newInstance and for reading in onCreate, which run on
     * different instances; every instance holds this value.
     */
    private val ARG_CATEGORIES: String = "param1"

    private var categories: ArrayList<Category> = ArrayList()

    /**
     * Called on a throwaway instance, as HomePagerAdapter.createFragment does; the list is copied
     * because putParcelableArrayList takes an ArrayList.
     */
    fun newInstance(categories: List<Category>): FragmentHome {
        val fragment = FragmentHome()
        val args = Bundle()
        args.putParcelableArrayList(ARG_CATEGORIES, ArrayList(categories))
        fragment.arguments = args
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the list stays empty and the page shows no rows.
        arguments?.let {
            categories = requireArguments().getParcelableArrayList<Category>(ARG_CATEGORIES) as ArrayList<Category>
        }
        // Set before any view exists, so the lateinit field is ready before a row can be tapped.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_home, container, false)
        val adapter = HomeRecycleAdapter(categories) {
            onClickListener(it)
        }
        val manager = LinearLayoutManager(requireContext())
        rootView.rvCategory.layoutManager = manager
        rootView.rvCategory.adapter = adapter
        return rootView
    }

    private fun onClickListener(category: Category) {
        val intent = Intent(requireContext(), CategoryActivity::class.java)
        addAnalyticsCategory(category)
        // The Category is passed as an extra under the key "category".
        intent.putExtra("category", category)
        startActivity(intent)
    }

    private fun addAnalyticsCategory(category: Category){
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, category.id)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, category.title)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "category")
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
    }
}
