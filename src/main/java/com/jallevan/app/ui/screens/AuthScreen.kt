/*
 * Renders a sign-in screen that switches among login, registration, code entry, forgot-password
 * and reset forms by reading one remembered mode value. Every field lives in remembered Compose
 * state that outlives a mode switch, so a phone or password typed in one form is still filled in
 * on the next. The buttons send their work through the local run helper, which blocks a second
 * submit while one is in flight and turns failures into the error banner. The suspend helpers get
 * the state holders themselves, not their values, so they can read the latest input and write back
 * mode and message to move the user to another step.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.ApiException
import com.jallevan.app.data.Session
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KPrimaryButton
import kotlinx.coroutines.launch

@Composable
fun AuthScreen() {
    // The mode starts at Login on first composition. The holder is kept apart from its delegate so
    // that modeState can be passed to helpers that switch the step from inside a coroutine.
    val modeState = remember { mutableStateOf(AuthMode.Login) }
    var mode by modeState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    // The phone is seeded from Session.rememberedPhone only when this state is first created; a
    // later change to the session value does not refill the field.
    val phoneState = remember { mutableStateOf(Session.rememberedPhone) }
    var phone by phoneState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // Unlike the other fields, confirmPassword is never passed to a helper, so it only needs the
    // delegate. It is checked against password only in the enable rules.
    var confirmPassword by remember { mutableStateOf("") }
    val otpState = remember { mutableStateOf("") }
    var otp by otpState
    var passwordVisible by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // A null error means no banner; see ErrorCard for the spacing used in each case.
    var error by remember { mutableStateOf<String?>(null) }
    val messageState = remember { mutableStateOf("") }
    // The form only reads message, so this is a read-only delegate; the helpers write it through
    // messageState.
    val message by messageState

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The text is resolved here, during composition, because stringResource is a composable call
    // and cannot run inside the coroutine where the fallback error is set.
    val networkError = stringResource(R.string.network_error)

    // This is the one entry point for network actions. A tap while busy is dropped, which stops
    // double submits, since the buttons receive busy as loading. Each run clears the old error and
    // launches block in the composition's scope. An ApiException shows its own message, and any
    // other Exception shows the localized network error. busy is cleared after either outcome.
    fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: ApiException) {
                error = e.message
            } catch (_: Exception) {
                error = networkError
            }
            busy = false
        }
    }

    // imePadding comes after verticalScroll, so the keyboard's height is added inside the scrolled
    // content and the lower fields can be scrolled above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(KColor.Bg)
            .verticalScroll(rememberScrollState())
            .imePadding()
    ) {
        // Branded hero
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(250.dp)
                .clip(RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp))
                .background(KColor.Hero),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The logo has no content description, so screen readers skip it; the app name is
                // read from the text below.
                Image(
                    painter = painterResource(R.drawable.ic_logo),
                    contentDescription = null,
                    modifier = Modifier.size(76.dp).clip(RoundedCornerShape(24.dp)),
                )
                Spacer(Modifier.height(14.dp))
                Text(stringResource(R.string.app_name), color = Color.White,
                    style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.app_tagline), color = Color.White.copy(alpha = 0.82f),
                    style = MaterialTheme.typography.bodySmall)
            }
        }

        Column(modifier = Modifier.padding(horizontal = KSpace.page, vertical = 24.dp)) {
            // Only the branch for the current mode is composed. A mode change recomposes this
            // block with the other form, and the field values stay in the states above.
            when (mode) {
                AuthMode.Login -> {
                    Text(stringResource(R.string.welcome_back), style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.login_subtitle), color = KColor.Muted,
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(24.dp))
                    // The login identifier reuses the phone state, so a number typed here carries
                    // over to registration and the forgot form.
                    KField(
                        value = phone, onValueChange = { phone = it },
                        label = stringResource(R.string.field_identifier),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    Spacer(Modifier.height(14.dp))
                    // Only the login form has a show/hide toggle. The register and reset fields
                    // are always masked.
                    KField(
                        value = password, onValueChange = { password = it },
                        label = stringResource(R.string.field_password),
                        visualTransformation = if (passwordVisible) VisualTransformation.None
                        else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailing = {
                            TextButton(onClick = { passwordVisible = !passwordVisible }) {
                                Text(
                                    stringResource(if (passwordVisible) R.string.hide_password
                                    else R.string.show_password),
                                    color = KColor.P600,
                                )
                            }
                        }
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox reads and writes Session directly rather than local state,
                        // so its value is shared with whatever else reads Session.rememberMe.
                        Checkbox(
                            checked = Session.rememberMe,
                            onCheckedChange = { Session.updateRememberMe(it) },
                            colors = CheckboxDefaults.colors(checkedColor = KColor.P600),
                        )
                        Text(stringResource(R.string.remember_account), color = KColor.Muted,
                            style = MaterialTheme.typography.bodySmall)
                        // The weighted spacer takes up the leftover width and pushes the
                        // forgot-password link to the end of the row.
                        Spacer(Modifier.weight(1f))
                        // Each mode switch also clears error, so a failure from one form is not
                        // shown on the next.
                        TextButton(onClick = { mode = AuthMode.Forgot; error = null }) { forgotPasswordLabel() }
                    }
                    ErrorCard(error)
                    // Login only requires both fields to be non-blank, with no length rule. For
                    // example, a one-character phone with any password enables the button.
                    val enabled = phone.isNotBlank() && password.isNotBlank()
                    KPrimaryButton(
                        text = stringResource(R.string.login_button),
                        onClick = {
                            run {
                                // Both token and user must be present in the response. If either
                                // is missing, the login throws and run() shows the network error
                                // instead of logging in.
                                authLoginAndSync(context, phoneState, passwordState)
                            }
                        },
                        enabled = enabled, loading = busy
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.no_account_yet), color = KColor.Muted,
                            style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { mode = AuthMode.Register; error = null }) { registerLabel() }
                    }
                }

                AuthMode.Register -> {
                    Text(stringResource(R.string.register_title), style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(20.dp))
                    // This is the positional form of KField: value, change callback, then label.
                    KField(name, { name = it }, stringResource(R.string.field_name))
                    Spacer(Modifier.height(12.dp))
                    KField(phone, { phone = it }, stringResource(R.string.field_phone),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    Spacer(Modifier.height(12.dp))
                    // Email is optional. It does not appear in the enable rule below, so an empty
                    // email still allows registration.
                    KField(email, { email = it }, stringResource(R.string.field_email_optional),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    Spacer(Modifier.height(12.dp))
                    KField(password, { password = it }, stringResource(R.string.field_password),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                    Spacer(Modifier.height(12.dp))
                    KField(confirmPassword, { confirmPassword = it },
                        stringResource(R.string.field_password_confirm),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                    ErrorCard(error)
                    // The length checks count raw characters, spaces and symbols included. For
                    // example, "555 1234" is 8 characters and passes, while "5551234" is 7 and
                    // does not. The password must also be at least 8 characters and exactly match
                    // the confirmation.
                    val enabled = name.isNotBlank() && phone.length >= 8 && password.length >= 8 &&
                            password == confirmPassword
                    KPrimaryButton(
                        text = stringResource(R.string.register_button),
                        onClick = { run { authRegisterAndSync(context, nameState, phoneState, passwordState, emailState) } },
                        enabled = enabled, loading = busy
                    )
                    TextButton(
                        onClick = { mode = AuthMode.Login; error = null },
                        modifier = Modifier.fillMaxWidth()
                    ) { loginLinkLabel() }
                }

                AuthMode.Otp -> {
                    Text(stringResource(R.string.otp_title), style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.otp_body), color = KColor.Muted,
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(20.dp))
                    // Input is cut to digits and then to 6 characters. For example, pasting "12-34
                    // 5678" gives "12345678" and then "123456".
                    KField(
                        value = otp,
                        onValueChange = { otp = it.filter { c -> c.isDigit() }.take(6) },
                        label = stringResource(R.string.otp_field),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    ErrorCard(error)
                    // The button is enabled only at exactly 6 digits, which the input filter above
                    // keeps as the maximum.
                    KPrimaryButton(
                        text = stringResource(R.string.verify),
                        onClick = {
                            run {
                                // A wrong code stays here with the error shown; a right one moves
                                // on to the reset step.
                                authVerifyOtp(phoneState, otpState, modeState)
                            }
                        },
                        enabled = otp.length == 6, loading = busy
                    )
                }

                AuthMode.Forgot -> {
                    Text(stringResource(R.string.forgot_title), style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.forgot_body), color = KColor.Muted,
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(20.dp))
                    // This is the same phone state as login and registration, so it arrives
                    // pre-filled with whatever was typed there.
                    KField(phone, { phone = it }, stringResource(R.string.field_phone),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    ErrorCard(error)
                    // The text is always composed, so an empty message still takes its line here.
                    Text(message, color = KColor.P600)
                    // The 8-character minimum matches the registration phone rule.
                    KPrimaryButton(
                        text = stringResource(R.string.send_code),
                        onClick = {
                            run {
                                // Clears any earlier confirmation text before moving to the code
                                // step, only if the request returned without throwing. On failure
                                // the user stays here with the error shown.
                                authRequestPasswordReset(phoneState, messageState, modeState)
                            }
                        },
                        enabled = phone.length >= 8, loading = busy
                    )
                    TextButton(onClick = { mode = AuthMode.Login; error = null }, modifier = Modifier.fillMaxWidth()) { backToLoginLabel() }
                }

                AuthMode.Reset -> {
                    Text(stringResource(R.string.reset_title), style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(20.dp))
                    // This writes to the same password state as the login form, so the new value
                    // replaces whatever was typed there.
                    KField(
                        value = password, onValueChange = { password = it },
                        label = stringResource(R.string.new_password),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                    Spacer(Modifier.height(12.dp))
                    KField(confirmPassword, { confirmPassword = it },
                        stringResource(R.string.field_password_confirm),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                    ErrorCard(error)
                    // As in registration, the new password needs at least 8 characters and must
                    // equal the confirmation.
                    KPrimaryButton(
                        text = stringResource(R.string.reset_button),
                        onClick = {
                            run {
                                // The reset is tied to the phone entered on the forgot step and to
                                // the current otp state. No new phone or code is entered on this
                                // screen.
                                // Password and confirm fields are not cleared here, so the new
                                // password stays filled in on the login screen.
                                authResetPassword(phoneState, otpState, passwordState, modeState, messageState)
                            }
                        },
                        enabled = password.length >= 8 && password == confirmPassword, loading = busy
                    )
                }
            }
        }
    }
}

/**
 * Shows the error in a tinted row with an icon, padded by 10dp above and 4dp below. With no error,
 * a 14dp spacer keeps a gap before the button so it does not sit flush against the last field.
 */
@Composable
private fun ErrorCard(error: String?) {
    error?.let {
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth().clip(KShape.sm).background(KColor.DangerSoft)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(KIcons.Error, contentDescription = null, Modifier.size(18.dp), tint = KColor.Danger)
            Spacer(Modifier.size(8.dp))
            Text(it, color = KColor.Danger, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(4.dp))
    } ?: Spacer(Modifier.height(14.dp))
}

/**
 * These small link labels share the primary accent color. forgotPasswordLabel is used in the login
 * row.
 */
@Composable
private fun forgotPasswordLabel() = Text(stringResource(R.string.forgot_password), color = KColor.P600)

/**
 * Used in the login form's no-account row to switch to Register.
 */
@Composable
private fun registerLabel() = Text(stringResource(R.string.create_account), color = KColor.P600)

/**
 * Used under the registration button to return to Login.
 */
@Composable
private fun loginLinkLabel() = Text(stringResource(R.string.go_login), color = KColor.P600)

/**
 * Used on the forgot form to return to Login; it reuses the login title string as its text.
 */
@Composable
private fun backToLoginLabel() = Text(stringResource(R.string.login_title), color = KColor.P600)
