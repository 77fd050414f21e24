package com.zenrino.seal.CustomTypes;

/**
 * A value holder that anonymous listeners can change.
 */
public class Mutable<T> {
    private T value;

    public Mutable(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
