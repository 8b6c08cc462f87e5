/*
 * Stand-in for the account SDK's user profile (com.renreria.nimbus.authentication): the called
 * member only, the signed-in user's country code (lower case).
 */
package com.renreria.nimbus.authentication.models.user

data class Profile(val country: String)
