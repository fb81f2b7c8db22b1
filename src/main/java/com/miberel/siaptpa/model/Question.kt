package com.miberel.siaptpa.model

/**
 * choice_e, the image and the explanation are optional.
 */
data class Question(
    var id: String,
    var question: String,
    var question_image: String?,
    var choice_a: String,
    var choice_b: String,
    var choice_c: String,
    var choice_d: String,
    var choice_e: String?,
    var answer: String,
    var explanation: String?,
    var explanation_image: String?
)
