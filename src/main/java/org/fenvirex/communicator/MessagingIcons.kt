/*
 * Draws a fixed set of messaging glyphs with Compose Canvas calls instead of image resources, and
 * wraps them in a tappable button. MessagingAction passes its label as the description to
 * MessagingIcon, which picks a shape per MessagingSymbol. Every shape is drawn in 24×24 grid units
 * and scaled to the actual canvas size. Back and Send are drawn mirrored when the layout direction
 * is right-to-left.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Places a 24dp glyph inside a 48dp IconButton, so the touch target is twice the drawn size;
 * onClick and enabled are passed on unchanged, and the label is read out as the icon's
 * description.
 */
@Composable
fun MessagingAction(
    symbol: MessagingSymbol,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(48.dp),
        enabled = enabled,
    ) {
        MessagingIcon(symbol = symbol, contentDescription = label)
    }
}

/**
 * Draws one symbol at 24dp in the given tint, which defaults to the surrounding content color, so
 * it follows the enabled or disabled state of an enclosing IconButton.
 */
@Composable
fun MessagingIcon(
    symbol: MessagingSymbol,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Only these two symbols point in a reading direction; the rest look the same either way, so
    // they are never flipped.
    val directional = symbol == MessagingSymbol.Back || symbol == MessagingSymbol.Send
    val mirrored = directional && LocalLayoutDirection.current == LayoutDirection.Rtl

    Canvas(
        modifier = modifier
            .size(24.dp)
            .semantics {
                // With a null description the semantics block adds nothing, so the canvas node
                // carries no description.
                if (contentDescription != null) {
                    this.contentDescription = contentDescription
                }
            },
    ) {
        // Icons are drawn on a 24x24 grid; directional ones are flipped horizontally in right-to-left layouts.
        val source = 24f
        val width = size.width
        val height = size.height
        // The factor converts grid units to pixels: a 24dp canvas at density 2 is 48px wide, so
        // scaleX is 2, or -2 when mirrored.
        val scaleX = (width / source) * if (mirrored) -1f else 1f
        val scaleY = height / source
        // A negative scale puts x on the wrong side of the origin, and the -24 shift brings it
        // back into bounds. For example, x=5 becomes (5−24)×−2 = 38px, which is 19 units from the
        // left edge, the mirror of 5.
        val shiftX = if (mirrored) -source else 0f
        // The width is in grid units and scales with the drawing, so strokes stay one twelfth of
        // the icon size at any canvas size.
        val stroke = Stroke(width = 2f, cap = StrokeCap.Round)

        // Every coordinate that goes through point() picks up the mirror shift; Path coordinates
        // built by hand have to add shiftX themselves, as Send does.
        fun point(x: Float, y: Float): Offset = Offset(x + shiftX, y)

        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(
                color = tint,
                start = point(x1, y1),
                end = point(x2, y2),
                strokeWidth = 2f,
                cap = StrokeCap.Round,
            )
        }

        // The scale pivots on the origin, so the shift applied in point() is what keeps mirrored
        // drawings inside the canvas.
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            when (symbol) {
                MessagingSymbol.Search -> {
                    drawCircle(tint, radius = 6.5f, center = point(10.5f, 10.5f), style = stroke)
                    line(15.5f, 15.5f, 21f, 21f)
                }
                MessagingSymbol.Plus -> {
                    line(12f, 5f, 12f, 19f)
                    line(5f, 12f, 19f, 12f)
                }
                // The three dots have no style, so they are filled rather than stroked and are
                // stacked vertically at y 5, 12 and 19.
                MessagingSymbol.More -> listOf(5f, 12f, 19f).forEach {
                    drawCircle(tint, radius = 1.6f, center = point(12f, it))
                }
                MessagingSymbol.Back -> {
                    line(5f, 12f, 20f, 12f)
                    line(5f, 12f, 12f, 5f)
                    line(5f, 12f, 12f, 19f)
                }
                MessagingSymbol.Close -> {
                    line(6f, 6f, 18f, 18f)
                    line(18f, 6f, 6f, 18f)
                }
                // Draws a push-pin: a top bar, two sides, a flared collar and a needle down to
                // y=22. Unpin adds a diagonal slash across the whole grid.
                MessagingSymbol.Pin, MessagingSymbol.Unpin -> {
                    line(8f, 3f, 16f, 3f)
                    line(9f, 3f, 9f, 10f)
                    line(15f, 3f, 15f, 10f)
                    line(9f, 10f, 6f, 15f)
                    line(15f, 10f, 18f, 15f)
                    line(6f, 15f, 18f, 15f)
                    line(12f, 15f, 12f, 22f)
                    if (symbol == MessagingSymbol.Unpin) line(3f, 3f, 21f, 21f)
                }
                MessagingSymbol.Archive, MessagingSymbol.Unarchive -> {
                    drawRoundRect(
                        tint,
                        topLeft = point(3f, 7f),
                        size = Size(18f, 14f),
                        cornerRadius = CornerRadius(2f),
                        style = stroke,
                    )
                    line(3f, 7f, 5f, 3f)
                    line(5f, 3f, 19f, 3f)
                    line(19f, 3f, 21f, 7f)
                    line(12f, 10f, 12f, 18f)
                    // The arrow shares the stem from y 10 to 18. Archive puts the arrowhead at the
                    // bottom (y=18), pointing into the box, and Unarchive puts it at the top
                    // (y=10), pointing out.
                    if (symbol == MessagingSymbol.Archive) {
                        line(8f, 14f, 12f, 18f)
                        line(12f, 18f, 16f, 14f)
                    } else {
                        line(8f, 14f, 12f, 10f)
                        line(12f, 10f, 16f, 14f)
                    }
                }
                MessagingSymbol.Settings -> {
                    val points = Path()
                    // Traces 24 vertices 15° apart, starting at the top (−90°), to form a closed
                    // gear outline.
                    for (index in 0 until 24) {
                        val vertexAngle = -PI / 2 + index * PI / 12
                        // Indices 1–2, 5–6 and so on use the outer radius, giving six teeth that
                        // each span two vertices. Index 0 sits at the inner radius, at (12, 4.4).
                        val outer = index % 4 in 1..2
                        val radius = if (outer) 10f else 7.6f
                        val vertex = point(
                            12f + cos(vertexAngle).toFloat() * radius,
                            12f + sin(vertexAngle).toFloat() * radius,
                        )
                        if (index == 0) points.moveTo(vertex.x, vertex.y) else points.lineTo(vertex.x, vertex.y)
                    }
                    points.close()
                    // A thinner stroke with butt caps keeps the closely spaced teeth from running
                    // together.
                    drawPath(points, tint, style = Stroke(width = 1.7f, cap = StrokeCap.Butt))
                    drawCircle(tint, radius = 3f, center = point(12f, 12f), style = stroke)
                }
                MessagingSymbol.Person -> {
                    drawCircle(tint, radius = 3.5f, center = point(12f, 7f), style = stroke)
                    // The cubic's control points sit at y=12, so the shoulder curve peaks at y =
                    // 0.125×19×2 + 0.75×12 = 13.75, clear of the head, whose bottom is at 10.5.
                    drawPath(
                        Path().apply {
                            moveTo(5f, 21f)
                            lineTo(5f, 19f)
                            cubicTo(5f, 12f, 19f, 12f, 19f, 19f)
                            lineTo(19f, 21f)
                        },
                        tint,
                        style = stroke,
                    )
                }
                MessagingSymbol.Message -> {
                    drawRoundRect(
                        tint,
                        topLeft = point(3f, 3f),
                        size = Size(18f, 15f),
                        cornerRadius = CornerRadius(3f),
                        style = stroke,
                    )
                    line(6f, 18f, 6f, 22f)
                    line(6f, 22f, 11f, 18f)
                    line(7f, 8f, 17f, 8f)
                    line(7f, 13f, 14f, 13f)
                }
                MessagingSymbol.Send -> {
                    val path = Path().apply {
                        // Path points skip point(), so shiftX is added by hand. In RTL the tip at
                        // x=22 ends up 2 units from the left edge.
                        moveTo(3f + shiftX, 3f)
                        lineTo(22f + shiftX, 12f)
                        lineTo(3f + shiftX, 21f)
                        lineTo(6f + shiftX, 12f)
                        close()
                    }
                    drawPath(path, tint, style = stroke)
                    // The stroke runs from the notch at (6,12) toward the tip, ending at 15, short
                    // of the tip at 22.
                    line(6f, 12f, 15f, 12f)
                }
                MessagingSymbol.Microphone -> {
                    drawRoundRect(
                        tint,
                        topLeft = point(9f, 2f),
                        size = Size(6f, 13f),
                        cornerRadius = CornerRadius(3f),
                        style = stroke,
                    )
                    // The cradle curve reaches its lowest point at y = 0.125×12×2 + 0.75×21 =
                    // 18.75, just above where the stem starts at 19.
                    drawPath(
                        Path().apply {
                            moveTo(5f + shiftX, 10f)
                            lineTo(5f + shiftX, 12f)
                            cubicTo(5f + shiftX, 21f, 19f + shiftX, 21f, 19f + shiftX, 12f)
                            lineTo(19f + shiftX, 10f)
                        },
                        tint,
                        style = stroke,
                    )
                    line(12f, 19f, 12f, 22f)
                    line(8f, 22f, 16f, 22f)
                }
            }
        }
    }
}
