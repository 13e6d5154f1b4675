/*
 * Mutable state for one ghost keyed by id; six motion fields each have a t-prefixed counterpart,
 * and the @Volatile screen fields keep writes from other threads visible.
 */
package com.example.trocha

class Ghost(val id: Int) {
    var apodo = ""
    var camiseta = 0xFCD116
    var bici = 0xC62828

    var amigo = false
    var sigo = false
    var crashed = false

    var s = 0f
    var u = 0f
    var v = 0f
    var h = 0f
    var lean = 0f
    var crank = 0f

    var ts = 0f
    var tu = 0f
    var tv = 0f
    var th = 0f
    var tl = 0f
    var tc = 0f

    var placed = false
    var received = 0L

    @Volatile
    var screenX = -1f

    @Volatile
    var screenY = -1f

    @Volatile
    var screenScale = 1f
}
