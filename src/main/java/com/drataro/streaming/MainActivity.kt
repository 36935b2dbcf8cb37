/*
 * The launcher activity. It initialises the repository, the Android version policy and the app
 * updates, restores the session, keeps the catalog fresh while started, and shows the app's
 * screens under the premium appearance, gated by the version policy. A notification's link
 * (https://…/<slug>?lancamento=… or ?aviso=…) opens that title.
 */
package com.drataro.streaming

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import io.ktor.client.plugins.ResponseException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The activity owns a single piece of navigation state, `route`, which is the slug of the title to
 * show. The incoming intents write it, and DrataroApp reads it and writes it too. Everything else
 * the screens show comes from the singletons initialised in onCreate.
 */
class MainActivity : ComponentActivity() {
    /**
     * Kept as Compose state so that a write from onNewIntent recomposes DrataroApp at once. The
     * same object is handed to DrataroApp, which sets it when a title is opened and sets it back
     * to null when the details screen goes back.
     */
    private val route = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The three singletons are initialised before anything else in onCreate. The coroutines
        // launched below and the content set below read DrataroRepository and AppUpdates.
        DrataroRepository.initialize(this)
        AndroidVersionPolicies.initialize(this)
        AppUpdates.initialize(this)
        route.value = titleSlug(intent)
        // Both calls run in order in one coroutine, so the update check starts only after
        // restoreSession has returned. lifecycleScope cancels the coroutine when the activity is
        // destroyed.
        lifecycleScope.launch {
            DrataroRepository.restoreSession()
            AppUpdates.checkForUpdate()
        }
        lifecycleScope.launch {
            // repeatOnLifecycle starts a new refresh loop each time the activity reaches STARTED.
            // It cancels that loop when the activity drops below STARTED, so the catalog is
            // refreshed only while the app is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) { DrataroRefreshLoop(DrataroRepository).run(this) }
        }
        setContent {
            // A change of premium theme recomposes the whole tree with the matching appearance. A
            // theme name with no entry in drataroAppearances falls back to the "default" entry,
            // and getValue throws if that entry is absent.
            val theme by DrataroRepository.premiumTheme.collectAsStateWithLifecycle()
            val appearance = drataroAppearances[theme] ?: drataroAppearances.getValue("default")
            CompositionLocalProvider(LocalDrataroAppearance provides appearance) {
                // Only primary, background and surface are overridden. Every other role keeps the
                // dark scheme's defaults.
                MaterialTheme(darkColorScheme(primary = appearance.accent, background = appearance.base, surface = appearance.panel)) {
                    // Text and icons that name no colour take the theme's on-background colour.
                    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
                        // The policy host receives finish as the way to close the app. The flag it
                        // passes in reaches DrataroApp, where it enables the tabs and the sign-in
                        // and profile-menu buttons. ReleasePermissionSetup is composed inside the
                        // same host, after the app.
                        AndroidVersionPolicyHost(closeApp = ::finish, enabled = true) { enabled ->
                            DrataroApp(enabled, route)
                            ReleasePermissionSetup()
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new link replaces the title that is being shown. Any intent that is not ACTION_VIEW,
        // or that has no single path segment, sets the route to null and returns to the main
        // screens.
        route.value = titleSlug(intent)
    }

    // The title slug is the link's one path segment; a notice without a title has none.
    private fun titleSlug(intent: Intent?): String? =
        intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.pathSegments?.singleOrNull()
}

// The tab indices are fixed by CatalogContent: 4 is the search, 5 is my list.
private val TABS = listOf("Início", "Séries", "Filmes", "Catálogo", "Buscar", "Minha lista")

/**
 * Chooses the whole screen from a priority of states: profile chooser, sign-in, account, title
 * details, then the tabbed home and catalog. Repository flows are collected with the lifecycle.
 * Local UI state lives in remember and is lost on recreation; only askedFor uses rememberSaveable.
 */
@Composable
private fun DrataroApp(enabled: Boolean, route: MutableState<String?>) {
    val repo = DrataroRepository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalog = repo.catalog.collectAsStateWithLifecycle()
    val session = repo.session.collectAsStateWithLifecycle()
    val saved = repo.myList.collectAsStateWithLifecycle()
    val progresses = repo.progresses.collectAsStateWithLifecycle()
    val profiles by repo.viewerProfiles.collectAsStateWithLifecycle()
    val active by repo.activeViewerProfile.collectAsStateWithLifecycle()
    val message = remember { mutableStateOf("") }
    val tab = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val collection = remember { mutableStateOf(Collection()) }
    val continueTitles = remember { mutableStateOf(emptySet<String>()) }
    var profileMode by remember { mutableStateOf<ViewerMode?>(null) }
    var restoring by remember { mutableStateOf(false) }
    // Saveable, so a rotation or recreation does not ask "who is watching" again for an account
    // already asked about.
    var askedFor by rememberSaveable { mutableStateOf<String?>(null) }
    var showAccount by remember { mutableStateOf(false) }
    var showSignIn by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    val titles = catalog.value.titles
    val open: (Title) -> Unit = { route.value = it.slug }
    // A smallest width of 600dp or more counts as a tablet. The catalog grid then uses 5 columns
    // instead of 3.
    val tablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
    val account = session.value.account

    // Once a sign-in or session restore has loaded the account's profiles, the app asks who is
    // watching if they are more than one, once per account; a profile created later doesn't ask.
    LaunchedEffect(account?.id, profiles.profiles.size) {
        // The effect re-runs when the account id or the profile count changes, and askedFor limits
        // the question to once per account id. For example, account A with 1 profile only records
        // A. A second profile created later re-runs the effect, but askedFor is already A, so
        // nothing opens. Account B signing in with 3 profiles opens the chooser in Switch mode.
        if (account != null && profiles.profiles.isNotEmpty() && askedFor != account.id) {
            askedFor = account.id
            if (profiles.profiles.size > 1) {
                // `restoring` marks a chooser opened automatically. It reaches ProfileScreen only
                // while the mode is Switch and is cleared when the user goes to Manage or
                // continues.
                restoring = true
                profileMode = ViewerMode.Switch
            }
        }
    }
    // SignInScreen stays composed until the session becomes authenticated. This effect is what
    // closes it after a successful sign-in, since its work keeps running on the app scope.
    LaunchedEffect(session.value.authenticated) { if (session.value.authenticated) showSignIn = false }
    // Continue watching keeps the titles that still queue a resumable video.
    LaunchedEffect(titles, progresses.value) {
        // Builds a map from title slug to the set of video keys that are still resumable. For
        // example, progresses (s1, v1, resumable), (s1, v2, resumable) and (s2, v3, not resumable)
        // give {s1: {v1, v2}}. Progress with a blank slug is dropped.
        val keys = progresses.value.filter { it.resumable() && it.titleSlug.isNotBlank() }
            .groupBy { it.titleSlug }.mapValues { (_, list) -> list.map { it.videoKey }.toSet() }
        continueTitles.value = continueWatchingTitles(titles, keys)
    }
    // A collection chosen on the home filters the catalog; back on the home the choice is cleared,
    // so choosing the same collection again opens the catalog again.
    LaunchedEffect(collection.value) { if (collection.value != Collection()) tab.intValue = 3 }
    // Clearing the collection changes its value, which re-runs the effect above. The cleared value
    // is the default Collection(), so that effect does not jump back to tab 3.
    LaunchedEffect(tab.intValue) { if (tab.intValue == 0) collection.value = Collection() }

    // Both values are copied into locals so they can be smart-cast. A delegated var and a
    // MutableState's value cannot be smart-cast, so this is how the non-null mode and slug are
    // passed on.
    val mode = profileMode
    val slug = route.value
    // The order of the branches is the priority. For example, a profile chooser opened while a
    // title's details are showing covers the details, and the details return when the chooser
    // closes.
    when {
        mode != null -> ProfileScreen(mode, restoring && mode == ViewerMode.Switch,
            onManage = { restoring = false; profileMode = ViewerMode.Manage },
            onClose = { profileMode = null }, onContinue = { profileMode = null; restoring = false })
        // The app-level scope is passed in, so a sign-in already running still completes after
        // this screen has been closed.
        showSignIn -> SignInScreen(scope) { showSignIn = false }
        showAccount && account != null -> AccountScreen(account) { showAccount = false }
        // Going back from the details clears the route, which falls through to the tabbed screens
        // with the tab and the collection unchanged.
        slug != null -> DetailsScreen(slug, open, scope) { route.value = null }
        else -> Column(Modifier.fillMaxSize().background(LocalDrataroAppearance.current.base).systemBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                DrataroLogo(Modifier.weight(1f))
                // Signed in, the button shows the active profile's image. Without an active
                // profile it shows the account name, or "Conta" when the name is blank or missing.
                if (session.value.authenticated) Box {
                    TextButton({ menu = true }, Modifier.testTag("profile-menu"), enabled) {
                        active?.let { ProfileImage(it, Modifier.size(32.dp)) } ?: Text(account?.name?.ifBlank { null } ?: "Conta")
                    }
                    DropdownMenu(menu, { menu = false }) {
                        // Switch, manage and edit only set profileMode; the top branch of the
                        // `when` then shows ProfileScreen. Selecting a profile goes straight to
                        // the repository. Help opens the site's "ajuda" page.
                        ProfileDropdown(close = { menu = false }, select = repo::selectViewerProfile,
                            switch = { profileMode = ViewerMode.Switch }, manage = { profileMode = ViewerMode.Manage },
                            edit = { profileMode = ViewerMode.Edit }, account = { showAccount = true },
                            help = { context.openDrataroPage(repo.site + "ajuda") }, logout = { scope.launch { repo.logout() } })
                    }
                } else TextButton({ showSignIn = true }, enabled = enabled) { Text("Entrar") }
            }
            // The selected tab index drives the content chosen below. The tabs are disabled while
            // the version policy disables the app.
            ScrollableTabRow(tab.intValue, edgePadding = 8.dp) {
                TABS.forEachIndexed { index, label -> Tab(tab.intValue == index, { tab.intValue = index }, enabled = enabled, text = { Text(label) }) }
            }
            // Shows a message written by the highlights. Tapping it clears the message.
            if (message.value.isNotBlank()) TextButton({ message.value = "" }) { Text(message.value) }
            val state = catalog.value
            when {
                // The spinner and the error screen appear only while no titles are known. Once
                // titles exist, a later refresh or error leaves the last catalog on screen.
                state.isLoading && titles.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                state.error != null && titles.isEmpty() -> Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
                    Text(state.error)
                    Button({ scope.launch { repo.refresh() } }) { Text(Strings.RETRY) }
                }
                // The home is a single lazy list. Each section helper returns a function that is
                // applied to the item's scope (`this`).
                tab.intValue == 0 -> LazyColumn(Modifier.fillMaxSize().testTag("home")) {
                    // The home's update panel has no manual check button and is inset like the
                    // other sections.
                    item { UpdatePanel(false) }
                    item { Highlights(titles, catalog.value, saved, continueTitles, open, message, tablet) }
                    item { ContinueWatchingItem(open, progresses, continueTitles, titles)(this) }
                    item { TrendingItem(open, catalog, titles)(this) }
                    item { RecentItem(open, catalog, titles)(this) }
                    item { MovieCoversItem(titles, open)(this) }
                    item { SeriesItem(titles, open)(this) }
                    item { SoonCoversItem(titles, open)(this) }
                    item { CollectionsItem(catalog, collection)(this) }
                }
                else -> {
                    val chosen = collection.value
                    // Tab 1 keeps series, and tab 2 keeps every type other than "series". Tab 3
                    // shows the whole catalog or only the slugs of the chosen collection. Tab 4
                    // matches the trimmed query case-insensitively anywhere in the title, and an
                    // empty query shows nothing. Any other index shows the titles saved in my
                    // list.
                    val entries = when (tab.intValue) {
                        1 -> titles.filter { it.type == "series" }
                        2 -> titles.filter { it.type != "series" }
                        3 -> if (chosen == Collection()) titles else titles.filter { it.slug in chosen.titles }
                        // For example, the query "  mar " becomes "mar" and matches both "Marte"
                        // and "O Mar".
                        4 -> query.value.trim().let { q -> if (q.isEmpty()) emptyList() else titles.filter { it.title.contains(q, true) } }
                        else -> titles.filter { it.slug in saved.value }
                    }
                    // Entries are split into grid rows. With 7 entries on a phone the rows hold 3,
                    // 3 and 1 titles.
                    val columns = if (tablet) 5 else 3
                    val rows = entries.chunked(columns)
                    LazyColumn(Modifier.fillMaxSize().testTag("catalog")) {
                        item {
                            Column(Modifier.padding(horizontal = 20.dp)) {
                                // The header slot shows the chosen collection's name on the
                                // catalog tab. "Ver tudo" clears the collection but leaves the tab
                                // at 3, so the full catalog appears.
                                CatalogContent({
                                    if (tab.intValue == 3 && chosen != Collection()) Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(chosen.name, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                                        TextButton({ collection.value = Collection() }) { Text("Ver tudo") }
                                    }
                                }, entries, tab, query).content()
                            }
                        }
                        // Each lazy item draws one grid row of up to `columns` titles.
                        items(rows.size) { DetailsScreenRowItem(rows, columns, open)(this, it) }
                    }
                }
            }
        }
    }
}

// The highlights carousel: a looping pager of HighlightPage heroes that advances by itself, with
// dots that follow the settled page and scroll to the chosen highlight.
@Composable
private fun Highlights(
    titles: List<Title>,
    catalog: CatalogState,
    saved: State<Set<String>>,
    continueTitles: MutableState<Set<String>>,
    open: (Title) -> Unit,
    message: MutableState<String>,
    tablet: Boolean,
) {
    // Uses the home carousel's available titles, or the first five available catalog titles when
    // the carousel has none. Duplicates by highlight key are then dropped.
    val highlights = catalog.home.carousel.filter { it.available() }
        .ifEmpty { titles.filter { it.available() }.take(5) }.distinctBy(::highlightKey)
    if (highlights.isEmpty()) return
    val keys = highlights.map(::highlightKey)
    val scope = rememberCoroutineScope()
    // key(keys) rebuilds everything inside it when the list of highlights changes. The pager, its
    // start page and the active highlight then restart for the new list instead of pointing at
    // stale pages.
    key(keys) {
        val looping = keys.size > 1
        // With more than one highlight the pager has 1000 pages per highlight and starts in the
        // middle, so the user can swipe in either direction for a long time. For example, 4
        // highlights give 4000 pages starting at page 2000. A single highlight gives one page with
        // no dots.
        val startOfCycle = if (looping) keys.size * 500 else 0
        val pager = rememberPagerState(startOfCycle) { if (looping) keys.size * 1000 else 1 }
        // Starts on the first highlight. The settled-page observer below updates it, and the dots
        // compare against it.
        val activeHighlight = remember { mutableStateOf(keys.first()) }
        // Both effects are keyed on the pager, so they are cancelled and restarted together
        // whenever the key block is rebuilt.
        LaunchedEffect(pager) { autoAdvancePager(looping, pager, startOfCycle, keys) }
        LaunchedEffect(pager) { observeSettledPage(pager, keys, activeHighlight) }
        HorizontalPager(pager, Modifier.testTag("highlights")) { page ->
            HighlightPage(highlights, keys, tablet, scope, DrataroRepository, saved, continueTitles, open, message)(this, page)
        }
        // One dot per highlight. Tapping a dot asks scrollCarousel to move the pager to that
        // highlight's index.
        if (looping) Row(Modifier.fillMaxWidth().padding(8.dp), Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            keys.forEachIndexed { index, key ->
                Box(Modifier.size(8.dp).clip(CircleShape)
                    .background(if (key == activeHighlight.value) Color.White else Color.Gray)
                    .clickable { scope.launch { scrollCarousel(pager, index, keys, startOfCycle) } })
            }
        }
    }
}

// The app's scope: a list or alert change started on a title still lands after going back.
@Composable
private fun DetailsScreen(slug: String, open: (Title) -> Unit, scope: CoroutineScope, back: () -> Unit) {
    // State remembered with the slug as key is reset when another title is opened, including the
    // loaded detail, its error, the retry counter, the section and the season.
    val repo = DrataroRepository
    val context = LocalContext.current
    val session = repo.session.collectAsStateWithLifecycle()
    val alerts = repo.alerts.collectAsStateWithLifecycle()
    val saved by repo.myList.collectAsStateWithLifecycle()
    val progresses by repo.progresses.collectAsStateWithLifecycle()
    val catalog by repo.catalog.collectAsStateWithLifecycle()
    val detail = remember(slug) { mutableStateOf<Title?>(null) }
    val loadError = remember(slug) { mutableStateOf<String?>(null) }
    // Incrementing this counter re-runs the load effect below for the same slug. It is handed to
    // DetailsItemContent.
    val detailAttempt = remember(slug) { mutableIntStateOf(0) }
    val savingAlert = remember { mutableStateOf(false) }
    val alertError = remember(slug) { mutableStateOf<String?>(null) }
    val selectedSection = remember(slug) { mutableStateOf("trailers") }
    var seasonIndex by remember(slug) { mutableIntStateOf(0) }
    // Back leaves the details through `back`, which the caller uses to clear the route.
    BackHandler(onBack = back)
    // The effect restarts when the slug or the attempt changes. It clears the old error first, and
    // any load still running is cancelled. A cancellation is rethrown so that leaving the screen
    // is not shown as a load error.
    LaunchedEffect(slug, detailAttempt.intValue) {
        loadError.value = null
        try {
            detail.value = repo.openDetail(slug)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Ktor's ResponseException is itself an IllegalStateException, so it is excluded here
            // and gets the generic text. Other IllegalStateExceptions show their own message, and
            // every other exception, or one with a null message, shows the generic text.
            loadError.value = (cause as? IllegalStateException)?.takeIf { it !is ResponseException }?.message ?: "Não foi possível carregar este conteúdo."
        }
    }
    // Falls back to the catalog's copy of the title, then to a Title with only the slug. This lets
    // the screen render at once while the full detail loads.
    val title = detail.value ?: catalog.titles.firstOrNull { it.slug == slug } ?: Title(slug = slug)
    // seasonIndex indexes this list sorted by number. With no seasons, getOrNull gives null, an
    // empty Season() is passed on and no episodes are listed.
    val seasons = title.seasons.sortedBy { it.number }
    val season = seasons.getOrNull(seasonIndex)
    val queue = title.queue()
    // The newest resumable progress of this title picks the item that play resumes.
    val last = progresses.firstOrNull { p -> p.resumable() && queue.any { it.videoKey() == p.videoKey } }
    // The position in the queue of that progress's video, or 0 when no progress matches. For
    // example, with queue [e1, e2, e3] and the progress on e2, play resumes at index 1.
    val resumeIndex = last?.let { p -> queue.indexOfFirst { it.videoKey() == p.videoKey } } ?: 0
    val videos = if (selectedSection.value == "trailers") title.trailers else title.extras
    val tablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
    val columns = if (tablet) 5 else 3
    // Only visible recommendations are kept, split into grid rows with the same column count as
    // the catalog.
    val recommendations = title.recommendations.filter { it.visible() }.chunked(columns)
    LazyColumn(Modifier.fillMaxSize().background(LocalDrataroAppearance.current.base).testTag("detail")) {
        item {
            DetailsItemContent(repo, title, season ?: Season(), tablet, back, queue, context, resumeIndex, scope,
                { alertError.value = it }, savingAlert, alertError, last, saved, session, alerts, loadError, detailAttempt, detail)
        }
        // Season chips appear only when there is a choice. A season with a blank name is labelled
        // "Temporada <number>".
        if (seasons.size > 1) item {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp), Arrangement.spacedBy(8.dp)) {
                seasons.forEachIndexed { index, s ->
                    FilterChip(index == seasonIndex, { seasonIndex = index }, { Text(s.name.ifBlank { "Temporada ${s.number}" }) })
                }
            }
        }
        season?.let { s ->
            val episodes = s.episodes.sortedBy { it.number }
            // Keys of the form "episode:<id>" keep each row's state attached to its episode when
            // the list changes.
            items(episodes.size, DetailsScreenEpisodeKey({ "episode:" + it.id }, episodes), DetailsScreenEpisodeContentType({ "episode" }, episodes)) {
                DetailsScreenEpisodeItem(episodes, title, s, queue, context, repo)(this, it)
            }
        }
        item {
            Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), Arrangement.spacedBy(8.dp)) {
                FilterChip(selectedSection.value == "trailers", { selectedSection.value = "trailers" }, { Text("Trailers") })
                FilterChip(selectedSection.value == "extras", { selectedSection.value = "extras" }, { Text("Extras") })
            }
        }
        // The chips choose between trailers and extras. An empty section shows a message in place
        // of the list.
        if (videos.isEmpty()) item { EmptySectionMessage(selectedSection)(this) }
        else items(videos.size, DetailsScreenVideoKey({ "video:" + it.id }, videos), DetailsScreenVideoContentType({ "video" }, videos)) {
            DetailsScreenVideoItem(videos, context, title, selectedSection, if (selectedSection.value == "trailers") "Trailer" else "Extra")(this, it)
        }
        // Recommendations add a heading and then one lazy item per grid row.
        if (recommendations.isNotEmpty()) {
            item { Text("Recomendados", Modifier.padding(horizontal = 20.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium) }
            items(recommendations.size) { DetailsScreenRowItem(recommendations, columns, open)(this, it) }
        }
    }
}

