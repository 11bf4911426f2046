/*
 * Compiles a schema content-model particle into a linked graph of Program nodes, then tests
 * whether a sequence of element names fits that model. The constructor runs compile, which builds
 * null-terminated chains with doCompile and then links each choice branch to the node after its
 * choice; it then sizes the matched scratch array and gathers the loop nodes. match walks the
 * graph iteratively, recursing at choices that need backtracking, and saves and restores loop
 * state around each failed branch. Loop nodes and the matched array are instance state changed
 * during matching, so concurrent match calls on one instance would interfere.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Compilation and matching of a regular expression on element and
 * wildcard names.
 *
 */
public final class NameRE
{
    /**
     * Opcodes interpreted by match: the three MATCH kinds consume input, CHOICE branches, the INIT
     * kinds reset a loop before its body is entered, the loop kinds may jump back, NOTHING does
     * nothing and FAIL ends the current path with false.
     */
    private final static int MATCH_NAME               = 0;
    private final static int MATCH_WILDCARD           = 1;
    private final static int MATCH_ALL_NAMES          = 2;
    private final static int CHOICE                   = 3;
    private final static int INIT_UNCONDITIONAL_LOOP  = 4;
    private final static int UNCONDITIONAL_LOOP       = 5;
    private final static int NOTHING                  = 6;
    private final static int INIT_LOOP                = 7;
    private final static int LOOP                     = 8;
    private final static int FAIL                     = 9;

    /**
     * Printable names indexed by opcode value for toString, so entries must stay in the same order
     * as the constants above.
     */
    private final static String[] opcodeNames = {
        "MATCH_NAME",
        "MATCH_WILDCARD",
        "MATCH_ALL_NAMES",
        "CHOICE",
        "INIT_UNCONDITIONAL_LOOP",
        "UNCONDITIONAL_LOOP",
        "NOTHING",
        "INIT_LOOP",
        "LOOP",
        "FAIL"
    };

    /**
     * Head of the compiled graph; every path through it ends at null, where match accepts only if
     * all input has been consumed.
     */
    private Program program;

    /**
     * Scratch flags reused by every MATCH_ALL_NAMES node and sized to the longest list; it stays
     * null only when no such node exists, so match never reads it while null.
     */
    private boolean[] matched = null; // for MATCH_ALL_NAMES.

    /**
     * Every LOOP and UNCONDITIONAL_LOOP node in the program, whose mutable counter and start are
     * snapshotted by saveLoops before a choice backtracks.
     */
    private Program[] loops; // LOOP and UNCONDITIONAL_LOOP nodes.

    /**
     * Raised when something goes wrong while compiling a regular
     * expression.
     */
    public static class InvalidParticleException extends Exception
    {
        private Particle particle;

        public InvalidParticleException(Particle particle, String message)
        {
            super(message);
            this.particle = particle;
        }

        public Particle getParticle()
        {
            return particle;
        }
    }

    /**
     * Graph node: opcode selects the action in match and next is the node run afterwards, null
     * meaning the end of the program; a plain Program serves as NOTHING or FAIL.
     */
    public static class Program
    {
        public byte opcode;
        public Program next;

        public Program(int opcode)
        {
            this.opcode = (byte) opcode;
        }

        /**
         * Compilation calls this before fixUpChoices, while every chain still ends in null, to
         * append one piece after another.
         */
        public final Program tail()
        {
            Program tail = this;

            while (tail.next != null) {
                tail = tail.next;
            }

            return tail;
        }

        /**
         * Prints nodes up to but not including endProgram; a choice passes its own next so each
         * branch prints only up to its rejoin point.
         */
        protected static void toString(Program program, Program endProgram,
                                       StringBuffer buf, HashMap alias,
                                       int indent)
        {
            while (program != endProgram) {
                program.toString(buf, alias, indent);
                program = program.next;
            }
        }

        /**
         * Pads so the opcode starts at column 8 plus indent when the label is short; subclasses
         * add a detail line below.
         */
        protected void toString(StringBuffer buf, HashMap alias, int indent)
        {            
            String label = getLabel(this, alias);
            buf.append(label);

            appendSpace(buf, 8 - label.length() + indent);
            buf.append(opcodeNames[opcode]);
            buf.append(" -> ");
            buf.append(getLabel(next, alias));
            buf.append('\n');
        }

