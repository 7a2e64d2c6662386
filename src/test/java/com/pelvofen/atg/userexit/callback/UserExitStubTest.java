package com.pelvofen.atg.userexit.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Runs the producer on config/ue.properties in a JVM with the native stand-in bound as an agent, the
 * way the host binds the user exit's natives: checkpoints go to the host (mode unset) and the
 * template's token and env lookups are answered by it.
 */
public class UserExitStubTest {

  @Test
  public void checkpointsAndTokensGoThroughTheHost() throws Exception {
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-agentpath:" + new File("target/native/libuserexit-stub.so").getAbsolutePath(),
        "-cp", "config" + File.pathSeparator + System.getProperty("java.class.path"),
        "gg.Console", "-producer", "-conf", "ue.properties");
    pb.environment().put("TK_HOST", "h1");
    pb.environment().put("GGENVIRONMENT_GROUPNAME", "EXT1");
    Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(out, 0, p.waitFor());
    assertTrue(out, out.contains("\nINSERT PETSTORE.CATEGORY host=h1 group=EXT1\n"));
  }
}
