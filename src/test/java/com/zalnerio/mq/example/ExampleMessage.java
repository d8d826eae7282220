/*
 * Example payload adding text and send time to the base fields; equals and toString include
 * BaseMessage's fields, which the integration test's assertEquals relies on.
 */
package com.zalnerio.mq.example;

import com.zalnerio.mq.dto.BaseMessage;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ExampleMessage extends BaseMessage {

    /**
     * 消息内容
     */
    private String text;

    /**
     * 发送时间
     */
    private LocalDateTime sendTime;

}
