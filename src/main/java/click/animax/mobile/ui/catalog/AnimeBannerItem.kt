/*
 * Draws the header of an anime detail list: a 228 dp box holding the banner or cover image, a
 * gradient laid over it and a back button that calls the supplied callback.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import click.animax.mobile.data.models.Anime
import click.animax.mobile.ui.AnimaxColors
import coil.compose.AsyncImage

/**
 * When anime is null the image model is null too, which leaves only the surface colour, the
 * gradient and the button.
 */
internal class AnimeBannerItem(
    private val onBack: () -> Unit,
    private val anime: Anime?,
) {
    /**
     * As an extension on LazyItemScope, this can only be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Falls back to the cover image when the banner is missing or blank
        val bannerUrl = anime?.bannerUrl?.ifBlank { anime.imageUrl } ?: anime?.imageUrl

        // Children draw in declaration order, so the gradient covers the image and the button sits
        // above both.
        Box(
            modifier = Modifier.fillMaxWidth().height(228.dp).background(AnimaxColors.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop scales the image to cover the whole box and cuts off the overflow, so an image
            // of any aspect ratio fills the 228 dp height.
            AsyncImage(
                model = bannerUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )

            // The gradient runs from a faint black tint at the top, behind the button, through
            // transparent to the app background at the bottom.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.15f),
                            Color.Transparent,
                            AnimaxColors.background,
                        )
                    )
                )
            )

            FilledIconButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = AnimaxColors.background.copy(alpha = 0.8f),
                    contentColor = Color.White,
                ),
            ) {
                // "Voltar" is the label that screen readers announce.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
            }
        }
    }
}
