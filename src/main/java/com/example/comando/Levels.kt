/*
 * Builds the playable stages: `defs` holds each stage's title, region, briefing, theme, music and
 * boss kind, and `create` picks the builder for an index and returns the finished `Level`. Each
 * builder makes a `Level` from its entry in `defs`, carves terrain with `ground`, `ledge`,
 * `water`, `acid` and `fill`, then places enemies, pods and sensors. Jungle, canyon and snow are
 * laid out by hand at fixed columns. Base, energy and lab repeat a cycle of segments, advancing an
 * x cursor until it nears the right edge. The waterfall climbs upward using a fixed-seed `Random`,
 * so it produces the same layout on every run.
 */
package com.example.comando

import kotlin.random.Random

object Levels {
    /**
     * Tile width of the vertical waterfall stage; it is passed to `Level` as the width, so `lvl.w`
     * is 34 there.
     */
    const val FALL_W = 34

    /**
     * Order matters: `create` and every builder read `defs[index]` with the same index they pass
     * to `Level`, so reordering entries pairs a stage with another stage's briefing, theme and
     * boss.
     */
    val defs = listOf(
        LevelDef("Selva del Chocó", "Chocó",
            "La Legión Sombra se esconde en la selva más lluviosa del mundo. Cruza el río y derriba la muralla de su base.",
            Theme.JUNGLE, Music.JUNGLE, BossKind.WALL),
        LevelDef("Búnker de la Sierra Nevada", "Magdalena",
            "Dentro de la montaña hay un búnker con barreras eléctricas. Destruye el núcleo que lo controla.",
            Theme.BASE, Music.BASE, BossKind.CORE),
        LevelDef("Salto del Tequendama", "Cundinamarca",
            "Escala la cascada de 157 metros esquivando las rocas. Arriba espera el helicóptero artillado.",
            Theme.WATERFALL, Music.WATERFALL, BossKind.HELICOPTER, vertical = true),
        LevelDef("Cañón del Chicamocha", "Santander",
            "La Legión levantó una fortaleza al fondo del cañón. Avanza entre las rocas y rompe su muralla.",
            Theme.CANYON, Music.JUNGLE, BossKind.WALL),
        LevelDef("Nevado del Ruiz", "Caldas y Tolima",
            "Frío, nieve y granadas. Sube por el páramo entre frailejones hasta el tanque blindado.",
            Theme.SNOW, Music.SNOW, BossKind.TANK),
        LevelDef("Hidroeléctrica de Guatapé", "Antioquia",
            "La Legión tomó la represa. Esquiva los chorros de fuego y vence al gigante acorazado.",
            Theme.ENERGY, Music.BASE, BossKind.GIANT),
        LevelDef("Hangar del Desierto de la Tatacoa", "Huila",
            "Bajo la arena roja del desierto hay un hangar secreto lleno de prensas, barreras y torretas.",
            Theme.HANGAR, Music.HANGAR, BossKind.CORE),
        LevelDef("Laboratorio del Cerro Machín", "Tolima",
            "Bajo el volcán está el laboratorio de la Legión y su arma final: El Coloso.",
            Theme.LAB, Music.LAB, BossKind.COLOSSUS),
    )

    /**
     * Derived from `defs`, but `create` sends every index from 7 up to `lab()`, so a new entry
     * here also needs its own branch there.
     */
    val COUNT get() = defs.size

    /**
     * Indices 1 and 6 share `base` and differ only in length and the hangar variant chosen inside
     * it; any other value, including negative ones, falls to `else` and builds the lab.
     */
    fun create(index: Int): Level {
        val lvl = when (index) {
            0 -> jungle()
            1 -> base(1, 190)
            2 -> waterfall()
            3 -> canyon()
            4 -> snow()
            5 -> energy()
            6 -> base(6, 200)
            else -> lab()
        }
        // Only horizontal stages take their spawn height from the surface at column 3, scaled by
        // T; the waterfall sets its own start point, and this guard keeps that from being
        // overwritten.
        if (!lvl.vertical) lvl.startY = lvl.surfaceRow(3) * T
        return lvl
    }

