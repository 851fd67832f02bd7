/*
 * Each test swaps System.in and System.out for in-memory streams, runs one mode (init, graph or
 * graph all) on the same three-module nm sample, and compares the captured text. Error inputs are
 * checked by the exception message. Usage runs a child JVM so that its exit status and stderr can
 * be read.
 */
package early;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/*
 * runs Initializer.main on nm texts, as piped from nm, and checks the lines printed.
 */

public class InitializerTest{
  // global a uses plain b, which uses global c; c leaves puts undefined
  static final String NM="\na.o:\n0 t _GLOBAL__sub_I_a\n                 U bval\n0 T aval\n"
    +"\nb.o:\n0 T bval\n                 U cval\n"
    +"\nc.o:\n0 T cval\n0 t _GLOBAL__I_c\n                 U puts\n";
  /**
   * fixed prefix of every graph output.
   */
  static final String HEAD="digraph module {\n"
    +"node[fontname=\"luxisri\",shape=rectangle,color=white,style=filled]\n";
  /**
   * a and c hold a _GLOBAL__ symbol and are expected red with a numbered label; b holds none and
   * is expected plain green.
   */
  static final String MODULES="\"a\"[fillcolor=red,label=\"a(1)\"]\n\"a\"->{\"b\";}\n"
    +"\"b\" [fillcolor=green]\n\"b\"->{\"c\";}\n"
    +"\"c\"[fillcolor=red,label=\"c(0)\"]\n";

  static String run(String nm,String... arg) throws Exception{
    // the real streams are kept so that finally restores them even when main throws; otherwise
    // later tests would use the swapped streams.
    final InputStream in=System.in;
    final PrintStream out=System.out;
    final ByteArrayOutputStream buf=new ByteArrayOutputStream();
    System.setIn(new ByteArrayInputStream(nm.getBytes(StandardCharsets.UTF_8)));
    System.setOut(new PrintStream(buf,true,"UTF-8"));
    try{
      Initializer.main(arg);
    }
    finally{
      System.setIn(in);
      System.setOut(out);
    }
    // platform line separators become \n so that the expected strings hold on any OS.
    return buf.toString("UTF-8").replace(System.lineSeparator(),"\n");
  }
  static void fails(String nm,String message) throws Exception{
    try{
      // fail throws AssertionError, an Error and not an Exception, so it escapes the catch below
      // and fails the test.
      run(nm,"init");
      fail("expected "+message);
    }
    catch(Exception e){
      assertEquals(message,e.getMessage());
    }
  }
  @Test
  public void init() throws Exception{
    // c is listed before a, although a comes first in the input.
    assertEquals("{1,\"c\"},\n{0,\"a\"},\n",run(NM,"init"));
  }
  @Test
  public void graph() throws Exception{
    assertEquals(HEAD+MODULES+"\"c\"->{}\n}\n",run(NM,"graph"));
  }
  @Test
  public void graphAll() throws Exception{
    // with all, the undefined puts gets its own plaintext node, and each edge list breaks onto a
    // new line.
    assertEquals(HEAD+"\"puts\"[shape=plaintext]\n"
      +MODULES.replace(";}",";\n}")+"\"c\"->{\n\"puts\";}\n}\n",run(NM,"graph","all"));
  }
  @Test
  public void errors() throws Exception{
    fails("a.o:\n0 T aval\n","empty line expected");
    // the line T aval has two fields, not three.
    fails("\na.o:\nT aval\n","length 3 expected");
    // a and b each use the other's symbol.
    fails("\na.o:\n0 t _GLOBAL__sub_I_a\n0 T aval\n                 U bval\n"
      +"\nb.o:\n0 T bval\n                 U aval\n","circular");
  }
  @Test
  public void repeatedHeaderSkipped() throws Exception{
    // the repeated a.o header is skipped, so its _GLOBAL__ symbol gives no init line.
    assertEquals("",run("\na.o:\n0 T aval\n\na.o:\n0 t _GLOBAL__sub_I_a\n","init"));
  }
  @Test
  public void usage() throws Exception{
    // the path target/classes is relative to the working directory.
    final Process p=new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
      "-cp","target/classes","early.Initializer","bogus").start();
    // stderr is read to the end before waitFor, so the child can't block on a full pipe.
    final String err=new String(p.getErrorStream().readAllBytes(),StandardCharsets.UTF_8);
    assertEquals(1,p.waitFor());
    assertEquals("java Initalizer graph [all] |init\n all: show undefined symbols\n  stdin from nm\n",
      err.replace(System.lineSeparator(),"\n"));
  }
}
