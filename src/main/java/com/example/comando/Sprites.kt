/*
 * Draws every on-screen object procedurally onto an Android Canvas: the player and enemy soldiers,
 * hazards, pickups, projectiles, effects and bosses, each in a local frame that the caller or the
 * method translates to the object's position. Soldiers are built in layers. Plain rect, circle and
 * oval primitives come first, then rounded parts and balls with an outline, camo and a baked
 * shade, then limb segments placed with a two-bone elbow solver, and finally the head, legs,
 * arms-and-rifle and the full posed figure. All methods share one set of mutable Paint, Path and
 * RectF scratch objects, so drawing calls must run one at a time. Stroke drawings switch the
 * shared antialiased paint back to FILL afterwards.
 */
package com.example.comando

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.*

/**
 * Procedural sprites: everything is drawn with Canvas primitives (rects,
 * rounded parts, ovals and paths), so there are no bitmap assets.
 */
class Sprites {
    // Non-antialiased paint behind r() and the camo blots, so rectangles stay crisp. It is public,
    // so its colour is whatever the last rect call set.
    val paint = Paint().apply { isAntiAlias = false }
    // Antialiased paint for the rounded shapes, strokes and paths.
    private val aa = Paint().apply { isAntiAlias = true }
    // Centred, fake-bold text paint for the weapon letters on sensors and pickups; colour and size
    // are set right before each drawText.
    private val text = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    // Scratch path, reset before every shape that uses it. Clipping in part() and ball() goes
    // through the separate clip path, so clipping never disturbs a shape being built here.
    private val path = Path()
    // Scratch rectangle shared by oval(), part() and ball(); each of them sets it before use, so
    // no value carries over between calls.
    private val rect = RectF()

    // ---- Shading & outline overlay ------------------------------------
    // Rounded parts get a shade gradient drawn on top of their fill (one
    // gradient in unit space, scaled to each part) plus an outline drawn
    // before the fill.
    private val cylShade = LinearGradient(0f, 0f, 1f, 0f,
        intArrayOf(0x70FFFFFF, 0x20FFFFFF, 0x00000000, 0x80000000.toInt()),
        floatArrayOf(0f, 0.28f, 0.55f, 1f), Shader.TileMode.CLAMP)
    // Top-to-bottom twin of the horizontal shade above: light at y 0, clear in the middle, dark at
    // y 1. Both live in unit space and are stretched onto each part by a canvas scale.
    private val barShade = LinearGradient(0f, 0f, 0f, 1f,
        intArrayOf(0x70FFFFFF, 0x18FFFFFF, 0x00000000, 0x88000000.toInt()),
        floatArrayOf(0f, 0.30f, 0.55f, 1f), Shader.TileMode.CLAMP)
    // Radial highlight centred up and to the left of the unit square's middle, darkening toward
    // the rim. Scaled to an oval's width and height, it becomes an elliptical sphere shade.
    private val ballShade = RadialGradient(0.36f, 0.30f, 0.80f,
        intArrayOf(0x90FFFFFF.toInt(), 0x22FFFFFF, 0x00000000, 0x90000000.toInt()),
        floatArrayOf(0f, 0.25f, 0.55f, 1f), Shader.TileMode.CLAMP)
    // Only ever carries one of the three shade shaders; part() and ball() assign the shader just
    // before they draw with it.
    private val shadePaint = Paint().apply { isAntiAlias = true }
    // Reusable clip outline for the camo blots, rebuilt as a rounded rect or oval for each part.
    private val clip = Path()
    // part() and ball() draw this 0.35 units larger than the fill on every side, so a thin dark
    // rim shows around it.
    private val outline = 0xCC0E0E0A.toInt()   // outline drawn under rounded parts

    // ---- Palettes -----------------------------------------------------

    /** The player's palette. */
    val hero = Palette(
        0xFF5A6B32.toInt(),
        0xFF3B4720.toInt(),
        0xFF2E3A18.toInt(),
        0xFFC68E5E.toInt(),
        0xFF5F7240.toInt(),
        0xFF3E4B27.toInt(),
        0xFF8C9A5B.toInt(),
        0xFF3A3F2A.toInt(),
        0xFF1A1A1A.toInt(),
        true
    )

    /**
     * Enemy uniform per level theme. [kind] 1 picks the grenadier colours on
     * the themes without their own uniform. Same little soldier as the hero,
     * just their own colours so they are never confused with a player.
     */
    fun enemyPalette(theme: Theme, kind: Int = 0): Palette = when (theme) {
        // The theme is matched before kind is looked at, so LAB, SNOW, CANYON and HANGAR ignore
        // kind. For example, enemyPalette(Theme.SNOW, 1) returns the snow uniform, not the
        // grenadier colours. Each call builds a fresh Palette object.
        Theme.LAB -> Palette(0xFF311B92.toInt(), 0xFF1A0E52.toInt(), 0xFF76FF03.toInt(),
            0xFF212121.toInt(), 0xFF4527A0.toInt(), 0xFF311B92.toInt(),
            0xFF5E35B1.toInt(), 0xFF1A1A2E.toInt(), 0xFF111111.toInt(),
            false, 0xFF76FF03.toInt())
        Theme.SNOW -> Palette(0xFFECEFF1.toInt(), 0xFFB0BEC5.toInt(), 0xFFC62828.toInt(),
            0xFF37474F.toInt(), 0xFFE0E0E0.toInt(), 0xFFB0BEC5.toInt(),
            0xFFFFFFFF.toInt(), 0xFF607D8B.toInt(), 0xFF263238.toInt(), false,
            0xFFFF5252.toInt())
        Theme.CANYON, Theme.HANGAR -> Palette(0xFF3E2723.toInt(), 0xFF261511.toInt(),
            0xFFC62828.toInt(), 0xFF263238.toInt(), 0xFF8D6E63.toInt(),
            0xFF6D4C41.toInt(), 0xFFA1887F.toInt(), 0xFF3E2723.toInt(),
            0xFF1B1B1B.toInt(), false, 0xFFFF5252.toInt())
        else -> when (kind) {
            // Only kind 1 selects these colours. Every other kind value, including 0 and 2, falls
            // to the default uniform below.
            1 -> Palette(0xFF424242.toInt(), 0xFF212121.toInt(), 0xFFFF6F00.toInt(),
                0xFF263238.toInt(), 0xFF616161.toInt(), 0xFF424242.toInt(),
                0xFF757575.toInt(), 0xFF3E2723.toInt(), 0xFF111111.toInt(), false,
                0xFFFFAB00.toInt())
            else -> Palette(0xFF263238.toInt(), 0xFF101418.toInt(), 0xFFC62828.toInt(),
                0xFF263238.toInt(), 0xFF455A64.toInt(), 0xFF37474F.toInt(),
                0xFF607D8B.toInt(), 0xFF1C2328.toInt(), 0xFF111111.toInt(), false,
                0xFFFF5252.toInt())
        }
    }

    // ---- Primitives ----------------------------------------------------

    fun r(c: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int) {
        // Takes a top-left corner plus width and height, unlike oval(), which takes the four
        // edges.
        paint.color = color
        c.drawRect(x, y, x + w, y + h, paint)
    }

    private fun circle(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        // Style is forced to FILL here because stroke drawings elsewhere switch the shared paint
        // to STROKE.
        aa.color = color
        aa.style = Paint.Style.FILL
        c.drawCircle(x, y, r, aa)
    }

    // The third parameter is the right edge, not a width: oval(c, -10f, -6f, 10f, 6f, …) is 20
    // units wide.
    private fun oval(c: Canvas, l: Float, t: Float, rr: Float, b: Float, color: Int) {
        aa.color = color
        aa.style = Paint.Style.FILL
        rect.set(l, t, rr, b)
        c.drawOval(rect, aa)
    }

    // ---- Body-part primitives -----------------------------------------

    /**
     * Rounded fill with an underlying outline, optional camo blots and a
     * baked-in shade. [vertical] picks the side-to-side shade, otherwise the
     * top-to-bottom one is used.
     */
    private fun part(
        c: Canvas, l: Float, t: Float, w: Float, h: Float, rad: Float,
        color: Int, camo: Palette? = null, seed: Int = 0,
        vertical: Boolean = true, edge: Boolean = true
    ) {
        // An empty or negative size returns early. That also keeps the r / w and r / h divisions
        // and the zero scale further down from ever running.
        if (w <= 0f || h <= 0f) return
        // The radius is capped at half the shorter side so corners never overlap. A limb segment
        // 2.8 units thick asking for 1.4 stays at 1.4, while a 5.0 × 1.6 goggle asking for 0.7
        // also stays 0.7.
        val r = minOf(rad, w / 2f, h / 2f)
        if (edge) {
            aa.color = outline
            // The outline rect grows by 0.35 on each side and its radius by the same amount, so
            // the rim has an even thickness. It is drawn first so the fill covers everything but
            // that rim.
            rect.set(l - 0.35f, t - 0.35f, l + w + 0.35f, t + h + 0.35f)
            // Uses the shared paint in its current style, so every caller must leave it in FILL or
            // the outline and the fill come out as strokes.
            c.drawRoundRect(rect, r + 0.35f, r + 0.35f, aa)
        }
        aa.color = color
        rect.set(l, t, l + w, t + h)
        c.drawRoundRect(rect, r, r, aa)
        if (camo != null) {
            // The clip is saved and restored around the blots so they stay inside the rounded
            // shape without clipping anything drawn after this part.
            c.save()
            clip.reset()
            clip.addRoundRect(rect, r, r, Path.Direction.CW)
            c.clipPath(clip)
            camoBlots(c, l, t, w, h, camo, seed)
            c.restore()
        }
        c.save()
        // Translating to the corner and scaling by the size maps the unit-space gradient onto
        // exactly this part.
        c.translate(l, t)
        c.scale(w, h)
        // Limb segments pass vertical = false: after seg() rotates the canvas, the limb's length
        // runs along x, so the top-to-bottom shade falls across its thickness.
        shadePaint.shader = if (vertical) cylShade else barShade
        rect.set(0f, 0f, 1f, 1f)
        // Corner radii are divided by the scale so the corners match the fill in the scaled space.
        // For the trunk (8.6 × 12, radius 2.6), that gives 0.302 by 0.217.
        c.drawRoundRect(rect, r / w, r / h, shadePaint)
        c.restore()
    }

    /** Oval fill with its baked-in spherical shade on top. */
    private fun ball(
        c: Canvas, l: Float, t: Float, right: Float, b: Float, color: Int,
        camo: Palette? = null, seed: Int = 0, edge: Boolean = true
    ) {
        // Same layering as part(): enlarged outline, then fill, then optional clipped camo, then
        // the unit-space shade.
        if (edge) {
            aa.color = outline
            rect.set(l - 0.35f, t - 0.35f, right + 0.35f, b + 0.35f)
            c.drawOval(rect, aa)
        }
        aa.color = color
        rect.set(l, t, right, b)
        c.drawOval(rect, aa)
        if (camo != null) {
            c.save()
            clip.reset()
            // The clip follows the oval itself, so camo on a round helmet or ball never spills
            // past the curve.
            clip.addOval(rect, Path.Direction.CW)
            c.clipPath(clip)
            camoBlots(c, l, t, right - l, b - t, camo, seed)
            c.restore()
        }
        c.save()
        c.translate(l, t)
        // Scaling by the oval's width and height turns the radial shade into an ellipse matching
        // the fill.
        c.scale(right - l, b - t)
        shadePaint.shader = ballShade
        rect.set(0f, 0f, 1f, 1f)
        c.drawOval(rect, shadePaint)
        c.restore()
    }