    /* ---------- NIVEL 1: selva ---------- */
    private fun jungle(): Level {
        // The third argument is the width in columns and the fourth the height in rows, as `lvl.w`
        // and `lvl.h` show in the other builders.
        val lvl = Level(0, defs[0], 214, 15)
        // Terrain calls chain by column and width: this ground spans columns 0–24, so the river
        // placed at column 25 begins exactly where it ends.
        lvl.ground(0, 25, 12)
        lvl.ledge(6, 9, 8); lvl.ledge(11, 6, 5)
        lvl.e(EnemyKind.RIFLEMAN, 14, 5)
        lvl.water(25, 4)                                  // río 1
        lvl.ground(29, 9, 12); lvl.ledge(31, 7, 9)
        lvl.pod(30, Weapon.MACHINE); lvl.e(EnemyKind.RIFLEMAN, 36, 9)
        lvl.ground(38, 3, 10); lvl.water(41, 12)
        // The bridge covers the same 12 columns as the water at row 10, so the river can be
        // crossed on foot.
        lvl.bridge(41, 12, 10)
        lvl.ground(53, 3, 12); lvl.ground(56, 7, 10); lvl.e(EnemyKind.SNIPER, 59, 10)
        lvl.ground(63, 13, 12); lvl.sensor(66, 12, Weapon.SPREAD)
        lvl.e(EnemyKind.TURRET, 72, 12)
        lvl.ledge(68, 8, 8); lvl.e(EnemyKind.RIFLEMAN, 74, 8)
        lvl.water(76, 17)                                 // río 2
        lvl.ledge(79, 6, 9); lvl.ledge(87, 6, 9); lvl.e(EnemyKind.RIFLEMAN, 83, 9)
        lvl.ground(93, 18, 12); lvl.ledge(95, 11, 9); lvl.ledge(100, 9, 6)
        lvl.pod(96, Weapon.LASER); lvl.e(EnemyKind.RIFLEMAN, 104, 6)
        lvl.e(EnemyKind.SNIPER, 106, 12)
        lvl.ground(108, 3, 10); lvl.water(111, 12)
        // Same arrangement as the first bridge: water and bridge share columns 111–122.
        lvl.bridge(111, 12, 10)
        lvl.ground(123, 3, 12); lvl.ground(126, 5, 10)
        lvl.ground(131, 20, 12); lvl.e(EnemyKind.TURRET, 135, 12)
        lvl.sensor(140, 12, Weapon.FIRE)
        lvl.ledge(142, 8, 8); lvl.e(EnemyKind.RIFLEMAN, 147, 8)
        lvl.e(EnemyKind.TURRET, 149, 12)
        // tramo escalonado
        lvl.ground(153, 5, 12); lvl.ground(161, 6, 11)
        lvl.ledge(150, 4, 9); lvl.ledge(158, 3, 9)
        lvl.ground(169, 45, 12)
        lvl.ledge(171, 8, 9); lvl.pod(170, Weapon.RAPID); lvl.e(EnemyKind.SNIPER, 176, 12)
        lvl.ledge(180, 6, 8); lvl.e(EnemyKind.RIFLEMAN, 183, 8)
        // With width 214, this seals columns 207–213 from row 2 to 11, closing the right end of
        // the stage.
        lvl.fill(lvl.w - 7, lvl.w - 1, 2, 11, Tile.SOLID)
        lvl.runners(0, 190)
        return lvl
    }

