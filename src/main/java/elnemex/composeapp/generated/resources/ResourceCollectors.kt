/*
 * Common declarations of Res's resource catalogs by kind; ActualResourceCollectors.kt holds the
 * platform values.
 */
package elnemex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Each map is keyed by a String and filled by each platform's actual declaration; all five carry
 * the experimental opt-in, so any caller must opt in to ExperimentalResourceApi as well.
 */
@ExperimentalResourceApi
expect val Res.allDrawableResources: Map<String, DrawableResource>

/**
 * Plain strings, string arrays and plurals are separate maps, each holding only its own kind.
 */
@ExperimentalResourceApi
expect val Res.allStringResources: Map<String, StringResource>

@ExperimentalResourceApi
expect val Res.allStringArrayResources: Map<String, StringArrayResource>

@ExperimentalResourceApi
expect val Res.allPluralStringResources: Map<String, PluralStringResource>

@ExperimentalResourceApi
expect val Res.allFontResources: Map<String, FontResource>
