/*
 * Stand-in for TensorFlow Lite's Interpreter on the host: org.tensorflow:tensorflow-lite carries a
 * native library built for Android devices only, which cannot load here. This one reads the real
 * .tflite flatbuffer with the schema classes of org.tensorflow:tensorflow-lite-metadata and runs, in
 * float, the few ops of a small classifier: FULLY_CONNECTED (with its fused activation), SOFTMAX and
 * RESHAPE. A model with any other op or a non-float tensor is refused when it is loaded.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import org.tensorflow.lite.schema.ActivationFunctionType;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.FullyConnectedOptions;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.Operator;
import org.tensorflow.lite.schema.OperatorCode;
import org.tensorflow.lite.schema.SoftmaxOptions;
import org.tensorflow.lite.schema.SubGraph;
import org.tensorflow.lite.schema.TensorType;

/**
 * Parses the flatbuffer once in the constructor, refusing unsupported ops and non-float tensors,
 * and keeps the weights and biases of the first subgraph as float arrays; each run then copies the
 * input into a fresh table beside those constants, runs the operators in their stored order, each
 * writing its first output tensor, and copies the first graph output into the caller's rows.
 */
public final class Interpreter implements AutoCloseable {
    private final SubGraph graph;
    private final int[] opcodes;
    /** The model's constant tensors (weights, biases) by tensor index; null for the others. */
    private final float[][] constants;
    private boolean closed;

