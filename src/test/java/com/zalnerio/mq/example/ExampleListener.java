/*
 * Test listener that records every delivery in a queue and then hands it to the base class's
 * dispatchMessage. That dispatch either filters the message, calls handleMessage, or gives up
 * through handleMaxRetryExceeded. Each path that ends a message releases one permit on done, so
 * callers can wait for a known count. The hook overrides turn retry on and stop failures from
 * being thrown out to the consumer.
 */
package com.zalnerio.mq.example;

import com.zalnerio.mq.handler.EnhanceMessageHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.springframework.stereotype.Component;

/**
 * 示例监听器：内容为 fail 的消息总是失败，内容为 once 的消息只在第一次失败
 */
@Slf4j
@Getter
@Component
@RocketMQMessageListener(topic = "demo", consumerGroup = "demo_group", selectorExpression = "tagA")
public class ExampleListener extends EnhanceMessageHandler<ExampleMessage> implements RocketMQListener<ExampleMessage> {

    /**
     * 收到的消息，含重试
     */
    private final BlockingQueue<ExampleMessage> received = new LinkedBlockingQueue<>();

    /**
     * 已消费、已过滤或已放弃的消息数
     */
    private final Semaphore done = new Semaphore(0);

    @Override
    public void onMessage(ExampleMessage message) {
        // Recorded before dispatch, so deliveries that then fail, and their retries, also show up
        // in the queue.
        received.add(message);
        dispatchMessage(message);
    }

    @Override
    protected boolean filter(ExampleMessage message) {
        // Null or blank text is filtered: a permit is released and true is returned, so
        // handleMessage is not called.
        if (StringUtils.isNotBlank(message.getText())) {
            return false;
        }
        done.release();
        return true;
    }

    @Override
    protected void handleMessage(ExampleMessage message) {
        // && binds tighter than ||, so fail always throws and once throws only at retryTimes 0;
        // once at retryTimes 1 passes through.
        if ("fail".equals(message.getText()) || "once".equals(message.getText()) && message.getRetryTimes() == 0) {
            throw new IllegalStateException("处理失败: " + message.getText());
        }
        log.info("已消费: {}", message);
        // A permit is released only on success; the throwing path above releases nothing.
        done.release();
    }

    @Override
    protected void handleMaxRetryExceeded(ExampleMessage message) {
        log.info("超过最大重试次数，放弃: {}", message);
        done.release();
    }

    @Override
    protected boolean isRetry() {
        return true;
    }

    @Override
    protected boolean throwException() {
        // With false, a failure is not thrown back to the consumer; the handler test shows that
        // true makes dispatchMessage throw ServiceException.
        return false;
    }

    @Override
    protected int getDelayLevel() {
        return 1;
    }

}
