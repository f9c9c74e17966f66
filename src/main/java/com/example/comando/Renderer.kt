/*
 * Draws one frame in two passes over the game state. The first pass paints the backdrop: the intro
 * and ending screens fill the canvas themselves, and every other state draws the scaled,
 * camera-shifted world, with the pixel-space HUD on top everywhere except the title. The second
 * pass lays state overlays over that: a dimming shade, headings, a menu, or the touch controls
 * during play, and finally a white flash. The Paint and Path objects are reused on every call, so
 * each step sets the colour, size, width or alignment it needs before drawing.
 */
package com.example.comando

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sin

/**
 * Draws a frame of the game: the world through [Sprites] (a fixed view height
 * of [VIEW_H] units scaled to the canvas), the HUD, each state's screen and
 * menus, and the touch controls. Plain shapes and text, no bitmaps.
 */
class Renderer {
    private val sprites = Sprites()
    private val paint = Paint()
    /**
     * Centered by default because label and menu place text by its middle; hud and intro switch to
     * LEFT and must set CENTER back before returning.
     */
    private val text = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val stroke = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    /**
     * Reused for the map outline and reset at the start of every intro frame.
     */
    private val path = Path()

    fun render(c: Canvas, g: Game, input: Input, controls: Controls) {
        val w = c.width.toFloat()
        val h = c.height.toFloat()
        when (g.state) {
            State.INTRO -> intro(c, g, w, h)
            State.ENDING -> ending(c, g, w, h)
            else -> {
                world(c, g, h)
                // The title screen draws the bare world under its shade, with no HUD.
                if (g.state != State.TITLE) hud(c, g, w, h)
            }
        }
        when (g.state) {
            State.TITLE -> {
                shade(c, w, h, 0x99000000.toInt())
                label(c, "COMANDO CÓNDOR", w / 2, h * 0.24f, h * 0.12f, 0xFFFFC107.toInt())
                label(c, "Ocho misiones en Colombia", w / 2, h * 0.35f, h * 0.045f, 0xFFB0BEC5.toInt())
                menu(c, g, g.titleOptions(), w, h)
                label(c, "RÉCORD ${g.hiScore}", w / 2, h * 0.94f, h * 0.045f, 0xFFFFFFFF.toInt())
            }
            State.PAUSED -> {
                shade(c, w, h, 0x88000000.toInt())
                label(c, "PAUSA", w / 2, h * 0.36f, h * 0.1f, 0xFFFFFFFF.toInt())
                menu(c, g, g.pauseOptions(), w, h)
            }
            State.CLEAR -> label(c, "¡MISIÓN CUMPLIDA!", w / 2, h * 0.4f, h * 0.09f, 0xFFFFD54F.toInt())
            State.GAME_OVER -> {
                shade(c, w, h, 0xAA000000.toInt())
                label(c, "GAME OVER", w / 2, h * 0.36f, h * 0.1f, 0xFFFF5252.toInt())
                menu(c, g, g.gameOverOptions(), w, h)
            }
            State.UPSELL -> {
                shade(c, w, h, 0xCC000000.toInt())
                label(c, "¡NIVEL 1 SUPERADO!", w / 2, h * 0.22f, h * 0.08f, 0xFFFFC107.toInt())
                label(c, "Los niveles 2 a 8 son de la versión completa.", w / 2, h * 0.34f, h * 0.045f, 0xFFFFFFFF.toInt())
                label(c, "La Legión Sombra te espera en toda Colombia.", w / 2, h * 0.42f, h * 0.045f, 0xFFB0BEC5.toInt())
                menu(c, g, g.upsellOptions(), w, h)
            }
            // Touch buttons are hidden whenever a gamepad is active, and in every state other than
            // PLAYING.
            State.PLAYING -> if (!input.gamepadActive) controls(c, controls)
            else -> {}
        }
        // The flash strength becomes the alpha byte over white: flash 0.5 gives 100 (0x64), so
        // 0x64FFFFFF, and any flash of 1 or more caps at 200 (0xC8FFFFFF).
        if (g.flash > 0f) shade(c, w, h, ((g.flash.coerceAtMost(1f) * 200f).toInt() shl 24) or 0xFFFFFF)
    }

    // ---- World --------------------------------------------------------

