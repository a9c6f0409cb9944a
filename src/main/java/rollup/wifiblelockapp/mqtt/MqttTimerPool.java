/*
 * Keeps the process's pending MQTT request timeout timers in one lazily created singleton, so they
 * can be cancelled later. Timers with a publish topic sit in a map, one per topic. The others sit
 * in a queue and are removed oldest first. Every method synchronizes on the instance.
 */
package rollup.wifiblelockapp.mqtt;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;

/**
 * MQTT 请求超时定时器，按请求主题保存；无主题的定时器按先后顺序保存。
 * 同一主题再次加入时先取消旧定时器，避免旧定时器误报超时。
 */
public class MqttTimerPool {
    private static MqttTimerPool instance;

    private final HashMap<String, Timer> topicTimers = new HashMap<>();
    private final LinkedList<Timer> timers = new LinkedList<>();

    public static synchronized MqttTimerPool getInstance() {
        if (instance == null) {
            instance = new MqttTimerPool();
        }
        return instance;
    }

    public synchronized void add(String pubTopic, Timer timer) {
        Timer old = topicTimers.put(pubTopic, timer);
        // Adding the same Timer object again for its topic must not cancel it.
        if (old != null && old != timer) {
            old.cancel();
        }
    }

    public synchronized void add(Timer timer) {
        timers.addLast(timer);
    }

    public synchronized void remove(String pubTopic) {
        Timer timer = topicTimers.remove(pubTopic);
        if (timer != null) {
            timer.cancel();
        }
    }

    public synchronized void remove() {
        // pollFirst gives null on an empty queue, so the call then does nothing.
        Timer timer = timers.pollFirst();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Cancels both stores and empties them, so later remove calls find nothing.
     */
    public synchronized void release() {
        for (Timer timer : topicTimers.values()) {
            timer.cancel();
        }
        topicTimers.clear();
        for (Timer timer : timers) {
            timer.cancel();
        }
        timers.clear();
    }
}
