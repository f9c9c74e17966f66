/*
 * Exercises Game with a plain Input and no view, advancing time only through run, which calls
 * update in 1/60 s steps. Each Input press is followed by at least one step before the state is
 * checked. The tests walk the title, intro, pause, game-over and continue menus, then cover lives
 * and score, the licence and upsell, the ending, the vertical level, and tile collisions, with
 * positions given in units of T.
 */
package com.example.comando

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The game's own jobs, through Game and Input joined as GameView joins them. */
class GameTest {
    private val input = Input()
    private val game = Game(input)

    @Test
    fun aLevelStartsAndThePlayerRunsJumpsShootsAndPicksUpAWeapon() {
        game.run(0.1f)
        assertEquals(Music.TITLE, game.music)
        input.pressStart(); game.run(0.1f)
        assertEquals(State.INTRO, game.state)
        // START is pressed again only after 0.7 s of intro; startPlaying repeats the same timing.
        game.run(0.7f); input.pressStart(); game.run(0.1f)
        assertEquals(State.PLAYING, game.state)
        assertEquals(Music.JUNGLE, game.music)

        val x0 = game.player.x
        input.keyRight = true; game.run(1f); input.keyRight = false
        // One second of holding right must cover more than 60 pixels.
        assertTrue(game.player.x > x0 + 60f)

        input.pressJump(); game.run(0.1f)
        assertTrue(game.player.spinning && game.player.vy < 0f)
        game.run(1f)
        assertTrue(game.player.onGround && !game.player.spinning)

        input.pressFire(); game.run(1f / 60f)
        assertTrue(game.bullets.any { it.friendly && it.kind == BulletKind.RIFLE })
        assertTrue(Sound.SHOT in game.sounds)

        game.items.add(Item(Weapon.SPREAD, game.player.x, game.player.y))
        game.run(0.3f)
        assertEquals(Weapon.SPREAD, game.player.weapon)
        assertTrue(game.items.isEmpty())
        input.pressFire(); game.run(1f / 60f)
        // One press with SPREAD fires five bullets.
        assertEquals(5, game.bullets.count { it.kind == BulletKind.SPREAD })
    }

    @Test
    fun pauseFreezesThePlayAndResumesOrQuitsToTheTitle() {
        game.startPlaying()
        input.requestPause(); game.run(1f / 60f)
        assertEquals(State.PAUSED, game.state)
        val x = game.player.x
        input.keyRight = true; game.run(0.5f); input.keyRight = false
        assertEquals(x, game.player.x)

        input.pressStart(); game.run(1f / 60f)
        assertEquals(State.PLAYING, game.state)
        input.pressStart(); game.run(1f / 60f)
        assertEquals(State.PAUSED, game.state)
        input.pressDown(); input.pressStart(); game.run(1f / 60f)
        assertEquals(State.TITLE, game.state)
    }

    @Test
    fun losingTheLastLifeEndsInGameOverWithThreeContinues() {
        game.startPlaying()
        game.lives = 1
        // With one life left, a forced death followed by 1.7 s reaches game over.
        game.killPlayer(true); game.run(1.7f)
        assertEquals(State.GAME_OVER, game.state)
        assertEquals(listOf("CONTINUAR (3)", "SALIR"), game.gameOverOptions())
        input.pressStart(); game.run(0.5f)
        // The first moments of game over ignore START; 0.5 s is still inside them.
        assertEquals("a press during the first moments is ignored", State.GAME_OVER, game.state)

        game.run(1f); input.pressStart(); game.run(1f / 60f)
        // The continue restarts level 0 at its intro with 3 lives and takes one of the 3
        // continues.
        assertEquals(State.INTRO, game.state)
        assertEquals(3, game.lives)
        assertEquals(2, game.continues)
        assertEquals(0, game.levelIndex)

        game.continues = 0
        // 2.9 s lets the intro run out before the second death; with continues at 0 the only
        // option is SALIR, so START leaves for the title.
        game.run(2.9f); game.lives = 1; game.killPlayer(true); game.run(3f)
        assertEquals(listOf("SALIR"), game.gameOverOptions())
        input.pressStart(); game.run(1f / 60f)
        assertEquals(State.TITLE, game.state)
    }

