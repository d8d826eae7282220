/*
 * Integration test that boots ExampleApplication against an embedded broker and reads deliveries
 * from ExampleListener's queue. It checks that one message arrives unchanged and that a message
 * failing on its first delivery comes back once with updated retry fields.
 */
package com.zalnerio.mq.example;

import com.zalnerio.mq.template.MQEnhanceTemplate;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class)
class ExampleApplicationTest {

    private static EmbeddedRocketMQ rocketMQ;

    @Autowired
    private MQEnhanceTemplate mqEnhanceTemplate;

    @Autowired
    private ExampleListener exampleListener;

    @DynamicPropertySource
    static void rocketMQ(DynamicPropertyRegistry registry) throws Exception {
        rocketMQ = new EmbeddedRocketMQ("dev_demo");
        registry.add("rocketmq.name-server", rocketMQ::getAddress);
    }

    @AfterAll
    static void shutdown() {
        rocketMQ.shutdown();
    }

    @Test
    void sendsToIsolatedTopicAndRetriesFailedMessage() throws Exception {
        ExampleMessage hello = ExampleApplication.message("hello");
        mqEnhanceTemplate.send("demo", "tagA", hello);
        // poll returns null after 30 s, which fails the assertion; equality compares every field,
        // BaseMessage's included.
        assertEquals(hello, exampleListener.getReceived().poll(30, TimeUnit.SECONDS));

        ExampleMessage once = ExampleApplication.message("once");
        mqEnhanceTemplate.send("demo", "tagA", once);
        assertEquals(once, exampleListener.getReceived().poll(30, TimeUnit.SECONDS));
        // The once message threw at retryTimes 0, so the next delivery is a retry copy with
        // retryTimes 1 and source retry_example.
        ExampleMessage retry = exampleListener.getReceived().poll(30, TimeUnit.SECONDS);
        assertEquals(1, retry.getRetryTimes());
        assertEquals("retry_example", retry.getSource());
        // Two permits are expected: hello's success and the successful retry of once; the failed
        // first attempt releases none.
        assertTrue(exampleListener.getDone().tryAcquire(2, 30, TimeUnit.SECONDS));
    }

}
