/*
 * Simulates a run-and-gun platform game on a tile grid and drives its menus, levels, enemies and
 * bosses from a single `update(dt)` call per frame. `update` ages the timers and then dispatches
 * on `state`. In PLAYING it runs a fixed pipeline: player, camera, spawns, runners, bridges,
 * enemies, boss, bullets, items and effects, and only then culls the dead enemies and bullets.
 * Every system reads and writes the same shared lists (`bullets`, `enemies`, `items`, `fx`), the
 * `player`, the camera fields and the scratch array `box`, and all bodies use the tile collision
 * in `moveBody`. Output reaches the host only through fields it polls: the `sounds` queue, the
 * current `music`, the `purchaseRequest` flag, and the score and camera values.
 */
package com.example.comando

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/**
 * Motor del juego: simulación AABB sobre tiles de 16 px, con el estado,
 * los menús, el bucle de juego, los enemigos y los jefes.
 */
class Game(val input: Input, startLevel: Int = 0) {

    /**
     * Changed through `setState`, which also resets `stateTime`, `menuIndex` and pending presses;
     * `toTitle` additionally assigns it directly.
     */
    var state = State.TITLE
        private set
    /**
     * Seconds spent in the current state; the INTRO, CLEAR, GAME_OVER, UPSELL and ENDING branches
     * use it for their timed transitions.
     */
    var stateTime = 0f
        private set
    /**
     * Total simulated time, never reset; BARRIER and FLAME add their per-instance phase to it so
     * their cycles run continuously.
     */
    var time = 0f
        private set

    /**
     * Zero-based; it feeds `diff`, the hit points of turrets and cannons, and boss hardness
     * (`levelIndex >= 3`).
     */
    var levelIndex = startLevel
        private set
    /**
     * Replaced by a fresh `Levels.create` result on every `startLevelData`, which also discards
     * tiles that collapsing bridges changed with `level.set`.
     */
    var level = Levels.create(startLevel)
        private set
    val player = Player()
    /**
     * Holds both player and enemy projectiles, told apart by `friendly`; dead entries are removed
     * only at the end of `updatePlaying`.
     */
    val bullets = ArrayList<Bullet>()
    val enemies = ArrayList<Enemy>()
    /**
     * Items and effects, unlike bullets and enemies, are removed in place by their own update
     * loops through iterators.
     */
    val items = ArrayList<Item>()
    val fx = ArrayList<Fx>()
    /**
     * Stays null until the camera reaches the end of the scroll. The null check also guards
     * against spawning a second boss and switches off the runner emitter.
     */
    var boss: Boss? = null
        private set
    private var bossAnnounced = false

    var camX = 0f
    var camY = 0f
    /**
     * Public and mutable, so the host can set the logical width; every camera clamp and spawn
     * trigger reads it each frame.
     */
    var viewW = 427f   // ancho del viewport lógico

    var score = 0
    var lives = 3
    var continues = 3
    /**
     * Score threshold for the next extra life, raised by 50000 each time it is reached.
     */
    private var nextLife = 20000
    var hiScore = 0
    /**
     * Index of the highlighted menu option; `setState` resets it to 0 on every transition.
     */
    var menuIndex = 0       // resaltado en menús

    // Licencia de pago: desbloquea el juego completo.
    @Volatile var licensed = false
    /**
     * The title and upsell menus only ever set this to true; reading and clearing it, and setting
     * `licensed`, happen outside these methods.
     */
    val purchaseRequest = AtomicBoolean(false)   // petición de compra pendiente

    /**
     * Sounds are appended during `update` and are never drained here, so whoever plays them has to
     * empty the list.
     */
    val sounds = ArrayList<Sound>()     // cola de sonidos pendientes
    /**
     * Reassigned every frame by several state branches, so any outside write is overwritten on the
     * next update.
     */
    var music = Music.TITLE
        private set

    // Feedback visual
    var shake = 0f
    /**
     * Decays at 2.5 per second, so the full-screen flash of 1 that a boss kill sets fades within
     * 0.4 s.
     */
    var flash = 0f          // destello blanco en explosiones grandes
    /**
     * Only non-forced deaths check it; pits, acid and falling off screen call `killPlayer(true)`
     * and still kill.
     */
    var invincible = false  // truco: el jugador no recibe daño

    /**
     * Highest level index started; it offers the CONTINUE option and picks the level `toTitle`
     * loads behind the title screen.
     */
    var maxLevel = 0   // nivel más alto alcanzado

    init {
        // Starting beyond the first level also unlocks CONTINUE at that level.
        if (startLevel > 0) maxLevel = startLevel
    }

    /**
     * Fixed seed, so runner timing, rock bounces and enemy fire jitter repeat for the same inputs
     * and frame times.
     */
    private val rnd = Random(7)
    private var runnerTimer = 2f
    /**
     * Scratch array of x0, y0, x1, y1 that `player.hitbox` fills for every player overlap test.
     */
    private val box = FloatArray(4)

    // ── Estado compartido de los sistemas ───────────────────────────
    val diff: Float get() = 1f + levelIndex * 0.06f   // escalado de dificultad
    /**
     * Fixed ground height for boss fights; boss parts, disc bounces and the PRESS fallback floor
     * all measure from it.
     */
    val floorY: Float get() = 12 * T                  // suelo del duelo del jefe

    // ════════════════════════════════════════════════════════════════
    //  BUCLE PRINCIPAL
    // ════════════════════════════════════════════════════════════════

    fun update(dt: Float) {
        // Both clocks advance in every state, including PAUSED.
        time += dt
        stateTime += dt
        // Shake loses 30 units per second, so a shake of 8 settles after about 0.27 s.
        shake = (shake - 30f * dt).coerceAtLeast(0f)
        flash = (flash - 2.5f * dt).coerceAtLeast(0f)

        // The pause request is consumed first on every frame, so a request made outside PLAYING is
        // discarded instead of queued.
        if (input.consumePauseRequest() && state == State.PLAYING) setState(State.PAUSED)

        when (state) {
            State.TITLE -> updateTitle()
            State.INTRO -> {
                music = Music.NONE
                // Leaves INTRO after 2.8 s on its own; a confirm press only counts once 0.6 s have
                // passed.
                if (stateTime > 2.8f || (stateTime > 0.6f && anyConfirm())) setState(State.PLAYING)
            }
            State.PLAYING -> updatePlaying(dt)
            State.PAUSED -> updatePause()
            State.CLEAR -> {
                music = Music.NONE
                updateFx(dt)
                updatePlayerVictory(dt)
                // After 4.2 s the last level goes to the ending, an unlicensed game stops at the
                // upsell, and otherwise the next level starts.
                if (stateTime > 4.2f) {
                    when {
                        levelIndex == Levels.COUNT - 1 -> setState(State.ENDING)
                        !licensed -> setState(State.UPSELL)
                        else -> startLevel(levelIndex + 1)
                    }
                }
            }
            State.GAME_OVER -> {
                music = Music.NONE
                updateFx(dt)
                // For the first 1.2 s presses are discarded, so a button still held from the fight
                // cannot pick an option at once.
                if (stateTime > 1.2f) {
                    menu(gameOverOptions()) { o ->
                        if (continues > 0 && o == 0) {
                            continues--
                            lives = 3; score = 0; nextLife = 20000
                            startLevel(levelIndex)
                        } else toTitle()
                    }
                } else input.clearPresses()
            }
            State.UPSELL -> {
                music = Music.TITLE
                // If `licensed` becomes true while this screen is up, the next level starts
                // without any menu choice.
                if (licensed) startLevel(levelIndex + 1)
                else if (stateTime > 0.8f) menu(upsellOptions()) { o ->
                    if (o == 0) purchaseRequest.set(true) else toTitle()
                } else input.clearPresses()
            }
            State.ENDING -> {
                music = Music.ENDING
                // Ending music plays, and the title returns only on a confirm after 4 s.
                if (stateTime > 4f && anyConfirm()) toTitle()
            }
        }
    }

    private fun setState(s: State) {
        state = s; stateTime = 0f; menuIndex = 0
        // Clearing presses keeps the button that caused the transition from also acting in the new
        // state.
        input.clearPresses()
        when (s) {
            // Level music is chosen only when music was silenced, which `startLevel` arranges.
            // Resuming from PAUSED keeps the current value, and `updatePlaying` reselects it
            // anyway.
            State.PLAYING -> if (music == Music.NONE) music = levelMusic()
            State.PAUSED -> sounds.add(Sound.PAUSE)
            State.CLEAR -> sounds.add(Sound.LEVEL_CLEAR)
            State.GAME_OVER -> sounds.add(Sound.GAME_OVER)
            else -> {}
        }
    }

    /**
     * Uses the non-short-circuit `or` so all four consume calls run and every pending press is
     * drained, not just the first true one.
     */
    private fun anyConfirm() =
        input.consumeTap() or input.consumeStartPress() or input.consumeJumpPress() or input.consumeFirePress()

    fun titleOptions(): List<String> = when {
        // Index 1 means buy when unlicensed and continue when licensed with progress;
        // `updateTitle` relies on that order.
        !licensed -> listOf("NUEVA PARTIDA", "DESBLOQUEAR NIVELES 2 A 8")
        maxLevel > 0 -> listOf("NUEVA PARTIDA", "CONTINUAR: NIVEL ${maxLevel + 1}")
        else -> listOf("NUEVA PARTIDA")
    }

    fun upsellOptions() = listOf("DESBLOQUEAR JUEGO COMPLETO", "VOLVER AL MENÚ")

    fun pauseOptions() = listOf("SEGUIR", "SALIR AL MENÚ")

    fun gameOverOptions() = if (continues > 0) listOf("CONTINUAR ($continues)", "SALIR")
    else listOf("SALIR")

    // Los botones son TÁCTILES: cada opción ocupa una franja vertical fija.
    // Tocar una la elige; el menú resalta al elegido para que sirva también
    // como cursor al navegar con D-pad.
    fun optionY(i: Int, count: Int): Float =
        0.64f + (i - (count - 1) / 2f) * 0.12f + 0.06f