    /* ---------- NIVELES INTERIORES (búnker / hangar) ---------- */
    private fun base(index: Int, length: Int): Level {
        val lvl = Level(index, defs[index], length, 15)
        // The hangar variant gets a different weapon list, and presses in place of the grenadier
        // ledge and the last turret.
        val hangar = index == 6
        // Solid rows 0 and 1 form the ceiling; the turrets and presses placed at row 2 sit
        // directly under it.
        lvl.fill(0, lvl.w - 1, 0, 1, Tile.SOLID)                   // techo
        lvl.ground(0, lvl.w, 12)
        var x = 14
        var n = 0
        val secundarios = if (hangar)
            listOf(Weapon.SPREAD, Weapon.LASER, Weapon.RAPID, Weapon.SHIELD, Weapon.FIRE)
        else listOf(Weapon.MACHINE, Weapon.SPREAD, Weapon.RAPID, Weapon.LASER, Weapon.SHIELD)
        // Segments are 17, 18, 19 and 18 columns wide, and the loop stops 40 columns before the
        // end to leave the final stretch open. For length 190 the cursor runs 14, 31, 49, 68, 86,
        // 103, 121, 140, 158, giving eight segments; for 200 a ninth starts at 158.
        while (x < lvl.w - 40) {
            when (n % 4) {
                0 -> {
                    lvl.ledge(x, 9, 8); lvl.e(EnemyKind.RIFLEMAN, x + 6, 8)
                    lvl.e(EnemyKind.BARRIER, x + 12, 12)
                    lvl.e(EnemyKind.TURRET, x + 3, 2, 1)
                    x += 17
                }
                1 -> {
                    // The weapon changes once per full cycle: n = 1 takes entry 0 and n = 5 takes
                    // entry 1, wrapping after five cycles.
                    lvl.sensor(x + 2, 12, secundarios[(n / 4) % secundarios.size])
                    if (hangar) {
                        lvl.e(EnemyKind.PRESS, x + 7, 2); lvl.e(EnemyKind.PRESS, x + 11, 2)
                    } else {
                        lvl.ledge(x + 5, 6, 9); lvl.e(EnemyKind.GRENADIER, x + 9, 9)
                    }
                    lvl.e(EnemyKind.RIFLEMAN, x + 14, 12)
                    x += 18
                }
                2 -> { // escalones
                    lvl.fill(x, x + 3, 10, 11, Tile.SOLID)
                    lvl.fill(x + 4, x + 7, 8, 11, Tile.SOLID)
                    lvl.e(EnemyKind.TURRET, x + 6, 8)
                    lvl.ledge(x + 9, 5, 7); lvl.e(EnemyKind.SNIPER, x + 11, 7)
                    lvl.e(EnemyKind.BARRIER, x + 15, 12)
                    x += 19
                }
                else -> {
                    // The +2 offset keeps this pod out of step with the sensor. At n = 3 it gives
                    // entry 2, which is RAPID in both lists; at n = 7 it gives entry 3, which is
                    // LASER for the bunker and SHIELD for the hangar.
                    lvl.pod(x, secundarios[(n / 4 + 2) % secundarios.size])
                    lvl.ledge(x + 2, 5, 9); lvl.ledge(x + 8, 5, 6)
                    lvl.e(EnemyKind.RIFLEMAN, x + 10, 6)
                    if (hangar) lvl.e(EnemyKind.PRESS, x + 14, 2)
                    else lvl.e(EnemyKind.TURRET, x + 14, 12)
                    x += 18
                }
            }
            n++
        }
        // Closes the last three columns from row 2 to row 11, below the ceiling.
        lvl.fill(lvl.w - 3, lvl.w - 1, 2, 11, Tile.SOLID)
        lvl.runners(0, lvl.w - 36)
        return lvl
    }

