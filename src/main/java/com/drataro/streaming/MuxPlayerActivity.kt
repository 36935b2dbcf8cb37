/*
 * Builds the full-screen video player UI in Compose around a Media3 PlayerView that is driven by a
 * shared PlaybackController. NativePlayer reads controller state to draw its layers and changes
 * that state from taps, buttons and sliders. Background effects tick the controller, save progress
 * periodically, stop playback after long buffering and hide idle controls. Which side panel is
 * open depends on controller.settings, which holds a section name or null, and on
 * controller.episodes. The back button closes those panels before leaving the screen. Player
 * actions such as seeking, track and quality changes and retry all go back through the controller
 * or its player. MuxPlayerActivity decodes the PlaybackRequest of its "playback" extra and shows
 * NativePlayer over one PlaybackController, which it closes when the activity goes away.
 */
package com.drataro.streaming

import android.app.PictureInPictureParams
import android.graphics.Color as AndroidColor
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val BUMPER_MEDIA_ID = "drataro-player-bumper"
/**
 * Formats a millisecond count as m:ss, or as h:mm:ss from one hour upward. Negative input is
 * clamped to zero. For example, 65,000 gives "1:05" and 3,725,000 gives 3725 s and 62 min, so
 * "1:02:05".
 */
private fun clock(milliseconds: Long): String { val seconds=(milliseconds/1000).coerceAtLeast(0); val minutes=seconds/60; return if(minutes>=60) "%d:%02d:%02d".format(minutes/60,minutes%60,seconds%60) else "%d:%02d".format(minutes,seconds%60) }

/**
 * Draws the player screen in layers: video, then the gradient and controls, then error and
 * spinner, then the action dock, then the panels. When hidden is true, every overlay except the
 * error message is left out.
 */
