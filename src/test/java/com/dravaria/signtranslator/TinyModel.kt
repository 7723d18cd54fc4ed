/*
 * Serializes a minimal TensorFlow Lite model into one FlatBufferBuilder. Buffers, then tensors,
 * operators and operator codes are written bottom-up, because a flatbuffer table can refer only to
 * objects finished before it. The model table is finished last. An input of [1, width] goes
 * through FULLY_CONNECTED to logits and then through SOFTMAX to scores.
 */
package com.dravaria.signtranslator

import com.google.flatbuffers.FlatBufferBuilder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.schema.BuiltinOperator
import org.tensorflow.lite.schema.BuiltinOptions
import org.tensorflow.lite.schema.FullyConnectedOptions
import org.tensorflow.lite.schema.Model
import org.tensorflow.lite.schema.Operator
import org.tensorflow.lite.schema.OperatorCode
import org.tensorflow.lite.schema.SoftmaxOptions
import org.tensorflow.lite.schema.SubGraph
import org.tensorflow.lite.schema.Tensor
import org.tensorflow.lite.schema.TensorType
import org.tensorflow.lite.schema.Buffer as ModelBuffer

/**
 * A .tflite file, written with TensorFlow Lite's schema builders: input [1, width], one fully
 * connected layer with [weights] (a row per class, over the input's values) and [bias], then softmax.
 */
fun tinyModel(width: Int, weights: List<Map<Int, Float>>, bias: FloatArray = FloatArray(weights.size)): ByteArray {
    val b = FlatBufferBuilder()
    // The data vector is created before startBuffer, since no other object may be built while a
    // table is open. A null gives a buffer with no data, which is the empty first buffer the
    // TensorFlow Lite schema expects.
    fun buffer(values: FloatArray?): Int {
        val data = values?.let { v ->
            val bytes = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            v.forEach { bytes.putFloat(it) }
            ModelBuffer.createDataVector(b, bytes.array())
        }
        ModelBuffer.startBuffer(b)
        data?.let { ModelBuffer.addData(b, it) }
        return ModelBuffer.endBuffer(b)
    }
    fun tensor(shape: IntArray, buffer: Int): Int {
        val dims = Tensor.createShapeVector(b, shape)
        Tensor.startTensor(b)
        Tensor.addShape(b, dims)
        Tensor.addType(b, TensorType.FLOAT32)
        // An index into the model's buffers. The input, logits and scores tensors point at the
        // empty buffer 0.
        Tensor.addBuffer(b, buffer.toLong())
        return Tensor.endTensor(b)
    }
    // code is an index into the operator-codes array: 0 is FULLY_CONNECTED and 1 is SOFTMAX, in
    // the order of codes below.
    fun op(code: Int, inputs: IntArray, output: Int, optionsType: Byte, options: Int): Int {
        val ins = Operator.createInputsVector(b, inputs)
        val outs = Operator.createOutputsVector(b, intArrayOf(output))
        return Operator.createOperator(b, code.toLong(), ins, outs, optionsType, options, 0, 0, 0, 0)
    }
    val classes = weights.size
    // Row-major weights of classes by width: class c's weight for input i lands at c * width + i,
    // and inputs a row does not name stay 0. Example: width 4 with [{1: 2f}] gives [0, 2, 0, 0].
    val matrix = FloatArray(classes * width).also { m -> weights.forEachIndexed { c, row -> row.forEach { (i, w) -> m[c * width + i] = w } } }
    // bias defaults to one zero per class.
    val buffers = intArrayOf(buffer(null), buffer(matrix), buffer(bias))
    // 0 input, 1 weights, 2 bias, 3 logits, 4 scores
    val tensors = intArrayOf(
        tensor(intArrayOf(1, width), 0), tensor(intArrayOf(classes, width), 1), tensor(intArrayOf(classes), 2),
        tensor(intArrayOf(1, classes), 0), tensor(intArrayOf(1, classes), 0),
    )
    val operators = intArrayOf(
        op(0, intArrayOf(0, 1, 2), 3, BuiltinOptions.FullyConnectedOptions, FullyConnectedOptions.createFullyConnectedOptions(b, 0, 0, false, false)),
        op(1, intArrayOf(3), 4, BuiltinOptions.SoftmaxOptions, SoftmaxOptions.createSoftmaxOptions(b, 1f)),
    )
    val codes = intArrayOf(BuiltinOperator.FULLY_CONNECTED, BuiltinOperator.SOFTMAX)
        .map { OperatorCode.createOperatorCode(b, it.toByte(), 0, 1, it) }.toIntArray()
    // The subgraph's only input is tensor 0 and its only output is tensor 4, the scores.
    val graph = SubGraph.createSubGraph(
        b, SubGraph.createTensorsVector(b, tensors), SubGraph.createInputsVector(b, intArrayOf(0)),
        SubGraph.createOutputsVector(b, intArrayOf(4)), SubGraph.createOperatorsVector(b, operators), 0,
    )
    // Schema version 3.
    val model = Model.createModel(
        b, 3, Model.createOperatorCodesVector(b, codes), Model.createSubgraphsVector(b, intArrayOf(graph)), 0,
        Model.createBuffersVector(b, buffers), 0, 0, 0,
    )
    Model.finishModelBuffer(b, model)
    // Copies out just the finished bytes.
    return b.sizedByteArray()
}
