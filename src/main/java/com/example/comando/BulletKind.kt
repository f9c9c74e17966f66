/*
 * Lists the projectile kinds; Bullet.radius picks a hit size from these.
 */
package com.example.comando

enum class BulletKind { RIFLE, MACHINE, SPREAD, LASER, FIRE, ENEMY, SHELL, GRENADE, BOMB, DISC }