@Composable
internal fun NativePlayer(controller: PlaybackController,hidden: Boolean,onBack:()->Unit,onPip:()->Unit) {
    // Set while the user drags the seek bar. While set, the bar and clock show dragPosition
    // instead of the player position, and auto-hide is paused.
    var dragging by remember { mutableStateOf(false) }
    // Thumb position in milliseconds during a drag. It is only turned into a real seek when the
    // drag ends.
    var dragPosition by remember { mutableFloatStateOf(0f) }
    val item = controller.item
    // Back closes the episode list first, then the settings panel, and only then calls onBack. One
    // press undoes one layer.
    BackHandler { when { controller.episodes -> controller.episodes=false; controller.settings!=null -> controller.settings=null; else -> onBack() } }
    // Polls the controller every 250 ms for as long as the composable stays on screen. The loop
    // restarts if a different controller instance is passed in.
    LaunchedEffect(controller) { while(isActive){controller.tick(); delay(250)} }
    // Saves every 10 seconds. Because index is a key, switching items restarts the loop, so the
    // new item's first save comes 10 s after the switch.
    LaunchedEffect(controller,controller.index) { while(isActive){delay(10_000); controller.save()} }
    // Gives up when buffering lasts longer than 30 seconds
    LaunchedEffect(controller.index,controller.external,controller.buffering) { if(controller.buffering){delay(30_000); if(controller.buffering){controller.player.pause(); controller.buffering=false; controller.error="Não foi possível carregar o vídeo. Tente novamente."}} }
    // Hides the controls 3 s after the last change to any key, but only while playing with no
    // panel, volume slider or drag active. A change to interaction cancels and restarts the
    // countdown.
    LaunchedEffect(controller.interaction,controller.playing,controller.settings,controller.episodes,controller.volumeVisible,dragging) { if(controller.playing&&controller.settings==null&&!controller.episodes&&!controller.volumeVisible&&!dragging){delay(3_000); controller.controls=false} }
    // A tap hides visible controls during unobstructed playback. Any other tap, including one
    // while paused, calls interact() instead.
    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(controller){detectTapGestures{ if(controller.controls&&controller.playing&&controller.settings==null&&!controller.episodes) controller.controls=false else controller.interact() }}) {
        // Turns off PlayerView's own controls and buffering spinner because this screen draws its
        // own. It keeps the last frame across player resets. It also ignores embedded caption
        // styles in favour of white text with a black outline in the app font, over a translucent
        // black window. onRelease detaches the player when the view leaves composition.
        AndroidView({ context->PlayerView(context).apply{player=controller.player; useController=false; resizeMode=AspectRatioFrameLayout.RESIZE_MODE_FIT; setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER); setKeepContentOnPlayerReset(true); subtitleView?.run { setApplyEmbeddedStyles(false); setStyle(CaptionStyleCompat(AndroidColor.WHITE, AndroidColor.TRANSPARENT, AndroidColor.argb(184,0,0,0), CaptionStyleCompat.EDGE_TYPE_OUTLINE, AndroidColor.BLACK, ResourcesCompat.getFont(context, R.font.drataro_sans_regular))) } } }, Modifier.fillMaxSize(), onRelease={it.player=null})
        // The control overlay needs the controls flag, no error, and hidden to be false.
        if(!hidden&&controller.controls&&controller.error==null) {
            // Darkens the top and bottom behind the white title and controls and leaves the middle
            // clear.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(.65f),Color.Transparent,Color.Black.copy(.8f)))))
            // The 48 dp spacer matches the back button's width, so the weighted title sits in the
            // true centre.
            Row(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(horizontal=14.dp,vertical=12.dp),verticalAlignment=Alignment.CenterVertically) { IconButton(onBack){Icon(Icons.AutoMirrored.Filled.ArrowBack,"Voltar",tint=Color.White,modifier=Modifier.size(28.dp))}; Text(item?.label.orEmpty(),color=Color.White,style=MaterialTheme.typography.titleMedium,textAlign=TextAlign.Center,maxLines=1,modifier=Modifier.weight(1f)); Spacer(Modifier.width(48.dp)) }
            // Left out while buffering so the spinner has the centre to itself. Play/pause toggles
            // on playWhenReady, while the icon follows controller.playing.
            if(!controller.buffering) Row(Modifier.align(Alignment.Center),horizontalArrangement=Arrangement.spacedBy(34.dp),verticalAlignment=Alignment.CenterVertically) { IconButton({controller.seekBy(-10_000)},Modifier.size(54.dp)){Icon(Icons.Default.Replay10,"Voltar 10 segundos",tint=Color.White,modifier=Modifier.size(42.dp))}; IconButton({if(controller.player.playWhenReady)controller.player.pause() else controller.player.play(); controller.interact()},Modifier.size(66.dp)){Icon(if(controller.playing)Icons.Default.Pause else Icons.Default.PlayArrow,if(controller.playing)"Pausar" else "Reproduzir",tint=Color.White,modifier=Modifier.size(52.dp))}; IconButton({controller.seekBy(10_000)},Modifier.size(54.dp)){Icon(Icons.Default.Forward10,"Avançar 10 segundos",tint=Color.White,modifier=Modifier.size(42.dp))} }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal=22.dp,vertical=8.dp)) {
                // Duration is floored at 1 so the slider range is never empty. For example, with
                // duration 0 the range is 0f..1f and the bar is disabled. Position is clamped into
                // that range.
                val effectiveDuration=controller.displayDuration.toFloat().coerceAtLeast(1f); val effectivePosition=(if(dragging)dragPosition else controller.displayPosition.toFloat()).coerceIn(0f,effectiveDuration)
                // Seeks only once, in onValueChangeFinished, using the last drag value. This
                // avoids a seek for every intermediate value.
                Slider(value=effectivePosition,onValueChange={dragging=true;dragPosition=it;controller.interact()},enabled=controller.displayDuration>0,valueRange=0f..effectiveDuration,onValueChangeFinished={controller.seekTo(dragPosition.toLong());dragging=false},modifier=Modifier.fillMaxWidth().height(30.dp),colors=SliderDefaults.colors(thumbColor=blue,activeTrackColor=blue,inactiveTrackColor=Color.White.copy(.35f)))
                // The episode button shows only for episode items. Opening either panel closes the
                // other. Settings is disabled during the bumper. The volume slider writes the
                // level both to controller.volume and to the player.
                Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically) { Text("${clock(if(dragging)dragPosition.toLong() else controller.displayPosition)} / ${clock(controller.displayDuration)}",color=Color.White,style=MaterialTheme.typography.bodySmall); Spacer(Modifier.weight(1f)); if(item?.episode==true)IconButton({controller.episodes=!controller.episodes;controller.settings=null;controller.interact()}){Icon(Icons.AutoMirrored.Filled.FormatListBulleted,"Lista de episódios",tint=Color.White)}; IconButton({controller.settings=if(controller.settings==null)"home" else null;controller.episodes=false;controller.interact()},enabled=!controller.showingBumper){Icon(Icons.Default.Settings,"Configurações",tint=Color.White.copy(if(controller.showingBumper)0.35f else 1f))}; IconButton({controller.volumeVisible=!controller.volumeVisible;controller.interact()}){Icon(Icons.AutoMirrored.Filled.VolumeUp,"Volume",tint=Color.White)}; if(controller.volumeVisible)Slider(controller.volume,{controller.volume=it;controller.player.volume=it;controller.interact()},colors=SliderDefaults.colors(thumbColor=blue,activeTrackColor=blue),modifier=Modifier.width(100.dp)) }
            }
        }
        // The overlay is suppressed on error, so this keeps a back button reachable.
        if(!hidden&&controller.error!=null) IconButton(onBack,Modifier.align(Alignment.TopStart).padding(12.dp)){Icon(Icons.AutoMirrored.Filled.ArrowBack,"Voltar",tint=Color.White)}
        if(controller.buffering&&controller.error==null&&!hidden) CircularProgressIndicator(Modifier.align(Alignment.Center).size(40.dp),color=blue)
        // The error message is drawn even when hidden is true. "Áudio original" appears only while
        // external audio is selected and calls selectAudio(null).
        controller.error?.let{Column(Modifier.align(Alignment.Center).padding(30.dp),horizontalAlignment=Alignment.CenterHorizontally,verticalArrangement=Arrangement.spacedBy(14.dp)){Text(it,color=Color.White);Row(horizontalArrangement=Arrangement.spacedBy(16.dp),verticalAlignment=Alignment.Top){OutlinedButton(onBack){Text("Voltar")};Button(controller::retry){Text(Strings.RETRY)};if(controller.external!=null)OutlinedButton({controller.selectAudio(null)}){Text("Áudio original")}}}}
        // Captured at composition, so "next" passes the index of the item that was on screen when
        // the dock was drawn.
        val callbackIndex=controller.index
        // Skip-intro needs an episode whose intro reports visible at the current position.
        // Next-episode needs a following item, a known duration and 1–20,000 ms remaining. For
        // example, duration 2,400,000 with position 2,385,000 leaves 15,000, so it shows. Skip
        // seeks to endSeconds × 1000, so 85.5 becomes 85,500 ms.
        if(!hidden&&controller.error==null&&!controller.showingBumper) PlayerActionDock(controls=controller.controls,skipIntro=item?.episode==true&&controller.options.intro?.visible(controller.position,controller.duration)==true,nextEpisode=controller.hasNext()&&controller.duration>0&&(controller.duration-controller.position in 1..20_000),skip={controller.options.intro?.let{controller.seekEpisodeTo((it.endSeconds*1000).toLong())}},next={controller.playNext(callbackIndex)},modifier=Modifier.align(Alignment.BottomEnd))
        if(!hidden&&controller.settings!=null) SettingsPanel(controller,Modifier.align(Alignment.BottomEnd).padding(bottom=95.dp,end=24.dp),onPip)
        if(!hidden&&controller.episodes) EpisodePanel(controller,Modifier.align(Alignment.CenterEnd).padding(end=24.dp))
    }
}

