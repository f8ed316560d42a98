// Stand-in for the remote record server: the subroutines that its "call" runs, written in Java.
// Each computes its parameters' new values from their old ones:
//   SUM(a, b, total)       total = a + b
//   SORT(list)             the attributes of list in ascending order
//   GREET(name, greeting)  writes "Hello, <name>" to the terminal; greeting = what it wrote
//   ASK(prompt, answer)    writes the prompt to the terminal and reads a line into answer
// An unknown name, or another number of parameters, gives 23.
package com.belrevan.stubs.jcml;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class JcmlSubroutines {

    private static final Map<String, Integer> ARITY = Map.of("SUM", 3, "SORT", 1, "GREET", 2, "ASK", 2);

    static void call(JcmlSession session, String name, List<byte[]> p) throws Exception {
        if (!Integer.valueOf(p.size()).equals(ARITY.get(name))) {
            throw new JcmlSession.Failure(23);
        }
        switch (name) {
        case "SUM":
            p.set(2, JcmlSession.b(Long.toString(Long.parseLong(JcmlSession.s(p.get(0)).trim())
                    + Long.parseLong(JcmlSession.s(p.get(1)).trim()))));
            break;
        case "SORT": {
            String am = String.valueOf(JcmlSession.AM);
            String[] attrs = JcmlSession.s(p.get(0)).split(am, -1);
            Arrays.sort(attrs);
            p.set(0, JcmlSession.b(String.join(am, attrs)));
            break;
        }
        case "GREET": {
            String greeting = "Hello, " + JcmlSession.s(p.get(0));
            session.output(greeting + "\n");
            p.set(1, JcmlSession.b(greeting));
            break;
        }
        default: // ASK
            session.output(JcmlSession.s(p.get(0)));
            p.set(1, JcmlSession.b(session.input(80)));
        }
    }
}
