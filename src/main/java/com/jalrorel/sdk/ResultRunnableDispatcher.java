/*
 * Runs the callback whose index equals the Integer button index it receives; null data, an index
 * out of range or a null entry does nothing.
 */
package com.jalrorel.sdk;

class ResultRunnableDispatcher implements OnResultListener {
    final HCExtAct activity;

    ResultRunnableDispatcher(HCExtAct activity, Runnable[] callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }
    final Runnable[] callbacks;

    // Runs the callback whose index matches the reported button index
    @Override
    public void onResult(Object data) {
        int btnIndex;
        try {
            if (data == null) {
                btnIndex = -1;
            } else {
                // Data of any type other than Integer throws ClassCastException, which the catch
                // below prints.
                btnIndex = ((Integer) data).intValue();
            }
            if (btnIndex >= 0 && this.callbacks != null && this.callbacks.length > btnIndex && this.callbacks[btnIndex] != null) {
                this.callbacks[btnIndex].run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
