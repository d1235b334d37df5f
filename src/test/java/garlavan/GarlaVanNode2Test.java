package garlavan;

import static org.junit.Assert.assertNotNull;

import com.rabbitmq.client.Channel;

import org.junit.Test;

public class GarlaVanNode2Test extends ServiceTestBase {

        @Test(timeout = 180000)
        public void waitsWhileNoNodeIsUpThenForwardsThroughNode2() throws Exception {
                Channel channel = startService();
                String id = "N2-" + System.currentTimeMillis();
                sendRequest(channel, id);
                while (!printed.toString().contains("MYSQL or JMS CONNECTION IS NOT ACTIVE")) {
                        Thread.sleep(100);
                }
                startNode(QueueSendToJMS.JMS_NODE2_URL);
                assertNotNull(receiveFromNode(QueueSendToJMS.JMS_NODE2_URL, id));
        }

}