    /** Deterministic pixel camo blobs clipped to one limb. */
    private fun camoBlots(c: Canvas, x: Float, y: Float, w: Float, h: Float, p: Palette, seed: Int) {
        // The starting state comes from seed alone, so a given seed gives the same blot pattern
        // every frame and the camo never flickers.
        var k = seed * 7919 + 17
        val s = 1.1f
        var yy = y
        // Walks a grid of 1.1-unit cells and advances the generator once per cell. An 8.6 × 12
        // trunk has 8 columns and 11 rows, so 88 steps.
        while (yy < y + h) {
            var xx = x
            while (xx < x + w) {
                // Linear congruential step. Kotlin Int arithmetic wraps on overflow, which keeps
                // the sequence deterministic.
                k = k * 1103515245 + 12345
                // Three bits give 0 to 7. Values 0 and 1 pick camo1, 2 picks camo2, 3 picks camo1
                // or camo by bit 20, and 4 to 7 leave the cell bare, so about half the cells get
                // no blot.
                val r = (k ushr 16) and 7
                val col = when (r) {
                    0, 1 -> p.camo1
                    2 -> p.camo2
                    3 -> if ((k ushr 20) and 1 == 0) p.camo1 else p.camo
                    else -> 0
                }
                if (col != 0) {
                    paint.color = col
                    // Bit 22 makes a blot one or two cells wide, always one cell tall. Wide blots
                    // spill into the next cell, which the next step may paint over.
                    c.drawRect(xx, yy, xx + (1 + ((k ushr 22) and 1)) * s, yy + s, paint)
                }
                xx += s
            }
            yy += s
        }
    }

    /** A round-capped limb segment with optional camo + outline. */
    private fun seg(
        c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, w: Float,
        color: Int, camo: Palette?, seed: Int
    ) {
        // Rotating the canvas so the limb lies along +x lets one rounded part() draw it at any
        // angle.
        val len = hypot(x2 - x1, y2 - y1)
        c.save()
        c.translate(x1, y1)
        // atan2 gives radians and Canvas.rotate wants degrees.
        c.rotate((atan2(y2 - y1, x2 - x1) * 180.0 / Math.PI).toFloat())
        // The part starts 0.45 × w before the joint and ends 0.45 × w past the far one, with
        // radius w / 2, so round caps overlap both joints. For a segment from (0,0) to (3,4) with
        // w = 2, the length is 5 and x runs from -0.9 to 5.9.
        part(c, -0.45f * w, -w / 2f, len + 0.9f * w, w, w / 2f, color, camo, seed, vertical = false)
        c.restore()
    }

    /** Elbow/knee position for a two-bone limb (cos rule into [a],[b]). */
    private fun elbow(sx: Float, sy: Float, hx: Float, hy: Float, a: Float, b: Float, down: Float): Pair<Float, Float> {
        // Law of cosines: the angle between the shoulder-to-hand line and the upper bone a is
        // acos((a² + d² − b²) / 2ad), and down (+1 or −1) picks which side the joint bends to.
        val dx = hx - sx
        val dy = hy - sy
        // The distance is clamped just short of full reach, so an unreachable hand straightens the
        // limb, and it never reaches zero, which would divide by zero below.
        val d = hypot(dx, dy).coerceIn(0.01f, a + b - 0.01f)
        // Clamping the cosine keeps acos defined when the hand is closer than |a − b|. Example: a
        // 5.6, b 6.2, hand 8 units straight right gives (31.36 + 64 − 38.44) / 89.6 = 0.635 and an
        // angle of about 0.88 rad. With down = 1, the elbow lands at about (3.57, 4.32) from the
        // shoulder, below the line since y grows downward.
        val ang = atan2(dy, dx) + acos(((a * a + d * d - b * b) / (2 * a * d)).coerceIn(-1f, 1f)) * down
        return (sx + a * cos(ang)) to (sy + a * sin(ang))
    }

    /**
     * Head with helmet: a visor when the palette has one, otherwise a face
     * and goggles on the helmet.
     */
    private fun head(c: Canvas, p: Palette, hx: Float, hy: Float) {
        // A visor colour of 0 means no visor, so the palette gets a face and goggles instead.
        val visor = p.visor != 0
        // Ear.
        ball(c, hx - 2.6f, hy - 4.6f, hx - 0.6f, hy - 2.0f, darker(p.skin, 0.85f))
        // Head.
        part(c, hx - 2.2f, hy - 6.6f, 5.2f, 6.6f, 2.2f, p.skin)
        if (visor) {
            // Keeps the visor's RGB and replaces its alpha with 0x50, giving a translucent lens
            // behind the visor bar.
            circle(c, hx + 1.9f, hy - 4.4f, 2.6f, (p.visor and 0xFFFFFF) or 0x50000000)   // lens
            part(c, hx + 0.2f, hy - 5.1f, 3.4f, 1.5f, 0.7f, p.visor, vertical = false)
            r(c, hx + 0.8f, hy - 4.9f, 1.4f, 0.4f, 0xCCFFFFFF.toInt())                   // glint
        } else {
            ball(c, hx + 2.4f, hy - 4.2f, hx + 3.7f, hy - 2.4f, p.skin, edge = false)   // nose
            r(c, hx + 1.2f, hy - 5.0f, 1.3f, 0.9f, 0xFFF5F0E6.toInt())                 // eye white
            r(c, hx + 1.7f, hy - 5.0f, 0.7f, 0.9f, 0xFF2B1A10.toInt())                 // pupil
            r(c, hx + 0.9f, hy - 5.7f, 1.9f, 0.45f, 0xFF3A2414.toInt())                // brow
            // Beard/stubble (subtle) under the jaw.
            r(c, hx - 1.2f, hy - 1.7f, 4.6f, 1.6f, 0x40302010)
            r(c, hx + 1.8f, hy - 1.4f, 1.3f, 0.35f, 0xFF7A4A33.toInt())                // mouth
        }
        // Helmet dome, clipped above the brim.
        c.save()
        // The clip ends at hy − 5.6, so only the dome above the brim shows; the dome oval reaches
        // down to hy − 2.6 and would otherwise cover the face.
        c.clipRect(hx - 6f, hy - 13f, hx + 6f, hy - 5.6f)
        // Camo goes on the helmet only without a visor, and the fixed seed 41 gives every such
        // helmet the same pattern.
        ball(c, hx - 3.4f, hy - 10.8f, hx + 4.6f, hy - 2.6f, p.helmet, if (visor) null else p, seed = 41)
        c.restore()
        // Brim and band are drawn after the dome so they cover its clipped lower edge.
        part(c, hx - 3.8f, hy - 6.4f, 9.0f, 1.3f, 0.6f, p.helmetDark, vertical = false) // brim
        part(c, hx - 3.0f, hy - 8.0f, 7.4f, 0.8f, 0.4f, p.band, vertical = false, edge = false)
        if (!visor) {
            // Goggles on the helmet.
            part(c, hx + 0.2f, hy - 9.6f, 3.6f, 1.6f, 0.7f, 0xFF263238.toInt(), vertical = false)
            part(c, hx + 0.7f, hy - 9.3f, 2.6f, 1.0f, 0.5f, 0xFF4FC3F7.toInt(), vertical = false, edge = false)
            // Chin strap.
            aa.style = Paint.Style.STROKE
            // Stroke settings last only for the chin strap; the style returns to FILL right after,
            // as part() and ball() require.
            aa.strokeWidth = 0.45f
            aa.color = 0xFF2A2418.toInt()
            c.drawLine(hx - 1.0f, hy - 5.6f, hx + 1.6f, hy - 0.3f, aa)
            aa.style = Paint.Style.FILL
        }
    }

    // Multiplies each RGB channel by f and keeps alpha; f above 1 brightens, clamped at 255, and
    // results truncate. Example: 0xFF5A6B32 at 0.7 gives channels 63, 74 and 35, that is
    // 0xFF3F4A23.
    private fun darker(col: Int, f: Float): Int {
        val r = (((col shr 16) and 0xFF) * f).toInt().coerceIn(0, 255)
        val g = (((col shr 8) and 0xFF) * f).toInt().coerceIn(0, 255)
        val b = ((col and 0xFF) * f).toInt().coerceIn(0, 255)
        return (col and 0xFF000000.toInt()) or (r shl 16) or (g shl 8) or b
    }

    /**
     * The rifle in its own frame, pointing right ([armsAndRifle] rotates it),
     * with a muzzle flash when [flash] is set.
     */
    private fun rifle(c: Canvas, flash: Boolean, t: Float) {
        // Stock.
        path.reset()
        // Rifle frame: the origin is the shoulder pivot and +x runs along the barrel to the flash
        // hider near x 18.
        path.moveTo(-3.4f, -0.9f)
        path.lineTo(1.8f, -1.3f)
        path.lineTo(1.8f, 1.1f)
        path.lineTo(-3.4f, 2.4f)
        path.close()
        aa.color = outline
        // The stock outline is the whole path filled in the outline colour; the smaller rounded
        // part drawn over it leaves the path's edges showing as a rim.
        c.drawPath(path, aa)
        part(c, -3.2f, -0.8f, 5.0f, 2.8f, 0.8f, 0xFF2B2B2B.toInt(), vertical = false)
        // Pistol grip + trigger.
        c.save()
        // The grip is drawn in its own frame, rotated 14° about its top.
        c.translate(4.2f, 1.0f)
        c.rotate(14f)
        part(c, -0.8f, 0f, 1.7f, 3.4f, 0.6f, 0xFF242424.toInt())
        c.restore()
        // Magazine.
        path.reset()
        path.moveTo(6.6f, 1.1f)
        path.lineTo(8.7f, 1.1f)
        path.quadTo(9.2f, 3.6f, 10.0f, 5.6f)
        path.lineTo(8.1f, 6.1f)
        path.quadTo(7.2f, 3.8f, 6.6f, 1.1f)
        path.close()
        aa.color = outline
        c.drawPath(path, aa)
        aa.color = 0xFF2E2E2E.toInt()
        c.save()
        // The same magazine path is filled again, shrunk to 94% about a point near its middle, so
        // the earlier outline-colour fill remains as a thin border.
        c.scale(0.94f, 0.94f, 8.3f, 3.4f)
        c.drawPath(path, aa)
        c.restore()
        part(c, 1.6f, -1.7f, 6.4f, 3.0f, 0.5f, 0xFF3B3F43.toInt(), vertical = false)  // receiver
        r(c, 3.4f, -1.2f, 2.0f, 0.6f, 0xFF15181A.toInt())   // ejection port
        // Carry handle + rear sight.
        part(c, 2.6f, -3.6f, 4.0f, 1.8f, 0.6f, 0xFF1E2124.toInt(), vertical = false)
        part(c, 6.4f, -3.4f, 0.8f, 1.4f, 0.3f, 0xFF4FC3F7.toInt(), edge = false)
        // Handguard with vents + barrel + gas block + front sight.
        part(c, 8.0f, -1.5f, 5.4f, 2.5f, 0.8f, 0xFF4B4D3C.toInt(), vertical = false)
        // Three vent slots at x 8.8, 10.3 and 11.8 across the handguard.
        for (k in 0 until 3) {
            r(c, 8.8f + k * 1.5f, -0.6f, 0.8f, 0.5f, 0xFF2A2B20.toInt())
        }
        part(c, 13.2f, -0.7f, 3.8f, 1.2f, 0.4f, 0xFF555A5E.toInt(), vertical = false)
        part(c, 13.8f, -2.2f, 0.6f, 1.6f, 0.2f, 0xFF2A2A2A.toInt(), edge = false)
        // Flash hider.
        part(c, 16.6f, -1.0f, 1.6f, 1.8f, 0.4f, 0xFF2A2A2A.toInt(), vertical = false)
        if (flash) {
            // Muzzle flash bloom + star.
            val big = 1f + sin(90f * t) * 0.25f
            // Bloom and star tips scale by big, which swings between 0.75 and 1.25 with sin(90·t),
            // so the flash pulses while the inner points stay fixed.
            circle(c, 20.5f, 0f, 3.6f * big, 0x66FFAB00)
            path.reset()
            path.moveTo(18.2f, -1.6f)
            // The tip's x is scaled too, so the point reaches from about 18.4 to 30.6 along the
            // barrel.
            path.lineTo(24.5f * big, 0f)
            path.lineTo(18.2f, 1.6f)
            path.lineTo(20.5f, 3.4f * big)
            path.lineTo(19.6f, 0f)
            path.lineTo(20.5f, -3.4f * big)
            path.close()
            aa.color = 0xFFFFD54F.toInt()
            c.drawPath(path, aa)
            circle(c, 19.6f, 0f, 1.5f, 0xFFFFFFFF.toInt())
        }
    }

