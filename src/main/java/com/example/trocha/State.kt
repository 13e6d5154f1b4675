/*
 * Five game phases; the enum fixes their declared order and ordinal values.
 */
package com.example.trocha

enum class State { TITLE, COUNTDOWN, RIDING, PAUSED, FINISH }
