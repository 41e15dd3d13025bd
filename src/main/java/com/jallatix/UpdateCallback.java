/*
 * Single no-argument callback signalling that an update happened.
 */
package com.jallatix;

public interface UpdateCallback {
    void onUpdate();
}
