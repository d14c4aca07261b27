/*
 * Renders one of three screens (login, connect or profile), picked by the AppView value passed in.
 * It reads the shared MutableState holders and builds event callbacks that either write back to
 * those holders or hand them on to helper functions. The class is itself the four-argument content
 * lambda: it takes the animated content scope, the target view, the Composer and a changed
 * bitmask, and the caller runs it on each recomposition. Each callback is cached in the
 * composition and rebuilt only when a captured scope, api, context, launcher or clipboard instance
 * changes identity. State holders are captured by reference, so callbacks read values as they are
 * when they run, not as they were during composition.
 */
package com.landavio.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.landavio.vpn.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps every state holder by reference and never copies a value, so writes made by callbacks here
 * land in the same holders the constructor received.
 */
internal class MainActivityAppViewContent(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val context: Context,
    private val vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val clipboard: ClipboardManager,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val loginErrState: MutableState<String>,
    private val loggingInState: MutableState<Boolean>,
    private val viewState: MutableState<AppView>,
    private val connectTextState: MutableState<String>,
    private val nodeInfoState: MutableState<String>,
    private val connectedState: MutableState<Boolean>,
    private val connectingState: MutableState<Boolean>,
    private val elapsedState: MutableState<String>,
    private val nodeNamesState: MutableState<List<String>>,
    private val selectedNodeState: MutableState<Int>,
    private val fullTunnelState: MutableState<Boolean>,
    private val currentNodeCodeState: MutableState<String>,
    private val pendingWgConfigState: MutableState<String>,
    private val pendingProxyHostState: MutableState<String>,
    private val pendingProxyPortState: MutableState<Int>,
    private val pendingFullTunnelState: MutableState<Boolean>,
    private val pendingExitIPState: MutableState<String>,
    private val pendingProxyTokenState: MutableState<String>,
    private val profileDataState: MutableState<ProfileData?>,
    private val copyFeedbackState: MutableState<String>,
) : Function4<AnimatedContentScope, AppView, Composer, Int, Unit> {
    // Each branch opens exactly one replace group and closes it before leaving, so the composer's
    // group stack stays balanced whichever view is drawn.
    override fun invoke(
        animatedContentScope: AnimatedContentScope, view: AppView, composer: Composer, changed: Int
    ) {
        sourceInformation(composer, "C:MainActivity.kt#8gho5r")
        // Tracing runs only while a trace is being recorded, and the end call below is guarded by
        // the same check, so start and end always pair up.
        if (isTraceInProgress()) {
            traceEventStart(-242810407, changed, -1, "com.landavio.vpn.LandavioApp.<anonymous>.<anonymous> (MainActivity.kt:419)")
        }
        // Branches on the view argument rather than viewState, so during a transition the outgoing
        // and incoming content each render the screen they were given.
        when (view) {
            AppView.Login -> {
                composer.startReplaceGroup(1656051892)
                sourceInformation(composer, "421@16964L14,422@17034L17,424@17142L13,425@17190L164,420@16908L464")
                val email = emailState.value
                composer.startReplaceGroup(1656053234)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                // Composer.Empty marks a slot that has never been filled. The first composition
                // stores the lambda, and later passes reuse that same instance, so LoginPage does
                // not see a new callback on every pass.
                var onEmailChange = composer.rememberedValue()
                if (onEmailChange === Composer.Empty) {
                    onEmailChange = { value: String -> emailState.value = value }
                    composer.updateRememberedValue(onEmailChange)
                }
                composer.endReplaceGroup()
                val password = passwordState.value
                composer.startReplaceGroup(1656055477)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                var onPasswordChange = composer.rememberedValue()
                if (onPasswordChange === Composer.Empty) {
                    onPasswordChange = { value: String -> passwordState.value = value }
                    composer.updateRememberedValue(onPasswordChange)
                }
                composer.endReplaceGroup()
                val loginErr = loginErrState.value
                val loggingIn = loggingInState.value
                composer.startReplaceGroup(1656058929)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                // Uses the non-short-circuit or so both changedInstance calls always run; each
                // call reads and updates its own slot, and skipping one would shift the slots that
                // later remembered values read.
                val loginInvalid = composer.changedInstance(scope) or composer.changedInstance(api)
                var onLogin = composer.rememberedValue()
                // The login handler is rebuilt when scope or api is a different instance from the
                // last composition; otherwise the stored lambda is reused.
                if (loginInvalid || onLogin === Composer.Empty) {
                    // Passes the state holders themselves, not their values, so doLogin can both
                    // read the typed email and password and write the error, progress and view
                    // state.
                    onLogin = {
                        doLogin(scope, emailState, passwordState, loginErrState, api, loggingInState, viewState, connectTextState, nodeInfoState, connectedState, connectingState)
                    }
                    composer.updateRememberedValue(onLogin)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1656060616)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                // Only context is captured here, so only a new context instance invalidates this
                // handler.
                val registerInvalid = composer.changedInstance(context)
                var onRegister = composer.rememberedValue()
                if (registerInvalid || onRegister === Composer.Empty) {
                    // Hands a fixed registration address to the system with ACTION_VIEW, so
                    // whatever app handles that intent opens it.
                    onRegister = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-service.example/register")))
                    }
                    composer.updateRememberedValue(onRegister)
                }
                composer.endReplaceGroup()
                // rememberedValue returns an untyped value, so each cached handler is cast back to
                // its function type before LoginPage receives it.
                LoginPage(
                    email,
                    onEmailChange as (String) -> Unit,
                    password,
                    onPasswordChange as (String) -> Unit,
                    loginErr,
                    loggingIn,
                    onLogin as () -> Unit,
                    onRegister as () -> Unit,
                    composer,
                    3120
                )
                composer.endReplaceGroup()
            }
            AppView.Connect -> {
                composer.startReplaceGroup(1656068661)
                sourceInformation(composer, "435@17717L21,436@17794L681,451@18508L15,452@18557L15,430@17408L1233")
                val tunnelConnecting = connectingState.value
                val tunnelConnected = connectedState.value
                // Picks the label by connection state: with connected true and elapsed holding
                // "00:05", the label is "00:05"; with connected false, the label is whatever
                // connectTextState holds.
                val connectTimerText = if (connectedState.value) elapsedState.value else connectTextState.value
                val nodeInfoText = nodeInfoState.value
                val nodes = nodeNamesState.value
                val selectedNodeIndex = selectedNodeState.value
                composer.startReplaceGroup(1656077337)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                var onNodeSelected = composer.rememberedValue()
                // Stores the tapped index as given, with no range check against nodes, and
                // captures no instance that could change, so it is built only once.
                if (onNodeSelected === Composer.Empty) {
                    onNodeSelected = { index: Int -> selectedNodeState.value = index }
                    composer.updateRememberedValue(onNodeSelected)
                }
                composer.endReplaceGroup()
                val fullTunnel = fullTunnelState.value
                composer.startReplaceGroup(1656080461)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                // All four captured instances are checked with the non-short-circuit or, so each
                // one's slot is consumed on every pass.
                val toggleInvalid = composer.changedInstance(scope) or composer.changedInstance(context) or
                    composer.changedInstance(api) or composer.changedInstance(vpnLauncher)
                var onToggleFullTunnel = composer.rememberedValue()
                if (toggleInvalid || onToggleFullTunnel === Composer.Empty) {
                    // The flag is flipped and stored in Prefs before the connected check. When no
                    // tunnel is up, only the stored setting changes, and fullTunnelState already
                    // holds the new value for any later connect.
                    onToggleFullTunnel = {
                        fullTunnelState.value = !fullTunnelState.value
                        Prefs.fullTunnel = fullTunnelState.value
                        // An active tunnel is rebuilt so the new routing mode applies.
                        if (connectedState.value) {
                            // Runs the reconnect in the captured scope, so the toggle handler
                            // returns at once instead of waiting on the disconnect and connect.
                            scope.launch {
                                disconnectThenConnect(context, connectingState, connectedState, scope, connectTextState, nodeInfoState, elapsedState, api, selectedNodeState, currentNodeCodeState, vpnLauncher, pendingWgConfigState, pendingProxyHostState, pendingProxyPortState, fullTunnelState, pendingFullTunnelState, pendingExitIPState, pendingProxyTokenState)
                            }
                        }
                    }
                    composer.updateRememberedValue(onToggleFullTunnel)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1656102643)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                // Captures the same four instances as the toggle handler, so both are rebuilt
                // together when any of them changes.
                val connectInvalid = composer.changedInstance(scope) or composer.changedInstance(context) or
                    composer.changedInstance(api) or composer.changedInstance(vpnLauncher)
                var onConnect = composer.rememberedValue()
                if (connectInvalid || onConnect === Composer.Empty) {
                    // Shares the same connecting, connected, timer, node and pending-config
                    // holders with disconnectThenConnect, so either path updates what ConnectPage
                    // reads.
                    onConnect = {
                        doConnect(scope, connectingState, connectedState, connectTextState, context, nodeInfoState, elapsedState, api, selectedNodeState, currentNodeCodeState, vpnLauncher, pendingWgConfigState, pendingProxyHostState, pendingProxyPortState, fullTunnelState, pendingFullTunnelState, pendingExitIPState, pendingProxyTokenState)
                    }
                    composer.updateRememberedValue(onConnect)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1656104211)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                // The profile handler depends only on scope and api. It gives goProfile the
                // profile holder and the view holder, leaving goProfile to do any loading and
                // screen switching.
                val profileInvalid = composer.changedInstance(scope) or composer.changedInstance(api)
                var onProfile = composer.rememberedValue()
                if (profileInvalid || onProfile === Composer.Empty) {
                    onProfile = {
                        goProfile(scope, api, profileDataState, viewState)
                    }
                    composer.updateRememberedValue(onProfile)
                }
                composer.endReplaceGroup()
                // Prefs.email can be null, so it is replaced with an empty string before
                // ConnectPage receives it.
                val email = Prefs.email
                ConnectPage(
                    api,
                    tunnelConnecting,
                    tunnelConnected,
                    connectTimerText,
                    nodeInfoText,
                    nodes,
                    selectedNodeIndex,
                    onNodeSelected as (Int) -> Unit,
                    fullTunnel,
                    onToggleFullTunnel as () -> Unit,
                    onConnect as () -> Unit,
                    onProfile as () -> Unit,
                    email ?: "",
                    composer,
                    12582912, 0
                )
                composer.endReplaceGroup()
            }
            AppView.Profile -> {
                composer.startReplaceGroup(1656108819)
                sourceInformation(composer, "457@18792L227,463@19054L227,469@19317L21,470@19369L26,471@19428L14,455@18677L783")
                // profile may be null; ProfilePage receives it unchanged, and the copy handlers
                // below guard against the null case themselves.
                val profile = profileDataState.value
                val copyFeedback = copyFeedbackState.value
                composer.startReplaceGroup(1656111943)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                // Only the clipboard instance invalidates the copy handlers, since the profile is
                // read from its holder at click time.
                val copyCodeInvalid = composer.changedInstance(clipboard)
                var onCopyInviteCode = composer.rememberedValue()
                if (copyCodeInvalid || onCopyInviteCode === Composer.Empty) {
                    // Copies nothing and leaves copyFeedback alone when the profile or its invite
                    // code is null. Otherwise it puts the code on the clipboard and sets the
                    // "inviteCode" marker, which ProfilePage receives on the next recomposition.
                    onCopyInviteCode = {
                        val code = profileDataState.value?.inviteCode
                        if (code != null) {
                            clipboard.setText(AnnotatedString(code))
                            copyFeedbackState.value = "inviteCode"
                        }
                    }
                    composer.updateRememberedValue(onCopyInviteCode)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1656120327)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                val copyLinkInvalid = composer.changedInstance(clipboard)
                var onCopyInviteLink = composer.rememberedValue()
                if (copyLinkInvalid || onCopyInviteLink === Composer.Empty) {
                    // Follows the same rule as the code handler, but reads inviteLink and sets the
                    // "inviteLink" marker, so the two copy actions can be told apart.
                    onCopyInviteLink = {
                        val link = profileDataState.value?.inviteLink
                        if (link != null) {
                            clipboard.setText(AnnotatedString(link))
                            copyFeedbackState.value = "inviteLink"
                        }
                    }
                    composer.updateRememberedValue(onCopyInviteLink)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1656128537)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                var onClearCopyFeedback = composer.rememberedValue()
                if (onClearCopyFeedback === Composer.Empty) {
                    // Resets copyFeedback so that neither copy marker is set.
                    onClearCopyFeedback = { copyFeedbackState.value = "" }
                    composer.updateRememberedValue(onClearCopyFeedback)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1656130206)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                var onGoConnect = composer.rememberedValue()
                if (onGoConnect === Composer.Empty) {
                    // Only switches the view holder back to the connect screen; no network call is
                    // made and the connection state is left as it is.
                    onGoConnect = { viewState.value = AppView.Connect }
                    composer.updateRememberedValue(onGoConnect)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1656132082)
                sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
                val logoutInvalid = composer.changedInstance(scope) or composer.changedInstance(api)
                var onLogout = composer.rememberedValue()
                // Rebuilt when scope or api changes. doLogout receives the view, credential,
                // connection and timer holders, so it can reset them.
                if (logoutInvalid || onLogout === Composer.Empty) {
                    onLogout = {
                        doLogout(scope, api, viewState, emailState, passwordState, connectedState, connectTextState, nodeInfoState, elapsedState)
                    }
                    composer.updateRememberedValue(onLogout)
                }
                composer.endReplaceGroup()
                ProfilePage(
                    profile,
                    copyFeedback,
                    onCopyInviteCode as () -> Unit,
                    onCopyInviteLink as () -> Unit,
                    onClearCopyFeedback as () -> Unit,
                    onGoConnect as () -> Unit,
                    onLogout as () -> Unit,
                    composer,
                    221184
                )
                composer.endReplaceGroup()
            }
        }
        // Closes the trace section opened at the start of invoke, under the same condition.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