    /**
     * Two-bone arms from the shoulder ([sx],[sy] in the already translated /
     * body-flipped space) to a rifle held at [aim]. The far arm is dimmed and
     * drawn behind the rifle, the near arm in front of it.
     */
    private fun armsAndRifle(c: Canvas, p: Palette, sx: Float, sy: Float, aim: Float, flash: Boolean, t: Float, seed: Int) {
        val cos = cos(aim)
        val sin = sin(aim)
        // Rotates a point in the rifle's frame by aim and offsets it by the shoulder, matching the
        // canvas rotation used for the rifle, so the hands stay on the weapon at any aim. At aim
        // 0, toWorld(10, 1.3) is just (sx + 10, sy + 1.3).
        fun toWorld(x: Float, y: Float) = (sx + x * cos - y * sin) to (sy + x * sin + y * cos)
        val glove = if (p.flag) 0xFF7A6A4A.toInt() else 0xFF2A2A2A.toInt()
        // Beyond 1.2 rad either way, both elbows bend to the other side. The player's straight-up
        // aim of −π/2 gives −1; the diagonal −π/4 keeps +1.
        val up = abs(aim) > 1.2f
        // Far arm -> hand on the handguard.
        val fs = (sx - 1.6f) to (sy + 0.4f)
        // The far hand sits 10 units along the rifle, on the handguard; the near hand at 4.6 sits
        // on the grip.
        val fh = toWorld(10f, 1.3f)
        val fe = elbow(fs.first, fs.second, fh.first, fh.second, 5.6f, 6.2f, if (up) -1f else 1f)
        // The far arm is darkened to 70% and drawn without camo so it reads as being behind the
        // body.
        val dimF = darker(p.camo, 0.7f)
        seg(c, fs.first, fs.second, fe.first, fe.second, 2.8f, dimF, null, seed)
        seg(c, fe.first, fe.second, fh.first, fh.second, 2.5f, dimF, null, seed + 1)
        // Rifle (rotated to the aim), then the far glove over the handguard.
        c.save()
        c.translate(sx, sy)
        // Converts the aim in radians to degrees for the rifle's frame.
        c.rotate((aim * 180f / Math.PI).toFloat())
        rifle(c, flash, t)
        c.restore()
        // The far glove is drawn after the rifle so it sits on top of the handguard; the far arm
        // itself stays underneath.
        ball(c, fh.first - 1.3f, fh.second - 1.2f, fh.first + 1.3f, fh.second + 1.3f, glove)
        // Near arm -> hand on the trigger.
        val ns = (sx + 0.2f) to (sy - 0.2f)
        val nh = toWorld(4.6f, 2.6f)
        val ne = elbow(ns.first, ns.second, nh.first, nh.second, 4.8f, 4.6f, if (up) -1f else 1f)
        // The near arm gets full colour and camo with its own seeds, and is drawn after the rifle
        // so it lies in front.
        seg(c, ns.first, ns.second, ne.first, ne.second, 3.2f, p.camo, p, seed + 2)
        seg(c, ne.first, ne.second, nh.first, nh.second, 2.8f, p.camo, p, seed + 3)
        ball(c, nh.first - 1.4f, nh.second - 1.3f, nh.first + 1.4f, nh.second + 1.4f, glove)
        // Sleeve patch along the near upper arm: a flag or a band-coloured dot.
        c.save()
        c.translate(ns.first, ns.second)
        // Rotates the patch frame along the shoulder-to-elbow line so the patch follows the upper
        // arm.
        c.rotate((atan2(ne.second - ns.second, ne.first - ns.first) * 180f / Math.PI).toFloat())
        if (p.flag) {
            // Three stacked horizontal stripes, only for palettes whose flag is set.
            r(c, 0.4f, -1.2f, 2.6f, 1.2f, 0xFFFCD116.toInt())
            r(c, 0.4f, 0.0f, 2.6f, 0.6f, 0xFF003893.toInt())
            r(c, 0.4f, 0.6f, 2.6f, 0.6f, 0xFFCE1126.toInt())
        } else {
            circle(c, 1.6f, 0f, 1.1f, p.band)
        }
        c.restore()
    }

    /** Two-bone leg from the hip [hx],[hy] with a boot at the ankle. */
    private fun leg(c: Canvas, p: Palette, hx: Float, hy: Float, thigh: Float, knee: Float, far: Boolean, seed: Int) {
        // Thigh 6.6 and shin 6.4 long. These must match legOffset(), or the standing hip height
        // stops putting the feet on the ground.
        val lt = 6.6f
        val ls = 6.4f
        // Angles are measured from straight down, so sin gives x and cos gives y; a positive thigh
        // swings forward toward +x.
        val kx = hx + sin(thigh) * lt
        val ky = hy + cos(thigh) * lt
        // The knee angle is subtracted so the shin bends backward. Example: thigh 0.16 and knee
        // 0.10 put the knee about (1.05, 6.52) below the hip and the ankle a further (0.38, 6.39).
        val ax = kx + sin(thigh - knee) * ls
        val ay = ky + cos(thigh - knee) * ls
        // The far leg is dimmed and drawn without camo, like the far arm.
        val camo = if (far) darker(p.camo, 0.72f) else p.camo
        val ownCamo = if (far) null else p
        // Thigh and shin.
        seg(c, hx, hy, kx, ky, 4.0f, camo, ownCamo, seed)
        seg(c, kx, ky, ax, ay, 3.5f, camo, ownCamo, seed + 1)
        // Knee bulge for shape.
        ball(c, kx - 0.9f + sin(thigh) * 0.6f, ky - 1.1f, kx + 1.5f, ky + 1.1f,
            darker(p.camo1, if (far) 0.8f else 1.25f), edge = false)
        // Boot with sole and highlight.
        val boot = if (far) darker(p.boots, 0.7f) else p.boots
        // The boot spans ay − 1.6 to ay + 1.6, which is why soldier() lifts the ankle 1.6 above
        // the ground.
        part(c, ax - 1.9f, ay - 1.6f, 5.4f, 3.2f, 1.2f, boot, vertical = false)
        r(c, ax - 2.0f, ay + 1.0f, 5.6f, 0.8f, 0xFF0A0A0A.toInt())  // sole
        r(c, ax - 0.8f, ay - 1.2f, 2.2f, 0.4f, 0x55FFFFFF)           // highlight
    }

    // Vertical drop from hip to ankle with the same bone lengths as leg(). The standing near leg
    // gives 6.6·cos 0.16 + 6.4·cos 0.06, about 12.90.
    private fun legOffset(thigh: Float, knee: Float) =
        cos(thigh) * 6.6f + cos(thigh - knee) * 6.4f

    /**
     * The soldier, feet at the origin, facing RIGHT (the caller flips).
     * [run] < 0 = standing, otherwise the walk-cycle time; [aim] is the
     * rifle angle.
     */
    fun soldier(
        c: Canvas, p: Palette, aim: Float, run: Float,
        flash: Boolean, seed: Int = 3, t: Float = 0f
    ) {
        // A run below zero selects the standing pose; otherwise run is the walk-cycle clock.
        var bob = 0f
        var tn: Float
        var kn: Float
        var tf: Float
        var kf: Float
        if (run >= 0f) {
            // Scales the walk clock into a phase angle, 11 radians per unit of run.
            val a = run * 11f
            // Legs swing in opposite phase, knees bend on the forward swing,
            // and the body bobs with each step.
            tn = sin(a) * 0.62f; kn = 0.15f + 0.9f * max(0f, cos(a + 0.4f))
            // The far leg runs half a cycle behind. The knee bend 0.15 + 0.9·max(0, cos) stays
            // between 0.15 and 1.05. At run 0 the near knee is 0.98 and the far knee 0.15, because
            // its cosine is negative.
            tf = sin(a + PI.toFloat()) * 0.62f; kf = 0.15f + 0.9f * max(0f, cos(a + PI.toFloat() + 0.4f))
            // abs(sin) peaks twice per cycle, so the body rises by up to 0.8 on each step.
            bob = abs(sin(a)) * 0.8f
        } else {
            // Standing pose, mildly staggered. It puts the hip at −(1.6 + max(12.90, 12.81)) =
            // −14.50, the near leg being the longer drop.
            tn = 0.16f; kn = 0.10f; tf = -0.14f; kf = 0.06f
        }
        // Hip height so the lower foot reaches the ground.
        val hipY = -(1.6f + max(legOffset(tn, kn), legOffset(tf, kf))) - bob
        // Backpack radio with its antenna, behind the body.
        part(c, -7.0f, hipY - 11.4f, 3.4f, 8.4f, 1.0f, darker(p.vest, 0.8f))
        // Antenna stroke; the paint goes back to FILL right after.
        aa.style = Paint.Style.STROKE
        aa.strokeWidth = .4f
        aa.color = 0xFF1A1A1A.toInt()
        c.drawLine(-6.2f, hipY - 11.4f, -7.4f, hipY - 20.5f, aa)
        aa.style = Paint.Style.FILL

        // The far leg is drawn before the trunk so the body covers its top.
        leg(c, p, -0.6f, hipY, tf, kf, far = true, seed)   // far leg, dimmed

        // Rounded trunk.
        c.save()
        // The lean pivots about the hip, and only the trunk, vest, pouches, belt, neck and head
        // inside this save lean. The legs and the arm shoulder point do not rotate.
        c.rotate(if (run >= 0f) 5f else 0f, 0f, hipY) // forward lean while running
        // Each body part gets its own seed offset so neighbouring camo patterns differ.
        part(c, -4.2f, hipY - 11.2f, 8.6f, 12.0f, 2.6f, p.camo, p, seed = seed + 5)
        // Vest.
        part(c, -4.6f, hipY - 10.6f, 9.4f, 8.2f, 1.6f, p.vest)
        // Magazine pouches with a shadowed flap.
        for (i in 0 until 3) {
            // Three pouches at x −3.6, −0.9 and 1.8, lightened by 18% against the vest.
            part(c, -3.6f + i * 2.7f, hipY - 6.4f, 2.4f, 3.4f, 0.5f, darker(p.vest, 1.18f))
            r(c, -3.4f + i * 2.7f, hipY - 6.4f, 2.0f, 0.6f, 0x40000000)
        }
        // Vest striations.
        for (i in 0 until 3) {
            r(c, -4.2f, hipY - 9.6f + i * 1.1f, 8.6f, 0.3f, 0x50000000)
        }
        // Belt and buckle.
        part(c, -4.4f, hipY - 2.2f, 9.0f, 1.8f, 0.5f, 0xFF3E2A1E.toInt(), vertical = false)
        part(c, -0.2f, hipY - 2.0f, 1.6f, 1.4f, 0.3f, 0xFFB8A46A.toInt(), edge = false)
        // Neck + head.
        part(c, -0.6f, hipY - 13.4f, 2.8f, 2.8f, 1.0f, darker(p.skin, 0.9f))
        // The head is placed relative to the hip, so it follows the bob and the computed hip
        // height.
        head(c, p, 0.6f, hipY - 12.4f)
        c.restore()

        // The near leg is drawn after the trunk, so it lies in front.
        leg(c, p, 0.8f, hipY, tn, kn, far = false, seed + 9) // near leg
        // Arms and rifle at the shoulder.
        armsAndRifle(c, p, 0.6f, hipY - 8.6f, aim, flash, t, seed + 20)
    }