/**
 * Shows the skip-intro and next-episode buttons in the bottom corner. It draws nothing when
 * neither applies.
 */
@Composable
fun PlayerActionDock(controls: Boolean, skipIntro: Boolean, nextEpisode: Boolean, skip: () -> Unit, next: () -> Unit, modifier: Modifier = Modifier) {
    if (!skipIntro && !nextEpisode) return
    // When the controls are visible, the dock is raised to 112 dp so it clears the seek bar row.
    // Otherwise it sits 30 dp from the bottom.
    Row(
        modifier.padding(end = 24.dp, bottom = if (controls) 112.dp else 30.dp).testTag("player-action-dock"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (skipIntro) Button(skip, Modifier.testTag("player-skip-intro"), shape = RoundedCornerShape(14.dp)) { Text("Pular abertura") }
        if (nextEpisode) Button(next, Modifier.testTag("player-next-episode"), shape = RoundedCornerShape(14.dp)) { Text("Próximo episódio") }
    }
}
/**
 * A scrollable panel capped at 65% of screen height, whose content is picked by the
 * controller.settings string. Sub-sections get a back arrow to "home". Quality lists Automático
 * (height 0) plus the heights of supported video tracks, filtered through offeredQualityHeights;
 * 2160 is labelled 4K. Captions can be turned off, which disables the text track type. Choosing a
 * supported text track, labelled by its label, then language, then "Legenda", re-enables text and
 * overrides that group to the chosen track.
 */
@Composable
private fun SettingsPanel(controller: PlaybackController,modifier: Modifier,pip:()->Unit) { Surface(modifier.widthIn(max=290.dp).heightIn(max=(LocalConfiguration.current.screenHeightDp*.65f).dp),RoundedCornerShape(18.dp),Color(0xEE10153C),Color.White,border=BorderStroke(1.dp,blue.copy(.45f))){Column(Modifier.verticalScroll(rememberScrollState()).padding(10.dp)){Row(verticalAlignment=Alignment.CenterVertically){if(controller.settings!="home")IconButton({controller.settings="home"}){Icon(Icons.AutoMirrored.Filled.ArrowBack,"Voltar")};Text(when(controller.settings){"home"->"Configurações";"speed"->"Velocidade";"quality"->"Qualidade";"audio"->"Áudio";"captions"->"Legendas";else->"Velocidade"},Modifier.weight(1f),style=MaterialTheme.typography.titleMedium);IconButton({controller.settings=null}){Icon(Icons.Default.Close,"Fechar")}}
// Switches the section and counts as an interaction, so the auto-hide timer restarts.
val openSection:(String)->Unit={controller.settings=it;controller.interact()}
// Home rows show current values, and the caption and audio rows appear only when the controller
// offers those menus. Opening audio calls refreshOptions() first. Picture-in-Picture closes the
// panel before calling pip. With at most one native audio choice, audio shows a single original
// row; otherwise the first native choice is the original and the rest are labelled by language or
// "Áudio N". External tracks with a non-blank url follow. Speed offers six presets and ticks the
// one exactly equal to the current speed.
when(controller.settings){"home"->{SettingRow("Qualidade",if(controller.qualityHeight==0)"Automático" else "${controller.qualityHeight}p"){openSection("quality")};SettingRow("Velocidade","${controller.player.playbackParameters.speed}x"){openSection("speed")};if(controller.hasSubtitleMenu())SettingRow("Legendas",if(controller.captions)"Ativadas" else "Desativadas"){openSection("captions")};if(controller.hasAudioMenu())SettingRow("Áudio",controller.external?.name.orEmpty()){controller.refreshOptions();openSection("audio")};SettingRow("Picture-in-Picture"){controller.settings=null;pip()}}
"audio"->Column(Modifier.selectableGroup()){val nativeChoices=controller.nativeAudioChoices();val originalLabel=originalAudioLabel(controller.originalAudioName);if(nativeChoices.size<=1)AudioSettingRow(originalLabel,controller.external==null){controller.selectAudio(null);controller.settings=null}else nativeChoices.forEachIndexed{index,(group,trackIndex)->AudioSettingRow(if(index==0)originalLabel else nativeAudioLabel(group.getTrackFormat(trackIndex).language.orEmpty(),"Áudio ${index+1}"),controller.external==null&&group.isTrackSelected(trackIndex)){controller.selectNativeAudio(group,trackIndex);controller.settings=null}};controller.externalTracks().filter{it.url.isNotBlank()}.forEach{option->AudioSettingRow(option.name,option.id==controller.external?.id){controller.selectAudio(option);controller.settings=null}}}
"speed"->listOf(.5f,.75f,1f,1.25f,1.5f,2f).forEach{value->SettingRow(if(value==1f)"Normal (1x)" else "${value}x",if(controller.player.playbackParameters.speed==value)"✓" else ""){controller.player.setPlaybackSpeed(value);controller.settings=null;controller.interact()}}
"quality"->{SettingRow("Automático",if(controller.qualityHeight==0)"✓" else ""){controller.selectQuality(0);controller.settings=null};controller.tracks.groups.filter{it.type==C.TRACK_TYPE_VIDEO}.flatMap{group->(0 until group.length).filter{group.isTrackSupported(it)}.map{group.getTrackFormat(it).height}}.offeredQualityHeights().forEach{height->SettingRow(if(height==2160)"4K (2160p)" else "${height}p",if(controller.qualityHeight==height)"✓" else ""){controller.selectQuality(height);controller.settings=null}}}
"captions"->{SettingRow("Desativadas",if(!controller.captions)"✓" else ""){controller.captions=false;controller.player.trackSelectionParameters=controller.player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true).build();controller.settings=null};controller.tracks.groups.filter{it.type==C.TRACK_TYPE_TEXT}.forEach{group->(0 until group.length).filter{group.isTrackSupported(it)}.forEach{index->val label=group.getTrackFormat(index).label ?: group.getTrackFormat(index).language ?: "Legenda";SettingRow(label){controller.captions=true;controller.player.trackSelectionParameters=controller.player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT,false).setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup,listOf(index))).build();controller.settings=null}}}}
else->{}}}}}
/**
 * A radio-style row. The RadioButton gets a null onClick, so the whole row is the single tappable,
 * radio-role target.
 */
