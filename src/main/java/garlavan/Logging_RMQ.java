/*
 * Hands log messages to PublishRMQ.publish for the logging queue, opening one broker connection
 * per call.
 */
package garlavan;

public class Logging_RMQ {

        public static final String LOGGING_QUEUE_NAME = "IRS_LoggingQueue_RMQ";

        public void publishToLoggingRMQ(String message) throws Exception {
                PublishRMQ.publish(LOGGING_QUEUE_NAME, message);
        }

}