    private fun menu(options: List<String>, onChoose: (Int) -> Unit) {
        // Wraps around: with two options, pressing up from index 0 gives (0 - 1 + 2) % 2 = 1.
        if (input.consumeUpPress()) { menuIndex = (menuIndex - 1 + options.size) % options.size; sounds.add(Sound.SELECT) }
        if (input.consumeDownPress()) { menuIndex = (menuIndex + 1) % options.size; sounds.add(Sound.SELECT) }
        if (input.consumeTap()) {
            // Any tap chooses the option whose band centre is nearest the tap, so a tap anywhere
            // on screen selects something; an empty list would fall back to 0.
            val pick = options.indices.minByOrNull { abs(optionY(it, options.size) - input.tapY) } ?: 0
            sounds.add(Sound.SELECT)
            onChoose(pick)
            // A tap takes priority, and the return leaves any button presses of the same frame
            // pending.
            return
        }
        // The non-short-circuit `or` drains start, jump and fire together so a second pending
        // press cannot act on the next frame.
        if (input.consumeStartPress() or input.consumeJumpPress() or input.consumeFirePress()) {
            sounds.add(Sound.SELECT)
            onChoose(menuIndex)
        }
    }

    private fun updateTitle() {
        music = Music.TITLE
        menu(titleOptions()) { o ->
            if (o == 1 && !licensed) purchaseRequest.set(true) // desbloqueo por compra
            else {
                // Every new run, continued or not, resets score, lives, continues and the
                // extra-life threshold.
                score = 0; lives = 3; continues = 3; nextLife = 20000
                startLevel(if (o == 1) maxLevel else 0)   // CONTINUAR desde el último nivel
            }
        }
    }

    private fun updatePause() = menu(pauseOptions()) { o -> if (o == 0) setState(State.PLAYING) else toTitle() }
    /**
     * Commits the high score, then loads the furthest level's data without changing `maxLevel`, so
     * the title screen has a level behind it while `state` stays TITLE.
     */
    private fun toTitle() { hiScore = maxOf(hiScore, score); setState(State.TITLE); startLevelData(maxLevel); state = State.TITLE }

    fun startLevel(i: Int) {
        // Records progress before entering INTRO; silencing music afterwards lets
        // `setState(PLAYING)` pick the level or boss track later.
        startLevelData(i); maxLevel = maxOf(maxLevel, i); setState(State.INTRO)
        music = Music.NONE
    }

    private fun startLevelData(i: Int) {
        levelIndex = i
        level = Levels.create(i)
        // Everything from the previous attempt is dropped, including pending bullets and effects.
        bullets.clear(); enemies.clear(); items.clear(); fx.clear()
        boss = null; bossAnnounced = false
        // The first runner in a new level waits 3 s once the camera is inside a runner zone.
        runnerTimer = 3f
        player.reset(level.startX, level.startY)
        player.weapon = Weapon.NORMAL
        player.rapid = false
        player.shield = 0f
        player.invuln = 0f
        player.onGround = true
        // Vertical levels start the camera at the bottom, centred horizontally; a level exactly as
        // wide as the view gives `camX` 0.
        if (level.vertical) {
            camY = (level.pixelH - VIEW_H).coerceAtLeast(0f)
            camX = (level.pixelW - viewW) / 2f
        } else {
            camX = 0f; camY = 0f
        }
    }

    private fun levelMusic(): Music {
        val b = boss
        // Boss music plays only while a boss exists and is not dying, so the level track returns
        // during the death sequence.
        return if (b != null && !b.dying) Music.BOSS else level.def.music
    }

    private fun updatePlaying(dt: Float) {
        // Start here pauses as well as the pause request; the early return skips the whole
        // simulation for this frame.
        if (input.consumeStartPress()) { setState(State.PAUSED); return }
        music = levelMusic()

        updatePlayer(dt)
        // The camera moves before spawns are activated, so triggers use this frame's scroll;
        // reaching the end also spawns the boss here.
        updateCamera()
        activateSpawns()
        spawnRunners(dt)
        updateBridges(dt)
        updateEnemies(dt)
        updateBoss(dt)
        updateBullets(dt)
        updateItems(dt)
        updateFx(dt)

        // limpieza
        enemies.removeAll { !it.alive }
        bullets.removeAll { !it.alive }
        // The high score follows the score live during play.
        hiScore = maxOf(hiScore, score)
    }

