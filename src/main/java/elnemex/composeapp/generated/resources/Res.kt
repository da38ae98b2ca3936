/*
 * Res turns a relative path into a full one by prefixing a fixed composeResources directory for
 * this package, then reads the bytes or builds a URI, and its nested objects group resources by
 * kind.
 */
package elnemex.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/elnemex.composeapp.generated.resources/" + path)
  @ExperimentalResourceApi
  public fun getUri(path: String): String =
      getResourceUri("composeResources/elnemex.composeapp.generated.resources/" + path)

  public object drawable

  public object font

  public object string

  public object array

  public object plurals
}
