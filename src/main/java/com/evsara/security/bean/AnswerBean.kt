/*
 * Stores an Int index and two Strings in a mutable, Serializable data class.
 */
package com.evsara.security.bean

import java.io.Serializable

data class AnswerBean(var index: Int, var value: String, var answer: String)  : Serializable
