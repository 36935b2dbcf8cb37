/*
 * Builds the Compose UI for viewer profiles: an avatar disc, the account menu entries, a
 * full-screen profile picker and manager, a create/edit/delete dialog, an avatar gallery and a
 * theme chooser. Profile lists, the active profile and the theme come from DrataroRepository flows
 * through collectAsStateWithLifecycle, so the screens redraw whenever those flows emit. Writes go
 * through the repository's suspend calls, launched from a remembered coroutine scope.
 * ProfileScreen opens EditProfileDialog, which swaps itself for ProfileAvatarGallery while an
 * avatar is being picked and gets the choice back through onChoose. Every loader and saver
 * rethrows CancellationException, keeps any other exception's message as on-screen error text, and
 * clears its busy flag in finally.
 */
package com.drataro.streaming

import android.graphics.Color as AndroidColor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Draws a profile as a coloured circle with a face icon. It lays the profile's uploaded picture
 * over the icon when one is available, so the icon is only a fallback.
 */
@Composable
fun ProfileImage(profile: ViewerProfile, modifier: Modifier = Modifier.size(56.dp)) {
    // parseColor throws on text it cannot read, such as an empty or malformed colour string;
    // runCatching turns that failure into the `blue` fallback instead of a crash.
    val color = runCatching { Color(AndroidColor.parseColor(profile.color)) }.getOrDefault(blue)
    Box(modifier.clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.Face, null, Modifier.fillMaxSize(0.58f), tint = Color.White)
        // Only relative paths under the profiles media prefix are loaded; any other avatarUrl
        // keeps just the icon. trimEnd('/') keeps a site value ending in "/" from producing a
        // doubled slash once it is joined to the path, which starts with "/".
        if (profile.avatarUrl.startsWith("/api/drataro-profiles/media/")) {
            AsyncImage(DrataroRepository.site.trimEnd('/') + profile.avatarUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Emits menu rows into the caller's ColumnScope, so it must be placed inside a dropdown menu's
 * content. Every row calls close() before its action, so the menu is dismissed before navigation
 * or logout runs.
 */
@Composable
fun ColumnScope.ProfileDropdown(close: () -> Unit, select: (String) -> Unit, switch: () -> Unit, manage: () -> Unit, edit: () -> Unit, account: () -> Unit, help: () -> Unit, logout: () -> Unit) {
    val state by DrataroRepository.viewerProfiles.collectAsStateWithLifecycle()
    val active by DrataroRepository.activeViewerProfile.collectAsStateWithLifecycle()
    // The active profile's row opens the editor, not a switch. With no active profile this row is
    // skipped and every profile is listed below as selectable.
    active?.let { current ->
        DropdownMenuItem(
            text = { Text(current.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingIcon = { ProfileImage(current, Modifier.size(28.dp)) },
            trailingIcon = { Icon(Icons.Default.Edit, null) },
            onClick = { close(); edit() },
        )
    }
    // The active profile is filtered out so it does not appear twice. For example, profiles A, B
    // and C with B active list only A and C here, each switching by id.
    state.profiles.filter { it.id != active?.id }.forEach { profile ->
        DropdownMenuItem(
            text = { Text(profile.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingIcon = { ProfileImage(profile, Modifier.size(28.dp)) },
            onClick = { close(); select(profile.id) },
        )
    }
    HorizontalDivider()
    DropdownMenuItem(text = { Text("Trocar perfil") }, onClick = { close(); switch() }, leadingIcon = { Icon(Icons.Default.Person, null) })
    DropdownMenuItem(text = { Text("Gerenciar perfis") }, onClick = { close(); manage() }, leadingIcon = { Icon(Icons.Default.Settings, null) })
    DropdownMenuItem(text = { Text("Conta") }, onClick = { close(); account() }, leadingIcon = { Icon(Icons.Default.AccountCircle, null) })
    DropdownMenuItem(text = { Text("Ajuda") }, onClick = { close(); help() }, leadingIcon = { Icon(Icons.Default.Info, null) })
    HorizontalDivider()
    DropdownMenuItem(text = { Text("Sair") }, onClick = { close(); logout() }, leadingIcon = { Icon(Icons.Default.ExitToApp, null) })
}

/**
 * Full-screen profile chooser whose title and actions depend on mode: Switch selects and
 * continues, Manage opens the editor per profile, and Edit edits the active profile only.
 * isRestore marks a picker the user must answer. In Switch mode it hides the close button and
 * disables the back handler.
 */
@Composable
fun ProfileScreen(mode: ViewerMode, isRestore: Boolean, onManage: () -> Unit, onClose: () -> Unit, onContinue: () -> Unit) {
    val repository = DrataroRepository
    val profileState by repository.viewerProfiles.collectAsStateWithLifecycle()
    val active by repository.activeViewerProfile.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Recarrega os perfis; usado na abertura e no botão de nova tentativa.
    suspend fun load() {
        // Resetting error first keeps an old message from showing beside a fresh spinner. loading
        // is set back to false in finally, so it also clears after a failure.
        loading = true
        error = null
        try {
            repository.refreshViewerProfiles()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that leaving the composition stops the refresh instead
            // of reporting it as an error.
            throw cause
        } catch (cause: Exception) {
            // A failure whose message is null leaves error null, so no error text or retry button
            // appears for it.
            error = cause.message
        } finally {
            loading = false
        }
    }

    var editing by remember { mutableStateOf(false) }
    var selectedProfile by remember { mutableStateOf<ViewerProfile?>(null) }
    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { load() }

    // When disabled, this handler does not consume back presses, and they fall through to whatever
    // back handler lies beneath the screen.
    BackHandler(enabled = !isRestore || mode != ViewerMode.Switch, onBack = onClose)
    // Edit mode with an active profile shows only the dialog, and closing the dialog closes the
    // whole screen. The early return also skips the editing dialog at the bottom. Without an
    // active profile, Edit falls through and shows its title with no profile grid.
    if (mode == ViewerMode.Edit && active != null) {
        EditProfileDialog(active, onClose = onClose)
        return
    }

    val appearance = LocalDrataroAppearance.current

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(appearance.backdrop))
            .systemBarsPadding()
            .padding(horizontal = 24.dp)
            .testTag("profile-picker"),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(72.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DrataroLogo(Modifier.width(125.dp).height(42.dp))
            Spacer(Modifier.weight(1f))
            // Na restauração do seletor não há como fechar sem escolher um perfil.
            if (!isRestore || mode != ViewerMode.Switch) {
                TextButton(onClick = onClose) { Text("Fechar") }
            }
        }

        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                when (mode) {
                    ViewerMode.Switch -> "Quem vai assistir?"
                    ViewerMode.Edit -> "Editar perfil"
                    ViewerMode.Manage -> "Gerenciar perfis"
                },
                textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium,
            )

            // The spinner shows only when nothing is cached. A refresh over an existing list keeps
            // the profiles visible.
            if (loading && profileState.profiles.isEmpty()) CircularProgressIndicator(Modifier.size(32.dp))
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                OutlinedButton(onClick = { scope.launch { load() } }) { Text(Strings.RETRY) }
                // When a restore cannot load any profile, this gives the user a way forward
                // besides retrying.
                if (isRestore && profileState.profiles.isEmpty()) TextButton(onClick = onContinue) { Text("Continuar") }
            }

            // The grid appears once loading ends, or immediately when profiles are already known.
            // Edit mode never shows it.
            if (mode != ViewerMode.Edit && (!loading || profileState.profiles.isNotEmpty())) {
                FlowRow(
                    modifier = Modifier.widthIn(max = 780.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    profileState.profiles.forEach { profile ->
                        ProfileChoice(profile.name, "Selecionar", {
                            selectedProfile = profile
                            // selectedProfile is set before branching so the Manage editor opens
                            // on the tapped profile. In Switch mode the id is selected and
                            // onContinue runs right away.
                            if (mode == ViewerMode.Switch) { repository.selectViewerProfile(profile.id); onContinue() } else editing = true
                        }) { ProfileImage(profile, Modifier.size(78.dp)) }
                    }
                    // The add tile appears only below the limit. For example, 4 profiles with a
                    // limit of 5 show it, while 5 of 5 hide it.
                    if (mode == ViewerMode.Manage && profileState.profiles.size < profileState.limit) {
                        // A null selectedProfile tells EditProfileDialog to create a new profile
                        // rather than edit one.
                        ProfileChoice("Adicionar perfil", "Criar", { selectedProfile = null; editing = true }) {
                            Icon(Icons.Default.Add, null, Modifier.fillMaxSize().padding(16.dp))
                        }
                    }
                }
                // The manage shortcut is offered only in Switch mode and only when there is at
                // least one profile.
                if (mode == ViewerMode.Switch && profileState.profiles.isNotEmpty()) OutlinedButton(onClick = onManage) { Text("Gerenciar perfis") }
            }
        }
    }
    // Closing resets only editing. selectedProfile is overwritten by the next tile tap before the
    // dialog opens again.
    if (editing) EditProfileDialog(selectedProfile, onClose = { editing = false })
}

/**
 * Fixed-width clickable tile: a 78 dp slot for the picture over a name of up to two lines.
 * onClickLabel joins the action and the name, e.g. "Selecionar Ana", for accessibility services.
 */
@Composable
private fun ProfileChoice(name: String, actionLabel: String, onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .width(98.dp)
            .clip(shape)
            .clickable(onClickLabel = "$actionLabel $name", onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(78.dp), contentAlignment = Alignment.TopStart) { content() }
        Text(name, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Create (profile null) or edit/delete dialog for a viewer profile. Name and avatar edits stay
 * local until submit sends them to the repository.
 */
@Composable
private fun EditProfileDialog(profile: ViewerProfile?, onClose: () -> Unit) {
    val repository = DrataroRepository
    val scope = rememberCoroutineScope()
    // Keyed on profile?.id, so opening the dialog for a different profile resets the fields to
    // that profile's values. The other flags below are not keyed and survive such a change.
    var name by remember(profile?.id) { mutableStateOf(profile?.name.orEmpty()) }
    var avatarId by remember(profile?.id) { mutableStateOf(profile?.avatarId) }
    var avatarUrl by remember(profile?.id) { mutableStateOf(profile?.avatarUrl) }
    var choosingAvatar by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }

    // Salva o perfil ou, com remove, exclui o perfil existente.
    fun submit(remove: Boolean = false) {
        // Runs in the dialog's scope. onClose is called only after the repository call returns; a
        // failure keeps the dialog open with formError set.
        scope.launch {
            saving = true
            formError = null
            try {
                if (remove && profile != null) {
                    // The delete branch needs an existing profile. With a null profile, the save
                    // branch runs and creates a new one.
                    repository.deleteViewerProfile(profile.id)
                } else {
                    // The name is trimmed before saving. A null avatarId is sent when the default
                    // avatar is chosen or none was ever set.
                    repository.saveViewerProfile(profile?.id, ViewerProfileEdit(name.trim(), avatarId))
                }
                onClose()
            } catch (cause: CancellationException) {
                // Rethrown so that closing the dialog mid-save cancels the coroutine instead of
                // showing an error.
                throw cause
            } catch (cause: Exception) {
                formError = cause.message
            } finally {
                saving = false
            }
        }
    }

    // While choosing, the gallery replaces the AlertDialog. This function stays composed, so name
    // and the other remembered fields survive the round trip.
    if (choosingAvatar) {
        // A null image means the default avatar. Its preview uses defaultAvatarUrl, or else the
        // current avatarUrl only when the profile had no custom avatarId, or else null, which
        // leaves the disc showing just the icon.
        ProfileAvatarGallery(
            profile = profile,
            selected = avatarId,
            onClose = { choosingAvatar = false },
            onChoose = { image ->
                avatarId = image?.id
                avatarUrl = image?.url ?: profile?.defaultAvatarUrl ?: profile?.avatarUrl?.takeIf { profile.avatarId == null }
                choosingAvatar = false
            },
        )
        return
    }
    // Outside taps and back are ignored while saving, just as both buttons are disabled, so a save
    // in flight cannot be abandoned from the dialog.
    AlertDialog(
        onDismissRequest = { if (!saving) onClose() },
        title = { Text(if (profile == null) "Criar perfil" else "Editar perfil") },
        confirmButton = {
            TextButton(onClick = { submit() }, enabled = !saving) { Text("Salvar") }
        },
        dismissButton = {
            TextButton(enabled = !saving, onClick = onClose) { Text("Cancelar") }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Nome do perfil") },
                    singleLine = true,
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedButton(onClick = { choosingAvatar = true }, enabled = !saving, contentPadding = PaddingValues(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        AvatarDisc(avatarUrl, Modifier.size(48.dp))
                        Text("Escolher avatar")
                    }
                }
                // Deleting is only offered for existing profiles and takes two taps: the first
                // only switches to the confirmation row.
                if (profile != null) {
                    if (confirmDelete) {
                        Text("Excluir perfil?")
                        Text("${profile.name} e o histórico de continuar assistindo serão removidos.")
                        Row {
                            TextButton(enabled = !saving, onClick = { submit(remove = true) }) { Text("Excluir", color = MaterialTheme.colorScheme.error) }
                            TextButton(enabled = !saving, onClick = { confirmDelete = false }) { Text("Cancelar") }
                        }
                    } else {
                        TextButton(enabled = !saving, onClick = { confirmDelete = true }) { Text("Excluir", color = MaterialTheme.colorScheme.error) }
                    }
                }
                formError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Full-screen dialog listing avatar collections in horizontal rows, with a default row on top.
 * selected is compared with image ids; a null selected marks the default tile.
 */
@Composable
private fun ProfileAvatarGallery(profile: ViewerProfile?, selected: String?, onClose: () -> Unit, onChoose: (AvatarImage?) -> Unit) {
    var collections by remember { mutableStateOf<List<AvatarCollection>>(emptyList()) }
    // attempt is the effect's key. The retry button increments it, which cancels any running load
    // and starts a new one.
    var attempt by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(attempt) {
        loading = true; error = null
        try {
            // On failure, collections keeps its previous value and only error is set.
            collections = DrataroRepository.avatarCollections()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Unlike the other loaders in this file, a missing message falls back to a fixed text,
            // so the retry button always appears after a failure.
            error = cause.message ?: "Não foi possível carregar os avatares."
        } finally { loading = false }
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier
                .padding(horizontal = 14.dp)
                .widthIn(max = 1060.dp)
                .fillMaxWidth()
                .fillMaxHeight(0.89f),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Face, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Escolha um avatar", style = MaterialTheme.typography.titleLarge)
                        Text("Clique em um avatar para selecioná-lo", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = onClose) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Fechar seleção de avatar",
                            modifier = Modifier.size(22.dp),
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
                HorizontalDivider()
                Box(Modifier
                    .fillMaxWidth()
                    .weight(1f)) {
                    if (loading) CircularProgressIndicator(Modifier.align(Alignment.Center))
                    error?.let {
                        Column(
                            Modifier
                                .align(Alignment.Center)
                                .padding(28.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                            TextButton(onClick = { attempt += 1 }) { Text(Strings.RETRY) }
                        }
                    }
                    // The list is composed in every state, so the default row is offered even
                    // while collections are loading or have failed.
                    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(22.dp), contentPadding = PaddingValues(vertical = 18.dp)) {
                        // The empty-state text appears only after a successful load that returned
                        // no collections.
                        if (!loading && error == null && collections.isEmpty()) {
                            item("avatar-empty") {
                                Text(
                                    "Nenhum avatar disponível no momento.",
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(28.dp),
                                    textAlign = TextAlign.Center,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Fixed string keys sit in the same key space as collection ids. Lazy list
                        // keys must be unique, so a collection id equal to one of these strings
                        // would clash.
                        item("avatar-default") {
                            AvatarRow("Padrão", {
                                item {
                                    // For a new profile, defaultAvatarUrl is unavailable, so the
                                    // default tile shows only the icon.
                                    AvatarTile("Avatar padrão", profile?.defaultAvatarUrl, selected == null) { onChoose(null) }
                                }
                            })
                        }
                        items(collections, key = { it.id }) { collection ->
                            AvatarRow(collection.name, {
                                // Image ids key each row's LazyRow separately, so they need to be
                                // unique only within their own collection.
                                items(collection.images, key = { it.id }) { image ->
                                    AvatarTile(image.name, image.url, image.id == selected) { onChoose(image) }
                                }
                            })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Titled horizontal strip. The caller's LazyListScope block supplies the items, which lets one row
 * hold a single item or a whole collection.
 */
@Composable
internal fun AvatarRow(
    title: String,
    content: LazyListScope.() -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, Modifier.padding(horizontal = 18.dp), style = MaterialTheme.typography.titleMedium)
        LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), content = content)
    }
}

/**
 * Avatar tile that reports its chosen state to accessibility through the selected semantics
 * property and draws a primary-coloured ring when chosen.
 */
@Composable
internal fun AvatarTile(name: String, url: String?, chosen: Boolean, onClick: () -> Unit) {
    ProfileChoice(name, "Selecionar", onClick) {
        AvatarDisc(
            url,
            Modifier
                .fillMaxSize()
                .semantics { selected = chosen }
                .then(if (chosen) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier),
        )
    }
}

/**
 * Same fallback rule as ProfileImage, except that a null url also shows only the icon, and the
 * background comes from the current appearance instead of a profile colour.
 */
@Composable
internal fun AvatarDisc(url: String?, modifier: Modifier = Modifier) {
    Box(modifier.clip(CircleShape).background(LocalDrataroAppearance.current.base), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.Face, null, Modifier.fillMaxSize(0.58f), tint = MaterialTheme.colorScheme.primary)
        if (url != null && url.startsWith("/api/drataro-profiles/media/")) {
            AsyncImage(DrataroRepository.site.trimEnd('/') + url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Theme picker that emits its title, chips and error text straight into the caller's layout. The
 * caller decides how they are arranged.
 */
@Composable
fun PremiumAppearanceOptions() {
    val repository = DrataroRepository
    // A chip's checked state follows the repository's premiumTheme value, not the tap, so it
    // changes only when that flow emits.
    val selected by repository.premiumTheme.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Text("Tema do aplicativo", style = MaterialTheme.typography.titleLarge)
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip per key of drataroAppearances, in the map's iteration order. getValue cannot
        // miss because the keys come from the same map.
        items(drataroAppearances.keys.toList()) { theme ->
            FilterChip(
                selected = selected == theme,
                enabled = !saving,
                onClick = {
                    if (selected == theme) return@FilterChip
                    // O tema é gravado no perfil ativo.
                    val profile = repository.activeViewerProfile.value ?: run {
                        // Saving needs an active profile, so without one the tap only sets this
                        // message and no save starts.
                        error = "Selecione um perfil antes de alterar a aparência."
                        return@FilterChip
                    }
                    saving = true; error = null
                    scope.launch {
                        // saving disables every chip until this call finishes, so only one theme
                        // save runs at a time.
                        try {
                            repository.savePremiumTheme(theme)
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Exception) {
                            error = cause.message
                        } finally { saving = false }
                    }
                },
                label = { Text(drataroAppearances.getValue(theme).label) },
            )
        }
    }
    // The error stays until the next save attempt clears it.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