// The sign-in screen: e-mail and password, Google, registration with the e-mailed code, password
// recovery and linking this device with an e-mailed code. Its work runs on the app's scope: the
// screen closes as soon as the session is signed in, while the sign-in still loads the profiles,
// list and progress.
@Composable
private fun SignInScreen(scope: CoroutineScope, close: () -> Unit) {
    // `mode` selects the form: "login", "register", "reset", and any other value is device
    // linking. `ticket` being non-null moves register and link to their code step.
    val repo = DrataroRepository
    val context = LocalContext.current
    var mode by remember { mutableStateOf("login") }
    val email = remember { mutableStateOf("") }
    // The e-mail is kept as a MutableState because sendPasswordReset receives the state itself.
    // The form fields edit it through this delegated var.
    var emailText by email
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var terms by remember { mutableStateOf(false) }
    // In register mode this holds what requestRegistrationCode returned. In link mode it holds the
    // trimmed e-mail after the code was sent.
    var ticket by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf(false) }
    val resetError = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    // Outside login, back returns to the login form and drops the ticket and message. The typed
    // fields are kept.
    BackHandler { if (mode == "login") close() else { mode = "login"; ticket = null; message.value = "" } }
    // Ignores taps while a previous action is running and clears the old message. It runs the
    // action on the app scope, shows the message of an IllegalArgumentException or
    // IllegalStateException (otherwise the generic text), and releases busy in finally, even on
    // cancellation.
    fun submit(action: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        message.value = ""
        scope.launch {
            try {
                action()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                message.value = (cause as? IllegalArgumentException ?: cause as? IllegalStateException)?.message
                    ?: "Não foi possível concluir. Verifique a conexão e tente novamente."
            } finally {
                busy.value = false
            }
        }
    }
    // Shared single-line, full-width text field. `secret` masks the input as a password.
    @Composable
    fun field(value: String, label: String, secret: Boolean = false, change: (String) -> Unit) = OutlinedTextField(
        value, change, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
    Column(
        Modifier.fillMaxSize().background(LocalDrataroAppearance.current.base).systemBarsPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp).testTag("sign-in"),
        Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DrataroLogo(Modifier.weight(1f))
            TextButton(close) { Text("Fechar") }
        }
        when (mode) {
            "login" -> {
                field(emailText, "E-mail") { emailText = it }
                field(password, "Senha", true) { password = it }
                // The e-mail is trimmed but the password is sent exactly as typed.
                Button({ submit { repo.loginDrataro(emailText.trim(), password) } }, Modifier.fillMaxWidth(), !busy.value) { Text("Entrar") }
                // Google sign-in does not go through submit. It receives the busy and message
                // states directly and is guarded by the same busy check.
                OutlinedButton({ if (!busy.value) scope.launch { DrataroLoginTask(repo, context, busy, message).run() } }, Modifier.fillMaxWidth(), !busy.value) {
                    Image(painterResource(R.drawable.ic_google_sign_in), null, Modifier.size(20.dp))
                    Spacer(Modifier.size(8.dp))
                    Text("Entrar com Google")
                }
                TextButton({ mode = "register" }) { Text("Criar conta") }
                TextButton({ mode = "reset" }) { Text("Esqueci minha senha") }
                TextButton({ mode = "link" }) { Text("Vincular este aparelho") }
            }
            "register" -> if (ticket == null) {
                field(username, "Usuário") { username = it }
                field(name, "Nome") { name = it }
                field(emailText, "E-mail") { emailText = it }
                field(password, "Senha", true) { password = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(terms, { terms = it })
                    Text("Aceito os termos de uso")
                }
                // The ticket is set only if the request returns, so a failure leaves the form in
                // place with the error shown.
                Button({ submit { ticket = repo.requestRegistrationCode(username.trim(), name.trim(), emailText.trim(), password, terms) } }, Modifier.fillMaxWidth(), !busy.value) { Text("Enviar código") }
            } else {
                Text("Enviamos um código para $emailText.")
                field(code, "Código") { code = it }
                Button({
                    submit {
                        // Confirms the code and then signs in with the same e-mail and password.
                        // If the confirmation throws, the sign-in is skipped and the message shows
                        // the error.
                        repo.confirmRegistrationCode(ticket!!, code.trim())
                        repo.loginDrataro(emailText.trim(), password)
                    }
                }, Modifier.fillMaxWidth(), !busy.value) { Text("Confirmar") }
            }
            "reset" -> {
                field(emailText, "E-mail") { emailText = it }
                Button({
                    // Recovery uses its own `sending` flag and its own error and sent states, not
                    // busy and message, so its feedback stays separate from the other forms.
                    if (!sending.value) {
                        sending.value = true
                        resetError.value = null
                        scope.launch { sendPasswordReset(email, sent, resetError, sending) }
                    }
                }, Modifier.fillMaxWidth(), !sending.value) { PasswordRecoveryButtonLabel(sending) }
                if (sent.value) Text("Enviamos as instruções para o seu e-mail.")
                resetError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            else -> if (ticket == null) {
                field(emailText, "E-mail") { emailText = it }
                // The code step opens only after linkDevice returns, with the ticket holding the
                // trimmed e-mail.
                Button({ submit { repo.linkDevice(emailText.trim()); ticket = emailText.trim() } }, Modifier.fillMaxWidth(), !busy.value) { Text("Enviar código") }
            } else {
                Text("Enviamos um código de acesso para $emailText.")
                field(code, "Código de acesso") { code = it }
                Button({ submit { repo.activateLinkedDevice(emailText.trim(), code.trim()) } }, Modifier.fillMaxWidth(), !busy.value) { Text("Ativar") }
            }
        }
        // Does the same reset as the back handler.
        if (mode != "login") TextButton({ mode = "login"; ticket = null; message.value = "" }) { Text("Voltar") }
        if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Shows the account's name, or its e-mail when the name is blank. It then shows the e-mail, the
 * security actions, the Android version notice, the appearance options for premium sessions, and
 * the update panel with a manual check.
 */
@Composable
private fun AccountScreen(account: Account, close: () -> Unit) {
    BackHandler(onBack = close)
    Column(
        Modifier.fillMaxSize().background(LocalDrataroAppearance.current.base).systemBarsPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp).testTag("account"),
        Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Conta", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            TextButton(close) { Text("Fechar") }
        }
        Text(account.name.ifBlank { account.email })
        Text(account.email, color = Color.LightGray)
        AccountSecurityActions(account)
        ProfileAndroidVersionNotice()
        // The appearance choices appear only while the session is premium.
        if (DrataroRepository.session.collectAsStateWithLifecycle().value.premium.isPremium) PremiumAppearanceOptions()
        UpdatePanel(true)
    }
}

