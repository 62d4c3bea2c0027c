/*
 * Runs small scripts in the yeti language against a KitchenSink root and checks the values they
 * leave behind. run() registers a ConfigurableType for Server under the name "server". It then
 * executes the script with a prepared Server bound as "request", so a script can set the type's
 * default, declare named servers and change request. The tests cover configuration with
 * conditional rules, operator precedence, exclusive blocks, and the errors raised at run time and
 * at parse time.
 */
package yeti.vm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import yeti.parser.ParserException;
import yeti.util.ConfigurableType;
import yeti.util.KitchenSink;
import yeti.vm.data.ObjectDataType;
import yeti.vm.data.ObjectValue;
import yeti.vm.data.YetiMethod;
import yeti.vm.data.YetiProperty;

public class ScriptTest {

    /** A Java object exposed to scripts through its annotations. */
    public static class Server extends ObjectValue {
        /**
         * Describes Server to the VM, built from the class. getType() hands back this one shared
         * instance.
         */
        static final ObjectDataType TYPE = new ObjectDataType(Server.class, null);

        @YetiProperty public String host = "";
        @YetiProperty public long timeout;
        @YetiProperty public long[] codes = new long[0];
        @YetiProperty public String mode = "";

        @YetiMethod
        public long twice(long x) {
            return 2 * x;
        }

        public IDataType getType() {
            return TYPE;
        }
    }

    private KitchenSink root;
    private ConfigurableType<Server> servers;

    private Server run(String source, KitchenSink sink) throws ParserException {
        root = sink;
        servers = new ConfigurableType<Server>(Server.class, root);
        root.addDescriptor("server", servers);
        Server request = new Server();
        request.host = "www.example.com";
        request.timeout = 80;
        new Script(source).executeWithMainContext(new RootContext(root, "request"), "request", request);
        return request;
    }

    private Server run(String source) throws ParserException {
        return run(source, new KitchenSink());
    }

    @Test
    public void scriptConfiguresObjects() throws Exception {
        Server request = run(
                "server.timeout = 1000 * 3 - 500;\n"
              + "server slow { timeout = server.timeout * 2; codes = (500, 503); }\n"
              + "[request.host =~ 'example' && request.timeout < 100] request.mode = 'fast';\n"
              + "[slow.timeout >= 5000] request ?{\n"
              + "  [timeout > 100] mode = 'never';\n"
              + "  [timeout > 50] timeout = twice(timeout) + 1;\n"
              + "  mode = 'never';\n"
              + "}\n"
              + "count = (1, 2, 3);\n");
        // The default timeout is 1000 * 3 - 500 = 2500. The slow server takes it and doubles it to
        // 5000.
        assertEquals(2500, servers.getDefault().timeout);
        Server slow = servers.get("slow");
        assertEquals(5000, slow.timeout);
        assertArrayEquals(new long[] {500, 503}, slow.codes);
        assertEquals("fast", request.mode);
        // request.timeout starts at 80. slow.timeout >= 5000 holds, so the ?{ block runs: 80 > 100
        // fails, then 80 > 50 sets timeout to 2 * 80 + 1 = 161. The block then stops before the
        // last mode = 'never', leaving mode as 'fast'.
        assertEquals(161, request.timeout);
        assertTrue(root.get("count").isList());
    }

    @Test
    public void operatorsFollowPrecedence() throws Exception {
        run("a = 2 + 3 * 4 - 6 / 2 % 4;\n"
          + "b = -(2 + 3) * 2;\n"
          + "c = 1 + 2 == 3 && !(2 > 3) || 1 / 0;\n"
          + "d = 'x' + 1 + 2;\n"
          + "e = 1 == 1.0 && '' == null && 5 != null && 'b' < 'c' && 2 <= 2.5;\n");
        // a = 2 + 12 - (6 / 2 % 4) = 14 - 3 = 11. b negates 5 before multiplying by 2. c comes out
        // true even with 1 / 0 on the right of ||. d adds from left to right onto a string, giving
        // "x12".
        assertEquals("11", root.get("a").toString());
        assertEquals("-10", root.get("b").toString());
        assertEquals("true", root.get("c").toString());
        assertEquals("x12", root.get("d").toString());
        assertEquals("true", root.get("e").toString());
    }

    @Test
    public void exclusiveBlockStopsAfterFirstExecutedRule() throws Exception {
        run("r = 0; s = 0;\n"
          + "?{ [0] r = 1; r = r + 2; r = r + 4; }\n"
          + "{ [0] s = 1; s = s + 2; s = s + 4; }\n");
        // In ?{ the rule [0] is skipped, and r = r + 2 is the first rule to run, which ends the
        // block, so r is 2. The plain block runs each rule that holds, giving s = 2 + 4 = 6.
        assertEquals("2", root.get("r").toString());
        assertEquals("6", root.get("s").toString());
    }

    @Test
    public void errorsAreReported() throws Exception {
        String[] failing = {
            "request.timeout = missing + 1;",
            "request.nothing = 1;",
            "request.timeout = 'x' * 2;",
            "request.timeout = (1, 2);",
        };
        // Each source, run on a KitchenSink(true), must throw VMException. The four faults are an
        // unknown name, an unknown property, a string times a number, and a list given to a long
        // property.
        for (String source : failing) {
            try {
                run(source, new KitchenSink(true));
                fail(source);
            } catch (VMException expected) {
            }
        }
        String[][] syntaxErrors = {
            {"a = 1;\nb = 2\nc = 3;\n", "line 3, column 1"},
            {"a = 1;\n b = 1 # 2;", "line 2, column 8"},
        };
        for (String[] error : syntaxErrors) {
            try {
                new Script(error[0]);
                fail(error[0]);
            } catch (ParserException e) {
                assertEquals(error[1], e.getPosition().toString());
            }
        }
    }
}
