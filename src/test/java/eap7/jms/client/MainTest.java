/*
 * Integration tests drive Main.main through system properties, capture what it prints to standard
 * output, and compare that with expected text from a live messaging server. run sets connection
 * and queue properties, and drain clears the command so that Main reads the queue instead of
 * sending. All tests share the server's queues, so their assertions hold only if each queue starts
 * empty.
 */
package eap7.jms.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

// Runs Main as the program does, against the WildFly server that ./wildfly.sh starts.
public class MainTest {

    private static String run(String queueName, String command, String message) throws Exception {
        System.setProperty("jmsclient.url", "http-remoting://localhost:8080");
        System.setProperty("jmsclient.userName", "jmsuser");
        System.setProperty("jmsclient.password", "jmsPassword1");
        System.setProperty("jmsclient.queueName", queueName);
        // System properties persist across calls in the JVM, so a command left by an earlier send
        // must be cleared or it would be reused.
        if (command == null) {
            System.clearProperty("jmsclient.command");
        } else {
            System.setProperty("jmsclient.command", command);
            System.setProperty("jmsclient.message", message);
        }
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer, and the finally block restores stdout
        // even when Main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    private static String drain(String queueName) throws Exception {
        return run(queueName, null, null);
    }

    @Test
    public void sentTextIsWhatTheNextDrainPrints() throws Exception {
        run("jms/queue/test", "send", "hello");
        assertEquals("hello\n", drain("jms/queue/test"));
    }

    @Test
    public void expiringTextMovesToExpiryQueueAfterTenSeconds() throws Exception {
        run("jms/queue/test", "send-expiring", "short-lived");
        // This waits one second past the ten-second expiry, so the server has time to move the
        // message.
        Thread.sleep(11000);
        assertEquals("", drain("jms/queue/test"));
        assertEquals("short-lived\n", drain("jms/queue/ExpiryQueue"));
    }

    @Test
    public void oneDrainPrintsEveryTextInOrder() throws Exception {
        run("jms/queue/test", "send", "first");
        run("jms/queue/test", "send", "second");
        assertEquals("first\nsecond\n", drain("jms/queue/test"));
        assertEquals("", drain("jms/queue/test"));
    }

    @Test
    public void poisonIsRedeliveredUntilTheServerMovesItToDLQ() throws Exception {
        run("jms/queue/test", "send", "poison pill");
        run("jms/queue/test", "send", "ordinary");
        // On each drain the poison message is printed, then fails; "ordinary" stays queued behind
        // it until the tenth failure sends the poison to the DLQ.
        for (int attempt = 1; attempt <= 10; attempt++) {
            assertEquals("poison pill\nSimulating error in reception.\n", drain("jms/queue/test"));
        }
        assertEquals("ordinary\n", drain("jms/queue/test"));
        assertEquals("poison pill\n", drain("jms/queue/DLQ"));
        assertEquals("", drain("jms/queue/DLQ"));
    }
}
