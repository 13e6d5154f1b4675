package com.example.trocha

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Malla subida a la GPU (VAO, número de índices, VBO e IBO), con instancias opcionales. */
class GpuMesh(val vao: Int, val count: Int, private val vbo: Int, private val ibo: Int) {
    private var instanceVbo = 0
    var instances = 0
        private set

    /** Sube las instancias (8 floats: x, y, z, escala, yaw, r, g, b) a iPosScale (3) e iRotTint (4). */
    fun setInstances(data: FloatArray) {
        // The instance buffer is created on first use and then reused. Later calls only refill it.
        if (instanceVbo == 0) instanceVbo = IntArray(1).also { GLES30.glGenBuffers(1, it, 0) }[0]
        // The VAO is bound first so the attribute pointers below are recorded in this mesh and no
        // other.
        GLES30.glBindVertexArray(vao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instanceVbo)
        val fb = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(data).also { it.position(0) }
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, data.size * 4, fb, GLES30.GL_STATIC_DRAW)
        // The stride is 8 floats (32 bytes). Location 3 reads x, y, z and scale from offset 0.
        // Location 4 reads yaw, r, g and b from byte 16.
        for ((a, off) in listOf(3 to 0, 4 to 4 * 4)) {
            GLES30.glEnableVertexAttribArray(a)
            GLES30.glVertexAttribPointer(a, 4, GLES30.GL_FLOAT, false, 8 * 4, off)
            // Divisor 1 advances these attributes once per instance instead of once per vertex.
            GLES30.glVertexAttribDivisor(a, 1)
        }
        GLES30.glBindVertexArray(0)
        // 24 floats give 3 instances. A trailing partial group of fewer than 8 is not counted.
        instances = data.size / 8
    }

    fun delete() {
        GLES30.glDeleteBuffers(3, intArrayOf(vbo, ibo, instanceVbo), 0)
        GLES30.glDeleteVertexArrays(1, intArrayOf(vao), 0)
    }
}
