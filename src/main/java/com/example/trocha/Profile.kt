package com.example.trocha

import org.json.JSONObject

/** Perfil del rider leído de un JSONObject; los campos ausentes toman sus valores por defecto. */
class Profile(val json: JSONObject) {
    val id: Int get() = json.optInt("id")
    val apodo: String get() = json.optString("apodo")
    /**
     * The fallback colour is the same value as Pose.jersey, so an absent field gives the default
     * look.
     */
    val camiseta: Int get() = json.optInt("camiseta", 0xFCD116)
    val bici: Int get() = json.optInt("bici", 0xC62828)
    val ciudad: String get() = json.optString("ciudad")
}
