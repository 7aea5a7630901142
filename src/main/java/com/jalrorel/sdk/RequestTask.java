package com.jalrorel.sdk;

/**
 * Executes an http request with <code>Utils.requestBytes</code>.
 * After the task is done, the result and the exception are passed to <code>callback</code>.
 */

final class RequestTask implements Runnable {

    final String url;
    final String method;
    final byte[] body;
    final String[][] headers;
    final ResultHandler callback;

    RequestTask(String url, String method, byte[] body, String[][] headers, ResultHandler callback) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public void run() {
        byte[] result = null;
        Exception exception = null;
        try {
            result = Utils.requestBytes(url, method, body, headers);
        } catch (Exception ex) {
            exception = ex;
        } catch (Throwable t) {
            t.printStackTrace();
            exception = new Exception("" + t);
        }
        callback.onResult(new Object[]{
                    result, exception
                });
    }
}
