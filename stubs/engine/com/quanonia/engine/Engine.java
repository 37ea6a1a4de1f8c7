// Stand-in for the native engine: the one shared log of what the Java side handed to it. Every
// shadow of a native method records its call here (name and arguments) and prints it; sound and
// microphone buffers are counted instead of printed line by line.
package com.quanonia.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine
{
    public static final class Call
    {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = args;
        }

        public Object arg(int i)
        {
            return args[i];
        }

        @Override
        public String toString()
        {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<Call>();
    private static boolean quiet;

    private Engine() {}

    public static synchronized void record(String name, Object... args)
    {
        calls.add(new Call(name, args));
        if (!quiet)
            System.out.println("engine <- " + name + Arrays.deepToString(args));
    }

    /** Records a buffer call without printing it. */
    public static synchronized void count(String name, Object... args)
    {
        calls.add(new Call(name, args));
    }

    /** Stops or resumes printing; the log keeps recording. */
    public static synchronized void setQuiet(boolean value)
    {
        quiet = value;
    }

    public static synchronized List<Call> calls()
    {
        return new ArrayList<Call>(calls);
    }

    public static synchronized List<Call> calls(String name)
    {
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls)
            if (call.name.equals(name))
                found.add(call);
        return found;
    }

    public static synchronized int count(String name)
    {
        return calls(name).size();
    }

    /** The newest call of that name, or null. */
    public static synchronized Call last(String name)
    {
        List<Call> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static synchronized void clear()
    {
        calls.clear();
    }
}