    /* ---------- NIVEL 3: salto del Tequendama (vertical) ---------- */
    private fun waterfall(): Level {
        // The stage is 34 columns wide and 140 rows tall; the player starts at the bottom and
        // climbs.
        val lvl = Level(2, defs[2], FALL_W, 140)
        lvl.fill(0, 1, 0, lvl.h - 1, Tile.SOLID)
        lvl.fill(lvl.w - 2, lvl.w - 1, 0, lvl.h - 1, Tile.SOLID)
        // Rows 0 to h−1 of columns 0–1 and w−2 to w−1 are walls, and this ground sits at row 138.
        lvl.ground(0, lvl.w, lvl.h - 2)
        lvl.startX = 128f; lvl.startY = (lvl.h - 2) * T
        // A fixed seed makes the ledge sequence the same on every run.
        val rnd = Random(1957)
        var prevX = 5; var prevW = 9
        // Ledges start at row 135 and rise 3 rows at a time while the row is at least 15, so the
        // loop places 41 ledges.
        var row = lvl.h - 5; var n = 0
        val secundarios = listOf(Weapon.MACHINE, Weapon.SPREAD, Weapon.FIRE, Weapon.LASER, Weapon.RAPID)
        while (row >= 15) {
            // Ledge width is 6 to 9 columns.
            val w = 6 + rnd.nextInt(4)
            // Bounds `a` and `b` make the new ledge overlap the previous one by at least 3
            // columns, so each one can be reached by jumping. Worked case from the start values
            // prevX = 5, prevW = 9 with w = 7: a = max(1, 2) = 2, b = min(11, 25) = 11, so x is
            // picked from 2 to 11.
            val a = (prevX + 3 - w).coerceAtLeast(2)
            val b = (prevX + prevW - 3).coerceAtMost(lvl.w - 2 - w)
            // Coercing the range to at least 1 keeps `nextInt` from throwing when clamping makes b
            // smaller than a; `coerceIn` then holds the ledge between the side walls.
            val x = (a + rnd.nextInt((b - a + 1).coerceAtLeast(1))).coerceIn(2, lvl.w - 2 - w)
            lvl.ledge(x, w, row)
            if (n % 3 == 2) {                            // repisa lateral
                // The side ledge goes on the half away from the main ledge's centre: column 29
                // when the centre is left of column 17, otherwise column 2.
                val ax = if (x + w / 2 < lvl.w / 2) lvl.w - 5 else 2
                lvl.ledge(ax, 3, row - 1); lvl.e(EnemyKind.RIFLEMAN, ax + 1, row - 1)
            }
            if (n % 4 == 1) lvl.e(EnemyKind.TURRET, if (x < lvl.w / 2) lvl.w - 4 else 3, row)
            // The dropper is placed 12 rows above the ledge centre, so its rocks fall onto that
            // ledge.
            if (n % 5 == 3) lvl.e(EnemyKind.ROCK_DROP, x + w / 2, row - 12)
            // This pod is added as a raw `Spawn` in pixel coordinates with the weapon ordinal as
            // data, not through `pod`. The weapon advances every seven ledges: n = 4 gives MACHINE
            // and n = 11 gives SPREAD.
            if (n % 7 == 4) lvl.spawns.add(Spawn(EnemyKind.POD, 64f, row * T - 40f, secundarios[(n / 7) % secundarios.size].ordinal))
            if (n % 6 == 5) lvl.e(EnemyKind.SNIPER, x + 1, row)
            prevX = x; prevW = w; row -= 3; n++
        }
        // The last ledge is at row 15; this plateau two rows above spans columns 2 to 31 and ends
        // the climb.
        lvl.ledge(2, lvl.w - 4, 13)                      // meseta superior
        return lvl
    }

    /* ---------- NIVEL 4: cañón del Chicamocha ---------- */
    private fun canyon(): Level {
        val lvl = Level(3, defs[3], 224, 15)
        lvl.ground(0, 18, 12); lvl.e(EnemyKind.RIFLEMAN, 15, 12)
        // Ground pieces leave columns without ground, such as 38–40 after the piece at 30 and
        // 51–52 after the one at 41, and these form the gaps between rock shelves.
        lvl.ground(18, 6, 10)                             // desfiladero
        lvl.ground(24, 6, 8); lvl.e(EnemyKind.CANNON, 28, 8)
        lvl.ground(30, 8, 10)
        lvl.pod(26, Weapon.SPREAD)
        lvl.ground(41, 10, 11); lvl.ledge(43, 6, 7)
        lvl.e(EnemyKind.GRENADIER, 47, 7)
        lvl.ground(53, 14, 12); lvl.e(EnemyKind.TURRET, 58, 12)
        lvl.sensor(62, 12, Weapon.MACHINE); lvl.ledge(56, 8, 9)
        lvl.e(EnemyKind.SNIPER, 64, 12)
        lvl.ground(67, 5, 10)
        lvl.ground(72, 5, 8); lvl.e(EnemyKind.CANNON, 75, 8)
        lvl.ground(77, 6, 10)
        lvl.ground(86, 4, 11)
        lvl.ground(93, 20, 12); lvl.ledge(95, 7, 9); lvl.ledge(101, 7, 6)
        lvl.e(EnemyKind.RIFLEMAN, 99, 9); lvl.e(EnemyKind.GRENADIER, 106, 6)
        lvl.pod(100, Weapon.FIRE); lvl.e(EnemyKind.TURRET, 111, 12)
        lvl.ground(113, 4, 10); lvl.ground(119, 3, 9); lvl.ground(124, 3, 10)
        lvl.ground(129, 18, 12); lvl.sensor(132, 12, Weapon.LASER)
        lvl.e(EnemyKind.CANNON, 140, 12); lvl.ledge(136, 8, 8)
        lvl.e(EnemyKind.RIFLEMAN, 142, 8)
        lvl.ground(147, 6, 10); lvl.e(EnemyKind.SNIPER, 151, 10)
        lvl.ground(155, 6, 11)
        lvl.ground(163, 61, 12)
        lvl.pod(166, Weapon.RAPID)
        lvl.ledge(168, 6, 9); lvl.e(EnemyKind.GRENADIER, 172, 9)
        lvl.e(EnemyKind.TURRET, 178, 12)
        lvl.ledge(182, 7, 8); lvl.e(EnemyKind.RIFLEMAN, 186, 8)
        // Seals the last seven columns from row 2 to row 11, as in the jungle.
        lvl.fill(lvl.w - 7, lvl.w - 1, 2, 11, Tile.SOLID)
        lvl.runners(0, 196)
        return lvl
    }

