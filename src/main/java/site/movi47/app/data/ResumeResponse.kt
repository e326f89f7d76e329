/*
 * Holds a resume lookup result; progress decodes as null when the field is absent.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ResumeResponse(
    val progress: ResumePoint? = null,
)
