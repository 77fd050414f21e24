/*
 * Provides a touch-driven overlay View on which the user draws straight lines, measures the angle
 * between lines that share an endpoint and drags shared endpoints, then paints it all on top of
 * whatever lies below. onTouchEvent records the press time and passes each event to one of three
 * handlers, chosen by the action mode. Each handler edits the shared lines, measAngles,
 * ptStart/ptEnd and movingPoint state, and render repaints from that state after every event.
 * Endpoints snap onto existing line ends, so touching lines and angles compare equal by
 * coordinates; that is how an angle finds its arms and how a drag moves every connected line
 * together. A new line is split at each interior crossing with an existing line, the crossed line
 * is split too, and a one-second press held in place deletes lines or angles through
 * java.util.Timer tasks.
 */
package com.zenrino.seal.VideoChart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zenrino.seal.R
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class DrawingSurface : View {

    constructor(context: Context) : super(context) {
        setWillNotDraw(false); // draw() will be called
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        setWillNotDraw(false); // draw() will be called
    }
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        setWillNotDraw(false); // draw() will be called
    }

    /**
     * Chooses the handler in onTouchEvent; NONE still consumes events while interaction is
     * enabled, but changes no shape.
     */
    enum class Action {
        NONE, DRAW_LINE, MEAS_ANGLE, MOVE
    }

    private fun PointF.distanceTo(other: PointF): Float =
        sqrt((x - other.x).let { it * it } + (y - other.y).let { it * it })

    /**
     * Gives the direction from other to this in [0, 2π); since screen y grows downward the angle
     * grows clockwise, e.g. this (0,-10) from (0,0) gives atan2(-10,0) = -π/2, shifted to 3π/2,
     * i.e. straight up.
     */
    private fun PointF.radianAt(other: PointF): Float
    {
        val x = this.x - other.x
        val y = this.y - other.y
        val rad = atan2(y, x)
        return (rad + if (rad < 0) 2 * PI else 0.0).toFloat()
    }

    /**
     * Distance to the closest point of the segment: the point is projected onto the line and the
     * projection parameter is clamped to the ends, e.g. segment (0,0)-(10,0) and point (5,3) give
     * dot 50, len_sq 100, param 0.5, nearest (5,0), distance 3.
     */
    private fun PointF.distanceTo(line: Line): Float {
        val a = this.x - line.s.x
        val b = this.y - line.s.y
        val c = line.e.x - line.s.x
        val d = line.e.y - line.s.y
        val dot = a * c + b * d
        val len_sq = c * c + d * d
        // A zero-length segment forces param to -1, so the distance is measured to its start.
        val param = if (len_sq != 0f) dot / len_sq else -1f
        val nearest = when {
            param < 0 -> line.s
            param > 1 -> line.e
            else -> PointF(
                line.s.x + param * c,
                line.s.y + param * d
            )
        }
        return this.distanceTo(nearest)
    }

    /**
     * Pixels per dp; the thresholds below scale with screen density, while exactEpsilon is a fixed
     * 0.1 px used only for intersection tests.
     */
    private val oneDP = context.resources.getDimension(R.dimen.one_dp)
    private val minLineLength = 50f * oneDP
    private val snapThres = 50f * oneDP
    private val angleRadius = 50f * oneDP
    private val angleLabelDistance = 75f * oneDP
    private val touchEpsilon = 25f * oneDP
    private val exactEpsilon = 0.1f

    /**
     * Set on every ACTION_DOWN in onTouchEvent; handleMeasAngle reads it on release to skip a
     * press held longer than longPressDurationMillis.
     */
    private var actionDownTimestamp: Long? = null
    private val longPressDurationMillis = 1000L


    /**
     * Tests the point against the infinite line: near-vertical lines (x spread under epsilon)
     * compare x only; otherwise the vertical gap to the line at the point's x is compared, e.g.
     * line (0,0)-(10,10) and point (5,5.05) give target 5 and gap 0.05, inside 0.1.
     */
    private fun isOnLine(point: PointF, line: Line, epsilon: Float): Boolean {
        if (abs(line.start.x - line.end.x) < epsilon) {
            if (abs(point.x - line.start.x) < epsilon) return true
        } else {
            val slope = ((line.end.y - line.start.y) / (line.end.x - line.start.x))
            val intercept = line.start.y - (slope)*(line.start.x)
            val target =  ((slope)*(point.x) + intercept)
            if (abs(point.y - target) < epsilon) return true
        }
        return false
    }
    /**
     * Narrows isOnLine to the segment by also requiring the point inside the segment's bounding
     * box grown by epsilon on every side.
     */
    private fun isOnLineSegment(point: PointF, line: Line, epsilon: Float): Boolean {
        return isOnLine(point, line, epsilon) &&
            RectF(
                min(line.start.x, line.end.x) - epsilon,
                min(line.start.y, line.end.y) - epsilon,
                max(line.start.x, line.end.x) + epsilon,
                max(line.start.y, line.end.y) + epsilon
            ).contains(point.x,point.y)
    }

    /**
     * Both lists are replaced with new lists rather than edited, but handleMove mutates the Line
     * and Angle objects inside them in place.
     */
    var lines: List<Line> = ArrayList()
    var measAngles: List<Angle> = ArrayList()

    /**
     * Colour given to newly created lines and angles and used for the preview; shapes already made
     * keep their own colour.
     */
    var color = Color.YELLOW

    var action = Action.NONE
    /**
     * Each entry is drawn by render as a 10 px stroked circle.
     */
    var points: List<PointF> = ArrayList()
    /**
     * Position currently being dragged in MOVE mode; handleMove matches endpoints against it by
     * value.
     */
    var movingPoint: PointF? = null

    override fun onDraw(canvas: android.graphics.Canvas?) {
        super.onDraw(canvas);
        canvas?.let {
            render(it)
        }
    }

    /**
     * Start and current end of the line being drawn; render shows the preview only while both are
     * set, and both are cleared on release or by the delete timer.
     */
    var ptStart: PointF? = null
    var ptEnd: PointF? = null

    /**
     * Returns the existing line endpoint nearest to p, counting only endpoints strictly closer
     * than epsilon, or null when none is.
     */
    private fun findSnap(p: PointF, epsilon: Float = snapThres): PointF?{
        var snapPoint: PointF? = null
        var minDistance: Float? = null
        lines.forEach { line ->
            arrayOf(line.s, line.e).forEach {
                val dist = it.distanceTo(p)
                // The strict comparison keeps the first endpoint found when two are equally near.
                if (dist < epsilon && (minDistance == null || dist < minDistance!!)) {
                    minDistance = dist
                    snapPoint = it
                }
            }
        }
        // The returned object is the existing endpoint itself, so the new line starts or ends at
        // exactly the same coordinates and later equality checks match.
        return snapPoint
    }

    /**
     * Pending long-press deletion for DRAW_LINE mode; cancelled by release or by dragging the
     * preview to minLineLength.
     */
    private var deleteLineTimerTask: TimerTask? = null

    private fun handleDrawLine(e: MotionEvent) {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                PointF(e.x, e.y).let {
                    // The start snaps to an existing endpoint when one is within snapThres, so
                    // connected lines share a vertex.
                    ptStart = findSnap(it) ?: it
                    println("ptStart ${ptStart}")
                }
                // a long press close to the start point deletes the nearest line; the touch-down
                // point is kept, since the event is recycled once dispatched
                val downPoint = PointF(e.x, e.y)
                // Runs on the Timer's own thread after one second; its removal becomes visible on
                // the next invalidate, which comes from a later touch event.
                deleteLineTimerTask = Timer().schedule(longPressDurationMillis) {
                    println("ptStart ${ptStart}")
                    downPoint.let { point ->
                        if (ptStart != null && Line(ptStart!!, point, color).length < minLineLength) {
                            // Picks the line closest to the press point by segment distance; with
                            // no lines this is null and the filter removes nothing.
                            val nearestLine = lines.minByOrNull { point.distanceTo(it) }
                            lines = lines.filter { it != nearestLine }
                            ptStart = null
                            ptEnd = null
                        }
                    }
                    deleteLineTimerTask = null
                }
            }
            MotionEvent.ACTION_UP -> {
                deleteLineTimerTask?.cancel()
                // Nothing is added when the delete timer has already cleared ptStart.
                ptStart?.let { start ->
                    PointF(e.x, e.y).let { point ->
                        val line = Line(start, findSnap(point) ?: point, color)
                        println("line angle ${rad2deg(line.end.radianAt(line.start))}")
                        ptEnd = null
                        ptStart = null
                        // Releases shorter than minLineLength (50 dp) are dropped, so a tap or a
                        // long press never leaves a stub line.
                        if (line.length >= minLineLength) {
                            // This must run before lines is read on the next line, because
                            // resolveLineIntersections itself replaces crossed lines in lines with
                            // their two halves.
                            val newLines = resolveLineIntersections(line)
                            lines = lines + newLines
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                PointF(e.x, e.y).let { point ->
                    if (ptStart != null) {
                        val endPoint = findSnap(point) ?: point
                        // Once the preview reaches minLineLength the gesture counts as drawing, so
                        // the long-press delete no longer fires.
                        if (Line(ptStart!!, endPoint, color).length >= minLineLength) {
                            deleteLineTimerTask?.cancel()
                        }
                        ptEnd = endPoint
                    }
                }
            }
        }
    }

    /**
     * A segment whose start and end can be reassigned in place; s and e are two-letter aliases
     * used by the geometry code.
     */
    inner class Line(start: PointF, end: PointF, var color: Int) {
        var start: PointF = start
        var end: PointF = end

        val length: Float
            get() = start.distanceTo(end)

    // alias
        var s: PointF
            get() = start
            set(value) {
                start = value
            }
        var e: PointF
            get() = end
            set(value) {
                end = value
            }

        /**
         * Intersects the infinite lines, not the segments; e.g. (0,0)-(10,10) gives A1=10, B1=-10,
         * C1=0 and (0,10)-(10,0) gives A2=-10, B2=-10, C2=-100, so det=-200 and the result is
         * (5,5).
         */
        fun intersectionWith(other: Line): PointF? {
            /*
            Here we represent the path as a set of lines and line segments.
                These can be represented by two linear equations:
            A1x + B1y = C1
            A2x + B2y = C2
            Solving the two equations simultaneously yields:
            x = (B2C1 - B1C2) / Δ ; y = (A1C2 - A2C1) / Δ
            where Δ= A1B2 - A2B1
             */
            // line 1
            val A1 = e.y - s.y
            val B1 = s.x - e.x
            val C1 = s.x * A1 + s.y * B1

            // line 2
            val A2 = other.e.y - other.s.y
            val B2 = other.s.x - other.e.x
            val C2 = other.s.x * A2 + other.s.y * B2

            val det = A1 * B2 - A2 * B1
            // A zero determinant covers both parallel and coincident lines, and neither yields a
            // point.
            return if (det == 0f) {
                // lines are parallel
                null
            } else {
                PointF((B2 * C1 - B1 * C2) / det, (A1 * C2 - A2 * C1) / det)
            }
        }

        override fun toString(): String {
            return "${start},${end}"
        }
    }

    /**
     * An angle at center running from the ray toward start to the ray toward end, with the three
     * points in screen coordinates.
     */
    inner class Angle(start: PointF, center: PointF, end: PointF, var color: Int) {
        var start: PointF = start

        var center: PointF = center

        var end: PointF = end

        // alias
        var s: PointF
            get() = start
            set(value) {
                start = value
            }

        var c: PointF
            get() = center
            set(value) {
                center = value
            }

        var e: PointF
            get() = end
            set(value) {
                end = value
            }

        /**
         * Direction of the start ray, in the clockwise-positive radians that Canvas.drawArc
         * expects once converted to degrees.
         */
        val startAngleRad: Float
            get() = s.radianAt(c)

        /**
         * Clockwise sweep from start ray to end ray wrapped into [0, 2π), e.g. start at 3π/2 and
         * end at 0 give -3π/2, wrapped to π/2.
         */
        val sweepAngleRad: Float
            get() {
                val diff: Float = e.radianAt(c) - s.radianAt(c)
                return if (diff < 0)
                    (diff + 2f * PI.toFloat())
                else
                    diff
            }
    }

    /**
     * Returns the new line cut into pieces at every interior crossing with existing lines, and
     * splits each crossed existing line in lines as a side effect.
     */
    private fun resolveLineIntersections(line: Line): List<Line> {
        var result: List<Line> = listOf(line)
        if (lines.isEmpty()) {
            println("lines is empty")
            return result
        }
        var intersection: PointF? = null
        var intersectLine: Line? = null
        for (other in lines) {
            var candidate = line.intersectionWith(other)
            // A crossing counts only if it lies on both segments within 0.1 px and is at least 0.1
            // px from all four endpoints, so lines meeting at a shared vertex are not split.
            if (candidate != null) {
                // make sure that intersection is contained in both line segments and is not an end point of any line
                candidate = candidate.let { p ->
                    if ( arrayOf(line.s, line.e, other.s, other.e).any { v -> abs(v.distanceTo(p)) < exactEpsilon } ) {
                        null
                    } else if ( isOnLineSegment(p, line, exactEpsilon) && isOnLineSegment(p, other, exactEpsilon)) {
                        p
                    }
                    else {
                        null
                    }
                }
                if (candidate != null) {
                    println("line intersect at ${candidate}")
                    intersectLine = other
                    intersection = candidate
                    break
                }
            }
        }
        if( intersection == null || intersectLine == null ) {
            println("no intersections found for line ${line}")
            return result
        }
        // The crossed line is swapped for two halves joined at the crossing, keeping its colour.
        lines = lines.filter { it != intersectLine } + listOf<Line>(
            Line(intersectLine.s, intersection, intersectLine.color),
            Line(intersection, intersectLine.e, intersectLine.color)
        )
        // update existing meas angles
        measAngles.forEach {
            // An angle whose arm ran along the crossed line from its center now ends at the
            // crossing, since that half is the arm still attached to the center.
            if ((it.s == intersectLine.s && it.c == intersectLine.e) ||
                (it.s == intersectLine.e && it.c == intersectLine.s)
            ) {
                it.s = intersection
            } else if ((it.e == intersectLine.s && it.c == intersectLine.e) ||
                (it.e == intersectLine.e && it.c == intersectLine.s)
            ) {
                it.e = intersection
            }
        }
        // Each half is checked again against the updated lines; the crossing is an endpoint of
        // both halves and of the new pieces, so it is not found twice, e.g. a line over two
        // parallel lines yields three pieces.
        result =  resolveLineIntersections(Line(line.s, intersection, line.color)) + resolveLineIntersections(Line(intersection, line.e, line.color))

        return result
    }

    private var deleteAngleTimerTask: TimerTask? = null

    /**
     * A tap on a vertex shared by two or more lines creates an angle there or moves the existing
     * one to the next pair of arms clockwise; a long press deletes angles near the press.
     */
    private fun handleMeasAngle(e: MotionEvent) {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // A long press removes every angle whose center is within touchEpsilon of the
                // press point, kept here since the event is recycled once dispatched.
                val downPoint = PointF(e.x, e.y)
                // Removes all angles whose center lies within touchEpsilon (25 dp) of the press
                // point.
                deleteAngleTimerTask = Timer().schedule(longPressDurationMillis) {
                    measAngles = measAngles.filterNot {
                        (it.c.distanceTo(downPoint) < touchEpsilon)
                    }
                    deleteAngleTimerTask = null
                }
            }
            MotionEvent.ACTION_UP -> {
                deleteAngleTimerTask?.let { it.cancel() }
                (actionDownTimestamp)?.let {
                    // A press held past longPressDurationMillis was a delete gesture, so the
                    // release must not also create an angle.
                    if (System.currentTimeMillis() - it > longPressDurationMillis)
                        return
                }
                // The tap must land within snapThres of an existing endpoint; arms are the lines
                // touching that point, turned to start at the center and sorted by direction.
                PointF(e.x, e.y).let { findSnap(it) }?.let { center ->
                    val arms = lines.filter { it.s == center || it.e == center }
                        .map { Line(center, if (it.e == center) it.s else it.e, it.color) }
                        .sortedBy { it.e.radianAt(it.s) }
                    if (arms.size > 1) {
                        // find and replace existing
                        val existingAngle = measAngles.find{ it.c == center }

                        // without an existing angle or its arm, start from the first two arms
                        val updatedAngle: Angle = existingAngle?.let { existing ->
                            arms.indexOfFirst { it.end == existing.end }.let {
                                // Rotates clockwise: with arms at 0, π/2 and π and the existing
                                // angle ending on the π/2 arm (index 1), the new angle spans arms
                                // 1 to 2; from index 2 it wraps to arms 2 to 0.
                                if (it >= 0) {
                                    if (it < arms.size - 1)
                                        Angle(arms[it].end, center, arms[it + 1].end, color)
                                    else
                                        Angle(arms[it].end, center, arms[0].end, color)
                                } else {
                                    null
                                }
                            }
                        } ?: Angle(arms[0].end, center, arms[1].end, color)

                        // Only the first angle found at this center is replaced, so one angle per
                        // vertex is kept.
                        measAngles = measAngles.filterNot { it == existingAngle } + listOf(updatedAngle)
                    }
                }
            }
        }
    }

    /**
     * Drags a line endpoint: every line end and angle point equal to the grabbed position follows
     * the finger, so connected lines move together.
     */
    private fun handleMove(e: MotionEvent) {
        // if movingPoint is not null, use movingPoint as reference to replace point
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Uses the smaller touchEpsilon (25 dp) rather than snapThres; with no endpoint
                // that close movingPoint is null.
                movingPoint = findSnap(PointF(e.x, e.y), touchEpsilon)
            }
            MotionEvent.ACTION_MOVE -> {
                PointF(e.x, e.y).let { point ->
                    movingPoint?.let {mp -> lines.forEach {
                            // Each line moves at most one end, and each angle below at most one of
                            // its three points, chosen in the order written.
                            if (it.s == mp)
                                it.s = point
                            else if (it.e == mp)
                                it.e = point
                        }

                        measAngles.forEach {
                            if (it.center == mp)
                                it.center = point
                            else if (it.start == mp)
                                it.start = point
                            else if (it.end == mp)
                                it.end = point
                        }
                    }
                    // Stored on every move, even when nothing was grabbed, so the next move
                    // matches points against the finger position just written.
                    movingPoint = point
                }
            }
        }
    }

    var isInteractionEnabled: Boolean = false;

    /**
     * Returning false while disabled lets touches reach views below; otherwise every event is
     * consumed so the whole gesture keeps arriving.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!isInteractionEnabled) {
            return false
        }
        super.onTouchEvent(event)

        event?.let {
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    actionDownTimestamp = System.currentTimeMillis()
                }
                MotionEvent.ACTION_UP -> {
                    performClick()
                }
                else -> {}
            }
        }
        when (action) {
            Action.DRAW_LINE -> event?.let { handleDrawLine(it) }
            Action.MEAS_ANGLE -> event?.let { handleMeasAngle(it) }
            Action.MOVE -> event?.let { handleMove(it) }
            else -> {
            }
        }
        // Repaints after every event so previews, drags and new shapes show at once.
        invalidate()
        return true

    }

    /**
     * Called on release so click listeners and accessibility services see the gesture.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true;
    }

    /**
     * Removes all lines and angles; an in-progress preview in ptStart/ptEnd is left as it is.
     */
    fun clear() {
        lines = listOf<Line>()
        measAngles = listOf<Angle>()
        invalidate()
    }

    /**
     * Draws in layers: angle wedges, points, lines with 5 px end dots, angle labels on top, then
     * the preview line.
     */
    private fun render(c: Canvas) {
        // render recorded lines
        val linePaint = Paint().also {
            it.color = this.color
            it.strokeWidth = 3f
            it.isAntiAlias = true
            it.strokeCap = Paint.Cap.ROUND
            it.style = Paint.Style.STROKE
        }
        val textPaint = Paint().also {
            it.color = this.color
            it.textSize = context?.resources?.getDimension(R.dimen.text_17sp) ?: 50f
            it.style = Paint.Style.FILL
            it.textAlign = Paint.Align.CENTER
        }
        val linePtPaint = Paint().also {
            it.color = this.color
            it.style = Paint.Style.FILL
        }

        measAngles.forEach {
            linePaint.color = it.color
            // With useCenter true and a stroke paint, each angle shows as a wedge outline of
            // radius angleRadius around its center.
            c.drawArc(
                it.center.x - angleRadius,
                it.center.y - angleRadius,
                it.center.x + angleRadius,
                it.center.y + angleRadius,
                rad2deg(it.startAngleRad),
                rad2deg(it.sweepAngleRad),
                true, linePaint
            )
        }
        points.forEach {
            c.drawCircle(
                it.x, it.y,
                /* radius */10f,
                linePaint
            )
        }
        lines.forEach {
            linePaint.color = it.color
            linePtPaint.color = it.color
            c.drawLine(it.start.x, it.start.y, it.end.x, it.end.y, linePaint)
            c.drawCircle(it.start.x, it.start.y, 5f, linePtPaint)
            c.drawCircle(it.end.x, it.end.y, 5f, linePtPaint)
        }

        measAngles.forEach {
            textPaint.color = it.color

            val startRad = it.startAngleRad
            val angle = rad2deg(it.sweepAngleRad).roundToInt().toString() + "°"
            // The label sits angleLabelDistance out along the bisector, e.g. start 0 and sweep π/2
            // put it at π/4, about 53 dp right and 53 dp down from the center.
            val x = angleLabelDistance * cos(startRad + it.sweepAngleRad / 2f)
            val y = angleLabelDistance * sin(startRad + it.sweepAngleRad / 2f)
            val bound = Rect(0, 0, 0, 0)
            textPaint.getTextBounds(angle, 0, angle.length, bound)
            // Text is centred horizontally by textAlign, and half the text height is added because
            // drawText places the baseline at y.
            c.drawText(
                angle, it.center.x + x, it.center.y + y + bound.height() / 2,
                textPaint
            )
        }

        if (ptStart != null && ptEnd != null) {
            linePaint.color = color
            linePtPaint.color = color
            c.drawLine(ptStart!!.x, ptStart!!.y, ptEnd!!.x, ptEnd!!.y, linePaint)
            c.drawCircle(ptStart!!.x, ptStart!!.y, 5f, linePtPaint)
            c.drawCircle(ptEnd!!.x, ptEnd!!.y, 5f, linePtPaint)
        }
    }

    /**
     * Converts radians to degrees for Canvas and labels, e.g. π gives 180.
     */
    private fun rad2deg(rad:Float): Float
    {
        return (rad*180f/PI).toFloat()
    }
}
