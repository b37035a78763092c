/*
 * Exercises utility classes of the stack: a callback thread pool, a bounded work queue with a
 * discard policy, the timer, a per-thread value holder, an integer-to-string cache, the message
 * time record and the license check. Note is a unit of work that logs its id with the running
 * thread's name, or an aborted mark, and counts down a latch the tests wait on. runChild starts a
 * chosen class's main in a separate JVM with given environment variables. It returns the exit
 * status, stdout and stderr, so process-wide state such as the time record can be driven from a
 * fresh process.
 */
package com.syvoro.DsLibs.DsUtil;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.syvoro.DsLibs.DsUtil.timer.TimerTask;

public class DsUtilTest {

    /** A unit that notes its number and thread, then counts down. */
    static class Note implements DsUnitOfWork {
        /**
         * The log is shared with pool threads, so tests pass a synchronized list.
         */
        final List<String> log; final String id; final CountDownLatch done;
        Note(List<String> log, String id, CountDownLatch done) { this.log = log; this.id = id; this.done = done; }
        public void run() { process(); }
        public void process() { log.add(id + "@" + Thread.currentThread().getName()); done.countDown(); }
        /**
         * An aborted unit also counts down, so a latch sized to every queued unit is released
         * whether each unit ran or was discarded.
         */
        public void abort() { log.add(id + ":aborted"); done.countDown(); }
    }

    @Test
    public void poolKeepsOneIndexInOrderOnOneThreadAndWraps() throws Exception {
        DsClientCallbackThreadPool pool = new DsClientCallbackThreadPool(3);
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch done = new CountDownLatch(60);
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 60; i++) {
            int index = (i % 3 == 0) ? 1 : (i % 3 == 1) ? 4 : -7;  // 4 and -7 wrap to 1
            // submit returns the index actually used, 1 each time; all 60 units must then run on
            // CT_CALLBACK.1 in the order they were submitted.
            assertEquals(1, pool.submit(new Note(log, "" + i, done), index));
            expected.add(i + "@CT_CALLBACK.1");
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(expected, log);
    }

