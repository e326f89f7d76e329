/*
 * Signs in with the entered credentials, trimming only the email, and returns the API's result.
 */
package site.movi47.app.tv

import androidx.compose.runtime.MutableState
import site.movi47.app.data.Net

internal suspend fun signInOk(email: MutableState<String>, pass: MutableState<String>): Boolean {
    return Net.api.signIn(email.value.trim(), pass.value)
}
