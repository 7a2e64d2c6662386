/*
 * Runs one test per row of data(), where a row gives a formatter (a short name, a template path or
 * a class name), an optional setting, and text snippets the output must hold. The test builds
 * file-handler properties for that formatter and sends one transaction of twelve sample operations
 * through HandlerRun into a temporary file. It then checks that each expected snippet is a
 * substring of the whole file. Rows therefore assert only that text is present, not its order or
 * that nothing else was written.
 */
package com.pelvofen.atg.datasource.handler;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each formatter, by name, template or class, writes one transaction of inserts, updates and
 * deletes through a file handler.
 */
@RunWith(Parameterized.class)
public class FormatterOutputTest {

    /**
     * Prefix for rows that name a formatter by its fully qualified class rather than by a short
     * name or template.
     */
    private static final String FMT = "com.pelvofen.atg.datasource.format.";

    /**
     * The name pattern puts both format and setting into each test's name, so rows that share a
     * format, such as the two logdump or two SSGAFormat rows, stay apart in reports.
     */
    @Parameters(name = "{0} {1}")
    public static List<Object[]> data() {
        // Each row is {format, setting, expected snippets}. The setting is "" for none, "mode=..."
        // for a handler setting, or any other key=value that goes under the formatter's own
        // prefix.
        return Arrays.asList(new Object[][] {
            { "csv", "", new String[] { "I,PETSTORE.CATEGORY,\"CATID-0\",\"NAME-0\"\n" } },
            { "fixed", "", new String[] { "IPETSTORE.CATEGORY\"CATID-0   \"\"NAME-0  " } },
            { "xml", "", new String[] { "<operation table='PETSTORE.CATEGORY' type='INSERT'",
                "<after><![CDATA[CATID-0]]></after>" } },
            // a single file gets the header once and the footer at shutdown
            { "tx2xml", "", new String[] { "<?xml version='1.0' encoding='UTF-8'?>\n<transaction tid=",
                "</transaction>\n<!-- end -->\n" } },
            { "xml2", "", new String[] { "<after-value><![CDATA[CATID-0]]></after-value>" } },
            { "minxml", "", new String[] { "<t><o t='PETSTORE.CATEGORY' s='I'" } },
            { "text", "", new String[] { " INSERT on PETSTORE.CATEGORY [B]", "   CATID (VARCHAR): \"CATID-0\"" } },
            { "logdump", "", new String[] { "43415449442d30                           | CATID = 'CATID-0'" } },
            { "logdump", "summary=true", new String[] { "Insert \t Len 13 \t RBA 1000 \t PETSTORE.CATEGORY" } },
            { "config/sample_op.vm", "", new String[] { "INSERT on PETSTORE.CATEGORY at 00000000010000001000",
                "DELETE on PETSTORE.CATEGORY at 00000000010000001008 (tx 00000000010000001000)\n  CATID = \"CATID-0\"" } },
            { "line_format_op.vm", "", new String[] { "DELETE|PETSTORE.CATEGORY|00000000010000001008|CATID=CATID-0|NAME=NAME-0" } },
            { FMT + "MinXmlFormatter2", "", new String[] { "<o t='PETSTORE.ITEM' s='U'" } },
            { FMT + "SqlFormatter", "", new String[] { "DELETE PETSTORE.ORDERS: ORDERID =  " } },
            { FMT + "SSGAFormat", "", new String[] { "  <insert schema=\"CATEGORY\">\n    <values>", "  </insert>\n" } },
            { FMT + "SSGAFormat", "mode=tx", new String[] { "<tran eventId=\"00000000010000001000\">\n  <insert schema=\"CATEGORY\">",
                "  </delete>\n  </tran>\n</dbStream>\n", "  </insert>\n  <update schema=\"CATEGORY\">",
                "<delete schema=\"CATEGORY\">\n    <oldValues>\n    <cell name=\"CATID\" type=\"VARCHAR\"><![CDATA[CATID-0]]>" } },
        });
    }

    private final String format;
    private final String setting;
    private final String[] expected;

    public FormatterOutputTest(String format, String setting, String[] expected) {
        this.format = format;
        this.setting = setting;
        this.expected = expected;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesFormattedOperations() throws Exception {
        File out = new File(tmp.getRoot(), "out.txt");
        List<String> kv = new ArrayList<String>(Arrays.asList("gg.handlerlist=out", "gg.handler.out.type=file",
                "gg.handler.out.format=" + format, "gg.handler.out.file=" + out));
        // A setting starting with "mode" becomes gg.handler.out.mode, while one like summary=true
        // becomes gg.handler.out.format.summary; an empty setting adds no property at all.
        if (setting.startsWith("mode")) {
            kv.add("gg.handler.out." + setting);
        } else if (!setting.isEmpty()) {
            kv.add("gg.handler.out.format." + setting);
        }
        // With twelve operations in one transaction the run reaches updates and deletes as well as
        // inserts; the expected snippets include an update on PETSTORE.ITEM and deletes on
        // PETSTORE.CATEGORY and PETSTORE.ORDERS.
        HandlerRun.run(HandlerRun.props(kv.toArray(new String[0])), 1, 12);

        // The file is read only after run has returned, and run shuts the factory down in a
        // finally block, so text written at shutdown, such as the tx2xml footer, is already in the
        // file.
        String s = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
        for (String e : expected) {
            // The failure message carries the format, the setting, the missing snippet and the
            // full output, so a failing row can be diagnosed without rerunning it.
            assertTrue(format + " " + setting + " output lacks [" + e + "]:\n" + s, s.contains(e));
        }
    }
}