    /** Soft elliptical ground shadow (drawn at the origin, feet altitude). */
    fun groundShadow(c: Canvas, w: Float) {
        // The oval is 2w wide and 2.4 tall, centred on the feet.
        oval(c, -w, -1.2f, w, 1.2f, 0x55000000)
    }

    /** Prone soldier lying along the ground, rifle held level. */
    fun proneSoldier(c: Canvas, p: Palette, flash: Boolean, t: Float = 0f) {
        // Legs trailing behind.
        seg(c, -2.5f, -2.8f, -9.0f, -2.4f, 3.6f, darker(p.camo, 0.72f), null, seed = 1) // far thigh
        // The fixed pose and seeds give every prone soldier the same shape and camo. Far limbs are
        // dimmed and drawn first, near limbs after.
        seg(c, -9.0f, -2.4f, -14.5f, -1.9f, 3.2f, darker(p.camo, 0.72f), null, seed = 2) // far shin
        seg(c, -2.0f, -3.2f, -8.5f, -3.4f, 4.0f, p.camo, p, seed = 3)                   // near thigh
        seg(c, -8.5f, -3.4f, -14.0f, -3.0f, 3.5f, p.camo, p, seed = 4)                  // near shin
        ball(c, -9.4f, -4.8f, -7.4f, -2.6f, darker(p.camo1, 1.25f), edge = false)        // knee bulge
        // Boot at the trailing end of the legs.
        part(c, -17.4f, -5.6f, 3.0f, 4.8f, 1.1f, p.boots)
        // Torso and vest laid flat.
        part(c, -3.6f, -7.2f, 11.6f, 6.6f, 2.6f, p.camo, p, seed = 5, vertical = false)
        part(c, -2.6f, -7.6f, 8.8f, 4.6f, 1.4f, p.vest, vertical = false)
        // Backpack lying on top of the flat vest.
        part(c, -3.2f, -10.2f, 6.4f, 2.8f, 0.9f, darker(p.vest, 0.8f), vertical = false)
        // The head is drawn forward at x 9.2, so the body faces +x like the standing soldier.
        head(c, p, 9.2f, -2.6f)
        // Arms with the rifle held level.
        armsAndRifle(c, p, 6.8f, -4.4f, 0f, flash, t, seed = 30)
    }

    /** Curled-up soldier tumbling in a spin jump or a death roll. */
    fun spinBall(c: Canvas, p: Palette, angle: Float) {
        // The ball's centre is raised 14 above the feet, so the rotation turns the tuck about its
        // own middle.
        c.save()
        c.translate(0f, -14f)
        c.rotate(angle)
        ball(c, -7.2f, -7.2f, 7.2f, 7.2f, p.camo, p, seed = 7)
        part(c, -5f, -3f, 10f, 6f, 2f, p.vest, vertical = false)        // vest visible
        // The helmet gets camo only when the palette's flag is set, unlike the standing helmet,
        // which depends on the visor.
        ball(c, -3.6f, -11.6f, 4f, -4.4f, p.helmet, if (p.flag) p else null, seed = 41)
        ball(c, 3.2f, 1.6f, 6.6f, 5.0f, p.vest)                         // bent legs
        part(c, -5.6f, 5f, 4.6f, 3.4f, 1.2f, p.boots, vertical = false)
        part(c, 1f, 5.6f, 4.6f, 3.4f, 1.2f, p.boots, vertical = false)
        part(c, 4f, -1.6f, 9f, 2f, 0.6f, 0xFF2E2E2E.toInt(), vertical = false) // compact rifle
        // The glove colour follows the flag, as in armsAndRifle().
        ball(c, 3f, -2f, 5.6f, 0.6f, if (p.flag) 0xFF3A3526.toInt() else 0xFF161616.toInt())
        c.restore()
    }

    // ---- Frame compositions -------------------------------------------

    /**
     * Draw the hero at its feet position. Sprites are drawn facing right and
     * the canvas is mirrored when the player faces left.
     */
    fun drawPlayer(c: Canvas, g: Game) {
        val p = g.player
        // While alive and invulnerable, the player is skipped on every even 1/20-time slot, so he
        // blinks. At time 1.02 the slot is 20 and he is hidden; at 1.07 it is 21 and he is drawn.
        // The return comes before save(), so no restore is needed.
        if (!p.dead && p.invuln > 0 && ((g.time * 20f).toInt() % 2 == 0)) return  // blink
        c.save()
        c.translate(p.x, p.y)
        val flip = p.facing < 0
        // The muzzle flash shows while shotTime is under 0.06.
        val flash = p.shotTime < 0.06f
        if (p.dead) {
            if (flip) c.scale(-1f, 1f)
            // The body lies prone only after landing and 0.3 time units into death; until then it
            // tumbles.
            if (p.onGround && p.deadTime >= 0.3f) {
                // Lying on the ground after the death roll.
                c.scale(-1f, 1f)
                // The extra mirror just before this reverses the chosen facing, so the lying body
                // ends up facing away from the facing direction.
                proneSoldier(c, hero, flash = false)
            } else {
                // The rotation is applied at the feet before spinBall lifts its ball by 14, so the
                // tumbling ball swings around the feet point at −600° per time unit.
                c.rotate(-p.deadTime * 600f)
                spinBall(c, hero, 0f)
            }
            c.restore()
            return
        }
        // No contact shadow in water. The prone shadow is wider and shifted forward to match the
        // lying body.
        if (p.onGround && !p.inWater) {
            if (p.prone) {
                // Wide low contact shadow (the body is at the ground).
                oval(c, -16f, -1.2f, 22f, 1.2f, 0x55000000)
            } else {
                groundShadow(c, 8f)
            }
        }

        // Shield bubble, flickering in its last ~3 seconds so an end-of-shield
        // death is a clear read.
        if (p.shield > 0f) {
            // Below 3 units of shield, the alpha alternates 64 and 144 at 10 slots per time unit.
            // The inner ring uses half, since a / 2 is evaluated before shl: 144 gives 72.
            val pulsing = p.shield < 3f && (g.time * 10f).toInt() % 2 == 0
            val a = if (pulsing) 64 else 144
            aa.style = Paint.Style.STROKE
            aa.strokeWidth = 1.6f
            aa.color = (a shl 24) or 0x40C4FF
            // The outer ring radius breathes between 22 and 24.
            c.drawCircle(0f, -18f, 23f + sin(g.time * 12f), aa)       // breathing ring
            aa.color = (a/2 shl 24) or 0xFFFFFF
            c.drawCircle(0f, -18f, 20f, aa)                            // inner skin
            aa.style = Paint.Style.FILL
        }

        // Diving takes precedence over every pose: nothing of the soldier is drawn.
        if (p.diving) {
            // Fully under water: only bubbles and the ripple show.
            bubbles(c, g.time)
        } else if (p.inWater) {
            // Wading: chest-deep, clipped at the water line; ripple under him.
            if (flip) c.scale(-1f, 1f)
            // The clip is set before the 3-unit drop, so the cut stays at y −10, which is about
            // the ripple height, while the body sinks.
            c.save()
            c.clipRect(-30f, -60f, 30f, -10f)
            c.translate(0f, 3f)
            // In water, an aimX of 0 always aims straight up, even with aimY 0. There is no
            // downward aim here.
            val aim = when {
                p.aimX == 0 -> -PI.toFloat() / 2
                p.aimY < 0 -> -PI.toFloat() / 4
                else -> 0f
            }
            // Always the standing pose in water, never the walk cycle.
            soldier(c, hero, aim, -1f, flash, t = g.time)
            c.restore()
            ripple(c, g.time)
        } else if (p.prone) {
            if (flip) c.scale(-1f, 1f)
            proneSoldier(c, hero, flash, g.time)
        } else if (p.spinning) {
            if (flip) c.scale(-1f, 1f)
            spinBall(c, hero, p.spinTime * 900f)
        } else {
            if (flip) c.scale(-1f, 1f)
            // Canvas y grows downward, so +π/4 aims diagonally down. Example: aimX 1 with aimY 1
            // gives π/4, and aimX 0 with aimY 0 falls through to level.
            val aim: Float = when {
                p.aimX == 0 && p.aimY < 0 -> -PI.toFloat() / 2
                p.aimY < 0 -> -PI.toFloat() / 4
                p.aimY > 0 -> PI.toFloat() / 4
                else -> 0f
            }
            // The walk cycle plays only while moving on the ground; in the air, or when still, the
            // standing pose is used.
            val run = if (p.vx != 0f && p.onGround) p.walkTime else -1f
            soldier(c, hero, aim, run, flash, t = g.time)
        }

        c.restore()
    }

    private fun ripple(c: Canvas, t: Float) {
        // Half-width swings between 7 and 11; the two side dashes sit just outside the centre
        // line.
        val w = 9f + sin(t * 6f) * 2f
        r(c, -w, -10.5f, w * 2f, 1.2f, 0xCCE3F2FD.toInt())
        r(c, -w - 3f, -8.5f, 3f, 1f, 0x99E3F2FD.toInt())
        r(c, w, -8.5f, 3f, 1f, 0x99E3F2FD.toInt())
    }

    private fun bubbles(c: Canvas, t: Float) {
        ripple(c, t)
        for (i in 0 until 3) {
            // Each bubble rises 0 to 12 units and wraps; the 5-unit offsets keep the three out of
            // step. Bubble y runs from −2 up to −14.
            val up = ((t * 14f) + i * 5f) % 12f
            circle(c, -2f + i * 2.5f, -10f - up + 8f, 1f, 0xAAE3F2FD.toInt())
        }
    }

    /**
     * Enemies are founded on the same upright rounded-capsule soldier, then
     * given one unmistakable silhouette clue each: their level palette, their
     * weapon / headgear, and their animation pose.
     */
    fun drawEnemy(c: Canvas, g: Game, e: Enemy) {
        // The palette is chosen per call from the level theme, with grenadiers asking for the kind
        // 1 uniform.
        val pal = enemyPalette(g.level.def.theme, if (e.kind == EnemyKind.GRENADIER) 1 else 0)
        c.save()
        c.translate(e.x, e.y)
        when (e.kind) {
            EnemyKind.RUNNER -> {
                if (e.onGround) groundShadow(c, 7f)
                if (e.facing < 0) c.scale(-1f, 1f)
                // Aim 0.5 rad points the rifle down-forward. The run clock is offset by x·0.01, so
                // runners at different positions step out of sync; x 100 adds 1.0.
                soldier(c, pal, aim = 0.5f, run = g.time + e.x * 0.01f, flash = false, seed = 11)
            }
            EnemyKind.RIFLEMAN -> {
                groundShadow(c, 8f)
                if (e.facing < 0) c.scale(-1f, 1f)
                // When facing left the canvas is mirrored, so the world angle θ becomes π − θ in
                // the drawing frame. An angle of π, pointing left, becomes level aim 0.
                val aim = if (e.facing < 0) (PI - e.angle).toFloat() else e.angle
                // Wrapped into −π..π, then limited to ±1.6 rad. The flash shows while e.t is under
                // 0.08.
                soldier(c, pal, normalize(aim).coerceIn(-1.6f, 1.6f), -1f, e.t < 0.08f, seed = 17, t = g.time)
            }
            EnemyKind.GRENADIER -> {
                groundShadow(c, 8f)
                if (e.facing < 0) c.scale(-1f, 1f)
                // Aim is 0.3 during the first 0.3 of e.t and −0.9, raised, the rest of the time.
                // The grenade ball shows only in that first window.
                soldier(c, pal, (if (e.t < 0.3f) 1.2f else 0f) - 0.9f, -1f, false, seed = 23)
                if (e.t < 0.3f) ball(c, 6f, -42f, 10.4f, -37.6f, 0xFF33691E.toInt()) // grenade
            }
            EnemyKind.SNIPER -> {
                if (e.facing < 0) c.scale(-1f, 1f)
                if (e.vulnerable) {
                    c.save()
                    // The shift is downward by 10, so the lower body sits behind the cover drawn
                    // next.
                    c.translate(0f, 10f)   // stand up out of the cover
                    val aim = if (e.facing < 0) (PI - e.angle).toFloat() else e.angle
                    // The sniper's aim limit is ±1.4 rad, tighter than the rifleman's.
                    soldier(c, pal, normalize(aim).coerceIn(-1.4f, 1.4f), -1f, false, seed = 29)
                    c.restore()
                }
                // The hide is always drawn; when the sniper stands it overlaps
                // the waist so the soldier pops up out of the bush.
                bush(c, g.level.def.theme)
            }
            EnemyKind.TURRET -> turret(c, e, g)
            EnemyKind.CANNON -> cannon(c, e)
            EnemyKind.POD -> pod(c, g.time)
            EnemyKind.SENSOR -> sensor(c, e)
            EnemyKind.ROCK -> rock(c, e.angle)
            EnemyKind.BARRIER -> barrier(c, e, g)
            EnemyKind.FLAME -> flame(c, e, g)
            EnemyKind.PRESS -> press(c, e)
            EnemyKind.LARVA -> larva(c, e, g.time)
            EnemyKind.NEST -> nest(c, e, g.time)
            // No art for this kind; only the hit flash check below mentions it.
            EnemyKind.ROCK_DROP -> {} // invisible; the falling block is the danger
        }
        // Hit flash over the enemy's hitbox.
        if (e.flash > 0f && e.kind != EnemyKind.ROCK_DROP) {
            // The box is read as left, top, right, bottom in world coordinates, then made local by
            // subtracting e.x and e.y.
            val b = g.enemyBox(e)
            r(c, b[0] - e.x, b[1] - e.y, b[2] - b[0], b[3] - b[1], 0x88FFFFFF.toInt())
        }
        c.restore()
    }

