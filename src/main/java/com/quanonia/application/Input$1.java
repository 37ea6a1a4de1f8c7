package com.quanonia.application;

/**
 * When run, switches mOwnerActivity to immersive mode.
 */
class Input$1 implements Runnable {

    final Input input;

    Input$1(Input input1) {
        this.input = input1;
    }

    @Override
    public void run() {
        AppContext.mOwnerActivity.setImmersiveMode();
    }
}