        /**
         * Labels nodes by order of first appearance, so the head gets "0", the next new node "1",
         * and so on.
         */
        protected static String getLabel(Program program, HashMap alias)
        {
            if (program == null) {
                return "/"; 
            } else {
                String label = (String) alias.get(program);

                if (label == null) {
                    label = Integer.toString(alias.size());
                    alias.put(program, label);
                }
            
                return label;
            }
        }

        protected static void appendSpace(StringBuffer buf, int n)
        {
            for ( ; n > 0; --n) {
                buf.append(' ');
            }
        }
    }

    /**
     * Consumes one element; match compares by reference, so only the same Name instance matches.
     */
    private static final class MatchName extends Program
    {
        public Name name;

        public MatchName(Name name)
        {
            super(MATCH_NAME);
            this.name = name;
        }

        protected void toString(StringBuffer buf, HashMap alias, int indent)
        {
            super.toString(buf, alias, indent);

            appendSpace(buf, 8 + indent);
            buf.append(name);
            buf.append('\n');
        }
    }

    private static final class MatchWildcard extends Program
    {
        public NameWildcard wildcard;

        public MatchWildcard(NameWildcard wildcard)
        {
            super(MATCH_WILDCARD);
            this.wildcard = wildcard;
        }

        protected void toString(StringBuffer buf, HashMap alias, int indent)
        {
            super.toString(buf, alias, indent);

            appendSpace(buf, 8 + indent);
            buf.append(wildcard);
            buf.append('\n');
        }
    }

    /**
     * Compiled all group: list holds the allowed names and optional[i] tells whether list[i] may
     * be absent; both arrays have the same length.
     */
    private static final class MatchAllNames extends Program
    {
        public Name[] list;
        public boolean[] optional;

        public MatchAllNames(Name[] list, boolean[] optional)
        {
            super(MATCH_ALL_NAMES);
            this.list = list;
            this.optional = optional;
        }

        protected void toString(StringBuffer buf, HashMap alias, int indent)
        {
            super.toString(buf, alias, indent);

            appendSpace(buf, 8 + indent);

            for (int i = 0; i < list.length; ++i) {
                if (i > 0) {
                    buf.append(' ');
                }

                buf.append(list[i]);

                if (optional[i]) {
                    buf.append('?');
                }
            }

            buf.append('\n');
        }
    }

    /**
     * Alternatives tried in order; each branch starts as its own null-terminated chain until
     * fixUpChoice links its tail to this node's next.
     */
    private static final class Choice extends Program
    {
        public Program[] choices;

        public Choice()
        {
            super(CHOICE);
            choices = new Program[0];
        }

        /**
         * Keeps insertion order, which is the order match tries the branches.
         */
        public void add(Program program)
        {
            Program[] newChoices = new Program[choices.length + 1];

            System.arraycopy(choices, 0, newChoices, 0, choices.length);
            newChoices[choices.length] = program;

            choices = newChoices;
        }

        protected void toString(StringBuffer buf, HashMap alias, int indent)
        {
            super.toString(buf, alias, indent);

            for (int i = 0; i < choices.length; ++i) {
                Program.toString(choices[i], next, buf, alias, indent + 4);
            }
        }
    }

    /**
     * Loop with no upper bound: start is the input position when the body was last entered, and
     * begin is the node jumped back to.
     */
    private static final class UnconditionalLoop extends Program
    {
        public int start;
        public Program begin;

        public UnconditionalLoop(Program begin)
        {
            super(UNCONDITIONAL_LOOP);
            this.begin = begin;
        }

        protected void toString(StringBuffer buf, HashMap alias, int indent)
        {
            super.toString(buf, alias, indent);

            appendSpace(buf, 8 + indent);
            buf.append("begin=");
            buf.append(Program.getLabel(begin, alias));
            buf.append('\n');
        }
    }

    /**
     * Placed before the loop body; resets loop.start to the current position each time this point
     * is reached.
     */
    private static final class InitUnconditionalLoop extends Program
    {
        public UnconditionalLoop loop;

        public InitUnconditionalLoop()
        {
            super(INIT_UNCONDITIONAL_LOOP);
        }

        protected void toString(StringBuffer buf, HashMap alias, int indent)
        {
            super.toString(buf, alias, indent);

            appendSpace(buf, 8 + indent);
            buf.append("loop=");
            buf.append(Program.getLabel(loop, alias));
            buf.append('\n');
        }
    }

    /**
     * Bounded loop: counter counts jumps back to begin since the paired InitLoop, at most
     * maxCounter, and start is the input position at the last jump, used to refuse a jump after a
     * pass that consumed nothing.
     */
    private static final class Loop extends Program
    {
        public int counter;
        public int maxCounter;
        public int start;
        public Program begin;

