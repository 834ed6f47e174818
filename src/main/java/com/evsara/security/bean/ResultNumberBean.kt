/*
 * Serializable record of six string fields for one numbered result.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * No field has a default, so all six must be given.
 */
data class ResultNumberBean(
    var number: String,
    var id: String,
    var value: String,
    var answer: String,
    var score: String,
    var detail: String
) : Serializable