    private fun world(c: Canvas, g: Game, h: Float) {
        val theme = g.level.def.theme
        c.drawColor(sky(theme))
        // One world unit becomes h / VIEW_H pixels, so exactly VIEW_H units fill the canvas height
        // whatever the screen size.
        val s = h / VIEW_H
        // The shake offset swings quickly with time and grows with g.shake; the vertical part uses
        // 60% of it.
        val jolt = if (g.shake > 0f) sin(g.time * 97f) * g.shake * 0.5f else 0f
        // save/restore limits the scale and camera shift to the world, so the HUD and overlays
        // drawn afterwards use plain pixels.
        c.save()
        c.scale(s, s)
        c.translate(-g.camX + jolt, -g.camY + jolt * 0.6f)
        // Drawing order sets the layering: tiles at the back, then items, enemies, boss, player,
        // bullets, and effects in front.
        tiles(c, g, theme)
        for (it in g.items) sprites.item(c, it.weapon, it.x, it.y, it.t)
        for (e in g.enemies) if (e.alive) sprites.drawEnemy(c, g, e)
        g.boss?.let { sprites.drawBoss(c, g, it) }
        sprites.drawPlayer(c, g)
        for (b in g.bullets) if (b.alive) sprites.bullet(c, b, g.time)
        for (f in g.fx) sprites.effect(c, f)
        c.restore()
    }

    private fun tiles(c: Canvas, g: Game, theme: Theme) {
        val lvl = g.level
        val (ground, top) = earth(theme)
        // One extra column on the left covers a tile only partly on screen: with camX = 2.5·T,
        // floor gives column 2, minus 1 gives 1.
        val c0 = floor(g.camX / T).toInt() - 1
        val c1 = ceil((g.camX + g.viewW) / T).toInt()
        val r0 = floor(g.camY / T).toInt()
        val r1 = ceil((g.camY + VIEW_H) / T).toInt()
        for (r in r0..r1) for (col in c0..c1) {
            val x = col * T
            val y = r * T
            // The tile above decides whether the current one shows an exposed top edge or water
            // surface.
            val above = lvl.tile(col, r - 1)
            // Tile values not listed here draw nothing and let the sky show through.
            when (lvl.tile(col, r)) {
                Tile.SOLID -> {
                    sprites.r(c, x, y, T, T, ground)
                    // The 4-unit top strip appears only where the ground is exposed, so stacked
                    // solid tiles form one block.
                    if (above != Tile.SOLID) sprites.r(c, x, y, T, 4f, top)
                }
                Tile.PLATFORM -> {
                    sprites.r(c, x, y, T, 5f, top)
                    sprites.r(c, x, y + 5f, T, 2f, ground)
                }
                Tile.WATER -> {
                    // Only the top water tile bobs: 4 + sin ranges from 3 to 5 units down, and
                    // adding col shifts the phase so the surface ripples across columns.
                    val surface = if (above != Tile.WATER) 4f + sin(g.time * 3f + col) else 0f
                    sprites.r(c, x, y + surface, T, T - surface, 0xCC1565C0.toInt())
                    if (above != Tile.WATER) sprites.r(c, x, y + surface, T, 1.5f, 0xFF90CAF9.toInt())
                }
                Tile.BRIDGE -> {
                    sprites.r(c, x, y, T, 4f, 0xFF8D6E63.toInt())
                    sprites.r(c, x + 1f, y + 4f, 2f, 4f, 0xFF5D4037.toInt())
                    sprites.r(c, x + 13f, y + 4f, 2f, 4f, 0xFF5D4037.toInt())
                }
                Tile.ACID -> {
                    sprites.r(c, x, y + 3f, T, T - 3f, 0xFF64DD17.toInt())
                    // The acid highlight line moves up and down by 1.5 units, also phase-shifted
                    // by column.
                    sprites.r(c, x, y + 3f + sin(g.time * 4f + col) * 1.5f, T, 2f, 0xFFCCFF90.toInt())
                }
            }
        }
    }

    /**
     * Written as a `when` expression with no else branch, so a new Theme constant will not compile
     * until it is added here and in earth.
     */
    private fun sky(theme: Theme): Int = when (theme) {
        Theme.JUNGLE -> 0xFF1B3A2A.toInt()
        Theme.BASE -> 0xFF263238.toInt()
        Theme.WATERFALL -> 0xFF4F7A8C.toInt()
        Theme.CANYON -> 0xFFE0A46A.toInt()
        Theme.SNOW -> 0xFFB3C7D6.toInt()
        Theme.ENERGY -> 0xFF1A237E.toInt()
        Theme.HANGAR -> 0xFF8D4B2A.toInt()
        Theme.LAB -> 0xFF1A1026.toInt()
    }

