/*
 * Runs a five-step email sign-in flow inside one composable, with all form state kept in local
 * remembered variables: sign in, sign up, code verification, forgot password and reset. Each input
 * writes into variables shared across the modes. The single action button dispatches on the
 * current mode to a local handler. That handler runs a blocking Net.api call on the IO dispatcher.
 * It then switches mode, sets an error or notice, or refreshes SessionState and calls onDone.
 * While a request runs, busy locks the button and the resend link.
 */
package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import site.movi47.app.data.Net
import site.movi47.app.data.SessionState

/**
 * Each mode picks the title, subtitle, button label and click handler through exhaustive when
 * expressions, so a new mode must be handled in each of them; the footer when has an else branch
 * and would quietly show nothing.
 */
private enum class Mode { SignIn, SignUp, Otp, Forgot, Reset }

/**
 * Email/password + email-OTP auth screen. mode = signin / signup / otp /
 * forgot / reset.
 */
@Composable
fun AuthScreen(topPadding: Dp, onDone: () -> Unit, onBack: () -> Unit) {
    // These values outlive mode switches, so whatever was typed in one step carries into the next
    // unless a handler clears it.
    var mode by remember { mutableStateOf(Mode.SignIn) }
    // Only SignIn, SignUp and Forgot show the email field; Otp and Reset reuse the address entered
    // earlier without displaying it.
    var email by remember { mutableStateOf("") }
    // In SignUp this password goes to signUpRequest and is reused later by signInAfterVerify; in
    // Reset it is cleared and becomes the new password.
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }       // OTP or reset code
    // When true, the button shows a spinner instead of its label, and the button and the resend
    // link ignore taps; each handler sets it back to false on every path it returns by.
    var busy by remember { mutableStateOf(false) }
    // Rendered in coral under the inputs in every mode; each handler sets it to null when it
    // starts a request.
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }  // e.g. "code sent to…"
    var confirm by remember { mutableStateOf("") }    // reset: new-password confirm
    // Scope belongs to this composition, so leaving the screen cancels in-flight requests, and
    // their onDone or state writes never run.
    val scope = rememberCoroutineScope()

    // The result of signInCheck is used as a Boolean; on success SessionState.refresh() is called
    // before onDone, so the caller navigates after the session is refreshed.
    fun signIn() {
        busy = true; error = null
        scope.launch {
            // The blocking network call runs on IO, and execution returns to the scope's context
            // afterwards, so the state writes below happen there.
            val ok = withContext(Dispatchers.IO) { signInCheck(email, password) }
            if (!ok) { busy = false; error = "Wrong email or password." }
            else { SessionState.refresh(); busy = false; onDone() }
        }
    }

    // SignUp → request a code (doesn't create the account yet).
    fun requestSignUp() {
        busy = true; error = null
        scope.launch {
            // A null result means the code was sent; any other value is a message shown verbatim
            // as the error, and the screen stays in SignUp.
            val err = withContext(Dispatchers.IO) { Net.api.signUpRequest(email, password, name) }
            busy = false
            if (err == null) {
                mode = Mode.Otp
                // In Otp mode this notice replaces the default subtitle.
                notice = "We sent a 6-digit code to ${email.trim()}."
            } else error = err
        }
    }

    // verify → create account + sign in.
    fun verify() {
        busy = true; error = null
        scope.launch {
            // A null result means the code was accepted; otherwise the screen stays in Otp with
            // the message, so the user can retype the code.
            val err = withContext(Dispatchers.IO) { verifyError(email, code) }
            if (err != null) { busy = false; error = err; return@launch }
            // Signs in with the password still held from the SignUp form, because state is shared
            // across modes.
            val ok = withContext(Dispatchers.IO) { signInAfterVerify(email, password) }
            busy = false
            // The code was accepted, but the automatic sign-in failed: the account exists, so the
            // sign-in form takes over (the code is spent) with this message.
            if (!ok) { mode = Mode.SignIn; error = "Account created — please sign in." }
            else { SessionState.refresh(); onDone() }
        }
    }

    // forgot → request a reset code (server mails it; no enumeration).
    fun requestReset() {
        // The only local check is for an "@" in the trimmed email: "a@b" passes, while "ab" fails
        // with no network call and busy left unchanged.
        if (!email.trim().contains("@")) { error = "Enter the email you signed up with."; return }
        busy = true; error = null
        scope.launch {
            val err = withContext(Dispatchers.IO) { Net.api.resetRequest(email) }
            busy = false
            if (err == null) {
                // Clearing here keeps the sign-in password out of the new-password field. A resend
                // from Reset mode also runs this, which wipes anything already typed.
                mode = Mode.Reset; code = ""; password = ""; confirm = ""
                notice = "If an account exists for ${email.trim()}, we sent it a 6-digit code."
            } else error = err
        }
    }

    // reset → verify code + set the new password, then sign in.
    fun completeReset() {
        // Checks run in order and only the first failure is shown. For example, code "12345"
        // reports the digit count even if the passwords also differ. No request is made on
        // failure.
        if (code.length != 6) { error = "Enter all 6 digits of the code."; return }
        // Counts characters: "abcdefgh" passes and "abcdefg" is rejected.
        if (password.length < 8) { error = "The new password needs at least 8 characters."; return }
        if (password != confirm) { error = "The two passwords don't match."; return }
        busy = true; error = null
        scope.launch {
            // A null result means the code matched and the new password was stored.
            val err = withContext(Dispatchers.IO) { resetError(email, code, password) }
            if (err != null) { busy = false; error = err; return@launch }
            val ok = withContext(Dispatchers.IO) { signInAfterReset(email, password) }
            busy = false
            // The new password is already saved, so a failed auto sign-in only returns to the
            // sign-in form; the password field still holds the new password.
            if (!ok) { mode = Mode.SignIn; error = null; notice = null }  // password saved → sign in
            else { SessionState.refresh(); onDone() }
        }
    }

    // Because top padding comes before verticalScroll, it stays outside the scrolling area, while
    // the 24.dp padding after it pads the scrolled content.
    Column(
        Modifier.fillMaxSize().background(Bg0).padding(top = topPadding)
            .verticalScroll(rememberScrollState()).padding(24.dp),
    ) {
        BackButton(onBack)
        Spacer(Modifier.height(24.dp))

        Movi47Logo()
        Spacer(Modifier.height(20.dp))
        Text(
            when (mode) {
                Mode.SignIn -> "Welcome back"
                Mode.SignUp -> "Create your account"
                Mode.Otp -> "Verify your email"
                Mode.Forgot -> "Reset your password"
                Mode.Reset -> "Choose a new password"
            },
            color = ink1, fontSize = 30.sp, fontFamily = titleSerif,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            when (mode) {
                Mode.SignIn -> "Sign in to sync your list and continue watching across devices."
                Mode.SignUp -> "One account for the web and the app."
                // Falls back to generic text when no notice was set, e.g. after a notice was
                // cleared.
                Mode.Otp -> notice ?: "Enter the code we emailed you."
                Mode.Forgot -> "Enter your account email and we'll send you a 6-digit code."
                Mode.Reset -> notice ?: "Enter the code we emailed you and your new password."
            },
            color = ink3, fontSize = 13.sp,
        )
        Spacer(Modifier.height(22.dp))

        // ── Inputs ────────────────────────────────────────────────────────
        when (mode) {
            // SignIn and SignUp share one branch: the name field appears only for SignUp and the
            // forgot link only for SignIn.
            Mode.SignIn, Mode.SignUp -> {
                if (mode == Mode.SignUp) {
                    Field("Name (optional)", name, { name = it }, KeyboardType.Text)
                    Spacer(Modifier.height(12.dp))
                }
                Field("Email", email, { email = it }, KeyboardType.Email)
                Spacer(Modifier.height(12.dp))
                Field("Password", password, { password = it }, KeyboardType.Password, isPassword = true)
                if (mode == Mode.SignIn) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Forgot password?", color = violet, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.align(Alignment.End).clickable {
                            // Email is kept, so the address typed for sign-in prefills the Forgot
                            // step.
                            mode = Mode.Forgot; error = null; notice = null
                        }.padding(vertical = 4.dp),
                    )
                }
            }
            Mode.Otp -> {
                // Keeps digits only and at most six: pasting "12-34 567" yields "123456".
                Field("6-digit code", code, { code = it.filter(Char::isDigit).take(6) }, KeyboardType.Number)
            }
            Mode.Forgot -> {
                Field("Email", email, { email = it }, KeyboardType.Email)
            }
            Mode.Reset -> {
                Field("6-digit code", code, { code = it.filter(Char::isDigit).take(6) }, KeyboardType.Number)
                Spacer(Modifier.height(12.dp))
                Field("New password (8+ characters)", password, { password = it }, KeyboardType.Password, isPassword = true)
                Spacer(Modifier.height(12.dp))
                Field("Confirm new password", confirm, { confirm = it }, KeyboardType.Password, isPassword = true)
            }
        }

        // Takes a spacer only when there is an error, so the layout below shifts when an error
        // appears.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = coral, fontSize = 13.sp)
        }

        Spacer(Modifier.height(20.dp))
        val cta = when (mode) {
            Mode.SignIn -> "Sign in"
            Mode.SignUp -> "Send code"
            Mode.Otp -> "Verify & continue"
            Mode.Forgot -> "Send reset code"
            Mode.Reset -> "Save new password"
        }
        // The disabled clickable during busy stops a second tap from launching a duplicate
        // request.
        Box(
            Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(10.dp))
                .background(ctaGradient)
                .clickable(enabled = !busy) {
                    when (mode) {
                        Mode.SignIn -> signIn()
                        Mode.SignUp -> requestSignUp()
                        Mode.Otp -> verify()
                        Mode.Forgot -> requestReset()
                        Mode.Reset -> completeReset()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(cta, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(18.dp))
        // Otp falls to the else branch with no footer links, so only the back button leaves it.
        when (mode) {
            Mode.SignIn -> Row {
                Text("New here? ", color = ink3, fontSize = 13.sp)
                Text("Create an account", color = violet, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { mode = Mode.SignUp; error = null })
            }
            Mode.SignUp -> Row {
                Text("Already have an account? ", color = ink3, fontSize = 13.sp)
                Text("Sign in", color = violet, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { mode = Mode.SignIn; error = null })
            }
            Mode.Forgot, Mode.Reset -> Row {
                if (mode == Mode.Reset) {
                    // Resend reruns requestReset, which stays in Reset, clears the code and both
                    // password fields, and sets the notice again.
                    Text("Resend code", color = violet, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(enabled = !busy) { requestReset() })
                    Text("  ·  ", color = ink3, fontSize = 13.sp)
                }
                Text("Back to sign in", color = violet, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { mode = Mode.SignIn; error = null; notice = null })
            }
            else -> {}
        }
    }
}

