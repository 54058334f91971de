/*
 * Stand-in for the Playphone PSGN SDK's PSGNHandler.
 */
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNHandler {
    void onComplete(HashMap<String, Object> msgData);

    void onFail(HashMap<String, Object> msgData);
}