    private fun normalize(a: Float): Float {
        // Adds or removes full turns until the angle lies in −π..π; the loops handle more than one
        // turn. 4.0 becomes −2.283.
        var v = a
        while (v > PI) v -= PI.toFloat() * 2f
        while (v < -PI) v += PI.toFloat() * 2f
        return v
    }

    /**
     * Sniper cover, themed: leaf blobs outdoors (snow-capped on snow),
     * stacked plating in the base / lab / hangar / energy levels.
     */
    private fun bush(c: Canvas, theme: Theme) {
        // Dark, mid and light tones of the cover, chosen per theme.
        val (d, m, l) = when (theme) {
            Theme.SNOW -> Triple(0xFF5D7A3A.toInt(), 0xFF7E9B4E.toInt(), 0xFFE8F5E9.toInt())
            Theme.LAB, Theme.HANGAR, Theme.BASE, Theme.ENERGY ->
                Triple(0xFF37474F.toInt(), 0xFF546E7A.toInt(), 0xFF78909C.toInt())
            Theme.CANYON -> Triple(0xFF5D4037.toInt(), 0xFF8D6E63.toInt(), 0xFFA1887F.toInt())
            else -> Triple(0xFF1B5E20.toInt(), 0xFF2E7D32.toInt(), 0xFF66BB6A.toInt())
        }
        // The same four tech themes as above get stacked plating and return early, skipping the
        // leaf blobs.
        if (theme == Theme.BASE || theme == Theme.HANGAR || theme == Theme.ENERGY || theme == Theme.LAB) {
            for (i in 0..2) oval(c, -11f + i * 7f, -9f, -2f + i * 7f, -3f, m)
            for (i in 0..1) oval(c, -7.5f + i * 7f, -14f, 1.5f + i * 7f, -8f, l)
            r(c, -11f, -3f, 22f, 3f, d)
            return
        }
        oval(c, -12f, -12f, 2f, 0f, d)
        oval(c, -3f, -14f, 12f, 0f, d)
        oval(c, -9f, -15f, 5f, -3f, m)
        oval(c, -10f, -10f, -4f, -6f, l)
        oval(c, 3f, -11f, 9f, -7f, l)
        // The snow cap strip is laid over the upper leaf blobs.
        if (theme == Theme.SNOW) r(c, -10f, -14.5f, 18f, 2f, 0xFFFFFFFF.toInt())
    }

    private fun turret(c: Canvas, e: Enemy, g: Game) {
        // arg 1 marks a ceiling mount, which moves the light plate strip from the top edge to the
        // bottom edge.
        val ceiling = e.arg == 1
        // The gun pivots at half the enemy's height above its origin.
        val cy = -e.h / 2f
        r(c, -11f, -22f, 22f, 22f, 0xFF455A64.toInt())
        r(c, -11f, if (ceiling) -2f else -22f, 22f, 2f, 0xFF90A4AE.toInt())
        r(c, -9f, -20f, 18f, 18f, 0xFF37474F.toInt())
        for (i in 0..3) {
            // i % 2 and i / 2 place one bolt per corner: (−10, −21), (8, −21), (−10, −3) and (8,
            // −3).
            r(c, -10f + (i % 2) * 18f, -21f + (i / 2) * 18f, 1.4f, 1.4f, 0xFFB0BEC5.toInt())
        }
        circle(c, 0f, cy, 7f, 0xFF263238.toInt())
        circle(c, 0f, cy, 5.5f, 0xFF546E7A.toInt())
        c.save()
        c.translate(0f, cy)
        c.rotate((e.angle * 180f / PI).toFloat())
        r(c, 0f, -2f, 13f, 4f, 0xFF212121.toInt())
        r(c, 0f, -2f, 13f, 1.2f, 0xFF616161.toInt())
        r(c, 11f, -2.6f, 3f, 5.2f, 0xFF111111.toInt())
        c.restore()
        // Blinks 3 times per time unit. Adding e.x staggers turrets so they do not blink together.
        val blink = (g.time * 3f + e.x).toInt() % 2 == 0
        circle(c, 0f, cy, 2f, if (blink) 0xFFFF1744.toInt() else 0xFF8E0000.toInt())
    }

    private fun cannon(c: Canvas, e: Enemy) {
        // Deploy phase 0 pushes the body 18 units down, below the clip at y 0, so it is hidden.
        // Phase 1 shows it in full, and phase 0.5 lowers it by 9.
        val cover = e.phase * 18f
        c.save()
        // Clip at the ground so the cannon rises out of it as it deploys.
        c.clipRect(-20f, -40f, 20f, 0f)
        // This translate sits inside the clipped save, so the ground clip stays fixed while the
        // body rises through it.
        c.translate(0f, 18f - cover)
        oval(c, -13f, -18f, 13f, 2f, 0xFF4E342E.toInt())
        oval(c, -11f, -16f, 11f, 0f, 0xFF6D4C41.toInt())
        c.save()
        c.translate(0f, -10f)
        c.rotate((e.angle * 180f / PI).toFloat())
        r(c, 0f, -3f, 16f, 6f, 0xFF212121.toInt())
        r(c, 0f, -3f, 16f, 1.5f, 0xFF616161.toInt())
        c.restore()
        r(c, -13f, -2f, 26f, 4f, 0xFF3E2723.toInt())
        c.restore()
        // Rim bar on the floor line.
        r(c, -14f, -1.5f, 28f, 2f, 0xFF263238.toInt())
    }

    fun pod(c: Canvas, t: Float) {
        // Flapping side blades.
        path.reset(); path.moveTo(-6f, -2f); path.lineTo(-14f, -9f - sin(t * 20f) * 2f); path.lineTo(-4f, -5f); path.close()
        // Both blade tips rise and fall together, by up to 2, with sin(20t).
        aa.color = 0xFFB0BEC5.toInt()
        c.drawPath(path, aa)
        path.reset(); path.moveTo(6f, -2f); path.lineTo(14f, -9f - sin(t * 20f) * 2f); path.lineTo(4f, -5f); path.close()
        c.drawPath(path, aa)
        // Spherical body with a lit top.
        oval(c, -10f, -6f, 10f, 6f, 0xFF607D8B.toInt())
        oval(c, -9f, -5f, 9f, 3f, 0xFF90A4AE.toInt())
        r(c, -10f, -0.5f, 20f, 1.5f, 0xFF37474F.toInt())   // seam
        // Blinking lens.
        val on = (t * 6f).toInt() % 2 == 0
        // The lens switches colour 6 times per time unit.
        circle(c, 0f, 0f, 2.6f, if (on) 0xFFFF1744.toInt() else 0xFFFFD600.toInt())
    }

    private fun sensor(c: Canvas, e: Enemy) {
        val body = 0xFF37474F.toInt()
        r(c, -13f, -22f, 26f, 22f, body)
        r(c, -13f, -22f, 26f, 2f, 0xFF78909C.toInt())
        r(c, -11f, -18f, 22f, 15f, 0xFF102027.toInt())
        // Weapon letter shown once the doors start opening.
        if (e.phase > 0f) {
            // The letter and disc are drawn before the doors, so closed doors hide them.
            circle(c, 0f, -10.5f, 6f, 0xFFB71C1C.toInt())
            circle(c, 0f, -10.5f, 4.2f, 0xFFFF5252.toInt())
            text.color = 0xFFFFFFFF.toInt()
            text.textSize = 7f
            // The index is clamped into Weapon.entries, so any arg shows a valid letter.
            c.drawText(Weapon.entries[e.arg.coerceIn(0, Weapon.entries.size - 1)].letter.toString(),
                0f, -8f, text)
        }
        // Armoured doors.
        val open = e.phase * 11f
        // open = phase × 11. Each door's width shrinks by that amount and the right door starts at
        // x = open. At phase 0.5 the doors span −11..−5.5 and 5.5..11; at phase 1 both are zero
        // width.
        r(c, -11f, -18f, 11f - open, 15f, 0xFF607D8B.toInt())
        r(c, open, -18f, 11f - open, 15f, 0xFF607D8B.toInt())
        // The centre seam is drawn until the doors are fully open.
        if (e.phase < 1f) r(c, -0.5f, -18f, 1f, 15f, 0xFF263238.toInt())
        // Warning lights.
        for (i in 0..2) r(c, -13f + i * 12f, -2.5f, 2f, 2f, 0xFFFFD600.toInt())
    }

    private fun rock(c: Canvas, a: Float) {
        c.save()
        // The canvas is rotated by e.angle × 57 degrees about the rock's origin.
        c.rotate(a * 57f)
        path.reset()
        path.moveTo(-9f, -3f); path.lineTo(-5f, -9f); path.lineTo(4f, -9f)
        path.lineTo(9f, -2f); path.lineTo(7f, 7f); path.lineTo(-2f, 9f); path.lineTo(-8f, 5f)
        path.close()
        aa.color = 0xFF6D4C41.toInt()
        c.drawPath(path, aa)
        oval(c, -6f, -7f, 3f, -1f, 0xFF8D6E63.toInt())
        r(c, 1f, 2f, 4f, 2f, 0xFF4E342E.toInt())
        c.restore()
    }

