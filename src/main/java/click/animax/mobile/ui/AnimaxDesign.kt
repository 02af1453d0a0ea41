package click.animax.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import click.animax.mobile.data.models.Anime
import coil.compose.AsyncImage

/** The app's colours; the lower-case names are the same colours under the names that some screens use. */
object AnimaxColors {
    val Background = Color(0xFF080D16)
    val Surface = Color(0xFF131C2B)
    val Cyan = Color(0xFF22D3EE)
    val Violet = Color(0xFFA78BFA)
    val Muted = Color(0xFF94A3B8)
    val Orange = Color(0xFFFB923C)
    @get:JvmName("background") val background = Background
    @get:JvmName("surface") val surface = Surface
    @get:JvmName("cyan") val cyan = Cyan
    @get:JvmName("violet") val violet = Violet
    @get:JvmName("muted") val muted = Muted
    val accent = Cyan
    val gold = Color(0xFFFACC15)
}

/** The app's dark Material 3 theme; content outside a Surface gets the scheme's light content colour. */
@Composable
fun AnimaxTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AnimaxColors.Cyan,
            onPrimary = AnimaxColors.Background,
            secondary = AnimaxColors.Violet,
            background = AnimaxColors.Background,
            onBackground = Color.White,
            surface = AnimaxColors.Surface,
            onSurface = Color.White,
            error = AnimaxColors.Orange,
        ),
    ) { CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground, content = content) }
}

@Composable
fun AnimaxWordmark() {
    Text("ANIMAX", color = AnimaxColors.Cyan, fontSize = 34.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
}

@Composable
fun SectionHeading(title: String, onSeeAll: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = onSeeAll, content = ComposableSingletonsAnimaxDesign.seeAllLabel)
    }
}

/** One chip per label; selected is the label shown as chosen. */
@Composable
fun CategoryFilters(selected: String, onSelect: (String) -> Unit, labels: List<String>) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        labels.forEach { label ->
            FilterChip(
                selected = label == selected,
                onClick = { onSelect(label) },
                label = { Text(label) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = AnimaxColors.Cyan, selectedLabelColor = AnimaxColors.Background),
            )
        }
    }
}

@Composable
fun PosterCard(anime: Anime, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AsyncImage(anime.imageUrl, anime.title, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(14.dp)).background(AnimaxColors.Surface), contentScale = ContentScale.Crop)
        Text(anime.title, style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun Synopsis(text: String) {
    if (text.isNotBlank()) Text(text, color = AnimaxColors.Muted, fontSize = 14.sp, lineHeight = 20.sp)
}
