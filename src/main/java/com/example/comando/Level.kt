package com.example.comando

// 16-px tile grid.

class Level(val index: Int, val def: LevelDef, val w: Int, val h: Int) {
    val tiles = ByteArray(w * h) // 0 sky, 1 ground, 2 ledge, 3 water, 4 bridge, 5 acid
    val spawns = ArrayList<Spawn>()
    val bridges = ArrayList<Bridge>()
    // Tile-x ranges for runners.
    val runnerZones = ArrayList<IntRange>()
    var startX = 48f
    var startY = 0f

    val vertical get() = def.vertical
    val pixelW get() = w * T
    val pixelH get() = h * T

    fun tile(tx: Int, ty: Int): Int {
        if (tx !in 0 until w || ty !in 0 until h) {
            // Past the side edges counts as ground; above or below the grid is sky.
            return if (tx !in 0 until w) Tile.SOLID else Tile.EMPTY
        }
        return tiles[ty * w + tx].toInt()
    }

    fun set(tx: Int, ty: Int, t: Int) {
        // Writes outside the grid are dropped, so builders may overrun edges.
        if (tx in 0 until w && ty in 0 until h) tiles[ty * w + tx] = t.toByte()
    }

    /**
     * floorDiv keeps negative positions outside the grid: x = -5 gives tile -1, not 0.
     */
    fun tileAt(x: Float, y: Float) = tile(Math.floorDiv(x.toInt(), 16), Math.floorDiv(y.toInt(), 16))

    // Block that can support a soldier standing on it? (solid or water)
    fun standable(tx: Int, ty: Int): Boolean {
        // Row 0 has no row above to stand in.
        if (ty <= 0) return false
        val t = tile(tx, ty)
        return when (t) {
            Tile.EMPTY, Tile.ACID -> false
            // Only the top tile of a water column holds a soldier.
            Tile.WATER -> tile(tx, ty - 1) != Tile.WATER
            else -> tile(tx, ty - 1) == Tile.EMPTY
        }
    }

    // ---- builder helpers ----
    fun fill(x0: Int, x1: Int, y0: Int, y1: Int, t: Int) {
        for (x in x0..x1) for (y in y0..y1) set(x, y, t)
    }
    fun ground(x0: Int, len: Int, top: Int) = fill(x0, x0 + len - 1, top, h - 1, Tile.SOLID)
    fun ledge(x0: Int, len: Int, row: Int) = fill(x0, x0 + len - 1, row, row, Tile.PLATFORM)
    fun water(x0: Int, len: Int) = fill(x0, x0 + len - 1, h - 2, h - 1, Tile.WATER)
    fun acid(x0: Int, len: Int) = fill(x0, x0 + len - 1, h - 1, h - 1, Tile.ACID)
    fun bridge(x0: Int, len: Int, row: Int) { fill(x0, x0 + len - 1, row, row, Tile.BRIDGE); bridges.add(Bridge(x0, x0 + len - 1, row)) }
    fun e(kind: EnemyKind, tx: Int, row: Int, arg: Int = 0) {
        // The +8 centres the spawn horizontally in its 16-px tile.
        spawns.add(Spawn(kind, tx * T + 8f, row * T, arg))
    }
    /**
     * Fixed y of 64, uncentred x; the weapon is stored as its ordinal.
     */
    fun pod(tx: Int, w: Weapon) = spawns.add(Spawn(EnemyKind.POD, tx * T, 64f, w.ordinal))
    fun sensor(tx: Int, row: Int, w: Weapon) = e(EnemyKind.SENSOR, tx, row, w.ordinal)
    fun runners(from: Int, to: Int) { runnerZones.add(from..to) }

    // Topmost standable row at column (for placing players/enemies on top of terrain).
    fun surfaceRow(tx: Int, fromRow: Int = 0): Int {
        // -1 means nothing standable from fromRow down.
        for (r in fromRow until h) if (standable(tx, r)) return r
        return -1
    }
}
