/*
 * Hands category and question lists to observers by passing each request to MainRepository and
 * keeping the returned LiveData in a field.
 */
package com.miberel.siaptpa.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.miberel.siaptpa.model.BaseCategory
import com.miberel.siaptpa.model.Question

class MainViewModel : ViewModel(){

    private lateinit var categories: MutableLiveData<List<BaseCategory>>
    fun getCategories(): LiveData<List<BaseCategory>>{
        // Each call replaces the stored LiveData, so earlier observers stay on the old instance.
        categories = MainRepository.getCategories()
        return categories
    }

    /**
     * Public and lateinit, so reading it before getQuestionsByCategory has run throws.
     */
    lateinit var questions: MutableLiveData<List<Question>>
    fun getQuestionsByCategory(categoryId: Int): LiveData<List<Question>>{
        questions = MainRepository.getQuestionsByCategory(categoryId)
        return questions
    }
}