@Composable private fun AudioSettingRow(label:String,selected:Boolean,onClick:()->Unit) { Row(Modifier.fillMaxWidth().selectable(selected,onClick=onClick,role=Role.RadioButton).padding(12.dp),verticalAlignment=Alignment.CenterVertically){Text(label,Modifier.weight(1f));RadioButton(selected,null,Modifier.padding(start=12.dp),colors=RadioButtonDefaults.colors(selectedColor=blue,unselectedColor=Color.White.copy(.55f)))} }
/**
 * A tappable row with an optional value on the right. An empty value, such as an unticked option,
 * draws nothing there.
 */
@Composable private fun SettingRow(label:String,value:String="",onClick:()->Unit){Row(Modifier.fillMaxWidth().clickable(onClick=onClick).padding(12.dp),verticalAlignment=Alignment.CenterVertically){Text(label,Modifier.weight(1f));if(value.isNotBlank())Text(value,color=blue,fontSize=12.sp)}}
/**
 * Lists the items whose season equals selectedSeason, keeping their original indices so the one at
 * controller.index is highlighted. selectedSeason resets to the current item's season, or 1,
 * whenever the index changes. Seasons keep their order of first appearance among episodes. The
 * season dropdown appears only when there is more than one season.
 * A tap on a row loads that item.
 */
