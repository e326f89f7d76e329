/*
 * Serializable person record whose fields all default, so missing keys still decode.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Person(
    val id: Int = 0,
    val name: String = "",
    val role: String = "",
    val photo: String = "",
)
