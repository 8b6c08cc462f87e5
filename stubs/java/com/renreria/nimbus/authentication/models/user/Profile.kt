/*
 * Stand-in for the account SDK's user profile (com.renreria.nimbus.authentication): the called
 * members only: the signed-in user's country code (lower case) and name.
 */
package com.renreria.nimbus.authentication.models.user

data class Profile(val country: String, val firstName: String? = null, val lastName: String? = null)
