/*
 * Wires the MQ enhancements into Spring so that senders and consumers agree on topic names. It
 * exposes the environment-aware send template as a bean. A static annotation enhancer runs that
 * template's topic rewrite over every listener annotation's topic. A primary message converter
 * teaches the Jackson converter java.time types.
 */
package com.zalnerio.mq.config;

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zalnerio.mq.template.MQEnhanceTemplate;

import org.apache.rocketmq.spring.annotation.RocketMQMessageListenerBeanPostProcessor;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.apache.rocketmq.spring.support.RocketMQMessageConverter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.messaging.converter.CompositeMessageConverter;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.MessageConverter;

@Configuration
@EnableConfigurationProperties(MQEnhanceProperties.class)
public class MQAutoConfiguration {

    /**
     * Takes the framework's RocketMQTemplate and the bound enhance properties; the consumer base
     * class and the listener enhancer both rely on this bean.
     */
    @Bean
    public MQEnhanceTemplate mqEnhanceTemplate(RocketMQTemplate rocketMQTemplate, MQEnhanceProperties mqEnhanceProperties) {
        return new MQEnhanceTemplate(rocketMQTemplate, mqEnhanceProperties);
    }

    /**
     * 监听器注解中的 topic 按当前环境隔离，与发送端一致
     */
    @Bean
    public static RocketMQMessageListenerBeanPostProcessor.AnnotationEnhancer isolationAnnotationEnhancer(ObjectProvider<MQEnhanceTemplate> mqEnhanceTemplate) {
        // The provider is resolved inside the lambda, so the template is fetched only when a
        // listener annotation is processed. With isolation on and environment "dev", topic "order"
        // becomes "dev_order".
        return (attributes, element) -> {
            attributes.put("topic", mqEnhanceTemplate.getObject().reBuildTopic((String) attributes.get("topic")));
            return attributes;
        };
    }

    @Bean
    @Primary
    public RocketMQMessageConverter enhanceRocketMQMessageConverter() {
        RocketMQMessageConverter converter = new RocketMQMessageConverter();
        // Only Jackson converters inside the composite get JavaTimeModule, so payload fields such
        // as LocalDateTime serialize and deserialize; other converters stay untouched.
        CompositeMessageConverter compositeMessageConverter = (CompositeMessageConverter) converter.getMessageConverter();
        for (MessageConverter messageConverter : compositeMessageConverter.getConverters()) {
            if (messageConverter instanceof MappingJackson2MessageConverter jackson2MessageConverter) {
                jackson2MessageConverter.getObjectMapper().registerModules(new JavaTimeModule());
            }
        }
        return converter;
    }

}
