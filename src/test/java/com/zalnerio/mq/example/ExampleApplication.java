/*
 * Starts an embedded broker, boots the Spring context with rocketmq.name-server set to that
 * broker's address, and sends one message per argument through MQEnhanceTemplate. It then blocks
 * on the listener's done semaphore, which releases one permit for each message that ends, before
 * closing the context and the broker. message builds the payload, and ExampleApplicationTest
 * reuses it.
 */
package com.zalnerio.mq.example;

import com.zalnerio.mq.template.MQEnhanceTemplate;

import java.time.LocalDateTime;
import java.util.UUID;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例应用：每个参数作为一条消息发送到 demo:tagA，全部消费、过滤或放弃后退出
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        // Creates dev_demo, not demo: with isolation on and environment dev, the template sends
        // topic demo to dev_demo.
        EmbeddedRocketMQ rocketMQ = new EmbeddedRocketMQ("dev_demo");
        ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("rocketmq.name-server=" + rocketMQ.getAddress())
                .run(args);
        MQEnhanceTemplate mqEnhanceTemplate = context.getBean(MQEnhanceTemplate.class);
        for (String text : args) {
            mqEnhanceTemplate.send("demo", "tagA", message(text));
        }
        // Waits for args.length permits; with no arguments this returns at once. A message that
        // fails and later succeeds releases only once, on the success.
        context.getBean(ExampleListener.class).getDone().acquire(args.length);
        context.close();
        rocketMQ.shutdown();
    }

    /**
     * Each message gets a random UUID key and source example; text comes from the caller.
     */
    static ExampleMessage message(String text) {
        ExampleMessage message = new ExampleMessage();
        message.setKey(UUID.randomUUID().toString());
        message.setSource("example");
        message.setText(text);
        message.setSendTime(LocalDateTime.now());
        return message;
    }

}