@Composable private fun EpisodePanel(controller: PlaybackController,modifier:Modifier){val episodes=controller.request.items.filter{it.episode};val seasons=episodes.map{it.season}.distinct();var selectedSeason by remember(controller.index){mutableIntStateOf(controller.item?.season ?: 1)};var menu by remember{mutableStateOf(false)};Surface(modifier.widthIn(max=355.dp).heightIn(max=(LocalConfiguration.current.screenHeightDp*.7f).dp),RoundedCornerShape(18.dp),Color(0xEE10153C),Color.White,border=BorderStroke(1.dp,blue.copy(.45f))){Column{Row(Modifier.fillMaxWidth().padding(start=16.dp),verticalAlignment=Alignment.CenterVertically){Text("Episódios",Modifier.weight(1f),style=MaterialTheme.typography.titleMedium);IconButton({controller.episodes=false}){Icon(Icons.Default.Close,"Fechar")}};if(seasons.size>1){Box(Modifier.padding(horizontal=12.dp)){TextButton({menu=true}){Text("Temporada $selectedSeason")};DropdownMenu(menu,{menu=false}){seasons.forEach{season->DropdownMenuItem(text={Text("Temporada $season")},onClick={selectedSeason=season;menu=false})}}}};LazyColumn(Modifier.weight(1f,fill=false)){itemsIndexed(controller.request.items.withIndex().filter{it.value.season==selectedSeason}){_,entry->val current=entry.index==controller.index;Row(Modifier.fillMaxWidth().background(if(current)Color.White.copy(.16f)else Color.Transparent).clickable{controller.load(entry.index)}.padding(12.dp),verticalAlignment=Alignment.CenterVertically){Box(Modifier.size(68.dp,44.dp).background(Color.DarkGray,RoundedCornerShape(6.dp)));Column(Modifier.weight(1f).padding(start=10.dp)){Text(entry.value.label,maxLines=2,overflow=TextOverflow.Ellipsis,style=MaterialTheme.typography.bodyMedium);if(current)Text("Reproduzindo agora",color=blue,fontSize=12.sp)}}}}}}}

/**
 * Plays the request of the JSON extra "playback"; without one it finishes at once. The controls
 * are hidden in picture-in-picture, playback pauses once the activity is no longer visible, and
 * the controller saves progress and releases the player when the activity is destroyed.
 */
class MuxPlayerActivity : ComponentActivity() {
    private var controller: PlaybackController? = null
    private var inPictureInPicture by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enforceAndroidVersionPolicy()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val encoded = intent.getStringExtra("playback") ?: return finish()
        val playback = PlaybackController(this, drataroJson.decodeFromString(PlaybackRequest.serializer(), encoded))
        controller = playback
        addOnPictureInPictureModeChangedListener { inPictureInPicture = it.isInPictureInPictureMode }
        setContent {
            NativePlayer(playback, hidden = inPictureInPicture, onBack = ::finish, onPip = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) enterPictureInPictureMode(PictureInPictureParams.Builder().build())
                else enterPictureInPictureMode()
            })
        }
    }

    override fun onStop() {
        super.onStop()
        controller?.player?.pause()
    }

    override fun onDestroy() {
        controller?.close()
        controller = null
        super.onDestroy()
    }
}