// What AppUpdates is doing: an offer with its version and size, the download, the check, the
// install, and its messages; the account screen adds a manual check.
@Composable
private fun UpdatePanel(manual: Boolean) {
    // Exactly one status line is shown, chosen in priority: checking, a download ready to install,
    // verifying, downloading with a known release, then an offer. The message and the manual
    // button are shown in addition.
    val state by AppUpdates.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val release = state.release
    Column(Modifier.padding(horizontal = if (manual) 0.dp else 20.dp), Arrangement.spacedBy(8.dp)) {
        when {
            state.checking -> Text("Verificando atualizações…")
            state.ready != null -> Button({ AppUpdates.install(context) }) { Text("Instalar atualização") }
            state.verifying -> Text("Verificando o download…")
            state.downloading && release != null -> {
                Text("Baixando a versão ${release.versionName}…")
                // The fraction is transferred bytes over the release size. A size of 0 or less
                // shows 0 instead of dividing by zero.
                LinearProgressIndicator({ if (release.bytes > 0) state.transferredBytes.toFloat() / release.bytes else 0f }, Modifier.fillMaxWidth())
            }
            release != null -> {
                // The size in MB is bytes divided by 1,048,576, with one decimal in the device's
                // default locale. For example, 15,728,640 bytes gives 15.0.
                Text("Nova versão ${release.versionName} disponível (%.1f MB)".format(release.bytes / 1_048_576.0))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ scope.launch { AppUpdates.download() } }) { Text("Baixar") }
                    TextButton(AppUpdates::dismiss) { Text("Agora não") }
                }
            }
        }
        state.message?.let { Text(it) }
        // The manual check is disabled while a check or a download is running.
        if (manual) OutlinedButton({ scope.launch { AppUpdates.checkForUpdate(manual = true) } }, enabled = !state.checking && !state.downloading) {
            Text("Verificar atualizações")
        }
    }
}
