/*
 * Callback that receives a background task's result when it finishes.
 */
package com.fenvoza.library.fonito;

public interface AsyncResponse {
    void processFinish(Object output);
}
