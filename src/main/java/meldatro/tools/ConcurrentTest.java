/*
 * Shows a lost-update race: two threads each add one to a shared static counter a million times,
 * once guarded by a mutex and once not, and the result is printed. Both threads first block in
 * mutex.wait, so the main thread's notifyAll after 100 ms releases them together and their loops
 * overlap.
 */
package meldatro.tools;

public class ConcurrentTest
{
    static Object mutex;
    static int counter;
    
    public static void concurrencyTest(final boolean useMutex)
    {
        // Implementation of the runnable task
                Runnable countingTask = new Runnable()
                {
                    public void run()
                    {
                        // Waiting here makes both threads start counting at about the same moment.
                        synchronized (mutex)
                        {
                            try {
                                mutex.wait(); // threads are blocking here
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        for (int i =0; i<1000000; i++)
                        {
                            if (useMutex)
                            {
                                synchronized (mutex)
                                {
                                    // With the lock, every increment is counted, so the total is
                                    // 2000000.
                                    counter++; // Shared resource
                                }
                            } else {
                                // counter++ is a read, an add and a write. Without a lock the two
                                // threads can overwrite each other's result, so the total can end
                                // below 2000000.
                                counter++;     // No mutex, thread becomes inconsistent
                            }
                        }
                    }
                };
                try
                {
                    counter = 0;
                    // A fresh mutex and a zero counter for each run, both set before the threads
                    // start so the threads see them.
                    mutex = new Object();
    
                    Thread demo1 = new Thread(countingTask);
                    Thread demo2 = new Thread(countingTask);
                    demo1.start();
                    demo2.start();
                    // Gives both threads time to reach wait before the notify.
                    Thread.sleep(100);
                    // wake up others
                    synchronized(mutex)
                    {
                        mutex.notifyAll();
                    }
                    // join waits for both loops to end, so the printed counter is final.
                    demo1.join(); demo2.join();
                    System.out.println("useMutex = " + useMutex + " => counter = " + counter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
    }

    public static void main(String[] args)
    {
        // if one sets useMutex=true, then threads will be synchronized
        concurrencyTest(true);
        concurrencyTest(false);
    }
}
