/*
 * Binds the properties under framework.mq.rocketmq.enhance that switch topic isolation on and give
 * the environment name used as the topic prefix.
 */
package com.zalnerio.mq.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = MQEnhanceProperties.PREFIX)
public class MQEnhanceProperties {

    public static final String PREFIX = "framework.mq.rocketmq.enhance";

    /**
     * 是否开启消息隔离
     */
    private boolean enabledIsolation;

    /**
     * 当前运行环境
     */
    private String environment;

}
