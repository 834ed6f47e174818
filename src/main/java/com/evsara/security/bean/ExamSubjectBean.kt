package com.evsara.security.bean

import java.io.Serializable

/**
 * 考试题bean
 */
data class ExamSubjectBean(
    var number: Int,
    var question: String,
    var question_bank_id: String,
    var question_type: String,
    var question_option: MutableList<String>,
    var answer: String,
    var score: String,
    var id: String,
    var question_bank_name: String,
    var myAnswer: String = ""
): Serializable {


}