        public Loop(int maxCounter, Program begin)
        {
            super(LOOP);
            this.maxCounter = maxCounter;
            this.begin = begin;
        }

        protected void toString(StringBuffer buf, HashMap alias, int indent)
        {
            super.toString(buf, alias, indent);

            appendSpace(buf, 8 + indent);
            buf.append("max=");
            buf.append(maxCounter);
            buf.append(" begin=");
            buf.append(Program.getLabel(begin, alias));
            buf.append('\n');
        }
    }

    /**
     * Resets loop's counter to zero and its start to the current position before the body runs.
     */
    private static final class InitLoop extends Program
    {
        public Loop loop;

        public InitLoop()
        {
            super(INIT_LOOP);
        }

        protected void toString(StringBuffer buf, HashMap alias, int indent)
        {
            super.toString(buf, alias, indent);

            appendSpace(buf, 8 + indent);
            buf.append("loop=");
            buf.append(Program.getLabel(loop, alias));
            buf.append('\n');
        }
    }
    
    /**
     * Compiles the specified particle.
     *
     * @param particle The particle to compile.
     * @exception InvalidParticleException Raised when this particle
     * cannot be correctly matched.
     */
    public NameRE(Particle particle)
        throws InvalidParticleException
    {
        // The two walks below rely on compile having joined every branch back to the main chain,
        // since they stop on reaching a choice's next.
        program = compile(particle);

        // Required for MATCH_ALL_NAMES.
        int n = matchedArrayLength(program, null, 0);
        if (n > 0) {
            matched = new boolean[n];
        }

        // Copied to a typed array so saveLoops and restoreLoops can match snapshot slots to loops
        // by index.
        ArrayList list = new ArrayList();
        collectLoops(program, null, list);
        loops = (Program[]) list.toArray(new Program[list.size()]);
    }

    /**
     * Returns the largest list length among MATCH_ALL_NAMES nodes before endProgram, descending
     * into each branch up to its choice's next; only next links are followed, never a loop's
     * begin, so the walk ends.
     */
    private static int matchedArrayLength(Program program, Program endProgram,
                                          int max)
    {
        while (program != endProgram) {
            switch (program.opcode) {
            default:
                break;

            case MATCH_ALL_NAMES:
                int n = ((MatchAllNames)program).list.length;
                if (n > max) {
                    max = n;
                }
                break;

            case CHOICE:
                Program[] choices = ((Choice)program).choices;
                Program next = program.next;
                for (int i = 0; i < choices.length; ++i) {
                    n = matchedArrayLength(choices[i], next, max);
                    if (n > max) {
                        max = n;
                    }
                }
                break;
            }

            program = program.next;
        }

        return max;
    }

    /**
     * Same walk as matchedArrayLength; INIT nodes are skipped because their state lives in the
     * loop they point to.
     */
    private static void collectLoops(Program program, Program endProgram,
                                     ArrayList list)
    {
        while (program != endProgram) {
            if (program.opcode == LOOP ||
                program.opcode == UNCONDITIONAL_LOOP) {
                list.add(program);
            } else if (program.opcode == CHOICE) {
                Program[] choices = ((Choice) program).choices;
                for (int i = 0; i < choices.length; ++i) {
                    collectLoops(choices[i], program.next, list);
                }
            }

            program = program.next;
        }
    }

    /**
     * Pairs per loop: slot 2i holds a Loop's counter and slot 2i+1 the start of either kind, while
     * an UNCONDITIONAL_LOOP leaves its even slot at zero; two loops give four entries.
     */
    private int[] saveLoops()
    {
        int[] state = new int[2 * loops.length];

        for (int i = 0; i < loops.length; ++i) {
            if (loops[i].opcode == LOOP) {
                state[2 * i] = ((Loop) loops[i]).counter;
                state[2 * i + 1] = ((Loop) loops[i]).start;
            } else {
                state[2 * i + 1] = ((UnconditionalLoop) loops[i]).start;
            }
        }

        return state;
    }

    /**
     * The snapshot must come from saveLoops on this instance, since pairs are matched to loops by
     * position.
     */
    private void restoreLoops(int[] state)
    {
        for (int i = 0; i < loops.length; ++i) {
            if (loops[i].opcode == LOOP) {
                ((Loop) loops[i]).counter = state[2 * i];
                ((Loop) loops[i]).start = state[2 * i + 1];
            } else {
                ((UnconditionalLoop) loops[i]).start = state[2 * i + 1];
            }
        }
    }