    @Test
    public void workQueueDiscardsOldestWhenFull() throws Exception {
        DsWorkQueue q = new DsWorkQueue("TESTQ", 2, 1);
        q.setDiscardPolicy((short) 2);
        final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch done = new CountDownLatch(4);
        // This unit holds its worker until release, so the units queued after it stay waiting.
        q.nqueue(new Note(log, "block", done) {
            public void process() {
                started.countDown();
                try { release.await(); } catch (InterruptedException e) { }
                super.process();
            }
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Three units arrive while the worker is held; u1, the oldest, is aborted at once and u2
        // and u3 stay queued.
        for (int i = 1; i <= 3; i++)
            q.nqueue(new Note(log, "u" + i, done));
        assertEquals("[u1:aborted]", log.toString());
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // After release, the held unit and the two kept ones run in that order on TESTQ.0.
        assertEquals("[u1:aborted, block@TESTQ.0, u2@TESTQ.0, u3@TESTQ.0]", log.toString());
    }

    @Test
    public void timerRunsEventsAndSkipsCancelledOnes() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(2);
        DsEvent ev = new DsEvent() {
            public void run(Object arg) {
                log.add(arg + "@" + Thread.currentThread().getName().replaceAll("\\.\\d+$", ""));
                done.countDown();
            }
        };
        // c is cancelled before its 300 ms elapse and must never run; n runs on DS_TIMER through
        // scheduleNoQ, q on a TIMER_EVENTS thread whose number suffix the event strips.
        TimerTask cancelled = DsTimer.schedule(300, ev, "c");
        DsTimer.schedule(350, ev, "q");
        DsTimer.scheduleNoQ(50, ev, "n");
        cancelled.cancel();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The extra wait is past c's due time, so a cancelled event that still fired would show in
        // the log.
        Thread.sleep(200);
        assertEquals("[n@DS_TIMER, q@TIMER_EVENTS]", log.toString());
    }

    @Test
    public void threadLocalGivesEachThreadItsOwnValue() throws Exception {
        final DsThreadLocal local = new BufferInitializer();
        final Object[] seen = new Object[4];
        Thread plain = new Thread() { public void run() { seen[0] = local.get(); seen[1] = local.get(); } };
        Thread ds = new DsThread() { public void run() { seen[2] = local.get(); seen[3] = local.get(); } };
        plain.start(); ds.start(); plain.join(5000); ds.join(5000);
        // Two reads in the same thread return one object, while the plain thread and the DsThread
        // get different ones.
        assertSame(seen[0], seen[1]);
        assertSame(seen[2], seen[3]);
        assertNotSame(seen[0], seen[2]);
        assertTrue(DsThread.NULL_MAP.isEmpty());
    }

    @Test
    public void intStrCacheCachesOnlyItsRange() {
        assertEquals("42", DsIntStrCache.intToStr(42));
        // The int and long forms return the same cached instance for 42 and 7; 16384 is not shared
        // and gives a new string each call.
        assertSame(DsIntStrCache.intToStr(42), DsIntStrCache.intToStr(42L));
        assertSame(DsIntStrCache.intToBytes(7), DsIntStrCache.intToBytes(7L));
        assertEquals("7", new String(DsIntStrCache.intToBytes(7)));
        assertEquals("16384", DsIntStrCache.intToStr(16384));
        assertNotSame(DsIntStrCache.intToStr(16384), DsIntStrCache.intToStr(16384));
        // After off() nothing is shared; after on(100), 99 is shared and 100 is not.
        DsIntStrCache.off();
        assertEquals("42", DsIntStrCache.intToStr(42));
        assertNotSame(DsIntStrCache.intToStr(42), DsIntStrCache.intToStr(42));
        DsIntStrCache.on(100);
        assertSame(DsIntStrCache.intToStr(99), DsIntStrCache.intToStr(99));
        assertNotSame(DsIntStrCache.intToStr(100), DsIntStrCache.intToStr(100));
    }

    @Test
    public void timeRecordFillsItsSlotsAndDumps() throws Exception {
        String out = runChild(DsUtilTest.class, "record", null, "DUMP_AFTER_CALLS=3").out;
        // Each value is the gap from the previous stamp: round one's 1000, 1001, 1003, 1006, 1010
        // give 1 : 2 : 3 : 4. The third round ends in 9 because 3015 replaced 3010, and 3015 -
        // 3006 = 9. After " -- ", the gaps of 10, 11, 13 … 55 give 1 to 9, and 100 … 118 give 2
        // nine times.
        assertTrue(out, out.contains("Tmstmp:  c1 : 1 : 2 : 3 : 4 ::: 1 : 2 : 3 : 4 ::: 1 : 2 : 3 : 9"
            + " -- 1 : 2 : 3 : 4 : 5 : 6 : 7 : 8 : 9 ::: 2 : 2 : 2 : 2 : 2 : 2 : 2 : 2 : 2 : \n"));
    }

    @Test
    public void licenceIsRefused() throws Exception {
        // Without DSUA_INSTALL_DIR the check fails for missing information; with the temp
        // directory as install dir it fails for a missing or invalid license. Both times the exit
        // status is 1 and "checked out" is never printed.
        Child c = runChild(DsUtilTest.class, "licence", null);
        assertEquals(1, c.status);
        assertTrue(c.err, c.err.contains("License information not specified"));
        c = runChild(DsUtilTest.class, "licence", System.getProperty("java.io.tmpdir"));
        assertEquals(1, c.status);
        assertTrue(c.err, c.err.contains("The license is either missing, invalid or expired"));
        assertFalse(c.out, c.out.contains("checked out"));
    }

    public static class Child { public int status; public String out; public String err; }

    /** Runs main.main(job) in a child JVM, with environment variables given as NAME=value. */
    public static Child runChild(Class<?> main, String job, String installDir, String... env)
        throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Starts the same java binary as the current JVM, with the Surefire test class path when
        // it is set and java.class.path otherwise.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        if (installDir != null) cmd.add("-DDSUA_INSTALL_DIR=" + installDir);
        cmd.add(main.getName());
        cmd.add(job);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        for (String e : env)
            pb.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
        // stderr goes to a temp file while stdout is read through the pipe, so one thread never
        // has to drain two pipes at once.
        File err = File.createTempFile("child", ".err");
        err.deleteOnExit();
        pb.redirectError(err);
        Process p = pb.start();
        Child c = new Child();
        // stdout is read to its end before waitFor, so the child cannot stall on a full pipe;
        // waitFor must then return within 30 s.
        c.out = readAll(p.getInputStream());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        c.status = p.exitValue();
        c.err = new String(java.nio.file.Files.readAllBytes(err.toPath()));
        return c;
    }

    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        // CRLF is turned into \n, so expected output matches on any platform.
        return b.toString().replace("\r\n", "\n");
    }

    /** The child JVM's jobs. */
    public static void main(String[] args) {
        if (args[0].equals("licence")) {
            // The parent expects this call to end the JVM with status 1, before the print below.
            DsLicenseJavaUA.checkout();
            System.out.println("checked out");
            return;
        }
        // record job: three rounds for " c1" with stamps at base, +1, +3, +6 and +10, e.g. 2000 to
        // 2010 in round two.
        DsMessageProcessingTimeRecord r = DsMessageProcessingTimeRecord.getInstance();
        for (int round = 1; round <= 3; round++) {
            long base = 1000 * round;
            r.addToMapForPacketReceive(" c1", base);
            r.updateMapForEnqueue(" c1", base + 1);
            r.updateMapForDqueue(" c1", base + 3);
            r.updateMapForBeforeSend(" c1", base + 6);
            r.updateMapForAfterSend(" c1", base + 10);
        }
        r.updateMapForAfterSend(" c1", 3015);  // a fourth send overwrites slot 14
        r.addToMapForPacketReceive2(" c1", new long[] {10, 11, 13, 16, 20, 25, 31, 38, 46, 55});
        r.addToMapForPacketReceive2(" c1", new long[] {100, 102, 104, 106, 108, 110, 112, 114, 116, 118});
        r.addToMapForPacketReceive2(" none", new long[10]);  // no receive recorded: dropped
        r.addToMapForPacketReceive(" c2", 5000);  // the 4th receive: dumps the first three
    }
}
