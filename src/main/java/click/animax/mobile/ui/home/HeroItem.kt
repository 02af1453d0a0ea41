/*
 * Renders one Anime as a large featured card inside a lazy list item. The card layers a banner
 * image, a darkening gradient, a badge in the top corner, and a column at the bottom with the
 * title, the description and a play button. Content is a LazyItemScope extension, so it is called
 * from inside a lazy list item. Inside the Box, later children draw over earlier ones, so the
 * image sits at the back and the text column on top. Pressing the button passes the Anime's id to
 * onAnimeSelect, and the button's label comes from ButtonLabelContent.
 */
package click.animax.mobile.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import click.animax.mobile.data.models.Anime
import click.animax.mobile.ui.AnimaxColors

/**
 * heroHeight is used directly as a dp value for the card's fixed height, so 420f gives a 420 dp
 * card whatever the screen size.
 */
internal class HeroItem(
    private val heroHeight: Float,
    private val anime: Anime,
    private val onAnimeSelect: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // Modifier order matters here. Padding comes before clip and background, so the 16 by 12
        // dp margin stays outside the rounded surface. The border uses the same 24 dp shape, so it
        // follows the clipped corners.
        Box(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxWidth()
                .height(heroHeight.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(AnimaxColors.surface)
                .border(
                    width = 1.dp,
                    brush = Brush.linearGradient(
                        colors = listOf(
                            AnimaxColors.violet.copy(alpha = .45f),
                            AnimaxColors.cyan.copy(alpha = .25f),
                        ),
                    ),
                    shape = RoundedCornerShape(24.dp),
                ),
        ) {
            // Uses bannerUrl when it holds any non-whitespace text and falls back to imageUrl
            // otherwise. Crop fills the whole card and trims the overflow instead of letterboxing.
            AsyncImage(
                model = anime.bannerUrl.ifBlank { anime.imageUrl },
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )

            // Darkening overlay so the text stays readable over the banner
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = .08f),
                                AnimaxColors.background.copy(alpha = .4f),
                                AnimaxColors.background,
                            ),
                        ),
                    ),
            )

            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp),
                shape = RoundedCornerShape(24.dp),
                color = AnimaxColors.background.copy(alpha = .8f),
            ) {
                HeroBadge(anime)
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "ESCOLHA ANIMAX",
                    color = AnimaxColors.violet,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                )
                Text(
                    anime.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 32.sp,
                )
                // A blank or whitespace-only description turns into null, so no empty Text is laid
                // out and spacedBy adds no extra gap for it.
                anime.description.ifBlank { null }?.let {
                    Text(
                        it,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        color = Color(0xFFD3DCE8),
                        fontSize = 13.sp
                    )
                }

                // heightIn keeps the button at least 48 dp tall but lets it grow. The label is
                // built through ButtonLabelContent's RowScope extension using with, because
                // Button's content lambda runs in a RowScope.
                Button(
                    onClick = { onAnimeSelect(anime.id) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AnimaxColors.cyan,
                        contentColor = AnimaxColors.background,
                    ),
                    content = { with(ButtonLabelContent(anime)) { Content() } }
                )
            }
        }
    }
}
