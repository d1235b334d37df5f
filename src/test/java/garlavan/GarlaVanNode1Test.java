/*
 * End-to-end test of the node 1 path, with both JMS nodes embedded and the real RabbitMQ and
 * database. Two requests must reach node 1 and show up in the logging queue, the requests table
 * and the count file. Then node 1 is stopped, and a third request must raise an alert, be logged,
 * and arrive on node 2.
 */
package garlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Channel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class GarlaVanNode1Test extends ServiceTestBase {

        @Test(timeout = 180000)
        public void forwardsThroughNode1ThenReportsAFailedSendAndUsesNode2() throws Exception {
                BrokerService node1 = startNode(QueueSendToJMS.JMS_NODE1_URL);
                startNode(QueueSendToJMS.JMS_NODE2_URL);
                // The service's log file and count file are removed first so the content checks
                // below see only this run.
                Path log = Path.of("/app01/haven/rabbitprojects/HAVENESBSERVICES/REQUEST/logs/IRS_RequestQueue_RMQ.log");
                Path count = Path.of(GarlaVan.QUEUE_NAME + ".txt");
                Files.deleteIfExists(log);
                Files.deleteIfExists(count);
                // The logging and alert queues are purged so the lookups below can't match
                // messages left from earlier runs.
                Channel channel = startService(Logging_RMQ.LOGGING_QUEUE_NAME, PublishRMQ.ALERT_QUEUE_NAME);
                // The timestamp keeps earlier runs out of the assertions; the three requests are
                // this id plus a, b and c.
                String id = "N1-" + System.currentTimeMillis();

                sendRequest(channel, id + "a");
                assertNotNull(receiveFromNode(QueueSendToJMS.JMS_NODE1_URL, id + "a"));
                // MySQL restarted while the loop runs: the next request is still recorded.
                new ProcessBuilder("service", "mariadb", "restart").start().waitFor();
                sendRequest(channel, id + "b");
                assertNotNull(receiveFromNode(QueueSendToJMS.JMS_NODE1_URL, id + "b"));
                assertNotNull(getFromRabbit(channel, Logging_RMQ.LOGGING_QUEUE_NAME, id + "a"));
                assertNotNull(getFromRabbit(channel, Logging_RMQ.LOGGING_QUEUE_NAME, id + "b"));
                try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/haven", "MYSQL_USER", "MYSQL_PASSWORD");
                                PreparedStatement stmt = db.prepareStatement("SELECT COUNT(*) FROM requests WHERE RequestNumber IN (?, ?)")) {
                        stmt.setString(1, id + "a");
                        stmt.setString(2, id + "b");
                        ResultSet rows = stmt.executeQuery();
                        rows.next();
                        // Both rows must exist, showing that the restart between the two requests
                        // did not lose the second insert.
                        assertEquals(2, rows.getInt(1));
                }
                // The count file must hold only a decimal number; its value itself is not checked.
                assertTrue(Files.readString(count).matches("\\d+"));

                // With prefetch 1 this request is delivered only once the second one was acked.
                node1.stop();
                node1.waitUntilStopped();
                sendRequest(channel, id + "c");
                assertNotNull(getFromRabbit(channel, PublishRMQ.ALERT_QUEUE_NAME, "JMS Node1 CONNECTION IS NOT ACTIVE"));
                String logged = Files.readString(log);
                assertTrue(logged.contains("sucessfully sent to JMS Node1 queue"));
                assertTrue(logged.contains("JMS Node1 CONNECTION IS NOT ACTIVE"));
                // The request whose send failed goes back to the queue and on through node 2.
                assertNotNull(receiveFromNode(QueueSendToJMS.JMS_NODE2_URL, id + "c"));
        }

}
