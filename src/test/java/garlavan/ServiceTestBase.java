/*
 * Test scaffolding that drives the service from both ends. It starts the service in-process and
 * captures what it prints, feeds XML requests into its input queue, and then waits for results on
 * embedded JMS brokers or on RabbitMQ queues. startService must run before the helpers that take a
 * channel, because that channel comes from the service's own factory. printed is static and never
 * cleared, so output accumulates for the life of the JVM.
 */
package garlavan;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

// Runs GarlaVan.main against the real RabbitMQ and MariaDB from stubs/hosts.sh, with embedded
// JMS nodes; each test class runs in its own JVM.
abstract class ServiceTestBase {

        static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

        static BrokerService startNode(String url) throws Exception {
                BrokerService broker = new BrokerService();
                // Non-persistent, so messages live only in memory and a restarted node starts
                // empty.
                broker.setPersistent(false);
                broker.setUseJmx(false);
                broker.addConnector(url);
                broker.start();
                return broker;
        }

        // Starts the service in a daemon thread, keeping what it prints, and empties the queues
        // named once its factory is set.
        static Channel startService(String... queues) throws Exception {
                // Every byte still reaches the real console and is also copied into printed.
                System.setOut(new PrintStream(new FilterOutputStream(System.out) {
                        public void write(int b) throws IOException {
                                super.write(b);
                                printed.write(b);
                        }
                }, true));
                System.setProperty("rmq.host", "localhost");
                Thread service = new Thread(() -> {
                        try {
                                GarlaVan.main(new String[0]);
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                });
                service.setDaemon(true);
                service.start();
                // Waits with no timeout of its own until main has set the static factory; only the
                // test's timeout bounds it.
                while (GarlaVan.rmqfactory == null) {
                        Thread.sleep(100);
                }
                Channel channel = GarlaVan.rmqfactory.newConnection().createChannel();
                for (String queue : queues) {
                        channel.queueDeclare(queue, true, false, false, null);
                        // Declaring first lets the purge work on a queue that does not exist yet.
                        channel.queuePurge(queue);
                }
                return channel;
        }

        static void sendRequest(Channel channel, String RequestNumber) throws Exception {
                // Sent to the default exchange with the queue name as routing key and no
                // properties, so the message is not marked persistent.
                channel.basicPublish("", GarlaVan.QUEUE_NAME, null,
                                ("<Request><RequestNumber>" + RequestNumber + "</RequestNumber></Request>").getBytes());
        }

        // The first message on the node's queue that holds text; earlier ones are left behind.
        static String receiveFromNode(String url, String text) throws Exception {
                Connection connection = new ActiveMQConnectionFactory(url).createConnection();
                try {
                        connection.start();
                        MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                                        .createConsumer(new ActiveMQQueue("VerifyIncome_RequestQueue_JMS"));
                        TextMessage message;
                        // Each wait lasts up to 30 s, and the loop gives up only after 30 s pass
                        // with no message at all.
                        while ((message = (TextMessage) consumer.receive(30000)) != null) {
                                if (message.getText().contains(text)) {
                                        return message.getText();
                                }
                        }
                        return null;
                } finally {
                        connection.close();
                }
        }

        static String getFromRabbit(Channel channel, String queue, String text) throws Exception {
                // The loop makes up to 300 tries and sleeps 100 ms only when the queue is empty,
                // so it waits at most about 30 s.
                for (int i = 0; i < 300; i++) {
                        // autoAck true removes every fetched message, matching or not, so a later
                        // lookup for other text won't see it.
                        GetResponse response = channel.basicGet(queue, true);
                        if (response == null) {
                                Thread.sleep(100);
                        } else if (new String(response.getBody()).contains(text)) {
                                return new String(response.getBody());
                        }
                }
                return null;
        }

}
