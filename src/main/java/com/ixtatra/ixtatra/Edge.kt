/*
 * Edge holds two mutable Vertex endpoints and changes them in place: each rotation or length
 * change moves one endpoint and keeps the other as the anchor, with the One or Two suffix naming
 * the end that stays fixed. A length change first scales the edge to unit length and then
 * multiplies that unit offset by the new length, so the two steps must run in that order.
 */
package com.ixtatra.ixtatra

class Edge(x1: Double, y1: Double, x2: Double, y2: Double) {

    val oneVertex: Vertex = Vertex(x1, y1)
    val twoVertex: Vertex = Vertex(x2, y2)

    fun length(): Double {
        return oneVertex.distance(twoVertex)
    }

    fun getAngleOne(): Double {
        // Works on a copy of twoVertex, so shifting it by minus oneVertex leaves the edge itself
        // untouched; phi() then runs on the offset from oneVertex to twoVertex.
        val lengthEdge = Vertex(twoVertex)
        lengthEdge.move(-oneVertex.x, -oneVertex.y)
        return lengthEdge.phi()
    }

    fun rotateOne(angle: Double) {
        twoVertex.rotate(angle, oneVertex)
    }

    fun rotateTwo(angle: Double) {
        oneVertex.rotate(angle, twoVertex)
    }

    fun setLengthOneFixed(newLength: Double) {
        normalize()

        // Example: oneVertex (0,0) and twoVertex (3,4) normalize to twoVertex (0.6,0.8), and
        // newLength 10 then gives (6,8); an edge of zero length stays at zero whatever newLength
        // is.
        twoVertex.x = oneVertex.x + (twoVertex.x - oneVertex.x) * newLength
        twoVertex.y = oneVertex.y + (twoVertex.y - oneVertex.y) * newLength
    }

    fun setLengthTwoFixed(newLength: Double) {
        normalize2()

        oneVertex.x = twoVertex.x + (oneVertex.x - twoVertex.x) * newLength
        oneVertex.y = twoVertex.y + (oneVertex.y - twoVertex.y) * newLength
    }

    private fun normalize() {
        val len = length()

        // A zero-length edge has no direction to keep, so the free endpoint is snapped onto the
        // fixed one instead of dividing by zero.
        if (len == 0.0) {
            twoVertex.x = oneVertex.x
            twoVertex.y = oneVertex.y
        } else {
            twoVertex.x = oneVertex.x + (twoVertex.x - oneVertex.x) / len
            twoVertex.y = oneVertex.y + (twoVertex.y - oneVertex.y) / len
        }
    }

    private fun normalize2() {
        val len = length()

        if (len == 0.0) {
            oneVertex.x = twoVertex.x
            oneVertex.y = twoVertex.y
        } else {
            oneVertex.x = twoVertex.x + (oneVertex.x - twoVertex.x) / len
            oneVertex.y = twoVertex.y + (oneVertex.y - twoVertex.y) / len
        }
    }

    fun swapPoints() {
        val tempX = oneVertex.x
        val tempY = oneVertex.y
        oneVertex.x = twoVertex.x
        oneVertex.y = twoVertex.y
        twoVertex.x = tempX
        twoVertex.y = tempY
    }

    companion object {

        fun distance(oneVertex: Vertex, twoVertex: Vertex, point: Vertex): Double {
            // Distance between the segment vw and the point p
            val l2 = oneVertex.distance(twoVertex)
            if (l2 == 0.0)
                return oneVertex.distance(point)

            val px = point.x
            val py = point.y

            val vx = oneVertex.x
            val vy = oneVertex.y
            val wx = twoVertex.x
            val wy = twoVertex.y

            // l2 is the plain length, so l2 * l2 is its square and t is where the point projects
            // along v to w, 0 at v and 1 at w; outside that range the nearer endpoint gives the
            // answer.
            val t = ((px - vx) * (wx - vx) + (py - vy) * (wy - vy)) / (l2 * l2)
            // Example: v (0,0), w (4,0), p (2,3) gives t = 8 / 16 = 0.5 and a result of -12 / 16 *
            // 4 = -3, so only the in-segment branch can return a negative value.
            if (t < 0.0) {
                return point.distance(oneVertex)
            } else if (t > 1.0) {
                return point.distance(twoVertex)
            }

            // Projection falls on the segment: signed distance to the line
            return ((vy - py) * (wx - vx) - (vx - px) * (wy - vy)) / (l2 * l2) * l2
        }
    }
}