    /** Ground fill and its top edge (also the ledges) per theme. */
    private fun earth(theme: Theme): Pair<Int, Int> = when (theme) {
        Theme.JUNGLE -> 0xFF4E342E.toInt() to 0xFF43A047.toInt()
        Theme.BASE -> 0xFF455A64.toInt() to 0xFF90A4AE.toInt()
        Theme.WATERFALL -> 0xFF5D4037.toInt() to 0xFF7CB342.toInt()
        Theme.CANYON -> 0xFF8D4E2A.toInt() to 0xFFC98B4F.toInt()
        Theme.SNOW -> 0xFF607D8B.toInt() to 0xFFFFFFFF.toInt()
        Theme.ENERGY -> 0xFF37474F.toInt() to 0xFFFFB300.toInt()
        Theme.HANGAR -> 0xFF4E342E.toInt() to 0xFFBF360C.toInt()
        Theme.LAB -> 0xFF311B92.toInt() to 0xFF76FF03.toInt()
    }

    // ---- HUD ----------------------------------------------------------

    private fun hud(c: Canvas, g: Game, w: Float, h: Float) {
        // Every HUD position and size is a multiple of this unit, 4.5% of the canvas height.
        val size = h * 0.045f
        text.textAlign = Paint.Align.LEFT
        label(c, "1P ${g.score}", w * 0.02f, size * 1.3f, size, 0xFFFFFFFF.toInt())
        // At most 9 life icons are drawn, each a blue body with a yellow band, spaced 0.9 units
        // apart.
        for (i in 0 until g.lives.coerceAtMost(9)) {
            val x = w * 0.02f + i * size * 0.9f
            sprites.r(c, x, size * 1.8f, size * 0.5f, size * 0.8f, 0xFF1E88E5.toInt())
            sprites.r(c, x, size * 2.6f, size * 0.5f, size * 0.2f, 0xFFFFD54F.toInt())
        }
        label(c, "ARMA ${g.player.weapon.letter}${if (g.player.rapid) "+" else ""}",
            w * 0.02f, size * 4.2f, size * 0.8f, 0xFFFFD54F.toInt())
        text.textAlign = Paint.Align.CENTER
        label(c, "RÉCORD ${g.hiScore}", w / 2, size * 1.3f, size, 0xFFFFC107.toInt())
        val b = g.boss
        // The maxHp > 0 check keeps the division below from dividing by zero; with hp 30 of 120
        // the red bar fills a quarter of bw.
        if (b != null && !b.dying && b.maxHp > 0) {
            val bw = w * 0.3f
            val x = w * 0.68f
            sprites.r(c, x, size * 0.5f, bw, size * 0.7f, 0xFF3E2723.toInt())
            sprites.r(c, x, size * 0.5f, bw * b.hp / b.maxHp, size * 0.7f, 0xFFE53935.toInt())
        }
    }

    // ---- Screens ------------------------------------------------------

    private fun intro(c: Canvas, g: Game, w: Float, h: Float) {
        c.drawColor(0xFF0B0F13.toInt())
        val def = g.level.def
        text.textAlign = Paint.Align.LEFT
        val x = w * 0.06f
        label(c, "NIVEL ${g.levelIndex + 1}", x, h * 0.18f, h * 0.06f, 0xFFFFC107.toInt())
        label(c, def.name, x, h * 0.30f, h * 0.07f, 0xFFFFFFFF.toInt())
        label(c, def.place, x, h * 0.39f, h * 0.045f, 0xFF80CBC4.toInt())
        // Set before the wrap loop because measureText uses the current text size, which must
        // match what label later draws with.
        text.textSize = h * 0.04f
        var y = h * 0.52f
        var line = ""
        // Greedy word wrap at half the canvas width: a word that would push the line past the
        // limit starts a new line. A single overlong word still gets a line of its own, because a
        // line is only flushed when it is non-empty.
        for (word in def.description.split(' ')) {
            val next = if (line.isEmpty()) word else "$line $word"
            if (text.measureText(next) > w * 0.5f && line.isNotEmpty()) {
                label(c, line, x, y, h * 0.04f, 0xFFB0BEC5.toInt()); y += h * 0.06f; line = word
            } else line = next
        }
        // Flushes the last partial line left over when the loop ends.
        label(c, line, x, y, h * 0.04f, 0xFFB0BEC5.toInt())
        text.textAlign = Paint.Align.CENTER
        // Map of Colombia with the level's place marked.
        val size = h * 0.8f
        // The map is a square of side 0.8·h whose right edge sits at 95% of the width; coordinates
        // in MapData are fractions of that side.
        val mx = w * 0.95f - size
        val my = h * 0.1f
        val pts = MapData.colombia
        path.reset()
        path.moveTo(mx + pts[0] * size, my + pts[1] * size)
        // MapData.colombia is read as flat x,y pairs, so its length must be even.
        for (i in 2 until pts.size step 2) path.lineTo(mx + pts[i] * size, my + pts[i + 1] * size)
        path.close()
        paint.color = 0xFF2E7D32.toInt()
        c.drawPath(path, paint)
        stroke.color = 0xFFFFD54F.toInt()
        stroke.strokeWidth = h * 0.006f
        c.drawPath(path, stroke)
        // places also holds x,y pairs, one pair per level, picked by levelIndex.
        val i = g.levelIndex * 2
        val px = mx + MapData.places[i] * size
        val py = my + MapData.places[i + 1] * size
        paint.color = 0xFFFF1744.toInt()
        // The marker radius pulses between 0.010·h and 0.026·h.
        c.drawCircle(px, py, h * (0.018f + 0.008f * sin(g.stateTime * 8f)), paint)
        c.drawCircle(px, py, h * 0.04f, stroke)
    }