    /**
     * Debug listing of the whole program, with labels assigned afresh on each call.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        HashMap alias = new HashMap();

        Program.toString(program, null, buf, alias, 0);
        return buf.toString();
    }

    /**
     * Joining must wait until the whole graph is built, because a choice's next is often set only
     * later, when a following particle is appended.
     */
    private static Program compile(Particle particle)
        throws InvalidParticleException
    {
        Program program = doCompile(particle);
        fixUpChoices(program, null);

        return program;
    }

    private static void fixUpChoices(Program prog, Program end)
    {
        while (prog != end) {
            if (prog.opcode == CHOICE) {
                fixUpChoice((Choice) prog);
            }

            prog = prog.next;
        }
    }

    /**
     * Links every branch tail to the choice's next before recursing; the recursive walk stops only
     * on reaching next, so an unlinked branch would run into null.
     */
    private static void fixUpChoice(Choice choice)
    {
        Program[] choices = choice.choices;
        Program next = choice.next;
        int i;

        for (i = 0; i < choices.length; ++i) {
            choices[i].tail().next = next;
        }

        for (i = 0; i < choices.length; ++i) {
            fixUpChoices(choices[i], next); // recursion
        }
    }

    /**
     * Expands the occurrence range: min required copies, then an optional part for the remaining
     * count or an unbounded loop; the result is never null, since a zero min always leaves an
     * optional part.
     */
    private static Program doCompile(Particle particle)
        throws InvalidParticleException
    {
        int min = particle.getMinOccurs();
        int max = particle.getMaxOccurs();

        // A maxOccurs of -1 means unbounded.
        if (min < 0 || max == 0 ||
            (max != -1 && min > max))
        {
            // Rejects a negative min, a max of zero, and a bounded max below min such as min 2
            // with max 1.
            String message = Msg.msg("NRE.invalidMinMaxOccurs");
            throw new InvalidParticleException(particle, message);
        }

        Program head = null;

        // For min 3 this builds InitLoop, the body, then Loop(2): the loop jumps back while
        // counter is below 2, so the body runs three times.
        if (min > 0) { // [1, unbounded], [1, 1], [2, 3], etc.
            Program prog = compileParticle(particle);

            if (min == 1) {
                // [1, 1]
                head = prog;
            } else {
                InitLoop initLoop = new InitLoop();
                head = initLoop;
                head.next = prog;

                Loop loop = new Loop(min - 1, prog);
                initLoop.loop = loop;

                // Appends the loop after the body's last main-chain node, leaving the loop's next
                // free for what follows.
                prog.tail().next = loop;
            }
        }

        Program prog = null;

        // Builds a choice between the body followed by a loop back to that choice, and NOTHING;
        // the body branch comes first, so match tries another repetition before leaving.
        if (max == -1) {
            // [2, unbounded], [0, unbounded]

            InitUnconditionalLoop initLoop = new InitUnconditionalLoop();
            prog = initLoop;

            Choice choice = new Choice();
            prog.next = choice;

            Program elementProg = compileParticle(particle);
            UnconditionalLoop loop = new UnconditionalLoop(choice);
            initLoop.loop = loop;

            elementProg.tail().next = loop;
            choice.add(elementProg);

            choice.add(new Program(NOTHING));
        } else { // [1, 1], [2, 3], [0, 5], etc.
            // max now counts optional occurrences: [1, 1] gives 0 and adds nothing, while [0, 1]
            // and [2, 3] give 1.
            max = max - min; // max >= min.

            if (max == 1) {
                // [1, 1], [0, 1]
                Choice choice = new Choice();
                prog = choice;

                Program elementProg = compileParticle(particle);
                choice.add(elementProg);

                choice.add(new Program(NOTHING));
            } else if (max > 1) {
                // [2, 3], [0, 5]

                InitLoop initLoop = new InitLoop();
                // With optional count 3 the loop allows three jumps back to the choice; a fourth
                // body match reaches the loop with counter 3, falls to FAIL, and the choice tries
                // NOTHING instead.
                prog = initLoop;

                Choice choice = new Choice();
                prog.next = choice;

                Program elementProg = compileParticle(particle);
                Loop loop = new Loop(max, choice);
                initLoop.loop = loop;

                // FAIL follows the loop so a pass the loop refuses, past the cap or having
                // consumed nothing, ends that branch instead of continuing.
                loop.next = new Program(FAIL);
                elementProg.tail().next = loop;
                choice.add(elementProg);

                choice.add(new Program(NOTHING));
            }
        }

        // head is null only when min is zero; otherwise the optional part is appended after the
        // required copies.
        if (head == null) {
            head = prog;
        } else {
            head.tail().next = prog;
        }

        return head;
    }

