package com.adventnet.mickey3;

/**
 * Maps one value to another.
 */
public interface Transformer<F, T> {

  T transform(F from);
}