    private fun ending(c: Canvas, g: Game, w: Float, h: Float) {
        c.drawColor(0xFF0B0F13.toInt())
        label(c, "¡COLOMBIA ESTÁ A SALVO!", w / 2, h * 0.3f, h * 0.09f, 0xFFFFC107.toInt())
        label(c, "El Coloso cayó y la Legión Sombra huyó.", w / 2, h * 0.45f, h * 0.05f, 0xFFFFFFFF.toInt())
        label(c, "PUNTOS ${g.score}   RÉCORD ${g.hiScore}", w / 2, h * 0.6f, h * 0.05f, 0xFFB0BEC5.toInt())
        label(c, "FIN", w / 2, h * 0.8f, h * 0.08f, 0xFFFFFFFF.toInt())
    }

    /** Each option in the band where Game.menu takes a tap for it; [Game.menuIndex] highlighted. */
    private fun menu(c: Canvas, g: Game, options: List<String>, w: Float, h: Float) {
        for ((i, o) in options.withIndex()) {
            // optionY gives a fraction of the height, and the highlight spans 0.05·h above and
            // below it.
            val y = g.optionY(i, options.size) * h
            val on = i == g.menuIndex
            if (on) sprites.r(c, w * 0.2f, y - h * 0.05f, w * 0.6f, h * 0.1f, 0xCCE65100.toInt())
            // The baseline is dropped by 0.02·h so the text sits roughly centered in its band.
            label(c, o, w / 2, y + h * 0.02f, h * 0.055f, if (on) 0xFFFFFFFF.toInt() else 0xFFB0BEC5.toInt())
        }
    }

    /**
     * Every control is sized from k.radius and placed at the centres held in Controls.
     */
    private fun controls(c: Canvas, k: Controls) {
        val r = k.radius
        stroke.color = 0x88FFFFFF.toInt()
        stroke.strokeWidth = r * 0.06f
        c.drawCircle(k.pad.x, k.pad.y, r * 1.2f, stroke)
        // These colour literals have an alpha below 0x80, so they fit in an Int without toInt().
        paint.color = 0x44FFFFFF
        c.drawCircle(k.pad.x, k.pad.y, r * 0.45f, paint)
        paint.color = 0x66FFC107
        c.drawCircle(k.jump.x, k.jump.y, r * 0.8f, paint)
        paint.color = 0x66FF5252
        c.drawCircle(k.fire.x, k.fire.y, r * 0.8f, paint)
        label(c, "SALTO", k.jump.x, k.jump.y + r * 0.12f, r * 0.3f, 0xFFFFFFFF.toInt())
        label(c, "FUEGO", k.fire.x, k.fire.y + r * 0.12f, r * 0.3f, 0xFFFFFFFF.toInt())
        c.drawCircle(k.pause.x, k.pause.y, r * 0.6f, stroke)
        label(c, "II", k.pause.x, k.pause.y + r * 0.15f, r * 0.45f, 0xFFFFFFFF.toInt())
    }

    /**
     * Fills the whole canvas; it is only called outside the world's scaled save/restore, so w and
     * h are pixels.
     */
    private fun shade(c: Canvas, w: Float, h: Float, color: Int) = sprites.r(c, 0f, 0f, w, h, color)

    private fun label(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int) {
        text.textSize = size
        text.color = color
        c.drawText(s, x, y, text)
    }
}
