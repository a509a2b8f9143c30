// Stand-in for the Facebook SDK: told how a sign-in or share ended.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
