/*
 * Base class for consumers that run each message through a fixed path: filter, retry-limit check,
 * then handleMessage. On failure, a subclass can rethrow the error. Otherwise it can republish the
 * message as a delayed retry through MQEnhanceTemplate, to the topic and selector named on its own
 * @RocketMQMessageListener. The abstract hooks and overridable getters set the policy.
 */
package com.zalnerio.mq.handler;

import com.zalnerio.convention.exception.ServiceException;
import com.zalnerio.mq.dto.BaseMessage;
import com.zalnerio.mq.template.MQEnhanceTemplate;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class EnhanceMessageHandler<T extends BaseMessage> {

    /**
     * 默认重试次数
     */
    private static final int MAX_RETRY_TIMES = 3;
    /**
     * Marks the source of republished messages; it is added only once, however many retries
     * follow.
     */
    private static final String RETRY_PREFIX = "retry_";

    /**
     * 延迟级别
     */
    private static final int DELAY_LEVEL = 5;

    /**
     * 超时时间
     */
    private static final long TIMEOUT = 3000;

    @Autowired
    private MQEnhanceTemplate mqEnhanceTemplate;

    protected abstract void handleMessage(T message);

    protected abstract void handleMaxRetryExceeded(T message);

    protected abstract boolean isRetry();

    protected abstract boolean throwException();

    protected int getMaxRetryTimes() {
        return MAX_RETRY_TIMES;
    }

    protected int getDelayLevel() {
        return DELAY_LEVEL;
    }

    /**
     * Returning true drops the message before any retry or handling logic runs.
     */
    protected boolean filter(T message) {
        return false;
    }

    public void dispatchMessage(T message) {
        log.info("消费者接收消息: {}", message);
        if (filter(message)) {
            log.info("消息id: {} 不满足消费条件，已过滤", message.getKey());
            return;
        }
        // Strict greater-than with the default 3 lets counts 0 to 3 reach handleMessage, so up to
        // four attempts run; a copy carrying 4 goes to handleMaxRetryExceeded.
        if (message.getRetryTimes() > getMaxRetryTimes()) {
            handleMaxRetryExceeded(message);
            return;
        }
        try {
            long now = System.currentTimeMillis();
            handleMessage(message);
            long costTime = System.currentTimeMillis() - now;
            log.info("消息{}消费成功，耗时[{}ms]", message.getKey(), costTime);
        } catch (Exception e) {
            log.error("消息 {} 消费异常", message.getKey(), e);
            // Checked before isRetry, so when throwException is true no retry is sent and the
            // error reaches the listener container.
            if (throwException()) {
                throw new ServiceException("消息消费失败" + e);
            }
            if (isRetry()) {
                handleRetry(message);
            }
        }
    }

    private void handleRetry(T message) {
        // Read from the runtime subclass; without the annotation the failure is logged and no
        // retry is sent.
        RocketMQMessageListener annotation = this.getClass().getAnnotation(RocketMQMessageListener.class);
        if (annotation == null) {
            return;
        }
        // "order" becomes "retry_order", "retry_order" stays as is, and a null or blank source is
        // kept unchanged.
        String source = Optional.ofNullable(message.getSource())
                .filter(e -> StringUtils.isNotBlank(e) && !e.startsWith(RETRY_PREFIX))
                .map(e -> RETRY_PREFIX + e)
                .orElse(message.getSource());
        message.setSource(source);
        // The count is raised on the caller's instance before sending, so the republished copy
        // carries the new attempt number.
        message.setRetryTimes(message.getRetryTimes() + 1);
        SendResult sendResult;
        try {
            // The annotation's unprefixed topic is passed, and buildDestination adds the same
            // environment prefix the listener enhancer gave the consumer; selectorExpression is
            // used as the tag.
            sendResult = mqEnhanceTemplate.send(annotation.topic(), annotation.selectorExpression(), message, TIMEOUT, getDelayLevel());
        } catch (Exception e) {
            log.error("消息 {} 消费异常", message.getKey(), e);
            throw new ServiceException("重试 " + message.getRetryTimes() + ", 消息消费失败" + e);
        }
        // A null result or SEND_OK counts as success; any other send status fails the consumption.
        if (sendResult == null || sendResult.getSendStatus() == SendStatus.SEND_OK) {
            return;
        }
        throw new ServiceException("重试 " + message.getRetryTimes() + ", 消息消费失败");
    }

}
