/*
 * Fields shared by every queued message; Lombok @Data generates the accessors, equals, hashCode
 * and toString.
 */
package com.zalnerio.mq.dto;

import lombok.Data;

@Data
public class BaseMessage {

    /**
     * 业务键，用于RocketMQ控制台查看消费情况
     */
    private String key;

    /**
     * 发送消息来源，用于排查问题
     */
    private String source;

    /**
     * 重试次数
     */
    private int retryTimes;

}
