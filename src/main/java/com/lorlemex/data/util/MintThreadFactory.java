/*
 * Creates named threads for an executor, each raising its own Android priority, background by
 * default, when it starts. Names are the factory name plus a running count, as in "name-0",
 * "name-1".
 */
package com.lorlemex.data.util;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class MintThreadFactory implements ThreadFactory
{
    private final String mName;
    private final int mPriority;
    private int mCounter = 0;

    public MintThreadFactory(String name, int priority)
    {
        mName = name;
        mPriority = priority;
    }

    public MintThreadFactory(String name)
    {
        this(name, Process.THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    public Thread newThread(Runnable r)
    {
        return new MintPooledThread(r, mName + '-' + (mCounter++), mPriority);
    }

    public static final class MintPooledThread extends Thread
    {
        private final int mPriority;

        MintPooledThread(Runnable r, String name, int priority)
        {
            super(r, name);

            mPriority = priority;
        }

        @Override
        public void run()
        {
            // Set here because one-argument Process.setThreadPriority changes the calling thread,
            // so it must run on the new thread itself.
            Process.setThreadPriority(mPriority);
            super.run();
        }
    }
}