    private fun barrier(c: Canvas, e: Enemy, g: Game) {
        // The canvas sits at e.y, so local y lift is world y 32. The top emitter stays fixed there
        // while the bottom one rides at the origin. Example: e.y 160 gives lift −128.
        val lift = 32f - e.y
        // Emitter blocks at the top and bottom.
        r(c, -5f, lift, 10f, 6f, 0xFF455A64.toInt())
        r(c, -5f, -6f, 10f, 6f, 0xFF455A64.toInt())
        r(c, -3f, lift + 6f, 6f, 1.5f, 0xFF00E5FF.toInt())
        r(c, -3f, -7.5f, 6f, 1.5f, 0xFF00E5FF.toInt())
        if (e.harmful) {
            // Crackling electric bolts between the emitters.
            aa.style = Paint.Style.STROKE
            aa.strokeWidth = 1.4f
            for (k in 0..1) {
                aa.color = if (k == 0) 0xFF18FFFF.toInt() else 0xFFFFFFFF.toInt()
                path.reset()
                val top = lift + 7f
                path.moveTo(0f, top)
                var y = top
                var i = 0
                // Steps down 5 units at a time from the top emitter; the last step is clamped to
                // exactly −7, the bottom emitter. If lift + 7 is already at −7 or lower down, no
                // bolt is drawn.
                while (y < -7f) {
                    y = minOf(-7f, y + 5f)
                    // A sawtooth in −3..3 driven by time. The step index and pass number offset
                    // it, so each vertex and the two colour passes jitter differently.
                    val x = ((g.time * 37f + i * 3.3f + k * 7f) % 6f) - 3f
                    path.lineTo(x, y)
                    i++
                }
                c.drawPath(path, aa)
            }
            aa.style = Paint.Style.FILL
            // The glow height is the gap between the two emitters.
            r(c, -4f, lift + 7f, 8f, (-7f) - (lift + 7f), 0x3018FFFF)   // charged glow
        }
    }

    private fun flame(c: Canvas, e: Enemy, g: Game) {
        // The enemy's angle field is used as the vent's cycle clock.
        val cyc = e.angle
        // Vent block.
        r(c, -7f, -5f, 14f, 5f, 0xFF424242.toInt())
        r(c, -5f, -8f, 10f, 3f, 0xFF616161.toInt())
        r(c, -7f, -5f, 14f, 1.2f, 0xFFFFD600.toInt())
        // Sparks show in the warning window 1.5 to 1.9 before the burst.
        val warn = cyc in 1.5f..1.9f
        if (warn) {
            // Gathering sparks before the burst.
            for (i in 0..3) {
                val sp = ((g.time * 50f) + i * 13f) % 6f
                circle(c, -3f + sp, -10f - i * 2f, 1f, 0xFFFFAB00.toInt())
            }
        }
        if (cyc > 1.9f) {
            // Flame height ramps to 60 over 0.25 after 1.9, then fades to zero between 2.9 and
            // 3.1. At 2.0 it is 0.4 × 60 = 24; at 3.0 it is 60 × 0.5 = 30.
            val fire = ((cyc - 1.9f) / 0.25f).coerceAtMost(1f) * 60f *
                (if (cyc > 2.9f) ((3.1f - cyc) / 0.2f) else 1f)
            val wob = sin(g.time * 40f) * 1.5f
            oval(c, -7f + wob, -8f - fire, 7f + wob, -6f, 0xDDFF6D00.toInt())
            oval(c, -5f - wob, -8f - fire * 0.85f, 5f - wob, -6f, 0xEEFFAB00.toInt())
            oval(c, -2.5f, -8f - fire * 0.6f, 2.5f, -6f, 0xFFFFF59D.toInt())
        }
    }

    private fun press(c: Canvas, e: Enemy) {
        // Local y up is world y baseY − 16, so the rod's top stays fixed while the head moves.
        // Example: e.y = baseY + 40 gives up = −56 and a rod 40 long down to the head at −16.
        val up = e.baseY - 16f - e.y
        // Piston rod above the press head.
        r(c, -4f, up, 8f, (-16f) - up, 0xFF9E9E9E.toInt())
        r(c, -4f, up, 2f, (-16f) - up, 0xFFE0E0E0.toInt())
        r(c, -17f, -16f, 34f, 16f, 0xFF37474F.toInt())
        r(c, -17f, -16f, 34f, 2f, 0xFF78909C.toInt())
        // Yellow stripes at x −17 + 6i and black ones 3 units later, alternating along the base of
        // the head.
        for (i in 0..5) r(c, -17f + i * 6f, -4f, 3f, 4f, 0xFFFFD600.toInt())
        for (i in 0..5) r(c, -14f + i * 6f, -4f, 3f, 4f, 0xFF212121.toInt())
        r(c, -9f, -12f, 18f, 5f, 0xFF263238.toInt())
    }

    private fun larva(c: Canvas, e: Enemy, t: Float) {
        // Squirming grub - drawn facing its movement.
        if (e.facing < 0) c.scale(-1f, 1f)
        // Body width pulses ±8%; e.x offsets the phase so larvae squirm out of step.
        val w = 1f + sin(t * 12f + e.x) * 0.08f
        oval(c, -8f * w, -10f, 7f * w, 0f, 0xFF6A1B9A.toInt())
        oval(c, -6f, -9f, 5f, -4f, 0xFF9C27B0.toInt())
        for (i in 0..2) r(c, -5f + i * 4f, -1f, 1.5f, 2f, 0xFF4A148C.toInt())   // legs
        circle(c, 4f, -6f, 2f, 0xFFC6FF00.toInt())
        r(c, 6f, -4f, 3f, 1.2f, 0xFFF8BBD0.toInt())  // jaw
    }

    private fun nest(c: Canvas, e: Enemy, t: Float) {
        val ceiling = e.arg == 1
        // Ceiling nests hang upside down.
        if (ceiling) c.scale(1f, -1f)
        // After the vertical flip this shift moves the dome's top to the origin and its base to y
        // −24. The ceiling nest is upside down in the same band.
        if (ceiling) c.translate(0f, 24f)
        // Organic dome with tendrils.
        val w = sin(t * 4f) * 1.2f
        oval(c, -14f - w, -24f - w, 14f + w, 2f, 0xFF4A148C.toInt())
        oval(c, -11f, -21f, 11f, 0f, 0xFF7B1FA2.toInt())
        // Tendril bars alternate between two heights via i % 2.
        for (i in 0..4) r(c, -10f + i * 5f, -20f + (i % 2) * 3f, 1.5f, 14f, 0xFF311B92.toInt())
        // Between spawns the mouth peels open.
        val open = (e.t % 2.6f) > 2f
        // The mouth is open in the last 0.6 of each 2.6 cycle of e.t. At e.t 5.0 the remainder is
        // 2.4, so it is open.
        oval(c, -6f, -14f, 6f, if (open) -2f else -9f, 0xFF1A0010.toInt())
        if (open) circle(c, 0f, -8f, 2.5f, 0xFFC6FF00.toInt())
    }

    fun item(c: Canvas, w: Weapon, x: Float, y: Float, t: Float) {
        c.save()
        // The pickup is drawn 6 units above the given y.
        c.translate(x, y - 6f)
        // Wings.
        val flap = sin(t * 8f) * 1.5f
        // Both wing paths share this colour and flap by up to 1.5 at the tips.
        aa.color = 0xFFFFB300.toInt()
        path.reset(); path.moveTo(-3f, -1f); path.lineTo(-12f, -6f - flap); path.lineTo(-13f, -2f - flap)
        path.lineTo(-10f, 0f); path.lineTo(-12f, 2f - flap / 2); path.lineTo(-4f, 3f); path.close()
        c.drawPath(path, aa)
        path.reset(); path.moveTo(3f, -1f); path.lineTo(12f, -6f - flap); path.lineTo(13f, -2f - flap)
        path.lineTo(10f, 0f); path.lineTo(12f, 2f - flap / 2); path.lineTo(4f, 3f); path.close()
        c.drawPath(path, aa)
        // Capsule.
        circle(c, 0f, 0f, 6f, 0xFFB71C1C.toInt())
        circle(c, 0f, 0f, 4.8f, 0xFFE53935.toInt())
        text.color = 0xFFFFFFFF.toInt()
        text.textSize = 7.5f
        // The centred letter is drawn on the capsule with its baseline at 2.7, below centre.
        c.drawText(w.letter.toString(), 0f, 2.7f, text)
        c.restore()
    }

    fun bullet(c: Canvas, b: Bullet, t: Float) {
        when (b.kind) {
            BulletKind.RIFLE -> {
                // Most kinds are two concentric circles at the bullet's position in world
                // coordinates.
                circle(c, b.x, b.y, 2.2f, 0xFFFFF59D.toInt())
                circle(c, b.x, b.y, 1.2f, 0xFFFFFFFF.toInt())
            }
            BulletKind.MACHINE -> {
                circle(c, b.x, b.y, 2f, 0xFFFFAB40.toInt())
                circle(c, b.x, b.y, 1f, 0xFFFFFFFF.toInt())
            }
            BulletKind.SPREAD -> {
                circle(c, b.x, b.y, 3.6f, 0xFFD50000.toInt())
                circle(c, b.x, b.y, 2.4f, 0xFFFF5252.toInt())
                circle(c, b.x - 0.6f, b.y - 0.6f, 1f, 0xFFFFFFFF.toInt())
            }
            BulletKind.LASER -> {
                // The trail runs backward along the unit velocity from the head.
                val sp = hypot(b.vx, b.vy)
                val ux = b.vx / sp
                val uy = b.vy / sp
                // The trail grows 440 units per unit of b.t up to 34; at b.t 0.05 it is 22 long.
                val len = minOf(34f, b.t * 440f)
                aa.style = Paint.Style.STROKE
                aa.strokeCap = Paint.Cap.ROUND
                // A wide translucent stroke is drawn first, then a thin bright core over the same
                // line.
                aa.strokeWidth = 4.5f
                aa.color = 0xAA00B0FF.toInt()
                c.drawLine(b.x - ux * len, b.y - uy * len, b.x, b.y, aa)
                aa.strokeWidth = 2f
                aa.color = 0xFFE1F5FE.toInt()
                c.drawLine(b.x - ux * len, b.y - uy * len, b.x, b.y, aa)
                aa.style = Paint.Style.FILL
            }
            BulletKind.FIRE -> {
                // Outer radius flickers between 4.2 and 5.8; b.x shifts the phase per shot.
                val flicker = sin(t * 40f + b.x) * 0.8f
                circle(c, b.x, b.y, flicker + 5f, 0xCCFF3D00.toInt())
                circle(c, b.x, b.y, 3.4f, 0xFFFF9100.toInt())
                circle(c, b.x, b.y, 1.8f, 0xFFFFF59D.toInt())
            }
            BulletKind.ENEMY -> {
                circle(c, b.x, b.y, 2.6f, 0xFFFF1744.toInt())
                circle(c, b.x, b.y, 1.6f, 0xFFFFEBEE.toInt())
            }
            BulletKind.SHELL -> {
                circle(c, b.x, b.y, 4f, 0xFF212121.toInt())
                circle(c, b.x - 1f, b.y - 1f, 1.5f, 0xFF757575.toInt())
            }
            BulletKind.GRENADE -> {
                circle(c, b.x, b.y, 3.2f, 0xFF33691E.toInt())
                r(c, b.x - 1f, b.y - 4.5f, 2f, 1.5f, 0xFF9E9E9E.toInt())
            }
            BulletKind.BOMB -> {
                oval(c, b.x - 3f, b.y - 5f, b.x + 3f, b.y + 4f, 0xFF263238.toInt())
                r(c, b.x - 3f, b.y - 7f, 6f, 2f, 0xFF607D8B.toInt())
                circle(c, b.x, b.y + 2f, 1f, 0xFFFF1744.toInt())
            }
            BulletKind.DISC -> {
                c.save()
                c.translate(b.x, b.y)
                // The blade spins at 1500° per unit of b.t.
                c.rotate(b.t * 1500f)
                circle(c, 0f, 0f, 7f, 0xFF9E9E9E.toInt())
                for (i in 0..5) {
                    // Rotations add up inside the save, so the six teeth land 60° apart.
                    c.rotate(60f)
                    r(c, 5f, -1.5f, 4f, 3f, 0xFFE0E0E0.toInt())
                }
                circle(c, 0f, 0f, 2.5f, 0xFFD50000.toInt())
                c.restore()
            }
        }
    }

