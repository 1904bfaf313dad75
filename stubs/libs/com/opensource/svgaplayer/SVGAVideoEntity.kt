// Stand-in for SVGAPlayer (com.opensource.svgaplayer): the parsed movie. It reads the SVGA 1.x
// form, a zip holding "movie.spec" (JSON: movie.viewBox, fps, frames, images, sprites with one
// layout + alpha per frame) and the PNG images that sprites name by imageKey.
package com.opensource.svgaplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * read buffers every zip entry in memory, then decodes each images entry from the file its value
 * names, with or without .png, and skips any that fail. Each sprite frame becomes an alpha and a
 * RectF from x, y, width and height, and absent values become 0. A missing movie.spec, movie
 * object or viewBox size throws.
 */
class SVGAVideoEntity internal constructor(
    val videoWidth: Float,
    val videoHeight: Float,
    val FPS: Int,
    val frames: Int,
    internal val sprites: List<Sprite>,
    internal val images: Map<String, Bitmap>
) {

    internal class Frame(val alpha: Float, val layout: RectF)

    internal class Sprite(val imageKey: String?, val frames: List<Frame>)

    companion object {

        internal fun read(input: InputStream): SVGAVideoEntity {
            var spec: String? = null
            val files = HashMap<String, ByteArray>()
            ZipInputStream(input).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val out = ByteArrayOutputStream()
                    zip.copyTo(out)
                    if (entry.name == "movie.spec") spec = out.toString("UTF-8") else files[entry.name] = out.toByteArray()
                    entry = zip.nextEntry
                }
            }
            val root = JSONObject(spec ?: throw IllegalArgumentException("not an SVGA file: no movie.spec"))
            val movie = root.getJSONObject("movie")
            val viewBox = movie.getJSONObject("viewBox")
            val images = HashMap<String, Bitmap>()
            root.optJSONObject("images")?.let { map ->
                map.keys().forEach { key ->
                    val bytes = files[map.getString(key) + ".png"] ?: files[map.getString(key)]
                    bytes?.let { b -> BitmapFactory.decodeByteArray(b, 0, b.size)?.let { images[key] = it } }
                }
            }
            val sprites = ArrayList<Sprite>()
            root.optJSONArray("sprites")?.let { array ->
                for (i in 0 until array.length()) {
                    val sprite = array.getJSONObject(i)
                    val frames = ArrayList<Frame>()
                    val frameArray = sprite.getJSONArray("frames")
                    for (f in 0 until frameArray.length()) {
                        val frame = frameArray.getJSONObject(f)
                        val layout = frame.optJSONObject("layout")
                        val x = layout?.optDouble("x", 0.0)?.toFloat() ?: 0f
                        val y = layout?.optDouble("y", 0.0)?.toFloat() ?: 0f
                        val w = layout?.optDouble("width", 0.0)?.toFloat() ?: 0f
                        val h = layout?.optDouble("height", 0.0)?.toFloat() ?: 0f
                        frames.add(Frame(frame.optDouble("alpha", 0.0).toFloat(), RectF(x, y, x + w, y + h)))
                    }
                    sprites.add(Sprite(sprite.optString("imageKey", "").ifEmpty { null }, frames))
                }
            }
            return SVGAVideoEntity(
                viewBox.getDouble("width").toFloat(),
                viewBox.getDouble("height").toFloat(),
                movie.optInt("fps", 20),
                movie.optInt("frames", 0),
                sprites,
                images
            )
        }
    }
}