    /**
     * Compiles one occurrence while ignoring the particle's own min and max, which doCompile
     * applies around the result.
     */
    private static Program compileParticle(Particle particle)
        throws InvalidParticleException
    {
        switch (particle.getType()) {
        case SEQUENCE: // sequence
            return compileSequenceParticle((SequenceParticle) particle);

        case CHOICE: // choice
            return compileChoiceParticle((ChoiceParticle) particle);

        case ALL: // all
            return compileAllParticle((AllParticle) particle);

        case ELEMENT: // element
            return new MatchName(((ElementParticle) particle).getElementName());

        case WILDCARD: // wildcard
            return new MatchWildcard(((WildcardParticle) particle)
                                     .wildcard.nameWildcard);

        default:
            throw new RuntimeException("internal error: unknown particle " +
                                       particle.getType());
        }
    }

    /**
     * Two or more children become one Choice with a branch per child, each compiled with its own
     * occurrence range.
     */
    private static Program compileChoiceParticle(ChoiceParticle particle)
        throws InvalidParticleException
    {
        Particle[] particles = particle.getParticles();
        int n = particles.length;

        if (n == 0) {
            // Something like <xs:choice minOccurs="1" maxOccurs="1"/>
            return new Program(NOTHING);
        } else if (n == 1) {
            return doCompile(particles[0]);
        } else {
            Choice choice = new Choice();

            for (int i = 0; i < n; ++i) {
                Program prog = doCompile(particles[i]);
                choice.add(prog);
            }

            return choice;
        }
    }

    /**
     * Chains compiled children in order, linking each chain's main-chain tail to the next child's
     * head.
     */
    private static Program compileSequenceParticle(SequenceParticle particle)
        throws InvalidParticleException
    {
        Particle[] particles = particle.getParticles();
        int n = particles.length;

        if (n == 0) {
            // Something like <xs:sequence minOccurs="1" maxOccurs="1"/>
            return new Program(NOTHING);
        } else {
            Program head = doCompile(particles[0]);
            Program tail = head.tail();

            for (int i = 1; i < n; ++i) {
                Program prog = doCompile(particles[i]);
                tail.next = prog;

                tail = prog.tail();
            }

            return head;
        }
    }

    /**
     * Every child must be an element with min at most 1 and max exactly 1; the exception reports
     * the group, not the offending child.
     */
    private static Program compileAllParticle(AllParticle particle)
        throws InvalidParticleException
    {
        Particle[] particles = particle.getParticles();
        int n = particles.length;

        if (n == 0) {
            // Something like <xs:all minOccurs="1" maxOccurs="1"/>
            return new Program(NOTHING);
        } else {
            Name[] list = new Name[n];
            boolean[] optional = new boolean[n];

            for (int i = 0; i < n; ++i) {
                Particle elem = particles[i];
                int min = elem.getMinOccurs();
                int max = elem.getMaxOccurs();

                // Only element particles (type 3) are allowed here.
                if (elem.getType() != Particle.Type.ELEMENT ||
                    min > 1 || max != 1) {
                    String message = Msg.msg("NRE.badAllParticle");
                    throw new InvalidParticleException(particle, message);
                }

                list[i] = ((ElementParticle) elem).getElementName();
                optional[i] = (min == 0);
            }

            return new MatchAllNames(list, optional);
        }
    }

    /**
     * Matches an element content against the regular expression
     * contained in this object.
     *
     * @param elements An array of element names.
     * @param n Number of element names which must be matched in
     * <code>elements</code>.
     * @return <code>true</code> if <code>elements</code> contains a
     * valid sequence of element names, <code>false</code> otherwise.
     */
    public boolean match(Name[] elements, int n)
    {
        // n must not exceed elements.length, since positions up to n are read.
        return match(elements, 0, n, program);
    }