    fun effect(c: Canvas, f: Fx) {
        // Progress from 0 at spawn to 1 at the end of the effect's life.
        val k = f.t / f.life
        when (f.kind) {
            FxKind.EXPLOSION, FxKind.BIG_EXPLOSION -> {
                val big = if (f.kind == FxKind.BIG_EXPLOSION) 1.7f else 1f
                // The radius grows from 6 to 20 times size, and 1.7 times that for big blasts;
                // alpha fades from 255 to 0. At k 0.5 and size 1, a normal blast has r 13 and
                // alpha 127.
                val r = (6f + k * 14f) * f.size * big
                val a = ((1f - k) * 255f).toInt().coerceIn(0, 255)
                circle(c, f.x, f.y, r, (a shl 24) or 0xD84315)
                circle(c, f.x, f.y, r * 0.75f, (a shl 24) or 0xFF9100)
                circle(c, f.x, f.y, r * 0.45f * (1f - k), (a shl 24) or 0xFFF59D)
                // A solid white centre flash shows in the first 35% of the effect.
                if (k < 0.35f) circle(c, f.x, f.y, r * 0.30f, 0xFFFFFFFF.toInt())
                if (f.kind == FxKind.BIG_EXPLOSION) {
                    for (i in 0..3) {
                        // Four side puffs, 1.57 rad apart, starting at an angle taken from f.x, so
                        // blasts at different x turn differently.
                        val ang = i * 1.57f + f.x
                        circle(c, f.x + cos(ang) * r * 0.8f, f.y + sin(ang) * r * 0.8f,
                            r * 0.35f * (1f - k), (a shl 24) or 0xFFAB00)
                    }
                }
            }
            FxKind.SPARK -> {
                // The cross arms shrink from 3 to 0 in half-length.
                val s = (1f - k) * 3f
                r(c, f.x - s, f.y - 0.5f, s * 2f, 1f, 0xFFFFFFFF.toInt())
                r(c, f.x - 0.5f, f.y - s, 1f, s * 2f, 0xFFFFFFFF.toInt())
            }
            FxKind.SPLASH -> {
                val a = ((1f - k) * 220f).toInt()
                for (i in -2..2) {
                    // Five droplets spread outward as k grows and follow a sin(πk) arc that peaks
                    // at k 0.5. The centre drop rises 10, the outer ones 6.
                    val px = f.x + i * 4f * (0.5f + k)
                    val py = f.y - sin(PI.toFloat() * k) * (10f - abs(i) * 2f)
                    circle(c, px, py, 1.6f, (a shl 24) or 0xE3F2FD)
                }
            }
            FxKind.SMOKE -> {
                val a = ((1f - k) * 140f).toInt()
                // The puff grows from radius 4 to 12 while fading from alpha 140.
                circle(c, f.x, f.y, 4f + k * 8f, (a shl 24) or 0x9E9E9E)
            }
            FxKind.DEBRIS -> r(c, f.x - 1.5f, f.y - 1.5f, 3f, 3f, 0xFF5D4037.toInt())
        }
    }

    fun drawBoss(c: Canvas, g: Game, b: Boss) {
        // Dispatch by boss kind; each drawing method reads its own parts and core.
        when (b.kind) {
            BossKind.WALL -> wallBoss(c, g, b)
            BossKind.CORE -> coreBoss(c, g, b)
            BossKind.HELICOPTER -> helicopter(c, g, b)
            BossKind.TANK -> tank(c, g, b)
            BossKind.GIANT -> giant(c, g, b)
            BossKind.COLOSSUS -> colossus(c, g, b)
        }
        // Boss hit flash overlay.
        for (part in b.parts) if (part.alive && part.flash > 0) {
            // The flash rect is centred on each living part's position with its w and h.
            r(c, part.x - part.w / 2, part.y - part.h / 2, part.w, part.h, 0x99FFFFFF.toInt())
        }
    }

    /** Red gear-shaped badge with an S-like mark, used on several bosses. */
    private fun emblem(c: Canvas, x: Float, y: Float, s: Float) {
        val red = 0xFF8E0000.toInt()
        // Eight tooth circles at 45° steps on the rim of the disc make the gear edge.
        circle(c, x, y, 9f * s, red)
        for (i in 0..7) {
            val a = i * PI.toFloat() / 4f
            circle(c, x + cos(a) * 9f * s, y + sin(a) * 9f * s, 2.4f * s, red)
        }
        circle(c, x, y, 6.5f * s, 0xFF111111.toInt())
        // "S" drawn as one stroked curve.
        aa.style = Paint.Style.STROKE
        aa.strokeWidth = 1.5f * s
        aa.color = 0xFFFF1744.toInt()
        path.reset()
        path.moveTo(x - 4f * s, y + 3f * s)
        // A stroked curve plus a short tail; every coordinate scales with s.
        path.cubicTo(x - 4f * s, y - 2f * s, x + 2f * s, y + 4f * s, x + 2f * s, y - 2f * s)
        path.lineTo(x + 4f * s, y - 4f * s)
        c.drawPath(path, aa)
        aa.style = Paint.Style.FILL
    }

    /** Armoured wall boss: brick wall with gun ports and a core housing. */
    private fun wallBoss(c: Canvas, g: Game, b: Boss) {
        val x = b.x
        val floor = g.floorY
        // The top of the wall is fixed at world y 32, whatever the floor height.
        val wtop = 32f
        // The wall goes dark a while into the dying animation.
        val powered = !b.dying || b.dyingTime <= 1.2f
        // Dark tones replace the lit ones once the dying boss passes 1.2 time units.
        r(c, x, wtop - 6f, 112f, floor - wtop + 6f, if (powered) 0xFF37474F.toInt() else 0xFF263238.toInt())
        for (j in 0..9) {
            val y = wtop + j * 16f
            for (i in 0..6) {
                // Odd rows shift half a brick, 8 units.
                val bx = x + i * 16f + if (j % 2 == 0) 0f else 8f
                // Bricks that would cross the 112-unit wall edge are skipped, so even rows hold 7
                // bricks and odd rows 6.
                if (bx + 16f > x + 112f) continue
                r(c, bx + 1f, y + 1f, 14f, 14f, if (powered) 0xFF546E7A.toInt() else 0xFF37474F.toInt())
                r(c, bx + 1f, y + 1f, 14f, 1.2f, 0xFF78909C.toInt())
            }
        }
        // Battlements along the top.
        for (i in 0..3) r(c, x + i * 28f, 20f, 16f, 8f, 0xFF455A64.toInt())
        // Fourteen alternating squares form a hazard strip at world y 112.
        for (k in 0..13) r(c, x + k * 8f, 112f, 4f, 4f, if (k % 2 == 0) 0xFFFFD600.toInt() else 0xFF212121.toInt())
        if (powered) emblem(c, x + 56f, 73.6f, 1.6f)
        for (part in b.parts) {
            // The core is drawn separately below; this loop handles only the gun ports.
            if (part.core) continue
            r(c, part.x - 2f, part.y - 7f, 12f, 14f, 0xFF263238.toInt())
            if (part.alive) {
                c.save()
                c.translate(part.x, part.y)
                // Gun barrels turn with each part's angle, converted to degrees.
                c.rotate((part.angle * 180f / PI).toFloat())
                r(c, 0f, -2.5f, 12f, 5f, 0xFF212121.toInt())
                r(c, 0f, -2.5f, 12f, 1.4f, 0xFF757575.toInt())
                c.restore()
            } else {
                circle(c, part.x, part.y, 4f, 0xFF111111.toInt())
            }
        }
        // Core housing down to the floor.
        val core = b.core
        // Height floor − core.y + 20 takes the housing from 20 above the core exactly to the
        // floor.
        r(c, core.x - 16f, core.y - 20f, 32f, floor - core.y - 20f + 40f, 0xFF263238.toInt())
        r(c, core.x - 14f, core.y - 18f, 28f, 36f, 0xFF102027.toInt())
        if (core.alive) {
            val pulse = sin(g.time * 6f) * 1.5f
            circle(c, core.x, core.y, 11f + pulse, 0xFF8E0000.toInt())
            circle(c, core.x, core.y, 9f, 0xFFD50000.toInt())
            circle(c, core.x, core.y, 5.5f, 0xFFFF5252.toInt())
            circle(c, core.x - 2.5f, core.y - 3f, 2.2f, 0xFFFFCDD2.toInt())
            // The vent slats are drawn only while the core is alive.
            for (i in 0..3) r(c, core.x - 14f, core.y - 15f + i * 9f, 4f, 2f, 0xFF455A64.toInt())
        } else {
            circle(c, core.x, core.y, 9f, 0xFF000000.toInt())
        }
    }

    /** Core boss: armoured column with an eye that opens when vulnerable, and side guns. */
    private fun coreBoss(c: Canvas, g: Game, b: Boss) {
        val x = b.x
        val floor = g.floorY
        val darkSteel = 0xFF263238.toInt()
        val dark = 0xFF101418.toInt()
        // A column 52 wide from world y 32 to the floor, with seams every 16.
        r(c, x - 4f, 32f, 52f, floor - 32f, darkSteel)
        for (i in 0..9) r(c, x - 2f, 34f + i * 16f, 48f, 1.5f, 0xFF37474F.toInt())
        val core = b.core
        r(c, core.x - 18f, core.y - 26f, 40f, 52f, 0xFF37474F.toInt())
        r(c, core.x - 16f, core.y - 24f, 36f, 48f, dark)
        if (core.alive) {
            val open = core.vulnerable
            val glow = sin(g.time * 8f)
            circle(c, core.x, core.y, 13f, 0xFF4A0000.toInt())
            circle(c, core.x, core.y, 11f + glow, 0xFFD50000.toInt())
            circle(c, core.x, core.y, 6f, 0xFFFFEB3B.toInt())
            circle(c, core.x + 1f, core.y, 3f, 0xFF111111.toInt())
            // Each lid grows from its edge of the 48-tall window. Closed at 18, they leave a
            // 12-unit slit around the eye; open at 4, they leave 40.
            val lid = if (open) 4f else 18f
            r(c, core.x - 16f, core.y - 24f, 36f, lid, 0xFF607D8B.toInt())
            r(c, core.x - 16f, core.y + 24f - lid, 36f, lid, 0xFF607D8B.toInt())
            // A light edge line marks where the upper lid ends.
            r(c, core.x - 16f, core.y - 24f + lid - 1.5f, 36f, 1.5f, 0xFF90A4AE.toInt())
        } else {
            circle(c, core.x, core.y, 10f, 0xFF000000.toInt())
        }
        for (part in b.parts) {
            if (part.core) continue
            r(c, part.x - 9f, part.y - 8f, 18f, 16f, 0xFF455A64.toInt())
            r(c, part.x - 9f, part.y - 8f, 18f, 1.5f, 0xFF90A4AE.toInt())
            if (part.alive) {
                circle(c, part.x, part.y, 5f, 0xFF263238.toInt())
                c.save()
                c.translate(part.x, part.y)
                c.rotate((part.angle * 180f / PI).toFloat())
                r(c, 0f, -2f, 11f, 4f, 0xFF111111.toInt())
                c.restore()
                // Gun lights blink 4 times per time unit, all in step.
                circle(c, part.x, part.y, 1.8f, if ((g.time * 4f).toInt() % 2 == 0) 0xFFFF1744.toInt() else 0xFF8E0000.toInt())
            } else {
                circle(c, part.x, part.y, 4f, 0xFF000000.toInt())
            }
        }
        emblem(c, x + 24f, 54.4f, 1f)
    }

