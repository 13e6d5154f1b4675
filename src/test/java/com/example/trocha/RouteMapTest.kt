package com.example.trocha

import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteMapTest {
    @Test
    fun refusesBytesWithoutTrch() {
        val e = assertThrows(IllegalArgumentException::class.java) {
            RouteMap.fromBytes("NOPE".toByteArray() + ByteArray(64))
        }
        org.junit.Assert.assertEquals("Archivo de ruta no válido", e.message)
    }
}
