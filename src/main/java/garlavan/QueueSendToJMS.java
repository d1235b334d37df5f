/*
 * Forwards messages to one of two JMS nodes at fixed local URLs and doubles as a liveness probe
 * for each. Every public method delegates to sendToNode, which looks up the factory and queue by
 * JNDI at that URL, opens a fresh connection and closes it before returning. A null message makes
 * the call only a connection test. No state is kept between calls.
 */
package garlavan;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class QueueSendToJMS {

        public static final String JMS_NODE1_URL = "tcp://localhost:61616";
        public static final String JMS_NODE2_URL = "tcp://localhost:61617";

        public boolean TestJMSNode1Connection() {
                return sendToNode(JMS_NODE1_URL, null);
        }

        public boolean TestJMSNode2Connection() {
                return sendToNode(JMS_NODE2_URL, null);
        }

        public boolean readFromRabbitAndSendNode1(String message) {
                return sendToNode(JMS_NODE1_URL, message);
        }

        public boolean readFromRabbitAndSendNode2(String message) {
                return sendToNode(JMS_NODE2_URL, message);
        }

        // Opens and starts a connection to the node; a message, when given, goes to the queue
        // "jms/VerifyIncome_RequestQueue_JMS". False when the node can't be reached or the send fails.
        private boolean sendToNode(String url, String message) {

                Connection connection = null;
                try {
                        Hashtable<String, String> env = new Hashtable<>();
                        // Only the provider URL is set, so the initial context factory has to come
                        // from the JNDI environment (jndi.properties or system properties);
                        // otherwise the lookup throws and the node counts as down.
                        env.put(Context.PROVIDER_URL, url);
                        InitialContext ctx = new InitialContext(env);
                        ConnectionFactory cf = (ConnectionFactory) ctx.lookup("jms/ConnectionFactory");
                        Queue queue = (Queue) ctx.lookup("jms/VerifyIncome_RequestQueue_JMS");
                        ctx.close();

                        connection = cf.createConnection();
                        // Started even for a probe, so an unreachable node fails by this point and
                        // the call returns false.
                        connection.start();
                        if (message != null) {
                                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                                // The session is non-transacted, so the send needs no commit; the
                                // session and producer are released when the connection closes in
                                // finally.
                                session.createProducer(queue).send(session.createTextMessage(message));
                        }
                        return true;

                } catch (Exception e) {
                        System.out.println("JMS CONNECTION ERROR " + url + ": " + e.getMessage());
                        return false;

                } finally {
                        try {
                                if (connection != null) {
                                        connection.close();
                                }
                        } catch (Exception e) {
                        }
                }
        }

}
