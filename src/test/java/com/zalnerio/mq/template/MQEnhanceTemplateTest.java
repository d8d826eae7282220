/*
 * Checks that buildDestination adds an environment prefix to the topic only when isolation is
 * enabled and the environment is not blank.
 */
package com.zalnerio.mq.template;

import com.zalnerio.mq.config.MQEnhanceProperties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MQEnhanceTemplateTest {

    @Test
    void buildDestinationPrefixesTopicOnlyWhenIsolatedWithEnvironment() {
        MQEnhanceProperties properties = new MQEnhanceProperties();
        // Only buildDestination is called, so null is passed as the first constructor argument.
        MQEnhanceTemplate mqEnhanceTemplate = new MQEnhanceTemplate(null, properties);
        // Isolation is off by default, so environment dev alone leaves the topic as demo.
        properties.setEnvironment("dev");
        assertEquals("demo:tagA", mqEnhanceTemplate.buildDestination("demo", "tagA"));
        properties.setEnabledIsolation(true);
        // With a blank environment, turning isolation on still gives no prefix.
        properties.setEnvironment(" ");
        assertEquals("demo:tagA", mqEnhanceTemplate.buildDestination("demo", "tagA"));
        properties.setEnvironment("dev");
        // With both set, demo becomes dev_demo.
        assertEquals("dev_demo:tagA", mqEnhanceTemplate.buildDestination("demo", "tagA"));
    }

}
