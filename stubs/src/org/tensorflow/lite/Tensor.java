/*
 * Stand-in for TensorFlow Lite's Tensor on the host, whose Android-only library cannot load here
 * (see Interpreter): a model tensor's shape.
 */
package org.tensorflow.lite;

public interface Tensor {
    int[] shape();
}
