/*
 * Keeps sent messages in memory instead of publishing them, so tests can read back what was sent;
 * one lazily created instance and one static list serve all callers.
 */
package com.mibetra.booker.producer.impl;

import com.mibetra.booker.producer.Producer;

import java.util.LinkedList;

/**
 * Mock for Unit Test
 */
public class MockProducer extends Producer {
    private static LinkedList<Message> MOCK_QUEUE = new LinkedList<>();
    private static volatile MockProducer mockProducer;

    public static MockProducer getProducer() {
        if (mockProducer == null) {
            synchronized (MockProducer.class) {
                if (mockProducer == null) {
                    mockProducer = new MockProducer();
                }
            }
        }

        return mockProducer;
    }

    @Override
    public void send(String topic, String tag, Object object) {
        // push adds at the head and obtainLastEntity pops from the head, so messages come back
        // newest first; popping an empty list throws NoSuchElementException.
        MOCK_QUEUE.push(new Message(topic, tag, object));
    }

    public Message obtainLastEntity() {
        return MOCK_QUEUE.pop();
    }

    public void cleanQueue() {
        MOCK_QUEUE.clear();
    }

    public static class Message {
        String topic;
        String tag;
        public Object object;

        Message(String topic, String tag, Object object) {
            this.topic = topic;
            this.tag = tag;
            this.object = object;
        }

        public String getTopic() {
            return topic;
        }

        public String getTag() {
            return tag;
        }

        public Object getObject() {
            return object;
        }
    }
}
