/*
 * Mutable holder of pose values with no methods; callers set and read every field directly.
 */
package com.example.trocha

class Pose {
    var s = 0f; var u = 0f; var v = 0f; var h = 0f; var lv = 0f; var vy = 0f
    var lean = 0f; var crank = 0f; var airborne = false; var braking = false; var crashed = 0f
    var modelo = 0; var look = 0f; var blink = false; var smooth = false
    /**
     * The jersey and bike defaults equal Profile's camiseta and bici fallbacks.
     */
    var jersey = 0xFCD116; var bike = 0xC62828; var skin = 0xC68E5E; var cheer = -1f
    var climb = 0f; var attack = 0f; var footDown = 0f; var glassesUp = false
}
