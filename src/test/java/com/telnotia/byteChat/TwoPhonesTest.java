/*
 * Builds two network namespaces, bcA and bcB, joined by a veth pair that carries the owner and
 * client addresses. It then starts one JVM per namespace, each running PhoneRun under JUnitCore
 * with its role, both addresses and the log folder passed as system properties. The test waits up
 * to ten minutes for each phone and passes only when both exit with 0, so the phones' own checks
 * decide the outcome. tearDown kills any phone still running and deletes both namespaces. The test
 * also deletes them first, so a namespace left behind by an aborted run does not make "ip netns
 * add" fail.
 */
package com.telnotia.byteChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Two phones: two runs of the app (PhoneRun), each in a network namespace of its own, joined by a
 * veth pair as a Wi-Fi Direct group would join them (A, the group owner, 192.168.49.1; B
 * 192.168.49.2). The group forms once an app asks to connect to the other phone. B writes to A;
 * the text arrives in A's chat, A's receive and seen times come back to B, and a second text
 * arrives without the first. Needs root and iproute2. Each phone's log: target/two-phones/<role>.log.
 */
public class TwoPhonesTest {
    private static final String OWNER_IP = "192.168.49.1", CLIENT_IP = "192.168.49.2";
    private final List<Process> phones = new ArrayList<>();

    /**
     * Runs a command on the test's own console and fails the test, naming the command, when it
     * exits with anything but 0.
     */
    private static void sh(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertEquals(String.join(" ", cmd), 0, p.waitFor());
    }

    private static void netnsDown() throws Exception {
        // Exit codes are ignored here, since deleting a namespace that does not exist yet fails.
        for (String ns : new String[]{"bcA", "bcB"}) new ProcessBuilder("ip", "netns", "del", ns).start().waitFor();
    }

    private Process phone(String ns, String role, File dir) throws Exception {
        // Surefire's class path is tried first, so the child JVM sees the test classes and their
        // dependencies; outside Surefire the current class path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<>(Arrays.asList("ip", "netns", "exec", ns,
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "-Dphone.role=" + role, "-Dphone.ownerIp=" + OWNER_IP, "-Dphone.clientIp=" + CLIENT_IP,
                "-Dphone.dir=" + dir.getAbsolutePath(), "org.junit.runner.JUnitCore", PhoneRun.class.getName()));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, role + ".log")).start();
    }

    @After
    public void tearDown() throws Exception {
        for (Process p : phones) p.destroyForcibly();
        netnsDown();
    }

    @Test
    public void groupFormsOnConnectAndMessagesFromBArriveInAsChatAndTimesComeBack() throws Exception {
        netnsDown();
        sh("ip", "netns", "add", "bcA");
        sh("ip", "netns", "add", "bcB");
        sh("ip", "link", "add", "bcvA", "netns", "bcA", "type", "veth", "peer", "name", "bcvB", "netns", "bcB");
        sh("ip", "-n", "bcA", "addr", "add", OWNER_IP + "/24", "dev", "bcvA");
        sh("ip", "-n", "bcB", "addr", "add", CLIENT_IP + "/24", "dev", "bcvB");
        for (String[] nsDev : new String[][]{{"bcA", "bcvA"}, {"bcB", "bcvB"}}) {
            sh("ip", "-n", nsDev[0], "link", "set", "lo", "up");
            sh("ip", "-n", nsDev[0], "link", "set", nsDev[1], "up");
        }
        File dir = new File("target/two-phones");
        if (dir.exists()) for (File f : dir.listFiles()) f.delete();
        dir.mkdirs();
        phones.add(phone("bcA", "owner", dir));
        phones.add(phone("bcB", "client", dir));
        // exitValue is read only after both waits have succeeded, because it throws on a process
        // that is still running.
        for (Process p : phones) assertTrue("phone finished in time", p.waitFor(600, TimeUnit.SECONDS));
        assertEquals("phone A, see target/two-phones/owner.log", 0, phones.get(0).exitValue());
        assertEquals("phone B, see target/two-phones/client.log", 0, phones.get(1).exitValue());
    }
}
