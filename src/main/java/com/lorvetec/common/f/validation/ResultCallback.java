/*
 * Result callback: onSuccess carries the value, onError a text message.
 */
package com.lorvetec.common.f.validation;

public interface ResultCallback<T> {
    void onSuccess(T entity);

    void onError(String errorMessage);
}
