/*
 * Single-use completion holder: onResult stores a value and marks it done, and waitForResult or
 * await polls every 10 ms until done or the timeout runs out. With a non-zero action, onResult
 * also runs a follow-up, either inline or on a new thread, before setting done.
 */
package com.jalrorel.sdk;

class ResultHandler
        implements OnResultListener, Runnable {
    // 0: no follow-up, 1: pass an integer result to Utils, 2: tell the result profile it is authorized if it is active
    private int action = 0;
    private boolean async = false;
    private volatile Object result = null;
    private volatile boolean done = false;

    public ResultHandler() {
        action = 0;
    }

    public ResultHandler(int action, boolean async) {
        this.action = action;
        this.async = async;
    }

    /**
     * timeout is in milliseconds and -1 waits without limit; on timeout it returns whatever result
     * is present, which is null if onResult never ran.
     */
    public Object waitForResult(long timeout) {
        long start = (timeout == -1) ? -1 : System.currentTimeMillis();
        while ((!isDone()) &&
                ((timeout == -1) || (Math.abs(System.currentTimeMillis() - start) < timeout)))
        {
            Utils.sleep(10L);
        }
        return getResult();
    }

    public boolean isDone() {
        return done;
    }

    public Object getResult() {
        return result;
    }

    public Object await() {
        return waitForResult(-1);
    }

    @Override
    public void onResult(Object res) {
        result = res;
        if (action != 0) {
            if (async) {
                (new Thread(this)).start();
                Thread.yield();
            } else {
                run();
            }
        }
        // Set last, so a poller that sees done also sees the result and any inline follow-up has
        // finished; an async follow-up may still be running.
        done = true;
    }

    @Override
    public void run() {
        switch (action) {
            case 1:
                if (result != null) {
                    try {
                        // A result that is not an Integer throws ClassCastException here, which is
                        // caught and printed.
                        int profileIndex = ((Integer) result).intValue();
                        Utils.applyResult(profileIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                if (result != null) {
                    YourCraftProfile profile = (YourCraftProfile) result;
                    // Holding the profiles lock keeps the active profile from changing between the
                    // check and the notification.
                    synchronized (ProfileManager.profiles) {
                        if (profile == ProfileManager.getActiveProfile()) {
                            profile.notifyAuthorized();
                        }
                    }
                }
                break;
            default:
        }
    }
}
