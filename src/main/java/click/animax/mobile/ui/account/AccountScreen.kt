package click.animax.mobile.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.repository.AnimeRepository
import click.animax.mobile.data.repository.MobileTwoFactorRequired
import click.animax.mobile.ui.AnimaxColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** The account tab: sign-in with e-mail, password and, when asked, the two-factor code; signed in, the profile and sign out. */
@Composable
fun AccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val repository = remember { AnimeRepository(AnimaxDatabase.getDatabase(context).animeDao(), context) }
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val email = remember(EmailStateFactory)
    val password = remember { mutableStateOf("") }
    val visiblePassword = remember(VisiblePasswordStateFactory)
    val mfaChallenge = remember(MfaChallengeStateFactory)
    val mfaCode = remember(MfaCodeStateFactory)
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val loggedIn = remember { mutableStateOf(repository.isLoggedIn()) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
        if (loggedIn.value) {
            Text(repository.accountName().orEmpty().ifBlank { "Sua conta" }, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(repository.accountEmail().orEmpty(), color = AnimaxColors.Muted)
            Text(if (repository.accountPlan() == "premium") "ANIMAX Pro" else "Plano Free", color = AnimaxColors.Cyan)
            OutlinedButton(
                onClick = AccountScreenLogoutClick(scope, repository, busy, loggedIn),
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sair da conta") }
            return@Column
        }
        Text("Entre na sua conta", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (mfaChallenge.value == null) {
            OutlinedTextField(
                value = email.value,
                onValueChange = AccountScreenEmailChange(email),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("E-mail") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = AccountScreenPasswordChange(password),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Senha") },
                singleLine = true,
                visualTransformation = if (visiblePassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordVisibilityButton(visiblePassword) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = AccountScreenImeAction(focus, scope, busy, email, password, repository, AccountScreenNoOp, error, loggedIn, mfaChallenge)),
            )
        } else {
            Text("Digite o código de verificação em duas etapas.", color = AnimaxColors.Muted)
            OutlinedTextField(
                value = mfaCode.value,
                onValueChange = AccountScreenMfaCodeChange(mfaCode),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Código") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = VerifyMfaOnDone(focus, scope, mfaChallenge, busy, mfaCode, repository, AccountScreenNoOp, error, loggedIn)),
            )
            TextButton(onClick = AccountScreenCancelMfa(mfaChallenge, mfaCode, error)) { Text("Cancelar") }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = AccountScreenSubmit(mfaChallenge, focus, scope, busy, email, password, repository, AccountScreenNoOp, error, loggedIn, mfaCode),
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
            if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text(if (mfaChallenge.value == null) "Entrar no ANIMAX" else "Confirmar código", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun PasswordVisibilityIcon(visiblePassword: MutableState<Boolean>) {
    Icon(
        if (visiblePassword.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        if (visiblePassword.value) "Ocultar senha" else "Mostrar senha",
    )
}

// Password step: a two-factor account leaves its challenge in mfaChallenge for the code step.
internal fun signIn(
    focus: FocusManager,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    repository: AnimeRepository,
    onSignedIn: () -> Unit,
    error: MutableState<String?>,
    loggedIn: MutableState<Boolean>,
    mfaChallenge: MutableState<String?>,
) = submit(focus, scope, busy, error, { repository.login(email.value.trim(), password.value) }, "E-mail ou senha incorretos.") {
    when (it) {
        null -> { password.value = ""; loggedIn.value = true; onSignedIn() }
        else -> mfaChallenge.value = it.challengeToken
    }
}

internal fun verifyMfa(
    focus: FocusManager,
    scope: CoroutineScope,
    mfaChallenge: MutableState<String?>,
    busy: MutableState<Boolean>,
    mfaCode: MutableState<String>,
    repository: AnimeRepository,
    onSignedIn: () -> Unit,
    error: MutableState<String?>,
    loggedIn: MutableState<Boolean>,
) = submit(focus, scope, busy, error, { repository.verifyTwoFactor(mfaChallenge.value.orEmpty(), mfaCode.value.trim()) }, "Código inválido ou expirado.") {
    mfaChallenge.value = null
    mfaCode.value = ""
    loggedIn.value = true
    onSignedIn()
}

// Runs one request; done gets null on success or the challenge that login asked for.
private fun submit(
    focus: FocusManager,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    request: suspend () -> Unit,
    refused: String,
    done: (MobileTwoFactorRequired?) -> Unit,
) {
    if (busy.value) return
    focus.clearFocus()
    scope.launch {
        busy.value = true
        error.value = null
        try {
            request()
            done(null)
        } catch (e: MobileTwoFactorRequired) {
            done(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            error.value = if (e.code() in 400..499) refused else "O ANIMAX não respondeu. Tente novamente."
        } catch (e: Exception) {
            error.value = "Sem conexão. Confira a internet e tente novamente."
        } finally {
            busy.value = false
        }
    }
}