    /**
     * Runs from the given node over elements[start, end); a recursive call at a choice runs to the
     * program's end, so its result is the whole match result.
     */
    private boolean match(Name[] elements, int start, int end,
                          Program program)
    {
        Program next;

        while (program != null) {
            // Read before the switch because the loop opcodes replace it with their jump target.
            next = program.next;

            switch (program.opcode) {
            case MATCH_NAME:
                if (start == end ||
                    ((MatchName) program).name != elements[start])
                {
                    return false;
                }

                ++start;
                break;

            case MATCH_WILDCARD:
                if (start == end ||
                    !((MatchWildcard) program).wildcard.match(elements[start]))
                {
                    return false;
                }

                ++start;
                break;

            // Greedy, order-free pairing of each element with the first unused entry of the same
            // name. With list [a, b?], input b, a, c consumes b and a and continues at c; input c
            // consumes nothing and fails because a is required.
            case MATCH_ALL_NAMES:
                MatchAllNames matchAllNames = (MatchAllNames) program;
                Name[] list = matchAllNames.list;
                final int listLength = list.length;
                boolean[] optional = matchAllNames.optional;
                boolean match;

                for (int i = 0; i < listLength; ++i) {
                    matched[i] = false;
                }

                // start advances only after a successful pairing, so the element that stops this
                // loop stays for the following nodes.
                for (int i = 0; i < listLength && start != end; ++start, ++i) {
                    Name name = elements[start];
                    match = false;

                    for (int j = 0; j < listLength; ++j) {
                        if (!matched[j] && list[j] == name) {
                            match = true;
                            matched[j] = true;

                            break;
                        }
                    }

                    if (!match) {
                        break;
                    }
                }

                // An unmatched required name fails at once; no other pairing is tried.
                for (int i = 0; i < listLength; ++i) {
                    if (!matched[i] && !optional[i]) {
                        return false;
                    }
                }

                break;

            // Fast path when every branch is a lone name test rejoining directly at next: consume
            // one element if any branch name equals it, with no recursion or snapshot.
            case CHOICE:
                Program[] choices = ((Choice) program).choices;
                boolean branch = true;
                int i;

                for (i = 0; i < choices.length; ++i) {
                    if (choices[i].opcode != MATCH_NAME ||
                        choices[i].next != next) {
                        branch = false;
                        break;
                    }
                }

                if (branch) {
                    match = false;

                    for (i = 0; i < choices.length; ++i) {
                        if (start != end &&
                            ((MatchName) choices[i]).name == elements[start]) {
                            match = true;
                            break;
                        }
                    }

                    if (!match) {
                        return false;
                    }

                    ++start;
                } else {
                    // Each branch is run to the program's end by a recursive call, and loop state
                    // is restored after a failed attempt, since it may have changed counters and
                    // starts.
                    int[] saved = saveLoops();

                    for (i = 0; i < choices.length; ++i) {
                        Program choice = choices[i];

                        // A branch opening with a name test is skipped without recursing when
                        // input is exhausted or the current element differs.
                        if ((choice.opcode != MATCH_NAME ||
                             (start != end &&
                              ((MatchName) choice).name == elements[start]))
                            &&
                            match(elements, start, end, choice))
                        {
                            return true;
                        }

                        restoreLoops(saved);
                    }

                    return false;
                }

                break;

            // Jumps back only if the body consumed input since the last pass; otherwise it falls
            // through, so a body that matches nothing cannot loop forever.
            case UNCONDITIONAL_LOOP:
                UnconditionalLoop unconditionalLoop =
                    (UnconditionalLoop) program;

                if (start > unconditionalLoop.start) {
                    unconditionalLoop.start = start;
                    next = unconditionalLoop.begin;
                }

                break;

            // Adds a cap to the same progress test: with maxCounter 2 it jumps back at most twice
            // after its InitLoop.
            case LOOP:
                Loop loop = (Loop) program;
                if (start > loop.start && loop.counter < loop.maxCounter) {
                    loop.start = start;
                    ++loop.counter;
                    next = loop.begin;
                }

                break;

            case INIT_UNCONDITIONAL_LOOP:
                InitUnconditionalLoop initUnconditionalLoop =
                    (InitUnconditionalLoop) program;
                initUnconditionalLoop.loop.start = start;

                break;

            // In a recursive branch attempt this makes the caller try the next branch.
            case FAIL:
                return false;

            case INIT_LOOP:
                InitLoop initLoop = (InitLoop) program;
                initLoop.loop.start = start;
                initLoop.loop.counter = 0;

                break;

            case NOTHING:
                break;

            default:
                throw new RuntimeException("internal error: unknown opcode " +
                                           program.opcode);
            }

            program = next;
        }

        // Success only if every name in the range was consumed.
        return (start == end);
    }
}