    private fun helicopter(c: Canvas, g: Game, b: Boss) {
        // b.y is the centre of the airframe; everything below is an offset.
        c.save()
        c.translate(b.x, b.y)
        // While dying, the whole airframe turns 25° per time unit about its centre.
        if (b.dying) c.rotate(b.dyingTime * 25f)
        // Tail boom.
        val hull = 0xFF37474F.toInt()
        r(c, 20f, -6f, 44f, 6f, hull)
        r(c, 20f, -6f, 44f, 1.5f, 0xFF607D8B.toInt())
        r(c, 58f, -16f, 6f, 12f, hull)
        // Tail rotor.
        val t = g.time
        // Cycles between 0 and 2 fast, widening and shifting the tail-rotor blur.
        val flick = (t * 40f % 2f)
        r(c, 61f - flick * 4f, -20f, 1.5f + flick * 4f, 20f, 0x99B0BEC5.toInt())
        // Fuselage.
        oval(c, -42f, -15f, 28f, 13f, hull)
        oval(c, -40f, -13f, 24f, 2f, 0xFF455A64.toInt())
        // Cockpit glass with a glint.
        oval(c, -42f, -11f, -18f, 6f, 0xFF4FC3F7.toInt())
        oval(c, -38f, -9f, -28f, -3f, 0xFFE1F5FE.toInt())
        r(c, -30f, 16f, 46f, 2f, 0xFF212121.toInt())       // skids
        r(c, -22f, 12f, 2f, 5f, 0xFF212121.toInt())
        r(c, 6f, 12f, 2f, 5f, 0xFF212121.toInt())
        // Gun pod under the fuselage.
        r(c, -14f, 6f, 22f, 6f, 0xFF263238.toInt())
        // Red lights on the pod.
        for (i in 0..3) circle(c, -11f + i * 5f, 9f, 1.6f, 0xFFFF1744.toInt())
        // A small emblem on the fuselage.
        emblem(c, 4f, -3f, 0.55f)
        // Rotor mast.
        r(c, -3f, -19f, 6f, 5f, 0xFF212121.toInt())
        // Rotor disc (spinning via a flicker blob + a faint blur).
        val rx = sin(t * 50f) * 18f + 50f
        // Half-width swings between 32 and 68 at sin(50t); a fainter half-length blur is drawn on
        // top.
        r(c, -rx, -21f, rx * 2f, 2f, 0xCC9E9E9E.toInt())
        r(c, -rx * 0.5f, -21.5f, rx, 3f, 0x66FFFFFF.toInt())
        c.restore()
    }

    /** Tank boss: tracked hull on the floor with a turret dome (parts[0]). */
    private fun tank(c: Canvas, g: Game, b: Boss) {
        val x = b.x
        // The hull and tracks are placed relative to the floor, while the turret uses its own part
        // position.
        val floor = g.floorY       // hull bottom rests here
        // Tracks / wheels at the bottom.
        r(c, x - 50f, floor - 12f, 100f, 12f, 0xFF212121.toInt())
        for (i in 0..6) {
            // Seven wheels, 14.5 apart.
            val wx = x - 44f + i * 14.5f
            circle(c, wx, floor - 6f, 5f, 0xFF424242.toInt())
            // Spinning bolt on each wheel.
            val ang = g.time * 6f + i
            // Each bolt circles its wheel at radius 3; adding i staggers the wheels.
            r(c, wx + cos(ang) * 3f - 1f, floor - 6f + sin(ang) * 3f - 1f, 2f, 2f, 0xFF9E9E9E.toInt())
        }
        // Hull: wide, sloped front.
        path.reset()
        // The outline of the hull is traced with sloped ends, wider at the track line than at the
        // deck.
        path.moveTo(x - 54f, floor - 12f)
        path.lineTo(x - 46f, floor - 32f)
        path.lineTo(x + 48f, floor - 32f)
        path.lineTo(x + 54f, floor - 12f)
        path.close()
        aa.color = 0xFFCFD8DC.toInt()
        c.drawPath(path, aa)
        r(c, x - 30f, floor - 30f, 14f, 6f, 0xFF90A4AE.toInt())   // hatch/vents
        r(c, x + 8f, floor - 26f, 20f, 7f, 0xFF90A4AE.toInt())
        r(c, x - 46f, floor - 32f, 94f, 2f, 0xFFFFFFFF.toInt())   // hull stripe
        emblem(c, x + 30f, floor - 21f, 0.6f)
        // Turret with its barrel.
        val turret = b.parts[0]
        // The barrel extends to the left of the turret, whatever the player's side.
        r(c, turret.x - 66f, turret.y - 3f, 52f, 6f, 0xFF455A64.toInt())     // barrel
        r(c, turret.x - 70f, turret.y - 4f, 6f, 8f, 0xFF263238.toInt())
        // Only parts[0] is read as the turret, so the boss needs at least one part.
        if (turret.alive) {
            oval(c, turret.x - 20f, turret.y - 12f, turret.x + 20f, turret.y + 11f, 0xFFB0BEC5.toInt())  // armour dome
            oval(c, turret.x - 16f, turret.y - 10f, turret.x + 14f, turret.y + 2f, 0xFFECEFF1.toInt())
            val blink = (g.time * 4f).toInt() % 2 == 0
            circle(c, turret.x - 6f, turret.y - 2f, 3f, if (blink) 0xFFFF1744.toInt() else 0xFF8E0000.toInt())
        } else {
            oval(c, turret.x - 18f, turret.y - 6f, turret.x + 18f, turret.y + 11f, 0xFF212121.toInt())   // wrecked turret
        }
        // Commander's step.
        r(c, x - 64f, floor - 24f, 14f, 3f, 0xFF212121.toInt())
    }

    /**
     * Giant boss: armoured walker that faces the player and raises one arm
     * while throwing.
     */
    private fun giant(c: Canvas, g: Game, b: Boss) {
        val steel = 0xFF546E7A.toInt()
        val darkSteel = 0xFF263238.toInt()
        c.save()
        c.translate(b.x, b.y)
        // The art faces left; it is mirrored when the player is to the right.
        if (g.player.x > b.x) c.scale(-1f, 1f)
        // Legs, stepping while walking.
        val step = if (b.onGround && b.vx != 0f) sin(g.time * 8f) * 4f else 0f
        // While walking on the ground, the legs swing 4 units in opposite directions with sin(8t).
        r(c, -12f + step, -24f, 9f, 22f, darkSteel)   // back leg
        r(c, 3f - step, -24f, 9f, 22f, darkSteel)     // front leg
        r(c, -14f + step, -4f, 13f, 4f, 0xFF111111.toInt())
        r(c, 1f - step, -4f, 13f, 4f, 0xFF111111.toInt())
        // Torso and armour.
        r(c, -16f, -52f, 32f, 30f, steel)
        r(c, -16f, -52f, 32f, 3f, 0xFF90A4AE.toInt())
        r(c, -10f, -44f, 20f, 14f, darkSteel)
        emblem(c, 0f, -37f, 0.6f)
        // Shoulders and arms.
        oval(c, -24f, -56f, -8f, -44f, 0xFF78909C.toInt())
        oval(c, 8f, -56f, 24f, -44f, 0xFF78909C.toInt())
        // While attack is under 0.25, the rear arm is raised from y −46 to −62.
        val throwing = b.attack < 0.25f
        r(c, -26f, if (throwing) -62f else -46f, 7f, 18f, steel)
        r(c, 19f, -46f, 7f, 18f, steel)
        // Head with visor.
        r(c, -7f, -64f, 14f, 12f, darkSteel)
        r(c, -6f, -60f, 12f, 3f, 0xFFFF1744.toInt())
        r(c, -2f, -67f, 4f, 4f, 0xFFC62828.toInt())
        c.restore()
    }

    /**
     * Colossus boss: sloped body with armour rings and glowing veins, two arm
     * parts reaching from the shoulders, and the head as the core.
     */
    private fun colossus(c: Canvas, g: Game, b: Boss) {
        val x = b.x
        val floor = g.floorY
        // The body's top is 176 above the floor.
        val top = floor - 176f
        val head = b.core
        // Glow runs from 0 to 1 and drives the vein alpha, 96 to 192, and the head ring size.
        val glow = sin(g.time * 3f) * .5f + .5f
        val armor = 0xFF4A2C6E.toInt()
        val armorLine = 0xFF7E57C2.toInt()
        val shaft = 0xFF5E35B1.toInt()
        path.reset()
        path.moveTo(x - 60f, floor)
        path.lineTo(x - 44f, floor - 130f)
        path.lineTo(x - 10f, top)
        path.lineTo(x + 64f, top)
        path.lineTo(x + 64f, floor)
        path.close()
        aa.color = 0xFF2E1A47.toInt()
        c.drawPath(path, aa)
        // Armour rings.
        for (i in 0..7) {
            // Eight rings, 19 apart going up, each shifted 3 units right, following the sloped
            // side.
            val y = floor - 20f - i * 19f
            r(c, x - 50f + i * 3f, y, 114f, 5f, armor)
            r(c, x - 50f + i * 3f, y, 114f, 1.5f, armorLine)
        }
        // Pulsing veins.
        for (i in 0..4) r(c, x - 20f + i * 12f, floor - 160f, 2f, 150f, (((96f * glow).toInt() + 96) shl 24) or 0x76FF03)
        // Arms reach from the shoulders to their parts.
        val anchors = listOf(x - 44f to floor - 92f, x - 34f to floor - 50f)
        // There are only two anchors, so at most two non-core parts can be drawn; a third would
        // index past the list.
        b.parts.filterNot { it.core }.forEachIndexed { i, p ->
            val (ax, ay) = anchors[i]
            circle(c, ax, ay, 10f, armor)
            for (k in 1..4) {
                val t = k / 5f
                // Four joints at 1/5 to 4/5 of the way from anchor to part, shrinking from radius
                // 5.6 to 4.4.
                circle(c, ax + (p.x - ax) * t, ay + (p.y - ay) * t, 6f - k * .4f, shaft)
                circle(c, ax + (p.x - ax) * t, ay + (p.y - ay) * t, 3f, 0xFF311B92.toInt())
            }
            if (p.alive) {
                c.save()
                c.translate(p.x, p.y)
                c.rotate((p.angle * 180f / PI).toFloat())
                circle(c, 0f, 0f, 12f, 0xFF311B92.toInt())
                for (m in -1..1) {
                    c.save()
                    // Three claws at −35°, 0° and 35° wiggle together by ±10°.
                    c.rotate(m * 35f + sin(g.time * 6f) * 10f)
                    r(c, 8f, -2f, 10f, 4f, 0xFFB39DDB.toInt())
                    r(c, 16f, -1.5f, 4f, 3f, 0xFFEDE7F6.toInt())
                    c.restore()
                }
                circle(c, 0f, 0f, 5f, 0xFFC6FF00.toInt())
                c.restore()
            } else circle(c, p.x, p.y, 7f, 0xFF1A0E2E.toInt())
        }
        // Head (the core).
        oval(c, head.x - 26f, head.y - 26f, head.x + 30f, head.y + 26f, armor)
        oval(c, head.x - 22f, head.y - 22f, head.x + 26f, head.y + 18f, 0xFF311B92.toInt())
        if (head.alive) {
            circle(c, head.x, head.y, 14f, 0xFF1B5E20.toInt())
            circle(c, head.x, head.y, 11f + glow * 2f, 0xFF64DD17.toInt())
            circle(c, head.x, head.y, 6f, 0xFFF4FF81.toInt())
            r(c, head.x - 1.5f, head.y - 6f, 3f, 12f, 0xFF111111.toInt())
        } else circle(c, head.x, head.y, 12f, 0xFF000000.toInt())
        // The jaw drops 6 for the last 0.4 of each 3.2 cycle of attack.
        val mouth = (b.attack % 3.2f) > 2.8f
        r(c, head.x - 18f, head.y + 16f + if (mouth) 6f else 0f, 30f, 6f, armor)
        for (i in 0..4) r(c, head.x - 16f + i * 6f, head.y + 14f + if (mouth) 6f else 0f, 3f, 4f, 0xFFEDE7F6.toInt())
    }

    companion object {
        const val SURFACE = 10f
    }
}
