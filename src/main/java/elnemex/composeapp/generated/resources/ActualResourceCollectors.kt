/*
 * Supplies the platform actual values for Res's resource catalogs. Each kind of resource
 * (drawable, string, string array, plural and font) has a private, lazily built map keyed by name,
 * and a public extension getter returns that map. A map is created on its first read and then
 * reused, so repeated reads return the same instance. As written, every map is built with no
 * entries, so each catalog is empty.
 */
package elnemex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * By lazy defers building until the first allDrawableResources read, and the declared type is the
 * read-only Map even though a mutable map backs it.
 */
private val drawableResources: Map<String, DrawableResource> by lazy {
      mutableMapOf<String, DrawableResource>(
    )
}

@ExperimentalResourceApi
public actual val Res.allDrawableResources: Map<String, DrawableResource>
  get() = drawableResources

private val stringResources: Map<String, StringResource> by lazy {
      mutableMapOf<String, StringResource>(
    )
}

private val stringArrayResources: Map<String, StringArrayResource> by lazy {
      mutableMapOf<String, StringArrayResource>(
    )
}

private val pluralStringResources: Map<String, PluralStringResource> by lazy {
      mutableMapOf<String, PluralStringResource>(
    )
}

@ExperimentalResourceApi
public actual val Res.allStringResources: Map<String, StringResource>
  get() = stringResources

@ExperimentalResourceApi
public actual val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = stringArrayResources

@ExperimentalResourceApi
public actual val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = pluralStringResources

private val fontResources: Map<String, FontResource> by lazy {
      mutableMapOf<String, FontResource>(
    )
}

@ExperimentalResourceApi
public actual val Res.allFontResources: Map<String, FontResource>
  get() = fontResources
