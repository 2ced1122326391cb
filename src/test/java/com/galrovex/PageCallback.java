/*
 * Records every answer a module gives, converted by fastjson into the JSON the page would see.
 * invoke marks the answer as final, while invokeAndKeepAlive answers only add to the list. await
 * turns Host's main looper while it waits, so answers posted there are delivered.
 */
package com.galrovex;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A page's callback as the host hands it to a module: keeps each answer as the JSON that the page receives, and
 * prints it when it has a label.
 */
public class PageCallback implements UniJSCallback {
    /**
     * Copy-on-write because answers can arrive from worker threads while a test reads the list.
     */
    public final List<Object> answers = new CopyOnWriteArrayList<>();
    private final String label;
    /**
     * volatile so that a waiting loop on the test thread sees an invoke made on another thread.
     */
    private volatile boolean invoked;

    public PageCallback(String label) {
        this.label = label;
    }

    @Override
    public void invoke(Object data) {
        answer(data);
        // Set only after the answer is stored, so a reader that sees invoked also finds the answer
        // in the list.
        invoked = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        answer(data);
    }

    private void answer(Object data) {
        answers.add(JSON.toJSON(data));
        // A null label keeps tests quiet; HostExample labels its callbacks so that their answers
        // are printed.
        if (label != null) System.out.println(label + " -> " + JSON.toJSONString(data));
    }

    public boolean isInvoked() {
        return invoked;
    }

    /** Runs the host's turns until the final answer comes, for at most the given seconds; null when none came. */
    public Object await(int seconds) throws InterruptedException {
        // The limit is wall-clock time; await(1) gives an immediate refusal up to one second.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!invoked && System.currentTimeMillis() < end) {
            Host.turn();
            Thread.sleep(10);
        }
        Host.turn();
        // Returns the last recorded answer, which is the final one unless a keep-alive answer came
        // after it.
        return invoked ? answers.get(answers.size() - 1) : null;
    }
}