    /* ---------- NIVEL 5: Nevado del Ruiz ---------- */
    private fun snow(): Level {
        val lvl = Level(4, defs[4], 226, 15)
        lvl.ground(0, 30, 12); lvl.ledge(8, 8, 9); lvl.e(EnemyKind.GRENADIER, 13, 9)
        lvl.pod(14, Weapon.MACHINE); lvl.e(EnemyKind.RIFLEMAN, 24, 12)
        lvl.ground(33, 12, 11); lvl.ledge(36, 6, 7); lvl.e(EnemyKind.GRENADIER, 40, 7)
        lvl.ground(48, 8, 12); lvl.e(EnemyKind.CANNON, 54, 12)
        lvl.ground(58, 10, 10); lvl.sensor(61, 10, Weapon.SPREAD); lvl.e(EnemyKind.SNIPER, 66, 10)
        lvl.ground(70, 14, 12); lvl.ledge(72, 10, 8); lvl.e(EnemyKind.GRENADIER, 79, 8)
        lvl.e(EnemyKind.TURRET, 82, 12)
        lvl.ground(87, 4, 11); lvl.ground(94, 4, 10)     // escalones
        lvl.ground(101, 22, 12); lvl.pod(102, Weapon.LASER)
        lvl.ledge(104, 6, 9); lvl.ledge(111, 6, 6)
        lvl.e(EnemyKind.RIFLEMAN, 108, 9); lvl.e(EnemyKind.GRENADIER, 114, 6)
        lvl.e(EnemyKind.CANNON, 121, 12); lvl.ground(126, 6, 11)
        lvl.ground(135, 18, 12); lvl.sensor(138, 12, Weapon.FIRE)
        lvl.ledge(142, 9, 8); lvl.e(EnemyKind.GRENADIER, 148, 8); lvl.e(EnemyKind.TURRET, 151, 12)
        lvl.ground(156, 4, 10)
        // This final stretch covers columns 162–225, ending exactly at the width of 226.
        lvl.ground(162, 64, 12); lvl.pod(164, Weapon.RAPID)
        lvl.e(EnemyKind.SNIPER, 170, 12); lvl.ledge(173, 7, 9)
        lvl.e(EnemyKind.GRENADIER, 178, 9); lvl.e(EnemyKind.CANNON, 184, 12)
        lvl.runners(0, 196)
        return lvl
    }

