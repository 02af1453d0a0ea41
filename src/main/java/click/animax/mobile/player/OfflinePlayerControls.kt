/*
 * Draws a tap-driven control overlay on top of a Media3 player and drives that player directly. A
 * 250 ms polling loop copies the player's position, duration and play state into Compose state,
 * which the top bar, centre buttons, seek bar and time label all read. Taps show or hide the
 * overlay, double taps skip or toggle playback, and a separate effect hides the controls after 4 s
 * of playback. The seek bar keeps its own drag value, so polling never moves the thumb under the
 * user's finger, and it seeks only on release. A settings dialog shows read-only audio and
 * subtitle labels and sets the playback speed.
 */
package click.animax.mobile.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import kotlinx.coroutines.delay

/**
 * Colour of the played part of the seek bar's track.
 */
private val PlayerRed = Color(0xFFEF4444)

/**
 * The caller owns the player: this composable only reads, seeks, plays, pauses and sets speed, and
 * it never releases the player.
 */
@Composable
fun OfflinePlayerControls(
    player: Player,
    title: String,
    episode: String,
    audioLabel: String,
    subtitleLabel: String,
    onBack: () -> Unit,
) {
    // Starts true, so the controls are visible when the screen opens.
    var visible by remember { mutableStateOf(true) }
    var settings by remember { mutableStateOf(false) }
    // Keyed on the player so that a new player instance resets these values; Media3 reports a
    // negative duration while it is unknown, hence the clamp to 0.
    var position by remember(player) { mutableLongStateOf(player.currentPosition.coerceAtLeast(0L)) }
    var duration by remember(player) { mutableLongStateOf(player.duration.coerceAtLeast(0L)) }
    var playing by remember(player) { mutableStateOf(player.isPlaying) }
    // While dragging is true, the slider shows dragPosition and the polling loop leaves position
    // alone.
    var dragging by remember { mutableStateOf(false) }
    var dragPosition by remember { mutableFloatStateOf(0f) }
    // Starts at 1x and is never read back from the player, so the highlighted chip reflects only
    // choices made in this dialog.
    var speed by remember { mutableFloatStateOf(1f) }
    // Label of the last double-tap skip, or null when no badge is shown.
    var seekPulse by remember { mutableStateOf<String?>(null) }

    // Mirror the player state every 250 ms.
    LaunchedEffect(player) {
        // Runs until the effect is cancelled, which happens when the player changes or the
        // composable leaves the screen.
        while (true) {
            if (!dragging) position = player.currentPosition.coerceAtLeast(0L)
            // A zero or negative duration is stored as 0, and the other code treats 0 as
            // "unknown".
            duration = player.duration.takeIf { it > 0 } ?: 0L
            playing = player.isPlaying
            delay(250)
        }
    }
    // Restarts whenever any key changes, which cancels a pending hide; e.g. opening settings or
    // pausing stops the 4 000 ms countdown, and resuming starts a fresh one.
    LaunchedEffect(visible, playing, settings) {
        if (visible && playing && !settings) {
            delay(4_000)
            visible = false
        }
    }
    // A second skip in the same direction within 700 ms sets the same string, so the key does not
    // change and the badge still clears 700 ms after the first skip.
    LaunchedEffect(seekPulse) {
        if (seekPulse != null) {
            delay(700)
            seekPulse = null
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .pointerInput(player, duration) {
                detectTapGestures(
                    onTap = { visible = !visible },
                    // Double tap on the sides skips 10 s, in the middle toggles playback.
                    onDoubleTap = { point ->
                        val forward = point.x > size.width * 0.58f
                        val backward = point.x < size.width * 0.42f
                        if (forward || backward) {
                            // Example: at 5 000 ms a backward skip gives -5 000, which is clamped
                            // to 0; at 95 000 ms a forward skip with a 100 000 ms duration gives
                            // 100 000; with an unknown duration (0) the upper bound is
                            // Long.MAX_VALUE.
                            val target = (player.currentPosition + if (forward) 10_000L else -10_000L)
                                .coerceIn(0, duration.takeIf { it > 0 } ?: Long.MAX_VALUE)
                            player.seekTo(target)
                            // The backward label uses the Unicode minus sign, which the badge
                            // below checks with startsWith.
                            seekPulse = if (forward) "+10s" else "−10s"
                            visible = true
                        } else {
                            // Pausing forces the controls visible, while playing leaves them as
                            // they are so the auto-hide timer can run; the playing flag catches up
                            // at the next poll.
                            if (player.isPlaying) { player.pause(); visible = true } else player.play()
                        }
                    },
                )
            },
    ) {
        // Only the controls depend on visibility; the seek badge further down is drawn even when
        // the overlay is hidden.
        if (visible) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The gradient fades from nearly opaque black to transparent, keeping the white
                // text readable over bright video.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.84f), Color.Transparent)))
                        .padding(start = 8.dp, top = 10.dp, end = 16.dp, bottom = 28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = title.ifBlank { "ANIMAX" },
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        if (episode.isNotBlank()) {
                            Text(
                                text = episode,
                                color = Color.White.copy(alpha = 0.75f),
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Text(
                        text = "ANIMAX",
                        color = Color.White.copy(alpha = 0.76f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                    )
                }

                // weight(1f) gives this box all the height left between the top bar and the bottom
                // bar, which centres the transport buttons.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(22.dp),
                    ) {
                        // Needs only a lower clamp at 0, because a backward seek cannot pass the
                        // end.
                        IconButton(onClick = {
                            player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0))
                            visible = true
                        }) { Icon(Icons.Filled.Replay10, null, modifier = Modifier.size(44.dp)) }
                        // Reads player.isPlaying right after the call, so the icon and the
                        // auto-hide key can change without waiting for the next 250 ms poll.
                        Surface(
                            onClick = {
                                if (player.isPlaying) player.pause() else player.play()
                                playing = player.isPlaying
                                visible = true
                            },
                            shape = CircleShape,
                            color = Color.Black.copy(alpha = 0.48f),
                            contentColor = Color.White,
                        ) {
                            Box(modifier = Modifier.size(76.dp), contentAlignment = Alignment.Center) {
                                Icon(
                                    if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                    contentDescription = if (playing) "Pausar" else "Reproduzir",
                                    modifier = Modifier.size(44.dp),
                                )
                            }
                        }
                        // Clamped to the duration when it is known; when the duration is 0 the
                        // seek is not bounded.
                        IconButton(onClick = {
                            player.seekTo(
                                (player.currentPosition + 10_000L).coerceAtMost(duration.takeIf { it > 0 } ?: Long.MAX_VALUE),
                            )
                            visible = true
                        }) { Icon(Icons.Filled.Forward10, null, modifier = Modifier.size(44.dp)) }
                    }
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.88f)),
                            ),
                        )
                        .padding(start = 18.dp, top = 28.dp, end = 18.dp, bottom = 14.dp),
                ) {
                    // At least 1, so that valueRange is never the empty range 0f..0f while the
                    // duration is unknown.
                    val max = duration.coerceAtLeast(1L).toFloat()
                    // The value is coerced so that it always lies inside valueRange, even if the
                    // polled position runs past the reported duration.
                    Slider(
                        value = (if (dragging) dragPosition else position.toFloat()).coerceIn(0f, max),
                        onValueChange = { dragPosition = it; dragging = true; visible = true },
                        modifier = Modifier.fillMaxWidth().height(28.dp),
                        valueRange = 0f..max,
                        onValueChangeFinished = {
                            player.seekTo(dragPosition.toLong())
                            position = dragPosition.toLong()
                            dragging = false
                        },
                        colors = SliderDefaults.colors(
                            thumbColor = Color.White,
                            activeTrackColor = PlayerRed,
                            inactiveTrackColor = Color.White.copy(alpha = 0.32f),
                        ),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // While dragging, the label shows the target time, not the current
                        // playback time.
                        Text(
                            text = "${formatPlayerTime(if (dragging) dragPosition.toLong() else position)} / ${formatPlayerTime(duration)}",
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        IconButton(onClick = { settings = true; visible = true }) { Icon(Icons.Filled.Settings, null) }
                    }
                }
            }
        }

        // Copied to a local val so that the null check smart-casts; a delegated state property
        // cannot be smart-cast.
        val feedback = seekPulse
        if (feedback != null) {
            Surface(
                modifier = Modifier.align(Alignment.Center),
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.72f),
                contentColor = Color.White,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Matches the U+2212 minus used when a backward skip is labelled; a text
                    // starting with an ASCII hyphen would show the forward icon.
                    Icon(
                        if (feedback.startsWith("−")) Icons.Filled.Replay10 else Icons.Filled.Forward10,
                        contentDescription = null,
                    )
                    Text(feedback, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // The dialog sits outside the overlay Box, so it opens even if the overlay hides, and the
    // settings key keeps auto-hide paused while it is open.
    if (settings) {
        AlertDialog(
            onDismissRequest = { settings = false },
            confirmButton = { TextButton(onClick = { settings = false }) { Text("OK") } },
            title = { Text("Configurações") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Column {
                        Text("Áudio", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                        // Falls back to a fixed message when the label is blank; the subtitle
                        // label does the same.
                        Text(audioLabel.ifBlank { "Conforme escolhido no download" }, style = MaterialTheme.typography.bodyMedium)
                    }
                    Column {
                        Text("Legendas", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                        Text(subtitleLabel.ifBlank { "Conforme escolhido no download" }, style = MaterialTheme.typography.bodyMedium)
                    }
                    Column {
                        Text("Velocidade", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                        Row(
                            modifier = Modifier.padding(top = 4.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // A chip is selected by exact float equality, which holds because
                            // speed is only ever set to one of these same literals.
                            listOf(0.75f, 1f, 1.25f, 1.5f, 2f).forEach { value ->
                                FilterChip(
                                    selected = speed == value,
                                    onClick = { speed = value; player.setPlaybackSpeed(value) },
                                    label = { Text("${value}x") },
                                )
                            }
                        }
                    }
                }
            },
            containerColor = Color(0xFF151515),
            titleContentColor = Color.White,
            textContentColor = Color.White,
        )
    }
}

/**
 * Truncates to whole seconds and pads seconds (and minutes when hours show) to two digits; e.g. 65
 * 432 ms gives total 65, so "1:05", and 3 723 000 ms gives h=1, m=2, s=03, so "1:02:03".
 */
private fun formatPlayerTime(milliseconds: Long): String {
    // Any negative input is shown as "0:00".
    if (milliseconds < 0) return "0:00"
    val total = milliseconds / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = (total % 60).toString().padStart(2, '0')
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:$s" else "$m:$s"
}
