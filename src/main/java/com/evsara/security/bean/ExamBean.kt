/*
 * Serializable holder for one exam and its subject list.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * Every field is required; serializing also writes examine_list, whose elements must be
 * Serializable too.
 */
data class ExamBean(
       var start_time: String,
       var end_time: String,
       var str_subject_id: String,
       var id: String,
       var paper_name: String,
       var allow: Int,
       var test_score: String,
       var test_crete_time: String,
       var examine_list: MutableList<ExamSubjectBean>
):Serializable
