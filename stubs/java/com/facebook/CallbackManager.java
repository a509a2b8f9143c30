// Stand-in for the Facebook SDK: hands FacebookActivity's answer to the callback registered for
// its request code: RESULT_OK to onSuccess, RESULT_CANCELED to onCancel, any other result code
// or an EXTRA_ERROR message to onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new Registry();
        }
    }

    final class Registry implements CallbackManager {
        private final Map<Integer, BiConsumer<Integer, Intent>> callbacks = new HashMap<>();

        /** success turns a RESULT_OK answer into the result, or null if the answer lacks it. */
        public <T> void register(int requestCode, FacebookCallback<T> callback, Function<Intent, T> success) {
            callbacks.put(requestCode, (resultCode, data) -> {
                String error = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ERROR);
                if (error == null && resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return;
                }
                T result = error == null && resultCode == Activity.RESULT_OK ? success.apply(data) : null;
                if (result != null)
                    callback.onSuccess(result);
                else
                    callback.onError(new FacebookException(error != null ? error : "no answer, result code " + resultCode));
            });
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            BiConsumer<Integer, Intent> callback = callbacks.get(requestCode);
            if (callback != null)
                callback.accept(resultCode, data);
            return callback != null;
        }
    }
}
