/*
 * Wraps RocketMQTemplate to send BaseMessage payloads synchronously, putting each message key into
 * the KEYS header. Topics get the environment prefix when isolation is enabled. Topic-and-tag
 * overloads build a "topic:tag" destination and delegate to the destination overloads. The delayed
 * variants pass a timeout and delay level through. The listener enhancer calls reBuildTopic too,
 * so consumers subscribe to the same prefixed topic.
 */
package com.zalnerio.mq.template;

import com.zalnerio.mq.config.MQEnhanceProperties;
import com.zalnerio.mq.dto.BaseMessage;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

public class MQEnhanceTemplate {

    private static final Logger log = LoggerFactory.getLogger(MQEnhanceTemplate.class);

    private final RocketMQTemplate rocketMQTemplate;

    private final MQEnhanceProperties mqEnhanceProperties;

    /**
     * Topic "order", tag "create", environment "dev" with isolation on gives "dev_order:create".
     */
    public String buildDestination(String topic, String tag) {
        return reBuildTopic(topic) + ":" + tag;
    }

    /**
     * A null topic returns null; isolation off or a blank environment returns the topic unchanged.
     * Pass an unprefixed topic, since a prefixed one would be prefixed again.
     */
    public String reBuildTopic(String topic) {
        return Optional.ofNullable(topic).filter(e -> mqEnhanceProperties.isEnabledIsolation() &&
                StringUtils.isNotBlank(mqEnhanceProperties.getEnvironment()))
                .map(e -> mqEnhanceProperties.getEnvironment() + "_" + e)
                .orElse(topic);
    }

    public <T extends BaseMessage> SendResult send(String topic, String tag, T message) {
        return send(buildDestination(topic, tag), message);
    }

    public <T extends BaseMessage> SendResult send(String destination, T message) {
        Message<T> msg = setMessageHeader(message);
        // syncSend blocks until the broker answers and returns its SendResult, which is logged and
        // handed back.
        SendResult sendResult = rocketMQTemplate.syncSend(destination, msg);
        log.info("向 {} 发送消息 {}, 发送结果: {}", destination, msg, sendResult);
        return sendResult;
    }

    private static <T extends BaseMessage> Message<T> setMessageHeader(T message) {
        // RocketMQ stores the KEYS header as the message key, which allows later lookup by the
        // payload's key.
        return MessageBuilder.withPayload(message).setHeader("KEYS", message.getKey()).build();
    }

    public <T extends BaseMessage> SendResult send(String topic, String tag, T message, Long timeout, Integer delayLevel) {
        return send(buildDestination(topic, tag), message, timeout, delayLevel);
    }

    public <T extends BaseMessage> SendResult send(String destination, T message, Long timeout, Integer delayLevel) {
        Message<T> msg = setMessageHeader(message);
        // Timeout in milliseconds and delay level are passed unchanged to RocketMQTemplate's
        // delayed synchronous send.
        SendResult sendResult = rocketMQTemplate.syncSend(destination, msg, timeout, delayLevel);
        log.info("延迟 {} 向 {} 发送消息 {}, 发送结果: {}", delayLevel, destination, msg, sendResult);
        return sendResult;
    }

    public MQEnhanceTemplate(final RocketMQTemplate rocketMQTemplate, final MQEnhanceProperties mqEnhanceProperties) {
        this.rocketMQTemplate = rocketMQTemplate;
        this.mqEnhanceProperties = mqEnhanceProperties;
    }
}
