// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.database;

/** The data a transaction reads and sets. */
public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.convert(value, valueType);
    }

    public void setValue(Object value) {
        this.value = ValueMapper.toPlain(value);
    }
}
