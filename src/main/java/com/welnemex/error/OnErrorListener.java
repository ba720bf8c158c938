/*
 * A callback that receives one error of a chosen VariableException subtype.
 */
package com.welnemex.error;

public interface OnErrorListener<T extends VariableException> {
    void onError(T error);
}
