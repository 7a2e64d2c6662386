package com.pelvofen.atg.coh.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvofen.atg.coh.example.model.Employee2POF;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PutGetExampleTest {

    @Test
    public void putsGetsAndRunsStdinCommands() {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // "foo" is no command, so it names employee foo Doe with id 1; the line after "quit" is
        // left for the second run, which reads on from the same stdin.
        System.setIn(new ByteArrayInputStream("Max Muster 2\nlist\ndel 1\ninvalid 2\nfoo\nquit\nJo Do x\n".getBytes()));
        System.setOut(new PrintStream(buf, true));
        NamedCache cache = CacheFactory.getCache("Employee2");
        int cached;
        try {
            PutGetExample.main(new String[] {"Jane", "Roe", "1"});
            cached = cache.size();
            try {
                PutGetExample.main(new String[0]);
                fail("a bad id ends the example");
            } catch (NumberFormatException expected) {
            }
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String s = buf.toString();
        assertTrue(s, s.contains("Get Employee, id: 1 of 2 => + EmployeePOF(1: Roe, Jane)"));
        assertTrue(s, s.contains("Removed from cache (and backing store), old value: EmployeePOF(1: Roe, Jane)"));

        // invalidate dropped only the cached copy of 2 (1 is foo): the store kept it, get reloads it
        assertEquals(1, cached);
        assertEquals("Max", ((Employee2POF) cache.get(2)).getFirstName());
        assertEquals("foo", ((Employee2POF) cache.get(1)).getFirstName());
        assertNull(cache.get(3));
    }
}
