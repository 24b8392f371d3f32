/*
 * Command-line JMS client that takes its connection settings and a command from system properties,
 * finds a remote connection factory and a queue through JNDI, and then either sends one text
 * message or drains the queue. Control goes from building the naming environment, to the factory
 * lookup, to a connection and session held in try-with-resources, and then to a branch on the
 * command. The naming context is closed in the finally block once the connection work has ended.
 */
package eap7.jms.client;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Main {

    private static final String DEFAULT_CONNECTION_FACTORY = "jms/RemoteConnectionFactory";
    private static final String INITIAL_CONTEXT_FACTORY = "org.jboss.naming.remote.client.InitialContextFactory";

    public static void main(String[] args) throws JMSException, NamingException {
        String url = System.getProperty("jmsclient.url") ;
        String userName = System.getProperty("jmsclient.userName") ;
        String password = System.getProperty("jmsclient.password") ;
        String queueName = System.getProperty("jmsclient.queueName") ;
        // Any command other than "send" or "send-expiring", including a missing one, falls through
        // to draining the queue.
        String command = System.getProperty("jmsclient.command");

       
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT_FACTORY);
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);
 
        Context namingContext = new InitialContext(env);
         
        // Look up the connection factory
        ConnectionFactory factory = (ConnectionFactory)namingContext.lookup(DEFAULT_CONNECTION_FACTORY);
        
        try (Connection conn = factory.createConnection(userName, password)) { 
        	// The session is non-transacted and uses CLIENT_ACKNOWLEDGE, so a message counts as
        	// consumed only when acknowledge() is called. In this mode one acknowledge() covers
        	// every message the session has consumed so far.
        	try (Session session = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE)) {
        		Queue queue = (Queue)namingContext.lookup(queueName);
 
                if ("send".equals(command)) {
                    MessageProducer producer = session.createProducer(queue);
                    Message message = session.createTextMessage(System.getProperty("jmsclient.message"));
                    System.out.println("Sending " + message);
                    producer.send(message);
                } else if ("send-expiring".equals(command)) {
                    MessageProducer producer = session.createProducer(queue);
                    // The time to live is in milliseconds, so this message expires if no one
                    // consumes it within 10 seconds of sending.
                    producer.setTimeToLive(10000);
                    Message message = session.createTextMessage(System.getProperty("jmsclient.message"));
                    System.out.println("Sending " + message + " with expiration");
                    producer.send(message);
                } else {
                    // Consumers receive nothing until the connection is started. The send branches
                    // do not start it because producers do not need this.
                    conn.start();
                    
                    //Drain queue
                    MessageConsumer consumer = session.createConsumer(queue);
                    while (true) {
                        // receiveNoWait returns null at once when no message is ready, so the
                        // drain takes only the messages available now and does not wait for new
                        // ones.
                        Message message = consumer.receiveNoWait();
                        
                        if (message == null) {
                            break;
                        }
 
                        // Throwing here leaves this message unacknowledged, and the enclosing
                        // try-with-resources still closes the session and connection.
                        if (!(message instanceof TextMessage)) {
                            throw new RuntimeException("Expected a TextMessage");
                        }
 
                        TextMessage textMessage = (TextMessage)message;
                        String text = textMessage.getText();
                        System.out.println(text);
 
                        // Poison messages are not acknowledged here unless the queue name ends
                        // with DLQ, where they are treated like any other message. The drain ends
                        // there, as acknowledging a later message would acknowledge them too.
                        if (text != null && text.startsWith("poison") && !queueName.endsWith("DLQ")) {
                            System.out.println("Simulating error in reception.");
                            // For example, "poison-1" read from queue "orders" stops the drain
                            // here, while the same text read from "orders.DLQ" is printed and then
                            // acknowledged.
                            break;
                        }                        
                        
                        message.acknowledge();

                    }
                }
            }
		} finally {
            namingContext.close();
        }
    }
}
