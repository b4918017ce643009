package com.mivorio.dev681525.app842056;

/** Told when an action has completed, with its result. */
public interface ActionCallback {
    void complete(int action, Object result);
}