    /* ---------- NIVEL 6: hidroeléctrica de Guatapé ---------- */
    private fun energy(): Level {
        val lvl = Level(5, defs[5], 206, 15)
        // Only row 0 is solid here, unlike the two ceiling rows in the bunker and the lab.
        lvl.fill(0, lvl.w - 1, 0, 0, Tile.SOLID)
        lvl.ground(0, lvl.w, 12)
        var x = 12
        var n = 0
        val secundarios = listOf(Weapon.SPREAD, Weapon.MACHINE, Weapon.LASER, Weapon.RAPID, Weapon.FIRE, Weapon.SHIELD)
        // Segments are 15, 16 and 18 columns wide; with width 206 the loop keeps going while x <
        // 166, so segments start at 12, 27, 43, 61, 76, 92, 110, 125, 141 and 159.
        while (x < lvl.w - 40) {
            when (n % 3) {
                0 -> {                                    // chorros de fuego
                    lvl.e(EnemyKind.FLAME, x + 2, 12); lvl.e(EnemyKind.FLAME, x + 6, 12)
                    lvl.ledge(x, 9, 8); lvl.e(EnemyKind.RIFLEMAN, x + 7, 8)
                    lvl.sensor(x + 11, 12, secundarios[(n / 3) % secundarios.size])
                    x += 15
                }
                1 -> {                                    // foso de ácido
                    // The pit has to be carved after the full-width ground from the start of this
                    // builder, or that ground would fill it again. Raised blocks at x..x+2 and
                    // x+6..x+8 flank an emptied three-column trench whose width matches `acid(x +
                    // 3, 3)`.
                    lvl.fill(x, x + 2, 10, 11, Tile.SOLID)
                    lvl.fill(x + 3, x + 5, 12, 13, Tile.EMPTY)
                    lvl.acid(x + 3, 3)
                    lvl.fill(x + 6, x + 8, 10, 11, Tile.SOLID)
                    lvl.e(EnemyKind.TURRET, x + 7, 10)
                    lvl.e(EnemyKind.FLAME, x + 12, 12)
                    lvl.pod(x, secundarios[(n / 3 + 2) % secundarios.size])
                    x += 16
                }
                else -> {
                    lvl.ledge(x, 5, 9); lvl.ledge(x + 6, 6, 6)
                    lvl.e(EnemyKind.GRENADIER, x + 9, 6)
                    lvl.e(EnemyKind.SNIPER, x + 3, 9)
                    lvl.e(EnemyKind.FLAME, x + 13, 12)
                    lvl.e(EnemyKind.CANNON, x + 15, 12)
                    x += 18
                }
            }
            n++
        }
        lvl.runners(0, lvl.w - 36)
        return lvl
    }

    /* ---------- NIVEL 8: laboratorio del Cerro Machín ---------- */
    private fun lab(): Level {
        val lvl = Level(7, defs[7], 210, 15)
        lvl.fill(0, lvl.w - 1, 0, 1, Tile.SOLID)
        lvl.ground(0, lvl.w, 12)
        var x = 12
        var n = 0
        val secundarios = listOf(Weapon.SPREAD, Weapon.LASER, Weapon.FIRE, Weapon.MACHINE, Weapon.RAPID, Weapon.SHIELD)
        // The margin of 44 is wider than the 40 used in the other looped stages. Segments are 14,
        // 14 and 19 columns wide, so with width 210 they start at x = 12, 26, 40 and so on while x
        // < 166.
        while (x < lvl.w - 44) {
            when (n % 3) {
                0 -> {                                    // criaderos
                    lvl.e(EnemyKind.NEST, x + 6, 12)
                    lvl.ledge(x + 1, 5, 9)
                    lvl.sensor(x + 10, 12, secundarios[(n / 3) % secundarios.size])
                    x += 14
                }
                1 -> {                                    // tina de ácido
                    // Columns x+2 to x+8 are cleared to form the vat, matching the seven-column
                    // acid; the two-column ledges at rows 10 and 9 serve as stepping stones over
                    // it.
                    lvl.fill(x + 2, x + 8, 12, 13, Tile.EMPTY)
                    lvl.acid(x + 2, 7)
                    lvl.ledge(x + 3, 2, 10); lvl.ledge(x + 6, 2, 9)
                    lvl.e(EnemyKind.NEST, x + 4, 2, 1)     // el criadero del techo
                    // The +3 offset puts this pod's weapon three entries ahead of the sensor's in
                    // the same cycle: at n = 1 the pod gets MACHINE, while the sensor at n = 0 got
                    // SPREAD.
                    lvl.pod(x, secundarios[(n / 3 + 3) % secundarios.size])
                    lvl.e(EnemyKind.TURRET, x + 11, 12)
                    x += 14
                }
                else -> {
                    lvl.ledge(x, 6, 8); lvl.ledge(x + 7, 6, 5)
                    lvl.e(EnemyKind.LARVA, x + 4, 8)
                    lvl.e(EnemyKind.RIFLEMAN, x + 10, 5)
                    lvl.e(EnemyKind.BARRIER, x + 15, 12)
                    lvl.e(EnemyKind.NEST, x + 17, 2, 1)
                    x += 19
                }
            }
            n++
        }
        // Seals the last four columns from row 2 to row 11.
        lvl.fill(lvl.w - 4, lvl.w - 1, 2, 11, Tile.SOLID)
        lvl.runners(0, lvl.w - 40)
        return lvl
    }
}