/**
 * Labelled single-line input whose value belongs to the caller; isPassword masks the text, and
 * each field's keyboard offers a Next action.
 */
@Composable
private fun Field(
    label: String, value: String, onValueChange: (String) -> Unit,
    keyboardType: KeyboardType, isPassword: Boolean = false,
) {
    Column {
        Text(label.uppercase(), color = ink3, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        Spacer(Modifier.height(6.dp))
        TextField(
            value = value, onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
            colors = TextFieldDefaults.colors(
                focusedTextColor = ink1, unfocusedTextColor = ink1,
                focusedContainerColor = surface1, unfocusedContainerColor = surface1,
                focusedIndicatorColor = violet, unfocusedIndicatorColor = Color.Transparent,
                cursorColor = violet,
            ),
        )
    }
}

/**
 * The three sign-in wrappers make the same Net.api.signIn call under different names; the callers
 * treat the result as a success flag.
 */
private fun signInCheck(email: String, password: String) = Net.api.signIn(email, password)

/**
 * Returns null when the code is accepted, otherwise an error message for display.
 */
private fun verifyError(email: String, code: String) = Net.api.signUpVerify(email, code)

private fun signInAfterVerify(email: String, password: String) = Net.api.signIn(email, password)

/**
 * Returns null when the code matches and the password was set, otherwise an error message for
 * display.
 */
private fun resetError(email: String, code: String, password: String) = Net.api.resetVerify(email, code, password)

private fun signInAfterReset(email: String, password: String) = Net.api.signIn(email, password)
