package com.ixtatra.ixtatra

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

//Этот класс используется для хранения координат единственной точки (вершины).
class Vertex {
	var x = 0.0
	var y = 0.0

    constructor()

    constructor(x: Double, y: Double) {
        this.x = x
        this.y = y
    }

    //Это конструктор копирования, который создает идентичную точку, чтобы обеспечить то,
    //что, если точка будет изменена, это не изменило исходную.
    constructor(old: Vertex) {
        x = old.x
        y = old.y
    }

    /**
     * Euclidean distance between the two points.
     */
    fun distance(pt: Vertex): Double = sqrt((x - pt.x) * (x - pt.x) + (y - pt.y) * (y - pt.y))

    fun setXY(x: Double, y: Double) {
        this.x = x
        this.y = y
    }

    fun move(addX: Double, addY: Double) {
        x += addX
        y += addY
    }

    //Это преобразование, которое поворачивает центр блока координат (единственную вершину)
    //вокруг центра блока координат шаблона на определенный угол и устанавливает новое значение в центре блока координат.
    //around - центр блока координат шаблона.
    fun rotate(angle: Double, around: Vertex) {
        x -= around.x
        y -= around.y
        val cosAngle = cos(angle)
        val sinAngle = sin(angle)
        val xNew = x * cosAngle - y * sinAngle
        val yNew = x * sinAngle + y * cosAngle
        x = xNew
        y = yNew
        x += around.x
        y += around.y
    }

    /**
     * Polar angle in the range [0, 2π), with 0 at the origin. For example, (-1, -1) has atan2 of
     * -3π/4, which becomes 5π/4.
     */
    fun phi(): Double {
        var phi1 = 0.0
        if (x == 0.0 && y == 0.0) return phi1
        if (x == 0.0) return if (y > 0) 0.5 * Math.PI else 1.5 * Math.PI
        if (y == 0.0) return if (x > 0) 0.0 else Math.PI
        phi1 = atan2(y, x)
        if (phi1 < 0) phi1 += 2 * Math.PI
        return phi1
    }
}