    fun addScore(n: Int) {
        score += n
        // Grants at most one life per call, so an award that crosses two thresholds at once adds
        // only one life; lives are capped at 9.
        if (score >= nextLife) {
            nextLife += 50000; lives = (lives + 1).coerceAtMost(9)
            sounds.add(Sound.ONE_UP)
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  FÍSICA + COLISIÓN (compartido entre jugador y enemigos)
    // ════════════════════════════════════════════════════════════════

    private fun fl(v: Float) = floor(v / T).toInt()

    /**
     * Aplica vx/vy con resolución tile a tile: primero el eje X en pasos de
     * hasta 6 px y después el eje Y. Deja en [b.onGround] si el cuerpo quedó
     * parado sobre una superficie.
     */
    private fun moveBody(b: Body, dt: Float, swim: Boolean, drop: Boolean) {
        // Cleared on every call and set only when the X pass is blocked, so callers read it as
        // "hit a wall this frame".
        b.hitWall = false
        // ── eje X ──
        var remX = b.vx * dt
        while (remX != 0f) {
            // Moves at most 6 px per step so a fast body cannot skip a tile column; for example 14
            // px becomes steps of 6, 6 and 2.
            val s = remX.coerceIn(-6f, 6f)
            remX -= s
            val nx = b.x + s
            // Only the leading edge in the direction of travel is tested.
            val edge = if (s > 0) nx + b.w / 2 else nx - b.w / 2
            val tx = fl(edge)
            // Rows from the head to the feet, each inset 1 px, so the floor under the feet and the
            // ceiling above the head do not block sideways motion.
            val r0 = fl(b.y - b.h + 1); val r1 = fl(b.y - 1)
            var blocked = false
            for (r in r0..r1) if (level.tile(tx, r) == Tile.SOLID) { blocked = true; break }
            if (blocked) {
                // nadando, trepa a la orilla si el saliente está a 28 px o menos
                var top = r1
                // Walks up the blocked column to the highest solid tile in its stack, which is the
                // ledge top a swimmer could climb onto.
                while (top > 0 && level.tile(tx, top - 1) == Tile.SOLID) top--
                if (swim && b.inWater && b.y - top * T <= 28f && level.tile(tx, top - 1) != Tile.SOLID) {
                    b.y = top * T; b.x = nx; b.vy = 0f; b.inWater = false; b.onGround = true; b.groundTile = Tile.SOLID
                    continue
                }
                // Snaps the edge 0.01 px outside the blocking tile so the next test does not start
                // inside it.
                b.x = if (s > 0) tx * T - b.w / 2 - 0.01f else (tx + 1) * T + b.w / 2 + 0.01f
                b.hitWall = true
                // Any remaining horizontal motion for this frame is dropped.
                break
            }
            b.x = nx
        }
        // ── eje Y ──
        val py = b.y
        var ny = b.y + b.vy * dt
        // Ground contact must be found again every frame; a body moving up never stays on the
        // ground.
        b.onGround = false
        if (b.vy >= 0) {
            val c0 = fl(b.x - b.w / 2 + 1); val c1 = fl(b.x + b.w / 2 - 1)
            var hitY = Float.NaN
            var hitT = 0
            // Scans rows from just above the old feet down to the new feet; the first row with any
            // landing surface ends the scan.
            for (r in fl(py) - 1..fl(ny)) {
                val sy = r * T
                for (c in c0..c1) {
                    val t = level.tile(c, r)
                    val top: Float
                    when (t) {
                        // A tile is landed on only if the feet were at or above its top (0.5 px
                        // tolerance) and are now at or below it, so bodies inside a wall are not
                        // pulled up.
                        Tile.SOLID -> top = if (py <= sy + 0.5f && ny >= sy) sy else Float.NaN
                        // One-way surfaces count only at the top of their stack and not while
                        // dropping through them.
                        Tile.PLATFORM, Tile.BRIDGE -> top = if (!drop && py <= sy + 0.5f && ny >= sy &&
                            level.tile(c, r - 1) != t) sy else Float.NaN
                        // Only swimmers float, `SINK` px below the top water tile; for example a
                        // water row at 10 tiles holds the feet at 10 * T + 10, while other bodies
                        // sink through.
                        Tile.WATER -> top = if (swim && level.tile(c, r - 1) != Tile.WATER &&
                            py <= sy + SINK + 0.5f && ny >= sy + SINK) sy + SINK else Float.NaN
                        else -> top = Float.NaN
                    }
                    // Within a row the highest surface wins, so solid ground or a platform beats
                    // water in the same row.
                    if (!top.isNaN() && (hitY.isNaN() || top < hitY)) { hitY = top; hitT = t }
                }
                if (!hitY.isNaN()) break
            }
            if (!hitY.isNaN()) {
                b.y = hitY; b.vy = 0f; b.onGround = true
                // `inWater` follows the landing tile, which is how swimming starts and ends.
                b.groundTile = hitT; b.inWater = hitT == Tile.WATER
            } else {
                b.y = ny; b.inWater = false
            }
        } else {
            // salto contra el techo
            val r = fl(ny - b.h)
            var hit = false
            for (c in fl(b.x - b.w / 2 + 1)..fl(b.x + b.w / 2 - 1)) {
                // Counts only when the head was at or below the tile's bottom before the move, so
                // a head already inside a tile is not pushed down.
                if (level.tile(c, r) == Tile.SOLID && b.y - b.h >= (r + 1) * T - 0.5f) hit = true
            }
            // Snaps the head to the tile bottom and stops the rise.
            if (hit) { b.y = (r + 1) * T + b.h; b.vy = 0f } else b.y = ny
            b.inWater = false
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  JUGADOR
    // ════════════════════════════════════════════════════════════════

    private fun updatePlayer(dt: Float) {
        val p = player
        if (p.dead) {
            // A dead body keeps falling under gravity and moves for 0.9 s, then freezes in place
            // until 1.6 s have passed.
            p.deadTime += dt
            p.vy = (p.vy + GRAVITY * dt).coerceAtMost(MAX_FALL)
            if (p.deadTime < 0.9f) { moveBody(p, dt, true, false); if (p.onGround) p.vx = 0f }
            if (p.deadTime > 1.6f) {
                // `lives` already counts this death, so the last life goes to GAME_OVER and
                // otherwise the player respawns.
                if (lives <= 0) setState(State.GAME_OVER) else respawn()
            }
            return
        }

        p.invuln = (p.invuln - dt).coerceAtLeast(0f)
        p.shield = (p.shield - dt).coerceAtLeast(0f)
        // Left below zero without clamping; shooting only requires it to be at most 0.
        p.fireCooldown -= dt
        p.shotTime += dt
        p.dropTimer = (p.dropTimer - dt).coerceAtLeast(0f)

        val dirX = input.dirX
        val dirY = input.dirY
        // Diving means standing in water while holding down; it blocks shooting, and non-forced
        // hits ignore the player while diving.
        p.diving = p.inWater && p.onGround && dirY == 1
        // Prone needs exactly down with no horizontal input, on dry ground; it stops movement and
        // forces a horizontal aim.
        p.prone = p.onGround && !p.inWater && dirY == 1 && dirX == 0   // agacharse
        p.vx = if (p.prone || p.diving) 0f else dirX * RUN_SPEED
        if (dirX != 0) p.facing = dirX

        // salto / bajada de plataforma
        if (input.consumeJumpPress() && p.onGround && !p.inWater) {
            // Down plus jump on a one-way tile drops through only if some standable tile exists
            // further down the column; otherwise it becomes a normal jump.
            if (dirY == 1 && (p.groundTile == Tile.PLATFORM || p.groundTile == Tile.BRIDGE) && canDropBelow()) {
                // Passing `drop` to `moveBody` for 0.22 s makes platforms and bridges ignored long
                // enough to clear the tile.
                p.dropTimer = 0.22f; p.onGround = false; p.prone = false
            } else {
                // With 335 px/s upward and gravity 900 px/s², the jump peaks after about 0.37 s
                // and about 62 px up.
                p.vy = -JUMP_SPEED; p.onGround = false; p.spinning = true; p.spinTime = 0f; p.prone = false
            }
        }

        p.vy = (p.vy + GRAVITY * dt).coerceAtMost(MAX_FALL)
        val wasWater = p.inWater
        moveBody(p, dt, true, p.dropTimer > 0f)
        // The splash plays only on the frame `inWater` turns true.
        if (p.inWater && !wasWater) {
            fx.add(Fx(p.x, p.y - 4f, FxKind.SPLASH)); sounds.add(Sound.SPLASH)
        }
        if (p.onGround) p.spinning = false
        if (p.spinning) p.spinTime += dt
        // `walkTime` runs while walking on the ground and resets when standing; in the air it is
        // left unchanged.
        if (p.onGround && p.vx != 0f) p.walkTime += dt else if (p.onGround) p.walkTime = 0f

        // límites del mundo / caída al vacío
        if (!level.vertical) {
            // The player cannot walk back past the left edge of the camera, which never scrolls
            // back.
            p.x = p.x.coerceIn(camX + 6f, level.pixelW - 6f)
            // In horizontal levels death comes only once the head has dropped below the bottom of
            // the map.
            if (p.y - p.h > level.pixelH) killPlayer(true)
        } else {
            // In vertical levels falling 4 px below the bottom of the screen kills, even over
            // ground outside the view.
            if (p.y - p.h > camY + VIEW_H + 4f) killPlayer(true)   // se queda por debajo de la pantalla
        }
        if (touchesAcid(p)) killPlayer(true)

        // apuntado
        if (p.inWater) {
            p.aimX = if (dirY == -1 && dirX == 0) 0 else p.facing
            p.aimY = if (dirY == -1) -1 else 0
        } else if (p.onGround) {
            p.aimY = if (p.prone) 0 else dirY
            // On the ground, pure up aims straight up and up or down with a direction aims
            // diagonally; pure down is prone, so the aim stays horizontal.
            p.aimX = if (dirY != 0 && dirX == 0 && !p.prone) 0 else p.facing
            if (dirY == 1 && dirX == 0) p.aimX = p.facing
        } else {
            // In the air every direction is allowed, including straight down with pure down input.
            p.aimX = if (dirX != 0 || dirY == 0) p.facing else 0
            p.aimY = dirY
        }

        // Holding fire repeats at the cooldown rate; a fresh press does not skip the cooldown.
        if ((input.consumeFirePress() || input.fireHeld) && p.fireCooldown <= 0f && !p.diving)
            shoot()
    }

    private fun canDropBelow(): Boolean {
        val p = player
        // comprueba que hay alguna superficie más abajo (no caer al vacío)
        var r = fl(p.y) + 1
        while (r < level.h) {
            if (level.standable(fl(p.x), r)) return true
            r++
        }
        return false
    }

    private fun touchesAcid(b: Body) =
        level.tileAt(b.x, b.y - 1f) == Tile.ACID || (level.tileAt(b.x, b.y + 1f) == Tile.ACID && b.onGround)

    /**
     * Runs during CLEAR in place of `updatePlayer`: the player ignores input, falls to the ground
     * and faces forward.
     */
    private fun updatePlayerVictory(dt: Float) {
        val p = player
        if (p.dead) return
        // cae hasta el suelo y se queda quieto
        p.vx = 0f
        p.vy = (p.vy + GRAVITY * dt).coerceAtMost(MAX_FALL)
        moveBody(p, dt, true, false)
        p.spinning = !p.onGround
        p.aimX = p.facing; p.aimY = 0; p.prone = false
    }

    // ── disparo ─────────────────────────────────────────────────────

    /** Posición de la boca del cañón según el estado y la dirección. */
    fun muzzle(): Pair<Float, Float> {
        // Offsets are measured from the feet; for example standing, facing left and aiming ahead
        // gives (x - 18.8, y - 23).
        val p = player
        val f = p.facing.toFloat()
        return when {
            p.prone -> Pair(p.x + 25f * f, p.y - 4.4f)
            p.spinning -> Pair(p.x + p.aimX * 10f, p.y - 14f + p.aimY * 10f)
            p.inWater && p.aimX == 0 -> Pair(p.x + 0.6f * f, p.y - 38f)
            p.inWater && p.aimY < 0 -> Pair(p.x + 13.5f * f, p.y - 33f)
            p.inWater -> Pair(p.x + 18.8f * f, p.y - 20f)
            p.aimX == 0 && p.aimY < 0 -> Pair(p.x + 0.6f * f, p.y - 41f)
            p.aimY < 0 -> Pair(p.x + 13.5f * f, p.y - 36f)
            p.aimY > 0 -> Pair(p.x + 13.5f * f, p.y - 10f)
            else -> Pair(p.x + 18.8f * f, p.y - 23f)
        }
    }

    /**
     * Caps the live shots of one kind; `shoot` returns before setting the cooldown, so it retries
     * on the next frame.
     */
    private fun countBullets(kind: BulletKind) =
        bullets.count { it.friendly && it.kind == kind && it.alive }

    private fun shoot() {
        val p = player
        val (mx, my) = muzzle()
        var dx = p.aimX.toFloat(); var dy = p.aimY.toFloat()
        // The muzzle direction never ends up zero: an aim of (0, 0) falls back to facing.
        if (dx == 0f && dy == 0f) dx = p.facing.toFloat()
        val len = hypot(dx, dy)
        // Normalizing keeps diagonal shots at the same speed; (1, -1) becomes about (0.707,
        // -0.707).
        dx /= len; dy /= len
        val sp = if (p.rapid) 1.35f else 1f
        // Rapid fire speeds bullets up 35 % and cuts cooldowns to 72 %, so the rifle's 0.20 s
        // becomes 0.144 s.
        val cd = if (p.rapid) 0.72f else 1f

        when (p.weapon) {
            Weapon.NORMAL -> {
                if (countBullets(BulletKind.RIFLE) >= 4) return
                bullets.add(Bullet(mx, my, dx * 300f * sp, dy * 300f * sp, BulletKind.RIFLE, true))
                p.fireCooldown = 0.20f * cd
                sounds.add(Sound.SHOT)
            }
            Weapon.MACHINE -> {
                if (countBullets(BulletKind.MACHINE) >= 8) return
                bullets.add(Bullet(mx, my, dx * 330f * sp, dy * 330f * sp, BulletKind.MACHINE, true))
                p.fireCooldown = 0.085f * cd
                sounds.add(Sound.MACHINE)
            }
            Weapon.SPREAD -> {
                if (countBullets(BulletKind.SPREAD) >= 15) return
                // Five pellets 0.2 rad apart, from -0.4 to +0.4 rad around the aim; the cap of 15
                // allows three volleys in flight.
                val base = atan2(dy, dx)
                for (i in -2..2) {
                    val a = base + i * 0.20f
                    bullets.add(Bullet(mx, my, cos(a) * 270f * sp, sin(a) * 270f * sp, BulletKind.SPREAD, true))
                }
                p.fireCooldown = 0.24f * cd
                sounds.add(Sound.SPREAD)
            }
            Weapon.LASER -> {
                // Only one laser exists at a time: firing kills the previous one.
                bullets.forEach { if (it.friendly && it.kind == BulletKind.LASER) it.alive = false }
                bullets.add(Bullet(mx, my, dx * 440f * sp, dy * 440f * sp, BulletKind.LASER, true, 3))
                // An empty pierced set lets `hitEnemies` pass the laser through targets while
                // hitting each one only once.
                bullets.last().pierced = HashSet()
                p.fireCooldown = 0.38f * cd
                sounds.add(Sound.LASER)
            }
            Weapon.FIRE -> {
                if (countBullets(BulletKind.FIRE) >= 4) return
                // Fire shots carry damage 2; `updateBullets` moves them in a corkscrew around
                // their straight-line path.
                bullets.add(Bullet(mx, my, dx * 190f * sp, dy * 190f * sp, BulletKind.FIRE, true, 2))
                p.fireCooldown = 0.26f * cd
                sounds.add(Sound.FIRE)
            }
            else -> {}
        }
        p.shotTime = 0f
    }

    // ── muerte y reaparición ────────────────────────────────────────

    fun killPlayer(force: Boolean = false) {
        val p = player
        if (p.dead) return
        // A forced death ignores invulnerability, shield, the `invincible` cheat and diving.
        if (!force && (p.invuln > 0f || p.shield > 0f || invincible || p.diving)) return
        p.dead = true; p.deadTime = 0f
        // Knocks the body back opposite its facing and up, so it falls off the screen edge during
        // the death animation.
        p.vx = -p.facing * 70f; p.vy = -230f
        p.spinning = false; p.prone = false; p.diving = false
        // Lives drop at the moment of death; `updatePlayer` checks for game over 1.6 s later.
        lives--
        sounds.add(Sound.PLAYER_DIE)
    }

    private fun respawn() {
        val p = player
        val (sx, sy) = respawnPoint()
        p.reset(sx, sy)
        p.weapon = Weapon.NORMAL; p.rapid = false
        // Gives 2.6 s of invulnerability and starts the body falling at 60 px/s toward the chosen
        // point.
        p.invuln = 2.6f
        p.vy = 60f
    }

    private fun respawnPoint(): Pair<Float, Float> {
        if (!level.vertical) {
            // Searches 16 columns starting 40 px into the view for the first surface that is not
            // acid.
            val startCol = fl(camX + 40f)
            for (c in startCol until startCol + 16) {
                val r = level.surfaceRow(c, 1)
                if (r >= 0 && level.tile(c, r) != Tile.ACID) {
                    var tr = 0
                    // Counts the solid rows at the top of that column; the player appears 28 px
                    // below the first open row and falls onto the surface.
                    while (tr < level.h && level.tile(c, tr) == Tile.SOLID) tr++
                    return Pair(c * T + 8f, tr * T + 28f)
                }
            }
            // With no surface found, the player appears near the top-left of the view.
            return Pair(camX + 40f, 28f)
        } else {
            // reaparición sobre la superficie más cercana a la mitad de la pantalla
            val r0 = fl(camY) + 2
            val r1 = fl(camY + VIEW_H) - 2
            val mid = (r0 + r1) / 2
            var best: Pair<Int, Int>? = null
            for (r in r0..r1) {
                for (c in 3 until level.w - 3) {
                    val t = level.tile(c, r)
                    if ((t == Tile.PLATFORM || t == Tile.SOLID) && level.standable(c, r)) {
                        // The strict comparison keeps the first candidate on ties, so the topmost
                        // row wins and, within a row, the leftmost column.
                        if (best == null || abs(r - mid) < abs(best.second - mid)) best = c to r
                    }
                }
            }
            if (best == null) return Pair(level.pixelW / 2f, camY + 60f)
            // The player appears 30 px above the chosen surface and lands on it.
            return Pair(best.first * T + 8f, best.second * T - 30f)
        }
    }

    // ── cámara ──────────────────────────────────────────────────────

    private fun updateCamera() {
        val p = player
        if (!level.vertical) {
            val maxScroll = (level.pixelW - viewW).coerceAtLeast(0f)
            // Keeps the player at least 42 % of the view from the left edge; with a width of 427
            // that is about 179 px.
            if (!p.dead) camX = max(camX, p.x - viewW * 0.42f)   // nunca retrocede
            camX = camX.coerceIn(0f, maxScroll)
            camY = 0f
            // activación del jefe al llegar al final del scroll
            if (boss == null && camX >= maxScroll - 0.5f) spawnBoss()
        } else {
            camX = (level.pixelW - viewW) / 2f
            // The camera only moves up, keeping the player at least 144 px below its top edge.
            if (!p.dead) camY = minOf(camY, p.y - 144f)         // sigue hacia arriba
            // avanza sola (auto-scroll) cuando el jugador está cerca de lo alto del nivel
            if (!p.dead && p.y <= 224.5f) camY -= 1.5f
            camY = camY.coerceIn(0f, level.pixelH - VIEW_H)
            // In vertical levels the boss appears when the camera reaches the top of the map.
            if (boss == null && camY <= 0.5f) spawnBoss()
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  ENEMIGOS: activación, IA y colisiones
    // ════════════════════════════════════════════════════════════════

    private fun activateSpawns() {
        for (s in level.spawns) {
            // Each spawn fires at most once per level, since `used` stays set.
            if (s.used) continue
            if (!level.vertical) {
                // Pods trigger at 55 % of the view because `spawnEnemy` places them behind the
                // left edge to fly in; other kinds trigger 20 px past the right edge.
                val trigger = if (s.kind == EnemyKind.POD) camX + viewW * 0.55f else camX + viewW + 20f
                // Spawns already 40 px behind the camera are marked used without ever appearing.
                if (s.x < camX - 40f) { s.used = true; continue }
                if (s.x > trigger) continue
                s.used = true
                spawnEnemy(s)
            } else {
                // en vertical: aparece cuando entra en pantalla por arriba
                if (s.y > camY + VIEW_H + 80f) { s.used = true; continue }
                if (s.y < camY - 20f) continue
                s.used = true
                spawnEnemy(s)
            }
        }
    }

    private fun spawnEnemy(s: Spawn) {
        // Values not set below keep the defaults of the `Enemy` constructor.
        val e = Enemy(s.kind, s.x, s.y, s.arg)
        when (s.kind) {
            EnemyKind.RUNNER -> { }
            EnemyKind.RIFLEMAN -> e.score = 200
            EnemyKind.GRENADIER -> e.score = 300
            EnemyKind.SNIPER -> { e.h = 22f; e.score = 300 }
            // Turret hit points grow with the level, for example 11 on level index 3; an argument
            // of 1 mounts it on a ceiling, moving its feet down so the box hangs below the anchor.
            EnemyKind.TURRET -> { e.w = 22f; e.h = 22f; e.hp = 8 + levelIndex; e.harmful = false; e.score = 500
                if (s.arg == 1) e.y = s.y + e.h  // montada en techo
            }
            EnemyKind.CANNON -> { e.w = 26f; e.h = 18f; e.hp = 10 + levelIndex; e.harmful = false; e.vulnerable = false; e.score = 500 }
            EnemyKind.POD -> { e.w = 22f; e.h = 14f; e.harmful = false; e.score = 300
                e.x = if (!level.vertical) camX - 16f else 32f; e.baseY = s.y; e.y = s.y }
            EnemyKind.SENSOR -> { e.w = 26f; e.h = 22f; e.hp = 5; e.harmful = false; e.vulnerable = false; e.score = 500 }
            // Zero width makes `hitEnemies` skip it entirely; it only drops rocks.
            EnemyKind.ROCK_DROP -> { e.w = 0f; e.h = 0f; e.harmful = false; e.vulnerable = false; e.t = 1.5f }
            // The barrier reaches from y = 32 down to its spawn point, and the phase offset from
            // its x keeps neighbouring barriers out of step.
            EnemyKind.BARRIER -> { e.w = 8f; e.h = s.y - 32f; e.vulnerable = false; e.phase = (s.x / 97f) % 3f }
            EnemyKind.FLAME -> { e.w = 12f; e.h = 60f; e.vulnerable = false; e.harmful = false; e.phase = (s.x / 53f) % 3.1f }
            EnemyKind.PRESS -> { e.w = 34f; e.h = 16f; e.vulnerable = false; e.baseY = s.y + 16f
                // `phase` holds the y of the surface below, where the press slams down; a
                // non-positive value makes `updateEnemies` use `floorY`.
                e.y = e.baseY; e.phase = level.surfaceRow(fl(s.x), fl(s.y) + 1) * T; e.t = (s.x / 41f) % 2f }
            // ROCK lo crea ROCK_DROP
            EnemyKind.LARVA -> { e.w = 14f; e.h = 10f }
            EnemyKind.NEST -> { e.w = 28f; e.h = 24f; e.hp = 12; e.harmful = false; e.score = 800
                if (s.arg == 1) e.y = s.y + e.h }
            EnemyKind.ROCK -> {}
        }
        enemies.add(e)
    }

    // corredores: emisión continua en las zonas marcadas
    private fun spawnRunners(dt: Float) {
        // Runners come only in horizontal levels before the boss, and only while the middle of the
        // view is inside a runner zone.
        if (level.vertical || boss != null) return
        val col = fl(camX + viewW / 2f)
        if (level.runnerZones.none { col in it }) return
        runnerTimer -= dt
        if (runnerTimer > 0f) return
        // The interval is reset before the cap and row checks, so a skipped spawn still waits; at
        // `diff` 1 it is 1.4 to 3.0 s.
        runnerTimer = rnd.nextFloat() * 1.6f + 1.4f / diff
        if (enemies.count { it.kind == EnemyKind.RUNNER } >= 4) return

        // After the first 200 px of scrolling, 20 % of runners enter from the left.
        val fromLeft = camX > 200f && rnd.nextFloat() < 0.2f
        val startX = if (fromLeft) camX - 10f else camX + viewW + 10f
        // elige al azar una fila con superficie en esa columna
        val c = fl(startX)
        // Picks a random standable surface row in the entry column; the runner drops from that
        // row's top.
        val rows = (2 until level.h).filter { r ->
            val t = level.tile(c, r)
            level.standable(c, r) && (t == Tile.SOLID || t == Tile.PLATFORM || t == Tile.BRIDGE)
        }
        // With no surface in that column no runner appears this round.
        if (rows.isEmpty()) return
        val r = rows[rnd.nextInt(rows.size)]
        val e = Enemy(EnemyKind.RUNNER, startX, r * T)
        e.facing = if (fromLeft) 1 else -1
        enemies.add(e)
    }

    private fun updateBridges(dt: Float) {
        for (b in level.bridges) {
            if (!b.triggered) {
                // A bridge arms when the player passes one tile before its first column.
                if (player.x > (b.x0 - 1) * T && !player.dead) {
                    b.triggered = true; b.timer = 0.15f
                }
                continue
            }
            if (b.next > b.x1) continue
            b.timer -= dt
            if (b.timer <= 0f) {
                // The first tile falls 0.15 s after arming and then one tile every 0.32 s, left to
                // right; a four-tile bridge is gone about 1.11 s after arming.
                b.timer = 0.32f
                level.set(b.next, b.row, Tile.EMPTY)
                fx.add(Fx(b.next * T + 8f, b.row * T + 4f, FxKind.EXPLOSION, 1.3f))
                for (k in 0..2) fx.add(Fx(b.next * T + 8f, b.row * T, FxKind.DEBRIS, 1f,
                    rnd.nextFloat() * 120f - 60f, -150f - rnd.nextFloat() * 80f))
                sounds.add(Sound.BRIDGE)
                b.next++
            }
        }
    }

    // ── helpers de IA ───────────────────────────────────────────────

    private fun onScreen(x: Float, y: Float, margin: Float = 0f): Boolean =
        x > camX - margin && x < camX + viewW + margin &&
        y > camY - margin && y < camY + VIEW_H + margin

    private fun angleTo(x: Float, y: Float): Float {
        val p = player
        // Aims 20 px above the player's feet, at the torso.
        return atan2((p.y - 20f) - y, p.x - x)
    }

    private fun enemyShot(x: Float, y: Float, angle: Float, speed: Float = 115f) {
        // Bullet speed scales with difficulty; 115 px/s at `diff` 1.3 becomes 149.5 px/s.
        val s = speed * diff
        bullets.add(Bullet(x, y, cos(angle) * s, sin(angle) * s, BulletKind.ENEMY, false))
        sounds.add(Sound.ENEMY_SHOT)
    }

    private fun updateEnemies(dt: Float) {
        val p = player
        // Enemies spawned during the loop, such as rocks and larvae, first update on the next
        // frame.
        val snapshot = enemies.toList()   // copia: la IA puede generar más enemigos
        for (e in snapshot) {
            if (!e.alive) continue
            // `t` is a per-kind timer, and `phase` and `angle` take a different meaning for each
            // kind below.
            e.t += dt
            e.flash = (e.flash - dt).coerceAtLeast(0f)

            when (e.kind) {
                EnemyKind.RUNNER -> {
                    e.vx = e.facing * 72f
                    e.vy = (e.vy + GRAVITY * dt).coerceAtMost(MAX_FALL)
                    if (e.onGround) {
                        // decide en el borde: caer al barranco o saltar el hueco
                        val aheadCol = fl(e.x + e.facing * (e.w / 2 + 3f))
                        val under = level.tile(aheadCol, fl(e.y + 1f))
                        when (under) {
                            Tile.EMPTY, Tile.WATER, Tile.ACID -> {                       // hueco, agua o ácido
                                // The choice to jump or fall is made once per edge, with even
                                // odds, and is reset once ground lies ahead again.
                                if (e.phase == 0f) e.phase = if (rnd.nextFloat() < 0.5f) 1f else 2f
                                if (e.phase == 1f) e.vy = -250f   // salta
                                // phase 2: sigue corriendo y cae al hueco
                            }
                            else -> { e.phase = 0f }
                        }
                        if (e.hitWall) e.vy = -290f  // salta desniveles/paredes bajas
                    }
                    moveBody(e, dt, false, false)
                    // Runners die on touching water or acid and vanish once 60 px outside the
                    // view.
                    if (level.tileAt(e.x, e.y) == Tile.WATER || touchesAcid(e)) {
                        fx.add(Fx(e.x, e.y, FxKind.SPLASH)); e.alive = false
                    }
                    if (!onScreen(e.x, e.y, 60f) || e.y > level.pixelH + 20f) e.alive = false
                }
                EnemyKind.RIFLEMAN, EnemyKind.GRENADIER -> {
                    e.vy = (e.vy + GRAVITY * dt).coerceAtMost(MAX_FALL)
                    moveBody(e, dt, false, false)
                    e.facing = if (p.x < e.x) -1 else 1
                    // Aim snaps to eight directions, 45° apart, from shoulder height.
                    e.angle = quantize(angleTo(e.x, e.y - 23f), 8)
                    val muzX = e.x + cos(e.angle) * 18f
                    val muzY = e.y - 23f + sin(e.angle) * 18f
                    val rate = if (e.kind == EnemyKind.RIFLEMAN) 2.1f else 2.5f
                    if (e.t > rate / diff && onScreen(e.x, e.y) && !p.dead) {
                        // The timer restarts at a random 0 to 0.5 s, so the next shot comes sooner
                        // by that much and groups drift out of step.
                        e.t = rnd.nextFloat() * 0.5f
                        if (e.kind == EnemyKind.RIFLEMAN) enemyShot(muzX, muzY, e.angle)
                        else throwGrenade(e.x, e.y - 26f)
                    }
                    if (level.tileAt(e.x, e.y) == Tile.WATER || e.y > level.pixelH + 20f) e.alive = false
                }
                EnemyKind.SNIPER -> {
                    e.facing = if (p.x < e.x) -1 else 1
                    // In a 3.2 s cycle the sniper hides for the first 1.6 s, with a short box that
                    // deflects shots, then stands exposed.
                    val cycle = e.t % 3.2f
                    e.vulnerable = cycle > 1.6f      // se descubre entre tiros
                    e.angle = quantize(angleTo(e.x, e.y - 16f), 8)
                    // `phase` works as a one-shot latch, giving a single shot after 2.1 s per
                    // cycle; it rearms once the cycle wraps.
                    if (e.phase < 1f && cycle > 2.1f && onScreen(e.x, e.y) && !p.dead) {
                        e.phase = 1f
                        enemyShot(e.x + e.facing * 8f, e.y - 16f, e.angle)
                    }
                    if (cycle < 1.6f) e.phase = 0f   // rearma para el siguiente disparo
                }
                EnemyKind.TURRET -> {
                    val tx = e.x; val ty = e.y - e.h / 2f
                    val ideal = quantize(angleTo(tx, ty), 12)

                    // El cañón gira hacia el jugador de 30° en 30° cada 0,22 s.
                    e.phase += dt
                    if (e.phase > 0.22f) {
                        e.phase = 0f
                        var d = ideal - e.angle
                        // Wrapping the difference into [-π, π] turns the barrel the shorter way
                        // round.
                        while (d > PI) d -= (2 * PI).toFloat()
                        while (d < -PI) d += (2 * PI).toFloat()
                        if (abs(d) > 0.01f) e.angle += sign(d) * (PI / 6).toFloat() // Movemos un ángulo discreto en cada paso
                    }
                    if (e.t > 1.8f / diff && onScreen(e.x, e.y) && !p.dead) {
                        e.t = 0f
                        enemyShot(tx + cos(e.angle) * 14f, ty + sin(e.angle) * 14f, e.angle)
                    }
                }
                EnemyKind.CANNON -> {
                    // el tapón se abre al acercarse
                    if (e.phase == 0f) {
                        // The cannon stays closed until the player is within 80 % of a view width
                        // to its left.
                        if (p.x > e.x - viewW * 0.80f) e.phase = 0.01f
                    } else if (e.phase < 1f) {
                        // Opens over 0.6 s; its box height is `phase` * 18, and it becomes
                        // vulnerable only when fully open.
                        e.phase = (e.phase + dt / 0.6f).coerceAtMost(1f)
                        if (e.phase >= 1f) { e.vulnerable = true; e.t = 0f }
                    } else {
                        val ideal = angleTo(e.x, e.y - 10f)
                        var d = ideal - PI.toFloat()
                        while (d > PI) d -= (2 * PI).toFloat()
                        while (d < -PI) d += (2 * PI).toFloat()
                        // Aims left (π) within ±0.6 rad, snapped to 30° steps; 0.6 rounds to a
                        // single step, so the cannon points only straight left or 30° above or
                        // below.
                        e.angle = PI.toFloat() + quantize(d.coerceIn(-0.6f, 0.6f), 12)
                        if (e.t > 1.9f / diff && onScreen(e.x, e.y) && !p.dead) {
                            e.t = 0f
                            enemyShot(e.x + cos(e.angle) * 16f, e.y - 10f + sin(e.angle) * 16f,
                                e.angle, 135f)
                        }
                    }
                }
                EnemyKind.POD -> {
                    e.x += 82f * dt
                    // Bobs ±22 px around its spawn height while crossing the screen at 82 px/s.
                    e.y = e.baseY + sin(e.t * 3.2f) * 22f
                    if (e.x > camX + viewW + 40f) e.alive = false
                }
                EnemyKind.SENSOR -> {
                    val cyc = e.t % 3.6f
                    // In a 3.6 s cycle the sensor is closed until 2.0 s, opens over 0.3 s, stays
                    // open until 3.3 s, then closes over 0.3 s.
                    e.phase = when { cyc < 2f -> 0f; cyc < 2.3f -> (cyc - 2f) / 0.3f
                        cyc < 3.3f -> 1f; else -> 1f - (cyc - 3.3f) / 0.3f }
                    // It counts as open past the halfway point, from 2.15 s to 3.45 s of each
                    // cycle.
                    e.vulnerable = e.phase > 0.5f
                }
                EnemyKind.ROCK_DROP -> {
                    if (e.y > camY + VIEW_H + 40f) { e.alive = false; continue }
                    // Stays dormant while more than 160 px above the camera.
                    if (e.y <= camY - 160f) continue
                    if (e.t > 2.7f / diff) {
                        e.t = 0f
                        val rx = e.x + rnd.nextFloat() * 40f - 20f
                        // Each rock starts within ±20 px of the dropper and no higher than 4 px
                        // above the screen top.
                        val r = Enemy(EnemyKind.ROCK, rx, maxOf(e.y, camY - 4f))
                        r.w = 18f; r.h = 18f; r.hp = 3; r.score = 100; r.vy = 40f
                        enemies.add(r)
                    }
                }
                EnemyKind.ROCK -> {
                    e.vy = (e.vy + 520f * dt).coerceAtMost(330f)
                    val py = e.y
                    val ny = e.y + e.vy * dt
                    // Collisions are ignored for 0.4 s after spawning or bouncing, so a rock does
                    // not bounce twice off the same surface.
                    if (e.vy > 0 && e.t > 0.4f) {
                        val r = fl(ny)
                        // A landing counts when the rock enters a new row or crosses a row's top
                        // edge while falling.
                        if (fl(py) != r || (py <= r * T && ny >= r * T)) {
                            val t = level.tile(fl(e.x), r)
                            if (t == Tile.SOLID || t == Tile.PLATFORM) { e.vy = -150f; e.vx = if (rnd.nextBoolean()) 45f else -45f; e.t = 0f; shake = 2f }
                        }
                    }
                    e.y += e.vy * dt
                    // Keeps rocks 41 px away from both side walls.
                    e.x = (e.x + e.vx * dt).coerceIn(32f + 9f, level.pixelW - 32f - 9f)
                    e.angle += dt * 4f
                    if (e.y > camY + VIEW_H + 40f) e.alive = false
                }
                EnemyKind.BARRIER -> {
                    // Harmful for the first 1.6 s of each 3 s cycle.
                    e.harmful = ((time + e.phase) % 3f) < 1.6f
                }
                EnemyKind.FLAME -> {
                    val cyc = (time + e.phase) % 3.1f
                    // Harmful for the last 1.2 s of each 3.1 s cycle; the box height grows to 60
                    // px over the first 0.25 s of that time.
                    e.angle = cyc     // guarda la fase del ciclo (la usa enemyBox)
                    e.harmful = cyc > 1.9f
                }
                EnemyKind.PRESS -> {
                    val floor = if (e.phase > 0f) e.phase else floorY
                    // In a 2.8 s cycle the press rests up for 1.2 s, slams down in 0.25 s, holds
                    // until 1.8 s and rises over 1.0 s.
                    val cyc = e.t % 2.8f
                    val old = e.y
                    e.y = when {
                        cyc < 1.2f -> e.baseY
                        cyc < 1.45f -> e.baseY + (floor - e.baseY) * ((cyc - 1.2f) / 0.25f)
                        cyc < 1.8f -> floor
                        else -> floor - (floor - e.baseY) * ((cyc - 1.8f) / 1.0f)
                    }.coerceIn(e.baseY, floor)
                    e.harmful = e.y > e.baseY + 4f
                    // The landing effects fire only on the frame the press first reaches the
                    // floor.
                    if (old < floor - 1f && e.y >= floor - 0.5f && onScreen(e.x, e.y)) {
                        shake = 3f
                        sounds.add(Sound.ARMOR)
                        fx.add(Fx(e.x - 14f, floor - 2f, FxKind.SMOKE))
                        fx.add(Fx(e.x + 14f, floor - 2f, FxKind.SMOKE))
                    }
                }
                EnemyKind.LARVA -> {
                    e.vy = (e.vy + GRAVITY * dt).coerceAtMost(MAX_FALL)
                    if (e.onGround) {
                        e.vx = 0f
                        e.facing = if (p.x < e.x) -1 else 1
                        // A larva on the ground faces the player and hops toward them every 0.7 s.
                        if (e.t > 0.7f) { e.t = 0f; e.vy = -220f; e.vx = e.facing * 95f }
                    }
                    moveBody(e, dt, false, false)
                    if (touchesAcid(e) || e.y > level.pixelH + 20f || !onScreen(e.x, e.y, 80f)) e.alive = false
                }
                EnemyKind.NEST -> {
                    if (e.t > 2.6f / diff && onScreen(e.x, e.y) &&
                        enemies.count { b -> b.kind == EnemyKind.LARVA } < 5) {
                        e.t = 0f
                        val down = e.arg == 1
                        val l = Enemy(EnemyKind.LARVA, e.x, if (down) e.y + 10f else e.y - 4f)
                        l.w = 14f; l.h = 10f; l.facing = if (p.x < e.x) -1 else 1
                        // A ceiling nest drops its larva straight down; a floor nest throws it up
                        // and toward the player.
                        l.vx = if (down) 0f else l.facing * 90f
                        l.vy = if (down) 0f else -260f
                        enemies.add(l)
                    }
                }
            }

            // Colisión enemigo ↔ jugador
            if (e.alive && e.harmful && !p.dead) {
                p.hitbox(box)
                val ex0: Float; val ey0: Float; val ex1: Float; val ey1: Float
                when (e.kind) {
                    EnemyKind.SNIPER -> if (e.vulnerable) {
                        ex0 = e.x - 6f; ey0 = e.y - 22f; ex1 = e.x + 6f; ey1 = e.y
                    } else { ex0 = e.x - 6f; ey0 = e.y - 8f; ex1 = e.x + 6f; ey1 = e.y }
                    EnemyKind.CANNON -> { ex0 = e.x - 13f; ey0 = e.y - e.phase * 18f; ex1 = e.x + 13f; ey1 = e.y }
                    EnemyKind.POD -> { ex0 = e.x - 11f; ey0 = e.y - 7f; ex1 = e.x + 11f; ey1 = e.y + 7f }
                    EnemyKind.ROCK -> { ex0 = e.x - 9f; ey0 = e.y - 9f; ex1 = e.x + 9f; ey1 = e.y + 9f }
                    EnemyKind.BARRIER -> { ex0 = e.x - 4f; ey0 = 32f; ex1 = e.x + 4f; ey1 = e.y }
                    EnemyKind.FLAME -> {
                        val h = if (e.angle > 1.9f) ((e.angle - 1.9f) / 0.25f).coerceAtMost(1f) * 60f else 0f
                        ex0 = e.x - 6f; ey0 = e.y - h; ex1 = e.x + 6f; ey1 = e.y
                    }
                    else -> { ex0 = e.x - e.w / 2; ey0 = e.y - e.h; ex1 = e.x + e.w / 2; ey1 = e.y }
                }
                if (box[0] < ex1 && box[2] > ex0 && box[1] < ey1 && box[3] > ey0) killPlayer()
            }
        }
    }

    /** Caja (x0,y0,x1,y1) del enemigo según su estado actual. */
    fun enemyBox(e: Enemy): FloatArray {
        // Boxes are anchored at the feet (y is the bottom edge) except pods and rocks, which are
        // centred; each call returns a new array.
        return when (e.kind) {
            EnemyKind.SNIPER -> if (e.vulnerable) floatArrayOf(e.x - 6f, e.y - 22f, e.x + 6f, e.y)
                                else floatArrayOf(e.x - 6f, e.y - 8f, e.x + 6f, e.y)
            EnemyKind.CANNON -> floatArrayOf(e.x - 13f, e.y - e.phase * 18f, e.x + 13f, e.y)
            EnemyKind.POD -> floatArrayOf(e.x - 11f, e.y - 7f, e.x + 11f, e.y + 7f)
            EnemyKind.ROCK -> floatArrayOf(e.x - 9f, e.y - 9f, e.x + 9f, e.y + 9f)
            EnemyKind.BARRIER -> floatArrayOf(e.x - 4f, 32f, e.x + 4f, e.y)
            EnemyKind.FLAME -> {
                val h = if (e.angle > 1.9f) ((e.angle - 1.9f) / 0.25f).coerceAtMost(1f) * 60f else 0f
                floatArrayOf(e.x - 6f, e.y - h, e.x + 6f, e.y)
            }
            else -> floatArrayOf(e.x - e.w / 2, e.y - e.h, e.x + e.w / 2, e.y)
        }
    }

    /** Granada de trayectoria aproximada hacia el jugador. */
    private fun throwGrenade(x: Float, y: Float) {
        val p = player
        val dx = p.x - x
        val needY = (p.y - 8f) - y
        // tiempo de vuelo según la distancia horizontal
        val t = (abs(dx) / 420f + 0.85f)
        val vx = (dx / t).coerceIn(-220f, 220f)
        // Solves y + vy·t + ½·g·t² = target; for dx = 210 the time is 1.35 s and vx about 155.6
        // px/s. Clamping vx to ±220 shortens throws at long range.
        val vy = (needY - 0.5f * SHELL_G * t * t) / t
        bullets.add(Bullet(x, y, vx, vy, BulletKind.GRENADE, false))
    }

    private fun killEnemy(e: Enemy) {
        e.alive = false
        addScore(e.score)
        val big = e.kind == EnemyKind.TURRET || e.kind == EnemyKind.CANNON ||
            e.kind == EnemyKind.SENSOR || e.kind == EnemyKind.NEST
        // Large stationary kinds get the bigger explosion and sound.
        fx.add(Fx(e.x, e.y - e.h / 2, if (big) FxKind.BIG_EXPLOSION else FxKind.EXPLOSION, if (big) 1.2f else 0.9f))
        sounds.add(if (big) Sound.EXPLOSION else Sound.ENEMY_DIE)
        if (e.kind == EnemyKind.POD || e.kind == EnemyKind.SENSOR) {
            // The drop's weapon comes from the spawn argument, clamped so index 0 is never chosen.
            val w = Weapon.entries[e.arg.coerceIn(1, Weapon.entries.size - 1)]
            // The item pops up and to the right before `updateItems` lets it fall.
            items.add(Item(w, e.x, e.y - 4f).also { it.vy = -230f; it.vx = 45f })
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  PROYECTILES
    // ════════════════════════════════════════════════════════════════
    private fun updateBullets(dt: Float) {
        val p = player
        for (bu in bullets) {
            if (!bu.alive) continue
            bu.t += dt
            // movimiento según tipo
            when (bu.kind) {
                // `ox`/`oy` travel in a straight line while the visible shot circles them with
                // radius 11 at 15 rad/s; the cos − 1 term makes the offset zero at launch.
                BulletKind.FIRE -> { bu.ox += bu.vx * dt; bu.oy += bu.vy * dt
                    val r = 11f; val ang = bu.t * 15f
                    val sp = hypot(bu.vx, bu.vy)
                    val ux = bu.vx / sp; val uy = bu.vy / sp
                    bu.x = bu.ox - sin(ang) * uy * r + (cos(ang) - 1f) * ux * r * 0.7f
                    bu.y = bu.oy + sin(ang) * ux * r + (cos(ang) - 1f) * uy * r * 0.7f }
                BulletKind.SHELL, BulletKind.GRENADE, BulletKind.BOMB -> {
                    // Bombs fall at 480 px/s², other shells at `SHELL_G`.
                    bu.vy += (if (bu.kind == BulletKind.BOMB) 480f else SHELL_G) * dt
                    val oy = bu.y; val ny = bu.y + bu.vy * dt
                    bu.x += bu.vx * dt
                    // impacto con suelo / plataforma
                    if (bu.vy > 0f && crossesSurface(bu.x, oy, ny)) {
                        bu.y = floor(ny / T) * T
                        explodeShell(bu)
                    } else bu.y = ny
                    // Shells also expire after 4 s.
                    if (bu.t > 4f) bu.alive = false
                }
                BulletKind.DISC -> {
                    bu.vy += 600f * dt
                    bu.x += bu.vx * dt; bu.y += bu.vy * dt
                    // Discs bounce at 7 px above the boss floor, rebounding at 260 px/s every
                    // time.
                    if (bu.y > floorY - 7f && bu.vy > 0f) { bu.y = floorY - 7f; bu.vy = -260f }
                }
                else -> { bu.x += bu.vx * dt; bu.y += bu.vy * dt }
            }
            // Any projectile 24 px outside the view is removed.
            if (!onScreen(bu.x, bu.y, 24f)) { bu.alive = false; continue }

            if (bu.friendly) hitEnemies(bu) else {
                // impacta al jugador
                if (p.dead) continue
                p.hitbox(box)
                // Tests a square of half-size `radius` around the bullet against the player box.
                val r = bu.radius
                if (bu.x + r > box[0] && bu.x - r < box[2] && bu.y + r > box[1] && bu.y - r < box[3]) {
                    if (bu.kind == BulletKind.SHELL || bu.kind == BulletKind.GRENADE || bu.kind == BulletKind.BOMB) {
                        explodeShell(bu)
                    } else bu.alive = false
                    // Any hit starts a non-forced kill, which the player's protections may still
                    // block.
                    killPlayer()
                }
            }
        }
    }

    private fun crossesSurface(x: Float, y0: Float, y1: Float): Boolean {
        val c = fl(x)
        for (r in fl(y0)..fl(y1)) {
            val sy = r * T
            if (y0 <= sy && y1 >= sy) {
                val t = level.tile(c, r)
                // Only the top face of a stack counts, and water and acid surfaces also stop
                // shells.
                if ((t == Tile.SOLID || t == Tile.PLATFORM || t == Tile.BRIDGE || t == Tile.WATER || t == Tile.ACID) && level.tile(c, r - 1) == Tile.EMPTY) return true
            }
        }
        return false
    }

    private fun explodeShell(b: Bullet) {
        b.alive = false
        fx.add(Fx(b.x, b.y - 6f, FxKind.EXPLOSION, 1.1f))
        sounds.add(Sound.EXPLOSION)
        val p = player
        // The blast kills within 16 px horizontally and 22 px vertically of a point 12 px above
        // the player's feet.
        if (!p.dead && abs(p.x - b.x) < 16f && abs(p.y - 12f - b.y) < 22f) killPlayer()
    }

    private fun hitEnemies(b: Bullet) {
        // impacta enemigos
        val r = b.radius + if (b.kind == BulletKind.LASER) 3f else 0f
        for (e in enemies) {
            // Zero-width enemies, the rock droppers, can never be hit.
            if (!e.alive || e.w == 0f) continue
            if (b.pierced?.contains(e) == true) continue
            val bb = enemyBox(e)   // caja según estado
            if (b.x + r > bb[0] && b.x - r < bb[2] && b.y + r > bb[1] && b.y - r < bb[3]) {
                if (!e.vulnerable) {
                    // Sensors, cannons and snipers absorb shots while shut; other invulnerable
                    // kinds let bullets pass through.
                    if (e.kind == EnemyKind.SENSOR || e.kind == EnemyKind.CANNON || e.kind == EnemyKind.SNIPER) {
                        b.alive = false; fx.add(Fx(b.x, b.y, FxKind.SPARK)); sounds.add(Sound.ARMOR); return
                    }
                    continue
                }
                damageEnemy(e, b.damage)
                fx.add(Fx(b.x, b.y, FxKind.SPARK))
                // Lasers continue and can hit more targets on the same frame; other shots stop at
                // the first hit.
                if (b.kind == BulletKind.LASER) { b.pierced?.add(e); continue }
                b.alive = false; return
            }
        }
        // impacta al jefe
        val bo = boss ?: return
        // A dying boss takes no more hits.
        if (bo.dying) return
        for (part in bo.parts) {
            if (!part.alive || (b.pierced?.contains(part) == true)) continue
            if (part.contains(b.x, b.y, r)) {
                if (!part.vulnerable) {
                    // pieza blindada: chispas y el disparo se pierde
                    b.alive = false; fx.add(Fx(b.x, b.y, FxKind.SPARK)); sounds.add(Sound.ARMOR); return
                }
                part.hp -= b.damage; part.flash = 0.08f
                fx.add(Fx(b.x, b.y, FxKind.SPARK))
                sounds.add(Sound.HIT)
                // Destroying the last core starts the boss death sequence in `destroyPart`.
                if (part.hp <= 0) destroyPart(bo, part)
                if (b.kind == BulletKind.LASER) { b.pierced?.add(part); continue }
                b.alive = false; return
            }
        }
    }

    private fun damageEnemy(e: Enemy, dmg: Int) {
        e.hp -= dmg; e.flash = 0.08f
        if (e.hp <= 0) killEnemy(e) else sounds.add(Sound.HIT)
    }

    // ════════════════════════════════════════════════════════════════
    //  ÍTEMS / EXPLOSIONES / FX
    // ════════════════════════════════════════════════════════════════

    private fun updateItems(dt: Float) {
        val p = player
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            item.t += dt
            if (!item.onGround) {
                // Items fall at 520 px/s², up to 260 px/s, and stop sliding once landed.
                item.vy = (item.vy + 520f * dt).coerceAtMost(260f)
                moveBody(item, dt, true, false)
                if (item.onGround) item.vx = 0f
            }
            // Items are lost below the map, 30 px behind a horizontal camera, or 40 px below a
            // vertical one.
            if (item.y > level.pixelH + 20f || (!level.vertical && item.x < camX - 30f) ||
                (level.vertical && item.y > camY + VIEW_H + 40f)) { iterator.remove(); continue }
            // Pickup box: within 16 px horizontally, and the item's vertical span overlapping from
            // 30 px above to 4 px below the feet.
            if (!p.dead && abs(p.x - item.x) < 16f && p.y - 30f < item.y && p.y + 4f > item.y - item.h) {
                applyItem(item.weapon); iterator.remove()
            }
        }
    }

    fun applyItem(w: Weapon) {
        val p = player
        when (w) {
            // Rapid fire and shield stack on top of the current weapon; every other value replaces
            // it.
            Weapon.RAPID -> p.rapid = true
            Weapon.SHIELD -> p.shield = 14f
            else -> p.weapon = w
        }
        addScore(1000)
        sounds.add(Sound.POWERUP)
    }

    private fun updateFx(dt: Float) {
        val iterator = fx.iterator()
        while (iterator.hasNext()) {
            val f = iterator.next()
            f.t += dt
            // Debris falls under 500 px/s² and smoke rises at 14 px/s; the other kinds stay put
            // until their life ends.
            if (f.kind == FxKind.DEBRIS) { f.vy += 500f * dt; f.x += f.vx * dt; f.y += f.vy * dt }
            if (f.kind == FxKind.SMOKE) f.y -= 14f * dt
            if (f.t > f.life) iterator.remove()
        }
    }

    private fun quantize(a: Float, steps: Int): Float {
        val q = (2 * PI / steps).toFloat()
        // Rounds to the nearest multiple of 2π/steps; with 8 steps, 0.5 rad becomes 0.785 rad.
        return (a / q).roundToInt() * q
    }

    // ════════════════════════════════════════════════════════════════
    //  JEFES  (partes AABB independientes pegadas al mapa)
    // ════════════════════════════════════════════════════════════════

    private fun spawnBoss() {
        // The fourth level and later use the hard layouts and extra hit points.
        val hard = levelIndex >= 3   // desde el nivel 4: más vida y más duro
        val b = Boss(level.def.boss, hard)
        // Every layout is placed relative to the right edge of the map.
        val cx = level.pixelW
        when (b.kind) {
            BossKind.WALL -> {
                b.x = cx - 112f
                b.parts.add(Part(b.x + 6f, floorY - 26f, 26f, 32f, if (hard) 70 else 45, true))
                b.parts.add(Part(b.x - 6f, floorY - 104f, 18f, 12f, 12))
                b.parts.add(Part(b.x - 6f, floorY - 136f, 18f, 12f, 12))
                if (hard) b.parts.add(Part(b.x - 6f, floorY - 72f, 18f, 12f, 12))
                // Staggered timers keep the cannons from firing together.
                b.parts.forEachIndexed { i, p -> p.t = i * 0.5f }
            }
            BossKind.CORE -> {
                b.x = cx - 48f
                b.parts.add(Part(b.x - 12f, floorY - 78f, 28f, 36f, if (hard) 70 else 45, true))
                b.parts.add(Part(b.x - 10f, floorY - 22f, 18f, 16f, 8))
                b.parts.add(Part(b.x - 10f, floorY - 150f, 18f, 16f, 8))
                b.parts.add(Part(b.x - 84f, 41f, 18f, 16f, 8))
                b.parts.add(Part(b.x - 156f, 41f, 18f, 16f, 8))
                b.parts.forEachIndexed { i, p -> p.t = i * 0.45f }
            }
            BossKind.HELICOPTER -> {
                b.x = cx / 2f; b.y = -50f
                b.parts.add(Part(b.x, b.y, 82f, 28f, 75, true).also { it.harmful = true })
            }
            BossKind.TANK -> {
                b.x = cx + 70f; b.y = floorY
                b.parts.add(Part(b.x - 6f, floorY - 40f, 36f, 22f, if (hard) 85 else 70, true))
                // The tank hull has 999 hit points, starts invulnerable and harms on contact.
                b.parts.add(Part(b.x, floorY - 17f, 96f, 32f, 999).also { it.vulnerable = false; it.harmful = true })
            }
            BossKind.GIANT -> {
                b.x = cx - 48f; b.y = floorY
                b.parts.add(Part(b.x, b.y - 32f, 34f, 62f, 95, true).also { it.harmful = true })
            }
            BossKind.COLOSSUS -> {
                b.x = cx - 64f
                b.parts.add(Part(b.x - 30f, floorY - 124f, 32f, 32f, 150, true))
                b.parts.add(Part(b.x - 100f, floorY - 112f, 26f, 26f, 30).also { it.harmful = true })
                b.parts.add(Part(b.x - 100f, floorY - 62f, 26f, 26f, 30).also { it.harmful = true })
            }
        }
        boss = b
        sounds.add(Sound.BOSS_ALARM)
        // despeje de la zona
        enemies.removeAll { it.kind == EnemyKind.RUNNER || it.kind == EnemyKind.POD || it.kind == EnemyKind.ROCK_DROP }
    }

    private fun destroyPart(b: Boss, part: Part) {
        part.alive = false
        fx.add(Fx(part.x, part.y, FxKind.BIG_EXPLOSION, 1.4f))
        sounds.add(Sound.EXPLOSION)
        // Non-core parts give 1000 points.
        addScore(if (part.core) 0 else 1000)
        val coreAlive = b.parts.any { it.core && it.alive }
        // The boss dies when every core part is gone, whatever other parts remain.
        if (!coreAlive) {
            b.dying = true; b.dyingTime = 0f
            addScore(10_000)
            flash = 1f; shake = 8f
            sounds.add(Sound.BIG_EXPLOSION)
            // despeja la pantalla
            for (e in enemies) { if (e.kind != EnemyKind.ROCK_DROP) fx.add(Fx(e.x, e.y - e.h / 2, FxKind.EXPLOSION)); e.alive = false }
            bullets.forEach { if (!it.friendly) it.alive = false }
        }
    }

    private fun updateBoss(dt: Float) {
        val b = boss ?: return
        val p = player
        b.t += dt
        b.parts.forEach { it.flash = (it.flash - dt).coerceAtLeast(0f) }

        if (b.dying) {
            b.dyingTime += dt
            // Fires when the count of eighths of a second changes, giving 8 explosions per second
            // for 2.4 s around the first part.
            if ((b.dyingTime * 8f).toInt() != ((b.dyingTime - dt) * 8f).toInt() && b.dyingTime < 2.4f) {
                val c = b.parts.first()
                fx.add(Fx(c.x + rnd.nextFloat() * 90f - 45f, c.y + rnd.nextFloat() * 90f - 45f,
                    FxKind.BIG_EXPLOSION, 1.2f))
                sounds.add(Sound.EXPLOSION)
                shake = 4f
            }
            // el helicóptero cae desde el aire
            if (b.kind == BossKind.HELICOPTER) { b.y += 60f * dt; b.parts.forEach { it.y = b.y
                it.x = b.x } }
            // Moves to CLEAR 3 s into the death sequence, but only while the player is alive.
            if (b.dyingTime > 3f && !p.dead) setState(State.CLEAR)
            return
        }

        when (b.kind) {
            BossKind.WALL -> {
                // cada tapa arma un cañón que bombardea al jugador
                for (part in b.parts) {
                    if (!part.alive || part.core) continue
                    part.t += dt
                    // apunta solo hacia la izquierda (entre 108° y 234°)
                    part.angle = quantize(angleTo(part.x, part.y).let { if (it < 0f) it + (2 * PI).toFloat() else it }, 12).coerceIn(1.8849556f, 4.0840707f)
                    if (part.t > 1.8f / diff && !p.dead) {
                        part.t = rnd.nextFloat() * 0.4f
                        if (b.hard && rnd.nextBoolean()) {
                            // granada arqueada hacia el jugador
                            val dx = p.x - part.x
                            // Hard walls may throw a shell that covers the horizontal gap in 1.2
                            // s, launched upward at 200 px/s.
                            bullets.add(Bullet(part.x - 8f, part.y, dx / 1.2f, -200f, BulletKind.SHELL, false))
                        } else enemyShot(part.x - 9f, part.y, part.angle, 105f)
                    }
                }
                // refuerzos ocasionales
                b.attack += dt
                // A rifleman appears every 4.5 s when none stands to the right of the wall.
                if (b.attack > 4.5f && enemies.none { it.kind == EnemyKind.RIFLEMAN && it.x > b.x }) {
                    b.attack = 0f
                    spawnEnemy(Spawn(EnemyKind.RIFLEMAN, b.x + 40f, 32f))
                }
            }
            BossKind.CORE -> {
                val core = b.core
                val cyc = b.t % 3.4f
                val open = cyc > 1.8f
                // Fires only on the frame the core switches from closed to open, since
                // `vulnerable` is still false then.
                if (open && !core.vulnerable && core.alive && !p.dead) {
                    // el núcleo se abre: dispara ráfaga en tres direcciones
                    for (i in -1..1) enemyShot(core.x - 14f, core.y, angleTo(core.x, core.y) + i * 0.25f, 100f)
                }
                core.vulnerable = open
                // cañones de los lados
                for (part in b.parts) {
                    if (!part.alive || part.core) continue
                    part.t += dt
                    part.angle = quantize(angleTo(part.x, part.y), 12)
                    if (part.t > 2.1f / diff && !p.dead) {
                        part.t = 0f
                        // On hard, cannons near the top may drop bombs instead of shooting.
                        if (b.hard && part.y < 48f && rnd.nextBoolean()) {
                            bullets.add(Bullet(part.x, part.y + 8f, 0f, 20f, BulletKind.BOMB, false))
                        } else enemyShot(part.x + cos(part.angle) * 10f, part.y + sin(part.angle) * 10f,
                            part.angle, 110f)
                    }
                }
                b.attack += dt
                // Hard cores send runners from the left edge every 5 s while fewer than two exist.
                if (b.hard && b.attack > 5f && enemies.count { it.kind == EnemyKind.RUNNER } < 2) {
                    b.attack = 0f
                    val r = Enemy(EnemyKind.RUNNER, camX - 8f, floorY); r.facing = 1
                    enemies.add(r)
                }
            }
            BossKind.HELICOPTER -> {
                val heli = b.core   // cuerpo del helicóptero
                val entryY = 66f
                if (!b.entered) {
                    // Descends from -50 at 70 px/s, about 1.66 s, untouchable until it reaches y =
                    // 66.
                    b.y += 70f * dt
                    if (b.y >= entryY) b.entered = true
                    heli.vulnerable = false
                } else {
                    heli.vulnerable = true
                    // Sways across the map centre, keeping 104 px from each side, and bobs 8 px.
                    b.x = level.pixelW / 2f + sin(b.t * 0.55f) * ((level.pixelW / 2f) - 64f - 40f)
                    b.y = entryY + sin(b.t * 1.7f) * 8f
                    b.attack += dt
                    b.attack2 += dt
                    if (b.attack > 1.3f / diff) {      // bombas
                        b.attack = 0f
                        bullets.add(Bullet(b.x, b.y + 14f, 0f, 30f, BulletKind.BOMB, false))
                    }
                    if (b.attack2 > 2.6f / diff && !p.dead) {     // ráfaga dirigida
                        b.attack2 = 0f
                        val a = angleTo(b.x, b.y + 10f)
                        for (i in -2..2) enemyShot(b.x, b.y + 10f, a + i * 0.22f, 100f)
                    }
                }
                // The body part follows the boss position every frame.
                heli.x = b.x; heli.y = b.y
            }
            BossKind.TANK -> {
                val stopX = level.pixelW - 72f
                if (!b.entered) { b.x -= 40f * dt; if (b.x <= stopX) b.entered = true }
                else {
                    // After entry the tank rolls back and forth between `stopX` - 72 and `stopX`.
                    b.x = stopX - 36f + cos(b.t * 0.5f) * 36f
                    b.attack += dt; b.attack2 += dt
                    if (b.attack > 2.3f / diff && !p.dead) {
                        b.attack = 0f
                        // granada parabólica hacia el jugador
                        val dx = p.x - (b.x - 40f)
                        val t = 1.2f
                        bullets.add(Bullet(b.x - 40f, floorY - 48f, dx / t,
                            (-210f * t * t + (p.y - floorY + 40f)) / t, BulletKind.SHELL, false))
                        fx.add(Fx(b.x - 40f, floorY - 48f, FxKind.SMOKE))
                        sounds.add(Sound.EXPLOSION)
                    }
                    if (b.attack2 > 3.6f / diff && !p.dead) {
                        // A negative reset adds 0.6 s to the next volley interval.
                        b.attack2 = -0.6f
                        repeat(3) { i -> bullets.add(Bullet(b.x - 48f - i * 14f, floorY - 22f,
                            -150f * diff, 0f, BulletKind.ENEMY, false)) }
                        sounds.add(Sound.ENEMY_SHOT)
                    }
                }
                b.parts[0].x = b.x - 6f; b.parts[1].x = b.x
            }
            BossKind.GIANT -> {
                val body = b.core
                val dx = p.x - b.x
                b.vy = (b.vy + GRAVITY * dt).coerceAtMost(MAX_FALL)
                if (b.onGround) {
                    // Walks toward the player at 38·`diff` px/s while more than 70 px away, and
                    // stands still when closer.
                    b.vx = if (abs(dx) > 70f) sign(dx) * 38f * diff else 0f
                }
                b.attack2 += dt
                if (b.onGround && abs(dx) < 100f && b.attack2 > 2.4f) {    // salta hacia el jugador si está cerca
                    b.attack2 = 0f; b.vy = -360f; b.vx = sign(dx) * 95f; b.onGround = false
                }
                b.x = (b.x + b.vx * dt).coerceIn(camX + 24f, level.pixelW - 24f)
                b.y += b.vy * dt
                if (b.y >= floorY) {
                    // A heavy landing, falling faster than 200 px/s, shakes the screen.
                    if (!b.onGround && b.vy > 200f) { shake = 5f; sounds.add(Sound.ARMOR) }
                    b.y = floorY; b.vy = 0f; b.onGround = true
                } else b.onGround = false
                b.attack += dt
                if (b.attack > 1.9f / diff && !p.dead) {       // disco-sierra
                    b.attack = 0f
                    val dir = if (dx < 0f) -1f else 1f
                    bullets.add(Bullet(b.x + dir * 18f, b.y - 44f, dir * 140f, -140f, BulletKind.DISC, false))
                }
                body.x = b.x; body.y = b.y - 32f
            }
            BossKind.COLOSSUS -> {
                val head = b.core
                // posicionamiento orbital: centro escalable en función del mapa
                val centerX = level.pixelW - 64f
                val hands = b.parts.filter { !it.core }
                val shoulders = listOf(centerX - 44f to floorY - 92f, centerX - 34f to floorY - 50f)
                hands.forEachIndexed { i, hand ->
                    val ang = (sin(b.t * (1f + i * 0.3f) + i * 2f) * 0.75f + PI).toFloat()
                    hand.x = shoulders[i].first + cos(ang) * 64f
                    hand.y = shoulders[i].second + sin(ang) * 64f
                    hand.angle = ang
                    if (hand.alive) {
                        hand.t += dt
                        if (hand.t > (2.2f + i * 0.4f) / diff && !p.dead) {
                            hand.t = 0f
                            enemyShot(hand.x, hand.y, angleTo(hand.x, hand.y), 110f)
                        }
                    }
                }
                b.attack += dt
                // Spits a larva every 3.2/`diff` s while fewer than four larvae exist.
                if (b.attack > 3.2f / diff && enemies.count { it.kind == EnemyKind.LARVA } < 4) {
                    b.attack = 0f
                    val larva = Enemy(EnemyKind.LARVA, head.x - 12f, head.y + 16f)
                    larva.w = 14f; larva.h = 10f; larva.vx = -110f; larva.vy = -120f
                    enemies.add(larva); sounds.add(Sound.ENEMY_SHOT)
                }
                b.attack2 += dt
                val dragging = hands.none { it.alive }
                // Once both hands are gone the head fires every 1.5 s instead of 3.4 s, both
                // divided by `diff`.
                if (b.attack2 > (if (dragging) 1.5f else 3.4f) / diff && !p.dead) {
                    b.attack2 = 0f
                    val a = angleTo(head.x, head.y)
                    for (i in -1..1) enemyShot(head.x - 10f, head.y + 6f, a + i * 0.3f, 95f)
                }
            }
        }

        // Colisión partes dañinas ↔ jugador
        if (!p.dead) {
            p.hitbox(box)
            for (part in b.parts) {
                if (!part.alive || !part.harmful) continue
                // Boss parts are centred boxes of half-width w/2 and half-height h/2, unlike
                // feet-anchored enemies.
                if (box[0] < part.x + part.w / 2 && box[2] > part.x - part.w / 2 &&
                    box[1] < part.y + part.h / 2 && box[3] > part.y - part.h / 2) killPlayer()
            }
        }
    }

    companion object {
        /**
         * Speeds are in px/s and accelerations in px/s².
         */
        const val GRAVITY = 900f
        const val JUMP_SPEED = 335f
        const val MAX_FALL = 420f
        const val RUN_SPEED = 82f
        const val SHELL_G = 420f
        /**
         * How far below the water surface a swimmer's feet rest.
         */
        const val SINK = 10f
    }
}
