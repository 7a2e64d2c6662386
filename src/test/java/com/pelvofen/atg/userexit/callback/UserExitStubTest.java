package com.pelvofen.atg.userexit.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the producer in a JVM with the native stand-in bound as an agent, the way the host binds
 * the user exit's natives, and checks what reached the host side.
 */
public class UserExitStubTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs gg.Console -producer on the given properties, config dir and working dir the temp dir. */
  private String produce(String props, String... env) throws Exception {
    File conf = tmp.newFile("ue.properties");
    Files.writeString(conf.toPath(), "gg.handlerlist=f\ngg.handler.f.type=file\ngg.outfile=out.txt\n" + props);
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-agentpath:" + new File("target/native/libuserexit-stub.so").getAbsolutePath(),
        "-cp", tmp.getRoot() + File.pathSeparator + System.getProperty("java.class.path"),
        "gg.Console", "-producer", "-conf", conf.getName());
    pb.directory(tmp.getRoot()).redirectErrorStream(true);
    for (int i = 0; i < env.length; i += 2) {
      pb.environment().put(env[i], env[i + 1]);
    }
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  /** Checkpoint mode unset: the data source's property and checkpoints go to the native side. */
  @Test
  public void checkpointsGoToHost() throws Exception {
    String out = produce("gg.handler.f.format=xml\ngg.tokenstore=none\n");
    assertTrue(out, out.contains("userexit-stub: setProperty JAVACHKPT=true"));
    assertTrue(out, out.contains("userexit-stub: setCheckpoint seqno="));
    assertTrue(out, new File(tmp.getRoot(), "out.txt").length() > 0);
  }

  /** Token store userexit: a template's token and env lookups are answered by the native side. */
  @Test
  public void tokensComeFromHost() throws Exception {
    Files.writeString(tmp.newFile("tok.vm").toPath(),
        "$op.getToken(\"TK_HOST\") $op.getEnv(\"GGENVIRONMENT\", \"GROUPNAME\")\n");
    produce("gg.handler.f.format=tok.vm\ngg.tokenstore=userexit\ngg.checkpoint.mode=none\n",
        "TK_HOST", "h1", "GGENVIRONMENT_GROUPNAME", "EXT1");
    String written = Files.readString(new File(tmp.getRoot(), "out.txt").toPath());
    assertTrue(written, written.startsWith("h1 EXT1"));
  }
}
