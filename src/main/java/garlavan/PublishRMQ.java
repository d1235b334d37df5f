/*
 * Publishes text messages to RabbitMQ queues. publishToRabbitQ targets the alert queue, and the
 * package-level publish serves any queue, including Logging_RMQ's. GarlaVan.rmqfactory has to be
 * set before either one is called.
 */
package garlavan;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.MessageProperties;

public class PublishRMQ {

        public static final String ALERT_QUEUE_NAME = "IRS_AlertQueue_RMQ";

        public void publishToRabbitQ(String Messg) throws Exception {
                publish(ALERT_QUEUE_NAME, Messg);
        }

        // Puts msg, persistent, on the durable queue through GarlaVan's ConnectionFactory; the
        // connection is opened and closed on every call.
        static void publish(String queueName, String msg) throws Exception {

                Connection connection = GarlaVan.rmqfactory.newConnection();
                try {
                        Channel channel = connection.createChannel();
                        // Declared durable, non-exclusive and not auto-deleted on every call, so
                        // publishing works before any consumer has created the queue; the
                        // arguments must match an existing declaration.
                        channel.queueDeclare(queueName, true, false, false, null);
                        channel.basicPublish("", queueName, MessageProperties.PERSISTENT_TEXT_PLAIN, msg.getBytes());
                        System.out.println("PUBLISHDone " + queueName);
                } finally {
                        connection.close();
                }
        }

}
