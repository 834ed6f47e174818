/*
 * Serializable holder for one employee record.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * Empty-string and zero defaults allow a no-argument constructor; equality compares all ten
 * fields.
 */
data class EmployeeBean(
      var id: String = "",
      var name: String = "",
      var sex: String = "",
      var idCard: String = "",
      var tel: String = "",
      var card: String = "",
      var auth: String = "",
      var types: String = "",
      var type: String = "",
      var color: Int = 0
): Serializable