    @Test
    fun livesAreLostOnHitsFallsAndAcidAndTheHitPlayerComesBack() {
        game.startPlaying()
        val p = game.player
        // A motionless enemy bullet placed 20 pixels above the player's feet hits within one step,
        // and lives go from 3 to 2.
        game.bullets.add(Bullet(p.x, p.y - 20f, 0f, 0f, BulletKind.ENEMY, false))
        game.run(1f / 60f)
        assertTrue(p.dead)
        assertEquals(2, game.lives)
        game.run(1.7f)
        assertFalse(p.dead)
        assertTrue("protected for a moment after coming back", p.invuln > 0f)

        p.invuln = 0f
        // Falling below the level's pixel height costs a life within one step, taking lives from 2
        // to 1.
        p.y = game.level.pixelH + 40f
        game.run(1f / 60f)
        assertEquals(1, game.lives)

        // Level index 5 has acid in its bottom row; the player, dropped over its first acid
        // column, loses one of three lives within 0.2 s.
        val energy = Game(Input()).apply { play(5) }
        val acid = (0 until energy.level.w).first { energy.level.tile(it, energy.level.h - 1) == Tile.ACID }
        energy.player.x = acid * T + 8f; energy.player.y = 13 * T
        energy.run(0.2f)
        assertEquals(2, energy.lives)
    }

    @Test
    fun anExtraLifeComesAtTwentyThousandAndThenEveryFiftyThousand() {
        // Points 1 to 19,999 give no life and the 20,000th gives the fourth. After 49,999 more
        // (69,999) nothing changes, and 70,000 gives the fifth: 50,000 after the first.
        game.addScore(19_999)
        assertEquals(3, game.lives)
        game.addScore(1)
        assertEquals(4, game.lives)
        assertTrue(Sound.ONE_UP in game.sounds)
        game.addScore(49_999)
        assertEquals(4, game.lives)
        game.addScore(1)
        assertEquals(5, game.lives)
    }

    @Test
    fun clearingLevelOneUnlicensedOffersTheUnlockAndALicenceGoesOnToLevelTwo() {
        game.startPlaying()
        game.invincible = true
        game.destroyBoss()
        assertEquals(State.CLEAR, game.state)
        // Without a licence, the clear leads after 4.3 s to UPSELL instead of level 2. START there
        // sets purchaseRequest and leaves the state as it was.
        game.run(4.3f)
        assertEquals(State.UPSELL, game.state)
        game.run(0.9f); input.pressStart(); game.run(1f / 60f)
        assertTrue(game.purchaseRequest.get())
        assertEquals(State.UPSELL, game.state)

        // Setting licensed while in UPSELL is enough: the next step opens the intro of level index
        // 1 and raises maxLevel to 1.
        game.licensed = true
        game.run(1f / 60f)
        assertEquals(State.INTRO, game.state)
        assertEquals(1, game.levelIndex)
        assertEquals(1, game.maxLevel)
    }

    @Test
    fun licensedPlayContinuesFromTheSavedLevelAndTheLastBossLeadsToTheEnding() {
        game.licensed = true
        // 7 is the 0-based index of level 8, so the title adds its continue option as the second
        // entry.
        game.maxLevel = 7   // restored from the saved progress
        assertEquals(listOf("NUEVA PARTIDA", "CONTINUAR: NIVEL 8"), game.titleOptions())
        input.pressDown(); game.run(1f / 60f)
        input.pressStart(); game.run(1f / 60f)
        assertEquals(7, game.levelIndex)
        game.run(0.7f); input.pressStart(); game.run(0.1f)
        game.invincible = true
        game.destroyBoss()
        assertEquals(State.CLEAR, game.state)
        game.run(4.3f)
        // Clearing the last level leads to ENDING with its own music instead of another intro.
        // START after 4.1 s returns to the title.
        assertEquals(State.ENDING, game.state)
        assertEquals(Music.ENDING, game.music)
        game.run(4.1f); input.pressStart(); game.run(1f / 60f)
        assertEquals(State.TITLE, game.state)
    }

