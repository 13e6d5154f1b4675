/*
 * Mutable rider state with no methods; Renderer3D reads v and airborne from game.rider each frame
 * to drive audio.
 */
package com.example.trocha

class Rider {
    var s = 0f; var u = 0f; var v = 0f
    var h = 0f; var vy = 0f
    var lv = 0f; var lean = 0f; var steer = 0f; var wheel = 0f; var crank = 0f
    var airborne = false; var braking = false; var crashed = 0f
    var pedaling = false; var inMud = false; var inWater = false; var offTrack = false
    var crashes = 0
}
