package com.zenrino.seal.Charts

import com.zenrino.seal.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the 3D view draws with, which the GL-less host cannot draw: models and shaders as the renderer uses them, and the view it sets up. */
@RunWith(RobolectricTestRunner::class)
class HandRendererAssetsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyModelLoadsAsTrianglesFacingOutwards() {
        for (type in HandRenderer.ModelType.values()) {
            val model = ObjLoaderV2(context.assets.open(type.assetName), 1f).apply { openfile() }
            assertTrue(type.assetName, model.nVertices > 0 && model.posData.size == 3 * model.nVertices)
            // back faces are culled: each triangle winds counter-clockwise around its normal
            for (t in 0 until model.nVertices / 3) {
                val p = FloatArray(9) { model.posData[9 * t + it] }
                val u = FloatArray(3) { p[3 + it] - p[it] }
                val v = FloatArray(3) { p[6 + it] - p[it] }
                val cross = floatArrayOf(u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0])
                assertTrue("${type.assetName} triangle $t", (0..2).sumOf { (cross[it] * model.normData[9 * t + it]).toDouble() } > 0)
            }
        }
    }

    @Test
    fun theShadersDeclareWhatTheRendererLooksUp() {
        fun text(id: Int) = context.resources.openRawResource(id).readBytes().toString(Charsets.UTF_8)
        val vertex = text(R.raw.vertex_shader)
        val fragment = text(R.raw.fragment_shader)
        for (attribute in listOf("a_Position", "a_Color", "a_Normal", "a_MVMatrix", "a_MVPMatrix")) {
            assertTrue(attribute, Regex("""\bin\s+\w+\s+$attribute\s*;""").containsMatchIn(vertex))
        }
        for (uniform in listOf("u_MVPMatrix", "u_MVMatrix", "u_LightPos")) {
            assertTrue(uniform, Regex("""\buniform\s+\w+\s+$uniform\s*;""").containsMatchIn(vertex + fragment))
        }
    }

    @Test
    fun coordinatesWithAnExponentOrNoLeadingDigitAreVertices() {
        val obj = "v 0 0 0\nv 1e0 0 0\nv 0 .5 -2.5E-1\nvn 0 0 1\nf 1//1 2//1 3//1\n"
        val model = ObjLoaderV2(obj.byteInputStream(), 1f).apply { openfile() }
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 0.5f, -0.25f), model.posData, 0f)
    }

    @Test
    fun oneDevicesSamplesCentreTheViewWhenNoneOrSomeAreNoSamples() {
        // no samples: another graph type still finds a centre
        HandRenderer(context, JSONArray(), 1, HandRenderer.HandGraphType.PATH_POSITION).setHandGraphType(HandRenderer.HandGraphType.PATH_TIME_SIDE)
        // a middle entry that is no sample: the time graph is still centred on all three
        val sample = JSONArray(listOf(10, 0, 0, 0, 0, 0, 0))
        assertEquals(1.5f, HandRenderer(context, JSONArray(listOf(sample, JSONObject.NULL, sample)), 1, HandRenderer.HandGraphType.PATH_TIME_SIDE).lookX)
    }
}
