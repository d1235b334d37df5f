/*
 * Tests the service when no JMS node is up at start. It must report the failed check, then deliver
 * through node 2 once that node starts, and after node 2 stops, deliver a later request through
 * node 1.
 */
package garlavan;

import static org.junit.Assert.assertNotNull;

import com.rabbitmq.client.Channel;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class GarlaVanNode2Test extends ServiceTestBase {

        @Test(timeout = 180000)
        public void waitsWhileNoNodeIsUpThenForwardsThroughNode2ThenNode1() throws Exception {
                Channel channel = startService();
                String id = "N2-" + System.currentTimeMillis();
                sendRequest(channel, id);
                // Polls the captured output until the service reports no reachable node, so node 2
                // starts only after that report.
                while (!printed.toString().contains("MYSQL or JMS CONNECTION IS NOT ACTIVE")) {
                        Thread.sleep(100);
                }
                BrokerService node2 = startNode(QueueSendToJMS.JMS_NODE2_URL);
                assertNotNull(receiveFromNode(QueueSendToJMS.JMS_NODE2_URL, id));

                // A failed send on node 2 ends its loop; after the wait the request goes through node 1.
                node2.stop();
                node2.waitUntilStopped();
                sendRequest(channel, id + "b");
                startNode(QueueSendToJMS.JMS_NODE1_URL);
                assertNotNull(receiveFromNode(QueueSendToJMS.JMS_NODE1_URL, id + "b"));
        }

}
