package it.velderex.separatedphotoeditingapp.utils;

public class Stopwatch {

    private static long startTime;

    private static long stopTime;

    private static boolean running;

    public static void start() {
        startTime = System.currentTimeMillis();
        running = true;
    }

    public static void stop() {
        if (running) {
            stopTime = System.currentTimeMillis();
            running = false;
        }
    }

    /** The milliseconds since start: until now while running, else until stop; 0 if never started. */
    public static long getElapsedTime() {
        if (startTime == 0) {
            return 0;
        }
        return (running ? System.currentTimeMillis() : stopTime) - startTime;
    }
}
