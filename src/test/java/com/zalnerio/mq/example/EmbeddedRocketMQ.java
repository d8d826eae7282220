/*
 * Starts a RocketMQ name server and one broker inside the JVM, each on a local port picked at run
 * time, with a temporary store directory, so a real broker can be used without outside setup. The
 * constructor does everything in order: the name server first, because the broker needs its
 * address; then the broker, with the given topics created before it starts; then it waits until
 * the name server has route data for each topic. getAddress gives clients the name-server address,
 * and shutdown stops both servers and deletes the store.
 */
package com.zalnerio.mq.example;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import lombok.Getter;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * 进程内的 RocketMQ name server 与 broker，只连 127.0.0.1，供示例与测试使用
 */
public class EmbeddedRocketMQ {

    private final NamesrvController namesrvController;

    private final BrokerController brokerController;

    private final File storeDir;

    @Getter
    private final String address;

    public EmbeddedRocketMQ(String... topics) throws Exception {
        // Set before any controller is created, since remoting commands take their protocol
        // version from this system property.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        NettyServerConfig namesrvServerConfig = new NettyServerConfig();
        // The port chosen here is read back below to build the address that the broker and clients
        // use.
        namesrvServerConfig.setListenPort(freePort());
        namesrvController = new NamesrvController(new NamesrvConfig(), namesrvServerConfig);
        namesrvController.initialize();
        namesrvController.getRemotingServer().start();
        namesrvController.getRouteInfoManager().start();
        address = "127.0.0.1:" + namesrvServerConfig.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(address);
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        // Lets topics that were not passed in be created when they are first used.
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerServerConfig = new NettyServerConfig();
        brokerServerConfig.setListenPort(freePort());
        // A fresh temp directory means each instance starts with an empty store; shutdown deletes
        // it.
        storeDir = Files.createTempDirectory("rocketmq").toFile();
        MessageStoreConfig messageStoreConfig = new MessageStoreConfig();
        messageStoreConfig.setStorePathRootDir(storeDir.getPath());
        messageStoreConfig.setStorePathCommitLog(new File(storeDir, "commitlog").getPath());
        // The HA port is also picked at run time rather than left at a fixed default.
        messageStoreConfig.setHaListenPort(freePort());
        brokerController = new BrokerController(brokerConfig, brokerServerConfig, new NettyClientConfig(), messageStoreConfig);
        brokerController.initialize();
        // Topics are written into the topic config before start, so the broker already holds them
        // when it first registers.
        for (String topic : topics) {
            brokerController.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic));
        }
        brokerController.start();
        // Polls every 100 ms and re-registers the broker until the name server returns a route for
        // each topic, so a producer that sends right after construction finds one.
        for (String topic : topics) {
            while (namesrvController.getRouteInfoManager().pickupTopicRouteData(topic) == null) {
                Thread.sleep(100);
                brokerController.registerBrokerAll(true, false, true);
            }
        }
    }

    public void shutdown() {
        brokerController.shutdown();
        namesrvController.shutdown();
        // The store directory is removed only after both servers have stopped.
        UtilAll.deleteFile(storeDir);
    }

    /**
     * Binding port 0 makes the OS choose a free port; the socket is closed and only the number is
     * kept.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

}
