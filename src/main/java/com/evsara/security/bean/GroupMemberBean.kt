/*
 * Holds six string fields for one group member; unlike the other beans, it is not Serializable.
 */
package com.evsara.security.bean

data class GroupMemberBean(var team_username: String, var telephone: String,var company_name:String, var uid: String, var is_examine: String, var role_type: String)