    @Test
    fun theWaterfallClimbsUpToItsHelicopter() {
        val fall = Game(input).apply { licensed = true; play(2) }
        assertTrue(fall.level.vertical)
        val startCam = fall.camY
        fall.invincible = true
        fall.destroyBoss()
        // Screen y grows downward, so a smaller camY shows that the camera climbed with the
        // player.
        assertTrue(fall.camY < startCam)
        assertEquals(State.CLEAR, fall.state)
    }

    @Test
    fun bodiesLandOnGroundAndLedgesStopAtWallsAndDropThroughLedges() {
        game.startPlaying()
        val p = game.player
        // Falling onto the ledge of tiles 6-14, row 8.
        p.x = 8 * T + 8f; p.y = 6 * T; p.vy = 0f
        game.run(0.5f)
        assertTrue(p.onGround)
        assertEquals(8 * T, p.y)
        assertEquals(Tile.PLATFORM, p.groundTile)
        // Down + jump drops through the ledge onto the ground below.
        input.keyDown = true; input.pressJump(); game.run(0.6f); input.keyDown = false
        // The feet end on the top edge of row 12, the ground row.
        assertEquals(12 * T, p.y)
        assertEquals(Tile.SOLID, p.groundTile)
        // Running into the raised ground at tile 38 stops at its side.
        p.x = 36 * T; p.y = 12 * T; p.vy = 0f
        input.keyRight = true; game.run(0.6f); input.keyRight = false
        // The player stops short of 38 * T, the left edge of the raised ground.
        assertTrue(p.x < 38 * T)
    }

    @Test
    fun inWaterThePlayerWadesDivesUnderShotsAndClimbsOutOnTheBank() {
        game.startPlaying()
        val p = game.player
        // Column 26 holds water. The player sinks to SINK pixels below the top of row 13 and makes
        // a splash.
        p.x = 26 * T + 8f; p.y = 12 * T
        game.run(0.5f)
        assertTrue(p.inWater)
        assertEquals(13 * T + Game.SINK, p.y)
        assertTrue(Sound.SPLASH in game.sounds)

        input.keyDown = true; game.run(0.1f)
        assertTrue(p.diving)
        // Called with no argument, killPlayer leaves a diving player alive.
        game.killPlayer()
        assertFalse("a diving player is not hit", p.dead)
        input.keyDown = false

        input.keyRight = true; game.run(1f); input.keyRight = false
        assertFalse(p.inWater)
        // Walking right out of the water climbs the bank back up to row 12.
        assertEquals(12 * T, p.y)
    }

    @Test
    fun menusPickByTapOnTheOptionsBandAndByDpad() {
        // optionY(1, 2) is the y of the second of two options; unlicensed, that option is
        // DESBLOQUEAR. getAndSet clears the request, so the final check sees only what START does.
        input.tap(game.optionY(1, 2)); game.run(1f / 60f)
        assertTrue("DESBLOQUEAR asks for a purchase", game.purchaseRequest.getAndSet(false))
        assertEquals(State.TITLE, game.state)

        input.pressUp(); game.run(1f / 60f)
        // Up from index 0 wraps to 1, the last of two options.
        assertEquals("up from the first option wraps to the last", 1, game.menuIndex)
        input.pressDown(); game.run(1f / 60f)
        assertEquals(0, game.menuIndex)
        input.pressStart(); game.run(1f / 60f)
        assertEquals(State.INTRO, game.state)
        assertFalse(game.purchaseRequest.get())
    }
}