    public Interpreter(ByteBuffer modelBuffer) {
        Model model = Model.getRootAsModel(modelBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN));
        if (model.subgraphsLength() < 1) throw new IllegalArgumentException("The model has no subgraph.");
        graph = model.subgraphs(0);
        opcodes = new int[model.operatorCodesLength()];
        for (int i = 0; i < opcodes.length; i++) {
            OperatorCode code = model.operatorCodes(i);
            opcodes[i] = Math.max(code.builtinCode(), code.deprecatedBuiltinCode());
        }
        for (int i = 0; i < graph.operatorsLength(); i++) {
            int op = opcodes[(int) graph.operators(i).opcodeIndex()];
            if (op != BuiltinOperator.FULLY_CONNECTED && op != BuiltinOperator.SOFTMAX && op != BuiltinOperator.RESHAPE) {
                throw new IllegalArgumentException("Unsupported op: " + BuiltinOperator.name(op));
            }
        }
        constants = new float[graph.tensorsLength()][];
        for (int i = 0; i < constants.length; i++) {
            org.tensorflow.lite.schema.Tensor tensor = graph.tensors(i);
            if (tensor.type() != TensorType.FLOAT32) {
                throw new IllegalArgumentException("Unsupported tensor type: " + TensorType.name(tensor.type()));
            }
            ByteBuffer data = model.buffers((int) tensor.buffer()).dataAsByteBuffer();
            if (data != null && data.remaining() > 0) {
                FloatBuffer floats = data.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                constants[i] = new float[floats.remaining()];
                floats.get(constants[i]);
            }
        }
    }

    /**
     * The returned Tensor gives only a copy of the shape, unlike TensorFlow Lite's, which also
     * reports the data type, element count and byte size.
     */
    public Tensor getInputTensor(int index) {
        return tensor(graph.inputs(index));
    }

    public Tensor getOutputTensor(int index) {
        return tensor(graph.outputs(index));
    }

    /** Runs the model on [input] (native-order floats) and writes the first output into [output] (float[][]). */
    public void run(Object input, Object output) {
        if (closed) throw new IllegalStateException("The interpreter is closed.");
        // TensorFlow Lite accepts other buffers and multi-dimensional arrays for both input and
        // output; this stub takes only a ByteBuffer in and a float[][] out.
        if (!(input instanceof ByteBuffer) || !(output instanceof float[][])) {
            throw new IllegalArgumentException("Expected a ByteBuffer input and a float[][] output.");
        }
        float[][] values = constants.clone();
        int in = graph.inputs(0);
        FloatBuffer floats = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order()).asFloatBuffer();
        if (floats.remaining() != size(in)) {
            throw new IllegalArgumentException("Input has " + floats.remaining() + " values; the model takes " + size(in) + ".");
        }
        values[in] = new float[floats.remaining()];
        floats.get(values[in]);
        for (int i = 0; i < graph.operatorsLength(); i++) {
            Operator op = graph.operators(i);
            float[] x = values[op.inputs(0)];
            int out = op.outputs(0);
            switch (opcodes[(int) op.opcodeIndex()]) {
                case BuiltinOperator.FULLY_CONNECTED:
                    values[out] = fullyConnected(op, x, values);
                    break;
                case BuiltinOperator.SOFTMAX:
                    int[] shape = dims(op.inputs(0));
                    values[out] = softmax(op, x, shape[shape.length - 1]);
                    break;
                default: // RESHAPE
                    values[out] = x.clone();
            }
        }
        float[] result = values[graph.outputs(0)];
        float[][] rows = (float[][]) output;
        int width = rows.length == 0 ? 0 : rows[0].length;
        if (rows.length * width != result.length) {
            throw new IllegalArgumentException("Output has " + result.length + " values; " + rows.length * width + " were given.");
        }
        for (int r = 0; r < rows.length; r++) System.arraycopy(result, r * width, rows[r], 0, width);
    }

    public void close() {
        // Only sets a flag that makes later runs throw; TensorFlow Lite's close also frees the
        // native interpreter's memory.
        closed = true;
    }

    /** Each row of [x] times the weights [units, depth], plus the bias, then the fused activation. */
    private float[] fullyConnected(Operator op, float[] x, float[][] values) {
        int[] weightShape = dims(op.inputs(1));
        int units = weightShape[0];
        int depth = weightShape[1];
        float[] w = values[op.inputs(1)];
        float[] bias = op.inputsLength() > 2 && op.inputs(2) >= 0 ? values[op.inputs(2)] : null;
        FullyConnectedOptions options = (FullyConnectedOptions) op.builtinOptions(new FullyConnectedOptions());
        byte activation = options == null ? ActivationFunctionType.NONE : options.fusedActivationFunction();
        int rows = x.length / depth;
        float[] y = new float[rows * units];
        for (int r = 0; r < rows; r++) {
            for (int u = 0; u < units; u++) {
                float sum = bias == null ? 0f : bias[u];
                for (int k = 0; k < depth; k++) sum += x[r * depth + k] * w[u * depth + k];
                y[r * units + u] = activate(sum, activation);
            }
        }
        return y;
    }

    private static float activate(float v, byte activation) {
        switch (activation) {
            case ActivationFunctionType.NONE: return v;
            case ActivationFunctionType.RELU: return Math.max(0f, v);
            case ActivationFunctionType.RELU6: return Math.min(6f, Math.max(0f, v));
            case ActivationFunctionType.TANH: return (float) Math.tanh(v);
            default: throw new IllegalArgumentException("Unsupported activation: " + ActivationFunctionType.name(activation));
        }
    }

    /** Softmax over each run of [depth] values, scaled by the op's beta. */
    private static float[] softmax(Operator op, float[] x, int depth) {
        SoftmaxOptions options = (SoftmaxOptions) op.builtinOptions(new SoftmaxOptions());
        float beta = options == null ? 1f : options.beta();
        float[] y = new float[x.length];
        for (int start = 0; start < x.length; start += depth) {
            float max = Float.NEGATIVE_INFINITY;
            for (int k = 0; k < depth; k++) max = Math.max(max, x[start + k]);
            double sum = 0;
            for (int k = 0; k < depth; k++) sum += Math.exp(beta * (x[start + k] - max));
            for (int k = 0; k < depth; k++) y[start + k] = (float) (Math.exp(beta * (x[start + k] - max)) / sum);
        }
        return y;
    }

    private int[] dims(int index) {
        org.tensorflow.lite.schema.Tensor tensor = graph.tensors(index);
        int[] shape = new int[tensor.shapeLength()];
        for (int i = 0; i < shape.length; i++) shape[i] = tensor.shape(i);
        return shape;
    }

    private int size(int index) {
        int n = 1;
        for (int d : dims(index)) n *= d;
        return n;
    }

    private Tensor tensor(int index) {
        int[] shape = dims(index);
        return () -> shape.clone();
    }
}
