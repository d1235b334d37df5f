/*
 * Consumes messages from a RabbitMQ queue over TLS and forwards each one to one of two JMS nodes,
 * acknowledging it only after a successful send. main builds an SSL context from a PKCS12 key
 * store and a JKS trust store and opens a self-recovering connection with a prefetch of one. It
 * then loops forever: it checks MySQL and both JMS nodes, drains messages through node 1 while
 * that node stays up, then through node 2, and pauses ten seconds when both inner loops end. Each
 * message is also published to a logging queue and stored in MySQL with the current queue depth,
 * which also goes to a count file, and the outcome is appended to the log file.
 */
package garlavan;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.impl.DefaultExceptionHandler;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GarlaVan {
    

    /**
     * Name of the consumed queue; the log-file and count-file helpers also build their file names
     * from it.
     */
    public static final String QUEUE_NAME = "IRS_RequestQueue_RMQ";
    /**
     * Latest MySQL reachability result, rewritten at the start of each round and again before
     * every insert.
     */
    public static boolean mysqlconnactive;
    /**
     * Holds the fully configured factory in a volatile static field, so a reader on another thread
     * sees the finished settings.
     */
    public static volatile ConnectionFactory rmqfactory;
   
    
   public static void main(String[] argv) throws Exception {

        QueueSendToJMS queueSend = new QueueSendToJMS();
        PublishRMQ publishRMQ = new PublishRMQ();
        Logging_RMQ LoggingQueue = new Logging_RMQ();
        MySqlConnector dbinsert = new MySqlConnector();
        AppendToFile msgwrite=new AppendToFile();
        GrepElementTag greptag=new GrepElementTag();     
        messagecount countwrite=new messagecount();
        
        boolean isJMSConnectionActive=true;
        boolean TestJMSNode1ConnectionActive=true;
        boolean TestJMSNode2ConnectionActive=true;
        
        
        
        // The client certificate and key come from the PKCS12 store, and the same passphrase
        // unlocks both the store and its keys for the key manager.
        char[] keyPassphrase = "KEYSTORE_PASSPHRASE".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream ksfile = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12")) {
        ks.load(ksfile, keyPassphrase);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, keyPassphrase);

        // The broker's certificate is checked against this JKS trust store; trust managers need no
        // key password, so tmf.init takes only the store.
        char[] trustPassphrase = "changeit".toCharArray();
        KeyStore tks = KeyStore.getInstance("JKS");
        try (FileInputStream tksfile = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks")) {
         tks.load(tksfile, trustPassphrase);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(tks);
        SSLContext c = SSLContext.getInstance("TLSv1.2");
        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        
        
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(System.getProperty("rmq.host", "203.0.113.10"));
        factory.setPort(443);
        factory.setVirtualHost("/");
        factory.setUsername("RMQ_USER");
        factory.setPassword("RMQ_PASSWORD");
        factory.useSslProtocol(c);
        
        // Automatic recovery reconnects after network failures, retrying every 1000 ms, and
        // topology recovery declares the queues and consumers again, so the consumer stays
        // attached with no reconnect code in the loop.
        factory.setAutomaticRecoveryEnabled(true);
        factory.setTopologyRecoveryEnabled(true);
        factory.setNetworkRecoveryInterval(1000);
        factory.setExceptionHandler(new DefaultExceptionHandler());
        factory.setRequestedHeartbeat(60);
        rmqfactory = factory;
        Connection connection = factory.newConnection();
        Channel channel = connection.createChannel();
            

        System.out.println(" [*] Waiting for messages. To exit press CTRL+C");
         
        
        // A prefetch of one lets the broker hold back further deliveries until the current one is
        // acked or rejected, so at most one message is unacknowledged at a time.
        channel.basicQos(1);

        // With manual acknowledgement, a message stays on the broker until basicAck, so an
        // exception or exit before the ack leaves it to be redelivered.
        boolean autoAck = false;
        QueueingConsumer Consumer = new QueueingConsumer(channel);
        channel.basicConsume(QUEUE_NAME, autoAck, Consumer);

        channel.confirmSelect();
              
 int i=0;       
        while (true) {
       // Each round tests MySQL and both JMS nodes again, so a node marked down by a failed send
       // gets another chance after the ten-second pause.
       mysqlconnactive=dbinsert.mysqlconn();     
 TestJMSNode1ConnectionActive = queueSend.TestJMSNode1Connection();
 TestJMSNode2ConnectionActive = queueSend.TestJMSNode2Connection();

   
   // MySQL is checked again before each insert and a failed send clears the node's flag, so the
   // loop ends and node 2 or the next check takes over.
   while ( mysqlconnactive && TestJMSNode1ConnectionActive )
        {   
           
          
            // Blocks until the broker delivers the next message.
            QueueingConsumer.Delivery delivery = Consumer.nextDelivery();
            // The body bytes are decoded with the platform default charset.
            String message = new String(delivery.getBody());


   

              DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateobj = new Date(); //getting the current date and time
                 String Timestamp = df.format(dateobj);
   

    LoggingQueue.publishToLoggingRMQ(message);
    // Declaring the queue with the same durable, non-exclusive, non-auto-delete arguments leaves
    // it unchanged and returns the count of messages still waiting. That count does not include
    // this unacked delivery: with 5 waiting, 5 goes to the count file and the database row.
    int RMQcount=channel.queueDeclare(QUEUE_NAME, true, false, false, null).getMessageCount();
    System.out.println("MSG COUNT is  :"+RMQcount);
    countwrite.WriteFile(String.valueOf(RMQcount));
    // The RequestNumber element value becomes the key stored with the message body and the count.
    String RequestNumber=greptag.gettagvalue(message, "RequestNumber",0);
    
    // Refreshes the MySQL flag just before the insert. The insert runs whatever the result, and
    // the new value only takes effect when the loop condition is next checked.
    mysqlconnactive=dbinsert.mysqlconn();
    dbinsert.insert(RequestNumber,message, RMQcount);
          
            // A send that throws counts as a failed send.
            try {
               
                isJMSConnectionActive= queueSend.readFromRabbitAndSendNode1(message);
                System.out.println(" [x] RequestReceived '" + message + "'");
            } catch (Exception e) {
                isJMSConnectionActive=false;
            }

            if (isJMSConnectionActive){
                 
           
                 doWork(message);
                System.out.println(" [x] Done");
                msgwrite.WritetoFile("\n\n\nmessage has beeen sucessfully sent to JMS Node1 queue: "+"\"jms/VerifyIncome_RequestQueue_JMS\""+" \n\n\n");
                // Ack comes only after the send reported success and the log line was written; a
                // message whose send fails goes back to the queue unacknowledged.
                channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                System.out.println(" [x] ACKDone '" + delivery.getEnvelope().getDeliveryTag() + "'");
                
            }
            else
            {
                
                System.out.println("isJMSConnectionActive test: " + isJMSConnectionActive);
                System.out.println("JMS Node1 IS Down");
                
                // Timestamp was taken when this message arrived, so the alert records when that
                // message's send failed.
                String Messg=Timestamp +":\n\nJMS Node1 CONNECTION IS NOT ACTIVE\n\n"+"CAN'T READ MESSAGE FROM MQ: "+"\""+QUEUE_NAME+"\""+" UNTILL JMS IS BACKUP ";
               msgwrite.WritetoFile(Messg);
               publishRMQ.publishToRabbitQ(Messg);
               // Requeue set to true puts the message back on the queue, so node 2 or a later
               // round retries it and it is not dropped.
               channel.basicReject(delivery.getEnvelope().getDeliveryTag(), true);
               TestJMSNode1ConnectionActive=false;
               
               
            }
            
          
        } 
        
   
        
     // Runs only after the node-1 loop has ended and mirrors it, sending through node 2 instead.
     while ( mysqlconnactive && TestJMSNode2ConnectionActive)
        {   
           
          
            QueueingConsumer.Delivery delivery = Consumer.nextDelivery();
            String message = new String(delivery.getBody());


   

              DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateobj = new Date(); //getting the current date and time
                 String Timestamp = df.format(dateobj);
   

    LoggingQueue.publishToLoggingRMQ(message);
    int RMQcount=channel.queueDeclare(QUEUE_NAME, true, false, false, null).getMessageCount();
    System.out.println("MSG COUNT is  :"+RMQcount);
    countwrite.WriteFile(String.valueOf(RMQcount));
    String RequestNumber=greptag.gettagvalue(message, "RequestNumber",0);
    
    mysqlconnactive=dbinsert.mysqlconn();
    dbinsert.insert(RequestNumber,message, RMQcount);
          
            try {
               
                // Handled as for node 1: a false result or an exception leads to the alert, the
                // reject with requeue, and the end of this loop.
                isJMSConnectionActive= queueSend.readFromRabbitAndSendNode2(message);
                System.out.println(" [x] RequestReceived '" + message + "'");
            } catch (Exception e) {
                isJMSConnectionActive=false;
            }

            if (isJMSConnectionActive){
                 
           
                 doWork(message);
                System.out.println(" [x] Done");
                 msgwrite.WritetoFile("\n\n\nmessage has beeen sucessfully sent to JMS Node2 queue: "+"\"jms/VerifyIncome_RequestQueue_JMS\""+" \n\n\n");
                channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                System.out.println(" [x] ACKDone '" + delivery.getEnvelope().getDeliveryTag() + "'");
                
                
            }
            else
            {
                
                System.out.println("isJMSConnectionActive test: " + isJMSConnectionActive);
                System.out.println("JMS Node2 IS Down");
                
                String Messg=Timestamp +":\n\nJMS Node2 CONNECTION IS NOT ACTIVE\n\n"+"CAN'T READ MESSAGE FROM MQ: "+"\""+QUEUE_NAME+"\""+" UNTILL JMS IS BACKUP ";
               msgwrite.WritetoFile(Messg);
               publishRMQ.publishToRabbitQ(Messg);
               channel.basicReject(delivery.getEnvelope().getDeliveryTag(), true);
               TestJMSNode2ConnectionActive=false;
               
               
            }
            
          
        }    
     // Reached once both inner loops have ended, because MySQL is down or both nodes failed or
     // tested down.
     System.out.println("MYSQL or JMS CONNECTION IS NOT ACTIVE");
     
     // The ten-second pause keeps a down backend from being polled in a tight loop before the next
     // round of tests.
     Thread.sleep(10000);
     i=i+1;
    

}
  } 
    // Per-message processing hook; currently only walks the message characters
    private static void doWork(String task) throws InterruptedException {
        for (char ch : task.toCharArray()) {
           
        }
    }
}
